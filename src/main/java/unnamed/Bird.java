/*
 * Flying enemy that drifts inside a vertical band around its spawn point and bounces off the
 * screen sides; update runs a three-tick cycle that picks the animation frame and checks player
 * contact once per cycle, while paint jitters the image each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bird extends Sprite implements Layout {

	/**
	 * hitTimer counts hundredths of a frame, e.g. 0 → 70 → 140 → 210, where 210/100 equals
	 * cycleLength and wraps to 0, so a cycle lasts three ticks.
	 */
	public int hitTimer = 0, // 100*value = animation frame
			attackTimer = 0,
			cycleLength = 2, minY, maxY, speed;
	public int dirY, frameWidth = 47, frameHeight = 48;

	public Bird(int x, int y, GameScreen game) {
		super(x, y, SPRITE_SIZES[2], SPRITE_SIZES[3], 1);

		// Vertical patrol band reaches 80 pixels above and below the spawn height.
		minY = posY - 80;
		maxY = posY + 80;

		setState(2);

		speed = 3;
		randomizeDirs();
		meter = 10;
	}

	public final void paint(Graphics g) {
		// Only Y is shifted by the camera.
		this.screenX = this.posX;
		this.screenY = this.posY - game.cameraY;

		// shake it
		this.offsetX = GameScreen.randomInt(3) - 1;
		this.offsetY = GameScreen.randomInt(3) - 1;
		shakeTicks--;

		switch (state) {
		case 2:
			g.setClip(screenX - (frameWidth / 2) + offsetX,
					(screenY - frameHeight) + offsetY, frameWidth, frameHeight);

			g.drawImage(game.birdImage, screenX - (frameWidth / 2)
					- ((hitTimer / 100) * frameWidth)
					+ offsetX, (screenY - frameHeight)
					+ offsetY, 0);
			break;
		}
	}

	public final void update() {

		switch (state) {
		case 2:
			attackTimer = 70;
			// hitTimer equals attackTimer only on the tick right after a wrap or setState, so
			// contact is tested once per cycle.
			hitTimer += attackTimer;

			// attack
			if ((hitTimer == attackTimer)
					&& (GameScreen.overlaps(game.player.posX - (game.player.frameWidth / 4),
							game.player.posY - (3 * game.player.frameHeight / 4),
							game.player.frameWidth / 2, game.player.frameHeight / 2,

							posX - (frameWidth / 4),
							posY - (3 * frameHeight / 4), frameWidth / 2,
							frameHeight / 2))) {
				game.player.launch(-6);
				game.player.damage(1);
			}

			if (hitTimer / 100 == cycleLength) {
				hitTimer = 0;
			}

			if (GameScreen.randomInt(10) == 5) {
				speed = GameScreen.randomInt(4);
			}

			posX += (dir * speed);
			posY += (dirY * speed);

			// check for the side of the screen
			if (posX < 0 || posX > 176) {
				// The flip happens after moving, so the bird can end a tick one step past the edge
				// before heading back; the vertical band works the same way.
				dir = -dir;
			}

			// Follow path
			if (!(posY >= minY && posY <= maxY)) {
				dirY = -dirY;
			}
			break;
		}
	}

	public final void setState(int state) {
		// Zeroing hitTimer restarts both the animation and the attack window.
		hitTimer = 0;
		super.setState(state);
	}

	private void randomizeDirs() {
		dir = (GameScreen.randomInt(2) - 1 == 0) ? 1 : -1;
		dirY = (GameScreen.randomInt(2) - 1 == 0) ? 1 : -1;
	}
}
