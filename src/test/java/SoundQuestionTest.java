import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 3: after the language, screen 9 asks for sound; either answer leads to the main menu, and
 * "on" starts the menu music.
 */
@RunWith(OnPhone.class)
public class SoundQuestionTest {
    @Test
    public void soundOnReachesTheMainMenuWithMusic() {
        Phone.waitForScreen(0);
        Phone.choose(1);
        Phone.waitForScreen(9);
        // Either answer leads to screen 1; this one must turn music on.
        Phone.choose(77200);
        Phone.waitForScreen(1);
        assertEquals('n', GameController.cAppState);
        Phone.waitFor("the menu track", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.currentTrack == 0;
            }
        });
        assertTrue(GameScreen.musicOn);
        // The player's state is checked as well as the flag, so the track is really playing.
        assertEquals(Player.STARTED, GameScreen.players[0].getState());
    }
}
