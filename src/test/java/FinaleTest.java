import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 15: clearing level 25 shows the campaign summary and rolls the credits, then puts the total
 * in the high scores, resets the save and returns to the main menu.
 */
@RunWith(OnPhone.class)
public class FinaleTest {
    @Test
    public void lastLevelEndsTheCampaign() {
        Phone.toMainMenu();
        Phone.continueAt(25);
        final GameScreen game = GameController.gameScreen;
        game.score = 100000;
        // Ends the round at once with the score already set, so level 25 counts as cleared.
        Phone.timeUp();
        Phone.waitForPrompt(101);
        // pressUntil, because the result screens ignore keys for 5 frames.
        Phone.pressUntil(Phone.SELECT, "the summary", new Phone.Condition() {
            public boolean holds() {
                return game.finaleStep == 0;
            }
        });
        Phone.pressUntil(Phone.SELECT, "the credits roll", new Phone.Condition() {
            public boolean holds() {
                return game.finaleStep == 1;
            }
        });
        Phone.pressUntil(Phone.SELECT, "the main menu", new Phone.Condition() {
            public boolean holds() {
                return GameController.appScr == 1 && GameController.cAppState == 'n';
            }
        });
        // The campaign total goes to slot 5. nextLevel -1 and a save starting "-1,0." show the
        // reset.
        assertEquals(100000, game.highScores[5]);
        assertEquals(-1, game.nextLevel);
        String save = new String(GameController.readSaveData());
        assertTrue(save, save.startsWith("-1,0."));
    }
}
