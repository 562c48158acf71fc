/*
 * Checks the exit question: no returns to the main menu, and yes ends the game thread and leaves a
 * settings change in the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** In a run of its own, since yes ends the MIDlet. */
public class ExitTest extends Harness {

	@Test
	public void exitAsksNoGoesBackYesSavesAndEnds() throws Exception {
		toMenu();
		MenuTest.select(5);
		assertEquals(203, num("gameState"));
		paint();
		press(SOFT_RIGHT);
		assertEquals(1, num("gameState"));
		((byte[]) get(get(game, "saveData"), "settings"))[2] = 3;
		press(FIRE);
		press(SOFT_LEFT);
		assertEquals(100, num("gameState"));
		assertNull(get(game, "gameThread"));
		assertEquals(3, ((byte[]) get(reloaded(), "settings"))[2]);
	}
}
