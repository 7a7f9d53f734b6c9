/*
 * Checks where each main menu row leads, that the right soft key steps ScrollMenu back one stage
 * at a time, and that WrappedText shows no lines after an empty text replaces a longer one.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    @Test
    public void itemsOpenTheirScreensAndBackReturnsAStage() throws Exception {
        Play play = Play.start().toMenu(0, 0);
        // The expected scene per row; entry 0 is a filler, as row 0 opens a stage menu instead.
        int[] screens = {0, -11, -10, -8, -18};
        for (int row = 1; row < screens.length; row++) {
            play.menu(row);
            assertEquals(screens[row], play.scene());
            play.key(Play.SOFT_LEFT);
            play.until(-4, 10);
        }

        play.menu(5);
        assertEquals(-7, play.scene());
        // The right soft key declines the exit question.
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

    @Test
    public void anEmptyTextAfterALongerOneShowsNoLines() throws Exception {
        Play.start();
        WrappedText box = new WrappedText();
        box.setSize(200, 100);
        box.setText("Slide until something stops you./nThen slide again.");
        box.setText("");
        Graphics g = Image.createImage(240, 320).getGraphics();
        box.paintAll(g, 0, 0, 16777215);
        // Neither paint call draws anything for the empty text, and the height falls to 0.
        box.paintParagraph(g, 0, 0, 16777215, 0);
        assertEquals(0, box.getHeight());
    }
}
