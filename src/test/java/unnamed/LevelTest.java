/*
 * Plays levels through the running game loop, moving the player by key events or by setting its
 * fields, and reads game fields by reflection. Helpers place the player, clear the other sprites,
 * stand it on a tile or walk it to the exit flag. Harness's enter unlocks all levels, and each
 * test calls it again for a fresh level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The jobs of a level, played from the level select. */
public class LevelTest extends Harness {

	static Object player() throws Exception {
		return get(game, "player");
	}

	static void place(int x, int y) throws Exception {
		set(player(), "posX", x);
		set(player(), "posY", y);
	}

	/** Puts the player's touch point inside the pickup's box. */
	static void touch(Object pickup) throws Exception {
		// Box centre, 10 lower on y: a pickup at (100, 200) sized 20 by 16 puts the player at
		// (110, 218).
		place(num(pickup, "posX") + num(pickup, "width") / 2, num(pickup, "posY") + num(pickup, "height") / 2 + 10);
	}

	/** Leaves the player alone with the given sprite, or with none, through the game's own removal. */
	static void alone(Object sprite) throws Exception {
		Vector objects = (Vector) get(game, "objects");
		Vector items = (Vector) get(game, "items");
		// The marks are set again before each look, since the loop removes marked sprites only on
		// its own updates.
		until("the others gone", () -> {
			for (Object o : objects.toArray()) {
				set(o, "finished", o != player());
			}
			for (Object o : items.toArray()) {
				set(o, "gone", true);
			}
			return true;
		}, () -> objects.size() == 1 && items.isEmpty());
		// The kept sprite went with the rest, so it is unmarked and put back into the objects
		// list.
		if (sprite != null) {
			set(sprite, "finished", false);
			objects.addElement(sprite);
		}
	}

	static Object pickup(int type) throws Exception {
		return find("pickups", "Pickup", "type", type);
	}

	/** Drops the player onto the tile until it stands there. */
	static void standOn(Object tile) throws Exception {
		until("on the tile", () -> {
			// Only while it is not yet on the tile: launch(0) is called and the player is set 5
			// above the tile's top at its centre, so it falls onto it.
			if (get(player(), "ground") != tile) {
				call(player(), "launch", 0);
				place(num(tile, "centerX"), num(tile, "top") - 5);
			}
			return true;
		}, () -> get(player(), "ground") == tile);
	}

	/** Stands the player on the platform below the top floor, jumps up to it and walks to the flag. */
	static void toFlag() throws Exception {
		// The tile of row 5 is the platform below the top floor.
		standOn(find("blocks", "Tile", "row", 5));
		press(UP);
		until("up on the top floor", () -> true, () -> num(player(), "state") == 1 && num(player(), "posY") == 60);
		// Walks toward the middle: from posX 40 it holds RIGHT, from posX 140 LEFT.
		int key = num(player(), "posX") < 90 ? RIGHT : LEFT;
		until("at the exit", () -> {
			// Short holds of 30 ms, so walking stops soon after exitReady turns true.
			hold(key, 30);
			return true;
		}, () -> (Boolean) get(game, "exitReady"));
	}

	@Test
	public void everyUnlockedLevelLoadsAndPlays() throws Exception {
		for (int n = 0; n < 8; n++) {
			enter(n);
			assertEquals(100, num("loadPercent"));
			until("the player stands", () -> true, () -> num(player(), "state") == 1);
			paint();
		}
		enter(1);
		// On level 1 the fourth object must be a Spring that cannot shoot.
		Object fourth = ((Vector) get(game, "objects")).elementAt(3);
		assertEquals("Spring", fourth.getClass().getSimpleName());
		assertEquals(Boolean.FALSE, get(fourth, "canShoot"));
	}

