/*
 * Opens the help list and checks that it holds more than fourteen lines and begins with the
 * how-to-play heading. It then compares drawn screens: DOWN must change the pixels, and UP must
 * bring back exactly the first screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 12: the help text, wrapped to the screen, scrolls a page down and back up.
 */
@RunWith(OnPhone.class)
public class HelpTest {
    @Test
    public void helpScrollsDownAndUp() {
        Phone.toMainMenu();
        Phone.openList(105);
        assertTrue("more than a page", GameController.vHighScore.length > 14);
        assertTrue(GameController.vHighScore[0].startsWith("How to play:"));
        int[] first = Phone.screen();
        Phone.press(Phone.DOWN);
        int[] second = Phone.screen();
        assertTrue("scrolled down", !Arrays.equals(first, second));
        Phone.press(Phone.UP);
        assertArrayEquals(first, Phone.screen());
    }
}
