import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 8: clearing a level saves the progress in the record store "MM", and the MIDlet started
 * again reads it back for "Continue".
 */
@RunWith(OnPhone.class)
public class SaveTest {
    @Test
    public void progressSurvivesARestart() throws Exception {
        Phone.toMainMenu();
        Phone.startNewGame(3952);
        // 5000 clears level 1 when the time runs out.
        GameController.gameScreen.score = 5000;
        Phone.timeUp();
        // Level 1's last prompts, then the results.
        Phone.pressUntil(Phone.SELECT, "level 2", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.level == 2;
            }
        });

        MIDlet again = OnPhone.restart();
        // The restarted MIDlet has its own class loader, so its statics start afresh and must be
        // read reflectively.
        Class<?> controller = again.getClass().getClassLoader().loadClass("GameController");
        assertEquals(false, controller == GameController.class);
        Object screen = null;
        // Polls for up to 20 s (200 times 100 ms) until the new MIDlet has set gameScreen.
        for (int i = 0; i < 200 && screen == null; i++) {
            Phone.sleep(100);
            screen = controller.getField("gameScreen").get(null);
        }
        assertEquals(2, read(screen, "nextLevel"));
        assertEquals(5000, read(screen, "totalScore"));
        assertEquals("the hero", 2, read(screen, "heroSkinStatic"));
    }

    private static Object read(Object object, String name) throws Exception {
        // getField finds only public fields.
        Field field = object.getClass().getField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
