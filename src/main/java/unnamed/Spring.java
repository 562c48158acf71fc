/*
 * An enemy pinned to the left or right screen edge that moves vertically 3 pixels per update and
 * from time to time adds a kind 0 Item bomb to the shared items list. update() counts down reload,
 * ticks the animation counter and calls advance(), which fires whenever game.now passes timeStamp.
 * paint() draws one frame from a 38x53 strip chosen by facing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spring extends Sprite implements Layout {

    public int fireTimer = 0, step = 0, maxTicks = 4;
    public int frameWidth = 38, frameHeight = 53, minY, maxY;
    public int facing = 0;
    public boolean canShoot;
    public int reload;

    public Spring(int x, int y, GameScreen game) {
        super(x, y, SPRITE_SIZES[8], SPRITE_SIZES[9], 4);
        canShoot = true;
        // Snaps to an edge: x 30 becomes 19 with facing 0, and any x from 44 up becomes 157 with
        // facing 1.
        if (posX < 44) {
            posX = frameWidth / 2;
            facing = 0;
        } else {
            posX = 176 - frameWidth / 2;
            facing = 1;
        }
        meter = 40;
        setState(2);

        turn();
    }

    private void turn() {
        dir = GameScreen.randomInt(2) - 1 == 0 ? 1 : -1;
    }

    public final void paint(Graphics g) {
        screenX = posX - game.cameraX;
        screenY = posY - game.cameraY;
        switch (state) {
            case 2:
                int t = fireTimer / 100;
                if (t > 6) t = 6;
                g.setClip(screenX - frameWidth / 2 + offsetX, screenY - frameHeight + offsetY, frameWidth, frameHeight);
                g.drawImage(game.springImages[facing],
                        screenX - frameWidth / 2 - (t * frameWidth) + offsetX,
                        screenY - frameHeight + offsetY, 0);

                break;

            default:
                break;
        }
        g.setClip(0, 0, 176, 208);
    }

    public final void update() {
        // While reloading, the animation is held at its first frame and movement stops; the last
        // reload tick picks a new random direction.
        if (reload > 0) {
            reload--;
            if (reload == 0) turn();
            fireTimer = 0;
        }
        switch (state) {
            case 2:
                step = 50;
                if (shakeTicks == 0) fireTimer += step;
                if (fireTimer / 100 == maxTicks) {
                    fireTimer = 0;
                }
                advance(dir);
                break;

            default:
                break;
        }
    }

    public final void setState(int state) {
        fireTimer = 0;
        super.setState(state);
    }

    private void fire() {
        // The bomb's constructor sends it toward the screen centre, so it travels away from the
        // edge it was fired from.
        if (canShoot)
            game.items.addElement(new Item(posX + offsetX, posY - 5, 0, game));
    }

    private void advance(int dir) {
        if (dir == 0 || shakeTicks > 0 ||  reload > 0) return;
        if (game.now > timeStamp) {
            fire();
            // The next shot comes after 2000 ms plus a random multiple of 500 ms; a random value
            // of 3 gives 3500 ms.
            timeStamp = game.now + GameScreen.randomInt(8) * 500 + 2000L;
        }

        // posY is limited both by the map height and by the minY and maxY fields.
        if (posY < 0 || posY > game.mapHeightPx) {
            this.dir = -this.dir;
        }

        if (posY < minY && this.dir == -1) {
            this.dir = 1;
            return;
        }

        if (posY > maxY && this.dir == 1) {
            this.dir = -1;
            return;
        }
        posY += 3 * this.dir;
    }
}
