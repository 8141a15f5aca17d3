// Stand-in for the Nokia UI API's DirectUtils (no registry serves com.nokia.mid.ui):
// hands out a DirectGraphics that draws through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
	// Sprite transforms by manipulation: the turn first, then the flip.
	private static final int[] TRANSFORMS = {
		Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
		Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	public static DirectGraphics getDirectGraphics( final Graphics g )
	{
		return new DirectGraphics()
		{
			public void drawImage( Image img, int x, int y, int anchor, int manipulation )
			{
				// Nokia's DirectGraphics throws IllegalArgumentException for an unsupported
				// manipulation; this stub never rejects one and uses only its low three bits.
				g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[manipulation & 7], x, y, anchor );
			}
		};
	}
}
