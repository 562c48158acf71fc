/*
 * Runs one of two moving objects each update. Kind 0 is a bomb that moves 4 pixels per update
 * horizontally, disappears past the screen edges and knocks back the player when it overlaps them.
 * Kind 1 is a platform that steps through states 0 to 3: it waits for the player, slides right and
 * can catch and carry the player through player.carrier, lowers the carried player, then re-enters
 * from the left and releases them. Both kinds set gone so the owner can remove them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Item implements Layout {
    public GameScreen game;

    public int posX, posY;
    public int speed;
    public boolean gone = false;
    public int kind = 0, state = 0, slideSpeed = 0, accel = 10, frame = 0;

    public Item(int x, int y, int kind, GameScreen game) {
        // kind 1 keeps its x position in hundredths of a pixel
        posX = x; if (kind == 1) posX *= 100;
        posY = y;
        this.game = game;
        // Heads toward the horizontal centre of the 176-pixel screen: x 40 gives +1 and x 120
        // gives -1.
        speed = posX < 88 ? 1 : -1;
        this.kind = kind;
    }

    public final void update() {
        if (kind == 0) {
            posX += speed * 4;
            if (posX < 0 || posX > 176) gone = true;
            // The player's box spans posX-22 to posX-22+width and posY-49 to posY-49+height.
            if (posX > game.player.posX - 22 &&
                    posX < game.player.posX - 22 + game.player.width &&
                    posY > game.player.posY - 49 && posY < game.player.posY - 49 + game.player.height) {
                gone = true;
                game.player.meterTarget -= 2;
                if (game.player.state == 2 || game.player.state == 1) {
                    game.player.launch(-5);
                    return;
                }
            }
        }
        else {
            if (state == 0) {
                // Starts moving once the platform sits within the 40 pixels above the player's
                // posY.
                if (posY < game.player.posY && posY > game.player.posY - 40) state = 1;
            }

            if (state == 1) {
                slideSpeed += accel;
                // Speed grows by 10 hundredths per update and is capped at 1000, which is 10
                // pixels per update, reached after 100 updates.
                if (slideSpeed / 100 >= 10) slideSpeed = 10 * 100;
                posX += slideSpeed;
                if (game.player.carrier == this)
                    game.player.posX = posX / 100 + 38;
                if (posX / 100 + game.platformImage.getWidth() / 2 > game.player.posX &&
                        posX / 100 + game.platformImage.getWidth() / 2 < game.player.posX + game.player.width &&
                        posY + game.platformImage.getHeight() - 10 < game.player.posY &&
                        posY + game.platformImage.getHeight() - 10 > game.player.posY - game.player.height) {
                    game.player.carrier = this;
                    game.player.damage(2);
                }

                // Once past x 201, a platform carrying the player moves on to lowering, and an
                // empty one is dropped.
                if (posX / 100 > 201) {
                    if (game.player.carrier == this) state = 2;
                    else gone = true;
                }
            }
            if (state == 2) {
                if (posY < (game.mapHeight - 7) * 20) {
                    posY += 20;
                    game.player.posY += 20;
                }
                else {
                    state = 3;
                    // -5000 hundredths is x -50, so the platform slides in from beyond the left
                    // edge at 10 pixels per update.
                    posX = -5000;
                }
            }

            if (state == 3) {
                if (game.player.carrier == this)
                    game.player.posX = posX / 100 + 38;
                posX += 10 * 100;
                // Releases the player once the platform passes mid-screen; menu is then null, so
                // the player is no longer pinned.
                if (posX / 100 > 88) {
                    game.player.carrier = null;
                    game.player.ground = null;
                    game.player.setState(0);
                }
                if (posX / 100 > 200) gone = true;
            }
        }
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (kind == 0)
            g.drawImage(game.bombImage, posX - 4 - game.cameraX, posY - 4 - game.cameraY, 0);

        if (kind == 1) {
            g.drawImage(game.platformImage, posX / 100 - game.cameraX, posY - game.cameraY, 0);

            if (state != 0) {
                // frame runs 50, 100, 150, 200 and then resets to 0, so the bonus image shows on
                // one draw in four.
                frame += 50;
                if (frame / 100 == 2) frame = 0;
                if (frame == 0)
                    g.drawImage(game.bonusImage, posX/100 - game.cameraX - 24, posY - game.cameraY + 9, 0);
                else
                    g.drawImage(game.treeImage, posX/100 - game.cameraX - 24, posY - game.cameraY + 9, 0);
            }
        }
    }
}
