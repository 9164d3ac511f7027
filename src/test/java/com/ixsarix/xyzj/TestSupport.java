package com.ixsarix.xyzj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.ixsarix.xyzj.storage.db.FavoritesRepository;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubbackend.StubBackend;

/**
 * Shared test plumbing: the backend stand-in reached through the JVM's proxy settings, waiting for
 * network answers on the main looper, and singletons that must not outlive a test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static StubBackend startBackend() throws IOException {
        StubBackend backend = StubBackend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        return backend;
    }

    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met within 10 s", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void reset() throws ReflectiveOperationException {
        Field instance = FavoritesRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Glide.tearDown();
    }

    /**
     * Starts the backend stand-in before each test and stops it after, with the singletons reset
     * on both sides.
     */
    public static final class Backend extends ExternalResource {
        public StubBackend backend;

        @Override
        protected void before() throws Throwable {
            reset();
            backend = startBackend();
        }

        @Override
        protected void after() {
            backend.stop();
            try {
                reset();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
