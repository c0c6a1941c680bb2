/*
 * Prints the receipt of the finished WARTUNG order from the WebService screen through
 * Robolectric's Bluetooth shadows. Before each test, the adapter is switched on with one paired
 * printer, and that printer's RFCOMM socket is captured so its output can be read. The order is
 * then loaded, set to "Leistung erbracht" and its WebService screen shown through the FinishTest
 * helpers. One test compares the bytes the printer gets with the bon file and checks the busy
 * message on a second print. The other makes connecting fail and follows the Bluetooth restart,
 * one retry and the Druckerfehler dialog.
 */
package de.draneno.iarbeitsauftrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 19: the receipt from the WebService screen to the first paired Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    @Rule
    public final AppHost.Office office = new AppHost.Office();
    MainActivity main;
    BluetoothAdapter adapter;
    /** Robolectric hands every RFCOMM connection this one socket: the printer's end. */
    BluetoothSocket socket;
    WebService ws;

    @Before
    public void start() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        // The UUID is the standard Serial Port Profile one. The socket created here is the same
        // one the app will connect through.
        socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        main = AppHost.loadOrder(OrdersTest.WARTUNG);
        // The receipt belongs to a finished order, so the status is set first.
        FinishTest.chooseStatus(main, "Leistung erbracht");
        ws = FinishTest.show(main);
    }

    @Test
    public void receiptReachesThePairedPrinterWhichIsBusyMeanwhile() throws Exception {
        WebServiceTest.click(ws, R.string.Bon_drucken);
        assertEquals("Senden an Drucker", ShadowToast.getTextOfLatestToast());
        // A second print while the first is still being sent is refused with a dialog.
        WebServiceTest.click(ws, R.string.Bon_drucken);
        assertEquals("Ausdruck nicht möglich, da der Drucker noch beschäftigt ist.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        String bon = new String(Files.readAllBytes(new File(main.getExternalFilesDir(null), "B_" + OrdersTest.WARTUNG + ".bon").toPath()), "UTF-8");
        InputStream printed = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The printer's sink is drained until at least as many bytes arrived as the bon has
        // characters.
        AppHost.waitFor(() -> {
            try {
                while (printed.available() > 0) got.write(printed.read());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return got.size() >= bon.length();
        });
        // The bytes are decoded as ISO-8859-1, so each bon character, umlauts included, must
        // arrive as exactly one byte.
        assertEquals(bon, got.toString(StandardCharsets.ISO_8859_1));
        assertTrue(bon.contains("Anna Berger") && bon.contains("Ölfilter-Einsatz"));
    }

    void bluetoothState(int state) {
        // The broadcast reports a new adapter state to the app's receiver, and idle lets that
        // receiver run.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppHost.idle();
    }

    @Test
    public void failedConnectionRestartsBluetoothTriesOnceMoreThenReportsDruckerfehler() throws Exception {
        // With the socket closed and a connect exception set, every connection attempt fails with
        // "Drucker aus".
        socket.close();
        shadowOf(socket).setConnectException(new IOException("Drucker aus"));
        WebServiceTest.click(ws, R.string.Bon_drucken);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BluetoothRestartDialog);
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bluetooth wird neu gestartet.\n\nBitte warten, Ausdruck erfolgt in Kürze.", shadowOf(restart).getMessage().toString());
        // After the failure the app shows the restart dialog and switches Bluetooth off.
        assertFalse(adapter.isEnabled());

        // Once the state reads off, the app switches Bluetooth on again.
        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertTrue(adapter.isEnabled());
        // Once the state reads on, it tries once more. The second failure ends in Druckerfehler
        // with the exception's text, and the restart dialog is closed.
        bluetoothState(BluetoothAdapter.STATE_ON);
        AppHost.waitFor(() -> "Druckerfehler".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("Keine Verbindung zum Drucker: Drucker aus",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(restart.isShowing());
    }
}
