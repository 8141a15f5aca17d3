/*
 * Walks level 1 to its exit and checks the medal pixel; after key 53, levelProgress holds the time
 * left for level 1 and opens level 2, record 1 of the store is 26 * 4 + 8 bytes long, and play
 * moves on to level 2.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FinishLevelTest
{
	private static final int GOLDNIU = 0x9761d8;

	@Test
	public void theExitShowsTheMedalThenFiveSavesAndOpensTheNextLevel() throws Exception
	{
		Phone phone = Phone.inLevel( true, 1 );
		GameLevel game = ( GameLevel ) phone.game;
		phone.walk( Phone.TO_DOOR );
		phone.walk( Phone.DOOR_TO_EXIT );
		assertTrue( game.atTarget() );
		assertTrue( game.levelCleared );
		assertEquals( GOLDNIU, phone.pixel( 120, 120 ) );

		int time = game.timeLimit;
		phone.key( 53 );
		assertEquals( time, game.levelProgress[1] );
		assertEquals( 1, game.levelProgress[2] );
		RecordStore store = RecordStore.openRecordStore( "baseDataAlways", false );
		assertEquals( 26 * 4 + 8, store.getRecord( 1 ).length );
		phone.waitFor( 12 );
		assertEquals( 2, game.levelIndex );
		// A second waitFor still finds level 2, so play does not run past it.
		phone.waitFor( 3 );
		assertEquals( 2, game.levelIndex );
		Phone.assertQuietLog();
	}
}
