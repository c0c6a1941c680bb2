package de.draneno.iarbeitsauftrag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The host's part, as Android does it: starts MainActivity, then starts and binds ArbAufService. */
final class AppHost {

    static ServiceController<ArbAufService> service;

    static ActivityController<MainActivity> startMain(Bundle savedInstanceState) {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ArbAufService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ArbAufService.class), service.get().onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        main.create(savedInstanceState).start().postCreate(savedInstanceState).resume().visible();
        Intent started = shadowOf(app).getNextStartedService();
        service.withIntent(started).startCommand(0, 1);
        idle();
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
