/*
 * Checks that free play stores the reached level, offers continue both in the same session and
 * after a restart, and resumes at that level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FreePlayTest {

    @Test
    public void progressIsSavedAndContinueResumesInTheSameSessionAndAfterARestart() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 1, 0);
        play.solve();
        assertEquals(1, play.game.levelIndex);

        // quit from the pause menu, then back to free play: "continue" is offered
        play.waitReadyOrMessage();
        play.key(Play.SOFT_LEFT);
        // Row 3 of the pause menu asks whether to quit; UP then the left soft key confirms.
        PauseTest.choose(play, 3);
        play.key(Play.UP);
        play.key(Play.SOFT_LEFT);
        play.until(-4, 10);
        play.menu(0, 1);
        // Saved progress adds the continue row to the mode's stage menu.
        assertEquals(1, GameState.stage.itemCount);
        play.menu(1);
        play.enterLevel();
        assertEquals(1, play.game.levelIndex);
        assertEquals(2, play.level());
        play.solve();

        Play next = play.restart().toMenu(0, 0).menu(0, 1, 1);
        next.enterLevel();
        assertEquals(2, next.game.levelIndex);
        assertEquals(3, next.level());
    }
}
