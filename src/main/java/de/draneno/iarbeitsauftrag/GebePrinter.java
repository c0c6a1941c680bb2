package de.draneno.iarbeitsauftrag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Driver for the Bluetooth receipt printer (serial port profile). openDevice connects in the
 * background and reports connectionEstablished; druckeText then sends the text and closes the
 * connection. If connecting fails, Bluetooth is restarted with BluetoothRestartDialog and the
 * connection is tried once more. All listener calls arrive on the UI thread.
 */
public class GebePrinter {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private String TAG = "BT";
	private Context myContext;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private OnBluetoothEventsListener listener;
	private BluetoothSocket socket;
	private String mac;
	private boolean busy = false;	// nur im UI-Thread geändert

	/**
	 * context must be an Activity, because the restart dialog is shown on it.
	 */
	public GebePrinter(Context context) {
		myContext = context;
	}

	public void setBluetoothEventsListener(OnBluetoothEventsListener listener) {
		this.listener = listener;
	}

	/**
	 * False from openDevice until printFinished or connectionFailure has been reported.
	 */
	public boolean naechsterAusdruckMoeglich() {
		return !busy;
	}

	public void openDevice(String mac) {
		this.mac = mac;
		busy = true;
		verbinden(true);
	}

	/**
	 * Sends text (ISO-8859-1, the printer must use the Latin-1 code page), closes the connection
	 * and reports printFinished. Only valid after connectionEstablished.
	 */
	public void druckeText(final String text) {
		new Thread(new Runnable() {
			public void run() {
				try {
					OutputStream out = socket.getOutputStream();
					out.write(text.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				} catch (IOException e) {
					Log.e(TAG, "druckeText: " + e.getMessage());
					schliessen();
					melden(false, "Fehler beim Senden an den Drucker: " + e.getMessage());
					return;
				}
				schliessen();
				melden(true, null);
			}
		}).start();
	}

	// baut die Verbindung im Hintergrund auf; beim ersten Fehlschlag wird Bluetooth neu gestartet
	private void verbinden(final boolean erster) {
		new Thread(new Runnable() {
			public void run() {
				try {
					socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
							.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
				} catch (final IOException e) {
					Log.e(TAG, "openDevice: " + e.getMessage());
					schliessen();
					final String mess = "Keine Verbindung zum Drucker: " + e.getMessage();
					if (!erster) {
						melden(false, mess);
						return;
					}
					uiHandler.post(new Runnable() {
						public void run() {
							new BluetoothRestartDialog(myContext, new BluetoothRestartDialog.BluetoothRestartDialogListener() {
								public void success() {
									verbinden(false);
								}
								public void canceled() {
									busy = false;
									listener.connectionFailure(mess);
								}
							}).show();
						}
					});
					return;
				}
				uiHandler.post(new Runnable() {
					public void run() {
						listener.connectionEstablished();
					}
				});
			}
		}).start();
	}

	private void schliessen() {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close: " + e.getMessage());
		}
		socket = null;
	}

	// Ende des Ausdrucks im UI-Thread melden: printFinished oder connectionFailure
	private void melden(final boolean ok, final String mess) {
		uiHandler.post(new Runnable() {
			public void run() {
				busy = false;
				if (ok) listener.printFinished();
				else listener.connectionFailure(mess);
			}
		});
	}

	public interface OnBluetoothEventsListener {
		public void printFinished();
		public void connectionFailure(String mess);
		public void connectionEstablished();
	}
}
