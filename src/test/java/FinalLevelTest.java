import static org.junit.Assert.*;

import org.junit.Test;

public class FinalLevelTest
{
	private static final int GAMEFINAL = 0x61d4d8;

	@Test
	public void afterLevelTwentyFiveTheFinalScreenShowsThenTheMainMenu() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_RIGHT );
		game.levelProgress[25] = 1;
		phone.playLevel( 25 );
		assertEquals( 25, game.levelIndex );
		phone.walk( Phone.TO_DOOR );
		phone.walk( Phone.DOOR_TO_EXIT );
		phone.key( 53 );
		assertTrue( game.gameOver );
		phone.frames( 1 );
		assertEquals( GAMEFINAL, phone.pixel( 120, 100 ) );
		phone.waitFor( 2 );
		assertEquals( 2, GameLevel.currentState );
		assertFalse( Phone.log(), Phone.log().contains( "Exception" ) );
	}
}
