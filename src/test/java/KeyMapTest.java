/*
 * Checks that KeyMap.mapKeyCode gives 5 for the fire key and 10 for the left soft key once they
 * are pressed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyMapTest {

    @Test
    public void fireGivesFiveAndTheLeftSoftKeyTen() throws Exception {
        Play play = Play.start();
        play.game.keyPressed(Play.FIRE);
        assertEquals(5, KeyMap.mapKeyCode(Play.FIRE));
        play.game.keyPressed(Play.SOFT_LEFT);
        assertEquals(10, KeyMap.mapKeyCode(Play.SOFT_LEFT));
    }
}
