package com.valvitra.spheroverse.controller;

/**
 * Interface that helps ease primary navigation fragment configuration.
 */
public interface SpheroVerseNavigationController extends NavigationViewController,
        TitleBarViewController, SpheroVerseDataController {

    
}
