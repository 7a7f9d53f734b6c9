/*
 * Plays the challenge run through its scoring: each solved level adds a stage bonus of at least
 * 1000 to the total, and every fifth level leads to the slot machine scene (-12). The end of the
 * run leads through name entry (-17) to the high score list (-18), whose entry survives a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {

    @Test
    public void scoresAddUpThenTheSlotMachineThenTimeOutLeadsToTheSavedHighScores() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 0);
        for (int i = 1; i <= 5; i++) {
            int total = play.game.totalScore;
            play.solve();
            // Checked for all five levels; the levelIndex and total checks skip the fifth, which
            // goes to the slot machine instead.
            assertTrue(play.game.stageBonus >= 1000);
            if (i < 5) {
                assertEquals(i, play.game.levelIndex);
                assertEquals(total + play.game.stageBonus, play.game.totalScore);
            }
        }

        play.until(-12, 100);
        // Only the first slot machine shows its rules, closed here by FIRE.
        play.key(Play.FIRE);
        play.key(Play.DOWN);
        int total = play.game.totalScore;
        // Confirming after DOWN adds stageBonus to the total once more.
        play.key(Play.FIRE);
        assertEquals(total + play.game.stageBonus, play.game.totalScore);
        total = play.game.totalScore;

        // the sixth level: the time bar runs out
        play.enterLevel();
        play.until(-17, 4000);
        // These keys at name entry give the name "BCA"; the left soft key stores it.
        play.key(Play.DOWN);
        play.key(Play.RIGHT);
        play.key(Play.DOWN);
        play.key(Play.DOWN);
        play.key(Play.SOFT_LEFT);
        play.until(-18, 10);
        assertEquals("BCA", play.game.playerNames[0]);
        assertEquals(total, play.game.scores[0]);

        // The records stay across the restart, so main menu row 4 lists the same name and score.
        Play next = play.restart().toMenu(0, 0).menu(4);
        assertEquals(-18, next.scene());
        assertEquals("BCA", next.game.playerNames[0]);
        assertEquals(total, next.game.scores[0]);
    }

    @Test
    public void decliningTheLastSlotMachineStillAddsItsBonusToTheSavedScore() throws Exception {
        Play play = Play.start().toMenu(0, 0).menu(0, 0);
        int total = 0;
        // Twenty levels pass four slot machines, one after every fifth level.
        for (int i = 1; i <= 20; i++) {
            play.solve();
            if (i % 5 == 0) {
                play.until(-12, 100);
                if (i == 5) {
                    // the rules are shown at the first slot machine only
                    play.key(Play.FIRE);
                }

                play.key(Play.DOWN);
                total = play.game.totalScore + play.game.stageBonus;
                play.key(Play.FIRE);
            }
        }

        play.until(-17, 100);
        play.key(Play.SOFT_LEFT);
        play.until(-18, 10);
        assertEquals(total, play.game.scores[0]);
    }
}
