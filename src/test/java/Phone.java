import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless host and drives it as the player does:
// one paint() is one frame of the game, keys go to the canvas as keyPressed / keyReleased.
public class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// Level 1 to 25, from the start: to the door, round it to turn it, through it to the exit.
	public static final int[] TO_DOOR = { RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT };
	public static final int[] DOOR_TO_EXIT = { DOWN, LEFT, UP, RIGHT, RIGHT, RIGHT, RIGHT };

	public final Canvas canvas;

	// The GameLevel the canvas plays.
	public final Object game;

	private final Graphics graphics;

	private final Image image;

	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	// What the game and the emulator print goes to the log too, once however many phones start.
	static
	{
		final PrintStream out = System.out;
		System.setOut( new PrintStream( new OutputStream()
		{
			public void write( int b )
			{
				out.write( b );
				log.write( b );
			}
		}, true ) );
		// Errors share the tee, so stack traces reach the log that assertQuietLog checks.
		System.setErr( System.out );
	}

	// With sharedClasses the test and the MIDlet share the game's classes; otherwise
	// MicroEmulator's MIDlet class loader loads them from target/classes, as the start command does.
	public Phone( boolean sharedClasses, String... hostArguments ) throws Exception
	{
		List<String> arguments = new ArrayList<String>( Arrays.asList( hostArguments ) );
		// A system class loader lets tests cast to GameLevel; the app class path gives the MIDlet
		// its own copy of the classes.
		arguments.addAll( sharedClasses ? Arrays.asList( "--usesystemclassloader" ) : Arrays.asList( "--appclasspath", "target/classes" ) );
		arguments.add( "_Project" );
		Headless.main( arguments.toArray( new String[0] ) );
		// The test paints the frames itself: the game's own repaint loop stops, and its last
		// repaint is let through first.
		field( "_Project", null, "running" ).setBoolean( null, false );
		// Time for the game's loop to make its last repaint and stop.
		Thread.sleep( 300 );
		Display display = Display.getDisplay( MIDletBridge.getCurrentMIDlet() );
		// Spins without a limit until the MIDlet has set its canvas.
		while( display.getCurrent() == null )
		{
			Thread.yield();
		}
		canvas = ( Canvas ) display.getCurrent();
		game = field( null, canvas, "scene" ).get( canvas );
		// 240 by 320, the screen every test's coordinates assume; paint() draws here, so pixel()
		// reads the last frame.
		image = Image.createImage( 240, 320 );
		graphics = image.getGraphics();
	}

	public final int state() throws Exception
	{
		// currentState is a byte field.
		return field( "GameLevel", null, "currentState" ).getByte( null );
	}

	public final void frames( int count ) throws Exception
	{
		for( int i = 0; i < count; i++ )
		{
			call( "paint", Graphics.class, graphics );
		}
	}

	// Runs frames until the game is in the state and the transition into it has ended:
	// keys are lost until then.
	public final void waitFor( int state ) throws Exception
	{
		// Gives up after 200 frames without failing; the assertions that follow catch a wrong
		// state.
		for( int i = 0; i < 200 && state() != state; i++ )
		{
			frames( 1 );
		}
		// Twenty more frames let the transition finish so keys are taken.
		frames( 20 );
	}

	public final void key( int keyCode ) throws Exception
	{
		call( "keyPressed", int.class, new Integer( keyCode ) );
		call( "keyReleased", int.class, new Integer( keyCode ) );
		// One frame so the game acts on the key before the test looks.
		frames( 1 );
	}

	// Each key held for one frame, the hero's step then finished.
	public final void walk( int... keyCodes ) throws Exception
	{
		for( int i = 0; i < keyCodes.length; i++ )
		{
			call( "keyPressed", int.class, new Integer( keyCodes[i] ) );
			frames( 1 );
			call( "keyReleased", int.class, new Integer( keyCodes[i] ) );
			// Five frames after release let the step finish before the next key.
			frames( 5 );
		}
	}

	// From the start: answers the sound question, waits for the cover and opens the main menu.
	public final void openMenu( int soundAnswer ) throws Exception
	{
		frames( 1 );
		key( soundAnswer );
		frames( 60 );
		key( SELECT );
		frames( 10 );
	}

	// A fresh start, the sound off, into a level made open.
	public static Phone inLevel( boolean sharedClasses, int level ) throws Exception
	{
		Phone phone = new Phone( sharedClasses );
		phone.openMenu( SOFT_RIGHT );
		( ( int[] ) field( null, phone.game, "levelProgress" ).get( phone.game ) )[level] = 1;
		phone.playLevel( level );
		return phone;
	}

	// From the main menu through Choose level into an open level.
	public final void playLevel( int level ) throws Exception
	{
		key( DOWN );
		key( SELECT );
		// The chooser opens on level 1; each right moves one level on.
		for( int i = 1; i < level; i++ )
		{
			key( RIGHT );
		}
		key( SELECT );
		waitFor( 3 );
	}

	public final int pixel( int x, int y )
	{
		int[] rgb = new int[1];
		image.getRGB( rgb, 0, 1, x, y, 1, 1 );
		// The alpha byte is dropped so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	public static String log()
	{
		return log.toString();
	}

	// No exception printed by the game or the emulator.
	public static void assertQuietLog()
	{
		// The log is never cleared, so output from any earlier phone in the same JVM counts too.
		if( log().contains( "Exception" ) )
		{
			throw new AssertionError( log() );
		}
	}

	public static boolean waitForLog( String text ) throws InterruptedException
	{
		// At most 100 tries of 20 ms, two seconds.
		for( int i = 0; i < 100 && !log().contains( text ); i++ )
		{
			Thread.sleep( 20 );
		}
		return log().contains( text );
	}

	// A field of one of the game's classes, as the MIDlet's class loader holds it.
	public static Field field( String className, Object owner, String name ) throws Exception
	{
		// Loading by name through the MIDlet's loader gives the statics the game itself uses, even
		// when the test holds another copy of the class.
		Class type = owner != null ? owner.getClass() : MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass( className );
		Field field = type.getDeclaredField( name );
		field.setAccessible( true );
		return field;
	}

	private void call( String name, Class type, Object argument ) throws Exception
	{
		// paint, keyPressed and keyReleased are protected on Canvas; found there, they run the
		// game's overrides.
		Method method = Canvas.class.getDeclaredMethod( name, type );
		method.setAccessible( true );
		try
		{
			method.invoke( canvas, argument );
		}
		catch( InvocationTargetException e )
		{
			// Rethrows the game's own exception so the test fails with it.
			throw ( Exception ) e.getCause();
		}
	}
}
