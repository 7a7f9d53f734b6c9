/*
 * Checks that main menu row 5 opens the exit question (-7) and that answering it with the left
 * soft key stops the game loop and destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void confirmedExitDestroysTheMidlet() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(5);
        assertEquals(-7, play.scene());
        play.key(Play.SOFT_LEFT);
        play.frames(25);
        assertFalse(play.game.running);
        // MicroEmulator drops the context of a destroyed MIDlet
        assertNull(MIDletBridge.getMIDletContext(play.main));
    }
}
