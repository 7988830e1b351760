/*
 * Wraps one content view in a layout that adds a navigation bar and a title bar, and routes their
 * clicks to a single listener. The content view comes from the constructor and must be both a View
 * and a SpheroVerseNavigationController. onCreateView hands it the navigation and title bar views,
 * wires the click handlers and adds it to the content frame, and onDestroyView removes it again so
 * the same instance can be added on the next onCreateView. Data given to setSpheroVerseData goes
 * straight to the content view.
 */
package com.valvitra.spheroverse.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvitra.spheroverse.R;
import com.valvitra.spheroverse.model.SpheroVerseData;
import com.valvitra.spheroverse.view.NavigationView;
import com.valvitra.spheroverse.view.TitleBarView;

/**
 * Base view controller which is shared between many views. The contentview will
 * have a navigationview and titlebar view above on below it.
 */
public class BaseFragment<T extends View & SpheroVerseNavigationController> extends Fragment
        implements SpheroVerseDataController {

	private FrameLayout mContentLayout;
	private NavigationView mNavigationView;
	private TitleBarView mTitleBarView;
	private SpheroVerseData mData;
	/**
	 * Read only in onCreateView, so setLogoutButtonVisible must be called before the view is
	 * created to take effect.
	 */
	private boolean showLogout = false;
	private OnActionListener mOnActionListener = null;
	/**
	 * The same instance is reused across view recreations instead of being inflated each time.
	 */
	private final T mContentView;

	public BaseFragment(T contentFragment) {
		mContentView = contentFragment;
	}

	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View ret = inflater.inflate( R.layout.base_fragment, container, false );

		mContentLayout = (FrameLayout) ret.findViewById( R.id.content_layout );
		mNavigationView = (NavigationView) ret.findViewById( R.id.navigation_view );
		mTitleBarView = (TitleBarView) ret.findViewById( R.id.titlebar_view );

	  mTitleBarView.showLogout( showLogout );

    // Handle setting up the various view controllers
    mContentView.setNavigationView( mNavigationView );
    mContentView.setTitleBarView( mTitleBarView );

    // Set up the action handlers for the base view
		mNavigationView.setMeClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				// The listener is read at click time, so it may be set or replaced after the view
				// exists.
				if( mOnActionListener != null)  mOnActionListener.onMeClicked();
			}
		} );

		mNavigationView.setAppsClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				if( mOnActionListener != null) mOnActionListener.onAppsClicked();
			}
		} );

		mNavigationView.setNewsClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				if( mOnActionListener != null) mOnActionListener.onNewsClicked();
			}
		} );

		mTitleBarView.setOnDoneClickedListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				if( mOnActionListener != null) mOnActionListener.onDoneClicked();
			}
		} );

		mTitleBarView.setOnLogoutClickedListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				if( mOnActionListener != null) mOnActionListener.onLogoutClicked();
			}
		} );

		// add the child view
		mContentLayout.addView( mContentView );

		return ret;
	}

	@Override
	public void onDestroyView() {
		// Without this, the next onCreateView would add a view that still has a parent, which
		// Android rejects with an exception.
		mContentLayout.removeView( mContentView );

		super.onDestroyView();
	}

	public T getContentView() {
		return mContentView;
	}

	/**
	 * Returns null until onCreateView has run.
	 */
	public TitleBarView getTitleBarView() {
		return mTitleBarView;
	}

  @Override
  public void setSpheroVerseData( SpheroVerseData data ) {
    // No copy is kept here; the data is forwarded at once, even before the view exists.
    mContentView.setSpheroVerseData( data );
  }

	public void setOnActionListener( OnActionListener listener ) {
		mOnActionListener = listener;
	}

	public void setLogoutButtonVisible( boolean show ) {
		showLogout = show;
	}

	/**
	 * One callback per button wired in onCreateView: the navigation bar triggers the first three
	 * and the title bar the last two.
	 */
	public interface OnActionListener {
		public void onMeClicked();
		public void onAppsClicked();
		public void onNewsClicked();
		public void onDoneClicked();
		public void onLogoutClicked();
	}
}
