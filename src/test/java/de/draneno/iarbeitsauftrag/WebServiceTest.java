/*
 * Exercises the WebService screen under Robolectric the way a user reaches it: open() clicks the
 * main screen's button and builds the screen from the intent MainActivity started for a result.
 * Most tests then press one download or upload button, call AppHost.settle, and check three
 * things: files in the app's external files folder, data loaded into MainActivity's maps and
 * labels, and the page or toast the screen shows. Several tests first rewrite office data under
 * target/office, or MainActivity's Konfiguration or SykaURL, to steer the answer the app gets.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The WebService screen as the main screen's showWebservice button opens it: office data (jobs 16, 17). */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    @Rule
    public final AppHost.Office office = new AppHost.Office();
    MainActivity main;
    File files;

    /**
     * Each test starts a fresh MainActivity; files is its external files folder, where downloads
     * are looked for afterwards.
     */
    @Before
    public void start() throws Exception {
        main = AppHost.startMain(null).get();
        files = main.getExternalFilesDir(null);
    }

    /** Clicks the button with that label, as a user does. */
    static void click(Activity activity, int label) {
        // findViewsWithText collects every view whose text contains the label, ignoring case, so
        // get(0) clicks the first one found; a label shown nowhere makes get(0) throw
        // IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    WebService open() {
        click(main, R.string.Webservice);
        // The started intent is taken off the shadow's queue, so the screen gets exactly the
        // extras the app passed, and every open() needs its own click.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WebService.class, started).setup().get();
    }

    static String shown(WebService ws) {
        // getLastLoadedUrl is null when the WebView never loaded anything, which the offline help
        // check relies on.
        return shadowOf((WebView) ws.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void screenOpensWithVersionButtonsAndBluetoothAsConfigured() {
        WebService ws = open();

        assertEquals("Version: 1.0.0", ((TextView) ws.findViewById(R.id.textVersionInfo)).getText().toString());
        assertTrue(ws.findViewById(R.id.buttonAdressen).isEnabled());
        assertFalse(ws.findViewById(R.id.buttonUnterschreiben).isEnabled());
        // Bluetooth is supported but off here, so opening the screen asks for it to be turned on
        // before anything else is started.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(ws).getNextStartedActivityForResult().intent.getAction());
        // Cleared so the null check below sees only a toast caused by the print click.
        ShadowToast.reset();
        click(ws, R.string.Bon_drucken); // no paired printer: nothing is sent
        assertNull(ShadowToast.getTextOfLatestToast());

        // Both changes apply only to the screen opened next: address download switched off, and no
        // Bluetooth at all, which gives the dialog instead of the enable request.
        main.Konfiguration.put("AdressenAbrufen", "false");
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ws = open();

        assertFalse(ws.findViewById(R.id.buttonAdressen).isEnabled());
        assertEquals("Dieses Androidgerät unterstützt kein Bluetooth.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Built directly rather than through main, so the intent carries no extras and the sign
        // button must stay disabled.
        ws = Robolectric.buildActivity(WebService.class).setup().get(); // opened without extras
        assertFalse(ws.findViewById(R.id.buttonUnterschreiben).isEnabled());
    }

    @Test
    public void articlesAreDownloadedUnzippedAndOffered() {
        WebService ws = open();

        click(ws, R.string.Artikel_laden);
        AppHost.settle();

        // The downloaded XML and the two text files derived from it must all be written.
        assertTrue(new File(files, "Artikel.xml").exists());
        assertTrue(new File(files, "Artikel.txt").exists());
        assertTrue(new File(files, "ArtikelDataTab.txt").exists());
        assertEquals("Ölfilter-Einsatz", main.Artikel.get("100200").KurzText1);
        assertTrue(shown(ws).endsWith("/OK.html"));
        Intent choice = new Intent(main, SelListView.class).putExtra("SELListViewCaller", "Artikel");
        SelListView list = Robolectric.buildActivity(SelListView.class, choice).setup().get();
        // Four rows in the article choice list, built from the data just downloaded.
        assertEquals(4, ((ListView) list.findViewById(R.id.listViewSEL)).getAdapter().getCount());
    }

    @Test
    public void techniciansTextBlocksAndAddressesAreDownloadedAndLoaded() {
        WebService ws = open();
        TextView monteur = main.findViewById(R.id.textMonteur);
        // Before any download the label shows the technician from the local configuration; after
        // the technicians are loaded it shows the one named by the office data.
        assertEquals("Konfigurationsmonteur", monteur.getText().toString());

        click(ws, R.string.Monteure_laden);
        AppHost.settle();
        click(ws, R.string.Textbausteine_laden);
        AppHost.settle();
        click(ws, R.string.Adressen_laden);
        AppHost.settle();

        // Exactly the technician numbers 1, 2 and 5 from the downloaded file, with no leftovers.
        assertEquals(Set.of("1", "2", "5"), main.Monteure.keySet());
        assertEquals("Jonas Weber", monteur.getText().toString());
        assertEquals("Abgasmessung", main.Textbausteine.get("MESS").Bezeichnung);
        assertEquals(3, main.Adressen.size());
        assertTrue(new File(files, "Adressen.xml").exists());
        assertTrue(shown(ws).endsWith("/OK.html"));
    }

    @Test
    public void configurationTakesTheOfficeTextsAndThisDevicesBlockAndIsSaved() throws Exception {
        Path config = Paths.get("target/office/stammdaten/iPadConfig.xml");
        // Appends a Geraet block for device 4 with MitarbeiterNr 5; the asserts below expect
        // GeraeteID 3 and MitarbeiterNr 2, so that block must not be applied.
        Files.writeString(config, Files.readString(config).replace("</iPadConfig>",
                "<Geraet><GeraeteID>4</GeraeteID><MitarbeiterNr>5</MitarbeiterNr></Geraet></iPadConfig>"));
        // A local value the download has to replace: 1 becomes 2.
        main.Konfiguration.put("MitarbeiterNr", "1");
        WebService ws = open();

        click(ws, R.string.Konfiguration_laden);
        AppHost.settle();

        assertTrue(new File(files, "Konfiguration.xml").exists());
        assertTrue(shown(ws).endsWith("/OK.html"));
        // Reloads from the saved file so the asserts check what was persisted, not only what sits
        // in memory.
        main.loadKonfiguration(); // what was saved
        assertEquals("Ihr Arbeitsauftrag", main.Konfiguration.get("eMailBetreff"));
        assertEquals("Haustechnik Beispiel GmbH", main.Konfiguration.get("Name1"));
        assertEquals("2", main.Konfiguration.get("MitarbeiterNr"));
        assertEquals("3", main.Konfiguration.get("GeraeteID"));
    }

    @Test
    public void termsAreSavedAndHandedToAPdfViewerOrReportedWithoutOne() throws Exception {
        WebService ws = open();
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // can handle the intent, which is what leads to the no-viewer toast below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        click(ws, R.string.AGB_laden);
        AppHost.settle();

        // Byte-for-byte comparison, so the PDF must arrive undamaged through the download and
        // decoding.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/office/data/stammdaten/AGB.pdf")),
                Files.readAllBytes(new File(files, "AGB.pdf").toPath())));
        assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());

        // An implicit startActivity resolves only activities whose filter includes
        // CATEGORY_DEFAULT, so the viewer is registered with that category and the PDF type.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        click(ws, R.string.AGB_laden);
        AppHost.settle();

        Intent view = shadowOf(ws).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The viewer is handed the saved file itself, not the download URL.
        assertEquals(new File(files, "AGB.pdf").getPath(), view.getData().getPath());
    }

    @Test
    public void templatesAndLogoAreDownloadedAgain() throws Exception {
        // A stale OK.html and a missing logo, so the comparison below proves both were fetched
        // again and the old file was overwritten.
        Files.writeString(new File(files, "OK.html").toPath(), "alt");
        new File(files, "Logo.png").delete();
        WebService ws = open();

        click(ws, R.string.Vorlagen_laden);
        AppHost.settle();

        assertEquals("Templates geladen", ShadowToast.getTextOfLatestToast());
        assertEquals(Files.readString(Paths.get("stubs/office/data/templates/OK.html")),
                Files.readString(new File(files, "OK.html").toPath()));
        assertTrue(new File(files, "Logo.png").length() > 0);
    }

    @Test
    public void helpPageIsShownOnlyOnlineAndNotWhileAnOrderIsShown() {
        WebService ws = open();
        click(ws, R.string.Hilfe);
        assertEquals("http://vendor.example/i_arbeitsauftrag_hilfe.htm", shown(ws));

        // Opened as an order view for GUID x: the help button must keep the order page H_x.html
        // rather than load the help address.
        Intent order = new Intent(main, WebService.class).putExtra("WebViewCaller", "AuftragHTML").putExtra("AuftragsGUID", "x");
        ws = Robolectric.buildActivity(WebService.class, order).setup().get();
        ws.findViewById(R.id.buttonHilfe).performClick();
        assertTrue(shown(ws).endsWith("/H_x.html"));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing both mobile and Wi-Fi network info makes the app see no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        ws = open();
        click(ws, R.string.Hilfe);
        // Null means the WebView loaded nothing, and the toast gives the reason.
        assertNull(shown(ws));
        assertEquals("Internetverbindung erforderlich um Webservice zu nutzen...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportGetsTheFilesFolderZippedFromButtonAndMenu() throws Exception {
        WebService ws = open();

        // The support upload runs twice, once from the button and once from the options menu.
        click(ws, R.string.Daten_an_Support);
        AppHost.settle();
        Menu menu = new RoboMenu(ws);
        ws.onCreateOptionsMenu(menu);
        assertEquals("Daten an Support senden", menu.getItem(0).getTitle());
        ws.onOptionsItemSelected(menu.getItem(0));
        AppHost.settle();

        Set<String> expected = new TreeSet<>();
        // Expected entries: every file in the folder except zips, PNG images and the request file
        // of the upload itself.
        for (String f : files.list()) {
            if (!f.endsWith(".zip") && !f.endsWith(".png") && !f.equals("send_SendeDataDirZip.xml")) expected.add(f);
        }
        Set<String> zipped = new TreeSet<>();
        // Both uploads go under the same name, so this zip is the later one and holds the folder
        // as it stood at the menu press.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get("target/office/received/daten/DataDir_99999-3.zip")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) zipped.add(e.getName());
        }
        assertTrue(expected.contains("SOAP_SendeDataDirZip.txt")); // the first upload's answer went with the second
        assertEquals(expected, zipped);
    }

    @Test
    public void wrongLoginAndAnUnreadableAnswerAreReportedAndNothingIsSaved() {
        // A password the office rejects: the login fails, nothing is saved and the progress dialog
        // must be closed again.
        main.Konfiguration.put("Passwort", "falsch");
        WebService ws = open();

        click(ws, R.string.Artikel_laden);
        AppHost.settle();

        assertEquals("Ungültiger Login", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "Artikel.xml").exists());
        assertFalse(ws.myProgressDialog.isShowing());

        // Pointing the app at another path gives a text page instead of a SOAP answer, which must
        // be reported the same way without saving.
        main.SykaURL = main.SykaURL.replace("/App", "/Wartung/App"); // the server answers with a short text page
        click(ws, R.string.Artikel_laden);
        AppHost.settle();

        assertEquals("Antwort vom Server nicht lesbar!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "Artikel.xml").exists());
        assertFalse(ws.myProgressDialog.isShowing());
    }

    @Test
    public void serverFaultNamingNullReferenceExceptionIsShownCutTo40Characters() throws Exception {
        // The stand-in's account file is damaged: it cannot parse it and names the tag in its fault.
        Files.writeString(Paths.get("target/office/account.xml"), "<NullReferenceException></Konten>");
        WebService ws = open();

        click(ws, R.string.Monteure_laden);
        AppHost.settle();

        // After the 34-character prefix the toast keeps 40 characters of the fault text:
        // "org.xml.sax.SAXParseException;" is 30, the space 1, "systemId:" 9.
        assertEquals("Problem bei der Datenübertragung: org.xml.sax.SAXParseException; systemId:",
                ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "Monteure.xml").exists());
    }

    @Test
    public void answerWithoutMasterDataIsReportedAndChangesNothing() throws Exception {
        // With the office's technician file gone, no master data comes back for Monteure.
        Files.delete(Paths.get("target/office/stammdaten/Monteure.xml"));
        WebService ws = open();

        click(ws, R.string.Monteure_laden);
        AppHost.settle();

        assertEquals("Problem beim Abruf Monteure", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "Monteure.xml").exists());
        // A failed load must leave the label on the locally configured technician.
        assertEquals("Konfigurationsmonteur", ((TextView) main.findViewById(R.id.textMonteur)).getText().toString());
    }
}
