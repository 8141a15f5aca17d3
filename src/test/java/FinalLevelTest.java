import static org.junit.Assert.*;

import org.junit.Test;

public class FinalLevelTest
{
	private static final int GAMEFINAL = 0x61d4d8;

	@Test
	public void afterLevelTwentyFiveTheFinalScreenShowsThenTheMainMenu() throws Exception
	{
		Phone phone = Phone.inLevel( true, 25 );
		GameLevel game = ( GameLevel ) phone.game;
		assertEquals( 25, game.levelIndex );
		phone.walk( Phone.TO_DOOR );
		phone.walk( Phone.DOOR_TO_EXIT );
		phone.key( 53 );
		assertTrue( game.gameOver );
		phone.frames( 1 );
		assertEquals( GAMEFINAL, phone.pixel( 120, 100 ) );
		phone.waitFor( 2 );
		assertEquals( 2, GameLevel.currentState );
		Phone.assertQuietLog();
	}
}
