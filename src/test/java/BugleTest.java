import static org.junit.Assert.*;

import org.junit.Test;

public class BugleTest
{
	@Test
	public void theBugleRefillsTheTimeUntilNoneIsLeft() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_RIGHT );
		game.levelProgress[1] = 1;
		phone.playLevel( 1 );
		phone.frames( 100 );
		assertTrue( game.timeLimit < 300 );
		phone.key( 35 );
		assertEquals( 4, GameLevel.playerData.getHeight() );
		while( game.helpShown )
		{
			phone.frames( 1 );
		}
		assertEquals( game.timeLimits[1], game.timeLimit );

		// None left: "冲锋号已用尽".
		GameLevel.playerData.setHeight( 0 );
		phone.key( 35 );
		assertTrue( game.bugleEmpty );
		assertFalse( game.helpShown );
		assertFalse( Phone.log(), Phone.log().contains( "Exception" ) );
	}
}
