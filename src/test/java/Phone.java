import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

/**
 * What a player does with the phone: presses keys and watches the screen. Runs in the MIDlet's
 * class loader (see OnPhone), beside the game's own frame loop.
 */
final class Phone {
    /**
     * The key code the game stores when no key is held.
     */
    static final int NO_KEY = 16764142;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Presses a key as MicroEmulator's window does, and waits until the frame loop has taken it.
     */
    static void press(int key) {
        // Calls the canvas directly. The frame loop resets keyCode to NO_KEY once it has taken the
        // key.
        GameCanvas.instance.keyPressed(key);
        waitFor("key " + key + " to be taken", new Condition() {
            public boolean holds() {
                return GameCanvas.keyCode == NO_KEY;
            }
        });
        // This comes on top of waitFor's own 200 ms, so each press takes at least about 400 ms.
        sleep(200);
    }

    static void waitFor(String what, Condition condition) {
        // Twenty seconds by default. fail throws and ends the test.
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            // Polls every 20 ms.
            sleep(20);
        }
        // Two frames more, so that a key pressed next is not cleared with the frame that was
        // still running.
        sleep(200);
    }

    static void waitForScreen(final int screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                // instance is null while starting or after exit, so it is checked first.
                return GameController.instance != null && GameController.appScr == screen;
            }
        });
    }

    /**
     * Moves the cursor of the menu shown to the entry that runs the command, then selects it.
     */
    static void choose(int command) {
        int[] commands = GameController.menuCommands[GameController.appScr];
        int index = 0;
        // A command not in the shown menu runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        while (commands[index] != command) {
            index++;
        }
        while (GameController.instance.iMenuCursor != index) {
            press(DOWN);
        }
        press(SELECT);
    }

    /**
     * From the start: the language menu, then English and sound off, to the main menu.
     */
    static void toMainMenu() {
        waitForScreen(0);
        choose(1);
        waitForScreen(9);
        choose(77100);
        waitForScreen(1);
    }

    /**
     * From the main menu: New game, overwriting a save when asked, Easy, then the hero; waits
     * until play has started.
     */
    static void startNewGame(int heroCommand) {
        choose(1100);
        // choose has already waited out its press, so the overwrite question is showing by now if
        // it comes.
        if (GameController.appScr == 8) {
            choose(3900);
        }
        waitForScreen(3);
        choose(11);
        waitForScreen(10);
        choose(heroCommand);
        toPlay();
    }

    /**
     * From the main menu: Continue at a level saved the way a cleared level saves it, as the game
     * finds it after a restart (see loadState).
     */
    static void continueAt(int level) {
        // Sets nextLevel as well, so Continue starts there without a restart.
        GameController.writeSaveString(GameController.buildSaveString(level, 0, 1, 1,
                GameController.gameScreen.highScores, 0, 0, 0, 0, 0, new int[12]));
        GameController.gameScreen.nextLevel = level;
        choose(1050);
        toPlay();
    }

    /**
     * Presses 5 through the level card, the dialogue and the briefing until the round runs.
     */
    static void toPlay() {
        waitFor("the game", new Condition() {
            public boolean holds() {
                return GameController.cAppState == 'p' && GameController.appScr == -1;
            }
        });
        // SELECT is pressed until play runs, however many level cards, dialogue lines and briefing
        // pages come first.
        while (!GameScreen.inPlay) {
            press(SELECT);
        }
    }

    /**
     * Winds the round clock on to zero.
     */
    static void timeUp() {
        // timeLimit counts in seconds here. With 90, startTime moves 91000 ms back. The long
        // literal keeps the product in long.
        GameScreen.startTime = System.currentTimeMillis() - (GameScreen.timeLimit + 1) * 1000L;
    }

    static void waitForPrompt(final int state) {
        waitFor("prompt " + state, new Condition() {
            public boolean holds() {
                // Waits up to 60 seconds, longer than the default.
                return GameScreen.inPlay && GameScreen.roundEnded && GameScreen.state == state;
            }
        }, 60000);
    }

    /**
     * Presses the key, a little slower than the game's 5-frame guard on the result screens, until
     * the condition holds.
     */
    static void pressUntil(int key, String what, Condition condition) {
        // At most 30 presses, 400 ms apart after each, then a final wait of one second.
        for (int i = 0; i < 30 && !condition.holds(); i++) {
            press(key);
            sleep(400);
        }
        waitFor(what, condition, 1000);
    }

    /**
     * The screen as the phone shows it now, drawn by the game into an image of its own.
     */
    static int[] screen() {
        // 176 by 220 is the screen size the game draws to. getRGB reads with a row stride of 176.
        Image image = Image.createImage(176, 220);
        GameController.instance.render(image.getGraphics());
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    /**
     * From play: the pause menu, "main menu", and yes.
     */
    static void quitToMainMenu() {
        press(RIGHT_SOFT);
        waitForScreen(4);
        // 6 opens the quit question on screen 6, and 5000 answers yes.
        choose(6);
        waitForScreen(6);
        choose(5000);
        waitForScreen(1);
    }

    /**
     * From the main menu: opens the list page (high scores, help or credits) of the command.
     */
    static void openList(int command) {
        choose(command);
        waitFor("the list page", new Condition() {
            public boolean holds() {
                return GameController.cAppState == 't';
            }
        });
    }
}
