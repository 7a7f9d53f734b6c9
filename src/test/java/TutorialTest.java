/*
 * Opens menu entry 3 and plays eight teach levels, where each demo must bring the player onto the
 * target sprite. The first level is also played by hand, and soft-right moves on until level index
 * 8, after which one more press returns to scene -4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

    /**
     * Steps up to 600 frames and reports whether the player ever stands exactly on the target
     * sprite's coordinates; false means the cap ran out.
     */
    static boolean reachesGoal(Play play) {
        for (int i = 0; i < 600; i++) {
            play.frame();
            Sprite goal = GameScene.level.sprites[GameScene.level.targetIndex];
            if (play.player().posX == goal.posX && play.player().posY == goal.posY) {
                return true;
            }
        }

        return false;
    }

    @Test
    public void demoThenTryWithFiveThenOnWithThreeToTheMenu() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 3);
        for (int i = 0; i < 8; i++) {
            play.until(-5, 50);
            for (int f = 0; f < 100 && GameState.gameScene.lastState != 42; f++) {
                play.frame();
            }

            assertEquals(i, play.game.levelIndex);
            assertTrue("the demo of teach level " + (i + 1) + " reaches its goal", reachesGoal(play));
            if (i == 0) {
                // 5: the player tries the level: right to the wall, then down to the goal
                play.key(Play.FIRE);
                assertFalse(GameState.gameScene.demoRunning);
                play.waitReady();
                play.slide(Play.RIGHT);
                // The slide must stop at x = 15 + 15 * 9 = 150.
                assertEquals(15 + 15 * 9, play.player().posX);
                play.key(Play.DOWN);
                assertTrue(reachesGoal(play));
            }

            play.frames(20);
            play.key(Play.SOFT_RIGHT);
            play.frames(60);
        }

        assertEquals(8, play.game.levelIndex);
        play.key(Play.SOFT_RIGHT);
        play.until(-4, 10);
    }
}
