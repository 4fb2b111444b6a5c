/*
 * Opens the credits list from the main menu and checks that its first three lines hold the vendor,
 * name and version. It then checks that one DOWN press changes the drawn pixels, which shows the
 * list scrolled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 13: the credits open with the JAD's vendor, name and version, and scroll.
 */
@RunWith(OnPhone.class)
public class CreditsTest {
    @Test
    public void creditsShowTheJadPropertiesAndScroll() {
        Phone.toMainMenu();
        Phone.openList(99);
        assertEquals("Mobile Studio", GameController.vTextCredits[0]);
        assertEquals("Diner", GameController.vTextCredits[1]);
        assertEquals("v.1.0.0", GameController.vTextCredits[2]);
        int[] first = Phone.screen();
        Phone.press(Phone.DOWN);
        assertTrue(!Arrays.equals(first, Phone.screen()));
    }
}
