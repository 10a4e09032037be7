/*
 * Plays levels through the Level driver and checks GameLevel's fields after each step. Most tests
 * use the campaign's ring level, saved level 3: an eight-ball top row, three balls in row 1 and a
 * ten-ball queue. Each shot picks a kind from that queue, aims at a column and waits for the board
 * to settle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameLevelTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu(true);
    }

    @Test
    public void readsTheLevelMapIntoTheBoardAndTheQueue() throws Exception {
        Level ring = new Level(1, 3).startCampaign();
        int[][] board = ring.board();
        assertArrayEquals(new int[]{1, 1, 4, 4, 3, 3, 2, 2}, board[0]);
        assertArrayEquals(new int[]{0, 0, 0, 5, 5, 0, 0, 4}, board[1]);
        assertArrayEquals(new int[]{1, 5, 4, 7, 2, 8, 9, 10}, ring.queue());
        // Eleven balls: all eight of row 0 plus the 5, 5 and 4 of row 1.
        assertEquals(11, ring.get("ballCount"));
    }

    @Test
    public void aGroupOfThreeBurstsAndAGroupOfTwoDoesNot() throws Exception {
        Level ring = new Level(1, 3).startCampaign();
        // The 4 lands at row 1 column 6, beside the 4 at column 7; a group of two stays, so 11 + 1
        // = 12. The 1 then joins row 0's two 1s and all three burst: 12 + 1 - 3 = 10.
        ring.shoot(4, 6);
        assertEquals(4, ring.board()[1][6]);
        assertEquals(12, ring.get("ballCount"));

        ring.shoot(1, 0);
        int[][] board = ring.board();
        assertEquals(0, board[0][0] + board[0][1] + board[1][0]);
        assertEquals(10, ring.get("ballCount"));
    }

    @Test
    public void ballsCutOffFromTheTopFallAndTheRainbowBallTakesTheColourAboveIt() throws Exception {
        Level ring = new Level(1, 3).startCampaign();
        // The 4 joins row 0's two 4s and bursts, leaving 9. The rainbow ball at column 5 takes row
        // 0's 3 and bursts with the two 3s, and the two 5s below lose their hold and fall: 9 + 1 -
        // 3 - 2 = 5.
        ring.shoot(4, 2);
        ring.shoot(7, 5);
        int[][] board = ring.board();
        assertArrayEquals(new int[]{1, 1, 0, 0, 0, 0, 2, 2}, board[0]);
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 4}, board[1]);
        assertEquals(5, ring.get("ballCount"));
    }

    @Test
    public void theDrillClearsItsColumn() throws Exception {
        Level ring = new Level(1, 3).startCampaign();
        ring.shoot(8, 3);
        assertEquals(0, ring.board()[0][3] + ring.board()[1][3]);
        assertEquals(9, ring.get("ballCount"));
        // the burst of row 1 ended while the drill went on up: it is no longer drawn
        assertEquals(-1, ((int[][]) ring.field("popping"))[0][0]);
    }

    @Test
    public void theBombBurstsTheBallsAroundIt() throws Exception {
        Level ring = new Level(1, 3).startCampaign();
        // Only the two 5s go and the bomb leaves no ball, so the count drops from 11 to 9.
        ring.shoot(9, 4);
        int[][] board = ring.board();
        assertEquals(0, board[1][3] + board[1][4] + board[2][4]);
        assertEquals(9, ring.get("ballCount"));
    }

    @Test
    public void theIceBallMarksBallsAndHoldsTheRowsForTenSeconds() throws Exception {
        Level ring = new Level(1, 3).startCampaign();
        ring.shoot(10, 0);
        assertEquals(1, ring.get("chainActive"));
        assertEquals(0, ring.board()[1][0]);
        int[][] marks = (int[][]) ring.field("chainMarks");
        assertEquals(1, marks[0][0]);
        ring.run(12000);
        assertEquals(0, ring.get("chainActive"));
    }

    @Test
    public void theScoreGoalWinsAndTheNextLevelIsSaved() throws Exception {
        Level first = new Level(1, 0).startCampaign();
        first.set("score", 290);
        first.run(1500);
        assertEquals(0, first.get("outcome"));
        first.set("score", 300);
        first.until(8, -1);
        assertEquals(2, first.get("outcome"));
        first.key(-6);
        assertEquals(1, GameCanvas.getSavedLevel());
        assertEquals(300, GameCanvas.getScore());
        first.until(4, 8);
        assertEquals(1, first.get("levelIndex"));
    }

    @Test
    public void theCampaignsLastLevelIsPlayedToItsEnd() throws Exception {
        GameCanvas.setScore(500);
        Level ring = new Level(1, 3).startCampaign();
        // After the first two shots, the 1 bursts with row 0's two 1s and the 2 with its two 2s;
        // the lone 4 of row 1 then falls.
        ring.shoot(4, 2);
        ring.shoot(7, 5);
        ring.shoot(1, 0);
        ring.shoot(2, 6);
        assertEquals(0, ring.get("ballCount"));
        ring.until(8, -1);
        assertEquals(2, ring.get("outcome"));
        assertEquals(500, ring.get("totalScore"));

        ring.key(-6);
        ring.until(4, 8);
        // After the last level the saved level is 4; finishing resets the saved level and score,
        // and enters 500 in the campaign table.
        assertEquals(4, GameCanvas.getSavedLevel());
        ring.key(53);
        for (int i = 0; i < 200 && !ring.finished; i++) {
            ring.tick();
        }
        assertTrue(ring.finished);
        assertEquals(0, GameCanvas.getSavedLevel());
        assertEquals(0, GameCanvas.getScore());
        assertEquals(500, ((int[]) Phone.field("campaignScores"))[0]);
    }

    @Test
    public void theEndlessGameEndsWhenPushedRowsReachTheLine() throws Exception {
        Level endless = new Level(0, 0).start();
        endless.set("score", 1234);
        // Runs up to 4000 frames, 160 seconds of clock, while the level stays in state 6.
        for (int i = 0; i < 4000 && endless.get("state") == 6; i++) {
            endless.tick();
        }
        assertEquals(1, endless.get("outcome"));
        assertTrue(endless.get("maxRow") >= 9);
        endless.until(8, -1);
        endless.key(-7);
        assertTrue(endless.finished);
        assertEquals(1234, ((int[]) Phone.field("endlessScores"))[0]);
    }
}
