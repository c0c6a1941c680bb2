/*
 * Lets the user sign an order on a drawing view and enter the signer's name, then saves the
 * signature as a PNG file and returns the name to the calling activity. Both button handlers
 * record whether the order is marked "Postausgang" or "sofortsenden" and then run one shared
 * check. If the signature or the name is missing, a toast names the problem; otherwise the
 * signature is saved and the activity finishes.
 */
package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Unterschreiben extends Activity {

	
	String AuftragsGUID;
	/**
	 * Each button handler sets this just before checkAll, and saveSignatur turns it into the
	 * "AuftragsZiel" extra.
	 */
	boolean sendlater = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unterschreiben);
  		
		// The launching intent must carry an "AuftragsGUID" extra, which also names the signature
		// file.
		AuftragsGUID  =  getIntent().getExtras().getString("AuftragsGUID").toString () ;

		Log.d( "Unterschreiben", "AuftragsGUID: " + AuftragsGUID) ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.unterschreiben, menu);
		return true;
	}

	public void auftragInPostausgang(View view)
	{
		sendlater = true;
		checkAll();
	}
	
	public void auftragAbschliessen(View view)
	{
	    sendlater = false;
		checkAll();
	}

	private void checkAll()
	{
		String Fehlertext = "";
		// Pruefen ob alles ausgefuellt wurde
		bemalImageView iv = (bemalImageView) findViewById(R.id.bemalImageViewUnterschrift);
		if (!iv.isSigned ) {
			Fehlertext = "Bitte den Auftrag unterschreiben.";
		}
		
		TextView tv = (TextView) findViewById(R.id.editTextUnterzeichner);
		String  Unterzeichner = tv.getText().toString () ;
		if(Unterzeichner.equals("")){
			Fehlertext = Fehlertext + " Bitte das Feld Unterzeichner ausfüllen.";
		}
		// Both checks run first so the toast can name every missing input at once; only an empty
		// message lets the activity save and close.
		if(!Fehlertext.equals("")){
			// Fehlermeldung bringen
			Context context = getApplicationContext();
			CharSequence text = Fehlertext;
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		} else {
			saveSignatur () ;
			finish ();
		}
	}
	
 	// löscht Unterschrift  
	public void clearSignatur(View v){
		bemalImageView iv = (bemalImageView) findViewById(R.id.bemalImageViewUnterschrift);
		iv.clearSignature();
	}
	
 	// speichert die Unterschrift  
	public void saveSignatur(){
		// Unterzeichner		
		TextView tv = (TextView) findViewById(R.id.editTextUnterzeichner);
		String  Unterzeichner = tv.getText().toString () ;
  		// Intent schicken
		Intent data = new Intent();
	    data.putExtra("Unterzeichner", Unterzeichner   );
        if(sendlater)
		{
		   data.putExtra("AuftragsZiel", "Postausgang");
		}else{
			 data.putExtra("AuftragsZiel", "sofortsenden");
		}
  		// Zeichnung 
		bemalImageView bmlIV = (bemalImageView) findViewById(R.id.bemalImageViewUnterschrift);
		// With the drawing cache enabled, getDrawingCache returns the view's current pixels as the
		// bitmap to compress.
		bmlIV.setDrawingCacheEnabled(true);
		Bitmap bmap = bmlIV.getDrawingCache();
  		try {
			// The file goes in the app's external files directory as "<GUID>_SIG.png" and
			// overwrites any earlier file for the same order.
			File file = new File( getExternalFilesDir(null),AuftragsGUID + "_SIG.png");
			FileOutputStream out = new FileOutputStream(file, false);
			boolean saved = bmap.compress(Bitmap.CompressFormat.PNG, 95, out);
			out.close();
			// Only a saved signature gives RESULT_OK; otherwise the caller gets no data, as when
			// signing is cancelled.
			if (saved) setResult(RESULT_OK,data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
