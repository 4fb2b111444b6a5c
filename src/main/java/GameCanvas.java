/*
 * Runs the startup display and then the game's drawing on one full-screen canvas. show creates a
 * single shared instance, and an outside loop calls tick, which records the clock, loads the music
 * once the first splash image has had its turn, and repaints synchronously. paint draws everything
 * into a 176x220 back buffer. Before loading finishes it steps through two splash images and a
 * loading screen; after that it hands the buffer to the game controller, then copies the buffer to
 * the screen and overlays the caption. keyPressed normalises key presses into the shared keyCode
 * field.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public static GameCanvas instance = null;
    public static boolean loaded = false;
    /**
     * Set by the loader once the startup screens are done; together with loaded it makes paint
     * draw the background and progress bar over each frame.
     */
    public static boolean ready = false;
    public static boolean repaintNeeded = true;
    public static boolean musicStarted = false;
    public static int keyCode;
    public static int keyPending;
    private long splashStart;
    private long phaseStart = 0L;
    public static Image splashImage;
    public static Image loadingImage;
    /**
     * Splash state: 0 shows the image from /a0.png, 1 is a one-frame step that restarts the timer,
     * and 2 shows the image from /a1.png until drawLoading runs.
     */
    private int phase = 0;
    public static int frameIndex = 0;
    int idleCount = 0;
    public final int mode;
    public static String caption = "";
    private static long clock;
    /**
     * Fixed 176x220 off-screen image; every drawing routine here assumes this size.
     */
    public static Image backBuffer = Image.createImage(176, 220);
    private static String logText = null;
    public static Image[] frameImages = new Image[4];
    
    /**
     * One catch covers all six loads, so if one load throws, that image and every later one stay
     * null.
     */
    private GameCanvas() {
        this.mode = 0;
        try {
            splashImage = Image.createImage("/a1.png");
            loadingImage = Image.createImage("/a0.png");
            frameImages[0] = Image.createImage("/a2.png");
            frameImages[1] = Image.createImage("/a3.png");
            frameImages[2] = Image.createImage("/a4.png");
            frameImages[3] = Image.createImage("/a5.png");
        } catch (Exception ignored) {}
    }
    
    /**
     * loaded is cleared so paint takes the startup path; the canvas is built once and reused on
     * later calls.
     */
    public static void show(Display display) {
        loaded = false;
        if (instance == null) {
            instance = new GameCanvas();
        }
        ((Canvas) instance).setFullScreenMode(true);
        display.setCurrent(instance);
    }
    
    /**
     * Losing the screen during play switches the controller to screen 4, the same call pauseApp
     * makes.
     */
    public final void hideNotify() {
        if (GameScreen.inPlay) {
            GameController.instance.setScreen(4);
        }
    }
    
    public final void showNotify() {}
    
    public static void drawBackground(Graphics graphics) {
        int dims = frameImages[3].getWidth();
        // Tiles are centred on i, so the loop runs one tile past the width to cover both edges;
        // for a 40-pixel tile, i = 0, 40, ..., 200 draws six tiles.
        for (int i = 0; i < 176 + dims; i += dims) {
            graphics.drawImage(frameImages[3], i, 110, 3);
        }
        // Subtraction binds before the shift, so this is (176 - width) / 2; a 100-pixel image
        // lands at x 38.
        graphics.drawImage(frameImages[0], 176 - frameImages[0].getWidth() >> 1, 0, 20);
        graphics.drawImage(frameImages[2],
                176 - frameImages[2].getWidth() >> 1, 220 - frameImages[2].getHeight(), 20);
    }
    
    /**
     * The first call drops both splash images, asks for garbage collection and pauses a second
     * before drawing. Setting loaded ends the startup path in paint.
     */
    private void drawLoading(Graphics graphics) {
        if (loadingImage != null && splashImage != null) {
            loadingImage = null;
            splashImage = null;
            System.gc();
            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {}
        }
        drawBackground(graphics);
        loaded = true;
        this.splashStart = clock;
    }
    
    private static void drawSplash(Graphics graphics, Image image) {
        // Fills the whole buffer with one colour and centres the image with anchor 3 (HCENTER |
        // VCENTER).
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(image, 88, 110, 3);
    }
    
    public static void drawProgress(Graphics g) {
        // Scales loading 0..7 onto a 152-pixel bar; for example, progress 3 gives 3*152/7 =
        // 65 pixels. Multiplying before dividing keeps the precision.
        int width = GameController.loading * 152 / 7;
        g.setColor(10597831);
        g.fillRect(11, 195, width, 5);
        g.setColor(14740991);
        g.fillRect(11, 196, width, 1);
        g.setColor(13426150);
        g.fillRect(11, 197, width, 1);
        g.setColor(8167105);
        g.fillRect(11, 199, width, 1);
        // The two outlines always frame the full 152-pixel length, so the unfilled part of the bar
        // stays visible.
        g.setColor(0);
        g.drawRect(11, 195, 153, 6);
        g.setColor(15658734);
        g.drawRect(11, 195, 152, 5);
    }
    
    public void paint(Graphics graphics) {
        long frameTime = -System.currentTimeMillis();
        Graphics buffer = backBuffer.getGraphics();
        buffer.setClip(0, 0, 176, 220);
        if (!loaded) {
            // Trace: the image from /a0.png shows until 3 seconds pass in phase 0. Phase then
            // becomes 1, the next frame restarts the timer and sets phase 2, and after 2 more
            // seconds drawLoading runs.
            if (phaseStart == 0L || phase == 1) {
                phaseStart = clock;
                if (phase == 1) {
                    phase = 2;
                }
            }
            if (clock > phaseStart + 2000L && phase == 2) {
                drawLoading(buffer);
            } else if (clock > phaseStart + 3000L && phase == 0 || phase == 2) {
                drawSplash(buffer, splashImage);
                if (phase == 0) {
                    phase = 1;
                }
            } else {
                drawSplash(buffer, loadingImage);
            }
        } else if (GameController.instance != null) {
            GameController.instance.render(buffer);
        }
        if (loaded && ready) {
            drawBackground(buffer);
            drawProgress(buffer);
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        repaintNeeded = true;
        graphics.setColor(0);
        // The caption goes straight to the screen, not the buffer, drawn twice one pixel apart to
        // give a shadow.
        graphics.drawString(caption, 3, 111, 20);
        graphics.setColor(16777215);
        graphics.drawString(caption, 2, 110, 20);
    }
    
    public final synchronized void tick() {
        clock = System.currentTimeMillis();
        // phase > 0 only after the first image has shown for 3 seconds, so the nine tracks load
        // once, and only from then on.
        if (!musicStarted && phase > 0) {
            for (int i = 0; i <= 8; ++i) {
                loadMusic(i);
            }
            musicStarted = true;
        }
        ((Canvas) instance).repaint();
        ((Canvas) instance).serviceRepaints();
    }
    
    // Directional and fire keys are mapped onto the numeric keypad codes.
    protected void keyPressed(int key) {
        keyCode = key;
        switch (key) {
            case -7:
                keyCode = -7;
                break;
            case -6:
                keyCode = -6;
                break;
            case -5:
                keyCode = 53;
                break;
            case -4:
                keyCode = 54;
                break;
            case -3:
                keyCode = 52;
                break;
            case -2:
                keyCode = 56;
                break;
            case -1:
                keyCode = 50;
        }
        // Any key press clears keyPending.
        keyPending = 0;
    }
    
    protected final void keyReleased(int key) {}

    public void resetKeys() {
        keyCode = 16764142;
        keyPending = 0;
    }

    /**
     * Names without a leading slash resolve relative to this class's package. An index outside
     * 0..8 passes a null stream on, and any exception is dropped.
     */
    private final void loadMusic(int index) {
        try {
            InputStream stream = null;
            if (index == 0) {
                stream = this.getClass().getResourceAsStream("m0.mid");
            } else if (index == 1) {
                stream = this.getClass().getResourceAsStream("m1.mid");
            } else if (index == 2) {
                stream = this.getClass().getResourceAsStream("m2.mid");
            } else if (index == 3) {
                stream = this.getClass().getResourceAsStream("m3.mid");
            } else if (index == 4) {
                stream = this.getClass().getResourceAsStream("m4.mid");
            } else if (index == 5) {
                stream = this.getClass().getResourceAsStream("m5.mid");
            } else if (index == 6) {
                stream = this.getClass().getResourceAsStream("m6.mid");
            } else if (index == 7) {
                stream = this.getClass().getResourceAsStream("m7.mid");
            } else if (index == 8) {
                stream = this.getClass().getResourceAsStream("m8.mid");
            }
            GameScreen.loadMusic(index, stream);
        } catch (Exception ignored) {}
    }
}
