import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 5: a campaign level played through: seat a customer from the door ('0', then a table key),
 * take the order, fetch each dish from the kitchen counter ('*') and serve it until the customer
 * has eaten, clear the table and drop the dishes in the middle ('2'), take a treat from '#'.
 */
@RunWith(OnPhone.class)
public class PlayTest {
    /**
     * Key codes are the standard MIDP ones: 48 is '0', 57 is '9', 42 is '*', 50 is '2' and 35 is
     * '#'.
     */
    @Test
    public void seatOrderFetchServeClearAndTreat() {
        Phone.toMainMenu();
        Phone.continueAt(5);
        final GameScreen game = GameController.gameScreen;
        final Slot table = GameScreen.lanes[5];
        // A customer may not be at the door yet, so '0' then '9' is retried once a second for up
        // to 20 tries until lanes[5] is claimed.
        for (int i = 0; i < 20 && table.claimedBy == -1; i++) {
            Phone.press(48);
            Phone.press(57);
            Phone.sleep(1000);
        }
        assertTrue("a customer seated at table 9", table.claimedBy != -1);
        // The hero waits at the table and takes the order when the customer sits down.
        while (!table.ready) {
            // Either a dish appears on the right counter or the customer has eaten; the 30 s limit
            // covers the cooking time.
            Phone.waitFor("the kitchen to cook", new Phone.Condition() {
                public boolean holds() {
                    return !GameScreen.rightQueue.isEmpty() || table.ready;
                }
            }, 30000);
            if (table.ready) {
                break;
            }
            // Nothing is paid before the customer has eaten, so the score must still be 0 while
            // dishes are carried.
            assertEquals(0, game.score);
            Phone.press(42);
            Phone.waitFor("the dish to be taken", new Phone.Condition() {
                public boolean holds() {
                    return GameScreen.rightQueue.isEmpty();
                }
            });
            Phone.press(57);
            Phone.sleep(1500);
        }
        // The score is kept here because clearing must add exactly 100 on top of it, not just
        // raise it.
        final int served = game.score;
        assertTrue("the meal was paid", served > 0);
        Phone.press(57);
        Phone.waitFor("the dishes", new Phone.Condition() {
            public boolean holds() {
                return !table.ready;
            }
        });
        Phone.press(50);
        Phone.waitFor("the dishes dropped in the middle", new Phone.Condition() {
            public boolean holds() {
                return game.score == served + 100;
            }
        });
        // The count is taken before '#' so the wait can see the left counter shrink by the treat.
        final int cards = GameScreen.leftQueue.items.size();
        assertTrue("the left counter dealt", cards >= 1);
        Phone.press(35);
        Phone.waitFor("a treat taken from '#'", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.leftQueue.items.size() < cards;
            }
        });
        assertTrue("the clock runs", GameScreen.timeLeft < GameScreen.timeLimit);
    }
}
