/*
 * Drives the phone from the main menu into bonus level 304 and checks that it plays in mode 2,
 * allows seven misses and starts the supply interval at 120 ticks. It then sets the score and hit
 * count by hand, answers prompt 102 with select, and checks that the results phase stores 7000 in
 * highScores[1] and in the save text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 10: a bonus level from its list plays in mode 2, ends after its allowed misses and keeps its
 * own best score.
 */
@RunWith(OnPhone.class)
public class BonusLevelTest {
    @Test
    public void bonusLevelEndsOnMissesAndKeepsItsBest() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1150);
        Phone.waitForScreen(2);
        Phone.choose(304);
        Phone.waitForScreen(10);
        Phone.choose(3951);
        Phone.toPlay();
        final GameScreen game = GameController.gameScreen;
        assertEquals(304, GameScreen.level);
        assertEquals(2, GameScreen.mode);
        assertEquals("misses allowed on 304", 7, game.targetMisses);
        Field supply = GameScreen.class.getDeclaredField("supply");
        supply.setAccessible(true);
        Phone.sleep(500);
        assertEquals("no step at 0 points", 120, ((Supply) supply.get(game)).interval);
        // hitCount is set equal to targetMisses, 7, so the round can end on its misses with 7000
        // points to record.
        game.score = 7000;
        game.hitCount = 7;
        Phone.waitForPrompt(102);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the results", new Phone.Condition() {
            public boolean holds() {
                return game.phase == 1;
            }
        });
        assertEquals(7000, game.highScores[1]);
        String save = new String(GameController.readSaveData());
        assertTrue(save, save.indexOf("[7000]") > 0);
    }
}
