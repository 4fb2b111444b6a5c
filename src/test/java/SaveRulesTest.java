/*
 * Checks the controller's save and text helpers without playing a round: a save string built from
 * scores and options and parsed back, a four-digit options number unpacked into upgrades and hero
 * skin, the hints record that is written only once a save record exists, and word wrapping. Each
 * test first waits for screen 0, so the MIDlet is running before any static state is touched.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of the save string, the packed option flags, the hints record and the word wrap.
 */
@RunWith(OnPhone.class)
public class SaveRulesTest {
    @Test
    public void saveStringRoundTrip() {
        Phone.waitForScreen(0);
        int[] scores = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        int[] served = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        String save = GameController.buildSaveString(-1, 7300, 2, 2121, scores, 11, 12, 13, 14, 15, served);
        assertEquals(7300, GameController.parseTotalScore(save));
        assertEquals(2121, GameController.parseOptions(save));
        // Each field ends with its own separator, so the ten scores, then 11 to 15, then the
        // twelve served counts (letters a to k) can be told apart.
        assertEquals("-1,7300.2;2121:1[2]3@4#5$6%7^8&9*10(11)12/13_14=15+0a1b2c3d4e5f6g7h8i9j10k11", save);
    }

    @Test
    public void flagsUnpackDigitByDigit() {
        Phone.waitForScreen(0);
        // 2121 reads from the left: upgradeC 2, upgradeB 1, upgradeA 2, then the skin digit 1.
        GameController.instance.decodeOptions(2121);
        assertEquals(2, GameScreen.upgradeC);
        assertEquals(1, GameScreen.upgradeB);
        assertEquals(2, GameScreen.upgradeA);
        assertEquals(1, GameScreen.heroSkinStatic);
        GameController.instance.decodeOptions(20);
        assertEquals(0, GameScreen.upgradeC);
        assertEquals(2, GameScreen.upgradeA);
        assertEquals("a zero skin reads as 1", 1, GameScreen.heroSkinStatic);
        GameController.instance.decodeOptions(2);
        assertEquals(0, GameScreen.upgradeA);
        assertEquals(2, GameScreen.heroSkinStatic);
    }

    @Test
    public void hintsRecordFollowsTheSave() throws Exception {
        Phone.waitForScreen(0);
        GameScreen.hintsOn = false;
        GameController.writeHintSetting();
        assertFalse("nothing stored without a save", GameController.hasSaveRecord());
        // Only after a save string exists does writing the hint setting add record 2.
        GameController.writeSaveString("1,0.1;1:0[0]0@0#0$0%0^0&0*0(0)0/0_0=0+0a0b0c0d0e0f0g0h0i0j0k0");
        GameController.writeHintSetting();
        GameScreen.hintsOn = true;
        // Reading the save also restores hintsOn from record 2, undoing the true set just before.
        assertEquals('1', (char) GameController.readSaveData()[0]);
        assertFalse("record 2 read back", GameScreen.hintsOn);
        RecordStore store = RecordStore.openRecordStore("MM", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void wrapBreaksAtSlashesAndWidth() {
        Phone.waitForScreen(0);
        assertArrayEquals(new String[] {"one two ", "three four ", "five six "},
                GameController.wrapText("one two three four/five six", 12));
        // A word wider than the limit stays whole on its own line, followed by an empty entry.
        assertArrayEquals(new String[] {"unbreakable", ""}, GameController.wrapText("unbreakable", 5));
    }
}
