package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player extends Sprite implements Layout {

	/**
	 * Size of one animation frame in the strip images; movement bounds and collision boxes use
	 * these too.
	 */
	public int frameWidth = 44,
	frameHeight = 49,
	startX = 0,
	startY = 0,
	meterTarget = 0;
	public Item carrier = null;
	public int nextX = 0;
	public boolean dying = false;

	/**
	 * The type and game arguments are never read; sprites reach the game through the static
	 * Sprite.game field.
	 */
	public Player(int x, int y, int type,
			GameScreen game) {
		super(x, y, SPRITE_SIZES[0], SPRITE_SIZES[1], 0);

		startX = x;
		this.startY = y;

		// Starts falling (state 0) so the first update drops the player onto the tile below the
		// spawn point.
		setState(0);

		this.dir = 1;
		
		this.meter=100;
		meterTarget=meter;
	}

	/**
	 * Runs nothing while a platform carries the player, not even gravity.
	 */
	public final void update() {
		if (carrier != null) {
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
				game.showDialog(0);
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
		if (dying) {
			// ...if there's more than one life left...
			if (game.lives > 1) {
				// ...lose a life...
				game.lives--;
				// ...and start over from the beginning.
				reset();
			}
			// otherwise...
			else {
				// ...if there's one life to lose (that will cause the player
				// to lose thier last life)...
				if (game.lives == 1) {
					game.lives--;
					game.timeOut = true;
				}
				// otherwise, if the player is completely out of lives...
				else if (game.lives == 0) {
					// ...switch to the game over screen
					game.setState(121);
				}
			}
			// A dying player neither moves nor animates this tick.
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
			if ((animPhase / 100) == (game.playerImages[2].getWidth() / 59)) {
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
			if ((animPhase / 100) == (game.playerImages[imageIndex].getWidth() / frameWidth)) {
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
			if ((animPhase / 100) == (game.playerImages[3].getWidth() / 70)) {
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
		// can't move in state 4 or while carried
		if (d == 0 || state == 4 || carrier != null) {
			return;
		}

		// some ground types block movement
		if (ground != null && (ground.kind == 1 || ground.kind == 3)) {
			return;
		}

		nextX = this.posX;

		// increment our position by the direction we're facing
		nextX += 3 * d;

		// only move if we stay inside the screen
		if (nextX - (frameWidth >> 2) > 0 && nextX + (frameWidth >> 2) < 176) {
			this.posX = nextX;
		}
	}

	/**
	 * Puts the player back at the spawn point standing and facing right, then moves the camera
	 * before changing screen state.
	 */
	private void reset() {
		dying = false;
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
	public final void setState(int state) {
		animPhase = 0;
		super.setState(state);
		switch (state) {
		case 0:
			this.velY = 0;
			break;
		case 1:
		case 2:
			break;
		}
	}

	public final void jump(int speed) {
		counter = 0;
		launch(speed);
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
				g.drawImage(game.playerImages[2], screenX - 29
						- ((animPhase / 100) * 59), screenY - 52, 0);
			} // then a single still frame
			else {
				g.setClip(screenX - 35,
						screenY - 51, 70, 51);
				g.drawImage(game.playerImages[3], screenX - 35, screenY - 51,
						0);
			}
			break;
		case 2:
			g.setClip(screenX - frameWidth / 2, screenY - frameHeight
					, frameWidth, frameHeight);

			g.drawImage(game.playerImages[imageIndex], screenX - (frameWidth / 2)
			- ((animPhase / 100) * frameWidth), screenY - frameHeight, 0);
			break;
		case 1:
			g.setClip(screenX - frameWidth / 2, screenY - frameHeight
					, frameWidth, frameHeight);

			// Standing shows the fourth frame (index 3) of the walking strip.
			g.drawImage(game.playerImages[imageIndex], screenX - (frameWidth / 2) - 3
			* frameWidth, screenY - frameHeight, 0);
			break;
		case 6:
			g.setClip(screenX - 35, screenY - 51, 70, 51);
			g.drawImage(game.playerImages[3], screenX - 35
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
