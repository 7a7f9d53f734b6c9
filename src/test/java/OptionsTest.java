/*
 * Checks that the volume chosen in the options (main menu row 2, starting at 4) is stored as the
 * first byte of record 1 and read back after a restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void volumeIsSavedInRecordOneAndReadAtTheNextStart() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(2);
        assertEquals(4, play.game.volumeChoice);
        // These keys set volume 2, which the left soft key saves.
        play.key(Play.LEFT);
        play.key(Play.DOWN);
        play.key(Play.RIGHT);
        play.key(Play.SOFT_LEFT);
        play.until(-4, 10);
        assertEquals(2, play.game.volumeLevel);
        assertEquals(2, GameState.recordStore.read(1)[0]);

        Play next = play.restart().toMenu(0, 0);
        assertEquals(2, next.game.volumeLevel);
        next.menu(2);
        assertEquals(2, next.game.volumeChoice);
    }
}
