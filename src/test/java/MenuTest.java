import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void itemsOpenTheirScreensAndBackReturnsAStage() throws Exception {
        Play play = Play.start().toMenu(0, 0);
        int[] screens = {0, -11, -10, -8, -18};
        for (int row = 1; row < screens.length; row++) {
            play.menu(row);
            assertEquals(screens[row], play.scene());
            play.key(Play.SOFT_LEFT);
            play.until(-4, 10);
        }

        play.menu(5);
        assertEquals(-7, play.scene());
        play.key(Play.SOFT_RIGHT);
        play.until(-4, 10);

        play.menu(0);
        assertEquals(1, ScrollMenu.stage);
        play.menu(1);
        assertEquals(2, ScrollMenu.stage);
        play.key(Play.SOFT_RIGHT);
        assertEquals(1, ScrollMenu.stage);
        play.frames(10);
        play.key(Play.SOFT_RIGHT);
        assertEquals(0, ScrollMenu.stage);
    }
}
