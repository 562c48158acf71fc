/*
 * Platforms on a 20-pixel grid that recompute their collision rectangle each update and then move
 * according to kind. Kind 1 slides horizontally, kind 3 moves vertically, kind 2 crumbles after
 * being hit, and kinds 0 and 6 stay put. When game.player.ground points at a platform, every shift
 * of that platform moves the player with it. hit() pushes a platform down 3 pixels, and update()
 * raises it one pixel per update until it is back in place. The static game is shared by all tiles
 * and must be set before any tile updates or draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tile implements Layout {
    public static GameScreen game;

    public int col, row, minLimit, maxLimit, centerX, y, speed, kind, dir = 1, jitterX, jitterY, frame = 0, phase = 0;
    public int left, top, w, h;
    public int hitTimer = 0;
    public long phaseStart = 0L;

    public Tile(int col, int row, int minTile, int maxTile, int speed, int kind) {
        this.col = col;
        this.row = row;
        // Tile indices become pixel centres, so tile 2 gives 50; swing uses these as x limits and
        // bob uses them as y limits.
        minLimit = minTile * 20 + 10;
        maxLimit = maxTile * 20 + 10;
        this.kind = kind;
        this.speed = speed;

        centerX = this.col * 20 + 10;
        y = this.row * 20;
        phase = 0;
    }

    public final void update() {
        switch (kind) {
            case 0:
                left = centerX - 20; top = y; w = 40; h = 20;
                break;
            case 1:
                left = centerX - 14; top = y; w = 29; h = 20;
                swing();
                break;
            case 2:
                left = centerX - 20; top = y; w = 40; h = 20;
                pulse();
                break;
            case 3:
                left = centerX - 14; top = y; w = 29; h = 30;
                bob();
                break;
            case 6:
                left = 0; top = y; w = 26; h = 20;
                break;
        }

        // Undoes a hit over three updates, one pixel each, carrying a player who stands on it.
        if (hitTimer > 0) {
            y--;
            hitTimer--;
            if (game.player.ground == this) game.player.posY--;
        }
    }

    private void swing() {
        centerX += speed * dir;
        if (game.player.ground == this)
            game.player.posX += speed * dir;
        if (dir == 1) {
            // Reverses when the leading edge reaches the limit: with maxLimit 130 and w 29, this
            // happens once centerX is at least 116.
            if (centerX + w/2 >= maxLimit)
                dir = -1;
        } else {
            if (centerX - w/2 <= minLimit)
                dir = 1;
        }
        frame += 50;
        if (frame / 100 == (4)) frame = 0;
    }
    private void bob() {
        y += speed * dir;
        if (game.player.ground == this)
            game.player.posY = y;
        if (dir == 1) {
            if (y + h/2 >= maxLimit)
                dir = -1;
        } else {
            if (y - h/2 <= minLimit)
                dir = 1;
        }
        frame += 50;
        if (frame / 100 == (4)) frame = 0;
    }
    private void pulse() {
        // Waits until the 800 ms delay set by hit() has passed before animating the crumble.
        if (phase == 1 && phaseStart <= game.now) {
            if (game.player.ground == this && game.player.state != 0)
                game.player.counter = 0;
            frame += 50;
            // The frame count is the strip width divided by 49 pixels; reaching it ends the
            // crumble.
            if (frame / 100 == (game.stoneTiles[1].getWidth() / 49)) {
                phase = 2;
                phaseStart = game.now;
            }
        }
        if (phase == 2) {
            frame++;
            // The tile stays undrawn for 5000 ms and is then restored to its first frame.
            if (game.now - phaseStart > 5000) {
                phase = 0;
                frame = 0;
            }
        }
    }
    public final void hit() {
        // Ignores hits while the tile is already recoiling, and ignores all hits on kind 6.
        if (hitTimer > 0 || kind == 6) return;
        y += 3;
        hitTimer += 3;
        if (game.player.ground == this) game.player.posY += 3;
        if (kind == 2 && !game.levelFinished) {
            phase = 1;
            phaseStart = game.now + 800;
        }
    }

    public final void draw(Graphics g) {
        switch (kind) {
            case 0:
                if (game.level < 6) {
                    g.setClip(centerX - game.cameraX - 24, y - game.cameraY, 49, 31);
                    g.drawImage(game.stoneTiles[1], centerX - game.cameraX - 24, y - game.cameraY, 0);
                }
                else {
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(game.wallImage, centerX - game.cameraX - 30, y - game.cameraY - 4, 0);
                }
                break;
            case 1:
                g.setClip(centerX - game.cameraX - 25, y - game.cameraY, 50, 23);
                // Rows of 23 pixels, one per frame, scroll up under a 50x23 clip.
                g.drawImage(game.stoneTiles[2], centerX - game.cameraX - 25, y - game.cameraY - (frame/100) * 23, 0);
                break;
            case 2:
                if (phase < 2) {
                    jitterX = 0; jitterY = 0;
                    // Shakes only during the delay before crumbling, and only while gameState is
                    // 2.
                    if (phaseStart > game.now && phase == 1 && game.gameState == 2) {
                        jitterX = GameScreen.randomInt(2) - 1;
                        jitterY = GameScreen.randomInt(2) - 1;
                    }
                    g.setClip(centerX - game.cameraX - 24 + jitterX, y - game.cameraY + jitterY, 49, 31);
                    g.drawImage(game.stoneTiles[1], centerX - game.cameraX - 24 - (frame/100) * 49 + jitterX, y - game.cameraY + jitterY, 0);
                }
                break;

            case 3:
                g.setClip(centerX - game.cameraX - 25, y - game.cameraY, 50, 23);
                g.drawImage(game.stoneTiles[2], centerX - game.cameraX - 25, y - game.cameraY - (frame/100) * 23, 0);
                break;

            case 6:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.cloudImage, centerX - game.cameraX - 10, y - game.cameraY, 0);
                break;
        }
    }
}
