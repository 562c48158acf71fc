package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player extends Sprite implements Layout {

	/**
	 * Size of one animation frame in the strip images; movement bounds and collision boxes use
	 * these too.
	 */
	public int width2 = 44,
	height2 = 49,
	startX = 0,
	startY = 0,
	meterTarget = 0;
	public Item menu = null;
	public int tempX = 0;
	public boolean retreating = false;

	/**
	 * The gameRef argument is never read; sprites reach the game through the static Sprite.game
	 * field.
	 */
	public Player(int par2, int par3, int par4,
			GameScreen gameRef) {
		super(par2, par3, 44, 49, 0);

		startX = par2;
		this.startY = par3;

		// Starts falling (state 0) so the first update drops the player onto the tile below the
		// spawn point.
		setState(0);

		this.dir = 1;
		
		this.meter=100;
		meterTarget=meter;
	}

	/**
	 * Runs nothing while a menu is open, not even gravity.
	 */
	public final void update() {
		if (menu != null) {
			return;
		}
		super.update();

		// if we're past the end of the map
		if (this.tileY >= game.mapHeight) {
			setState(1);
		}

		// Meter eases toward meterTarget by 2 per tick, so damage drains it gradually rather than
		// at once.
		if (meterTarget < meter) {
			meter-=2;
			// Reaching zero ends the level even if meterTarget is still above it.
			if (meter<=0) {
				game.timeOut = true;
				game.startLevel(0);
			}
		}
		if (meterTarget > meter) {
			meter+=2;
		}
		
		if (dir == -1) {
			imageIndex = 0;
		}
		if (dir == 1) {
			imageIndex = 1;
		}

		// if we're dying
		if (retreating) {
			// ...if there's more than one more coin...
			if (game.coinCount > 1) {
				// ...lose a coin...
				game.coinCount--;
				// ...and start over from the beginning.
				reset();
			}
			// otherwise...
			else {
				// ...if there's one coin to lose (that will cause the player
				// to lose thier last life)...
				if (game.coinCount == 1) {
					game.coinCount--;
					game.timeOut = true;
				}
				// otherwise, if the player is completely out of lives...
				else if (game.coinCount == 0) {
					// ...switch to the game over screen
					game.setState(121);
				}
			}
			// A retreating player neither moves nor animates this tick.
			return;
		}
		moveBy(dir);
		Tile block;
		// walking off cliffs
		if ((block = game.findBlockAt(posX, posY + 5)) == null) {
			launch(-1);
		}

		switch (state) {
		case 0:
			// animate the fall
			animPhase += 40;
			// Frame count comes from the strip width: a 236-pixel strip of 59-pixel frames wraps
			// animPhase back to 0 when it reaches 400.
			if ((animPhase / 100) == (game.groundTiles[2].getWidth() / 59)) {
				animPhase = 0;
			}

			// count falling frames for a hard landing
			if (velY > 0) {
				// Sprite.update switches to state 6 on landing once this count passes 20.
				counter++;
			}

			break;
		case 1:
			if (dir != 0) {
				setState(2);
			}
			if (ground == null) {
				ground = game.findBlockAt(posX, posY + 5);
			}
			break;
		case 2:
			// keep walking.
			animPhase += 50;
			// The walking strip is chosen by facing, so both direction images need the same frame
			// count.
			if ((animPhase / 100) == (game.groundTiles[imageIndex].getWidth() / width2)) {
				animPhase = 0;
			}

			if (dir == 0) {
				setState(1);
			}
			if (ground == null) {
				ground = game.findBlockAt(posX, posY + 5);
			}
			break;
		case 6:
			// Restarts at frame 1, not 0, and after four wraps returns to standing and applies 10
			// damage.
			animPhase += 30;
			if ((animPhase / 100) == (game.groundTiles[3].getWidth() / 70)) {
				animPhase = 100;
				this.counter++;
				if (counter>3) {
					counter=0;
					setState(1);
					this.damage(10);
				}
			}
			break;
		}
	}

	private void moveBy(int d) {
		// can't move in state 4 or while a menu is open
		if (d == 0 || state == 4 || menu != null) {
			return;
		}

		// some ground types block movement
		if (ground != null && (ground.kind == 1 || ground.kind == 3)) {
			return;
		}

		tempX = this.posX;

		// increment our position by the direction we're facing
		tempX += 3 * d;

		// only move if we stay inside the screen
		if (tempX - (width2 >> 2) > 0 && tempX + (width2 >> 2) < 176) {
			this.posX = tempX;
		}
	}

	/**
	 * Puts the player back at the spawn point standing and facing right, then moves the camera
	 * before changing screen state.
	 */
	private void reset() {
		retreating = false;
		this.posX = startX;
		this.posY = startY;
		dir = 1;
		imageIndex = 1;
		state = 1;
		game.updateCamera();
		game.setState(2);
	}

	/**
	 * Every state change restarts the animation at frame 0.
	 */
	public final void setState(int par1) {
		animPhase = 0;
		super.setState(par1);
		switch (par1) {
		case 0:
			this.velY = 0;
			break;
		case 1:
		case 2:
			break;
		}
	}

	public final void respawn(int par1) {
		counter = 0;
		launch(par1);
		ground = null;
	}

	/**
	 * Skipped on some frames while lastMoveTick is ahead of now, which makes the sprite blink.
	 */
	public final void paint(Graphics g) {
		this.screenX = posX - game.cameraX;
		this.screenY = posY - game.cameraY;
		if ((game.lastMoveTick > game.now)
				&& (game.bgTimer / 100 == 2 || game.bgTimer / 100 == 0)) {
			return;
		}
		switch (state) {
		case 0:
			// animated frames first
			if (counter < 17) {
				g.setClip(screenX - 29,
						screenY - 52, 59, 52);
				g.drawImage(game.groundTiles[2], screenX - 29
						- ((animPhase / 100) * 59), screenY - 52, 0);
			} // then a single still frame
			else {
				g.setClip(screenX - 35,
						screenY - 51, 70, 51);
				g.drawImage(game.groundTiles[3], screenX - 35, screenY - 51,
						0);
			}
			break;
		case 2:
			g.setClip(screenX - width2 / 2, screenY - height2
					, width2, height2);

			g.drawImage(game.groundTiles[imageIndex], screenX - (width2 / 2)
			- ((animPhase / 100) * width2), screenY - height2, 0);
			break;
		case 1:
			g.setClip(screenX - width2 / 2, screenY - height2
					, width2, height2);

			// Standing shows the fourth frame (index 3) of the walking strip.
			g.drawImage(game.groundTiles[imageIndex], screenX - (width2 / 2) - 3
			* width2, screenY - height2, 0);
			break;
		case 6:
			g.setClip(screenX - 35, screenY - 51, 70, 51);
			g.drawImage(game.groundTiles[3], screenX - 35
					- ((animPhase / 100) * 70), screenY - 51, 0);
			break;
		}
	}

	/**
	 * Lowers only the target; update moves the visible meter toward it.
	 */
	public final void damage(int d) {
		meterTarget -= d;
	}
}
