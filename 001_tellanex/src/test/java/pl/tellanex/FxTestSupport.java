/*
 * Starts the JavaFX toolkit once per JVM and lets test threads run code on the FX thread and block
 * for its result. onFx does one round trip, and waitFor repeats such round trips until a condition
 * holds.
 */
package pl.tellanex;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javafx.application.Platform;

/** Start toolkitu JavaFX i wykonywanie kodu na wątku FX w testach. */
public final class FxTestSupport {
    private FxTestSupport() {}

    public static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // so every test class in one JVM can call this.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // toolkit już działa
        }
        // Keeps the toolkit alive after the last window closes, so later tests can still post work
        // to it.
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Supplier<T> work) throws Exception {
        // One-element arrays let the lambda hand its result or error back to the waiting thread;
        // the latch await makes those writes visible.
        Object[] out = new Object[1];
        Throwable[] err = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try { out[0] = work.get(); } catch (Throwable t) { err[0] = t; } finally { done.countDown(); }
        });
        // A timeout, or any throwable from work including assertion errors, becomes an
        // AssertionError on the caller's thread.
        if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("wątek FX nie odpowiada");
        if (err[0] != null) throw new AssertionError(err[0]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** Czeka, aż warunek sprawdzany na wątku FX będzie spełniony. */
    public static void waitFor(Supplier<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Each check is its own onFx round trip, so the condition is read on the FX thread; a
            // null result counts as false.
            if (Boolean.TRUE.equals(onFx(condition))) return;
            Thread.sleep(100);
        }
        throw new AssertionError("warunek niespełniony w " + timeoutMs + " ms");
    }
}
