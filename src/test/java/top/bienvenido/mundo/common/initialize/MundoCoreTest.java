/*
 * Tests the core's initialisation in-process under Robolectric. Here preparation writes an engine
 * file into the app's files directory, and the licence server refuses every key. Each test resets
 * the core's static state and then steers it through preparation, key checks, timeouts and
 * retries. Advancing the main looper's clock fires the core's delayed work. resetCore and
 * awaitPreparation are shared with the activity tests.
 */
package top.bienvenido.mundo.common.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MundoCoreTest {
    public static String bootstrapMark;

    /**
     * The core's state is process-wide and Robolectric keeps it from one test to the next.
     */
    public static void resetCore() {
        MundoCore.initStarted = false;
        MundoCore.appContext = null;
        MundoCore.appKey = "";
        MundoCore.hasAppKey = false;
        MundoCore.bootstrapDone = false;
        MundoCore.preparing = false;
        MundoCore.engineReady = false;
        MundoCore.callbacksReleased = false;
        MundoCore.initError = null;
        MundoCore.generation++;
        MundoCore.pendingListeners.clear();
        MundoCore.engineListeners.clear();
        StartupOverlay.instance = null;
    }

    /**
     * Waits for the preparation thread, then runs what it handed to the main looper.
     */
    public static void awaitPreparation() throws InterruptedException {
        // Finds the thread by name among all live threads and waits at most 5 s for it. When none
        // is running, only the looper is drained.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MundoCorePreparation")) thread.join(5_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        resetCore();
        bootstrapMark = null;
    }

    @Test
    public void missingKeyEndsInLicenceFailure() throws Exception {
        MundoCore.initialize(app);
        awaitPreparation();
        // Preparation alone makes the engine ready and writes its file, and the missing key has
        // not caused a failure yet.
        assertTrue(MundoCore.engineReady);
        assertTrue(MNative.engineFile(app).isFile());
        assertNull(MundoCore.initError);

        // Only after 15 s of looper time does the missing key become the recorded failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(MundoCore.initError instanceof SecurityException);
        assertEquals("SDK license key is missing.", MundoCore.initError.getMessage());
        // awaitInitialization surfaces that failure as the cause of an IllegalStateException.
        IllegalStateException failure = assertThrows(IllegalStateException.class, MundoCore::awaitInitialization);
        assertEquals(MundoCore.initError, failure.getCause());
    }

    @Test
    public void givenKeyIsRefusedAfterBootstrap() throws Exception {
        MundoCore.initialize(app);
        awaitPreparation();
        // Queues a listener whose call writes "ran" into the static bootstrapMark, so the test can
        // see that the bootstrap runs pending listeners.
        MundoCore.pendingListeners.add(new NativeCall(
                NativeState.WRITE, null, MundoCoreTest.class, new Object[] { "bootstrapMark", "ran" }));

        // The key is stored trimmed, and applying it runs the bootstrap on the main looper.
        MundoCore.applyAppKey("  some-key  ");
        assertEquals("some-key", MundoCore.appKey);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ran", bootstrapMark);
        assertTrue(MundoCore.bootstrapDone);
        // The licence server refuses every key, so its refusal becomes the error and the callbacks
        // stay held back.
        assertTrue(MundoCore.initError instanceof SecurityException);
        assertEquals("The license server refused this SDK license key.", MundoCore.initError.getMessage());
        assertFalse(MundoCore.callbacksReleased);
        // The missing-key rejection queued before the key came drops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("The license server refused this SDK license key.", MundoCore.initError.getMessage());
    }

    @Test
    public void preparedEngineIsTakenFromCache() throws Exception {
        // A file left by an earlier preparation makes initialize ready at once on this thread,
        // without starting a preparation.
        MNative.prepareEngine(app);
        MundoCore.initialize(app);
        assertTrue(MundoCore.engineReady);
        assertFalse(MundoCore.preparing);
    }

    @Test
    public void stalledPreparationTimesOutAndRetryRecovers() throws Exception {
        // Holding MNative's lock stalls preparation, so four minutes of looper time reach the
        // core's timeout while the engine is still not ready.
        synchronized (MNative.class) {
            MundoCore.initialize(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            assertEquals("Core initialization timed out.", MundoCore.initError.getMessage());
        }
        // Once the lock is released, preparation still completes. retry then clears the timeout
        // error, and 15 s later the key check fails on the missing key.
        awaitPreparation();
        assertTrue(MundoCore.engineReady);
        MundoCore.retry();
        assertNull(MundoCore.initError);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("SDK license key is missing.", MundoCore.initError.getMessage());
    }

    @Test
    public void keyAfterFailedPreparationKeepsTheFailureForRetry() throws Exception {
        File engine = MNative.engineFile(app);
        // A directory at the engine path makes preparation fail.
        assertTrue(engine.mkdirs());
        MundoCore.initialize(app);
        awaitPreparation();
        Throwable failure = MundoCore.initError;
        // A key that arrives after the failure leaves that failure in place, so a retry is still
        // needed.
        MundoCore.applyAppKey("some-key");
        assertEquals(failure, MundoCore.initError);

        assertTrue(engine.delete());
        MundoCore.retry();
        awaitPreparation();
        // After the retry the engine prepares and the given key reaches the licence server, whose
        // refusal is now the error.
        assertEquals("The license server refused this SDK license key.", MundoCore.initError.getMessage());
    }

    @Test
    public void retryWithoutFailureDoesNothing() {
        MundoCore.initialize(app);
        long generation = MundoCore.generation;
        // When nothing has failed, retry restarts nothing, which shows as an unchanged generation.
        MundoCore.retry();
        assertEquals(generation, MundoCore.generation);
    }
}
