/*
 * Drives one-time startup of a native engine and its license activation, then releases callers
 * waiting on it. initialize records the context and key and arms a deadline, then either uses a
 * cached engine or prepares one on a background thread. postStartup then activates with the key or
 * arms a delayed missing-key rejection, and activate polls on the main thread until the engine
 * reports ready and hands off to a startup thread. releaseWaiters, given the current generation,
 * runs the engine listeners and wakes awaitInitialization. Shared state lives in static fields
 * guarded by LOCK, and a generation counter, bumped on each start, activation, retry and failure,
 * lets stale delayed callbacks recognise themselves and return.
 */
package top.bienvenido.mundo.common.initialize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

import net_62v.external.MetaActivationManager;
import net_62v.external.MetaCore;
import net_62v.external.MetaPackageManager;

public abstract class MundoCore {

    /**
     * Both overall budgets are four minutes (240,000 ms); initialize and retry each also post a
     * delayed runnable at the same delay as the deadline they set.
     */
    private static final long PREPARATION_TIMEOUT_MILLIS = 4 * 60_000L;
    private static final long RETRY_TIMEOUT_MILLIS = 4 * 60_000L;
    /**
     * Deadline granted after applyAppKey on a prepared engine, replacing whatever remained of the
     * earlier budget.
     */
    private static final long KEY_GRACE_MILLIS = 30_000L;
    private static final long MISSING_KEY_DELAY_MILLIS = 15_000L;
    /**
     * With a 100 ms poll and a 15 s limit, pollEngineReady checks readiness about 150 times before
     * giving up.
     */
    private static final long ENGINE_READY_POLL_MILLIS = 100L;
    private static final long ENGINE_READY_TIMEOUT_MILLIS = 15_000L;

    /**
     * Guards generation, deadline, both listener lists and the error and release transitions;
     * awaitInitialization waits on it, and recordFailure and releaseWaiters notify it.
     */
    public static final Object LOCK = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to TRUE only while activate or startEngine runs on the calling thread, and removed in
     * finally so the thread never keeps it afterwards.
     */
    public static final ThreadLocal<Boolean> invokingFlag = new ThreadLocal<>();
    /**
     * pendingListeners run during the first bootstrap in activate; engineListeners run in
     * releaseWaiters and are dropped on failure.
     */
    public static final ArrayList<NativeCall> pendingListeners = new ArrayList<>();
    public static final ArrayList<NativeCall> engineListeners = new ArrayList<>();

    public static Context appContext;
    public static String packageName;

    public static String appKey = "";
    public static boolean hasAppKey;
    public static volatile boolean bootstrapDone;
    public static volatile boolean initStarted;

    public static volatile boolean preparing;
    public static volatile boolean engineReady;
    public static volatile boolean callbacksReleased;
    public static volatile Throwable initError;

    /**
     * Incremented under LOCK; delayed callbacks capture it and return if it has moved on.
     */
    public static long generation;
    public static long deadline;

    // Blocks until the engine listeners were released, initialization failed or the deadline passed.
    public static void awaitInitialization() {
        synchronized (LOCK) {
            while (!callbacksReleased && initError == null) {
                // Remaining time is recomputed on each pass, so a spurious wakeup only shortens
                // the next wait; e.g. with the deadline 240,000 ms after start and a wakeup at
                // 100,000 ms, the next wait is at most 140,000 ms.
                long remaining = deadline - SystemClock.elapsedRealtime();
                // Calling before initialize fails at once instead of blocking.
                if (!initStarted || remaining <= 0L) {
                    throw new IllegalStateException("Core initialization has not completed.");
                }
                try {
                    LOCK.wait(remaining);
                } catch (InterruptedException exception) {
                    // Restores the interrupt status before converting to an unchecked exception.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Core initialization interrupted.", exception);
                }
            }
            if (initError != null) {
                throw new IllegalStateException("Core initialization failed.", initError);
            }
        }
    }

    public static void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("Context is required");

        synchronized (LOCK) {
            // Repeat calls only try the overlay registration, which itself returns once an
            // instance exists.
            if (initStarted) {
                StartupOverlay.registerIfMainProcess(context, packageName);
                return;
            }

            Context applicationContext = context.getApplicationContext();
            appContext = applicationContext != null ? applicationContext : context;
            packageName = context.getPackageName();
            // A key already supplied through applyAppKey is not overwritten by the manifest one.
            if (!hasAppKey) {
                appKey = readAppKey(context);
                hasAppKey = !appKey.isEmpty();
            }
            initStarted = true;
            deadline = SystemClock.elapsedRealtime() + PREPARATION_TIMEOUT_MILLIS;
            generation++;
        }

        StartupOverlay.registerIfMainProcess(context, packageName);
        mainHandler.postDelayed(
                new CodeRunnable(0),
                PREPARATION_TIMEOUT_MILLIS
        );

