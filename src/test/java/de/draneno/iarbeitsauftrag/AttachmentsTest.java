/*
 * Robolectric tests for the attachments of one order, loaded before each test with
 * AppHost.loadOrder. Sync is started either with "Ja" on the question that the order load leaves
 * open, or with the sync button of the WebService screen. The order's attachment list is reached
 * from the Historie screen and shown in SelListView. Each row's dialog can open, mark or delete an
 * entry, and the tests check the effect in the local Attachments.xml, in the files under the
 * order's folder and in the office's attachments folder.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 21: the order's attachments, listed from the Historie screen, and their sync with the office. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * Attachment GUIDs. HINWEISE is already in the office data; PLAN is written to it by the
     * second test.
     */
    static final String HINWEISE = "d4e5f6a7-b8c9-4d0e-9f1a-2b3c4d5e6f70";
    static final String PLAN = "f6a7b8c9-d0e1-4f2a-8b3c-4d5e6f7a8b92";

    @Rule
    public final AppHost.Office office = new AppHost.Office();
    MainActivity main;
    File files;
    Intent listRequest;

    @Before
    public void start() throws Exception {
        // Loading the order leaves its follow-up question open, and syncFromQuestion answers it.
        main = AppHost.loadOrder(OrdersTest.WARTUNG);
        files = main.getExternalFilesDir(null);
    }

    /** "Ja" on the question after the order-list sync: the WebService screen syncs and closes. */
    WebService syncFromQuestion() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, so the start of WebService is recorded before it is read
        // below.
        AppHost.idle();
        // setup takes the screen through create to resume, and settle then waits for its sync
        // tasks to end.
        WebService ws = Robolectric.buildActivity(WebService.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppHost.settle();
        return ws;
    }

    /** The main screen's WebService button, then that screen's sync button. */
    void syncFromScreen() {
        WebServiceTest.click(main, R.string.Webservice);
        WebService ws = Robolectric.buildActivity(WebService.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        WebServiceTest.click(ws, R.string.Anhaenge_synchronisieren);
        AppHost.settle();
    }

    /** The Historie screen's attachments button: the rows of its list in SelListView. */
    ListView list(Historie h) {
        h.findViewById(R.id.buttonAttachments).performClick();
        // Kept so that a test can hand SelListView's result back to Historie with receiveResult.
        listRequest = shadowOf(h).getNextStartedActivityForResult().intent;
        SelListView l = Robolectric.buildActivity(SelListView.class, listRequest).setup().get();
        shadowOf(l).setCurrentFocus(l.findViewById(R.id.editSuchen));
        AppHost.idle(); // laid out
        return l.findViewById(R.id.listViewSEL);
    }

    /** Taps the row, then that entry of the dialog: öffnen, zurück senden, nicht zurück senden, löschen. */
    static void choose(ListView rows, int row, int what) {
        // The shadow clicks the row by position, and clickOnItem picks the dialog entry by its
        // index.
        shadowOf(rows).performItemClick(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(what);
    }

    static String text(ListView rows, int row) {
        // Builds a fresh row from the adapter rather than reading a child on screen, so rows that
        // are not laid out can be read as well.
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.textArtikel)).getText().toString();
    }

    static String office(String path) throws Exception {
        // The office keeps each attachment's file in a folder named after the attachment GUID.
        return new String(Files.readAllBytes(Paths.get("target/office/attachments", path)), "UTF-8");
    }

    String local(String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, name).toPath()), "UTF-8");
    }

    @Test
    public void syncFetchesTheOfficesAttachmentsAndSendsBackTheMarkedOnes() throws Exception {
        Path item = Paths.get("target/office/attachments", HINWEISE + ".xml");
        // The title gets an escaped ampersand and an umlaut; the last assertion checks that it
        // survives being saved on the device and read back.
        Files.writeString(item, Files.readString(item).replace("<Bezeichnung>Hinweise zur Anlage<", "<Bezeichnung>Hinweise &amp; Pläne<"));
        WebService ws = syncFromQuestion();

        String hinweise = office(HINWEISE + "/Hinweise.txt");
        // On the device the file sits in a folder named after the order GUID.
        assertEquals(hinweise, local(OrdersTest.WARTUNG + "/Hinweise.txt"));
        assertTrue(local("Attachments.xml").contains("<Status>fromserver</Status>"));
        assertEquals("Anhänge synchronisiert", ShadowToast.getTextOfLatestToast());
        assertTrue(ws.isFinishing());
        // The bytes are thrown away; a NotSerializableException from either writeObject would fail
        // the test.
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream()); // the entries serialize without their screen
        out.writeObject(main.Attachments.get(OrdersTest.WARTUNG).get(0));
        out.writeObject(main.Auftraege.get(OrdersTest.WARTUNG));

        new File(files, OrdersTest.WARTUNG + "/Hinweise.txt").delete(); // marked, but gone: the office keeps its copy
        // Entry 1 marks row 0 for sending back although its file is gone.
        choose(list(HistorieTest.historie(main).get()), 0, 1);
        syncFromScreen();
        assertEquals(hinweise, office(HINWEISE + "/Hinweise.txt"));

        // The file is written again with new text and marked again, so this sync has to send it
        // and set the status to sent.
        Files.writeString(new File(files, OrdersTest.WARTUNG + "/Hinweise.txt").toPath(), "Füllstand 2100 l");
        choose(list(HistorieTest.historie(main).get()), 0, 1);
        syncFromScreen();

        assertEquals("Füllstand 2100 l", office(HINWEISE + "/Hinweise.txt"));
        assertTrue(local("Attachments.xml").contains("<Status>sent</Status>"));
        // A fresh startMain reads Attachments.xml back, and the stored title comes out unescaped.
        assertEquals("Hinweise & Pläne", AppHost.startMain(null).get().Attachments.get(OrdersTest.WARTUNG).get(0).Bezeichnung);
    }

    @Test
    public void listOpensMarksAndDeletesTheOrdersAttachments() throws Exception {
        // Adds a second attachment of the same order to the office: its folder, its file and its
        // item XML.
        Files.createDirectories(Paths.get("target/office/attachments", PLAN));
        Files.writeString(Paths.get("target/office/attachments", PLAN, "Schaltplan.pdf"), "%PDF-1.4");
        Files.writeString(Paths.get("target/office/attachments", PLAN + ".xml"), "<AttachmentItem><Dateiname>Schaltplan.pdf</Dateiname>"
                + "<AttachmentArt>Dokument</AttachmentArt><Bezeichnung>Schaltplan</Bezeichnung><AttachmentGUID>" + PLAN
                + "</AttachmentGUID><AuftragsGUID>" + OrdersTest.WARTUNG + "</AuftragsGUID><Datum>2025-08-05T09:00:00</Datum></AttachmentItem>");
        syncFromQuestion();
        new File(files, OrdersTest.WARTUNG + "/Schaltplan.pdf").delete(); // removed on the device
        Historie h = HistorieTest.historie(main).get();
        ListView rows = list(h);

        // A row shows title, type and file name on three lines; a file that is missing on the
        // device gets a note after its name.
        assertEquals("Hinweise zur Anlage\nDokument\nHinweise.txt", text(rows, 0));
        assertEquals("Schaltplan\nDokument\nSchaltplan.pdf (Die Datei wurde entfernt oder nicht geladen!)", text(rows, 1));
        // Row 0 is marked for sending (green bullet, readytosend) and row 1 is kept on the device
        // (keeplocal).
        choose(rows, 0, 1);
        choose(rows, 1, 2);
        ImageView bullet = rows.getAdapter().getView(0, null, rows).findViewById(R.id.Ampel);
        assertEquals(R.drawable.greenbullet, shadowOf(bullet.getDrawable()).getCreatedFromResId());
        assertTrue(local("Attachments.xml").contains("<Status>readytosend</Status>"));
        assertTrue(local("Attachments.xml").contains("<Status>keeplocal</Status>"));

        // "öffnen" ends SelListView with a result; handing that result to Historie makes Historie
        // start a view intent for the file.
        choose(rows, 0, 0);
        SelListView l = (SelListView) rows.getContext();
        shadowOf(h).receiveResult(listRequest, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        Intent view = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(new File(files, OrdersTest.WARTUNG + "/Hinweise.txt").getPath(), view.getData().getPath());

        // The list is opened again, and entry 3 deletes row 0.
        rows = list(h);
        choose(rows, 0, 3);
        AppHost.idle(); // laid out again
        long t = SystemClock.uptimeMillis(); // a swipe over the remaining row
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
        // The finger moves 280 px sideways and 5 px down; idling 500 ms runs whatever the list has
        // posted or delayed after the touch.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 35, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // After the delete and the swipe the list is empty, the file is gone and Attachments.xml
        // holds no entry of the order.
        assertEquals(0, rows.getAdapter().getCount());
        assertFalse(new File(files, OrdersTest.WARTUNG + "/Hinweise.txt").exists());
        assertFalse(local("Attachments.xml").contains(OrdersTest.WARTUNG));
    }
}
