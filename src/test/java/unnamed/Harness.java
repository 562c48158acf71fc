package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator, as the host starts it, and reaches its
 * GameScreen by reflection: the emulator's class loader is not the test's.
 */
abstract class Harness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static Object midlet, game;

	static synchronized void boot() throws Exception {
		if (game != null) {
			return;
		}
		Headless.main(new String[] {"Container.GameMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		game = get(midlet, "screen");
	}

	static Field field(Object owner, String name) throws Exception {
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	static int num(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	static int num(String name) throws Exception {
		return num(game, name);
	}

	static Object call(Object owner, String name, Object... args) throws Exception {
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(owner, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static void press(int key) throws Exception {
		hold(key, 150);
	}

	static void hold(int key, int millis) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(100);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Polls the check, running the step before each look, and fails after ten seconds. */
	static void until(String what, Check step, Check check) throws Exception {
		for (int i = 0; i < 400; i++) {
			step.holds();
			if (check.holds()) {
				return;
			}
			Thread.sleep(25);
		}
		org.junit.Assert.fail(what);
	}

	/** Unlocks all levels and enters level n from the level select. */
	static void enter(int n) throws Exception {
		toMenu();
		((byte[]) get(get(game, "saveData"), "settings"))[2] = 7;
		set(game, "menuIndex", 0);
		press(FIRE);
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(FIRE);
		await("gameState", 2);
		org.junit.Assert.assertEquals(n, num("level"));
	}

	/** The first object of the list whose class has the simple name and, if given, the kind. */
	static Object find(String list, String type, String field, int value) throws Exception {
		java.util.Vector all = (java.util.Vector) get(game, list);
		for (int i = 0; i < all.size(); i++) {
			Object o = all.elementAt(i);
			if (o.getClass().getSimpleName().equals(type) && (field == null || num(o, field) == value)) {
				return o;
			}
		}
		throw new AssertionError(type + " " + field + " " + value);
	}

	/** Waits until the field holds the value, and fails after ten seconds. */
	static void await(String name, int value) throws Exception {
		for (int i = 0; i < 200 && num(name) != value; i++) {
			Thread.sleep(50);
		}
		org.junit.Assert.assertEquals(name, value, num(name));
	}

	/** Skips the logo screens by key, or goes back from another screen, to the main menu. */
	static void toMenu() throws Exception {
		boot();
		while (num("gameState") == 108 || num("gameState") == 112 || num("gameState") == 115) {
			press(FIRE);
		}
		if (num("gameState") != 117) {
			call(game, "setState", 1);
		}
		await("gameState", 1);
	}

	/** Paints the current screen into an image, so a fault in drawing fails the test. */
	static void paint() throws Exception {
		call(game, "paint", Image.createImage(176, 208).getGraphics());
	}

	/** A new SaveData loaded from the record store, as the next start of the game reads it. */
	static Object reloaded() throws Exception {
		Object data = game.getClass().getClassLoader().loadClass("unnamed.SaveData").newInstance();
		call(data, "load");
		return data;
	}
}
