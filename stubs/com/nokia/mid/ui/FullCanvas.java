/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves. It is
 * not Nokia's code: only what FightCanvas uses, a Canvas that takes the whole screen, so the game
 * builds and runs in a MIDP 2.0 host. Nothing else of Nokia's API is used.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
