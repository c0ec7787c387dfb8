/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of Nokia's UI API, which no package registry serves.
 * It is a Canvas that turns full-screen mode on, so the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
