/*
 * Checks each level's stored solution against its move allowance while playing free play through
 * every level, and that LevelData keeps a number ending on the file's last byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {

    /**
     * Finds the level in ZONE_TABLE and returns the MOVE_LIMITS entry at the same zone and
     * position; a level found nowhere fails with AssertionError.
     */
    static int allowance(int level) {
        for (int z = 0; z < GameConstants.ZONE_TABLE.length; z++) {
            for (int i = 0; i < GameConstants.ZONE_TABLE[z].length; i++) {
                if (GameConstants.ZONE_TABLE[z][i] == level) {
                    return GameConstants.MOVE_LIMITS[z][i];
                }
            }
        }

        throw new AssertionError();
    }

    @Test
    public void everyLevelIsSolvedWithinItsMoveAllowanceInFreePlay() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 1, 0);
        for (int i = 0; i < GameConstants.ZONE_FLAT_TABLE.length; i++) {
            int level = GameConstants.ZONE_FLAT_TABLE[i];
            assertEquals(i, play.game.levelIndex);
            assertTrue("LV" + level, Play.solution(level)[0].length() <= allowance(level));
            play.solve();
        }

        // After the last level, free play wraps to index 0.
        assertEquals(0, play.game.levelIndex);
    }

    @Test
    public void aLevelFileEndingInASingleDigitKeepsItsLastNumber() throws Exception {
        Play.start();
        LevelData level = new LevelData();
        // A test resource whose last number is one digit with nothing after it.
        level.load("/oddlevel");
        assertEquals(1, level.spriteCount);
        assertEquals(1, level.sprites[0].restState);
    }
}
