/*
 * Hiding and showing the canvas during a level leads to the resume page (-16); the left soft key
 * returns to play (-5) with the same GameScene object, so the level is not rebuilt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InterruptTest {

    @Test
    public void hiddenAndShownAgainTheResumePageLeadsBackToTheLevel() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 1, 0);
        play.waitReadyOrMessage();
        GameScene scene = GameState.gameScene;
        play.game.hideNotify();
        play.game.showNotify();
        play.frame();
        assertEquals(-16, play.scene());
        play.key(Play.SOFT_LEFT);
        play.frame();
        assertEquals(-5, play.scene());
        assertSame(scene, GameState.gameScene);
    }
}
