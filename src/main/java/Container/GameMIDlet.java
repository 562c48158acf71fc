/*
 * Entry point the host starts: startApp builds one GameScreen and starts it, setDisplayable
 * switches what the Display shows, and quit runs destroyApp before telling the host the MIDlet has
 * ended.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public final class GameMIDlet extends MIDlet {

	/**
	 * Set in the constructor, so getInstance gives null until the host has built the MIDlet.
	 */
	private static GameMIDlet instance;

	private GameScreen screen = null;

	public GameMIDlet() {
		instance = this;
	}

	public static GameMIDlet getInstance() {
		return instance;
	}

	public final void setDisplayable(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	/**
	 * The screen is made once; a resume after pauseApp keeps it.
	 */
	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
			screen.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
