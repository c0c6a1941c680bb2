/*
 * Robolectric tests that edit a loaded order the way a user does on the main screen. Controls are
 * found by their text or content description and clicked. Child screens (EditView for fields,
 * SelListView for choices) are built from the intent the main screen started for a result, filled
 * in, and their result is handed back with done, which settles the app's background tasks. Results
 * are checked on screen, in MainActivity's lists and in the saved order file S_<GUID>.xml. Master
 * data is copied into the app's files before each test, and the office server runs through the
 * rule.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing an order on the main screen, with EditView and SelListView as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {

    /**
     * The order that most tests load.
     */
    static final String GUID = "3f2b6c1e-8a4d-4e6b-9c1a-2d5e7f9a0b11";

    @Rule
    public final AppHost.Office office = new AppHost.Office();
    MainActivity main;
    File files;
    Intent started;

    /** The device's media provider: Android hands it the camera's output file to scan (targetSdk 25). */
    public static class MediaProvider extends ContentProvider {
        @Override public Bundle call(String method, String file, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The files are copied before the app starts and replace any older copy, so each test
        // begins with the same articles, addresses, fitters and text blocks.
        for (String name : new String[] {"Artikel.xml", "Adressen.xml", "Monteure.xml", "Textbausteine.xml"})
            Files.copy(Paths.get("stubs/office/data/stammdaten", name), new File(files, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
    }

    /** Starts the app, fetches the order list and loads the order as the order choice returns it. */
    void load(String guid) {
        main = AppHost.loadOrder(guid);
        // Closes the question dialog that the order load leaves open, so it does not stay over the
        // main screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** Taps the main screen's control with this text or description. */
    void tap(String label) {
        // The whole window is searched; if no control matches or the click is not handled, the
        // assertion fails and names the label.
        assertTrue(label, tap(main.getWindow().getDecorView(), label));
        AppHost.idle();
    }

    /**
     * Depth first, and the first match wins. It matches a content description or a TextView's text
     * (which also covers Buttons) and returns what performClick returns.
     */
    boolean tap(View v, String label) {
        if (label.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && label.contentEquals(((TextView) v).getText()))
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tap(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    /** Builds the activity the main screen started for a result. */
    <T extends Activity> T open(Class<T> type) {
        // The child's focus is set on its decor view, so the screen has a focused view as on a
        // device.
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        T child = Robolectric.buildActivity(type, started).setup().get();
        shadowOf(child).setCurrentFocus(child.getWindow().getDecorView());
        return child;
    }

    /** Hands the finished child screen's result back to the main screen. */
    void done(Activity child) {
        // The child must have finished itself, for example through its save, OK or cancel button.
        assertTrue(child.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.settle();
    }

    void save(EditView ev) {
        ev.findViewById(R.id.buttonSpeichern).performClick();
        done(ev);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    String saved() throws Exception {
        // The order is saved in the app's files as "S_" plus its AuftragsGUID plus ".xml".
        return Files.readString(new File(files, "S_" + main.Auftrag.get("AuftragsGUID") + ".xml").toPath());
    }

    View row(Activity a, int list, int position) {
        ListView lv = a.findViewById(list);
        // Passing a null convertView builds a fresh row view, which also works for rows that are
        // not on screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    void search(SelListView sel, String text) {
        ((EditText) sel.findViewById(R.id.editSuchen)).setText(text);
    }

    void choose(SelListView sel, int position) {
        ListView lv = sel.findViewById(R.id.listViewSEL);
        // The row's position doubles as its id.
        lv.performItemClick(row(sel, R.id.listViewSEL, position), position, position);
    }

    /** A finger on the view, as Android dispatches it. */
    void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * field is an index into editTextObjects, in the same order as the tab-separated EditDataKeys;
     * index 5 of the header keys, geplanterTermin, is the DateTimePicker.
     */
    void edit(EditView ev, int field, String value) {
        ((EditText) ev.editTextObjects.get(field)).setText(value);
    }

    @Test
    public void headerAndRemarkAreEditedAndSavedAndTheListFollowsTheDate() throws Exception {
        load("7a9d0e42-1b3c-4d5e-8f60-718293a4b5c6");
        main.findViewById(R.id.textViewKopfdaten).performClick();
        EditView ev = open(EditView.class);
        assertEquals("Bezeichnung\tSachbearbeiter\terteiltDurch\tVorgangsNr\tArbeitsAuftragsNr\tgeplanterTermin\tErfassungsDatum",
                started.getStringExtra("EditDataKeys"));
        edit(ev, 0, "Brenner startet nicht");
        EditView.DateTimePicker termin = (EditView.DateTimePicker) ev.editTextObjects.get(5);
        // DatePicker months start at 0, so 8 is September, shown as 01.09.2025 and stored as
        // 2025-09-01T14:30:00.
        termin.DP.updateDate(2025, 8, 1);
        termin.TP.setHour(14);
        termin.TP.setMinute(30);
        save(ev);

        assertEquals("Brenner startet nicht", main.Auftrag.get("Bezeichnung"));
        assertEquals("Termin: 01.09.2025 Uhrzeit: 14:30", text(R.id.textViewKopfdaten));
        assertEquals("2025-09-01T14:30:00", main.Auftraege.get("7a9d0e42-1b3c-4d5e-8f60-718293a4b5c6").geplanterTermin);
        assertTrue(saved().contains("<Bezeichnung>Brenner startet nicht</Bezeichnung>"));

        // The label reads "einfügen" while the remark is empty and "öffnen" once it has text.
        assertEquals("Bemerkung einfügen", text(R.id.textViewBemerkung));
        main.findViewById(R.id.textViewBemerkung).performClick();
        ev = open(EditView.class);
        assertEquals("Freitext", started.getStringExtra("EditDataKeys"));
        edit(ev, 0, "Hund im Hof");
        save(ev);

        assertEquals("Bemerkung öffnen", text(R.id.textViewBemerkung));
        assertTrue(saved().contains("<Freitext>Hund im Hof</Freitext>"));
    }

    @Test
    public void addressesAreChosenEditedAndCopied() throws Exception {
        load(GUID);
        tap("Baustellenadresse suchen");
        SelListView sel = open(SelListView.class);
        // Row 2 of the address list shows a yellow bullet.
        ImageView ampel = row(sel, R.id.listViewSEL, 2).findViewById(R.id.Ampel);
        assertEquals(R.drawable.yellowbullet, shadowOf(ampel.getDrawable()).getCreatedFromResId());
        // The search finds by street, by town in any case and by address number; DataListe holds
        // the keys of the rows that match.
        search(sel, "Marktplatz");
        assertEquals(List.of("10020"), sel.DataListe);
        search(sel, "nebendorf");
        assertEquals(List.of("10030"), sel.DataListe);
        search(sel, "10010");
        assertEquals(List.of("10010"), sel.DataListe);
        // Choosing the address copies its e-mail, street and search name into the order.
        search(sel, "wohnbau");
        choose(sel, 0);
        done(sel);

        assertEquals("verwaltung@wohnbau.example", text(R.id.editEmailKunde));
        assertEquals("Marktplatz 1", main.Auftraege.get(GUID).Strasse);
        assertEquals("WOHNBAU", main.Auftraege.get(GUID).Suchname);

        main.findViewById(R.id.textView2).performClick();
        EditView ev = open(EditView.class);
        // Field 4 of the site address is the street.
        edit(ev, 4, "Marktplatz 3");
        save(ev);
        assertEquals("Marktplatz 3", main.Auftraege.get(GUID).Strasse);
        assertTrue(saved().contains("<Strasse>Marktplatz 3</Strasse>"));

        tap("Rechnungsadresse suchen");
        sel = open(SelListView.class);
        search(sel, "krause");
        choose(sel, 0);
        done(sel);
        assertTrue(text(R.id.textView3).contains("Dieter Krause"));
        // Copying makes the invoice address the same as the site address, so the saved invoice
        // address holds number 10020, the Marktplatz address chosen above.
        tap("Adresse kopieren");
        assertEquals(text(R.id.textView2), text(R.id.textView3));
        assertTrue(saved().contains("<AdrRechnung>\n<AdressNr>10020</AdressNr>"));
    }

    @Test
    public void positionsAreAddedCountedSummedAndReordered() throws Exception {
        load(GUID);
        // Tax is 19 % of net: 110,40 × 0.19 = 20,976, rounded to 20,98, and 110,40 + 20,98 =
        // 131,38.
        assertEquals("Netto: 110,40\nMwStr:  20,98\nSumme: 131,38", text(R.id.textViewSummen));
        tap("Artikel wählen");
        SelListView sel = open(SelListView.class);
        search(sel, "pauschale");
        assertEquals(List.of("900010"), sel.DataListe);
        // Choosing a row marks it and shows its bullet. The second choice, from the unfiltered
        // list, adds row 0, and OK returns both keys joined by a tab in the order they were
        // chosen.
        choose(sel, 0);
        assertEquals(View.VISIBLE, row(sel, R.id.listViewSEL, 0).findViewById(R.id.Ampel).getVisibility());
        search(sel, "");
        choose(sel, 0);
        sel.findViewById(R.id.buttonOK).performClick();
        assertEquals("900010\t100200", shadowOf(sel).getResultIntent().getStringExtra("SelectedKey"));
        done(sel);
        // Three positions plus the two chosen articles give five, and the first chosen one comes
        // right after the old positions.
        assertEquals(5, main.Positionen.size());
        assertEquals("Anfahrtspauschale", main.Positionen.get(3).KurzText1);

        tap("Artikel neu");
        EditView ev = open(EditView.class);
        // A new article's number field takes input (it has a key listener).
        assertTrue(((EditText) ev.editTextObjects.get(1)).getKeyListener() != null);
        edit(ev, 1, "M-1");
        edit(ev, 2, "Kleinmaterial");
        edit(ev, 5, "3,50");
        save(ev);
        // The manual article is stored as position 5 with ArtikelArt "manuell".
        assertEquals("manuell", main.Positionen.get(5).ArtikelArt);
        assertTrue(saved().contains("<ArtikelNr>M-1</ArtikelNr>"));

        View lohn = row(main, R.id.listView1, 2);
        lohn.findViewById(R.id.plus_btn).performClick();
        lohn.findViewById(R.id.minus_btn).performClick();
        lohn.findViewById(R.id.minus_btn).performClick();
        // The row shows the quantity with a decimal comma, while the file stores it with a dot.
        assertEquals("0,5", ((TextView) row(main, R.id.listView1, 2).findViewById(R.id.Menge)).getText().toString());
        // Right after the taps the file still holds 1.5; the last value is written later, together
        // with one "speichern..." toast.
        assertTrue(saved().contains("<Menge>1.5</Menge>"));
        int toasts = ShadowToast.shownToastCount();
        // Both the real clock and the looper's clock are moved on about two seconds, so a delay
        // measured with either has passed.
        Thread.sleep(1900);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(saved().contains("<Menge>0.5</Menge>"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("speichern...", ShadowToast.getTextOfLatestToast());

        row(main, R.id.listView1, 0).findViewById(R.id.KurzText1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ev = open(EditView.class);
        // The number field of an existing catalog position cannot be edited (no key listener).
        assertTrue(((EditText) ev.editTextObjects.get(1)).getKeyListener() == null);
        edit(ev, 0, "3");
        save(ev);
        assertEquals("3", main.Positionen.get(0).Menge);
        row(main, R.id.listView1, 1).findViewById(R.id.KurzText1).performClick();
        // Entry 1 of the position dialog removes position 1, leaving 6 - 1 = 5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(5, main.Positionen.size());
        // Again 19 %: 97,10 × 0.19 = 18,449, rounded to 18,45, for a total of 115,55.
        assertEquals("Netto:  97,10\nMwStr:  18,45\nSumme: 115,55", text(R.id.textViewSummen));

        tap("Ordnen");
        DynamicListView list = main.findViewById(R.id.listView1);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        List<String> order = new ArrayList<>();
        for (MainActivity.ArtikelTyp position : main.Positionen) order.add("<ArtikelNr>" + position.ArtikelNr + "<");
        // The expected order has the first two visible positions swapped, as the drag below should
        // leave them.
        Collections.swap(order, list.getFirstVisiblePosition(), list.getFirstVisiblePosition() + 1);
        // The finger is placed inside the first row's text view.
        float x = first.findViewById(R.id.KurzText1).getLeft() + 5;
        touch(list, MotionEvent.ACTION_DOWN, x, first.getTop() + first.getHeight() / 2f);
        // The second of idle time lets the long press fire, which picks the row up in "Ordnen"
        // mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float y = second.getTop() + second.getHeight() / 2f;
        // Moving onto the centre of the next row swaps the two positions, and lifting the finger
        // drops the row.
        touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        tap("fertig");
        assertEquals("Ordnen", ((TextView) main.findViewById(R.id.buttonOrdneArtikel)).getText().toString());
        String xml = saved();
        // Each article number must appear after the one before it, so the file keeps the new
        // order.
        for (String position : order) {
            assertTrue(position, xml.contains(position));
            xml = xml.substring(xml.indexOf(position) + position.length());
        }
    }

    @Test
    public void timesAreAddedOnTheRasterEditedAndSwipedAway() throws Exception {
        Path order = Paths.get("target/office/orders", GUID + ".xml"); // a drive over a month's end, its length left to the app
        Files.writeString(order, Files.readString(order).replace("<Anfang>2025-08-11T08:30:00", "<Anfang>2025-05-31T23:45:00")
                .replace("<Ende>2025-08-11T09:00:00", "<Ende>2025-06-01T00:15:00").replace("<Dauer>00:30:00</Dauer>", "<Dauer/>"));
        load(GUID);
        // With Dauer left empty the app works out the length itself: 23:45 to 00:15 across the end
        // of the month is 00:30:00.
        assertEquals("00:30:00", main.ZeitenListe.get(0).Dauer);
        tap("Anfahrt");
        tap("Arbeit");
        tap("Pause");
        assertEquals(4, main.ZeitenListe.size());
        MainActivity.ArbeitszeitStruct arbeit = main.ZeitenListe.get(2);
        assertEquals("Arbeit", arbeit.ZeitTyp);
        // The new work time starts on a quarter hour (minute 0, 15, 30 or 45) and gets a default
        // length of one hour.
        assertEquals(0, Integer.parseInt(arbeit.Anfang.substring(14, 16)) % 15);
        assertEquals("01:00:00", arbeit.Dauer);
        assertTrue(saved().contains("<ZeitTyp>Pause</ZeitTyp>"));

        ListView zeiten = main.findViewById(R.id.listViewZeiten);
        zeiten.performItemClick(row(main, R.id.listViewZeiten, 2), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        EditView ev = open(EditView.class);
        // The time editor's fields in order; the date is field 1 and the fitter spinner field 5.
        assertEquals("ZeitTyp\tDatum\tAnfang\tEnde\tDauer\tZeitMonteurNr", started.getStringExtra("EditDataKeys"));
        ((DatePicker) ev.editTextObjects.get(1)).updateDate(2025, 7, 11);
        // The minute pickers count in steps of 15: index 2 is :30 and index 1 is :15, so the time
        // becomes 08:30 to 10:15.
        ev.RTPAnfang.Std.setValue(8);
        ev.RTPAnfang.Min.setValue(2);
        ev.RTPEnde.Std.setValue(10);
        ev.RTPEnde.Min.setValue(1);
        // setValue does not call the change listener, so it is called here to update the length, 1
        // h 45 min.
        shadowOf(ev.RTPEnde.Min).getOnValueChangeListener().onValueChange(ev.RTPEnde.Min, 0, 1);
        assertEquals("01:45:00", ev.etDauer.getText().toString());
        ((Spinner) ev.editTextObjects.get(5)).setSelection(2);
        save(ev);
        MainActivity.ArbeitszeitStruct z = main.ZeitenListe.get(2);
        // Spinner entry 2 is fitter 5, whose name the list row shows.
        assertEquals("2025-08-11T08:30:00 2025-08-11T10:15:00 01:45:00 5", z.Anfang + " " + z.Ende + " " + z.Dauer + " " + z.ZeitMonteurNr);
        assertEquals("Ali Demir", ((TextView) row(main, R.id.listViewZeiten, 2).findViewById(R.id.ZeitMonteur)).getText().toString());

        // A sideways move of 240 px with no vertical movement comes right before the click on row
        // 3, the "Pause" entry, and that click removes the entry.
        zeiten.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        zeiten.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 250, 10, 0));
        zeiten.performItemClick(row(main, R.id.listViewZeiten, 3), 3, 3);
        AppHost.idle();
        assertEquals(3, main.ZeitenListe.size());
        assertFalse(saved().contains("<ZeitTyp>Pause</ZeitTyp>"));
    }

    @Test
    public void textBlocksAreAppendedToTheDoneText() throws Exception {
        load(GUID);
        tap("Textbaustein");
        SelListView sel = open(SelListView.class);
        search(sel, "abgas");
        // "abgas" matches the text block with key MESS.
        assertEquals(List.of("MESS"), sel.DataListe);
        choose(sel, 0);
        done(sel);
        tap("Textbaustein");
        sel = open(SelListView.class);
        // The second choice is row 0 of the unfiltered list.
        choose(sel, 0);
        done(sel);
        String done = "Abgasmessung durchgeführt, Werte im zulässigen Bereich. "
                + "Wartung nach Herstellervorgaben durchgeführt, Anlage in Ordnung.";
        // Both texts are joined with a single space, in the order they were chosen.
        assertEquals(done, text(R.id.textDone));
        assertTrue(saved().contains("<ausgefuehrteArbeiten>" + done + "</ausgefuehrteArbeiten>"));
    }

    @Test
    public void settingsAreEditedSavedAndRebuildTheScreen() {
        main = AppHost.startMain(null).get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Menu item 0 opens the settings in EditView, and Betatest is not among its keys.
        main.onOptionsItemSelected(menu.getItem(0));
        EditView ev = open(EditView.class);
        assertFalse(started.getStringExtra("EditDataKeys").contains("Betatest"));
        // Field 1 is a password field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) ev.editTextObjects.get(1)).getInputType());
        // Field 4 is the employee number; together with the checkbox at field 10 it shows up after
        // the save as the fitter's name on screen and the visible UGL button.
        edit(ev, 4, "5");
        edit(ev, 5, "Entwicklung-22");
        ((CheckBox) ev.editTextObjects.get(10)).setChecked(true);
        save(ev);

        assertEquals("Ali Demir", text(R.id.textMonteur));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageButtonUGLAuswahl).getVisibility());
        // Clearing the map and reading it again proves that the values were written to the
        // configuration file.
        main.Konfiguration.clear();
        main.loadKonfiguration();
        assertEquals("5", main.Konfiguration.get("MitarbeiterNr"));
        assertEquals("true", main.Konfiguration.get("ShowUGLButton"));

        tap("Einstellungen");
        ev = open(EditView.class);
        // The "Einstellungen" control opens a settings screen that includes Betatest at index 6,
        // as a checkbox.
        assertEquals(6, List.of(started.getStringExtra("EditDataKeys").split("\t")).indexOf("Betatest"));
        assertTrue(ev.editTextObjects.get(6) instanceof CheckBox);
    }

    @Test
    public void routeOpensTheSiteAddressAndAPhotoBecomesAnAttachment() throws Exception {
        load(GUID);
        tap("Route");
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The geo query holds postcode, town, street and house number, with spaces encoded as %20.
        assertEquals("geo:0,0?q=12345%20Musterstadt%20Lindenweg%204", route.getData().toString());

        tap("Foto");
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names the output file in the order's folder, and the test writes three
        // bytes there as the photo.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(files, GUID), photo.getParentFile());
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        String list = Files.readString(new File(files, "Attachments.xml").toPath());
        // A saved photo becomes an attachment of type "Bild" titled "Dokufoto", ready to be sent.
        assertTrue(list.contains("<Dateiname>" + photo.getName() + "</Dateiname>\n <AttachmentArt>Bild</AttachmentArt>\n"
                + " <Bezeichnung>Dokufoto</Bezeichnung>\n <Status>readytosend</Status>"));

        tap("Foto");
        camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // With the output file deleted before the result arrives, the app reports an error instead
        // of adding an entry.
        Files.delete(Paths.get(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Fehler beim Speichern des Bildes in der Anhangliste!", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.textView2).performClick();
        EditView ev = open(EditView.class);
        // Fields 4 to 6 of the site address are cleared, so Route has no address and starts
        // nothing.
        edit(ev, 4, "");
        edit(ev, 5, "");
        edit(ev, 6, "");
        save(ev);
        // Earlier started intents are cleared so they cannot satisfy the null check.
        shadowOf(main).clearNextStartedActivities();
        tap("Route");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theDateIsLeftOutOfTheHeaderWithoutTerminAendern() {
        load(GUID);
        main.Konfiguration.put("TerminAendern", "false");
        main.findViewById(R.id.textViewKopfdaten).performClick();
        // With "TerminAendern" set to "false", geplanterTermin is dropped from the header keys and
        // the other keys keep their order.
        assertEquals("Bezeichnung\tSachbearbeiter\terteiltDurch\tVorgangsNr\tArbeitsAuftragsNr\tErfassungsDatum",
                shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("EditDataKeys"));
    }

    @Test
    public void aQuantityStopsAboveZeroAndPricesCanBeHidden() {
        load(GUID);
        View lohn = row(main, R.id.listView1, 2);
        lohn.findViewById(R.id.minus_btn).performClick();
        lohn.findViewById(R.id.minus_btn).performClick();
        // A second "minus" would take the quantity to zero or below, so it stays at 0,5.
        assertEquals("0,5", main.Positionen.get(2).Menge);

        main.Konfiguration.put("PreiseZeigen", "false");
        // The order is loaded again so the new setting applies; sums and prices are then empty.
        main.ladeAuftrag(GUID);
        assertEquals("", text(R.id.textViewSummen));
        assertEquals("", ((TextView) row(main, R.id.listView1, 0).findViewById(R.id.Verkaufspreis)).getText().toString());
    }

    @Test
    public void cancelledAndUnknownSelectionsAddNothingAndARepeatedOneIsAPositionOfItsOwn() {
        load(GUID);
        tap("Artikel wählen");
        SelListView sel = open(SelListView.class);
        sel.findViewById(R.id.buttonAbbrechen).performClick();
        done(sel);
        // Cancelling adds nothing, so the order still has three positions.
        assertEquals(3, main.Positionen.size());

        tap("Artikel wählen");
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        // A result with an unknown key and a known key adds only the known article.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SelectedKey", "999999\t900010"));
        assertEquals(4, main.Positionen.size());
        assertEquals("900010", main.Positionen.get(3).ArtikelNr);

        tap("Artikel wählen");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SelectedKey", "900010"));
        // Choosing the same article again adds a separate position at index 4, and "plus" on that
        // row leaves position 3 at 1.
        row(main, R.id.listView1, 4).findViewById(R.id.plus_btn).performClick();
        assertEquals("1", main.Positionen.get(3).Menge);
        assertEquals("900010", main.Positionen.get(4).toHashMap().get("ArtikelNr"));
    }

    @Test
    public void damagedArticleAndAddressFilesAreReported() throws Exception {
        // One file holds text that is not XML and the other is empty; each is reported with its
        // own toast, and both lists stay empty.
        Files.writeString(new File(files, "Artikel.xml").toPath(), "Server Error");
        Files.writeString(new File(files, "Adressen.xml").toPath(), "");
        main = AppHost.startMain(null).get();
        assertTrue(ShadowToast.showedToast("Artikel.xml beschädigt"));
        assertTrue(ShadowToast.showedToast("Adressen.xml beschädigt"));
        assertTrue(main.Artikel.isEmpty() && main.Adressen.isEmpty());
    }
}
