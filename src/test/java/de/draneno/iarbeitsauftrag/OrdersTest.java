/*
 * Drives MainActivity's order list under Robolectric against the office server provided by the
 * AppHost.Office rule, whose files lie under target/office. The helpers start the app, fetch the
 * list, load one order, pick a status label and read files from the app's external files dir or
 * from the office dir. The tests then check each step's effect in three places: the in-memory
 * Auftraege map, the order files on the device, and the office's files. These steps are fetching
 * and sending finished orders, choosing and restoring, the load rules for cancelled and done
 * orders, new mobile orders, status changes, rejecting, saving and server failures.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3-8: the order list and its batch, choosing, loading, new, status, reject, save. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * These are the GUIDs of the three orders the office serves. After a fetch, Auftraege holds
     * them in the order HEIZKOERPER, WARTUNG, WASSERHAHN, and WARTUNG is the one with three
     * positions and one time entry.
     */
    static final String WARTUNG = "3f2b6c1e-8a4d-4e6b-9c1a-2d5e7f9a0b11";   // neu, positions and a time
    static final String WASSERHAHN = "7a9d0e42-1b3c-4d5e-8f60-718293a4b5c6"; // neu
    static final String HEIZKOERPER = "c1d2e3f4-5a6b-4c7d-8e9f-0a1b2c3d4e5f"; // gesehen

    /**
     * The rule provides the office server for each test. Tests edit its order and attachment files
     * directly, and one test stops its server to get no answer at all.
     */
    @Rule
    public final AppHost.Office office = new AppHost.Office();
    /**
     * The controller is kept so a test can save the instance state and start the activity again
     * with it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * The app's external files dir, where the order XML, S_, F_, H_ and B_ files are kept.
     */
    File files;

    /** Starts the app and fetches the order list, as the main screen's button does. */
    void startAndFetch() {
        // Null means a fresh start with no saved instance state, unlike the restart with a Bundle
        // below.
        controller = AppHost.startMain(null);
        main = controller.get();
        files = main.getExternalFilesDir(null);
        // The null stands in for the clicked view. settle follows each action so that the effects
        // of the fetch are in place before the test looks.
        main.holeAuftragsListe(null);
        AppHost.settle();
    }

    /**
     * The list is fetched before the order is loaded by its GUID.
     */
    void startAndLoad(String guid) {
        startAndFetch();
        main.ladeAuftrag(guid);
        AppHost.settle();
    }

    /**
     * The spinner is set by its display label, such as "teilerledigt". The saved value can be
     * spelled differently: "TeilErledigt" in the status test.
     */
    void chooseStatus(String label) {
        Spinner spinner = main.findViewById(R.id.spinnerAuftragsStatus);
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(label));
        AppHost.settle();
    }

    String file(String name) throws Exception {
        // Order files are read as UTF-8 because they hold umlauts.
        return new String(Files.readAllBytes(new File(files, name).toPath()), "UTF-8");
    }

    static String office(String name) throws Exception {
        // The path is relative to the working directory, where the office server keeps its orders,
        // received files and attachments.
        return new String(Files.readAllBytes(Paths.get("target/office", name)), "UTF-8");
    }

    @Test
    public void fetchDownloadsNewOrdersAndSendsTheFinishedOne() throws Exception {
        startAndFetch();
        // The first fetch downloads the XML of both new orders.
        assertTrue(new File(files, WARTUNG + ".xml").exists());
        assertTrue(new File(files, WASSERHAHN + ".xml").exists());
        // The key order is checked, so Auftraege keeps its entries in a fixed order.
        assertEquals(Arrays.asList(HEIZKOERPER, WARTUNG, WASSERHAHN), new ArrayList<>(main.Auftraege.keySet()));
        // The technician finishes HEIZKOERPER; its F_ file is built as WebService builds it.
        main.ladeAuftrag(HEIZKOERPER);
        AppHost.settle();
        chooseStatus("Leistung erbracht");
        // The saved S_ file has empty PDF, Signatur and Unterzeichner elements. They are filled
        // with sample content so the F_ file looks like a finished order.
        String s = file("S_" + HEIZKOERPER + ".xml").replace("<PDF />", "<PDF>JVBERi0xLjQ=</PDF>")
                .replace("<Signatur />", "<Signatur>iVBORw0KGgo=</Signatur>")
                .replace("<Unterzeichner />", "<Unterzeichner>H. Lange</Unterzeichner>");
        // The F_ file marks the order as finished and due to be sent. It is the S_ content plus
        // empty Ausstattung and Messwerte elements, passed through cleanXML.
        Files.write(new File(files, "F_" + HEIZKOERPER + ".xml").toPath(),
                main.cleanXML(s + "\n<Ausstattung/>\n<Messwerte/>").getBytes("UTF-8"));

        // The second fetch starts from the WebService screen's button.
        Robolectric.buildActivity(WebService.class).setup().get().findViewById(R.id.buttonAuftragslisteW).performClick();
        AppHost.settle();

        // Sending happens in the batch. The office receives a SendeAuftrag2 message with the
        // signer, and sets its own order to LeistungErbracht.
        String sent = office("received/auftraege/" + HEIZKOERPER + ".xml");
        assertTrue(sent.contains("<SendeAuftrag2") && sent.contains("<Unterzeichner>H. Lange</Unterzeichner>"));
        assertTrue(office("orders/" + HEIZKOERPER + ".xml").contains("<AuftragsStatus>LeistungErbracht<"));
        // The sent order leaves the list: 3 orders minus 1 leaves 2.
        assertNull(main.Auftraege.get(HEIZKOERPER));
        assertEquals(2, main.Auftraege.size());
        // The F_ file goes to backup/, while the files of the two open orders stay in place.
        assertTrue(new File(files, "backup/F_" + HEIZKOERPER + ".xml").exists());
        assertTrue(new File(files, WARTUNG + ".xml").exists() && new File(files, WASSERHAHN + ".xml").exists());
        // The batch ends with the attachment sync dialog.
        assertEquals("Anhänge synchronisieren", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void chooseSearchLoadAndRestoreAfterRestart() {
        startAndFetch();
        // button1 opens the order chooser as an activity for result. Its Intent is handed to a
        // SelListView built here.
        main.findViewById(R.id.button1).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SelListView list = Robolectric.buildActivity(SelListView.class, request).setup().get();
        ListView rows = list.findViewById(R.id.listViewSEL);
        assertEquals(3, rows.getAdapter().getCount());
        EditText search = list.findViewById(R.id.editSuchen);
        // Focus is set on the search field as it would be when a user types.
        shadowOf(list).setCurrentFocus(search);
        // Searching "Lindenweg" narrows the 3 rows to the single WARTUNG row.
        search.setText("Lindenweg");
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        // The chooser's result is delivered back to MainActivity, which loads the chosen order.
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        AppHost.settle();

        assertEquals("WA-2025-0101", ((TextView) main.findViewById(R.id.button1)).getText().toString());
        assertEquals("Termin: 11.08.2025 Uhrzeit: 09:00", ((TextView) main.findViewById(R.id.textViewKopfdaten)).getText().toString());
        EditText todo = main.findViewById(R.id.textTodo);
        assertTrue(todo.getText().toString().startsWith("Jährliche Wartung"));
        assertNull(todo.getKeyListener());
        assertTrue(((TextView) main.findViewById(R.id.textView2)).getText().toString().contains("Lindenweg 4"));
        assertTrue(((TextView) main.findViewById(R.id.textView3)).getText().toString().contains("Marktplatz 1"));
        // The 3 positions and the 1 time entry of WARTUNG.
        assertEquals(3, ((ListView) main.findViewById(R.id.listView1)).getAdapter().getCount());
        assertEquals(1, ((ListView) main.findViewById(R.id.listViewZeiten)).getAdapter().getCount());
        assertEquals("anna.berger@kunde.example", ((TextView) main.findViewById(R.id.editEmailKunde)).getText().toString());
        assertEquals("neu", ((Spinner) main.findViewById(R.id.spinnerAuftragsStatus)).getSelectedItem());

        Bundle saved = new Bundle();
        // The state is saved and a new activity started with it. The loaded order comes back by
        // its GUID, with button1 showing its VorgangsNr again.
        controller.saveInstanceState(saved);
        MainActivity restarted = AppHost.startMain(saved).get();
        assertEquals(WARTUNG, restarted.Auftrag.get("AuftragsGUID"));
        assertEquals("WA-2025-0101", ((TextView) restarted.findViewById(R.id.button1)).getText().toString());
    }

    @Test
    public void cancelledFinishedAndArchivedOrdersFollowTheLoadRules() throws Exception {
        startAndFetch();
        Path order = Paths.get("target/office/orders/" + WASSERHAHN + ".xml");
        // The office cancels WASSERHAHN by editing its order file directly.
        Files.writeString(order, Files.readString(order).replace("<AuftragsStatus>neu<", "<AuftragsStatus>storniert<"));
        main.holeAuftragsListe(null);
        AppHost.settle();
        // The next fetch reports the number of cancelled orders and marks the order storniert
        // locally.
        assertTrue(ShadowToast.showedToast("1 Auftrag vom Büro storniert!"));
        assertEquals("storniert", main.Auftraege.get(WASSERHAHN).AuftragsStatus);

        // Loading a cancelled order reports it and archives it. The archived status is also
        // written to the office's order file.
        main.ladeAuftrag(WASSERHAHN);
        AppHost.settle();
        assertTrue(ShadowToast.showedToast("Auftrag ist vom Büro storniert!"));
        assertEquals("archiviert", main.Auftraege.get(WASSERHAHN).AuftragsStatus);
        assertTrue(Files.readString(order).contains("<AuftragsStatus>archiviert<"));
        // Loading an archived order loads nothing, so Auftrag has no GUID.
        main.ladeAuftrag(WASSERHAHN);
        assertNull(main.Auftrag.get("AuftragsGUID"));
        assertEquals("archiviert", main.Auftraege.get(WASSERHAHN).AuftragsStatus);

        // Any F_ file, even one holding only "<Auftrag/>", makes the order count as done. Loading
        // it is refused and it is listed as Postausgang.
        Files.writeString(new File(files, "F_" + WARTUNG + ".xml").toPath(), "<Auftrag/>");
        main.ladeAuftrag(WARTUNG);
        assertEquals("Auftrag ist bereits erledigt!", ShadowToast.getTextOfLatestToast());
        assertEquals("Postausgang", main.Auftraege.get(WARTUNG).AuftragsStatus);
        assertNull(main.Auftrag.get("AuftragsGUID"));

        // Without the F_ file the order loads again and is back to status neu.
        Files.delete(new File(files, "F_" + WARTUNG + ".xml").toPath()); // never sent: the order opens again
        main.ladeAuftrag(WARTUNG);
        assertEquals(WARTUNG, main.Auftrag.get("AuftragsGUID"));
        assertEquals("neu", main.Auftraege.get(WARTUNG).AuftragsStatus);
    }

    @Test
    public void newMobileOrderGetsTheNextNumber() throws Exception {
        // No fetch is needed before a mobile order is created.
        main = AppHost.startMain(null).get();
        files = main.getExternalFilesDir(null);
        main.neuerAuftrag(null);
        AppHost.settle();

        String guid = (String) main.Auftrag.get("AuftragsGUID");
        // The first mobile order gets number M-03-001, shown on button1 and kept in Auftraege.
        assertEquals("M-03-001", ((TextView) main.findViewById(R.id.button1)).getText().toString());
        assertEquals("M-03-001", main.Auftraege.get(guid).VorgangsNr);
        assertNotNull(((EditText) main.findViewById(R.id.textTodo)).getKeyListener());
        // Creating the order writes both its order XML and its S_ file at once.
        assertTrue(file(guid + ".xml").contains("<VorgangsNr>M-03-001</VorgangsNr>"));
        assertTrue(new File(files, "S_" + guid + ".xml").exists());

        // A second fresh MainActivity continues with M-03-002, so the next number outlives the
        // activity.
        MainActivity restarted = AppHost.startMain(null).get();
        restarted.neuerAuftrag(null);
        AppHost.settle();
        assertEquals("M-03-002", ((TextView) restarted.findViewById(R.id.button1)).getText().toString());
    }

    @Test
    public void statusSpinnerSavesOrderAndList() throws Exception {
        startAndLoad(WARTUNG);
        chooseStatus("teilerledigt");

        // One status choice saves the S_ file, updates the map entry and updates the tab-separated
        // list row that starts with the GUID.
        assertTrue(file("S_" + WARTUNG + ".xml").contains("<AuftragsStatus>TeilErledigt</AuftragsStatus>"));
        assertEquals("TeilErledigt", main.Auftraege.get(WARTUNG).AuftragsStatus);
        assertTrue(main.AuftraegeDataTab.stream().anyMatch(l -> l.startsWith(WARTUNG) && l.contains("\tTeilErledigt\t")));
    }

    void rejectLoadedOrder() {
        // Rejecting first asks for confirmation. The positive button confirms it.
        main.AuftragAblehnen(null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    @Test
    public void rejectedOrderIsAbgelehntAtTheServer() throws Exception {
        startAndLoad(WASSERHAHN);
        rejectLoadedOrder();

        // Online, the rejection reaches the office at once. The order then leaves the list, loses
        // its local file, and button1 goes back to "Auftrag wählen".
        assertTrue(office("orders/" + WASSERHAHN + ".xml").contains("<AuftragsStatus>abgelehnt<"));
        assertNull(main.Auftraege.get(WASSERHAHN));
        assertFalse(new File(files, WASSERHAHN + ".xml").exists());
        assertEquals("Auftrag wählen", ((TextView) main.findViewById(R.id.button1)).getText().toString());
    }

    @Test
    public void orderRejectedOfflineIsSentWithTheNextBatch() throws Exception {
        startAndLoad(WASSERHAHN);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Types 0 and 1 are TYPE_MOBILE and TYPE_WIFI. With both cleared, the rejection cannot be
        // sent.
        shadowOf(cm).setNetworkInfo(0, null);
        shadowOf(cm).setNetworkInfo(1, null);
        rejectLoadedOrder();
        // Offline, the order stays in the list marked abgelehnt, and the office still has it as
        // neu.
        assertEquals("abgelehnt", main.Auftraege.get(WASSERHAHN).AuftragsStatus);
        assertTrue(office("orders/" + WASSERHAHN + ".xml").contains("<AuftragsStatus>neu<"));

        shadowOf(cm).setNetworkInfo(0, mobile);
        shadowOf(cm).setNetworkInfo(1, wifi);
        // Once the network is back, the next batch sends the rejection and drops the order.
        main.holeAuftragsListe(null);
        AppHost.settle();
        assertTrue(office("orders/" + WASSERHAHN + ".xml").contains("<AuftragsStatus>abgelehnt<"));
        assertNull(main.Auftraege.get(WASSERHAHN));
    }

    @Test
    public void saveWritesOrderHtmlAndBonFromTheTemplates() throws Exception {
        startAndLoad(WARTUNG);
        String[][] firma = {{"Name1", "Haustechnik Beispiel GmbH"}, {"Strasse", "Werkstraße 5"}, {"PLZ", "12345"},
                {"Ort", "Musterstadt"}, {"Telefonnummer", "0123 4560"}, {"eMail", "info@haustechnik.example"}};
        // The company data for the HTML and bon headers comes from Konfiguration.
        for (String[] f : firma) main.Konfiguration.put(f[0], f[1]);
        main.Konfiguration.put("PreiseZeigen", "false");
        ((CheckBox) main.findViewById(R.id.checkBoxZeitenZeigen)).setChecked(true);
        ((TextView) main.findViewById(R.id.textDone)).setText("Filter gewechselt");
        // Choosing another order first saves the loaded one, which writes the H_, B_ and S_ files.
        main.findViewById(R.id.button1).performClick(); // choosing another order saves this one first
        AppHost.settle();

        String html = file("H_" + WARTUNG + ".html"), bon = file("B_" + WARTUNG + ".bon");
        for (String[] f : firma) assertTrue(f[1], html.contains(f[1]) && bon.contains(f[1]));
        // With times shown, the Anfahrt entry appears in both outputs.
        assertTrue(html.contains("<td>Anfahrt</td>") && bon.contains("Anfahrt 11.08.2025 08:30"));
        // With PreiseZeigen false, the amount 14.50 must not appear in either decimal notation.
        // (?s) lets the pattern span lines.
        assertFalse(html.matches("(?s).*14[.,]50.*") || bon.matches("(?s).*14[.,]50.*"));
        // The edited text goes into the S_ file only. The order file as received stays unchanged.
        assertTrue(file("S_" + WARTUNG + ".xml").contains("<ausgefuehrteArbeiten>Filter gewechselt<"));
        assertFalse(file(WARTUNG + ".xml").contains("Filter gewechselt"));

        // The same save, with prices shown and times hidden, turns both results around.
        main.Konfiguration.put("PreiseZeigen", "true");
        ((CheckBox) main.findViewById(R.id.checkBoxZeitenZeigen)).setChecked(false);
        main.saveAuftrag(WARTUNG);
        html = file("H_" + WARTUNG + ".html");
        bon = file("B_" + WARTUNG + ".bon");
        assertTrue(html.matches("(?s).*14[.,]50.*") && bon.matches("(?s).*14[.,]50.*"));
        assertFalse(html.contains("Anfahrt") || bon.contains("Anfahrt"));

        Files.delete(new File(files, "B_" + WARTUNG + ".bon").toPath());
        // A directory in the bon's place makes the write fail. The save then reports failure and
        // leaves needSaveA set.
        Files.createDirectory(new File(files, "B_" + WARTUNG + ".bon").toPath()); // the bon cannot be written
        main.saveAuftrag(WARTUNG);
        assertEquals("Auftrag konnte nicht gespeichert werden!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.needSaveA);
    }

    @Test
    public void orderUnknownAtTheServerIsTakenOffTheList() throws Exception {
        startAndFetch();
        // The order is removed both on the device and at the office.
        Files.delete(new File(files, WASSERHAHN + ".xml").toPath());
        Files.delete(Paths.get("target/office/orders/" + WASSERHAHN + ".xml"));
        main.holeAuftragsListe(null);
        AppHost.settle();

        // The office answers that the GUID is unknown, and the order is taken off the list: 3
        // minus 1 leaves 2.
        assertTrue(ShadowToast.showedToast("AuftragsGUID nicht gefunden"));
        assertNull(main.Auftraege.get(WASSERHAHN));
        assertEquals(2, main.Auftraege.size());
    }

    @Test
    public void noOrAnUnreadableAnswerFromTheServerStopsTheBatch() {
        main = AppHost.startMain(null).get();
        String url = main.SykaURL;
        // The changed URL leads to a short text page instead of the expected answer.
        main.SykaURL = url.replace("/App", "/Wartung/App"); // the server answers with a short text page
        main.holeAuftragsListe(null);
        AppHost.settle();
        assertEquals("Antwort vom Server nicht lesbar!", ShadowToast.getTextOfLatestToast());
        // Both failures stop the batch and clear processingAufträge. They also close the progress
        // dialog.
        assertFalse(main.processingAufträge);
        assertFalse(main.myProgressDialog.isShowing());

        main.SykaURL = url;
        // With the server stopped, no answer comes at all.
        office.server.stop();
        main.holeAuftragsListe(null);
        AppHost.settle();

        assertEquals("keine Antwort vom Server!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.processingAufträge);
        assertFalse(main.myProgressDialog.isShowing());
    }

    @Test
    public void damagedAuftraegeXmlIsReportedAndKept() throws Exception {
        // A damaged Auftraege.xml is written before the start, so it is read while the app starts
        // up.
        File damaged = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Auftraege.xml");
        Files.writeString(damaged.toPath(), "<html><body>502 Bad Gateway</body></html>");
        main = AppHost.startMain(null).get();

        // The damage is reported. The file is kept, and the list starts empty.
        assertTrue(ShadowToast.showedToast("Auftraege.xml beschädigt"));
        assertTrue(damaged.exists());
        assertTrue(main.Auftraege.isEmpty());
    }
}
