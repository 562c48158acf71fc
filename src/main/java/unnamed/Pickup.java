/*
 * Static collectables and triggers placed on a 20-pixel grid, each type with its own hitbox offset
 * and size. Every update tests whether the player's point at (posX, posY-10) lies inside the box,
 * then applies that type's effect to the shared GameScreen. The effect may open a dialog, set the
 * exit flag, add time, add score, set a bonus timer or hurt the player. Animation counters are
 * kept in hundredths, so a step of 50 advances one frame every two updates. Consumed pickups set
 * done, which also disables contains, and cooled-down ones stay hidden until game.now passes
 * cooldownEnd.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Pickup implements Layout {
    public GameScreen game;
    public int type, dialog = 0;
    public int posX, posY, tick = 0;
    public int width, height;
    public boolean done = false;
    public boolean visible = true;
    /**
     * The game.now value until which the pickup stays hidden and cannot be collected.
     */
    public long cooldownEnd = 0L;
    /**
     * Vertical bob offsets in pixels, indexed by tick/100 for types 1 and 3 to 6; tick wraps at
     * 700.
     */
    public int[] animOffsets = {0,-2,-4,-5,-5,-4,-2};
    /**
     * Image index for each animation step of type 7; only the first six steps hold anything but 0.
     */
    public int[] frameSeq    = {0, 1, 2, 3, 3, 1,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    public int frameCount    = 4;

    public Pickup(int x, int y, int type, GameScreen game) {
        this.game = game;
        posX = x * 20;
        posY = y * 20;
        this.type = type;
        switch (this.type) {
            case 0:
                posY -= 15;
                this.width = 17;
                this.height =33;
                break;
            case 2:
                posX -= 27;
                posY -= 46;
                this.width = 70;
                this.height = 70;
                break;
            case 7:
                this.width = 26;
                this.height = 26;
                posX -= 3;
                // Starts each type 7 pickup at a random step so they don't all pulse together.
                tick = GameScreen.randomInt(frameSeq.length - 1) * 100;
                break;
            default:
                posX -= 4;
                posY -= 5;
                this.width = 23;
                this.height = 20;
        }
    }

    public final void update() {
        // Recomputed every update, so a pickup reappears on the first update after its cooldown
        // ends.
        visible = cooldownEnd <= game.now;
        switch (type) {
            case 0:
                tick += 50;
                // With frameCount 4, tick wraps at 400, which gives four frames of the 17-pixel
                // strip.
                if (tick / 100 == frameCount) tick = 0;
                if (contains(game.player.posX, game.player.posY - 10)) {
                    game.showDialog(dialog);
                    done = true;
                    return;
                }
                break;

            case 1:
                tick += 50;
                if (tick/100 == animOffsets.length) {
                    tick = 0;
                }
                if (contains(game.player.posX, game.player.posY - 10) && visible) {
                    // Hidden for 10 000 ms after collection rather than consumed, so it can be
                    // taken again.
                    game.bonusTimer = 10L;
                    cooldownEnd = game.now + 10 * 1000L;
                    return;
                }
                break;
            case 2:
                // Cleared every update, so exitReady is true only while the player stands inside
                // the flag's box.
                game.exitReady = false;
                if (contains(game.player.posX, game.player.posY - 10)) {
                    game.exitReady = true;
                }
                break;

            case 3:
                tick += 50;
                if (tick/100 == animOffsets.length) {
                    tick = 0;
                }
                if (contains(game.player.posX, game.player.posY - 10) && visible) {
                    cooldownEnd = game.now + 10 * 1000L;
                    game.timeLeft += 60;
                    return;
                }
                break;

            case 4:
                tick += 50;
                if (tick/100 == animOffsets.length) {
                    tick = 0;
                }
                if (contains(game.player.posX, game.player.posY - 10) && visible) {
                    game.score += 50;
                    done = true;
                    return;
                }
                break;

            case 5:
                tick += 50;
                if (tick/100 == animOffsets.length) {
                    tick = 0;
                }
                if (contains(game.player.posX, game.player.posY - 10) && visible) {
                    game.score += 100;
                    done = true;
                    return;
                }
                break;


            case 6:
                tick += 50;
                if (tick/100 == animOffsets.length) {
                    tick = 0;
                }
                if (contains(game.player.posX, game.player.posY - 10) && visible) {
                    game.score += 500;
                    done = true;
                    return;
                }
                break;

            case 7:
                tick += 25;
                // A step of 25 makes each of the 20 steps last four updates; tick wraps at 2000.
                if (tick / 100 == frameSeq.length) {
                    tick = 0;
                }
                // Hurts only while the cycle is at step index 3, and only when the player is in
                // state 1 or 2.
                if (contains(game.player.posX, game.player.posY - 10) &&
                        tick/100 == 3 &&
                        (game.player.state == 2 || game.player.state == 1)) {
                    game.player.meterTarget -= 10;
                    game.player.launch(-5);
                    return;
                }

        }
    }

    public final void draw(Graphics g) {
        if (!visible) return;
        switch (type) {
            case 0:
                g.setClip(posX - game.cameraX, posY - game.cameraY, 17, 33);
                g.drawImage(game.boxImage,
                        posX - game.cameraX - (tick / 100 * 17), posY - game.cameraY, 0);
                break;
            case 1:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.coinImage, posX - game.cameraX, posY - game.cameraY + animOffsets[tick/100], 0);
                break;
            case 2:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.flagImage, posX - game.cameraX, posY - game.cameraY, 0);
                break;
            case 3:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.heartImage, posX - game.cameraX, posY - game.cameraY + animOffsets[tick/100], 0);
                break;
            case 4:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.starImage, posX - game.cameraX, posY - game.cameraY + animOffsets[tick/100], 0);
                break;
            case 5:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.doorImage, posX - game.cameraX, posY - game.cameraY + animOffsets[tick/100], 0);
                break;
            case 6:
                g.setClip(0, 0, 176, 208);
                g.drawImage(game.keyImage, posX - game.cameraX, posY - game.cameraY + animOffsets[tick/100], 0);
                break;
            case 7:
                g.setClip(0, 0, 176, 208);
                // The image is chosen through frameSeq, so most of the cycle shows extraImages[0].
                g.drawImage(game.extraImages[0+frameSeq[tick/100]], posX - game.cameraX, posY - game.cameraY, 0);
                break;
        }
    }

    private boolean contains(int px, int py) {
        if (done) return false;
        // The bounds are strict, so a point exactly on an edge doesn't count.
        if (px > posX && px < posX + width && py > posY && py < posY + height) return true;
        return false;
    }
}
