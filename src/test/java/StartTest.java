/*
 * Before any key the game stays in state 0; soft left answers the sound question, so music starts,
 * 60 frames later the state is 16, and key 49 then gives state 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logoAsksForSoundPlaysAndFadesToTheCoverThenAnyKeyOpensTheMenu() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.frames( 5 );
		assertEquals( 0, GameLevel.currentState );
		assertEquals( 0, game.phase );

		phone.key( Phone.SOFT_LEFT );
		assertTrue( game.musicOn );
		assertNotNull( game.player );
		phone.frames( 60 );
		assertEquals( 16, GameLevel.currentState );

		phone.key( 49 );
		assertEquals( 2, GameLevel.currentState );
		Phone.assertQuietLog();
	}
}
