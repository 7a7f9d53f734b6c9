import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LevelsTest {

    static Map<Integer, String> solutions() throws Exception {
        Map<Integer, String> map = new HashMap<Integer, String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(LevelsTest.class.getResourceAsStream("/solutions.txt")));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            map.put(Integer.valueOf(line.split(" ")[0]), line.split(" ")[1]);
        }

        return map;
    }

    static int allowance(int level) {
        for (int z = 0; z < GameConstants.ZONE_TABLE.length; z++) {
            for (int i = 0; i < GameConstants.ZONE_TABLE[z].length; i++) {
                if (GameConstants.ZONE_TABLE[z][i] == level) {
                    return GameConstants.ROUTE_TABLE[z][i];
                }
            }
        }

        throw new AssertionError();
    }

    // the key for a stored direction, on a board that the game may have mirrored
    static int keyFor(char direction, String file) throws Exception {
        InputStream in = LevelsTest.class.getResourceAsStream(file);
        StringBuilder text = new StringBuilder();
        for (int b = in.read(); b != -1; b = in.read()) {
            text.append((char) b);
        }

        String[] numbers = text.toString().trim().split("\\s+");
        boolean flipX = false, flipY = false;
        for (int i = 0; i < numbers.length / 5; i++) {
            int x = Integer.parseInt(numbers[i * 5 + 1]), y = Integer.parseInt(numbers[i * 5 + 2]);
            Sprite sprite = GameScene.level.sprites[i];
            flipX |= x != 7 && sprite.baseX != 15 + 15 * x;
            flipY |= y != 7 && sprite.baseY != 81 + 15 * y;
        }

        switch (direction) {
            case 'U': return flipY ? Play.DOWN : Play.UP;
            case 'D': return flipY ? Play.UP : Play.DOWN;
            case 'L': return flipX ? Play.RIGHT : Play.LEFT;
            default: return flipX ? Play.LEFT : Play.RIGHT;
        }
    }

    @Test
    public void everyLevelIsSolvedWithinItsMoveAllowanceInFreePlay() throws Exception {
        Map<Integer, String> solutions = solutions();
        Play play = Play.start().toMenu(0, 0).menu(0, 1, 0);
        for (int i = 0; i < GameConstants.ZONE_FLAT_TABLE.length; i++) {
            int level = GameConstants.ZONE_FLAT_TABLE[i];
            String keys = solutions.get(level);
            assertTrue("LV" + level, keys.length() <= allowance(level));
            assertEquals(i, play.game.levelIndex);
            if (i == 0) {
                play.waitReadyOrMessage();
                play.key(Play.FIRE);
            }

            play.waitReady();
            for (char k : keys.toCharArray()) {
                play.slide(keyFor(k, "/sce/LV" + level));
            }

            assertTrue("LV" + level + " not ended", GameState.gameScene.levelOver);
            play.frames(60);
        }

        assertEquals(0, play.game.levelIndex);
    }
}
