import static org.junit.Assert.*;

import org.junit.Test;

public class RestartLevelTest
{
	@Test
	public void theInGameMenuRestartsTheLevelFromItsStart() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_RIGHT );
		game.levelProgress[1] = 1;
		phone.playLevel( 1 );
		phone.walk( Phone.TO_DOOR );
		phone.walk( Phone.DOWN );
		phone.frames( 50 );

		phone.key( Phone.SOFT_LEFT );
		phone.key( Phone.SELECT );
		assertTrue( game.restartPrompt );
		phone.key( Phone.SELECT );
		TimeOutTest.assertAtTheStart( game );
		phone.waitFor( 3 );
		assertEquals( 3, GameLevel.currentState );
		assertFalse( Phone.log(), Phone.log().contains( "Exception" ) );
	}
}
