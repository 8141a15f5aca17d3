import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One phone: the ending, then New game from the main menu it leads to.
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class FinalLevelTest
{
	private static final int GAMEFINAL = 0x61d4d8;

	/**
	 * Static so that both tests, run in name order, go on with the same session.
	 */
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = Phone.inLevel( true, 25 );
	}

	@Test
	public void afterLevelTwentyFiveTheFinalScreenShowsThenTheMainMenu() throws Exception
	{
		GameLevel game = ( GameLevel ) phone.game;
		assertEquals( 25, game.levelIndex );
		phone.walk( Phone.TO_DOOR );
		phone.walk( Phone.DOOR_TO_EXIT );
		// Key 53 is Canvas.KEY_NUM5; after level 25 it sets gameOver, and the next frame draws the
		// final screen checked by its pixel.
		phone.key( 53 );
		assertTrue( game.gameOver );
		phone.frames( 1 );
		assertEquals( GAMEFINAL, phone.pixel( 120, 100 ) );
		phone.waitFor( 2 );
		assertEquals( 2, GameLevel.currentState );
		Phone.assertQuietLog();
	}

	/**
	 * Starts from the main menu the first test ended on, where finishing the game has left
	 * progress, so New game asks for confirmation first.
	 */
	@Test
	public void newGameAfterTheEndingPlaysTheStoryThenTheTutorial() throws Exception
	{
		GameLevel game = ( GameLevel ) phone.game;
		// New game, yes on the confirm box, F2 skips the story.
		phone.key( Phone.SELECT );
		phone.key( Phone.SOFT_LEFT );
		phone.waitFor( 1 );
		phone.key( Phone.SOFT_RIGHT );
		phone.waitFor( 3 );
		assertEquals( 0, game.levelIndex );
		assertNotNull( game.hero );
		Phone.assertQuietLog();
	}
}
