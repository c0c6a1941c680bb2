/*
 * Tests the Historie screen opened from the main screen for a loaded order: its Ausstattung and
 * Messwerte grids, the input filters for each column, paging through columns on a narrow screen,
 * adding and deleting rows, and the plain-text views. Cells are found by a tag of
 * grid;row;column;index, where index is the position in the main screen's flat Ausstattung or
 * Messwerte list. This lets a test check an edit directly in that list: Ausstattung rows hold 5
 * cells, so a;2;4 is 2*5+4 = 14, and Messwerte rows hold 11, so m;2;5 is 2*11+5 = 27. back hands a
 * cancelled result to the main screen and destroys Historie; ladeAuftrag then reloads the order to
 * show what was kept.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 20: the Historie screen with the Ausstattung and Messwerte grids of the loaded order. */
@RunWith(RobolectricTestRunner.class)
public class HistorieTest {

    @Rule
    public final AppHost.Office office = new AppHost.Office();
    MainActivity main;
    /**
     * Holds the controller from the latest open(), so back can pause, stop and destroy that same
     * screen.
     */
    ActivityController<Historie> historie;

    /** The main screen's Historie button. */
    static ActivityController<Historie> historie(MainActivity main) {
        WebServiceTest.click(main, R.string.Historie);
        // getNext consumes the recorded start, and setup brings Historie to resumed with the
        // intent the main screen built.
        return Robolectric.buildActivity(Historie.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
    }

    Historie open() {
        historie = historie(main);
        return historie.get();
    }

    /** Back to the main screen. */
    void back() {
        historie.pause();
        // The result carries no data, so anything the main screen keeps comes from changes made
        // while Historie was open.
        shadowOf(main).receiveResult(historie.getIntent(), Activity.RESULT_CANCELED, null);
        historie.stop().destroy();
    }

    /** The grid's view with that tag: grid;row;column;index in the flat list. */
    static <T extends View> T cell(Historie h, String tag) {
        // Searches only the grid's scroll view; a cell whose column is paged out is absent, so the
        // lookup returns null.
        return h.findViewById(R.id.horizontalScrollView).findViewWithTag(tag);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void gridsAreEditedCalculatedAndCarriedIntoTheFinishedOrder() throws Exception {
        main = AppHost.loadOrder(OrdersTest.WARTUNG);
        main.Konfiguration.put("Betatest", "true");
        Historie h = open();

        assertEquals("Ölheizung Keller", text(h, R.id.TextViewHistorieBezeichnung));
        EditText baujahr = cell(h, "a;1;3;8"); // TINYINT
        // The TINYINT filter drops the letter, so "20x13" becomes "2013".
        baujahr.setText("20x13");
        assertEquals("2013", baujahr.getText().toString());

        WebServiceTest.click(h, R.string.Messwerte);
        WebServiceTest.click(h, R.string.Zeile_hinzufuegen);
        AppHost.idle(); // laid out
        // A new row's date cell starts at today in dd.MM.yyyy; rows 0 and 1 came from the office,
        // so the new row 2 begins at index 22.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), ((EditText) cell(h, "m;2;0;22")).getText().toString());
        ((Spinner) cell(h, "m;2;1;23")).setSelection(0); // Heizöl EL
        AppHost.idle();
        ((EditText) cell(h, "m;2;2;24")).setText("180");  // Abgas
        ((EditText) cell(h, "m;2;3;25")).setText("20");   // Raum
        ((EditText) cell(h, "m;2;5;27")).setText("6");    // O2
        // Abgas 180, Raum 20 and O2 6 fill the computed columns 9 and 10, which are indices 22+9 =
        // 31 and 22+10 = 32.
        assertTrue(main.Messwerte.get(31).startsWith("8,37"));  // loss
        assertTrue(main.Messwerte.get(32).startsWith("91,62")); // rest

        WebServiceTest.click(h, R.string.Historie);
        // The Historie tab shows the order's history text instead of a grid.
        assertEquals("08.2024: Wartung, Düse getauscht. 01.2025: Störung Zündung behoben.", text(h, R.id.editTextInfo));
        back();
        // Reloading after back shows what outlived the screen: the filtered year, the first fuel
        // entry stored as "1" at index 23, and the computed rest.
        main.ladeAuftrag(OrdersTest.WARTUNG);
        AppHost.settle();

        assertEquals("2013", main.Ausstattung.get(8));
        assertEquals("1", main.Messwerte.get(23));
        assertTrue(main.Messwerte.get(32).startsWith("91,62"));

        // The technician finishes and signs the order: its F_ file carries the grids.
        Spinner status = main.findViewById(R.id.spinnerAuftragsStatus);
        status.setSelection(((ArrayAdapter<String>) status.getAdapter()).getPosition("Leistung erbracht"));
        AppHost.settle();
        main.zeigeAuftragHTML(main.findViewById(R.id.button1));
        // The signing screen is not driven here; the result with the signer and AuftragsZiel
        // Postausgang is delivered directly, which keeps the F_ file on the device for reading.
        WebService ws = Robolectric.buildActivity(WebService.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        WebServiceTest.click(ws, R.string.Unterschreiben);
        shadowOf(ws).receiveResult(shadowOf(ws).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("Unterzeichner", "A. Berger").putExtra("AuftragsZiel", "Postausgang"));
        // Two seconds on the main looper let the F_ file be written before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String f = new String(Files.readAllBytes(new File(main.getExternalFilesDir(null), "F_" + OrdersTest.WARTUNG + ".xml").toPath()), "UTF-8");
        assertTrue(f.contains("<Wert>2013</Wert>"));
        assertTrue(f.contains("<Wert>91,62"));
    }

    @Test
    public void cellsKeepToTheirColumnsTypeAndWidthAndANarrowGridShifts() {
        main = AppHost.loadOrder(OrdersTest.WARTUNG);
        Historie h = open();
        EditText leistung = cell(h, "a;2;4;14"); // REAL, Breite 6
        // The REAL filter drops the letter and the second comma ("12,5678") and cuts the text to
        // width 6, giving "12,567".
        leistung.setText("1a2,5,678");
        assertEquals("12,567", leistung.getText().toString());
        assertEquals("12,567", main.Ausstattung.get(14));

        h.maxSpaltenAllg = 2; // a narrow screen: two columns at a time
        WebServiceTest.click(h, R.string.Messwerte);
        WebServiceTest.click(h, R.string.Zeile_hinzufuegen);
        EditText datum = cell(h, "m;2;0;22"); // SMALLDATETIME, Breite 10
        // A date cell takes digits while being typed but rejects "x"; at its width of 10, a full
        // date takes no further digit.
        datum.setText("14");
        datum.append("x");
        assertEquals("14", datum.getText().toString());
        datum.setText("14.08.2025");
        datum.append("5");
        assertEquals("14.08.2025", datum.getText().toString());
        // With two columns a page, column 2 only appears after paging forward, and column 0 then
        // disappears.
        assertNull(cell(h, "m;0;2;2"));
        WebServiceTest.click(h, R.string.Spalten_vor);
        assertNotNull(cell(h, "m;0;2;2"));
        assertNull(cell(h, "m;0;0;0"));
        ((EditText) cell(h, "m;2;2;24")).setText("180"); // the results' columns 9 and 10 are not shown
        // An edit in a column that is shown reaches index 24 even though the computed columns are
        // off screen.
        assertEquals("180", main.Messwerte.get(24));
        WebServiceTest.click(h, R.string.Spalten_zurueck);
        assertNotNull(cell(h, "m;0;0;0"));

        WebServiceTest.click(h, R.string.Ausstattung);
        WebServiceTest.click(h, R.string.Spalten_vor);
        WebServiceTest.click(h, R.string.Zeile_hinzufuegen); // its column 0 is not shown
        // A row added while paged forward is still built: row 3, column 2 is 3*5+2 = 17.
        assertNotNull(cell(h, "a;3;2;17"));
    }

    @Test
    public void theOfficesColumnsWithoutAWidthAndItsUndatedRow() throws Exception {
        // The office sends text and date columns without a width, and its reading as an editable row without a date.
        Path order = Paths.get("target/office/orders/" + OrdersTest.WARTUNG + ".xml");
        // Removing both width tags and changing the first reading's Status from 0 to 1 while
        // dropping its first value reshapes the office's order before it loads.
        Files.writeString(order, Files.readString(order).replace("<Breite>20</Breite>", "").replace("<Breite>10</Breite>", "")
                .replaceFirst("<Status>0</Status>(\\s*<Werte><SpaltenNr>1</SpaltenNr><Wert>)14.08.2024", "<Status>1</Status>$1"));
        main = AppHost.loadOrder(OrdersTest.WARTUNG);
        Historie h = open(); // Ausstattung's text columns have no width
        h.maxSpaltenAllg = 2;
        WebServiceTest.click(h, R.string.Messwerte);
        WebServiceTest.click(h, R.string.Spalten_vor); // the date's column 0 is not shown
        ((EditText) cell(h, "m;1;2;13")).setText("172");
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(today, main.Messwerte.get(11));
        WebServiceTest.click(h, R.string.Spalten_zurueck);
        EditText datum = cell(h, "m;1;0;11"); // no width: the pattern's ten characters
        datum.append("5");
        // A full ten-character date refuses another digit.
        assertEquals(today, datum.getText().toString());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void aRealValueIsShownWithTheCommaItIsEditedWithOnADotLocaleDevice() {
        main = AppHost.loadOrder(OrdersTest.WARTUNG);
        EditText leistung = cell(open(), "a;1;4;9");
        // Even under en-US the REAL value is shown and stored with a comma.
        assertEquals("24,60", leistung.getText().toString());
        leistung.append("1");
        assertEquals("24,601", main.Ausstattung.get(9));
    }

    @Test
    public void onlyTheLastRowAddedOnTheDeviceIsDeletedAndTheDeletionIsKept() {
        main = AppHost.loadOrder(OrdersTest.WARTUNG);
        Historie h = open();
        WebServiceTest.click(h, R.string.Messwerte);
        // The office's rows can't be deleted, so the list keeps two rows of 11 cells.
        WebServiceTest.click(h, R.string.Zeile_loeschen); // the office's row stays
        assertEquals(22, main.Messwerte.size());
        WebServiceTest.click(h, R.string.Zeile_hinzufuegen);
        ((EditText) cell(h, "m;2;2;24")).setText("180");
        back();

        h = open(); // opens on Messwerte again
        assertNotNull(cell(h, "m;2;2;24"));
        WebServiceTest.click(h, R.string.Zeile_loeschen);
        // Only the row added on the device is removed.
        assertNull(cell(h, "m;2;2;24"));
        back();
        main.ladeAuftrag(OrdersTest.WARTUNG);
        AppHost.settle();
        // After reloading, the list is back to 22 entries, so the deletion was kept.
        assertEquals(22, main.Messwerte.size());
    }

    @Test
    public void orderWithoutGridsShowsItsPlainTextAndHasNoAttachments() throws Exception {
        main = AppHost.startMain(null).get();
        WebServiceTest.click(main, R.string.Historie); // no order loaded
        // With no order loaded, the Historie click starts nothing.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        Path order = Paths.get("target/office/orders/" + OrdersTest.WASSERHAHN + ".xml");
        // An AusstattungText element gives the WASSERHAHN order plain text and no grids; the list
        // fetch then brings the changed order in.
        Files.writeString(order, Files.readString(order).replace("</Auftrag>", "<AusstattungText>Gastherme im Flur</AusstattungText></Auftrag>"));
        main.holeAuftragsListe(null);
        AppHost.settle();
        main.ladeAuftrag(OrdersTest.WASSERHAHN);
        AppHost.settle();
        main.Konfiguration.put("Betatest", "true");
        Historie h = open();

        assertEquals("Gastherme im Flur", text(h, R.id.editTextInfo));
        // Without grids, both the grid container and the designation line are hidden.
        assertEquals(View.GONE, h.findViewById(R.id.scrollContainer).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.TextViewHistorieBezeichnungLayout).getVisibility());
        WebServiceTest.click(h, R.string.Messwerte);
        // The Messwerte tab has no text for this order.
        assertEquals("", text(h, R.id.editTextInfo));
        h.findViewById(R.id.buttonAttachments).performClick();
        assertEquals("Keine Anhänge vorhanden", ShadowToast.getTextOfLatestToast());
        // With no attachments, only a toast appears and no screen is started.
        assertNull(shadowOf(h).getNextStartedActivityForResult());
    }
}
