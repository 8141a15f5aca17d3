/*
 * From the main menu, UP wraps to the last item, whose confirm box is found by one pixel; soft
 * left dismisses it with _Project.instance still set, and soft right then clears it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	private static final int CONFIRM_BACK = 0x000014;

	@Test
	public void confirmThenPromoThenSoftRightEndsTheMidlet() throws Exception
	{
		Phone phone = new Phone( true );
		phone.openMenu( Phone.SOFT_RIGHT );
		phone.key( Phone.UP );
		phone.key( Phone.SELECT );
		assertEquals( CONFIRM_BACK, phone.pixel( 120, 50 ) );
		phone.key( Phone.SOFT_LEFT );
		assertNotEquals( CONFIRM_BACK, phone.pixel( 120, 50 ) );
		assertNotNull( _Project.instance );

		phone.key( Phone.SOFT_RIGHT );
		assertNull( _Project.instance );
		Phone.assertQuietLog();
	}
}
