import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest
{
	@Test
	public void theTutorialRunsItsLessonsToTheExitAndLevelOneFollows() throws Exception
	{
		Phone phone = new Phone( true );
		GameLevel game = ( GameLevel ) phone.game;
		phone.openMenu( Phone.SOFT_RIGHT );
		phone.key( Phone.SELECT );
		phone.waitFor( 1 );
		phone.key( Phone.SOFT_RIGHT );
		phone.waitFor( 3 );
		assertEquals( 0, game.levelIndex );

		// The entrance door opens, the camera shakes, then the first word.
		phone.frames( 50 );
		// Frame 7 of the entrance sprite is the open door.
		assertEquals( 7, game.entranceSprite.getFrame() );
		assertTrue( game.dialogReady );
		// The camera tours the map and comes back.
		phone.key( 53 );
		int furthest = 0;
		while( game.scrolling )
		{
			phone.frames( 1 );
			furthest = Math.max( furthest, game.view.cameraX );
		}
		// The tutorial map is 18 tiles wide; the camera goes no further than one screen from its
		// right edge, 576 - 240 = 336, give or take 10.
		assertEquals( 18 * 32 - 240, furthest, 10 );
		assertEquals( 0, game.view.cameraX );
		// The HUD, box by box.
		for( int box = 1; box <= 5; box++ )
		{
			assertEquals( box, game.dialogIndex );
			phone.key( 53 );
		}
		assertTrue( game.inGame );
		assertTrue( game.showCursor );
		// After 21 frames the first scene step has begun.
		phone.frames( 21 );
		assertEquals( 1, game.sceneStep );

		// The door lesson on (12,5).
		for( int i = 0; i < 11; i++ )
		{
			phone.walk( Phone.RIGHT );
		}
		phone.frames( 1 );
		assertTrue( game.dialogReady );
		phone.key( 53 );
		assertTrue( game.showArrows );
		// Round the turned door to the grenade lesson on (14,5): the time runs out on the way.
		phone.walk( Phone.DOWN, Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT );
		assertEquals( 14 * 32, game.hero.posX );
		assertEquals( 0, game.timeLimit );
		assertTrue( game.menuReady );
		// The bugle lesson.
		phone.key( 35 );
		phone.frames( 12 );
		assertEquals( 4, GameLevel.inventory.getBugles() );
		assertTrue( game.timeLimit > 300 );
		phone.frames( 30 );
		assertTrue( game.dialogReady );
		assertEquals( 2, game.sceneStep );
		// The grenade clears the door the boy stands in, and the door behind him.
		phone.key( 42 );
		phone.frames( 16 );
		assertEquals( 4, GameLevel.inventory.getGrenades() );
		assertEquals( 0, game.objects.length );

		// Three down and one right reach the exit.
		phone.walk( Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT );
		assertTrue( game.levelCleared );
		phone.key( 53 );
		phone.waitFor( 12 );
		assertEquals( 1, game.levelIndex );
		assertEquals( 1, game.levelProgress[1] );
		phone.waitFor( 3 );
		assertEquals( 1, game.levelIndex );
		Phone.assertQuietLog();
	}
}