	@Test
	public void walkJumpFallAndLandWithTheCamera() throws Exception {
		enter(0);
		until("standing", () -> true, () -> num(player(), "state") == 1);
		int x = num(player(), "posX");
		hold(RIGHT, 300);
		assertTrue(num(player(), "posX") > x);
		// Lowest y seen, starting from the floor at 780; a jump must peak 55 above, at 725.
		int[] top = {780};
		press(UP);
		until("up and down again", () -> {
			top[0] = Math.min(top[0], num(player(), "posY"));
			return true;
		}, () -> num(player(), "state") == 1);
		assertEquals(780 - 55, top[0]);
		place(90, 780);
		// Held key '1' takes the player from (90, 780) onto the platform at y 740.
		hold('1', 700);
		until("on the platform to the left", () -> true, () -> num(player(), "posY") == 740);
		hold(RIGHT, 600);
		until("off the edge and down on the floor", () -> true, () -> num(player(), "posY") == 780);
		place(90, 380);
		// The camera keeps 104 above the player: at posY 380 cameraY must reach 276.
		until("the camera follows", () -> true, () -> num("cameraY") == num(player(), "posY") - 104);
	}

	@Test
	public void platformsCarryHoldAndCrumble() throws Exception {
		enter(0);
		// Kind 1 must move the player across within 500 ms, kind 3 up or down, and kind 2 must
		// crumble so the player falls more than 20.
		for (int kind = 1; kind <= 3; kind++) {
			standOn(find("blocks", "Tile", "kind", kind));
			int x = num(player(), "posX"), y = num(player(), "posY");
			Thread.sleep(500);
			if (kind == 1) {
				assertTrue(x != num(player(), "posX"));
			} else if (kind == 3) {
				assertTrue(y != num(player(), "posY"));
			} else {
				until("crumbled away under the player", () -> true, () -> num(player(), "posY") > y + 20);
			}
		}
		enter(3);
		Object carrier = find("items", "Item", "kind", 1);
		until("caught by the carrier", () -> {
			// A player who fell below 780 is put back at (50, 780) until the carrier of kind 1
			// takes it, lowers it below 800 and lets go.
			if (num(player(), "posY") > 780) {
				place(50, 780);
			}
			return true;
		}, () -> get(player(), "carrier") == carrier);
		until("lowered", () -> true, () -> num(player(), "posY") > 800);
		until("let go", () -> true, () -> get(player(), "carrier") == null);
	}

	@Test
	public void pickupsOpenLettersAndGiveBonuses() throws Exception {
		enter(0);
		// Pickup types 4, 5 and 6 must add 50, 100 and 500 to the score.
		int[] types = {4, 5, 6};
		int[] points = {50, 100, 500};
		for (int i = 0; i < 3; i++) {
			int score = num("score") + points[i];
			touch(pickup(types[i]));
			until("scored", () -> true, () -> num("score") == score);
		}
		// Type 1 sets bonusTimer to 10, and the next jump must rise more than 100.
		touch(pickup(1));
		until("the coin's bonus", () -> true, () -> num("bonusTimer") == 10);
		until("standing", () -> true, () -> num(player(), "state") == 1);
		int floor = num(player(), "posY");
		int[] top = {floor};
		press(UP);
		until("a higher jump", () -> {
			top[0] = Math.min(top[0], num(player(), "posY"));
			return true;
		}, () -> num(player(), "state") == 1);
		assertTrue(floor - top[0] > 100);
		Object letter = find("pickups", "Pickup", "dialog", 2);
		touch(letter);
		await("gameState", 120);
		assertEquals(2, num("currentDialog"));
		enter(3);
		long time = ((Number) get(game, "timeLeft")).longValue();
		touch(pickup(3));
		// Type 3 must raise timeLeft by at least 59, leaving room for one tick down meanwhile.
		until("a minute more", () -> true, () -> ((Number) get(game, "timeLeft")).longValue() >= time + 59);
		enter(5);
		alone(null);
		Object spikes = pickup(7);
		until("hurt by the spikes", () -> {
			// With the sprites cleared, the player is put back 13 across and 20 down from the
			// spikes whenever it falls more than 20 below them, until meterTarget is 90.
			if (num(player(), "posY") > num(spikes, "posY") + 20) {
				place(num(spikes, "posX") + 13, num(spikes, "posY") + 20);
			}
			return true;
		}, () -> num(player(), "meterTarget") == 90);
	}

