import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FreePlayTest {

    @Test
    public void progressIsSavedAndContinueResumesAfterARestart() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 1, 0);
        play.solve();
        assertEquals(1, play.game.levelIndex);

        Play next = play.restart().toMenu(0, 0).menu(0, 1, 1);
        next.enterLevel();
        assertEquals(1, next.game.levelIndex);
        assertEquals(2, next.level());
        next.solve();
        assertEquals(2, next.game.levelIndex);
    }
}
