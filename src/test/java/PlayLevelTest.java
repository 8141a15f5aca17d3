import static org.junit.Assert.*;

import org.junit.Test;

public class PlayLevelTest
{
	private static final int GREEN = 0x28c828, YELLOW = 0xe6dc28;

	@Test
	public void wallsStopTheBoyTheDoorTurnsByItsRulesAndTheTimeRunsDown() throws Exception
	{
		Phone phone = Phone.inLevel( true, 1 );
		GameLevel game = ( GameLevel ) phone.game;
		assertEquals( 1, game.levelIndex );
		assertEquals( 32, game.hero.posX );
		// The time bar starts green.
		assertEquals( GREEN, phone.pixel( 72, 36 ) );

		// A wall stops him left of the start.
		phone.walk( Phone.LEFT );
		assertEquals( 32, game.hero.posX );
		phone.walk( Phone.TO_DOOR );
		assertEquals( 7 * 32, game.hero.posX );
		// The door stops him going on until he has turned it by leaving it downwards.
		phone.walk( Phone.RIGHT );
		assertEquals( 7 * 32, game.hero.posX );
		phone.walk( Phone.DOWN );
		assertTrue( game.objects[0].active );
		phone.walk( Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.RIGHT );
		assertEquals( 8 * 32, game.hero.posX );
		assertFalse( game.objects[0].active );

		// The time bar shrinks and changes colour; at half time the exit door starts closing.
		int time = game.timeLimit;
		phone.frames( 10 );
		assertEquals( time - 10, game.timeLimit );
		// Runs on until 299 is left, where the bar has turned yellow.
		phone.frames( game.timeLimit - 299 );
		assertEquals( YELLOW, phone.pixel( 72, 36 ) );
		assertFalse( game.exitClosing );
		// At 199 the exit has started closing.
		phone.frames( 100 );
		assertTrue( game.exitClosing );
		Phone.assertQuietLog();
	}
}
