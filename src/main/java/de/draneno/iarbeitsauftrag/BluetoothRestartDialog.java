/*
 * A modal dialog that restarts Bluetooth by switching the default adapter off and on again, then
 * reports the outcome to a listener. The constructor registers a state receiver and then disables
 * the adapter. The receiver switches the adapter back on at STATE_OFF; at STATE_ON it unregisters
 * itself, dismisses the dialog and calls success. The cancel button and the back key take the same
 * exit path but call canceled. If the adapter is already off when the dialog opens, nothing
 * switches it and the dialog waits for a state change or a cancel.
 */
package de.draneno.iarbeitsauftrag;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BluetoothRestartDialog extends AlertDialog {
	
	private Context myContext;
	private BluetoothAdapter btAdapter;
	private BtStatusReceiver receiver;
	private String TAG = "BT";
	private BluetoothRestartDialogListener listener;
	
 	public BluetoothRestartDialog(Context context, BluetoothRestartDialogListener listener) {
		super(context);
		myContext = context;
		this.listener = listener;
		
		this.setButton("Abbrechen", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogVerlassen(false);
			}
		});

		this.setMessage("Bluetooth wird neu gestartet." +"\n\n" +"Bitte warten, Ausdruck erfolgt in K\u00fcrze.");
		// Closed only by the button or the back key, which unregister the receiver.
		this.setCanceledOnTouchOutside(false);
 		
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		receiver = new BtStatusReceiver();
		// Registered before disabling so the STATE_OFF broadcast cannot be missed.
		myContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		bluetoothRestart();
	}
	
	private void bluetoothRestart() {
		if (btAdapter.isEnabled()) {
			btAdapter.disable();
		}
	}
	
	private void dialogVerlassen(boolean success) {
		// Every exit passes through here, so the receiver is unregistered before the listener is
		// told.
		myContext.unregisterReceiver(receiver);
		receiver = null;
		this.dismiss();
		if (success)
			listener.success();
		else
			listener.canceled();
	}
	
	@Override
	public void onBackPressed() {
		dialogVerlassen(false);
		// Call the superclass behavior
		super.onBackPressed();
 	}
	
 	private class BtStatusReceiver extends BroadcastReceiver {

 		@Override
 		public void onReceive(Context context, Intent intent) {
 			// A missing extra gives -1, which matches no case and is ignored.
 			final int state = intent.getIntExtra (BluetoothAdapter.EXTRA_STATE, -1);
 			switch (state) {
 				case BluetoothAdapter.STATE_OFF:
 					Log.i(TAG, "BluetoothRestart: BT is Off");
 					// Turning the adapter back on leads to STATE_ON, which closes the dialog with
 					// success.
 					btAdapter.enable();
 					break;
 				case BluetoothAdapter.STATE_ON:
 					Log.i(TAG, "BluetoothRestart: BT is On");
 					dialogVerlassen(true);
 					break;
 				case BluetoothAdapter.STATE_TURNING_OFF:
 					Log.i(TAG, "BluetoothRestart: BT Turning Off");
 					break;
 				case BluetoothAdapter.STATE_TURNING_ON:
 					Log.i(TAG, "BluetoothRestart: BT Turning On");
 					break;
 			}
 		}
 	}
 	public interface BluetoothRestartDialogListener {
 		public void success();
 		public void canceled();
 	}
 	
}
