import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 11: the high score table shows the campaign and bonus bests from the save, and the right
 * soft key leaves it.
 */
@RunWith(OnPhone.class)
public class HighScoreTest {
    @Test
    public void tableShowsTheScoresAndReturns() {
        Phone.toMainMenu();
        Phone.openList(100);
        assertEquals(100, GameController.iSubScreenIndex);
        int[] empty = Phone.screen();
        // Changing the array with no key pressed must change the screen, so the table reads it
        // each time it draws.
        GameController.gameScreen.highScores[5] = 123456;
        assertTrue("a score is drawn", !Arrays.equals(empty, Phone.screen()));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(1);
        // 'n' is the state of the main menu, as FinaleTest also checks.
        assertEquals('n', GameController.cAppState);
    }
}
