import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class on the phone: MicroEmulator's Headless launcher opens the MIDlet from its JAD
 * (no window, memory record store), and the test class is loaded by the MIDlet's own class loader,
 * so that it sees the running game's classes. Surefire gives each test class a JVM of its own.
 */
public final class OnPhone extends BlockJUnit4ClassRunner {
    private static MIDlet midlet;

    public OnPhone(Class<?> test) throws InitializationError, ClassNotFoundException {
        // boot runs first, so the test class is loaded through the running MIDlet's loader and
        // sees its classes.
        super(boot().getClass().getClassLoader().loadClass(test.getName()));
    }

    /**
     * Synchronized so that two runners in one JVM never launch the MIDlet twice.
     */
    private static synchronized MIDlet boot() {
        if (midlet == null) {
            // The delegating loader with the test classes on its path lets the MIDlet's loader
            // find them.
            Headless.main(new String[] {"--appclassloader", "delegating", "--appclasspath",
                    System.getProperty("test.classes"), System.getProperty("jad")});
            // Headless.main may return before the MIDlet is up, so started polls for it.
            midlet = started(null);
        }
        return midlet;
    }

    /**
     * Starts the MIDlet again, as the phone does after it was closed: a new class loader, so a new
     * game, with the same record store. Returns the new MIDlet.
     */
    public static MIDlet restart() throws Exception {
        // Common keeps its instance in a private field, read here by reflection.
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        // Passing the old MIDlet makes the poll wait for a new one, not the one already running.
        return started(midlet);
    }

    private static MIDlet started(MIDlet old) {
        // 100 tries at 100 ms each: about 10 seconds before giving up.
        for (int i = 0; i < 100; i++) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current != null && current != old) {
                // The MIDlet's loader defines its own copy of every class it can read, so JUnit's
                // annotations and this runner must come from the runner's side.
                Class<?>[] shared = {Test.class, RunWith.class, Before.class, After.class, OnPhone.class};
                for (int k = 0; k < shared.length; k++) {
                    ((MIDletClassLoader) current.getClass().getClassLoader()).disableClassPreporcessing(shared[k]);
                }
                return current;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("the MIDlet did not start");
    }
}
