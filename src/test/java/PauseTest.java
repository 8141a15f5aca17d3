import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
	private static final int BUTTON = 0xa7d861;

	@Test
	public void softRightShowsThePauseButtonAndStopsTheTimeUntilFive() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_RIGHT );
		game.levelProgress[1] = 1;
		phone.playLevel( 1 );
		phone.key( Phone.SOFT_RIGHT );
		assertEquals( BUTTON, phone.pixel( 120, 160 ) );
		int time = game.timeLimit;
		phone.frames( 20 );
		assertEquals( time, game.timeLimit );

		phone.key( 53 );
		phone.frames( 20 );
		assertEquals( time - 21, game.timeLimit );
		assertNotEquals( BUTTON, phone.pixel( 120, 160 ) );
		assertFalse( Phone.log(), Phone.log().contains( "Exception" ) );
	}
}
