/*
 * Starts with sound on and calls pauseApp: the music stops and pixel (5, 5) is black, another key
 * keeps it so, and only key 53 restarts the player and turns the pixel red.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SuspendTest
{
	@Test
	public void pauseAppStopsTheMusicUntilFiveIsPressed() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_LEFT );
		assertEquals( Player.STARTED, game.player.getState() );

		// What the emulator does when its window is minimised.
		MIDletBridge.getMIDletAccess().pauseApp();
		phone.frames( 1 );
		assertNotEquals( Player.STARTED, game.player.getState() );
		assertEquals( 0, phone.pixel( 5, 5 ) );
		phone.key( Phone.RIGHT );
		assertEquals( 0, phone.pixel( 5, 5 ) );

		phone.key( 53 );
		assertEquals( Player.STARTED, game.player.getState() );
		assertEquals( 0xff0000, phone.pixel( 5, 5 ) );
		Phone.assertQuietLog();
	}
}
