package de.draneno.iarbeitsauftrag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import office.OfficeServer;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, as Android does it: starts MainActivity, then starts and binds ArbAufService;
 * and the stand-in office server from stubs/, on a fresh copy of its data in target/office.
 */
final class AppHost {

    static ServiceController<ArbAufService> service;
    /** The app's AsyncTasks not yet finished (a task handed to the pool is neither queued nor active for a moment). */
    static final AtomicInteger tasks = new AtomicInteger();

    static OfficeServer startServer() throws Exception {
        return OfficeServer.start(Paths.get("stubs/office/data"), Paths.get("target/office"),
                Paths.get("target/office-keys/office.p12"), "changeit".toCharArray(), 443);
    }

    /** The stand-in office server around each test: {@code @Rule public final AppHost.Office office = new AppHost.Office();} */
    static final class Office extends ExternalResource {
        OfficeServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Starts the app, fetches the order list and loads that order, as the main screen does. */
    static MainActivity loadOrder(String guid) {
        MainActivity main = startMain(null).get();
        main.holeAuftragsListe(null);
        settle();
        main.ladeAuftrag(guid);
        settle();
        return main;
    }

    static ActivityController<MainActivity> startMain(Bundle savedInstanceState) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try { task.run(); } finally { tasks.decrementAndGet(); }
            });
        });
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

    /** Runs the main looper until no background task of the app is left. */
    static void settle() {
        waitFor(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
