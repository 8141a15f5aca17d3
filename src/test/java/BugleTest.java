/*
 * Plays level 1 with shared classes and, once the time has fallen, blows the bugle with key 35
 * (Canvas.KEY_POUND): one bugle is spent and the time refills, while with none left nothing is
 * blown.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BugleTest
{
	@Test
	public void theBugleRefillsTheTimeUntilNoneIsLeft() throws Exception
	{
		Phone phone = Phone.inLevel( true, 1 );
		GameLevel game = ( GameLevel ) phone.game;
		phone.frames( 100 );
		assertTrue( game.timeLimit < 300 );
		phone.key( 35 );
		assertEquals( 4, GameLevel.inventory.getBugles() );
		// The refill is only compared once bugleBlown clears, after the refill has finished.
		while( game.bugleBlown )
		{
			phone.frames( 1 );
		}
		assertEquals( game.timeLimits[1], game.timeLimit );

		// None left: "冲锋号已用尽".
		GameLevel.inventory.setBugles( 0 );
		phone.key( 35 );
		assertTrue( game.bugleEmpty );
		assertFalse( game.bugleBlown );
		Phone.assertQuietLog();
	}
}
