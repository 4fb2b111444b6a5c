import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 1: the MIDlet starts through its splash screens and the loading bar to the language menu.
 */
@RunWith(OnPhone.class)
public class StartTest {
    @Test
    public void splashAndLoadingEndInTheLanguageMenu() {
        Phone.waitForScreen(0);
        assertTrue("the splash sequence ended", GameCanvas.loaded);
        assertEquals("chunk 0 loaded", 1, GameController.loadedChunks);
        assertEquals('n', GameController.cAppState);
        // \347 is ç as an octal escape; the label must match character for character.
        assertEquals("Fran\347ais", GameController.menuLabels[0][2]);
        // Chunk 0 holds every image the menus draw, up to the hero standing image 111.
        assertEquals(12, GameController.getImage(111).getHeight() / 2);
        // A chunk of fewer than five entries (test data data9.dat, three entries) loads too, with
        // the loading bar drawn as when play loads chunk 1.
        GameCanvas.ready = true;
        // ready is set only around this load so the loading bar is drawn, then cleared again.
        GameController.loadResourceChunk(9);
        GameCanvas.ready = false;
        assertEquals(2, GameController.loadedChunks);
    }
}
