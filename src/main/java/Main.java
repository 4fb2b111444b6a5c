/*
 * Starts the application: the constructor shows the canvas, and startApp launches a loader thread.
 * That thread ticks the canvas every 50 ms until its startup screens finish, then loads resource
 * chunk 0 and starts the game controller. The static started flag keeps later startApp calls, such
 * as those after a pause, from repeating this. run holds a simpler form of the same sequence for
 * the thread made in the constructor.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    static Thread loaderThread;
    static boolean started = false;
    static boolean ready = false;
    
    public Main() {
        // This thread is created but not started here; startLoader replaces it, because a thread
        // that was never started is not alive.
        loaderThread = new Thread(this);
        GameCanvas.show(Display.getDisplay(this));
    }

    private void startLoader() {
        // A new loader is made only when none is running.
        if (loaderThread == null || !loaderThread.isAlive()) {
            loaderThread = new Thread() {
                public final void run() {
                    try {
                        if (!started) {
                            while (!GameCanvas.loaded) {
                                GameCanvas.instance.tick();
                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException e) {}
                            }
                            // Makes paint overlay the background and progress bar while loading
                            // continues.
                            GameCanvas.ready = true;
                            // When ready is already set, chunk 0 is not loaded again and start
                            // runs directly.
                            if (!ready) {
                                GameController.loadResourceChunk(0);
                            }
                            // The controller starts only if ready is true at this point; otherwise
                            // started stays false and a later startApp tries again.
                            if (ready) {
                                GameController.start(Main.this);
                                started = true;
                            }
                        }
                        System.gc();
                    } catch (Exception e) {}
                }
            };
            loaderThread.start();
        }
    }
    
    public void startApp() {
        if (!started) {
            this.startLoader();
        }
    }
    
    /**
     * Leaving the screen during play switches the controller to screen 4, as hideNotify does.
     */
    public void pauseApp() {
        if (GameScreen.inPlay) {
            GameController.instance.setScreen(4);
        }
    }
    
    public void destroyApp(boolean unconditional) {}
    
    public final void run() {
        try {
            if (!started) {
                while (!GameCanvas.loaded) {
                    GameCanvas.instance.tick();
                    // An interrupt here leaves the loop through the outer catch, so nothing after
                    // it runs.
                    Thread.sleep(50L);
                }
                GameCanvas.ready = true;
                GameController.loadResourceChunk(0);
                GameController.start(this);
                started = true;
            }
            System.gc();
        } catch (Exception e) {}
    }
}
