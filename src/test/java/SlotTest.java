/*
 * Plays five solved levels through to scene -12, sets a stake, spins and stops three reels, and
 * then checks the payout and the running total for both the bonus-win and the losing outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlotTest {

    @Test
    public void stakeSpinAndStopThreeReelsThenTheTotalChanges() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 0);
        for (int i = 0; i < 5; i++) {
            play.solve();
        }

        play.until(-12, 100);
        int total = play.game.totalScore;
        int bonus = play.game.stageBonus;
        play.key(Play.FIRE);
        play.key(Play.FIRE);
        play.key(Play.RIGHT);
        play.key(Play.RIGHT);
        // The stake uses whole tenths of the bonus, so a bonus of 255 gives 255 / 10 * 3 = 75.
        assertEquals(bonus / 10 * 3, play.game.roundScore);
        play.key(Play.FIRE);
        play.frames(10);
        for (int reel = 0; reel < 3; reel++) {
            play.key(Play.FIRE);
            play.frames(5);
        }

        // The 500-frame cap lets a spin that never settles fail the assertion below instead of
        // hanging the test.
        for (int i = 0; i < 500 && (play.game.spinning || play.game.winAmount == 0); i++) {
            play.frame();
        }

        int win = play.game.winAmount;
        assertTrue(win > 0);
        play.key(Play.FIRE);
        play.until(-5, 10);
        if (play.game.bonusWin) {
            assertEquals(bonus / 10 * 3 * GameConstants.SLOT_MULTIPLIERS[play.game.reelStates[0][2]], win);
            assertEquals(total + bonus + win, play.game.totalScore);
        } else {
            assertEquals(bonus / 10 * 3, win);
            assertEquals(total + bonus - win, play.game.totalScore);
        }
    }
}
