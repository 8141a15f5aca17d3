import static org.junit.Assert.*;

import org.junit.Test;

public class TimeOutTest
{
	@Test
	public void aBugleGoesOnFromWhereTheBoyStandsOtherwiseTheLevelRestarts() throws Exception
	{
		Phone phone = Phone.inLevel( true, 1 );
		GameLevel game = ( GameLevel ) phone.game;

		// F1 with a bugle: the time refills, the boy stays where he is.
		phone.walk( Phone.RIGHT, Phone.RIGHT, Phone.RIGHT );
		timeOut( phone, game );
		phone.key( Phone.SOFT_LEFT );
		// Twelve frames for the refill to finish.
		phone.frames( 12 );
		assertEquals( 4, GameLevel.inventory.getBugles() );
		assertFalse( game.timeItemPrompt );
		// A few frames below full, since the clock runs on after the refill.
		assertTrue( game.timeLimit > game.timeLimits[1] - 5 );
		assertEquals( 4 * 32, game.hero.posX );

		// F2: the level starts again.
		phone.walk( Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN );
		// The door is turned so the restart visibly resets it.
		assertTrue( game.objects[0].active );
		timeOut( phone, game );
		phone.key( Phone.SOFT_RIGHT );
		assertAtTheStart( game );
		phone.frames( 10 );
		assertFalse( game.timeItemPrompt );

		// F1 with no bugle left: the level starts again.
		phone.walk( Phone.RIGHT );
		GameLevel.inventory.setBugles( 0 );
		timeOut( phone, game );
		phone.key( Phone.SOFT_LEFT );
		assertAtTheStart( game );
		// No bugle is spent when none is left.
		assertEquals( 0, GameLevel.inventory.getBugles() );
		Phone.assertQuietLog();
	}

	private static void timeOut( Phone phone, GameLevel game ) throws Exception
	{
		// Waits for the time-out prompt, then five frames so it takes keys.
		while( !game.timeItemPrompt )
		{
			phone.frames( 1 );
		}
		phone.frames( 5 );
		assertEquals( 0, game.timeLimit );
	}

	// On the start tile, with a full time bar and the door as it was at the start.
	static void assertAtTheStart( GameLevel game )
	{
		assertEquals( 32, game.hero.posX );
		assertEquals( 5 * 32, game.hero.posY );
		// Allows one frame of the clock running.
		assertTrue( game.timeLimit >= game.timeLimits[1] - 1 );
		assertFalse( game.objects[0].active );
	}
}
