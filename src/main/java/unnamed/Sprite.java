/*
 * Base for game sprites: it holds position, size, state and a game reference shared by every
 * instance, and in state 0 it applies falling physics until the sprite lands on a tile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite implements Layout {

	public int shakeTicks = 0;
	public long timeStamp = 0;
	// for moving sprites
	public int posX, posY, width, height, screenX, screenY, state = 0, dir = 0,

			// for physics
			velY = 0;
	public static GameScreen game;

	public int meter = 0;
	public boolean finished = false;

	// for animation
	public int animPhase = 0, imageIndex = 0,
			counter = 0,

			tileX, tileY;
	public Tile lastTile, tile = null, ground = null;
	public int offsetX = 0, offsetY = 0;

	public Sprite(int x, int y, int width, int height, int type) {
		this.posX = x;
		this.posY = y;

		this.width = width;
		this.height = height;
	}

	public void update() {

		switch (state) {
		case 0:
			posY += velY;
			tileX = posX / 20;
			tileY = posY / 20;

			tile = game.findBlockAt(posX, posY + 5);

			// Speed is applied before gravity, so after launch(-6) the sprite rises 6, then 5
			// pixels and so on, then falls at most 10 per tick.
			velY+=1;

			if (velY > 10) {
				velY = 10;
			}

			// the sprite has landed on a new tile
			if (lastTile != tile && velY >= 0 && tile!=null) {
				// A landing needs a new non-null tile and a non-negative speed; a counter above 20
				// picks state 6 instead of 1.
				if (counter > 20) {
					setState(6);
				} else {
					setState(1);
				}

				posY = tile.top;
				ground = tile;
				ground.hit();
			}
			lastTile = tile;
			break;
		}

	}

	public void paint(Graphics g) {

	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Does nothing while already airborne, which rules out double jumps; a negative speed sends it
	 * upward.
	 */
	public final void launch(int speed) {
		if (state == 0) {
			return;
		}

		setState(0);
		velY = speed;
		ground = null;
		// Clearing lastTile lets the sprite land again on the tile it left.
		lastTile = null;
	}

	public final boolean contains(int tX, int tY) {

		// screenX/screenY mark the bottom centre; the bounds are exclusive, so points on an edge
		// are outside.
		if (tX > screenX - width / 2 && tX < screenX + width / 2
				&& tY > screenY - height && tY < screenY) {
			return true;
		}
		return false;
	}

}
