import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavedProgressTest
{
	@Test
	public void progressAndCountsSurviveARestartOfTheEmulator() throws Exception
	{
		// The emulator keeps its record stores in files under the home folder.
		System.setProperty( "user.home", Files.createTempDirectory( "home" ).toString() );
		// File record stores outlive the emulator, so the second one reads what the first saved.
		Phone phone = new Phone( true, "--rms", "file" );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_RIGHT );
		game.levelProgress[1] = 1;
		phone.playLevel( 1 );
		phone.walk( Phone.TO_DOOR );
		phone.walk( Phone.RIGHT );
		phone.key( 42 );
		phone.frames( 30 );
		phone.walk( Phone.RIGHT, Phone.RIGHT, Phone.RIGHT );
		phone.key( 53 );
		// A grenade used, a bugle won for a gold medal.
		assertEquals( 4, GameLevel.inventory.getGrenades() );
		// Five at the start plus one for the gold medal.
		assertEquals( 6, GameLevel.inventory.getBugles() );
		// The emulator closes.
		MIDletBridge.getMIDletAccess().destroyApp( true );

		// Without shared classes a fresh loader gives fresh statics, so the counts can only come
		// from the stored record.
		Phone again = new Phone( false, "--rms", "file" );
		Object counts = Phone.field( "GameLevel", null, "inventory" ).get( null );
		assertEquals( 4, Phone.field( null, counts, "grenades" ).getInt( counts ) );
		assertEquals( 6, Phone.field( null, counts, "bugles" ).getInt( counts ) );
		again.openMenu( Phone.SOFT_RIGHT );
		again.key( Phone.DOWN );
		again.key( Phone.SELECT );
		again.key( Phone.RIGHT );
		// Level 2's minimap, with its door, where a locked level shows the lock.
		assertEquals( 0x0000ff, again.pixel( 177, 71 ) );
		Phone.assertQuietLog();
	}
}
