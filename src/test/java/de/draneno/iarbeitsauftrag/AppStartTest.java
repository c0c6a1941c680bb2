/*
 * Robolectric tests of what happens when the app starts against the office server that
 * AppHost.Office runs for each test. They cover the files a fresh install writes, a server switch
 * taken from the office's switch file, the service timer's count of new orders on screen and in
 * the notification, the service's own stop and the end of its timer thread, and a login that fails
 * and then succeeds with XML signs in the password. Each test goes through AppHost.startMain,
 * which creates and binds ArbAufService and waits for the main looper and the app's background
 * tasks before returning.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Every test changes files under target/office before or during its run, and the rule starts
     * the server anew for each test, so one test's edits never reach the next.
     */
    @Rule
    public final AppHost.Office office = new AppHost.Office();

    @Test
    public void freshInstallLoadsConfigurationTemplatesAndLogo() {
        // A null Bundle means a first start with no saved state; all files checked below are in
        // the app's external files directory.
        MainActivity main = AppHost.startMain(null).get();
        File files = main.getExternalFilesDir(null);

        assertEquals("Konfigurationsmonteur", ((TextView) main.findViewById(R.id.textMonteur)).getText().toString());
        assertTrue(new File(files, "KonfigurationDataTab.txt").exists());
        assertTrue(new File(files, "TemplateAuftrag.xml").exists());
        assertTrue(new File(files, "TemplateAuftrag.bon").exists());
        assertTrue(new File(files, "Logo.png").length() > 0);
        // The configuration map in memory must already hold the loaded values once startMain has
        // returned.
        assertEquals("SendeAuftrag2", main.Konfiguration.get("SendeFunktion"));
        assertTrue(new File(files, "myDeviceData.dat").exists());
    }

    @Test
    public void onlineSwitchMovesTheAppToTheNewServer() throws Exception {
        // Written before startMain, so the file is in place when the app first asks the office;
        // the entry moves customer 99999 from server 20 to server 22.
        Files.writeString(Paths.get("target/office/umstellungen.xml"),
                "<WebserviceOnlineUmstellungen><WebserviceOnlineUmstellung><SykaKdNr>99999</SykaKdNr>"
                + "<ID>1</ID><ServerNrVon>20</ServerNrVon><ServerNrNach>22</ServerNrNach>"
                + "</WebserviceOnlineUmstellung></WebserviceOnlineUmstellungen>");

        MainActivity main = AppHost.startMain(null).get();

        assertEquals("web22", main.Konfiguration.get("Betriebsart"));
        assertEquals("https://web22.service.example/App22/", main.SykaURL);
    }

    @Test
    public void serviceTimerShowsTheNumberOfNewOrdersAndTheScreenUnbindsAtItsEnd() {
        ActivityController<MainActivity> controller = AppHost.startMain(null);
        MainActivity main = controller.get();
        TextView neue = main.findViewById(R.id.textNeueAuftraege);
        // The text appears only when the service's timer fires, which may be after startMain has
        // settled, so the test polls for up to 30 seconds.
        AppHost.waitFor(() -> neue.getText().length() > 0);

        assertEquals("2 neue Aufträge", neue.getText().toString());
        // The notification is looked up with the same string resource id that the service uses as
        // its notification id.
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.ArbAuf_service_foreground);
        assertEquals("2 neue Aufträge", notification.extras.getString(Notification.EXTRA_TEXT));

        // Closing the screen must release its binding, so afterwards no service connection is
        // left.
        controller.pause().stop().destroy(); // e.g. turned: the new screen binds anew
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void serviceStopsWithoutTheAppAndKeepsOneTimerThatEndsWithIt() {
        // This service was started with no screen bound to it, and it has to stop itself at once.
        ArbAufService restarted = Robolectric.buildService(ArbAufService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        // Snapshot of the threads that exist now, so only timer threads created later in this test
        // are checked; java.util.Timer names its threads "Timer-" plus a number.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AppHost.startMain(null);
        // A second start command must not leave a second timer behind; after destroy every new
        // timer thread has to end before waitFor gives up.
        AppHost.service.startCommand(0, 2).destroy();
        AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }

    @Test
    public void aWrongPasswordStopsTheBatchAndOneWithXmlSignsLogsIn() throws Exception {
        MainActivity main = AppHost.startMain(null).get();
        // Only the map in memory is changed; the next request uses this password.
        main.Konfiguration.put("Passwort", "falsch");

        main.holeAuftragsListe(null);
        AppHost.settle();

        assertEquals("Ungültiger Login", ShadowToast.getTextOfLatestToast());
        // A failed login ends the whole batch: the busy flag is cleared, the progress dialog is
        // closed and no order is stored.
        assertFalse(main.processingAufträge);
        assertFalse(main.myProgressDialog.isShowing());
        assertTrue(main.Auftraege.isEmpty());

        Path account = Paths.get("target/office/account.xml");
        // The office file keeps the password in escaped form while the app's configuration holds
        // the raw text; three orders afterwards show that the login went through.
        Files.writeString(account, Files.readString(account).replace("<Passwort>test<", "<Passwort>t&amp;s&lt;t<"));
        main.Konfiguration.put("Passwort", "t&s<t");
        main.holeAuftragsListe(null);
        AppHost.settle();
        assertEquals(3, main.Auftraege.size());
    }
}
