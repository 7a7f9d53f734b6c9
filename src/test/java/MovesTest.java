/*
 * In mode 2 the player starts with the level's move allowance, each slide costs one move, and the
 * last one ends the run at the main menu (-4).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovesTest {

    @Test
    public void everyStopCostsAMoveAndNoneLeftEndsTheRun() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 2);
        play.enterLevel();
        int level = play.level();
        int moves = LevelsTest.allowance(level);
        assertEquals(moves, play.game.movesLeft);
        // Solution row 1 holds slides that only stop at walls.
        play.play(Play.solution(level)[1].substring(0, moves - 1));
        assertEquals(1, play.game.movesLeft);
        assertEquals(-5, play.scene());
        play.play(Play.solution(level)[1].substring(moves - 1));
        assertEquals(0, play.game.movesLeft);
        play.until(-4, 100);
    }
}
