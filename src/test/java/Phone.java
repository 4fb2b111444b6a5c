import static org.junit.Assert.fail;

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
        GameCanvas.instance.keyPressed(key);
        waitFor("key " + key + " to be taken", new Condition() {
            public boolean holds() {
                return GameCanvas.keyCode == NO_KEY;
            }
        });
        sleep(200);
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            sleep(20);
        }
        // Two frames more, so that a key pressed next is not cleared with the frame that was
        // still running.
        sleep(200);
    }

    static void waitForScreen(final int screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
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
}
