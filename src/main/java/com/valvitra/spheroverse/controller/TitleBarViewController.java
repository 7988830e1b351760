package com.valvitra.spheroverse.controller;

import com.valvitra.spheroverse.view.TitleBarView;

/**
 * A controller that connects views to a title bar view.
 */
public interface TitleBarViewController {

    /**
     * Gives the implementer the title bar view it should update.
     */
    void setTitleBarView(TitleBarView titleBarView);

}