	@Test
	public void enemiesHurtThePlayer() throws Exception {
		enter(7);
		String[] enemies = {"Bird", "Follower", "Serpent", "Spring"};
		// Offsets for placing the player: 32 left of the Follower and 10 below the Serpent.
		int[] dx = {0, -32, 0, 0};
		int[] dy = {0, 0, 10, 0};
		Object[] found = new Object[4];
		for (int i = 0; i < 4; i++) {
			found[i] = find("objects", enemies[i], null, 0);
		}
		for (int i = 0; i < 4; i++) {
			Object enemy = found[i];
			alone(enemy);
			set(player(), "meterTarget", 100);
			set(player(), "meter", 100);
			int e = i;
			until(enemies[i] + " hurts", () -> {
				Object at = enemy;
				// For the Spring the player goes to the newest item, or stays where it is while
				// there is none, 20 lower.
				if (e == 3) {
					Vector bombs = (Vector) get(game, "items");
					at = bombs.isEmpty() ? player() : bombs.lastElement();
				}
				place(num(at, "posX") + dx[e], num(at, "posY") + dy[e] + (e == 3 ? 20 : 0));
				return true;
			}, () -> num(player(), "meterTarget") < 100);
			// meter trails meterTarget, so its drop is awaited separately.
			until("the meter bar goes down", () -> true, () -> num(player(), "meter") < 100);
		}
	}

	@Test
	public void dialogsShowPortraitScrollPagesAndSkip() throws Exception {
		enter(0);
		touch(find("pickups", "Pickup", "dialog", 2));
		await("gameState", 120);
		assertSame(get(game, "luntikImage"), get(game, "portraitImage"));
		paint();
		press(DOWN);
		// One DOWN scrolls by 10 and sets scrollPos to 1; FIRE then moves two lines on.
		assertEquals(-10, num("dialogOffset"));
		assertEquals(1, num("scrollPos"));
		int page = num("lineIndex");
		press(FIRE);
		assertEquals(page + 2, num("lineIndex"));
		press(SOFT_LEFT);
		assertEquals(2, num("gameState"));
		// the pickups' timers moved on by the time the dialog was shown
		assertTrue(((Number) get(pickup(4), "cooldownEnd")).longValue() > 0);
		touch(find("pickups", "Pickup", "dialog", 17));
		await("gameState", 120);
		press(SOFT_RIGHT);
		assertEquals(2, num("gameState"));
	}

	@Test
	public void theFlagEndsTheLevelAndUnlocksTheNext() throws Exception {
		enter(0);
		((byte[]) get(get(game, "saveData"), "settings"))[2] = 0;
		set(game, "maxLevel", 0);
		// Unlocks were reset to 0, so maxLevel 1 in the level select shows that the flag unlocked
		// level 1.
		toFlag();
		press(FIRE);
		// The first FIRE at the flag finishes the level; the next opens the last dialog, numbered
		// dialogCount, and two more close it and load level 1.
		assertTrue((Boolean) get(game, "levelFinished"));
		press(FIRE);
		await("gameState", 120);
		assertEquals(num("dialogCount"), num("currentDialog"));
		press(FIRE);
		press(FIRE);
		await("level", 1);
		assertEquals(2, num("gameState"));
		call(game, "setState", 1);
		MenuTest.select(0);
		assertEquals(1, num("maxLevel"));
	}

	@Test
	public void afterTheLastLevelComeTheWinScreenAndItsText() throws Exception {
		// After the last level, SOFT_RIGHT on the closing dialog leads to state 121 with gameWon
		// set, SOFT_LEFT to 500, and FIRE to the name entry state 201.
		enter(7);
		toFlag();
		press(FIRE);
		press(FIRE);
		await("gameState", 120);
		press(SOFT_RIGHT);
		await("gameState", 121);
		assertTrue((Boolean) get(game, "gameWon"));
		paint();
		press(SOFT_LEFT);
		assertEquals(500, num("gameState"));
		paint();
		press(FIRE);
		assertEquals(201, num("gameState"));
	}

