/*
 * Full-screen canvas that drives the game. The constructor builds a GameLevel and a GameCanvas,
 * links them to each other and starts a thread. That thread's run loop asks for a repaint about
 * every 100 ms while _Project.running is true. Each paint first advances the GameCanvas with
 * update and then draws it. Key events update the shared static keyMask and the keyCounts slots
 * before they go to the GameCanvas. hideNotify pauses music and resets input, and _Project also
 * calls it on pause.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends FullCanvas implements Runnable
{
	public static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/**
	 * Computed once at class load from font, which is initialised on the line above first.
	 */
	public static final int fontHeight = font.getHeight();
	
	private Display display;
	
	public GameLevel scene;
	
	private GameCanvas input;
	
	protected GameCanvas2()
	{
		setFullScreenMode( true );
		
		scene = new GameLevel();
		input = new GameCanvas();
		// Scene and view get references to each other before the loop starts, so either one can
		// reach the other from the first frame.
		scene.setView( input );
		input.attach( scene );
		
		// Started last, so the scene and input exist before run requests its first repaint.
		new Thread( this ).start();
	}
	
	public final void setDisplay( Display display )
	{
		this.display = display;
		// Making this canvas current is what lets paint calls begin.
		display.setCurrent( this );
	}

	public final void paint( Graphics g )
	{
		// Logic steps inside paint, so the game advances once for each painted frame.
		input.update();
		input.paint( g );
	}
	
	/**
	 * One bit per held key, set by keyPressed and cleared by keyReleased, using the values from
	 * keyToMask.
	 */
	public static int keyMask;
	
	protected final void keyPressed( int keyCode )
	{
		keyMask |= keyToMask( keyCode );
		input.handleKey( keyCode );
	}
        
        /**
         * Slots 0 to 6 belong to key codes -1 to -7, and slots 7 to 18 to keys 0-9, star and
         * pound; releasing a key zeroes its slot.
         */
        private static int[] keyCounts = new int[19];
	
	protected final void keyReleased( int keyCode )
	{
		int key = keyToMask( keyCode );
		// OR then XOR clears the key's bit whatever its earlier state: with keyMask 0x0300 and key
		// 2 (0x200), OR leaves 0x0300 and XOR gives 0x0100. Unmapped keys give 0 and change
		// nothing.
		keyMask |= key;
		keyMask ^= key;
                                
                switch( keyCode )
                {
                        case Canvas.KEY_NUM0:
                                keyCounts[7] = 0;
                                break;
                        case Canvas.KEY_NUM1:
                                keyCounts[8] = 0;
                                break;
                        case Canvas.KEY_NUM2:
                                keyCounts[9] = 0;
                                break;
                        case Canvas.KEY_NUM3:
                                keyCounts[10] = 0;
                                break;
                        case Canvas.KEY_NUM4:
                                keyCounts[11] = 0;
                                break;
                        case Canvas.KEY_NUM5:
                                keyCounts[12] = 0;
                                break;
                        case Canvas.KEY_NUM6:
                                keyCounts[13] = 0;
                                break;
                        case Canvas.KEY_NUM7:
                                keyCounts[14] = 0;
                                break;
                        case Canvas.KEY_NUM8:
                                keyCounts[15] = 0;
                                break;
                        case Canvas.KEY_NUM9:
                                keyCounts[16] = 0;
                                break;
                        case Canvas.KEY_STAR:
                                keyCounts[17] = 0;
                                break;
                        case Canvas.KEY_POUND:
                                keyCounts[18] = 0;
                                break;
			case -1:
                                keyCounts[0] = 0;
                                break;
			case -2:
                                keyCounts[1] = 0;
                                break;
			case -3:
                                keyCounts[2] = 0;
                                break;
			case -4:
                                keyCounts[3] = 0;
                                break;
			case -5:
                                keyCounts[4] = 0;
                                break;
			case -6:
                                keyCounts[5] = 0;
                                break;
			case -7:
                                keyCounts[6] = 0;
                                break;
                }

		input.handleKeyRelease( keyCode );
	}
        
	/**
	 * Codes -1 to -7 take bits 0x1 to 0x40, key 0 takes 0x80, keys 1 to 9 take 0x100 up to
	 * 0x10000, star takes 0x20000 and pound 0x40000; any other code returns 0.
	 */
	private static int keyToMask( int keyCode )
	{
            int key = 0;
            switch( keyCode )
            {
                case Canvas.KEY_NUM1:
                    key |= 0x100;
                    break;
                case Canvas.KEY_NUM2:
                    key |= 0x200;
                    break;
                case Canvas.KEY_NUM3:
                    key |= 0x400;
                    break;
                case Canvas.KEY_NUM4:
                    key |= 0x800;
                    break;
                case Canvas.KEY_NUM5:
                    key |= 0x1000;
                    break;
                case Canvas.KEY_NUM6:
                    key |= 0x2000;
                    break;
                case Canvas.KEY_NUM7:
                    key |= 0x4000;
                    break;
                case Canvas.KEY_NUM8:
                    key |= 0x8000;
                    break;
                case Canvas.KEY_NUM9:
                    key |= 0x10000;
                    break;
                case Canvas.KEY_STAR:
                    key |= 0x20000;
                    break;
                case Canvas.KEY_NUM0:
                    key |= 0x0080;
                    break;
                case Canvas.KEY_POUND:
                    key |= 0x40000;
                    break;
                case -1:
                    key |= 0x0001;
                    break;
                case -2:
                    key |= 0x0002;
                    break;
                case -3:
                    key |= 0x0004;
                    break;
                case -4:
                    key |= 0x0008;
                    break;
                case -5:
                    key |= 0x0010;
                    break;
                case -6:
                    key |= 0x0020;
                    break;
                case -7:
                    key |= 0x0040;
                    break;
            }
            
            return key;
	}
	
	protected final void hideNotify()
	{
		// Nothing is paused or reset while the level is in state 14.
		if( GameLevel.currentState != 14 )
		{
			System.gc();
			scene.pauseMusic();
			input.keyResume = true;
			input.resetInput();
		}
	}
        
        private long frameTime, frameStart;
	
	/**
	 * Loops until _Project.shutdown clears running.
	 */
	public final void run()
	{
            while( _Project.running )
            {
                frameStart = System.currentTimeMillis();
                // repaint only queues a paint of the 240x320 area and returns, so frameTime
                // measures the request rather than the drawing.
                repaint( 0, 0, 240, 320 );				
                frameTime = System.currentTimeMillis() - frameStart;	
			
                // Sleeps for the rest of the 100 ms, which gives about ten repaint requests per
                // second. A pass that takes 100 ms or more starts the next one at once, and an
                // interrupt just shortens the wait.
                if( frameTime < 100L )
                {
                    try
                    {
                        Thread.sleep( 100L - frameTime );
                    }
                    catch( Exception e )
                    { 
                        
                    }
                }
            }
	}
}