        // Any failure here, including one from the cached path, is recorded rather than thrown;
        // awaitInitialization then reports it to waiters.
        try {
            if (MNative.prepareCachedEngine(context)) {
                engineReady = true;
                postStartup();
            } else {
                startPreparation();
            }
        } catch (Throwable throwable) {
            recordFailure(throwable);
        }
    }

    // Fails the pending initialization once its deadline has passed.
    public static void checkTimeout() {
        if (initStarted && !callbacksReleased && initError == null
                && SystemClock.elapsedRealtime() >= deadline) {
            recordFailure(new IllegalStateException("Core initialization timed out."));
        }
    }

    public static void startPreparation() {
        // preparing stays set afterwards and is what lets the overlay show its spinner until
        // engineReady.
        preparing = true;
        StartupOverlay.scheduleRefresh();
        new Thread(new CodeRunnable(2), "MundoCorePreparation").start();
    }

    public static void prepareEngine() {
        try {
            MNative.prepareEngine(appContext);
            engineReady = true;
            StartupOverlay.scheduleRefresh();
            mainHandler.post(new CodeRunnable(4));
        } catch (Throwable throwable) {
            // The failure is recorded from the main thread via the handler.
            mainHandler.post(() -> reportFailure(throwable));
        }
    }

    public static void postStartup() {
        // The rest always runs on the main thread; background callers re-post and return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new CodeRunnable(5));
            return;
        }
        if (initError != null) return;

        StartupOverlay.scheduleRefresh();
        if (hasAppKey) activate();
        else {
            // The captured generation lets the delayed missing-key check be ignored if a key
            // arrives and activation bumps the generation within 15 s.
            long retryGeneration = generation;
            mainHandler.postDelayed(
                    new LongCodeRunnable(retryGeneration, 3),
                    MISSING_KEY_DELAY_MILLIS
            );
            StartupOverlay.scheduleRefresh();
        }
    }

    public static void activate() {
        invokingFlag.set(Boolean.TRUE);
        try {
            MNative.ioctl(62426, appKey);
            // The bootstrap and pendingListeners run until one activation gets past them; later
            // activations, such as after retry or a new key, go straight to the license step.
            if (!bootstrapDone) {
                NativeEngine.__mundoInvoke(
                        66,
                        null,
                        MetaCore.class,
                        new Object[]{appContext}
                );
                ArrayList<NativeCall> listeners;
                synchronized (LOCK) {
                    // Copied under LOCK, then invoked outside it, so listeners can take LOCK
                    // themselves. They leave the queue only once all ran.
                    listeners = new ArrayList<>(pendingListeners);
                }
                for (NativeCall listener : listeners) listener.invoke();
                synchronized (LOCK) {
                    // Removing only the copied entries keeps any listener added while the copies
                    // ran.
                    pendingListeners.removeAll(listeners);
                }
                bootstrapDone = true;
            }
            NativeEngine.__mundoInvoke(
                    10,
                    null,
                    MetaActivationManager.class,
                    new Object[]{appKey}
            );
            long waitGeneration;
            synchronized (LOCK) {
                // The new generation cancels older polls and pending missing-key rejections.
                waitGeneration = ++generation;
            }
            long pollDeadline = SystemClock.elapsedRealtime()
                    + ENGINE_READY_TIMEOUT_MILLIS;
            pollEngineReady(waitGeneration, pollDeadline);
        } catch (Throwable throwable) {
            recordFailure(throwable);
        } finally {
            invokingFlag.remove();
        }
    }

    public static void pollEngineReady(
            long waitGeneration,
            long pollDeadline
    ) {
        // A newer activation, retry or failure ends this poll chain.
        if (waitGeneration != generation || initError != null) return;

        try {
            if ("true".equals(MNative.ioctl(62427, null))) {
                new Thread(
                        new LongCodeRunnable(waitGeneration, 2),
                        "MundoCoreStartup"
                ).start();
                return;
            }

            // An explicit denial or the 15 s limit ends polling with a SecurityException carrying
            // the text returned by the native query.
            if ("denied".equals(MNative.ioctl(62435, null))
                    || SystemClock.elapsedRealtime() >= pollDeadline) {
                recordFailure(
                        new SecurityException(
                                String.valueOf(MNative.ioctl(62432, null))
                        )
                );
                return;
            }

            // Otherwise checks again 100 ms later on the main thread with the same generation and
            // deadline.
            mainHandler.postDelayed(
                    () -> pollEngineReady(waitGeneration, pollDeadline),
                    ENGINE_READY_POLL_MILLIS
            );
        } catch (Throwable throwable) {
            recordFailure(throwable);
        }
    }

    public static void startEngine(long startupGeneration) {
        invokingFlag.set(Boolean.TRUE);
        try {
            NativeEngine.__mundoInvoke(
                    108,
                    null,
                    MetaPackageManager.class,
                    new Object[0]
            );
            // Success and failure both return to the main thread; a failure is recorded only if no
            // newer generation exists.
            mainHandler.post(new LongCodeRunnable(startupGeneration, 1));
        } catch (Throwable throwable) {
            mainHandler.post(() -> failIfCurrent(startupGeneration, throwable));
        } finally {
            invokingFlag.remove();
        }
    }

    public static void rejectMissingKey(long retryGeneration) {
        // Skipped if a newer generation started, bootstrap already completed or a failure is
        // already recorded.
        if (retryGeneration != generation || bootstrapDone || initError != null) return;
        MNative.ioctl(62426, "");
        recordFailure(new SecurityException("SDK license key is missing."));
    }

    public static void releaseWaiters(long startupGeneration) {
        if (startupGeneration != generation || initError != null) return;
        // Readiness is checked again here, so a lost ready state ends in failure rather than
        // releasing waiters.
        if (!"true".equals(MNative.ioctl(62427, null))) {
            recordFailure(
                    new SecurityException(
                            String.valueOf(MNative.ioctl(62432, null))
                    )
            );
            return;
        }

        ArrayList<NativeCall> listeners;
        synchronized (LOCK) {
            // Setting the flag and notifying under LOCK lets awaitInitialization return; clearing
            // the list means each listener runs at most once.
            callbacksReleased = true;
            listeners = new ArrayList<>(engineListeners);
            engineListeners.clear();
            LOCK.notifyAll();
        }
        StartupOverlay.scheduleRefresh();
        // Only SecurityException is swallowed; any other exception propagates and stops the
        // remaining listeners.
        for (NativeCall listener : listeners) {
            try {
                listener.invoke();
            } catch (SecurityException ignored) {
                // A rejected listener does not stop the remaining ones.
            }
        }
    }

    public static void failIfCurrent(
            long startupGeneration,
            Throwable throwable
    ) {
        if (startupGeneration == generation) recordFailure(throwable);
    }

    public static void retry() {
        // Only a recorded failure with a known context can be retried; otherwise this does
        // nothing.
        if (appContext == null || initError == null) return;
        synchronized (LOCK) {
            initError = null;
            callbacksReleased = false;
            generation++;
            deadline = SystemClock.elapsedRealtime() + RETRY_TIMEOUT_MILLIS;
        }
        // A prepared engine goes straight to activation; otherwise preparation starts over on a
        // new thread.
        if (engineReady) postStartup();
        else startPreparation();
        mainHandler.postDelayed(
                new CodeRunnable(1),
                RETRY_TIMEOUT_MILLIS
        );
        StartupOverlay.scheduleRefresh();
    }

    public static void applyAppKey(String key) {
        synchronized (LOCK) {
            // hasAppKey becomes true even when the trimmed key is empty, so postStartup takes the
            // activate path rather than the delayed missing-key one.
            appKey = key != null ? key.trim() : "";
            hasAppKey = true;
            callbacksReleased = false;
            // Only a prepared engine goes on to activate, with a 30 s grace. Otherwise a failed
            // preparation keeps its error for retry and the earlier deadline is kept.
            if (engineReady) {
                initError = null;
                deadline = SystemClock.elapsedRealtime() + KEY_GRACE_MILLIS;
            }
        }
        if (engineReady) {
            // Activation runs on the main thread; other threads post it there.
            if (Looper.myLooper() == Looper.getMainLooper()) activate();
            else mainHandler.post(new CodeRunnable(3));
        }
        StartupOverlay.scheduleRefresh();
    }

    public static void reportFailure(Throwable throwable) {
        recordFailure(throwable);
    }

    public static void recordFailure(Throwable throwable) {
        synchronized (LOCK) {
            // Overwrites any earlier error; the generation bump invalidates pending polls and
            // delayed callbacks, and queued engine listeners are dropped without running.
            initError = throwable;
            callbacksReleased = false;
            generation++;
            engineListeners.clear();
            LOCK.notifyAll();
        }
        StartupOverlay.scheduleRefresh();
    }

    public static String readAppKey(Context context) {
        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA
                    );
            BaseBundle metaData = applicationInfo.metaData;
            // MUNDO_APP_KEY is preferred and APP_KEY is read only when it is absent or blank;
            // missing metadata or an unknown package yields an empty key.
            String value = metaData == null
                    ? ""
                    : metaData.getString("MUNDO_APP_KEY", "");
            if ((value == null || value.trim().isEmpty())
                    && metaData != null) {
                value = metaData.getString("APP_KEY", "");
            }
            return value != null ? value.trim() : "";
        } catch (PackageManager.NameNotFoundException exception) {
            return "";
        }
    }
}
