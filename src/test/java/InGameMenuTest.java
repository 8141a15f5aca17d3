/*
 * Walks the in-game menu of level 1 with classes from the MIDlet class loader: each item is
 * reached by counting DOWNs, checked by its state, and soft right brings Settings and Help back to
 * the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest
{
	@Test
	public void continueMinimapSettingsHelpAndBackToTheMainMenu() throws Exception
	{
		// Help reads its text as the start command does: through MicroEmulator's MIDlet class loader.
		Phone phone = Phone.inLevel( false, 1 );
		phone.key( Phone.SOFT_LEFT );
		assertEquals( 8, phone.state() );
		phone.key( Phone.DOWN );
		phone.key( Phone.SELECT );
		assertEquals( 3, phone.state() );

		// The minimap, with the exit in green, in the level.
		int top = 320 - Phone.field( "GameCanvas2", null, "fontHeight" ).getInt( null ) - 10 * 5 - 24;
		// Opened straight from the menu the probed cell is not green; after the item two further
		// down is chosen it is.
		assertNotEquals( 0x00ff00, phone.pixel( 90 + 10 * 5 + 2, top + 5 * 5 + 2 ) );
		phone.key( Phone.SOFT_LEFT );
		phone.key( Phone.DOWN );
		phone.key( Phone.DOWN );
		phone.key( Phone.SELECT );
		assertEquals( 3, phone.state() );
		assertEquals( 0x00ff00, phone.pixel( 90 + 10 * 5 + 2, top + 5 * 5 + 2 ) );

		phone.key( Phone.SOFT_LEFT );
		for( int i = 0; i < 3; i++ )
		{
			phone.key( Phone.DOWN );
		}
		phone.key( Phone.SELECT );
		assertEquals( 9, phone.state() );
		phone.key( Phone.SOFT_RIGHT );
		assertEquals( 8, phone.state() );
		for( int i = 0; i < 4; i++ )
		{
			phone.key( Phone.DOWN );
		}
		phone.key( Phone.SELECT );
		assertEquals( 10, phone.state() );
		String[][] pages = ( String[][] ) Phone.field( null, phone.game, "helpLines" ).get( phone.game );
		assertTrue( pages[0][0].startsWith( "方向键" ) );
		phone.key( Phone.SOFT_RIGHT );
		assertEquals( 8, phone.state() );

		// From the menu that Help returned to, UP and two SELECTs lead to state 2.
		phone.key( Phone.UP );
		phone.key( Phone.SELECT );
		phone.key( Phone.SELECT );
		phone.waitFor( 2 );
		assertEquals( 2, phone.state() );
		Phone.assertQuietLog();
	}
}
