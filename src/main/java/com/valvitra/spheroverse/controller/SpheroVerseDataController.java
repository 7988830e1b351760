package com.valvitra.spheroverse.controller;

import com.valvitra.spheroverse.model.SpheroVerseData;

/**
 * Interface that connects Views to SpheroVerse data.
 */
public interface SpheroVerseDataController {
    
    /**
     * Hands the implementer the shared data object; the activity passes the same instance to every
     * fragment it builds.
     */
    void setSpheroVerseData(SpheroVerseData data);
    
}
