/*
 * Checks that one frame after start the scene is -2, and that reaching the menu with choices 0 and
 * 0 gives scene -4, English texts and sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheMainMenuInEnglishWithSoundOff() throws Exception {
        Play play = Play.start();
        play.frame();
        assertEquals(-2, play.scene());
        play.toMenu(0, 0);
        assertEquals(-4, play.scene());
        assertEquals(0, play.game.language);
        assertEquals("Yes", Layout.yesText);
        assertFalse(play.game.soundEnabled);
    }
}
