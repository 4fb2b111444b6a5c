import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 7: when the time runs out the round ends; a failed round offers a retry or a way out, a
 * cleared one counts the results up and briefs the next level.
 */
@RunWith(OnPhone.class)
public class RoundEndTest {
    @Test
    public void failedRoundRetriesOrQuitsAndClearedRoundMovesOn() {
        Phone.toMainMenu();
        Phone.continueAt(5);
        final GameScreen game = GameController.gameScreen;
        // A score left at 0 fails the round, which shows prompt 100.
        Phone.timeUp();
        Phone.waitForPrompt(100);
        Phone.pressUntil(Phone.SELECT, "the retry briefing", new Phone.Condition() {
            public boolean holds() {
                return game.phase == 3;
            }
        });
        // A retry stays on level 5.
        assertEquals(5, GameScreen.level);

        Phone.toPlay();
        // A score this high is meant to clear level 5 for sure, so the round ends on prompt 101.
        game.score = 100000;
        Phone.timeUp();
        Phone.waitForPrompt(101);
        Phone.pressUntil(Phone.SELECT, "the next level", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.level == 6;
            }
        });
        assertEquals(3, game.phase);
        assertEquals(6, game.nextLevel);

        // The third round runs at level 6 and fails again; the right soft key on its retry offer
        // quits to screen 1.
        Phone.toPlay();
        Phone.timeUp();
        Phone.waitForPrompt(100);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the results", new Phone.Condition() {
            public boolean holds() {
                return game.phase == 1;
            }
        });
        Phone.sleep(500);
        Phone.press(Phone.SELECT);
        Phone.sleep(500);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(1);
        assertEquals(false, GameScreen.inPlay);
    }
}
