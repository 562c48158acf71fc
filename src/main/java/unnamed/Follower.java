/*
 * An enemy that walks left and right between minX and maxX, 2 pixels per step, and hurts the
 * player on contact. update() advances a swing counter and the position. paint() converts the
 * position to screen coordinates and picks a frame from a 70x52 strip, adding shake offsets while
 * shakeTicks counts down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Follower extends Sprite implements Layout {

    public int swingTime = 0;
    public int step = 0;
    public int maxTicks = 4;
    public int frameWidth = 70;
    public int frameHeight = 52;
    public int minX, maxX, frame = 0, nextX = 0;

    public Follower(int x, int y, GameScreen game) {
        super(x, y, SPRITE_SIZES[4], SPRITE_SIZES[5], 2);
        meter = 75;
        setState(2);
        // Random starting direction of +1 or -1.
        dir = GameScreen.randomInt(2) - 1 == 0 ? 1 : -1;
    }

    public final void paint(Graphics g) {
        screenX = posX - game.cameraX;
        screenY = posY - game.cameraY;
        offsetX = 0;
        offsetY = 0;
        // shakeTicks counts down once per paint, and update skips both the swing counter and
        // movement while it is positive.
        if (shakeTicks > 0) {
            offsetX = GameScreen.randomInt(3) - 1;
            offsetY = GameScreen.randomInt(3) - 1;
            shakeTicks--;
        }
        switch (state) {
            case 2:
                // The column index is capped at 6 to keep the strip offset in range.
                int t = swingTime / 100;
                if (t > 6) t = 6;
                g.setClip(screenX - frameWidth / 2 + offsetX, screenY - frameHeight + offsetY, frameWidth, frameHeight);
                g.drawImage(game.followerImages[frame],
                        screenX - frameWidth / 2 - (t * frameWidth) + offsetX,
                        screenY - frameHeight + offsetY, 0);

                break;

            default:
                break;
        }
        g.setClip(0, 0, 176, 208);
    }

    public final void update() {
        if (dir == -1) frame = 0;
        if (dir == 1) frame = 1;
        switch (state) {
            case 2:
                step = 50;

                // Tests points 32 pixels to either side and 27 above, using the screen coordinates
                // stored by the last paint.
                if (game.player.contains(screenX-32, screenY - 27) ||
                        game.player.contains(screenX+32, screenY - 27)) {
                    game.player.damage(1);
                }

                if (shakeTicks == 0)
                    swingTime += step;
                // With maxTicks 4 the counter wraps every 8 updates, and movement is skipped on
                // that update; finishing happens only when maxTicks is above 5.
                if (swingTime/100 == maxTicks) {
                    if (maxTicks > 5) {
                        finished = true;
                        setState(4);
                    }
                    swingTime = 0;
                    return;
                }

                advance(dir);
                break;

            default:
                break;
        }
    }

    public final void setState(int state) {
        swingTime = 0;
        super.setState(state);
    }

    private void advance(int dir) {
        if (dir == 0 || shakeTicks > 0) return;

        nextX = posX;
        nextX += 2 * this.dir;
        // Turns around without moving when the next step would put an edge past a limit.
        if (nextX + frameWidth/2 >= maxX && this.dir == 1) {
            this.dir = -1;
            return;
        }

        if (nextX - frameWidth/2 <= minX && this.dir == -1) {
            this.dir = 1;
            return;
        }
        posX = nextX;
    }
}
