import static org.junit.Assert.*;

import org.junit.Test;

/**
 * In level 1, soft right shows the pause button and 20 frames leave timeLimit as it was; key 53
 * resumes, and over 21 frames, the key's own and 20 more, the time drops by 21.
 */
public class PauseTest
{
	private static final int BUTTON = 0xa7d861;

	@Test
	public void softRightShowsThePauseButtonAndStopsTheTimeUntilFive() throws Exception
	{
		Phone phone = Phone.inLevel( true, 1 );
		GameLevel game = ( GameLevel ) phone.game;
		phone.key( Phone.SOFT_RIGHT );
		assertEquals( BUTTON, phone.pixel( 120, 160 ) );
		int time = game.timeLimit;
		phone.frames( 20 );
		assertEquals( time, game.timeLimit );

		phone.key( 53 );
		phone.frames( 20 );
		assertEquals( time - 21, game.timeLimit );
		assertNotEquals( BUTTON, phone.pixel( 120, 160 ) );
		Phone.assertQuietLog();
	}
}
