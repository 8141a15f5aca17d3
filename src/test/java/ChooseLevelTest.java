/*
 * Marks levels 1 and 2 open through levelProgress, then on the level chooser checks one minimap
 * pixel for the door colour on an open level and the lock colour on a locked one, and that only an
 * open level starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChooseLevelTest
{
	private static final int DOOR = 0x0000ff, LOCK = 0xd8a161;

	@Test
	public void minimapsOfOpenLevelsLocksOnTheOthersAndAnOpenLevelPlays() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_RIGHT );
		game.levelProgress[1] = 300;
		game.levelProgress[2] = 1;
		phone.key( Phone.DOWN );
		phone.key( Phone.SELECT );
		assertEquals( 15, GameLevel.currentState );
		assertEquals( 1, game.levelIndex );
		// The chosen level's minimap shows its door where a locked level shows the lock.
		assertEquals( DOOR, phone.pixel( 177, 71 ) );
		// DOWN moves the choice five places, from level 1 to level 6, which stays locked.
		phone.key( Phone.DOWN );
		assertEquals( 6, game.levelIndex );
		assertEquals( LOCK, phone.pixel( 177, 71 ) );
		// SELECT on the locked level leaves the state at 15; soft right then leads back to state
		// 2.
		phone.key( Phone.SELECT );
		assertEquals( 15, GameLevel.currentState );
		phone.key( Phone.SOFT_RIGHT );
		phone.waitFor( 2 );
		assertEquals( 2, GameLevel.currentState );

		phone.key( Phone.DOWN );
		phone.key( Phone.SELECT );
		phone.key( Phone.RIGHT );
		assertEquals( DOOR, phone.pixel( 177, 71 ) );
		phone.key( Phone.SELECT );
		phone.waitFor( 3 );
		assertEquals( 2, game.levelIndex );
		Phone.assertQuietLog();
	}
}
