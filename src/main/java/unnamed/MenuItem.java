/*
 * One main menu entry: a label drawn with the owning screen's font and a type number that
 * GameScreen uses to choose the action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem {

	public boolean enabled;

	public String text;

	public int type;

	private final GameScreen owner;

	public MenuItem(GameScreen parent, String label, int itemType) {

		owner = parent;
		enabled = true;
		text = label;
		type = itemType;
	}

	public final void draw(Graphics g, int x, int y, String suffix) {

		if (!enabled) {

			return;
		}

		owner.font.draw(text + suffix, x, y, 17);
	}

}
