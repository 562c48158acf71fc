package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Serpent extends Sprite implements Layout {

	public int hitCount = 0,
	attackRate = 0, cycles = 3;
	public int dirY;

	public int bodyWidth = 50, bodyHeight = 48;
	public int pushes = 0, dx = 0, nextX = 0;

	public Serpent(int x, int y, GameScreen game)

	{
		super(x, y, SPRITE_SIZES[6], SPRITE_SIZES[7], 3);
		meter = 50;

		setState(2);

		dir = GameScreen.randomInt(2) - 1 == 0 ? 1 : -1;
		dirY = 1;
	}

	public final void paint(Graphics g) {
		this.screenX = this.posX - game.cameraX;
		this.screenY = this.posY - game.cameraY;

		offsetX = offsetY = 0;

		if (shakeTicks > 0) {
			offsetX = GameScreen.randomInt(3) - 1;
			offsetY = GameScreen.randomInt(3) - 1;
			shakeTicks--;
		}

		switch (state) {
		case 2:

			int rm;

			// hitCount counts in hundredths of a frame; capped at frame 6 of the strip.
			rm = hitCount / 100;
			if (rm > 6) {
				rm = 6;
			}

			// The thread line is drawn only when the body's top is below the top of the screen.
			if (screenY > 0) {
				if (screenY - this.bodyHeight > 0) {
					// two pixel wide white line from the top of the screen
					// down to the body
					g.setClip(0, 0, 176, 208);
					g.setColor(0x00ffffff);
					g.fillRect(screenX - 1, 0, 2, screenY - this.bodyHeight);

				}
			}

			g.setClip(screenX - (bodyWidth / 2) + offsetX, screenY
					- bodyHeight + offsetY, bodyWidth,
					bodyHeight);

			g.drawImage(game.serpentImage, screenX - (bodyWidth / 2)
					- rm * bodyWidth + offsetX, screenY
					- bodyHeight + offsetY, 0);

			break;
		}

		// Resets the clip so later drawing is not confined to this sprite.
		g.setClip(0, 0, 176, 208);
	}

	public final void update() {

		switch (state) {
		case 2:
			attackRate = 50;

			// attack
			if ((hitCount == 200)
					&& (shakeTicks == 0)
					&& (game.player.contains(screenX, screenY - 8))) {
				game.player.launch(-6);
				game.player.damage(5);
			}

			if (shakeTicks == 0) {
				hitCount += attackRate;
			}

			// cycles is never changed here, so the finished branch needs cycles above 5 set from
			// outside.
			if (hitCount / 100 == cycles) {
				if (cycles > 5) {
					finished = true;
					setState(4);
				}

				hitCount = 0;
				return;
			}

			// Knockback steps are applied only late in a cycle, one step per tick.
			if ((pushes > 0) && (hitCount >= (cycles - 1) * 100)) {
				pushes--;
				posX += (dx * 3);
			}

			chase(dir);

			break;
		}
	}

	public final void setState(int state) {
		hitCount = 0;
		super.setState(state);
	}

	/**
	 * All horizontal movement goes through nextX, which is written back to posX at the end.
	 */
	private void chase(int d) {
		if (d == 0 || shakeTicks > 0) {
			return;
		}

		nextX = this.posX;

		// Find the player, and if we're below him, hang around near the bottom
		// screen
		if ((this.game.player.posY - this.posY > 138)) {
			// make sure we don't drift to far
			if ((this.game.player.posY - this.posY > 208)) {
				this.posY = this.game.player.posY - 208;
			}
			if (dirY < 0) {
				dirY = 1;
			}

			if (posX < 0 || posX > 176) {
				dir = -dir;
			}

			this.tileX = this.posX / 20;

			if (game.player.tileX != this.tileX) {
				nextX += (2 * dir);
			}
		}
		// If we're not below the player, make a bee line for him.
		else {
			if (this.game.player.posY < this.posY) {
				dirY = -1;
			}

			// also head up once roughly level with the player
			if ((posY + this.bodyHeight / 2) > this.game.player.posY) {
				dirY = -1;
			}

			// Climbs at 4 pixels per tick and sinks at 2.
			posY = dirY > 0 ? dirY * 2 + posY : dirY * 4 + posY;
		}

		this.posX = nextX;

	}
}
