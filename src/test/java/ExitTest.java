import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 16: Exit asks once more, then the frame loop ends and the MIDlet is destroyed.
 */
@RunWith(OnPhone.class)
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.toMainMenu();
        Phone.choose(7);
        Phone.waitForScreen(7);
        Phone.choose(6000);
        // The loop clears GameController.instance when it ends, so null marks it over.
        Phone.waitFor("the loop to end", new Phone.Condition() {
            public boolean holds() {
                return GameController.instance == null;
            }
        });
        assertEquals('q', GameController.cAppState);
    }
}
