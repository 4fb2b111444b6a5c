import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 4: a new game goes through the difficulty and the hero choice to level 1, saves it, and a
 * second new game first asks whether to overwrite that save.
 */
@RunWith(OnPhone.class)
public class NewGameTest {
    @Test
    public void newGameStartsLevelOneAndAsksBeforeOverwriting() {
        Phone.toMainMenu();
        Phone.choose(1100);
        Phone.waitForScreen(3);
        Phone.choose(13);
        Phone.waitForScreen(10);
        Phone.choose(3952);
        Phone.toPlay();
        assertEquals(1, GameScreen.level);
        assertEquals(1, GameScreen.mode);
        assertEquals(2, GameScreen.heroSkinStatic);
        String save = new String(GameController.readSaveData());
        // The save begins with the level just started.
        assertTrue(save, save.startsWith("1,0.3;2:"));

        Phone.quitToMainMenu();
        Phone.choose(1100);
        // Screen 8 asks whether to overwrite the save. 3900 answers it and leads back to the
        // difficulty screen 3.
        Phone.waitForScreen(8);
        Phone.choose(3900);
        Phone.waitForScreen(3);
        // nextLevel stays 1 until the new game goes on.
        assertEquals(1, GameController.gameScreen.nextLevel);
    }
}
