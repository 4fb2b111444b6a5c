import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 2: picking a language on screen 0 loads that language's file (1.txt to 5.txt) into the
 * menus, the game texts, the messages and the dialogue.
 */
@RunWith(OnPhone.class)
public class LanguageTest {
    @Test
    public void eachLanguageFillsTheMenusWithItsOwnText() {
        Phone.waitForScreen(0);
        Phone.choose(4);
        Phone.waitForScreen(9);
        assertEquals(4, GameController.iScreenTypeIndex);
        assertEquals("Neues Spiel", GameController.menuLabels[1][2]);
        assertEquals("Mit Ton", GameController.menuLabels[9][2]);
        assertEquals(":", GameScreen.separator);

        String[] newGame = {"New game", "Nouvelle partie", "Nuova partita", "Neues Spiel", "Nueva partida"};
        // Octal escapes hold the accented letters, so the source stays ASCII.
        String[] thanks = {"Thank you for playing!", "Merci d'avoir jou\351 !", "Grazie per aver giocato!",
                "Danke f\374rs Spielen!", "\241Gracias por jugar!"};
        for (int language = 1; language <= 5; language++) {
            // Setting the index and calling loadTexts loads each file without going through the
            // menus.
            GameController.iScreenTypeIndex = language;
            String[] labels = GameController.gameScreen.loadTexts();
            assertEquals(newGame[language - 1], labels[2]);
            // The last record of each part lands in its place: texts, messages, dialogue,
            // result lines and hints.
            assertNotNull(GameController.gameScreen.texts[96]);
            // In every language, message 8 is the same text as label 14.
            assertEquals(labels[14], GameController.vTextMessages[8]);
            assertNotNull(GameController.gameScreen.levelNames[59]);
            assertNotNull(GameController.gameScreen.menuTexts[63]);
            assertEquals(thanks[language - 1], GameController.gameScreen.hintTexts[5]);
        }
        // Only the French file carries credits lines, from vTextCredits[3] on.
        assertEquals("Version fran\347aise.", GameController.vTextCredits[4]);
        assertEquals("", GameController.vTextCredits[54]);
    }
}
