/*
 * Checks level rules in teach mode and the challenge's board edge and coin. The teach test jumps
 * to teach levels and plays one slide or key in each: deflector, teleporter, crumble, switch and
 * door, drum with hit bar, and curse. The challenge test slides off the board along an open line,
 * then follows the level's solution until the coin is taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

    /**
     * Returns the first sprite of the given kind on the loaded level; if there is none, the test
     * fails.
     */
    static Sprite kind(int kind) {
        for (Sprite sprite : GameScene.level.sprites) {
            if (sprite.kind == kind) {
                return sprite;
            }
        }

        throw new AssertionError("no sprite of kind " + kind);
    }

    /**
     * Cell (x, y) is at pixel (15 + 15x, 81 + 15y), so cell (10, 7) is at (165, 186).
     */
    static void at(Play play, int x, int y) {
        assertEquals(15 + 15 * x, play.player().posX);
        assertEquals(81 + 15 * y, play.player().posY);
    }

    // teach level i, the player trying it (5)
    static void tryLevel(Play play, int index) {
        // Each right soft key skips to the next teach level, with 60 frames for the change.
        while (play.game.levelIndex < index) {
            play.key(Play.SOFT_RIGHT);
            play.frames(60);
        }

        play.until(-5, 50);
        // Waits up to 100 frames for lastState 42, then 40 more before FIRE starts the try.
        for (int f = 0; f < 100 && GameState.gameScene.lastState != 42; f++) {
            play.frame();
        }

        play.frames(40);
        play.key(Play.FIRE);
        play.waitReady();
    }

    @Test
    public void teachLevelsShowDeflectorTeleporterCrumbleSwitchHitBarAndCurse() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 3);
        tryLevel(play, 1);
        play.key(Play.RIGHT);
        assertTrue("turned down at the deflector", TutorialTest.reachesGoal(play));

        tryLevel(play, 2);
        play.key(Play.RIGHT);
        assertTrue("carried by the teleporter", TutorialTest.reachesGoal(play));

        tryLevel(play, 3);
        play.slide(Play.RIGHT);
        at(play, 10, 7);
        // After the slide, the crumble sprite (kind 9) has type 1.
        assertEquals(1, kind(9).type);
        play.slide(Play.LEFT);
        at(play, 7, 7);

        tryLevel(play, 5);
        play.slide(Play.RIGHT);
        // The switch (kind 13) is in state 0 after the slide past it.
        assertEquals(0, kind(13).state);
        play.slide(Play.DOWN);
        play.key(Play.RIGHT);
        assertTrue("through the open door", TutorialTest.reachesGoal(play));

        tryLevel(play, 6);
        play.slide(Play.UP);
        play.key(Play.RIGHT);
        for (int f = 0; f < 20 && !GameState.gameScene.hitBarOn; f++) {
            play.frame();
        }

        assertTrue("the hit bar after the drum", GameState.gameScene.hitBarOn);

        tryLevel(play, 7);
        play.slide(Play.UP);
        at(play, 3, 2);
        // The curse leaves 4 moves during which RIGHT moves the player left.
        assertEquals(4, GameState.gameScene.curseMoves);
        play.key(Play.RIGHT);
        assertTrue("right goes left", play.player().posX < 15 + 15 * 3);
    }

    @Test
    public void inTheChallengeLeavingTheBoardCostsTimeAndACoinGivesItBack() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 0);
        play.enterLevel();
        Sprite player = play.player();
        // Each step holds a key, then the change in x and y for one cell.
        int[][] steps = {{Play.UP, 0, -15}, {Play.DOWN, 0, 15}, {Play.LEFT, -15, 0}, {Play.RIGHT, 15, 0}};
        int exit = 0;
        for (int[] step : steps) {
            boolean open = true;
            // Walks from the player's base to the board edge (x 0 to 240, y 66 to 306) and keeps
            // the direction only if no other sprite stands on that line; of several open
            // directions, the last in the list wins.
            for (int x = player.baseX + step[1], y = player.baseY + step[2]; x >= 0 && x <= 240 && y >= 66 && y <= 306; x += step[1], y += step[2]) {
                for (Sprite sprite : GameScene.level.sprites) {
                    open &= sprite == player || sprite.posX != x || sprite.posY != y;
                }
            }

            if (open) {
                exit = step[0];
            }
        }

        int time = GameState.gameScene.progressBar;
        play.slide(exit);
        assertEquals(player.baseX, player.posX);
        assertEquals(player.baseY, player.posY);
        // Sliding off the board puts the player back at base and adds at least 5 to progressBar.
        assertTrue(GameState.gameScene.progressBar >= time + 5);

        Sprite coin = kind(17);
        for (char k : Play.solution(play.level())[0].toCharArray()) {
            boolean before = coin.active;
            time = GameState.gameScene.progressBar;
            play.slide(Play.keyFor(k, play.level()));
            if (before && !coin.active) {
                // Taking the coin lowers progressBar again.
                assertTrue("the coin gives time back", GameState.gameScene.progressBar < time);
                return;
            }
        }

        // Reached only when no slide took the coin, so it passes only if the coin stayed inactive
        // throughout.
        assertFalse("the coin was not taken", coin.active);
    }
}
