/*
 * Checks menu movement by the cloud pixel drawn at the chosen row, 24 pixels apart from y 85: UP
 * from the first item wraps to item 6, and four DOWNs wrap on to item 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest
{
	private static final int CLOUD = 0x618bd8;

	@Test
	public void upAndDownWrapOverSevenItemsAndTheCloudsFollowOnceTheBoardIsOpen() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.frames( 1 );
		phone.key( Phone.SOFT_RIGHT );
		phone.frames( 60 );
		phone.key( Phone.SELECT );
		assertEquals( 2, GameLevel.currentState );
		// Just after the menu opens no cloud is drawn yet; 10 frames later subState is 7 and the
		// cloud shows.
		assertNotEquals( CLOUD, phone.pixel( 50, 85 ) );

		phone.frames( 10 );
		assertEquals( 7, game.subState );
		assertEquals( CLOUD, phone.pixel( 50, 85 ) );
		phone.key( Phone.UP );
		assertEquals( 6, game.phase );
		assertEquals( CLOUD, phone.pixel( 50, 85 + 6 * 24 ) );
		for( int i = 0; i < 4; i++ )
		{
			phone.key( Phone.DOWN );
		}
		assertEquals( 3, game.phase );
		assertEquals( CLOUD, phone.pixel( 50, 85 + 3 * 24 ) );

		// Item 3 leads to state 9.
		phone.key( Phone.SELECT );
		assertEquals( 9, GameLevel.currentState );
		Phone.assertQuietLog();
	}
}
