/*
 * Drives the finishing of an order through Robolectric. The main screen's order gets a status and
 * is shown on a WebService screen. It is signed on an Unterschreiben screen, and the signer's
 * result is handed back to the WebService screen by hand. The static helpers are chained in the
 * order chooseStatus, show, openSigning, stroke and sign, and a helper returns null when the
 * previous screen refuses to open the next one. Assertions then read the office's received XML and
 * its embedded PDF, the signature PNG, the F_ file in the external files directory and the main
 * screen's order map.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 18: show the finished order, sign it, PDF and F_ file, send it or leave it in the Postausgang. */
@RunWith(RobolectricTestRunner.class)
public class FinishTest {

    /**
     * Shared with OrdersTest so both classes use one order key; it also names the H_, F_, _SIG.png
     * and _new.pdf files checked below.
     */
    static final String WARTUNG = OrdersTest.WARTUNG;

    @Rule
    public final AppHost.Office office = new AppHost.Office();
    MainActivity main;
    /**
     * The main activity's external files directory, where the H_ HTML, the F_ XML, the signature
     * PNG and the PDF are looked up.
     */
    File files;

    @Before
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the screen asks for nothing more
        main = AppHost.loadOrder(WARTUNG);
        // Null asks for the top-level app-specific directory rather than a typed subfolder.
        files = main.getExternalFilesDir(null);
    }

    /**
     * The label must match one of the adapter's strings exactly; ArrayAdapter.getPosition gives -1
     * for any other text.
     */
    static void chooseStatus(MainActivity main, String label) {
        Spinner spinner = main.findViewById(R.id.spinnerAuftragsStatus);
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(label));
        // Lets the work that follows the new selection run before the caller goes on.
        AppHost.settle();
    }

    /** The main screen's "Auftrag ansehen": the WebService screen it opens, or null. */
    static WebService show(MainActivity main) {
        WebServiceTest.click(main, R.string.Auftrag_ansehen);
        // getNext removes the recorded start, so later calls only see later starts; null means the
        // click opened nothing.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // setup runs create, start and resume with the intent the main screen built.
        return started == null ? null : Robolectric.buildActivity(WebService.class, started.intent).setup().get();
    }

    /** The WebService screen's "Unterschreiben": the signing screen it opens, or null. */
    static Unterschreiben openSigning(WebService ws) {
        WebServiceTest.click(ws, R.string.Unterschreiben);
        // peek leaves the start recorded, so sign can later take its intent with getNext and
        // deliver the result to it.
        ShadowActivity.IntentForResult started = shadowOf(ws).peekNextStartedActivityForResult();
        if (started == null) return null;
        Unterschreiben s = Robolectric.buildActivity(Unterschreiben.class, started.intent).setup().get();
        // Runs work posted during setup before the pad is touched.
        AppHost.idle();
        return s;
    }

    /** A finger's stroke across the pad. */
    static void stroke(Unterschreiben s) {
        bemalImageView pad = s.findViewById(R.id.bemalImageViewUnterschrift);
        long t = SystemClock.uptimeMillis();
        // Goes down at (20,40), through (80,90) to (160,50), and lifts there; a later test expects
        // (80,90) black and (20,90) white in the saved PNG.
        int[][] points = {{MotionEvent.ACTION_DOWN, 20, 40}, {MotionEvent.ACTION_MOVE, 80, 90},
                {MotionEvent.ACTION_MOVE, 160, 50}, {MotionEvent.ACTION_UP, 160, 50}};
        // Every event uses the same down and event time and meta state 0, and each is dispatched
        // straight to the pad view.
        for (int[] p : points) pad.dispatchTouchEvent(MotionEvent.obtain(t, t, p[0], p[1], p[2], 0));
    }

    /** Signs, names the signer and clicks the button with that label; the result goes back to the WebService screen. */
    static void sign(WebService ws, String name, int button) {
        Unterschreiben s = openSigning(ws);
        stroke(s);
        ((TextView) s.findViewById(R.id.editTextUnterzeichner)).setText(name);
        WebServiceTest.click(s, button);
        // A signing screen that accepted the input finishes itself; a refused click leaves it open
        // and fails here.
        assertTrue(s.isFinishing());
        // The two activities were built separately, so the WebService screen's recorded start is
        // consumed and the signer's code and intent are delivered to it directly.
        shadowOf(ws).receiveResult(shadowOf(ws).getNextStartedActivityForResult().intent,
                shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // Moves the main looper 1.5 s ahead so delayed work caused by the result runs, then
        // settles what that work queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AppHost.settle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pad's drawing cache is a real bitmap, as iText needs
    public void signedOrderReachesTheOfficeWithAPdfNamingTheSigner() throws Exception {
        // Without a finished status, show returns null and only a toast appears, as
        // showingNeedsAFinishedStatusAndAnAddressWhenMailing checks.
        chooseStatus(main, "Leistung erbracht");
        // These three entries add to the PDF the Messwerte values, the date and time line and the
        // closing text that are checked below.
        main.Konfiguration.put("MesswerteAufPDF", "true");
        main.Konfiguration.put("DatumZeitstempelAufPDF", "true");
        main.Konfiguration.put("Zusatztext", "Es gelten unsere AGB.");
        ((CheckBox) main.findViewById(R.id.checkBoxZeitenZeigen)).setChecked(true);
        ((TextView) main.findViewById(R.id.textDone)).setText("Filter gewechselt");
        WebService ws = show(main);
        // The screen renders the order's H_ HTML file from the files directory.
        assertTrue(WebServiceTest.shown(ws).endsWith("/H_" + WARTUNG + ".html"));

        sign(ws, "Anna Berger", R.string.Abschliessen);

        // The office receives the order as XML with the PDF in Base64 inside a PDF element.
        String sent = OrdersTest.office("received/auftraege/" + WARTUNG + ".xml");
        assertTrue(sent.contains("<Unterzeichner>Anna Berger</Unterzeichner>"));
        Matcher pdf = Pattern.compile("<PDF>([^<]+)</PDF>").matcher(sent);
        assertTrue(pdf.find());
        // The MIME decoder accepts line breaks inside the Base64 text.
        byte[] bytes = Base64.getMimeDecoder().decode(pdf.group(1));
        // ISO-8859-1 maps each byte to one char, so the binary PDF survives; splitting on the
        // marker and subtracting one counts it, e.g. two images give three pieces.
        assertEquals(2, new String(bytes, "ISO-8859-1").split("/Subtype/Image").length - 1); // logo and signature
        PdfReader reader = new PdfReader(bytes);
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, so the loop runs up to getNumberOfPages inclusive.
        for (int p = 1; p <= reader.getNumberOfPages(); p++) text.append(PdfTextExtractor.getTextFromPage(reader, p));
        // Each string is also the assertion message, so a failure names the missing text; the \n
        // in the last one is the extractor's line break before the page total.
        for (String shown : new String[] {"Kunde:", "Lindenweg 4", "Marktplatz 1", "VorgangsNr: WA-2025-0101", "Filter gewechselt",
                "Anfahrt 11.08.2025 08:30", "Ölfilter-Einsatz", "Heizöl EL", "Wirkungsgrad %", "93,00", "Es gelten unsere AGB.",
                "Unterschrift Kunde: Anna Berger", "Datum, Uhrzeit: ", "Seite 1 von\n1"}) {
            assertTrue(shown, text.toString().contains(shown));
        }
        // HTML bold markup must not reach the PDF text.
        assertFalse(text.toString().contains("<b>"));
        assertTrue(sent.matches("(?s).*<Signatur>[^<]+</Signatur>.*"));
        // The office's own copy of the order carries the new status.
        assertTrue(OrdersTest.office("orders/" + WARTUNG + ".xml").contains("<AuftragsStatus>LeistungErbracht<"));
        // A sent order leaves the device's map and leaves no F_ file behind.
        assertNull(main.Auftraege.get(WARTUNG));
        assertFalse(new File(files, "F_" + WARTUNG + ".xml").exists());
        assertEquals("Auftrag wählen", ((TextView) main.findViewById(R.id.button1)).getText().toString());
        // Sending ends by offering to synchronise attachments.
        assertEquals("Anhänge synchronisieren", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pad's drawing cache is a real bitmap, as iText needs
    public void orderSignedForLaterStaysInThePostausgangUntilTheNextFetch() throws Exception {
        chooseStatus(main, "teilerledigt");
        // Spaeter_senden keeps the signed order on the device instead of delivering it.
        sign(show(main), "Anna Berger", R.string.Spaeter_senden);

        // The H_ HTML is rewritten with the signer's name and an img tag for the PNG beside it.
        String html = new String(Files.readAllBytes(new File(files, "H_" + WARTUNG + ".html").toPath()), "UTF-8");
        assertTrue(html.contains("Anna Berger") && html.contains("<img src=\"" + WARTUNG + "_SIG.png\""));
        byte[] png = Files.readAllBytes(new File(files, WARTUNG + "_SIG.png").toPath());
        Bitmap sig = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.BLACK, sig.getPixel(80, 90)); // where the stroke turned
        // (20,90) lies off the stroke, so the PNG's background there is white.
        assertEquals(Color.WHITE, sig.getPixel(20, 90));
        // The waiting order is kept as an F_ file with status Postausgang, and the office has
        // received nothing yet.
        assertTrue(new File(files, "F_" + WARTUNG + ".xml").exists());
        assertEquals("Postausgang", main.Auftraege.get(WARTUNG).AuftragsStatus);
        assertFalse(Files.exists(Paths.get("target/office/received/auftraege/" + WARTUNG + ".xml")));

        // The next fetch of the order list delivers the waiting order, and it then leaves the map.
        main.holeAuftragsListe(null);
        AppHost.settle();
        assertTrue(OrdersTest.office("received/auftraege/" + WARTUNG + ".xml").contains("<Unterzeichner>Anna Berger</Unterzeichner>"));
        assertNull(main.Auftraege.get(WARTUNG));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pad's drawing cache is a real bitmap, as iText needs
    public void anUnsavedSignatureFilesNothingAndAnUnwritablePdfStopsNoOrder() {
        chooseStatus(main, "Leistung erbracht");
        WebService ws = show(main);
        Unterschreiben s = openSigning(ws);
        // A directory created under the PNG's name makes the file write at that path fail.
        File sigFile = new File(files, WARTUNG + "_SIG.png");
        assertTrue(sigFile.mkdir()); // the signature can't be written
        stroke(s);
        ((TextView) s.findViewById(R.id.editTextUnterzeichner)).setText("Anna Berger");
        WebServiceTest.click(s, R.string.Spaeter_senden);
        shadowOf(ws).receiveResult(shadowOf(ws).getNextStartedActivityForResult().intent,
                shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // With the signature unsaved, no F_ file is written.
        assertFalse(new File(files, "F_" + WARTUNG + ".xml").exists());

        // The same WebService screen is reused for a second attempt once the path is free.
        sigFile.delete();
        // A directory under the PDF's name blocks the PDF in the same way.
        assertTrue(new File(files, WARTUNG + "_new.pdf").mkdir()); // the PDF can't be written
        sign(ws, "Anna Berger", R.string.Spaeter_senden);
        // Even when the PDF can't be written, the order still reaches the Postausgang.
        assertTrue(new File(files, "F_" + WARTUNG + ".xml").exists());
        assertEquals("Postausgang", main.Auftraege.get(WARTUNG).AuftragsStatus);
    }

    @Test
    public void showingNeedsAFinishedStatusAndAnAddressWhenMailing() {
        // The loaded order's starting status is not a finished one, so showing it is refused.
        assertNull(show(main));
        assertEquals("Auftrag muss abgeschlossen sein.", ShadowToast.getTextOfLatestToast());

        chooseStatus(main, "Leistung erbracht");
        ((CheckBox) main.findViewById(R.id.checkBoxeMailSenden)).setChecked(true);
        ((TextView) main.findViewById(R.id.editEmailKunde)).setText("");
        assertNull(show(main));
        assertEquals("Bitte Kundenemail eintragen.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingIsRefusedWhenFinishedOrAlreadySigned() throws Exception {
        chooseStatus(main, "Leistung erbracht");
        WebService ws = show(main);
        // Even an empty F_ file is enough to refuse signing.
        Files.write(new File(files, "F_" + WARTUNG + ".xml").toPath(), new byte[0]);
        assertNull(openSigning(ws));
        assertEquals("Auftrag bereits abgeschlussen. Breche ab.", ShadowToast.getTextOfLatestToast());

        new File(files, "F_" + WARTUNG + ".xml").delete();
        // An existing PNG, even an empty one, refuses signing too.
        Files.write(new File(files, WARTUNG + "_SIG.png").toPath(), new byte[0]);
        assertNull(openSigning(ws));
        assertEquals("Unterschrift bereits vorhanden. Breche ab.", ShadowToast.getTextOfLatestToast());
        // With SykaKdNr set, an existing signature no longer stops the signing screen from
        // opening.
        main.Konfiguration.put("SykaKdNr", "4714");
        assertTrue(openSigning(ws) != null);
    }

    @Test
    public void signingScreenNamesWhatIsMissingAndClearsThePad() {
        chooseStatus(main, "Leistung erbracht");
        Unterschreiben s = openSigning(show(main));
        // With neither a stroke nor a signer, both messages are joined in one toast.
        WebServiceTest.click(s, R.string.Abschliessen);
        assertEquals("Bitte den Auftrag unterschreiben. Bitte das Feld Unterzeichner ausfüllen.", ShadowToast.getTextOfLatestToast());

        stroke(s);
        ((TextView) s.findViewById(R.id.editTextUnterzeichner)).setText("Anna Berger");
        // Clearing the pad removes the stroke but keeps the name, so only the signature message
        // remains.
        WebServiceTest.click(s, R.string.Unterschrift_loeschen);
        WebServiceTest.click(s, R.string.Spaeter_senden);
        assertEquals("Bitte den Auftrag unterschreiben.", ShadowToast.getTextOfLatestToast());
        // A refused click keeps the signing screen open.
        assertFalse(s.isFinishing());
    }
}