	@Test
	public void timedLevelsCountDownToGameOver() throws Exception {
		enter(3);
		long time = ((Number) get(game, "timeLeft")).longValue();
		until("a second less", () -> true, () -> ((Number) get(game, "timeLeft")).longValue() < time);
		set(game, "timeLeft", 1L);
		// Once timeLeft runs out from 1, dialog 1 opens, and SOFT_RIGHT goes on to 121.
		await("gameState", 120);
		assertEquals(1, num("currentDialog"));
		press(SOFT_RIGHT);
		assertEquals(121, num("gameState"));
		paint();
	}

	@Test
	public void anEmptyMeterShowsDialogZeroThenGameOver() throws Exception {
		enter(0);
		set(player(), "meterTarget", 0);
		// An empty meterTarget opens dialog 0; FIRE then leads to 121.
		await("gameState", 120);
		assertEquals(0, num("currentDialog"));
		press(FIRE);
		await("gameState", 121);
	}

	@Test
	public void pauseResumesAndExitsToTheMenuAfterTheConfirm() throws Exception {
		enter(0);
		// SOFT_RIGHT pauses into 119 and again resumes; SOFT_RIGHT then SOFT_LEFT asks at 333, and
		// SOFT_LEFT there goes to the menu.
		press(SOFT_RIGHT);
		assertEquals(119, num("gameState"));
		paint();
		press(SOFT_RIGHT);
		assertEquals(2, num("gameState"));
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		assertEquals(333, num("gameState"));
		paint();
		press(SOFT_LEFT);
		assertEquals(1, num("gameState"));
	}

	@Test
	public void gameOverNameEntrySavesTheScore() throws Exception {
		enter(0);
		set(game, "score", 120);
		call(game, "setState", 121);
		press(SOFT_LEFT);
		assertEquals(201, num("gameState"));
		paint();
		press(RIGHT);
		press(DOWN);
		// One RIGHT and one DOWN leave the cursor at column 1, row 1.
		assertEquals(1, num("cursorCol"));
		assertEquals(1, num("cursorRow"));
		press(FIRE);
		// FIRE types the character at index 11 of strings[0]; SOFT_RIGHT then erases it.
		assertEquals(((String[]) get(game, "strings"))[0].substring(11, 12), get(game, "typedName"));
		press(SOFT_RIGHT);
		assertEquals("", get(game, "typedName"));
		// Saving with nothing typed stores a name that decodes to a single space.
		press(SOFT_LEFT);
		assertEquals(202, num("gameState"));
		Object data = reloaded();
		assertEquals(120, ((int[]) get(data, "scores"))[0]);
		assertEquals(" ", call(game, "decodeText", ((byte[][]) get(data, "names"))[0]));
	}

	@Test
	public void losingTheScreenGoesBackToTheMenuAndKeepsTheSoundOff() throws Exception {
		enter(0);
		byte[] settings = (byte[]) get(get(game, "saveData"), "settings");
		// Sound is off before the screen is lost, so the menu tune must not be started (400 is
		// Player.STARTED).
		settings[0] = 0;
		Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) midlet);
		// Showing another Form takes the screen from the game, which must go back to the menu.
		display.setCurrent(new Form(""));
		await("gameState", 1);
		assertTrue(400 != ((Number) call(MenuTest.player0(), "getState")).intValue());
		// Sound and the game's screen are restored for the tests that follow.
		settings[0] = 100;
		display.setCurrent((javax.microedition.lcdui.Displayable) game);
	}

	@Test
	public void dialog17OnLevel0PlaysSound1ThreeSecondsAfterItCloses() throws Exception {
		enter(0);
		Object sound1 = ((Object[]) get(get(game, "sound"), "players"))[1];
		touch(find("pickups", "Pickup", "dialog", 17));
		await("gameState", 120);
		long closed = System.currentTimeMillis();
		press(FIRE);
		assertEquals(2, num("gameState"));
		assertTrue(((Number) get(game, "soundTimeout")).longValue() > 0);
		until("sound 1", () -> true, () -> ((Number) call(sound1, "getState")).intValue() == 400);
		// Sound 1 must start about three seconds after the dialog closed; 2800 leaves room for
		// timing.
		assertTrue(System.currentTimeMillis() - closed > 2800);
	}
}
