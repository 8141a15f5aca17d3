// Stand-in for the Nokia UI API's DirectGraphics (no registry serves com.nokia.mid.ui):
// draws a whole image turned by a manipulation, a rotation plus an optional horizontal flip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	// Counter-clockwise turns; FLIP_HORIZONTAL may be added to one of them.
	public static final int ROTATE_90 = 1;
	public static final int ROTATE_180 = 2;
	public static final int ROTATE_270 = 3;
	public static final int FLIP_HORIZONTAL = 4;

	public void drawImage( Image img, int x, int y, int anchor, int manipulation );
}
