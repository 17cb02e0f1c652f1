package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain MIDP 2.0 Canvas
 * that turns on full-screen mode first thing, so subclasses measure the whole screen.
 */
public abstract class FullCanvas extends Canvas
{
    /**
     * Nokia's FullCanvas throws IllegalStateException on addCommand, but this stub does not.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
