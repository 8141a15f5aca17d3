import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The first new game has no progress: the story runs until state 1 ends, the tutorial scrolls and
 * key 53 answers its five boxes, then the in-game menu returns to state 2. With levelProgress set
 * the confirm box shows: soft right keeps the progress, soft left clears it and the story starts
 * again.
 */
public class NewGameTest
{
	@Test
	public void withProgressAskFirstThenTheStoryTypesOutAndTheLoadingPageLeadsToTheTutorial() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_RIGHT );
		// The story plays to its end once, and the tutorial's menu leads back.
		phone.key( Phone.SELECT );
		phone.waitFor( 1 );
		while( phone.state() == 1 )
		{
			phone.frames( 1 );
		}
		phone.waitFor( 3 );
		phone.frames( 50 );
		// Key 53 starts the scroll; each of the five further presses answers one box.
		phone.key( 53 );
		while( game.scrolling )
		{
			phone.frames( 1 );
		}
		for( int box = 1; box <= 5; box++ )
		{
			phone.key( 53 );
		}
		phone.frames( 21 );
		phone.key( Phone.SOFT_LEFT );
		phone.key( Phone.UP );
		phone.key( Phone.SELECT );
		phone.key( Phone.SELECT );
		phone.waitFor( 2 );
		// Progress as a saved record brings it.
		game.levelProgress[1] = 1;
		// A new Inventory resets both counts before the second new game.
		GameLevel.inventory = new Inventory();
		phone.key( Phone.SELECT );
		// The confirm box ("重新开始删除所有记录"); F2 keeps the progress.
		assertEquals( 0x8c4200, phone.pixel( 120, 160 ) );
		phone.key( Phone.SOFT_RIGHT );
		assertNotEquals( 0x8c4200, phone.pixel( 120, 160 ) );
		assertEquals( 1, game.levelProgress[1] );

		phone.key( Phone.SELECT );
		phone.key( Phone.SOFT_LEFT );
		assertEquals( 0, game.levelProgress[1] );
		phone.waitFor( 1 );
		phone.frames( 10 );
		// Over 5 frames the counter rises by exactly 5, one step of the typing per frame.
		int typed = game.frameCounter;
		phone.frames( 5 );
		assertEquals( typed + 5, game.frameCounter );

		// Soft right skips the story into state 12, whose messages join into a single hint, and
		// level 0 then starts.
		phone.key( Phone.SOFT_RIGHT );
		assertEquals( 12, GameLevel.currentState );
		assertEquals( "有些关卡走错一步就无法通过，需要重新开始", String.join( "", game.view.messages ) );
		phone.waitFor( 3 );
		assertEquals( 0, game.levelIndex );
		Phone.assertQuietLog();
	}
}
