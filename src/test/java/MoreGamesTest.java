/*
 * Picks the third main menu item; soft right dismisses its confirm box with _Project.instance
 * still set, then SELECT and soft left clear it and the test waits for the portal address to reach
 * the log.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest
{
	private static final int CONFIRM_BACK = 0x000014;

	@Test
	public void confirmHandsThePortalToThePlatformAndEndsTheMidlet() throws Exception
	{
		Phone phone = new Phone( true );
		phone.openMenu( Phone.SOFT_RIGHT );
		phone.key( Phone.DOWN );
		phone.key( Phone.DOWN );
		phone.key( Phone.SELECT );
		assertEquals( CONFIRM_BACK, phone.pixel( 120, 50 ) );
		phone.key( Phone.SOFT_RIGHT );
		assertNotEquals( CONFIRM_BACK, phone.pixel( 120, 50 ) );
		assertNotNull( _Project.instance );

		phone.key( Phone.SELECT );
		phone.key( Phone.SOFT_LEFT );
		assertNull( _Project.instance );
		assertTrue( Phone.log(), Phone.waitForLog( "http://portal.games.example/go/more" ) );
		Phone.assertQuietLog();
	}
}
