/*
 * Runs the start-up and each main menu item through key presses, checking game fields, the menu
 * tune and the record store by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start-up and the screens that the main menu reaches. */
public class MenuTest extends Harness {

	/**
	 * Slot 0 holds the looping menu tune.
	 */
	static Object player0() throws Exception {
		return ((Object[]) get(get(game, "sound"), "players"))[0];
	}

	static void select(int index) throws Exception {
		while (num("menuIndex") != index) {
			press(DOWN);
		}
		press(FIRE);
	}

	@Test
	public void startShowsLogosThenLoadsToTheMenuWithItsTune() throws Exception {
		boot();
		// 112 is awaited first; a held key must move it on to 115.
		await("gameState", 112);
		// held a second, as the first key can wait on a cold start; the logo lasts longer
		hold(UP, 1000);
		assertEquals(115, num("gameState"));
		toMenu();
		assertEquals(100, num("loadPercent"));
		// 400 is Player.STARTED: the menu tune is playing.
		assertEquals(400, ((Number) call(player0(), "getState")).intValue());
		paint();
	}

	@Test
	public void menuWrapsAndTheSoundItemSwitchesAndSaves() throws Exception {
		toMenu();
		set(game, "menuIndex", 0);
		// UP from item 0 wraps to the last item, 5.
		press(UP);
		assertEquals(5, num("menuIndex"));
		press(DOWN);
		press(DOWN);
		// The sound item turns volume 100 to 0 in memory and in the store and stops the tune; FIRE
		// on it again turns both back.
		select(2);
		byte[] settings = (byte[]) get(get(game, "saveData"), "settings");
		assertEquals(0, settings[0]);
		assertEquals(0, ((byte[]) get(reloaded(), "settings"))[0]);
		assertTrue(400 != ((Number) call(player0(), "getState")).intValue());
		paint();
		press(FIRE);
		assertEquals(100, ((byte[]) get(reloaded(), "settings"))[0]);
		assertEquals(400, ((Number) call(player0(), "getState")).intValue());
	}

	@Test
	public void rulesAndAboutScrollAndGoBack() throws Exception {
		int[] items = {1, 4};
		int[] states = {103, 104};
		for (int i = 0; i < 2; i++) {
			toMenu();
			select(items[i]);
			assertEquals(states[i], num("gameState"));
			paint();
			press(DOWN);
			assertTrue(num("textScroll") > 0);
			press(SOFT_RIGHT);
			assertEquals(1, num("gameState"));
		}
	}

	@Test
	public void recordsShowTheSavedNamesAndScores() throws Exception {
		toMenu();
		// A name with Cyrillic letters, a space and a digit must come through encodeText, the
		// store and decodeText unchanged.
		byte[] name = (byte[]) call(game, "encodeText", "ЁЖ 7");
		call(get(game, "saveData"), "saveScore", 70, name);
		select(3);
		assertEquals(202, num("gameState"));
		paint();
		Object data = reloaded();
		assertEquals(70, ((int[]) get(data, "scores"))[0]);
		assertArrayEquals(name, ((byte[][]) get(data, "names"))[0]);
		assertEquals("ЁЖ 7", call(game, "decodeText", name));
		press(SOFT_RIGHT);
		assertEquals(1, num("gameState"));
	}

	@Test
	public void levelSelectLetsOnlyUnlockedLevelsIn() throws Exception {
		toMenu();
		((byte[]) get(get(game, "saveData"), "settings"))[2] = 1;
		// With settings[2] at 1, maxLevel is 1; UP from the first level wraps to 7, and FIRE there
		// stays in the level select.
		select(0);
		assertEquals(110, num("gameState"));
		assertEquals(1, num("maxLevel"));
		press(UP);
		assertEquals(7, num("menuSelection"));
		paint();
		press(FIRE);
		assertEquals(110, num("gameState"));
		press(SOFT_RIGHT);
		assertEquals(1, num("gameState"));
	}
}
