package com.valvitra.spheroverse.controller;

import com.valvitra.spheroverse.view.NavigationView;

/**
 * Interface for adding NavigationView support to a view controller.
 */
public interface NavigationViewController {

  /**
   * Called by the fragment setting up the view controller to set the active view.
   * This could be done behind the scenes, but instead the Ui explicitly says which
   * item should be active.
   *
   * For example, in the SpheroVerse apps we want the AppDetailsFragment to keep
   * the Apps selection alive.
   *
   * @param navigation_view the navigation view whose active item is set
   */
  public void setNavigationView( NavigationView navigation_view );
}
