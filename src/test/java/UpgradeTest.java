import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 6: the prompts of levels 1-4 wait for the key they ask for, and level 7 opens with the
 * upgrade choice, which changes the tables at once.
 */
@RunWith(OnPhone.class)
public class UpgradeTest {
    @Test
    public void promptsWaitForTheirKeyAndLevelSevenOffersTheUpgrade() {
        Phone.toMainMenu();
        Phone.startNewGame(3951);
        Phone.waitForPrompt(0);
        // The first prompt asks for '0'; '9' and '5' must leave state at 0.
        Phone.press(57);
        Phone.press(53);
        assertEquals("a key the prompt does not ask for", 0, GameScreen.state);
        Phone.press(48);
        Phone.waitForPrompt(1);

        Phone.quitToMainMenu();
        Phone.continueAt(7);
        Phone.waitForPrompt(29);
        // Rank 3 is read before the choice so the change to 2 shows it applies at once.
        assertEquals(3, GameScreen.lanes[3].rank);
        Phone.press(53);
        Phone.waitForPrompt(30);
        Phone.press(53);
        Phone.waitForPrompt(31);
        Phone.press(54);
        Phone.press(53);
        assertEquals(2, GameScreen.upgradeA);
        assertEquals("rank 3 becomes 2 under the second choice", 2, GameScreen.lanes[3].rank);
    }
}
