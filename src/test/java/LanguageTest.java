/*
 * Checks that the flag at column 0, row 4 selects language 4, whose texts replace the English
 * ones. It then checks that every image of the menu screens is loaded, and every image of the play
 * scene once free play is entered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void aFlagLoadsItsLanguageAndEveryImageOfTheScreensAndThePlayScene() throws Exception {
        Play play = Play.start().toMenu(0, 4);
        assertEquals(4, play.game.language);
        // Layout holds the texts of language 4 once the flag is confirmed.
        assertEquals("Ja", Layout.yesText);
        assertNotEquals("Yes", Layout.yesText);
        GameState g = play.game;
        Image[] screens = {g.flagImages[9], g.flagNameImage, g.flagFrameImage, g.uiFontImage, g.xuantiaoImage, g.tileImage,
                g.highlightImage, g.digitImg, g.word3Image, g.talkImage, g.girlImage, g.baseImages[0], g.baseImages[1],
                g.baseImages[2], g.jianImage, g.jian1Image, g.ui6Image, g.allItemImage};
        for (Image image : screens) {
            assertNotNull(image);
        }

        // Enters free play's first level, so the GameScene and its images exist.
        play.menu(0, 1, 0);
        play.waitReadyOrMessage();
        GameScene s = GameState.gameScene;
        Image[] scene = {s.mapImage, s.spriteSheet, s.progressBarImg, s.bannerImg, s.timerImg, s.cloudImg, s.iconImages[0],
                s.iconImages[1], s.iconImages[2], s.wordImagesEnd[0], s.wordImagesEnd[1], s.wordImagesEnd[2],
                s.wordImagesEnd[3], s.wordImages[0], s.wordImages[2], s.effectSheet, s.hintImg, s.hintBanner, s.haloImg,
                s.spaceImg};
        for (Image image : scene) {
            assertNotNull(image);
        }
    }
}
