// Stand-in for the Nokia UI API's FullCanvas (no registry serves com.nokia.mid.ui):
// a full-screen MIDP 2.0 Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
}
