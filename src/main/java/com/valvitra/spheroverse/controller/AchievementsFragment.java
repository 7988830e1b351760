/*
 * Shows the achievements of one SpheroApp as a list, with a banner and a navigation bar above it.
 * The app has to be passed to setSpheroApp before the view is created for the banner to be set,
 * and before onResume for the list to be filled. onResume builds a fresh adapter each time and
 * shows a placeholder text when the list is empty. Navigation clicks go to the listener from
 * setOnActionListener, if one is set, and the inner adapter turns each Achievement into an
 * AchievementListItemView, reusing recycled rows.
 */
package com.valvitra.spheroverse.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.model.Achievement;
import com.valvitra.spheroverse.model.SpheroApp;
import com.valvitra.spheroverse.view.AchievementListItemView;
import com.valvitra.spheroverse.view.BannerView;
import com.valvitra.spheroverse.view.NavigationView;

import java.util.List;

/**
 * The controller for the display of achievements in the app details view.
 */
public class AchievementsFragment extends Fragment
	implements NavigationViewController {

  private BannerView mBannerView;
  private ListView mListView;
  private TextView mNoAchievementsText;
  private NavigationView mNavigationView;
  /**
   * May be null; each click handler reads it at click time, so it can be set after the view is
   * built.
   */
  private BaseFragment.OnActionListener mOnActionListener;
  private SpheroApp mApp;

  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    View ret = inflater.inflate( R.layout.achievements_fragment, container, false );

    mBannerView = (BannerView) ret.findViewById( R.id.banner_view );
    mListView = (ListView) ret.findViewById( R.id.list_view );
    mNavigationView = (NavigationView) ret.findViewById( R.id.navigation_view );
    mNoAchievementsText = (TextView) ret.findViewById( R.id.no_achievements_text );

    // Called on itself with the fragment's own navigation view; the override below leaves the
    // active item as it is.
    setNavigationView( mNavigationView );

    mNavigationView.setAppsClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        if( mOnActionListener != null ) mOnActionListener.onAppsClicked();
      }
    } );

    mNavigationView.setNewsClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        if( mOnActionListener != null ) mOnActionListener.onNewsClicked();
      }
    } );

    mNavigationView.setMeClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        if( mOnActionListener != null ) mOnActionListener.onMeClicked();
      }
    } );

    // The banner is only set here, so an app passed in after the view is created never updates it.
    if( mApp != null ) {
      mBannerView.setSpheroVerseImage( mApp.getBanner() );
    }

    return ret;
  }

  public void setOnActionListener( BaseFragment.OnActionListener onActionListener ) {
    mOnActionListener = onActionListener;
  }

  @Override
  public void setNavigationView( NavigationView navigation_view ) {
    // This view doesn't change the active state, so do nothing
  }

  public void setSpheroApp( SpheroApp app ) {
    mApp = app;
  }

  @Override
  public void onResume() {
    super.onResume();

    // With no app, the list keeps whatever adapter it had and the empty-state text keeps its
    // layout visibility.
    if( mApp != null ) {
      // Set up the list view and set the data.
      mListView.setAdapter( new AchievementsAdapater() );
      ((AchievementsAdapater)mListView.getAdapter()).setAchievements( mApp.getAchievements() );

      if( ((AchievementsAdapater)mListView.getAdapter()).getAchievements().isEmpty() ) {
        mNoAchievementsText.setVisibility( View.VISIBLE );
      } else {
        // INVISIBLE rather than GONE keeps the text's space in the layout while achievements are
        // shown.
        mNoAchievementsText.setVisibility( View.INVISIBLE );
      }
    }
  }

  /**
   * AchievementsAdapater is responsible for managing the information in the list view.
   */
  public class AchievementsAdapater extends BaseAdapter {
    /**
     * Holds the list as passed in; a null list makes the adapter report zero rows.
     */
    List<Achievement> mAchievements;

    public void setAchievements( List<Achievement> achievements ) {
      mAchievements = achievements;
      // Makes the ListView redraw its rows from the new list.
      notifyDataSetChanged();
    }

    public List<Achievement> getAchievements() {
      return mAchievements;
    }

    @Override
    public int getCount() {
      return ( mAchievements != null ) ?  mAchievements.size() : 0;
    }

    @Override
    public Achievement getItem( int position ) {
      return ( mAchievements != null ) ? mAchievements.get( position ) : null;
    }

    @Override
    public long getItemId( int position ) {
      // The row position serves as the row id.
      return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
      AchievementListItemView viewItem;
      Achievement item = getItem( position );

      // If the convertView is null then we need to create a new one, otherwise
      // just reuse the existing one
      if( convertView == null ) {
        viewItem = new AchievementListItemView( parent.getContext(), null );
      } else {
        // The cast holds because this adapter only creates AchievementListItemView rows, so any
        // recycled view handed back is one.
        viewItem = (AchievementListItemView)convertView;
      }

      // Every field is written on each call, so a recycled row shows nothing of the achievement it
      // held before.
      viewItem.setAchievementName( item.getName() );
      viewItem.setAchievementDescription( item.getDescription() );
      viewItem.setAchievementPointValue( item.getPoints() );
      viewItem.setAchievementProgress( item.getProgress() );

      return viewItem;
    }
  }
}
