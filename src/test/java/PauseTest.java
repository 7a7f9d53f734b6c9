/*
 * Checks each row of the pause menu (-13): resume returns to the same GameScene, help (-11) and
 * options (-10) come back to the pause menu, and quit asks first (-6).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest {

    // in the pause menu (-13): the row by up and down, then the left soft key
    static void choose(Play play, int row) {
        // Moves down until menuRow reaches the wanted row.
        while (play.game.menuRow != row) {
            play.key(Play.DOWN);
        }

        play.key(Play.SOFT_LEFT);
        play.frame();
    }

    @Test
    public void pauseResumesOpensHelpAndOptionsAndQuitsAfterConfirmation() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 1, 0);
        play.waitReadyOrMessage();
        GameScene scene = GameState.gameScene;
        play.key(Play.SOFT_LEFT);
        assertEquals(-13, play.scene());
        choose(play, 0);
        assertEquals(-5, play.scene());
        assertSame(scene, GameState.gameScene);

        play.key(Play.SOFT_LEFT);
        choose(play, 1);
        assertEquals(-11, play.scene());
        play.key(Play.SOFT_LEFT);
        assertEquals(-13, play.scene());
        choose(play, 2);
        assertEquals(-10, play.scene());
        play.key(Play.SOFT_LEFT);
        assertEquals(-13, play.scene());

        choose(play, 3);
        assertEquals(-6, play.scene());
        // The left soft key alone declines and returns to the pause menu.
        play.key(Play.SOFT_LEFT);
        assertEquals(-13, play.scene());
        choose(play, 3);
        // UP selects the other answer, so the left soft key quits to the main menu and the
        // GameScene is dropped.
        play.key(Play.UP);
        play.key(Play.SOFT_LEFT);
        play.until(-4, 10);
        assertNull(GameState.gameScene);
    }
}
