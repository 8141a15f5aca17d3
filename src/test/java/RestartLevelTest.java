/*
 * Turns the door in level 1 and lets time pass, then chooses the first in-game menu item and
 * confirms its restart prompt, expecting the boy, time and door as at the start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestartLevelTest
{
	@Test
	public void theInGameMenuRestartsTheLevelFromItsStart() throws Exception
	{
		Phone phone = Phone.inLevel( true, 1 );
		GameLevel game = ( GameLevel ) phone.game;
		phone.walk( Phone.TO_DOOR );
		phone.walk( Phone.DOWN );
		phone.frames( 50 );

		phone.key( Phone.SOFT_LEFT );
		phone.key( Phone.SELECT );
		assertTrue( game.restartPrompt );
		phone.key( Phone.SELECT );
		TimeOutTest.assertAtTheStart( game );
		phone.waitFor( 3 );
		assertEquals( 3, GameLevel.currentState );
		Phone.assertQuietLog();
	}
}
