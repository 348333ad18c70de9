package org.apache.cordova;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ArrayApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and reaches its plugins by the names config.xml registers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<ArrayApp> controller;
    protected ArrayApp app;
    private Process stub;
    protected final BlockingQueue<String> stubOutput = new LinkedBlockingQueue<>();

    protected ArrayApp startApp() {
        controller = Robolectric.buildActivity(ArrayApp.class).setup();
        app = controller.get();
        return app;
    }

    protected CordovaWebView webView() {
        return app.appView;
    }

    protected CordovaPlugin plugin(String service) {
        return app.appView.getPluginManager().getPlugin(service);
    }

    /** A callback context that records what the plugin answers, as the bridge would pass it on. */
    protected static class Answer extends CallbackContext {
        public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        private boolean finished;

        public Answer() {
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            // Like the bridge: nothing after the final answer, and NO_RESULT carries no answer.
            if (!finished && result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                results.add(result);
            }
            finished |= !result.getKeepCallback();
        }

        /** The first answer, waiting for it on the main looper as the app would. */
        public PluginResult next() {
            waitFor(() -> !results.isEmpty());
            return results.poll();
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts a stand-in from stubs/ the way the README does, and waits until it listens. */
    protected void startStub(String... command) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] line = new String[command.length + 1];
        line[0] = java;
        System.arraycopy(command, 0, line, 1, command.length);
        stub = new ProcessBuilder(line).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()))) {
                for (String l; (l = out.readLine()) != null;) {
                    stubOutput.add(l);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        String first = stubOutput.poll(30, TimeUnit.SECONDS);
        assertTrue("stand-in did not start: " + first, first != null && first.contains("listening"));
    }

    @After
    public void stopStub() throws Exception {
        if (stub != null) {
            stub.destroy();
            stub.waitFor();
        }
    }
}
