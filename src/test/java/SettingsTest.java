/*
 * With sound refused at start musicOn is false; in Settings each SELECT toggles it, starting a
 * Player when turned on and leaving player null when turned off, and soft right returns to state
 * 2.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void selectTogglesTheMusicAndSoftRightGoesBack() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_RIGHT );
		assertFalse( game.musicOn );
		for( int i = 0; i < 3; i++ )
		{
			phone.key( Phone.DOWN );
		}
		phone.key( Phone.SELECT );
		assertEquals( 9, GameLevel.currentState );

		phone.key( Phone.SELECT );
		assertTrue( game.musicOn );
		assertEquals( Player.STARTED, game.player.getState() );
		phone.key( Phone.SELECT );
		assertFalse( game.musicOn );
		assertNull( game.player );

		phone.key( Phone.SOFT_RIGHT );
		assertEquals( 2, GameLevel.currentState );
		Phone.assertQuietLog();
	}
}
