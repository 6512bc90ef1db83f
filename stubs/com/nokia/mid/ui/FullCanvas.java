/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry serves:
 * a Canvas that always takes the whole screen. Only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, adding commands here does not throw.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
