package de.draneno.iarbeitsauftrag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import office.OfficeServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part, as Android does it: starts MainActivity, then starts and binds ArbAufService;
 * and the stand-in office server from stubs/, on a fresh copy of its data in target/office.
 */
final class AppHost {

    static ServiceController<ArbAufService> service;

    static OfficeServer startServer() throws Exception {
        return OfficeServer.start(Paths.get("stubs/office/data"), Paths.get("target/office"),
                Paths.get("target/office-keys/office.p12"), "changeit".toCharArray(), 443);
    }

    static ActivityController<MainActivity> startMain(Bundle savedInstanceState) {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ArbAufService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ArbAufService.class), service.get().onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        main.create(savedInstanceState).start().postCreate(savedInstanceState).resume().visible();
        settle();
        Intent started = shadowOf(app).getNextStartedService();
        service.withIntent(started).startCommand(0, 1);
        settle();
        return main;
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Runs the main looper until no background task of the app is left, for five checks in a row:
     * a task just handed to a pool thread is not counted as active yet.
     */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() ? ++quiet[0] : (quiet[0] = 0)) == 5);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
