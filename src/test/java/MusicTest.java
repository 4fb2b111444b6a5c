import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 14: music switched on in the main menu plays the menu track; in play it falls silent and a
 * customer's arrival plays its sting; switched off, it stops.
 */
@RunWith(OnPhone.class)
public class MusicTest {
    @Test
    public void musicFollowsTheMenuAndThePlay() {
        Phone.toMainMenu();
        Phone.choose(1200);
        waitForTrack(0);
        assertEquals(Player.STARTED, GameScreen.players[0].getState());
        Phone.continueAt(5);
        // -1 means silence. Track 4 follows when a customer arrives.
        waitForTrack(-1);
        waitForTrack(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
        // The same pause command that turns music on in PauseTest turns it off here.
        Phone.choose(4200);
        waitForTrack(-1);
        assertEquals(false, GameScreen.musicOn);
    }

    /**
     * Polls currentTrack for up to the default 20 seconds.
     */
    private static void waitForTrack(final int track) {
        Phone.waitFor("track " + track, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.currentTrack == track;
            }
        });
    }
}
