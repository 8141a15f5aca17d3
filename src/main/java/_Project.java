/*
 * MIDlet entry point that owns the game canvas and the running flag that its render loop checks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class _Project extends MIDlet
{
    public static boolean running = false;
    private GameCanvas2 game;
    public static _Project instance;

    public _Project()
    {
	instance = this;
	// Set before the canvas is built, because its constructor starts the loop, which exits while
	// running is false.
	running = true;
	game = new GameCanvas2();
	game.setDisplay( Display.getDisplay( this ) );
    }

    protected void startApp()
    {
    }

    protected void pauseApp() 
    {
	if(game.scene != null)
	{
	    game.hideNotify();
	}
    }

    protected void destroyApp( boolean conditional ) throws MIDletStateChangeException
    {	
	// Progress is saved with argument 1 before shutdown stops the loop.
	game.scene.saveProgress( ( byte ) 1 );
	
	shutdown();
    }
    
    public final void shutdown()
    {
	instance = null;
	running = false;
	notifyDestroyed(); 
    }
}
