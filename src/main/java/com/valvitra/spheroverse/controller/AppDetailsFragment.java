/*
 * Shows the details of one SpheroApp with a single action button that launches the app when it is
 * installed and otherwise opens its store page. setSpheroApp must be called before onCreateView,
 * which reads mApp right away to choose the button label and click handler and to fill the name,
 * company, description, screenshots, banner and icon. Both button paths first broadcast a request
 * to disconnect from the Sphero and then start the target activity.
 */
package com.valvitra.spheroverse.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.view.BannerView;
import com.valvitra.spheroverse.view.IconView;
import com.valvitra.spheroverse.view.NavigationView;
import com.valvitra.spheroverse.view.ScreenshotsView;

/**
 * The controller for the display of a particular app details view.
 */
public class AppDetailsFragment extends Fragment
	implements NavigationViewController {

	private static final float sBitmapAspectRatio = 4.5443788F;

	private IconView mIconImage;
	private RelativeLayout mActionButtonLayout;
	private BannerView mBannerImage;
	private TextView mCompanyNameText;
	private TextView mAppNameText;
	private TextView mActionButtonText;
	private TextView mDescriptionText;
	private ScreenshotsView mScreenshotsView;
	private BaseFragment.OnActionListener mOnActionListener;

	private SpheroApp mApp;

	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View ret = inflater.inflate( R.layout.app_details_fragment, container, false );

    mActionButtonLayout = (RelativeLayout) ret.findViewById( R.id.action_button );
    mActionButtonText = (TextView) ret.findViewById( R.id.action_button_text );
    mBannerImage = (BannerView) ret.findViewById( R.id.banner_image );
    mIconImage = (IconView) ret.findViewById( R.id.icon_image );
    mAppNameText = (TextView) ret.findViewById( R.id.app_name_text );
    mCompanyNameText = (TextView) ret.findViewById( R.id.company_name_text );
    mDescriptionText = (TextView) ret.findViewById( R.id.app_description_text );
    mScreenshotsView = (ScreenshotsView) ret.findViewById( R.id.screen_shots_view );


		// The inflated view's context is used to look up the button label strings.
		final Context context = mActionButtonLayout.getContext();
    String action_text;

    // If the app is installed, we want to set the action to be "play" and then
    // create a play intent for it.  Otherwise we need to get the app.
    if( mApp.isInstalled() ) {
      action_text = context.getString( R.string.details_play );

      mActionButtonLayout.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          // The disconnect broadcast goes out before the launch is tried, even when no launch
          // intent turns out to exist.
          disconnectFromSphero();
          // The package manager builds the launch intent from the package name when the button is
          // clicked, not when the view is built.
          Intent intent = getActivity().getPackageManager().
                  getLaunchIntentForPackage( mApp.getPackageName() );
          // An app removed since the list was made has no launch intent.
          if( intent != null ) startActivity( intent );
        }
      } );
    } else {
    	action_text = context.getString( R.string.install );

      mActionButtonLayout.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          disconnectFromSphero();
          Intent intent = new Intent( Intent.ACTION_VIEW,
                    Uri.parse( "market://details?id=" + mApp.getPackageName() ) );
          // When no installed activity handles market links, the exception is caught and logged
          // and the click does nothing more.
          try {
            startActivity( intent );
          } catch( ActivityNotFoundException e ) {
            e.printStackTrace();
          }
        }
      } );
    }

		mActionButtonText.setText( action_text );
		mAppNameText.setText( mApp.getName() );
		mCompanyNameText.setText( mApp.getCompanyName() );
		mDescriptionText.setText( mApp.getDescription() );
    mScreenshotsView.setApp(mApp);
    mBannerImage.setSpheroVerseImage( mApp.getBanner() );
		mIconImage.setSpheroVerseImage( mApp.getIcon() );

		return ret;
	}

  /**
   * Broadcasts a request to disconnect from the Sphero.
   */
	private void disconnectFromSphero(){
		// Disconnect the current instance of Sphero
		Intent intent = new Intent(
				SpheroVerseActivity.ACTION_DISCONNECT_IMMEDIATELY );
		// Sent through the hosting activity, so the fragment has to be attached when the click
		// happens.
		getActivity().sendBroadcast( intent );
	}

	@Override
	public void setNavigationView( NavigationView navigation_view ) {
		// Marks the Apps item active, so the details screen appears under the Apps section.
		navigation_view.setAppsActive();
	}

	public void setOnActionListener( BaseFragment.OnActionListener onActionListener ) {
		mOnActionListener = onActionListener;
	}

	public void setSpheroApp( SpheroApp app ) {
		mApp = app;
	}
}
