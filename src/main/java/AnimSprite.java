import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * A frame animation over an image, read from a ".sprite" resource with DataInputStream:
 *   byte actionCount
 *   for each action: byte frameCount
 *     for each frame: short srcX, short srcY, short width, short height, short offsetX, short offsetY
 * A frame draws the region (srcX, srcY, width, height) of the image with its top left
 * corner at (offsetX, offsetY) from the draw point.
 */
public final class AnimSprite
{
	private Image image;
	
	private short[][][] frames;
	
	private int action;
	
	private int frame;
	
	private int transform;
	
	public int lastFrame;
	
	public int posX;
	
	public int posY;
	
	public AnimSprite( String path, Image image )
	{
		this.image = image;
		try
		{
			DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( path ) );
			frames = new short[dis.readByte()][][];
			for( int a = 0; a < frames.length; a++ )
			{
				frames[a] = new short[dis.readByte()][6];
				for( int f = 0; f < frames[a].length; f++ )
				{
					for( int i = 0; i < 6; i++ )
					{
						frames[a][f][i] = dis.readShort();
					}
				}
			}
			dis.close();
		}
		catch( IOException ioe )
		{
			ioe.printStackTrace();
		}
		setAction( 0 );
	}
	
	public final void setAction( int action )
	{
		this.action = action;
		frame = 0;
		lastFrame = frames[action].length - 1;
	}
	
	public final int getAction()
	{
		return action;
	}
	
	public final void setFrame( int frame )
	{
		this.frame = frame;
	}
	
	public final int getFrame()
	{
		return frame;
	}
	
	public final int getFrameCount()
	{
		return frames[action].length;
	}
	
	public final void nextFrame()
	{
		frame = frame < lastFrame ? frame + 1 : 0;
	}
	
	public final void prevFrame()
	{
		frame = frame > 0 ? frame - 1 : lastFrame;
	}
	
	// 0 once the action stands at its last frame.
	public final int getState()
	{
		return lastFrame - frame;
	}
	
	public final void setTransform( int transform )
	{
		this.transform = transform;
	}
	
	public final void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
	}
	
	public final void draw( Graphics g, int x, int y )
	{
		short[] f = frames[action][frame];
		int offsetX = transform == Sprite.TRANS_MIRROR ? -f[4] - f[2] : f[4];
		g.drawRegion( image, f[0], f[1], f[2], f[3], transform, x + offsetX, y + f[5], Graphics.TOP | Graphics.LEFT );
	}
}
