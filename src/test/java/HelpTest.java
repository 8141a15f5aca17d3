import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Opens Help from the main menu with the game loaded by the MIDlet class loader, so its fields are
 * read by reflection, and checks the three pages of helpLines and turning between them.
 */
public class HelpTest
{
	@Test
	public void threePagesFromInfoHelpTurnWithLeftAndRight() throws Exception
	{
		// The text is read as the start command reads it: through MicroEmulator's MIDlet class loader.
		Phone phone = new Phone( false );
		phone.openMenu( Phone.SOFT_RIGHT );
		for( int i = 0; i < 4; i++ )
		{
			phone.key( Phone.DOWN );
		}
		phone.key( Phone.SELECT );
		assertEquals( 10, phone.state() );
		Object game = phone.game;
		String[][] pages = ( String[][] ) Phone.field( null, game, "helpLines" ).get( game );
		assertEquals( 3, pages.length );
		assertTrue( pages[0][0].startsWith( "方向键" ) );
		assertTrue( pages[1][0].startsWith( "在时间槽" ) );
		assertTrue( pages[2][0].startsWith( "通关越快" ) );

		// Six RIGHTs from page 0 leave the cursor at 2, so turning stops at the last page instead
		// of wrapping; one LEFT goes back to 1.
		for( int i = 0; i < 6; i++ )
		{
			phone.key( Phone.RIGHT );
		}
		assertEquals( 2, Phone.field( null, game, "cursor" ).getInt( game ) );
		phone.key( Phone.LEFT );
		assertEquals( 1, Phone.field( null, game, "cursor" ).getInt( game ) );

		phone.key( Phone.SOFT_RIGHT );
		assertEquals( 2, phone.state() );
		Phone.assertQuietLog();
	}
}
