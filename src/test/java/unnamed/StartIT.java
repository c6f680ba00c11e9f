/*
 * Runs the built MIDlet jar inside the emulator and uses the log to find which MIDlet closed. It
 * then checks which loader that MIDlet came from, that no canvas was made, and that the close came
 * from inside GameScreen's constructor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the built MIDlet jar in MicroEmulator as the README's start command does. The protected
 * bank /_bb is not in the project, so the splash must close the MIDlet before a GameCanvas exists.
 */
public class StartIT {

    private MIDlet destroyed;
    private StackTraceElement[] destroyedFrom;

    @Test
    public void splashClosesTheMIDletWithoutTheBank() throws Exception {
        // Only the first notifyDestroyed event is kept. The stack captured inside append records
        // the calls that led to it.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if ("notifyDestroyed".equals(event.getMessage()) && destroyed == null) {
                    destroyed = MIDletBridge.getMIDletContext().getMIDlet();
                    destroyedFrom = new Throwable().getStackTrace();
                }
            }
        });
        // Emulator.start does nothing if the emulator has already started in this JVM, so no
        // earlier test in the same JVM may have started it.
        Emulator.start(new String[] {"--appclasspath", System.getProperty("midlet.jar"), "unnamed.GameMIDlet"});

        assertNotNull("the MIDlet was not closed", destroyed);
        Class game = destroyed.getClass();
        assertEquals("unnamed.GameMIDlet", game.getName());
        assertNotSame("loaded from the JVM's class path", getClass().getClassLoader(), game.getClassLoader());
        // The class comes from another loader, so its static field is read through reflection.
        Field canvas = game.getDeclaredField("gameCanvas");
        canvas.setAccessible(true);
        assertNull("a GameCanvas exists", canvas.get(null));
        // The test passes once a frame of GameScreen's constructor is found.
        for (int i = 0; i < destroyedFrom.length; i++) {
            if (destroyedFrom[i].getClassName().equals("unnamed.GameScreen")
                    && destroyedFrom[i].getMethodName().equals("<init>")) {
                return;
            }
        }
        fail("closed elsewhere than in the splash");
    }
}
