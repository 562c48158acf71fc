package unnamed;

/**
 * Shared layout constants: the frame width and height of each sprite, in pairs. Player 0-1, Bird
 * 2-3, Follower 4-5, Serpent 6-7, Spring 8-9.
 */
public interface Layout {

	int[] SPRITE_SIZES = {44, 49, 47, 48, 70, 52, 50, 48, 38, 53};
}
