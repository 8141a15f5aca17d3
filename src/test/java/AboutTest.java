import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest
{
	@Test
	public void aboutShowsInfoAboutAndSoftRightGoesBack() throws Exception
	{
		// The text is read as the start command reads it: through MicroEmulator's MIDlet class loader.
		Phone phone = new Phone( false );
		phone.openMenu( Phone.SOFT_RIGHT );
		// Five steps down from the first item of the main menu reach the sixth, About.
		for( int i = 0; i < 5; i++ )
		{
			phone.key( Phone.DOWN );
		}
		phone.key( Phone.SELECT );
		assertEquals( 11, phone.state() );
		Object game = phone.game;
		// Read by reflection: without shared classes the test's GameLevel is not the class the
		// MIDlet loaded, so no cast.
		String[][] pages = ( String[][] ) Phone.field( null, game, "helpLines" ).get( game );
		assertTrue( pages[0][0].startsWith( "小通讯员小峰" ) );

		phone.key( Phone.SOFT_RIGHT );
		assertEquals( 2, phone.state() );
		Phone.assertQuietLog();
	}
}
