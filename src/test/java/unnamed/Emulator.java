package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * The tests' host: MicroEmulator headless with its record stores in memory, as the README starts
 * the game, once a test JVM.
 */
final class Emulator {

    private static boolean started;

    private Emulator() {
    }

    /**
     * Starts the emulator with the given MIDlet arguments; without any, no MIDlet is started and
     * the tests use the emulator's device and record stores alone.
     */
    static synchronized void start(String[] midletArgs) {
        if (started) {
            return;
        }
        String[] args = new String[midletArgs.length + 2];
        args[0] = "--rms";
        args[1] = "memory";
        System.arraycopy(midletArgs, 0, args, 2, midletArgs.length);
        Headless.main(args);
        started = true;
    }

    /**
     * The emulator's device with a GameMIDlet that GameCanvas reads its resources through.
     */
    static synchronized void device() {
        start(new String[0]);
        if (GameCanvas.midlet == null) {
            GameCanvas.midlet = new GameMIDlet();
        }
    }

    /**
     * A GameCanvas for the key callbacks. Its constructor is not run: that one loads the whole
     * game and starts its loop.
     */
    static GameCanvas canvas() throws Exception {
        return (GameCanvas) allocate(GameCanvas.class);
    }

    /** An instance of a game class whose constructor is not run, such as a GameScreen. */
    static Object allocate(Class type) throws Exception {
        device();
        Class unsafe = Class.forName("sun.misc.Unsafe");
        Field field = unsafe.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return unsafe.getMethod("allocateInstance", new Class[] {Class.class})
                .invoke(field.get(null), new Object[] {type});
    }
}
