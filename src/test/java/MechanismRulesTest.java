/*
 * All tests share one level 1 session; before each the room is emptied and the time refilled, and
 * a test then places its own cells with place() and sets the boy with standOn() instead of walking
 * there. Cells are placed by kind numbers 1, 13, 26 and 27, and positions are given in 32-pixel
 * tiles. The log is checked once after all tests.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules of the mechanisms, played in level 1's open room (columns 1-6, rows 4-6).
public class MechanismRulesTest
{
	private static Phone phone;

	private static GameLevel game;

	@BeforeClass
	public static void enterLevelOne() throws Exception
	{
		phone = Phone.inLevel( true, 1 );
		game = ( GameLevel ) phone.game;
	}

	@Before
	public void emptyRoomAndFullTime()
	{
		// Without this, cells placed by an earlier test would stay in the shared level.
		game.objects = new Cell[0];
		game.timeLimit = game.timeLimits[1];
	}

	@AfterClass
	public static void quiet()
	{
		Phone.assertQuietLog();
	}

	@Test
	public void aRevolvingDoorLetsTheBoyOutTowardsItsShortArmAndTurns() throws Exception
	{
		// From (3, 5) UP is refused but LEFT leaves and sets active; set back on the turned door,
		// LEFT is refused while UP leaves and clears active.
		Cell door = place( 1, 3, 5, false );
		standOn( 3, 5 );
		phone.walk( Phone.UP );
		assertAt( 3, 5 );
		phone.walk( Phone.LEFT );
		assertAt( 2, 5 );
		assertTrue( door.active );

		standOn( 3, 5 );
		phone.walk( Phone.LEFT );
		assertAt( 3, 5 );
		phone.walk( Phone.UP );
		assertAt( 3, 4 );
		assertFalse( door.active );
	}

	@Test
	public void aOneWayGateClosesBehindTheBoy() throws Exception
	{
		Cell gate = place( 13, 3, 5, false );
		standOn( 2, 5 );
		// Two RIGHTs cross the gate from column 2 to 4; it is then active and the step back LEFT
		// is refused.
		phone.walk( Phone.RIGHT, Phone.RIGHT );
		assertAt( 4, 5 );
		assertTrue( gate.active );
		phone.walk( Phone.LEFT );
		assertAt( 4, 5 );
	}

	@Test
	public void aSwitchClosesAndOpensTheLinkedGates() throws Exception
	{
		Cell gate = place( 26, 4, 5, false );
		place( 27, 3, 5, false );
		// Stepping onto the kind 27 cell at (3, 5) makes the kind 26 gate at (4, 5) active and
		// refuses RIGHT; stepping off DOWN clears it, so RIGHT then UP reaches (4, 5).
		standOn( 3, 6 );
		phone.walk( Phone.UP );
		assertAt( 3, 5 );
		assertTrue( gate.active );
		phone.walk( Phone.RIGHT );
		assertAt( 3, 5 );

		phone.walk( Phone.DOWN );
		assertFalse( gate.active );
		phone.walk( Phone.RIGHT, Phone.UP );
		assertAt( 4, 5 );
	}

	@Test
	public void aGrenadeOnlyHitsTheMechanismThatStopsTheWayTheBoyFaces() throws Exception
	{
		// Facing LEFT, away from both cells, the throw is refused; facing UP into the active gate
		// at (1, 4) it is thrown, and 25 frames later the door at (2, 5) remains while the gate is
		// gone.
		place( 1, 2, 5, true );
		Cell gate = place( 13, 1, 4, true );
		standOn( 1, 5 );
		phone.walk( Phone.LEFT );
		phone.key( 42 );
		assertTrue( game.blocked );
		assertFalse( game.grenadeThrown );

		phone.walk( Phone.UP );
		assertAt( 1, 5 );
		phone.key( 42 );
		assertTrue( game.grenadeThrown );
		phone.frames( 25 );
		assertEquals( 1, game.objects.length );
		assertNotSame( gate, game.objects[0] );
	}

	/**
	 * Appends the cell by copying objects into an array one longer; every cell gets the strobe
	 * sprite whatever its kind.
	 */
	private static Cell place( int kind, int col, int row, boolean active )
	{
		Cell cell = new Cell();
		cell.kind = ( byte ) kind;
		cell.x = col * 32;
		cell.y = row * 32;
		cell.active = active;
		cell.sprite = new AnimSprite( "/ani_strobe.sprite", game.view.strobeImage );
		Cell[] objects = new Cell[game.objects.length + 1];
		System.arraycopy( game.objects, 0, objects, 0, game.objects.length );
		objects[game.objects.length] = cell;
		game.objects = objects;
		return cell;
	}

	/**
	 * Sets posX and posY directly instead of walking there.
	 */
	private static void standOn( int col, int row )
	{
		game.hero.posX = col * 32;
		game.hero.posY = row * 32;
	}

	private static void assertAt( int col, int row )
	{
		assertEquals( col * 32, game.hero.posX );
		assertEquals( row * 32, game.hero.posY );
	}
}
