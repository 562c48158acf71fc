/*
 * Checks single rule steps on level 0 once the loop is stopped, calling update, hit and dialog
 * methods directly and setting the game's now to control time.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on level 0 with the game loop stopped, so each step is the test's. */
public class RulesTest extends Harness {

	static Object player;

	@BeforeClass
	public static void stopTheLoop() throws Exception {
		// The game thread is cleared and 300 ms pass before the player is read; after that, the
		// tests make every update call themselves.
		enter(0);
		set(game, "gameThread", null);
		Thread.sleep(300);
		player = get(game, "player");
	}

	static Object blockAt(Object tile) throws Exception {
		// The block one pixel under the tile's top centre, or null where nothing is solid.
		return call(game, "findBlockAt", num(tile, "centerX"), num(tile, "top") + 1);
	}

	/** Drops the player from just above the tile and runs one update. */
	static void drop(Object tile, int velY, int counter) throws Exception {
		// Resets the player to state 0 with no last tile, then sets velY, counter and a spot 3
		// above the tile.
		call(player, "setState", 0);
		set(player, "lastTile", null);
		set(player, "velY", velY);
		set(player, "counter", counter);
		set(player, "posX", num(tile, "centerX"));
		set(player, "posY", num(tile, "top") - 3);
		call(player, "update");
	}

	@Test
	public void landingSnapsOntoTheTileWhichRecoilsAndHardLandingsStun() throws Exception {
		Object tile = find("blocks", "Tile", "kind", 0);
		int top = num(tile, "top");
		// Rising at velY -5 must not land; falling at 2 lands 3 below the top as the tile gives
		// way, and three tile updates bring both back.
		drop(tile, -5, 0);
		assertEquals(0, num(player, "state"));
		drop(tile, 2, 0);
		assertEquals(1, num(player, "state"));
		assertSame(tile, get(player, "ground"));
		assertEquals(top + 3, num(player, "posY"));
		for (int i = 0; i < 3; i++) {
			call(tile, "update");
		}
		assertEquals(top, num(tile, "y"));
		assertEquals(top, num(player, "posY"));
		// A counter of 21 makes the landing put the player in state 6.
		drop(tile, 2, 21);
		assertEquals(6, num(player, "state"));
	}

	@Test
	public void aCrumblingTileHoldsFor800MsThenIsGoneFor5Seconds() throws Exception {
		Object tile = find("blocks", "Tile", "kind", 2);
		set(game, "now", 1000L);
		// Hit at 1000, the tile stays solid through 1800 and is gone at 1801; it stays gone
		// through 6801 and returns in phase 0 at 6802.
		call(tile, "hit");
		assertEquals(1, num(tile, "phase"));
		set(game, "now", 1800L);
		call(tile, "update");
		assertSame(tile, blockAt(tile));
		set(game, "now", 1801L);
		assertNull(blockAt(tile));
		for (int i = 0; i < 8; i++) {
			call(tile, "update");
		}
		assertEquals(2, num(tile, "phase"));
		set(game, "now", 6801L);
		call(tile, "update");
		assertNull(blockAt(tile));
		set(game, "now", 6802L);
		call(tile, "update");
		assertEquals(0, num(tile, "phase"));
		assertSame(tile, blockAt(tile));
	}

	@Test
	public void aSerpentTakesItsKnockbackPushesLateInACycle() throws Exception {
		Class type = game.getClass().getClassLoader().loadClass("unnamed.Serpent");
		// A Serpent at x 0 with 2 pushes and dx 1 must use both within 6 updates and end at x 6.
		Object serpent = type.getConstructors()[0].newInstance(0, num(player, "posY"), game);
		set(serpent, "pushes", 2);
		set(serpent, "dx", 1);
		for (int i = 0; i < 6; i++) {
			call(serpent, "update");
		}
		assertEquals(0, num(serpent, "pushes"));
		assertEquals(6, num(serpent, "posX"));
	}

	@Test
	public void theMarkerSearchFindsEachDialogsFirstPageAndItsEnd() throws Exception {
		Vector lines = (Vector) get(game, "dialogLines");
		// Dialog 17 starts at its marker line with no page after it, and dialog 18 has one more
		// page.
		assertEquals(18, num("dialogCount"));
		call(game, "showDialog", 17);
		assertEquals("// LUNTIK", lines.elementAt(num("lineIndex")));
		assertTrue(((String) get(game, "currentLine")).startsWith("// LUNTIK"));
		assertTrue(((String) lines.elementAt(num("lineIndex") + 1)).startsWith("Письмо с нотами"));
		assertFalse((Boolean) call(game, "advanceLine", 1));
		call(game, "showDialog", 18);
		assertTrue(((String) lines.elementAt(num("lineIndex") + 1)).startsWith("Вот и флажок"));
		assertTrue((Boolean) call(game, "advanceLine", 1));
		assertFalse((Boolean) call(game, "advanceLine", 1));
		call(game, "showDialog", 0);
		assertTrue(((String) lines.elementAt(num("lineIndex") + 1)).startsWith("Ой"));
	}

	@Test
	public void saveScoreKeepsTheBestFiveInOrderWithTheirNames() throws Exception {
		Object data = game.getClass().getClassLoader().loadClass("unnamed.SaveData").newInstance();
		// Traced: 50, 70 and 60 give 70 60 50; 10, 20 and 30 push the tail to 30 20, and 5 is
		// dropped, so places 3 and 4 hold names 5 and 4.
		int[] scores = {50, 70, 60, 10, 20, 30, 5};
		for (int i = 0; i < scores.length; i++) {
			call(data, "saveScore", scores[i], new byte[] {(byte) i});
		}
		assertArrayEquals(new int[] {70, 60, 50, 30, 20}, (int[]) get(data, "scores"));
		byte[][] names = (byte[][]) get(data, "names");
		assertArrayEquals(new byte[] {5}, names[3]);
		assertArrayEquals(new byte[] {4}, names[4]);
		assertArrayEquals((int[]) get(data, "scores"), (int[]) get(reloaded(), "scores"));
	}
}
