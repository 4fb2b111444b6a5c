import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 9: the right soft key, or the phone hiding the MIDlet, pauses play; the pause menu resumes,
 * restarts the level, toggles the hints (saved in record 2) and the music, and quits to the main
 * menu.
 */
@RunWith(OnPhone.class)
public class PauseTest {
    @Test
    public void pauseMenuResumesRestartsTogglesAndQuits() throws Exception {
        Phone.toMainMenu();
        Phone.continueAt(5);
        final GameScreen game = GameController.gameScreen;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
        // Hints start switched on.
        assertEquals(true, GameScreen.hintsOn);
        Phone.choose(4275);
        Phone.waitForScreen(4);
        assertEquals(false, GameScreen.hintsOn);
        // Hints off is stored as a 0 in the first byte of record 2 of store "MM".
        RecordStore store = RecordStore.openRecordStore("MM", false);
        assertEquals("hints off in record 2", 0, store.getRecord(2)[0]);
        store.closeRecordStore();
        // toMainMenu chose sound off, so this toggle turns music on.
        Phone.choose(4200);
        Phone.waitFor("music on", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.musicOn;
            }
        });
        Phone.choose(4100);
        Phone.waitForScreen(-1);
        assertEquals(true, GameScreen.inPlay);

        // hideNotify is what the phone calls on hiding the MIDlet, and it must bring up the same
        // pause screen 4.
        GameCanvas.instance.hideNotify();
        Phone.waitForScreen(4);
        // A restart goes back to the briefing, phase 3, with play stopped.
        Phone.choose(4225);
        Phone.waitFor("the briefing again", new Phone.Condition() {
            public boolean holds() {
                return game.phase == 3 && !GameScreen.inPlay;
            }
        });
        Phone.toPlay();
        assertEquals(5, GameScreen.level);

        Phone.quitToMainMenu();
        assertEquals(false, GameScreen.inPlay);
        assertEquals('n', GameController.cAppState);
    }
}
