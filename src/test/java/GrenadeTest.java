import static org.junit.Assert.*;

import org.junit.Test;

/**
 * In level 1, key 42 (Canvas.KEY_STAR) away from any mechanism only sets blocked; in front of the
 * door it uses one grenade, blasts for a few frames and removes the level's only object so the boy
 * walks on.
 */
public class GrenadeTest
{
	@Test
	public void aGrenadeClearsTheMechanismInFrontAndNowhereElse() throws Exception
	{
		Phone phone = Phone.inLevel( true, 1 );
		GameLevel game = ( GameLevel ) phone.game;
		// Elsewhere: "此位置无法使用技能", nothing used.
		phone.key( 42 );
		assertTrue( game.blocked );
		assertEquals( 5, GameLevel.inventory.getGrenades() );

		phone.walk( Phone.TO_DOOR );
		phone.walk( Phone.RIGHT );
		// 7 * 32 is the tile before the door, where the last RIGHT was stopped.
		assertEquals( 7 * 32, game.hero.posX );
		phone.key( 42 );
		assertEquals( 4, GameLevel.inventory.getGrenades() );
		assertTrue( game.grenadeThrown );
		phone.frames( 12 );
		assertTrue( GameCanvas.blasting );
		phone.frames( 10 );
		assertFalse( GameCanvas.blasting );
		assertEquals( 0, game.objects.length );
		phone.walk( Phone.RIGHT );
		assertEquals( 8 * 32, game.hero.posX );

		// None left: "手榴弹已用尽".
		GameLevel.inventory.setGrenades( 0 );
		phone.key( 42 );
		assertTrue( game.grenadesEmpty );
		Phone.assertQuietLog();
	}
}
