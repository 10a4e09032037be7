// The tables of the game's rules and of its effects.
public interface LevelConstants {
    // level select after the Help screen's code: * two digits #; the 0 slots take the digits
    int[] CHEATKEYS = new int[]{42, 0, 0, 35};
    // the eight neighbours of a cell: row, column
    int[][] NEIGHBORS = new int[][]{{-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}};
    // the directions a chain wave goes on in from each direction: straight on
    int[][] NEIGHBORINDEX = new int[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}};
    // the cells that flash around a bomb: row, column
    int[][] BOMB_FLASH_CELLS = new int[][]{{-2, -2}, {-2, 0}, {-2, 2}, {0, 2}, {2, 2}, {2, 0}, {2, -2}, {0, -2}};
    // the board's shake offsets: x, y
    int[][] SHAKE_OFFSETS = new int[][]{{2, 0}, {-2, 1}, {1, -2}, {-1, 2}, {2, -1}, {-2, -1}};
    // points for a group of index + 1 balls; index 7 is the bonus ball's
    int[] GROUP_POINTS = new int[]{5, 10, 25, 50, 100, 250, 500, 1000};
    // the score animation (5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000) that shows those points
    int[] SCORE_ANIMATIONS = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    // the particles (gfx sprites) a burst ball of each colour breaks into
    int[] PARTICLES_COLOR_1 = new int[]{11, 12, 13, 14, 15};
    /**
     * Five particle sprites per colour, as BLOBOFFSETS holds five flight directions.
     */
    int[] PARTICLES_COLOR_2 = new int[]{21, 22, 23, 24, 25};
    int[] PARTICLES_COLOR_3 = new int[]{31, 32, 33, 34, 35};
    int[] PARTICLES_COLOR_4 = new int[]{41, 42, 43, 44, 45};
    int[] PARTICLES_COLOR_5 = new int[]{51, 52, 53, 54, 55};
    int[] PARTICLES_COLOR_6 = new int[]{61, 62, 63, 64, 65};
    // the directions the particles fly in: x, y per step
    int[][] BLOBOFFSETS = new int[][]{{-2, -3}, {2, -3}, {-3, 1}, {3, 1}, {0, 3}};
    // the sprites that fall from a chain ball's shot, and their speeds
    int[] FALLER_SPRITES = new int[]{70, 71, 72};
    /**
     * Three speeds for the three sprites above, paired by index.
     */
    int[] FALLER_SPEEDS = new int[]{20, 30, 40};
    // connectors between the four cells of two rows, named by the balls they join
    // (falling: upper left to lower right; rising: lower left to upper right): animation, its flash
    String[] CONNECTOR_ALL = new String[]{"140", "150"};
    /**
     * Like CONNECTOR_ALL, each pair names the animation first and its flash second; the flash's
     * number is the animation's plus ten.
     */
    String[] CONNECTOR_NO_UPPER_RIGHT = new String[]{"141", "151"};
    String[] CONNECTOR_NO_LOWER_LEFT = new String[]{"142", "152"};
    String[] CONNECTOR_NO_LOWER_RIGHT = new String[]{"143", "153"};
    String[] CONNECTOR_NO_UPPER_LEFT = new String[]{"144", "154"};
    /**
     * The two diagonal connectors each join just two balls, one in each row.
     */
    String[] CONNECTOR_FALLING = new String[]{"145", "155"};
    String[] CONNECTOR_RISING = new String[]{"146", "156"};
}
