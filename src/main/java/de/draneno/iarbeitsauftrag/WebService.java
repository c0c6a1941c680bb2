/*
 * Runs an Android screen built around a WebView, with buttons that fetch master data from a SOAP
 * endpoint, send a signed order, upload the app's data directory to support, and print a receipt
 * over Bluetooth. Each request handler checks the network through the shared program object and
 * locks the screen with lockInterface. It then sets SOAPCaller and gives a hand-built envelope to
 * SoapCommunication, whose onPostExecute passes the reply to processSOAPAnswer; that method picks
 * a branch by SOAPCaller, decodes the base64 buf and writes files to external storage. When opened
 * with WebViewCaller "AuftragHTML", the screen shows one order, starts the Unterschreiben
 * activity, and on its return rewrites the HTML, builds the F_ XML and sends it.
 */
package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebService extends Activity {

	/**
	 * Request code for the Unterschreiben activity. onActivityResult goes past its switch only for
	 * this value.
	 */
	private static final int AUFTRAG_UNTERSCHREIBEN = 66;
	/**
	 * Static, so every instance of this screen shares the program object fetched in onCreate. All
	 * network checks, file writes, logging and data reloads go through it.
	 */
	private static MainActivity myProgrammBasis;
	/**
	 * Name of the request in flight. It forms the send_ and SOAP_ file names and selects the
	 * branch in processSOAPAnswer, so it must be set before SoapCommunication is executed, and it
	 * is read again only when the answer arrives.
	 */
	String SOAPCaller;
	/**
	 * One dialog, reused by lockInterface and dismissed in onPostExecute or in the delayed send
	 * step after signing.
	 */
	ProgressDialog myProgressDialog = null;
	JCPFunctions myfunctions = new JCPFunctions();

	/**
	 * Absolute paths gathered by scandir for the support archive. nachhauseTelefonieren clears the
	 * list before each scan, so repeated sends do not add the same paths twice.
	 */
	ArrayList<String> FilesToZip = new ArrayList<String>();
	/**
	 * Item id for the menu entry added in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected.
	 */
	private final int MENU_SEND_DATA_TO_SUPPORT = 0;

	/**
	 * Overwritten from the AuftragsZiel extra that the signature screen returns. When it is false,
	 * the finished order is written and marked Postausgang but not sent.
	 */
	boolean sofortsenden = true;
	/**
	 * True only in the signed-order view. holeAuftragsListe and showHilfe then return without
	 * doing anything.
	 */
	boolean verarbeitefertigenAuftrag = false;

	/**
	 * Created on the first druckeBON call and kept, so later prints reuse the same printer object.
	 */
	private GebePrinter gebePrinter = null;
	private ArrayList<String> arrayMAC = null;
	/**
	 * MAC of the first bonded Bluetooth device. While it is empty, druckeBON returns without
	 * printing.
	 */
	private String MAC = "";

	public WebService() {
		SOAPCaller = null;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_service);

		// Must run before any other line that touches myProgrammBasis, because the static field is
		// filled only here.
		myProgrammBasis = ((AppWithGlobalData)getApplicationContext()).getMyProgrammBasis();
		WebView wv = (WebView) findViewById(R.id.webView1);
		WebSettings ws = wv.getSettings();
		// LOAD_NO_CACHE makes the WebView load pages again instead of showing cached copies, so
		// rewritten local HTML appears as it is now.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);


		TextView tw = (TextView) findViewById(R.id.textVersionInfo);
		tw.setText("Version: "+myProgrammBasis.packInfo.versionName);

		// Set Props of Abruf-Button
		Button b = (Button) findViewById(R.id.buttonAdressen);
		// Only the exact configuration value "true" enables the address button. Any other string
		// disables it.
		if (myProgrammBasis.Konfiguration.get("AdressenAbrufen").equals("true")) {
			b.setEnabled(true);
		} else {
			b.setEnabled(false);
		}

		// The extras decide the mode. With WebViewCaller "AuftragHTML", the sign button stays
		// usable and the order HTML is shown. In every other case, including a start with no
		// extras at all, the sign button is blanked and disabled.
		Bundle b1 = getIntent().getExtras();
		if (b1 != null) {

			if (b1.getString("WebViewCaller") != null) {

				if (b1.getString("WebViewCaller").equals("AuftragHTML")) {

					// Dont allow send data
					TableLayout tl = (TableLayout) findViewById(R.id.tablewebviewWS);
					// Removing the download row takes the data-loading buttons off the screen
					// while a single order is shown for signing.
					tl.removeView((TableRow) findViewById(R.id.tableRowDownload));

					TableRow rBT = (TableRow) findViewById(R.id.tableRowWSBT);

					Button hilfeBTN = (Button) findViewById(R.id.buttonHilfe);
					hilfeBTN.setText("");
					hilfeBTN.setBackgroundResource(R.drawable.switch357trans);
					hilfeBTN.setEnabled(false);

					Button AuftragslisteW = (Button) findViewById(R.id.buttonAuftragslisteW);
					AuftragslisteW.setText("");
					AuftragslisteW.setBackgroundResource(R.drawable.switch357trans);
					AuftragslisteW.setEnabled(false);

					// Set before showAuftragHTML so the list and help buttons are already inert
					// while the page loads.
					verarbeitefertigenAuftrag = true;

					// Show AuftragHTML
					showAuftragHTML(b1.getString("AuftragsGUID"));
				} else {
					Button b2 = (Button) findViewById(R.id.buttonUnterschreiben);

					b2.setText("");
					b2.setBackgroundResource(R.drawable.switch357trans);
					b2.setEnabled(false);

				}
			} else {
				Button b2 = (Button) findViewById(R.id.buttonUnterschreiben);

				b2.setText("");
				b2.setBackgroundResource(R.drawable.switch357trans);
				b2.setEnabled(false);
			}

			// A Batch extra of "SyncAttachments" starts the attachment sync at once, in whichever
			// mode the screen was opened.
			if (b1.getString("Batch")!=null) {
				if (b1.getString("Batch").equals("SyncAttachments")) {
					syncAttachments();
				}
			}

		} else {
			Button b2 = (Button) findViewById(R.id.buttonUnterschreiben);

			b2.setText("");
			b2.setBackgroundResource(R.drawable.switch357trans);
			b2.setEnabled(false);
		}


        // bluetooth setup
        arrayMAC = new ArrayList<String>();
        // getDefaultAdapter returns null on devices without Bluetooth. In that case only the alert
        // is shown and no MAC is collected.
        BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();

		if (BTAdapter==null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Dieses Androidgerät unterstützt kein Bluetooth.")
					.setTitle("Hinweis")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (!BTAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Asks the user to turn Bluetooth on. The result comes back with request code 1,
				// which onActivityResult sends to its default branch and ignores.
				startActivityForResult(enableBtIntent, 1);
			}
		}

		if (BTAdapter != null) {
			// The bonded set is read right away. While the adapter is still off it can be empty,
			// which leaves MAC empty until the screen is created again.
			Set<BluetoothDevice> pairedDevices = BTAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice pairedDevice : pairedDevices) {
					arrayMAC.add(pairedDevice.getAddress());
					Log.d("Gebe Print",pairedDevice.getName() + "  " + pairedDevice.getAddress());
				}
				if (arrayMAC.size()>0) {
					// Only the first device the set yields becomes the print target, even when
					// several printers are paired.
					MAC = arrayMAC.get(0);
				}
			}
		}
	}

	/**
	 * Shows H_<guid>.html from the app's external files directory as a file URL. The cache is off
	 * so that a version rewritten after signing is displayed instead of an older copy.
	 */
	private void showAuftragHTML(String auftragsGuid) {
		myProgrammBasis.MyLog("mylog.dat", "showAuftragHTML");

		// load html
		File directory = getExternalFilesDir(null);
		File f = new File(directory, "H_" + auftragsGuid + ".html");

		Log.d("showAuftragHTML", "loading: file:///" + f.getAbsolutePath());
		WebView wv = (WebView) findViewById(R.id.webView1);
		WebSettings ws = wv.getSettings();
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setAppCacheEnabled(false);
		wv.loadUrl("file:///" + f.getAbsolutePath());
	}

	/**
	 * Button handler. It is ignored in signed-order mode; otherwise the order-list download is
	 * left to the program object.
	 */
	public void holeAuftragsListe(View v) {
		if (verarbeitefertigenAuftrag) {
			return;
		}

		Log.i("holeAuftragsListe", "Start from WebserviceView");
		myProgrammBasis.holeAuftragsListePub();
	}

	public void syncAttachments(View v) {
		syncAttachments();
	}

	/**
	 * Returns before locking the screen when isNetworkOnline(true) reports offline. setWebservice
	 * hands this activity to the program object before syncAuftrAndAtt starts. Nothing in this
	 * method dismisses the dialog it shows.
	 */
	public void syncAttachments() {
		if (!myProgrammBasis.isNetworkOnline(true)) {
			return;
		}
		lockInterface("Sync Attachments");
		Log.d("syncAttachmentsAct","Start from WebserviceView");
		myProgrammBasis.setWebservice(this);
		myProgrammBasis.syncAuftrAndAtt(true);
	}

	/**
	 * Button path for the support upload. Unlike the menu path in onOptionsItemSelected, it checks
	 * the network first.
	 */
	public void sendDataToSupport(View v) {
		if (!myProgrammBasis.isNetworkOnline(true)) {
			return;
		}
		Log.i("sendDataToSupport","Start from WebserviceView");
		nachhauseTelefonieren();
	}

	/**
	 * Order matters here: the list is cleared and filled by scandir, Compress writes DataDir.zip,
	 * and only then does PackFileToSend read the finished archive as base64. Scanning and zipping
	 * run on the UI thread, and only the upload runs in the background.
	 */
	private void nachhauseTelefonieren() {
		lockInterface("Sende Daten an Support");

		FilesToZip.clear();
		scandir(getExternalFilesDir(null));

		String[] zipfiles = new String[FilesToZip.size()];
		zipfiles = FilesToZip.toArray(zipfiles);

		String zipFileString = getExternalFilesDir(null).toString() + "/DataDir.zip";
		Compress archive = new Compress(zipfiles, zipFileString);
		archive.zip();
		genSOAPsendDataDirZip(PackFileToSend("DataDir.zip"));
	}

	/**
	 * Recursive depth-first walk that adds every file except .zip and .png files and
	 * send_SendeDataDirZip.xml. SoapCommunication writes that XML file, and it holds the base64 of
	 * an earlier upload. A directory that does not exist adds nothing.
	 */
	public void scandir(File dir) {
		String ext;
		if (dir.exists()) {
			// get directory listing
			File[] files = dir.listFiles();

			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					scandir(file);
				} else {
					// path to file
					ext = GetFileExt(file.toString());
					// The empty branch is the exclusion. Matching files are simply not added.
					if (ext.equals("zip") || ext.equals("png")
							|| file.getName().equals("send_SendeDataDirZip.xml")) {

					} else {
						Log.d("scandir","Found:"+file.toString());
						FilesToZip.add(file.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Returns the text after the last dot. With no dot, lastIndexOf gives -1, so the whole string
	 * comes back. Examples: "a.tar.gz" gives "gz", "README" gives "README", and "/dir.v/file"
	 * gives "v/file".
	 */
	public String GetFileExt(String fileName) {
		return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
	}

	public void ladeArtikel(View v) {
		Log.i("getArtikelListe", "Start");
		if (!myProgrammBasis.isNetworkOnline(true)) {
			return;
		}
		lockInterface( "Lade Artikel");
		genSOAPgetArtikel();
	}

	public void ladeAGB(View v) {
		Log.i("ladeAGB","Start");
		if (!myProgrammBasis.isNetworkOnline(true)) {
			return;
		}
		lockInterface( "Lade AGB");
		genSOAPgetAGB();
	}

	/**
	 * Runs only when an AuftragsGUID extra exists. It stops if F_<guid>.xml already exists,
	 * meaning the order was finished, or if <guid>_SIG.png exists, unless SykaKdNr is "4714".
	 * After these checks it opens the signature screen.
	 */
	public void auftragUnterschreiben(View v) {
		if (getIntent().getExtras().getString("AuftragsGUID") == null) {
			return;
		}

		File directory = getExternalFilesDir(null);
		File f = new File(directory, "F_"+getIntent().getExtras().getString("AuftragsGUID")+".xml");
		if (f.exists()) {
			myProgrammBasis.WarnMessage("Auftrag bereits abgeschlussen. Breche ab.");
			return;
		}

		// Check, if signature already given
		directory = getExternalFilesDir(null);
		File fsig = new File(directory, getIntent().getExtras().getString("AuftragsGUID")+"_SIG.png");

		Log.d("Unterschreiben",myProgrammBasis.Konfiguration.get("SykaKdNr"));
		// When SykaKdNr is exactly "4714", an existing signature does not block signing again.
		// Every other value stops here.
		if ((fsig.exists())&&(!myProgrammBasis.Konfiguration.get("SykaKdNr").toString().equals("4714"))){
			myProgrammBasis.WarnMessage("Unterschrift bereits vorhanden. Breche ab.");
			return;
		}

		Intent intent = new Intent(v.getContext(), Unterschreiben.class);
		// pass values
		intent.putExtra("AuftragsGUID", getIntent().getExtras().getString("AuftragsGUID").toString());

		// The result arrives in onActivityResult under AUFTRAG_UNTERSCHREIBEN.
		startActivityForResult(intent, AUFTRAG_UNTERSCHREIBEN);
	}

	public void ladeMonteure(View v) {
		if (!myProgrammBasis.isNetworkOnline(true)) {
			return;
		}
		lockInterface( "Lade Monteure");
		genSOAPgetMonteure();
	}

	// Sperren der Oberfläche mit einem Fortschrittsdialog
	void lockInterface(String title) {
		// Dismisses any dialog still showing before a new one is shown, so two progress dialogs
		// never stack. The instance made in the null branch is replaced at once by the one from
		// ProgressDialog.show.
		if (myProgressDialog == null) {
			myProgressDialog = new ProgressDialog(this);
		} else {
			myProgressDialog.dismiss();
		}

		// An indeterminate dialog from this show overload cannot be cancelled by the user. It
		// stays until code dismisses it.
		myProgressDialog = ProgressDialog.show(this,
				"Einen Moment bitte.", title, true);
	}

	public void ladeTextbausteine(View v) {
		if (!myProgrammBasis.isNetworkOnline(true)) {
			return;
		}
		lockInterface("lade Textbausteine ...");
		genSOAPgetTextbausteine();
	}

	public void ladeAdressen(View v) {
		if (!myProgrammBasis.isNetworkOnline(true)) {
			return;
		}
		lockInterface("lade Adressen...");
		genSOAPgetAdressen();
	}

	/**
	 * Runs with no network check and no progress dialog. The toast appears as soon as
	 * loadTemplates returns, and the logo request then goes through the program object.
	 */
	public void ladeTemplates(View v) {
		myProgrammBasis.loadTemplates("update");

		Toast resultToast = Toast.makeText(getApplicationContext(),
				"Templates geladen", Toast.LENGTH_LONG);
		resultToast.show();

		// Templatelogos laden und speichern
		myProgrammBasis.genSOAPLogoLaden();
	}

	public void getKonfiguration(View v) {
		if (!myProgrammBasis.isNetworkOnline(true)) {
			return;
		}
		lockInterface("lade Konfiguration...");
		genSOAPgetKonfiguration();
	}

	public void showHilfe(View v) {
		if (verarbeitefertigenAuftrag) {
			return;
		}

		if (!myProgrammBasis.isNetworkOnline(true)) {
			return;
		}
		WebView wv = (WebView) findViewById(R.id.webView1);
		// Loads the help page from the web. This does nothing in signed-order mode or when
		// offline.
		wv.loadUrl("http://vendor.example/i_arbeitsauftrag_hilfe.htm");
	}


	/**
	 * Posts each envelope passed to execute and returns the body of the last answer. Every caller
	 * here passes exactly one envelope. Any exception leaves the result at "", which
	 * processSOAPAnswer reports as no answer from the server.
	 */
	private class SoapCommunication extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {

			String mystring = "";
			for (String url : urls) {
				try {
					// The request is written to send_<SOAPCaller>.xml for diagnosis. If that write
					// fails, it is only logged and the request is still sent.
					String FileName = "send_" + SOAPCaller + ".xml";
					if (myProgrammBasis.DebugMode) myProgrammBasis.MyLog("mylog.dat",
							"WS send SOAPrequest " + SOAPCaller);
					myProgrammBasis.WriteFileExtStor("Request to: "+ myProgrammBasis.SykaURL + "iPadAbgleich.asmx" +
											"\nRequest: "+url,
							FileName);
				} catch (IOException e) {
					Log.d("File Writing: ", "Error writing SOAPRequest");
					e.printStackTrace();
				}
				String DraneNoSOAPURL = myProgrammBasis.SykaURL
						+ "iPadAbgleich.asmx";
				try {
					// A new client is made for every request, so no connection or cookie state
					// carries over between calls.
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(DraneNoSOAPURL);

					// Post the SOAP Request to the Server
					StringEntity myEntity = new StringEntity(url, "UTF-8");
					myEntity.setContentEncoding("UTF-8");
					myEntity.setContentType("text/xml");

					// Set the built SOAP message as the content
					post.setEntity(myEntity);

					/*
					 * Headdata
					 */
					// get Android release
					String version = Build.VERSION.CODENAME;
					String release = Build.VERSION.RELEASE;
					String model = Build.MODEL;
					String manufacturer = Build.MANUFACTURER;
					String packVersion = myProgrammBasis.packInfo.versionName;
					String packName = myProgrammBasis.packInfo.applicationInfo.loadLabel(getPackageManager()).toString();

					// Example: label "App", version "1.2", maker "M", model "X", release "8.0",
					// codename "REL" give "App/1.2 (M-X; Android 8.0; de-DE; rv:-) Java App/1.2
					// (REL)".
					String useragent = packName + "/" + packVersion + " ("
							+ manufacturer + "-" + model + "; Android " + release
							+ "; de-DE; rv:-) Java " + packName + "/" + packVersion
							+ " (" + version + ")";

					post.setHeader("User-Agent", useragent);
					post.setHeader("Accept",
							"text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
					// Replaces the entity's "text/xml" with a value that also names the charset,
					// matching the UTF-8 encoding of the body.
					post.setHeader("Content-Type", "text/xml; charset=utf-8");

					HttpResponse response = null;

					// Execute Post Method
					response = client.execute(post);

					// Get response data
					mystring = EntityUtils.toString(((BasicHttpResponse) response)
							.getEntity());

					Log.d("SoapCommunication","recieved server answer");
				} catch (Exception e) {
					Log.d("SoapCommunication","Error sending SOAPRequest");
					e.printStackTrace();
				}

			}
			return mystring;
		}

		@Override
		protected void onPostExecute(String result) {
			processSOAPAnswer(result);
			if (myProgressDialog!=null) {
				myProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Every GetStammdaten request has the same shape: the auth block from genSOAPAuthBlock, then
	 * StammdatenTyp. This one sends no PackTyp, and its answer branch requires
	 * "<PackTyp>ungepackt</PackTyp>" in the reply.
	 */
	private void genSOAPgetKonfiguration() {
		SOAPCaller = "Konfiguration";
		new SoapCommunication()
				.execute("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
						+ "<soap:Body>"
						+ "<GetStammdaten xmlns=\"http://www.vendor.example/SoapService/\">"
						+ myProgrammBasis.genSOAPAuthBlock() // Loginauth block
						+ "<StammdatenTyp>iPadConfig</StammdatenTyp>"
						+ "</GetStammdaten>" + "</soap:Body>"
						+ "</soap:Envelope>");
	}

	/**
	 * The answer is handled in the AGB branch of processSOAPAnswer, which saves the decoded buf as
	 * AGB.pdf and opens it in a viewer.
	 */
	private void genSOAPgetAGB() {
		SOAPCaller = "AGB";
		new SoapCommunication()
				.execute("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
						+ "<soap:Body>"
						+ "<GetStammdaten xmlns=\"http://www.vendor.example/SoapService/\">"
						+ myProgrammBasis.genSOAPAuthBlock() // Loginauth block
						+ "<StammdatenTyp>AGB</StammdatenTyp>"
						+ "<PackTyp>Zip</PackTyp>"
						+ "</GetStammdaten>" + "</soap:Body>"
						+ "</soap:Envelope>");
	}

	/**
	 * The answer is unpacked through unzipandsave("Monteure") and reloaded with loadMonteure.
	 */
	public void genSOAPgetMonteure() {
		SOAPCaller = "Monteure";
		new SoapCommunication()
				.execute("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
						+ "<soap:Body>"
						+ "<GetStammdaten xmlns=\"http://www.vendor.example/SoapService/\">"
						+ myProgrammBasis.genSOAPAuthBlock() // Loginauth block
						+ "<StammdatenTyp>Monteure</StammdatenTyp>"
						+ "<PackTyp>Zip</PackTyp>"
						+ "</GetStammdaten>" + "</soap:Body>"
						+ "</soap:Envelope>");
	}
	/**
	 * A reply whose buf reads "noElement" ends with a toast instead of an unzip.
	 */
	public void genSOAPgetTextbausteine() {
		SOAPCaller = "Textbausteine";
		new SoapCommunication()
				.execute("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
						+ "<soap:Body>"
						+ "<GetStammdaten xmlns=\"http://www.vendor.example/SoapService/\">"
						+ myProgrammBasis.genSOAPAuthBlock() // Loginauth block
						+ "<StammdatenTyp>Textbausteine</StammdatenTyp>"
						+ "<PackTyp>Zip</PackTyp>"
						+ "</GetStammdaten>" + "</soap:Body>"
						+ "</soap:Envelope>");
	}

	/**
	 * The answer is stored as Adressen.zip, then unpacked and loaded through the program object.
	 */
	public void genSOAPgetAdressen() {
		SOAPCaller = "Adressen";
		new SoapCommunication()
				.execute("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
						+ "<soap:Body>"
						+ "<GetStammdaten xmlns=\"http://www.vendor.example/SoapService/\">"
						+ myProgrammBasis.genSOAPAuthBlock() // Loginauth block
						+ "<StammdatenTyp>Adressen</StammdatenTyp>"
						+ "<PackTyp>Zip</PackTyp>"
						+ "</GetStammdaten>" + "</soap:Body>"
						+ "</soap:Envelope>");
	}

	/**
	 * The answer becomes Artikel.zip, Artikel.xml and a copy named Artikel.txt.
	 */
	public void genSOAPgetArtikel() {
		SOAPCaller = "Artikel";
		new SoapCommunication()
				.execute("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
						+ "<soap:Body>"
						+ "<GetStammdaten xmlns=\"http://www.vendor.example/SoapService/\">"
						+ myProgrammBasis.genSOAPAuthBlock() // Loginauth block
						+ "<StammdatenTyp>Artikel</StammdatenTyp>"
						+ "<PackTyp>Zip</PackTyp>"
						+ "</GetStammdaten>" + "</soap:Body>"
						+ "</soap:Envelope>");
	}

	/**
	 * Always uses the SendeAuftrag element and puts the F_<guid>.xml text into the envelope
	 * unchanged. SOAPCaller is the same as in genSOAPsendAuftrag, so the answer takes the same
	 * branch.
	 */
	public void genSOAPsendAuftrag1 (String AuftragsGUID) {
		SOAPCaller = "SendeAuftrag";
		Log.d("SendeAuftrag",AuftragsGUID);

		String Auftragsdaten = new JCPFunctions().LoadExtTextFile("F_"+ AuftragsGUID +".xml", this);

		new SoapCommunication()
				.execute("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
						+ "\n<soap:Body>"
						+ "\n<SendeAuftrag xmlns=\"http://www.vendor.example/SoapService/\">\n"
						+ myProgrammBasis.genSOAPAuthBlock() // Loginauth block
						+ Auftragsdaten
						+ "<Modus>BatchModus</Modus>"
						+ "\n</SendeAuftrag>"
						+ "\n</soap:Body>"
						+ "\n</soap:Envelope>");
	}

	/**
	 * Chooses SendeAuftrag2 when the F_ text contains a closing or empty Messwerte or Ausstattung
	 * element. For example, text containing "<Messwerte/>" is sent inside <SendeAuftrag2 ...>.
	 * SOAPCaller stays "SendeAuftrag" either way, so both answers are handled in one branch.
	 */
	public void genSOAPsendAuftrag(String AuftragsGUID) {
		String tagBezeichnerSendeAuftrag = "SendeAuftrag";
		SOAPCaller = "SendeAuftrag";
		Log.d("WS SendeAuftrag",AuftragsGUID);

		String Auftragsdaten = new JCPFunctions().LoadExtTextFile("F_"+ AuftragsGUID +".xml", this);

		// Aufträge mit Messwerten oder Ausstattung gehen an SendeAuftrag2
		if (Auftragsdaten.contains("</Messwerte>") || Auftragsdaten.contains("<Messwerte/>")
				|| Auftragsdaten.contains("</Ausstattung>") || Auftragsdaten.contains("<Ausstattung/>")) {
			tagBezeichnerSendeAuftrag = "SendeAuftrag2";
		}

		new SoapCommunication()
				.execute("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
						+ "\n<soap:Body>"
						+ "\n<"+tagBezeichnerSendeAuftrag
						+" xmlns=\"http://www.vendor.example/SoapService/\">\n"
						+ myProgrammBasis.genSOAPAuthBlock() // Loginauth block
						+ Auftragsdaten
						+ "<Modus>BatchModus</Modus>"
						+ "\n</"+tagBezeichnerSendeAuftrag+">"
						+ "\n</soap:Body>"
						+ "\n</soap:Envelope>");
	}

	/**
	 * zipData goes inline into buf. Example: SykaKdNr 12 and GeraeteID 7 give Bezeichnung
	 * "SykaKdNr12 GeraeteID7" and Dateiname "DataDir_12-7.zip".
	 */
	public void genSOAPsendDataDirZip(String zipData) {
		SOAPCaller = "SendeDataDirZip";
		Log.d("genSOAPsendDataDirZip","Start");

		new SoapCommunication()
				.execute("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
						+ "\n<soap:Body>"
						+ "\n<SendeDaten xmlns=\"http://www.vendor.example/SoapService/\">\n"
						+ myProgrammBasis.genSOAPAuthBlock() // Loginauth block
						+ "<DatenTyp>Sonstiges</DatenTyp>"
						+ "\n<PackTyp>Zip</PackTyp>"
						+ "\n<Bezeichnung>SykaKdNr"+myProgrammBasis.Konfiguration.get("SykaKdNr")+
						" GeraeteID"+myProgrammBasis.Konfiguration.get("GeraeteID")+"</Bezeichnung>"
						+ "\n<Dateiname>DataDir_"+myProgrammBasis.Konfiguration.get("SykaKdNr")+
						"-"+myProgrammBasis.Konfiguration.get("GeraeteID")+".zip</Dateiname>"
						+ "\n<buf>"
						+ zipData
						+ "</buf>"
						+ "\n</SendeDaten>"
						+ "\n</soap:Body>"
						+ "\n</soap:Envelope>");
	}

	/**
	 * Reads the whole file from the external files directory into an array sized by its length and
	 * returns Base64.DEFAULT text, which contains line breaks. A missing file has length 0, so the
	 * result is an empty string.
	 */
	public String PackFileToSend(String sentfile) {
		Log.d("PackFileToSend","Packing:"+sentfile);

		File f = new File(getExternalFilesDir(null), sentfile);
		byte[] bFile = new byte[(int) f.length()];

		try {
			DataInputStream dis = new DataInputStream(new BufferedInputStream(
					new FileInputStream(f)));
			dis.readFully(bFile);
			dis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return Base64.encodeToString(bFile, Base64.DEFAULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case AUFTRAG_UNTERSCHREIBEN:
				myProgrammBasis.MyLog("mylog.dat", "Return from Unterschrift "+resultCode);
				break;

			default:
				Log.d("onActivityResult", "nothing to do");
				return;
		}

		if (data == null) {
			myProgrammBasis.MyLog("mylog.dat", "Unterschreiben abgebrochen");
			return;
		}
		// This dialog stays up through the delayed step, which dismisses it itself.
		lockInterface("Auftrag wird bearbeitet...");

		if (data != null) {
			myProgrammBasis.Auftrag.put("Unterzeichner", data.getStringExtra("Unterzeichner"));
			// The extra must be present. Only the exact value "sofortsenden" selects sending at
			// once.
			if (data.getStringExtra("AuftragsZiel").equals("sofortsenden")) {
				sofortsenden = true;
			} else {
				sofortsenden = false;
			}
		}

		// Read Auftragsdatei und baue mit Unterschrift und Unterzeichner neue Datei
		// und lade dann neu laden
		JCPFunctions myfunctions = new JCPFunctions();
		myProgrammBasis.MyLog("mylog.dat", "lade html");
		String HTMLFilename = "H_" + getIntent().getExtras().getString("AuftragsGUID") + ".html";
		String HTMLStr = myfunctions.LoadExtTextFile(HTMLFilename, this);

		myProgrammBasis.MyLog("mylog.dat", "Signatur und Unterzeichner einfügen");
		// Replaces every exact "<Signatur />" with an image whose relative path points to
		// <guid>_SIG.png. The PNG lies in the same external files directory as the HTML file.
		HTMLStr = HTMLStr.replace("<Signatur />",
				"<img src=\"" + getIntent().getExtras().getString("AuftragsGUID") + "_SIG.png\" width=300>");
		// htmlEncode keeps the name from breaking the markup. For example, "A & B" is inserted as
		// "A &amp; B".
		HTMLStr = HTMLStr.replace("<Unterzeichner />", TextUtils.htmlEncode(data
				.getStringExtra("Unterzeichner")));

		myProgrammBasis.Auftrag.put("Unterzeichner",data.getStringExtra("Unterzeichner"));
		// The order is saved with the new signer before the HTML file is overwritten.
		myProgrammBasis.saveAuftrag(getIntent().getExtras().getString("AuftragsGUID"), true);
		try {
			myProgrammBasis.WriteFileExtStor(HTMLStr, HTMLFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Unterschrift hinzugefügt, zeige neue HTML an
		showAuftragHTML(getIntent().getExtras().getString("AuftragsGUID"));

		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.reload();

		// nach kurzer Verzögerung F_-Datei zusammenbauen und Auftrag senden
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				String myAuftragsGUID = getIntent().getExtras().getString("AuftragsGUID");

				// neu initialisieren mit new.pdf
				myProgrammBasis.MyLog("mylog.dat", "verwende new.pdf");
				String PDF_Filename = getIntent().getExtras().getString("AuftragsGUID") + "_new.pdf";

				// lade PDF
				myProgrammBasis.MyLog("mylog.dat", "lade PDF");
				byte[] bFilePDF;
				File f = new File(getExternalFilesDir(null), PDF_Filename);
				// A missing file gives a zero-length array and an empty base64 string, so its
				// placeholder becomes an empty element.
				bFilePDF = new byte[(int) f.length()];
				try {
					DataInputStream dis = new DataInputStream(new BufferedInputStream(
							new FileInputStream(f)));
					dis.readFully(bFilePDF);
					dis.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// lade Signatur
				myProgrammBasis.MyLog("mylog.dat", "lade Signatur: " +
						getIntent().getExtras().getString("AuftragsGUID") + "_SIG.png");
				byte[] bFileSig;
				f = new File(getExternalFilesDir(null), getIntent().getExtras().getString("AuftragsGUID") + "_SIG.png");
				bFileSig = new byte[(int) f.length()];
				try {
					DataInputStream dis = new DataInputStream(new BufferedInputStream(
							new FileInputStream(f)));
					dis.readFully(bFileSig);
					dis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// PDF und Signatur als Base64
				String PDFstr = Base64.encodeToString(bFilePDF, Base64.DEFAULT);
				String SigStr = Base64.encodeToString(bFileSig, Base64.DEFAULT);

				JCPFunctions myfunctions = new JCPFunctions();
				myProgrammBasis.MyLog("mylog.dat", "einfügen PDF Signatur Unterzeichner");
				String Auftragsdaten = myfunctions.LoadExtTextFile("S_" + myAuftragsGUID + ".xml", getApplicationContext());

				// PDF einfügen
				Auftragsdaten = Auftragsdaten.replace("<PDF />", "<PDF>" + PDFstr + "</PDF>");

				// Signatur einfügen
				Auftragsdaten = Auftragsdaten.replace("<Signatur />", "<Signatur>" + SigStr + "</Signatur>");

				// Unterzeichner einfügen
				Auftragsdaten = Auftragsdaten.replace("<Unterzeichner />",
						"<Unterzeichner>" +
								TextUtils.htmlEncode(myProgrammBasis.Auftrag.get("Unterzeichner").toString()) +
								"</Unterzeichner>");

				// first Auftragsdaten and then Ausstattung and Messwerte
				String Auftrag = myfunctions.LoadExtTextFile("AU_" + myAuftragsGUID + ".xml", getApplicationContext());
				// Removes this exact UTF-8 declaration so the fragment can sit inside one
				// envelope. A declaration with other quoting or casing stays in the text.
				Auftrag = Auftrag.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");

				String Messwerte = myfunctions.LoadExtTextFile("MW_" + myAuftragsGUID + ".xml", getApplicationContext());
				Messwerte = Messwerte.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");

				// An empty AU_ or MW_ file is replaced by an empty element. That element also
				// makes genSOAPsendAuftrag choose SendeAuftrag2.
				if (Auftrag.equals("")) {
					// leeres Element, falls keine Ausstattung vorhanden
					Auftrag = "<Ausstattung/>";
				}

				if (Messwerte.equals("")) {
					// leeres Element, falls keine Messwerte vorhanden
					Messwerte = "<Messwerte/>";
				}

				// Resulting layout: the S_ data, a newline, the Ausstattung part, a newline, and
				// the Messwerte part. cleanXML then processes the combined text.
				String AuftragsdatenALL = Auftragsdaten+"\n"+Auftrag;
				AuftragsdatenALL = AuftragsdatenALL+"\n"+Messwerte;

				AuftragsdatenALL = myProgrammBasis.cleanXML(AuftragsdatenALL);

				// Write F_ file
				String filename = "F_" + getIntent().getExtras().getString("AuftragsGUID") + ".xml";
				myProgrammBasis.MyLog("mylog.dat", "speicher " + filename);
				try {
					myProgrammBasis.WriteFileExtStor(AuftragsdatenALL, filename);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The status is saved as Postausgang before any send attempt. Because
				// deleteAuftrag runs only after the server answers "Alles OK", a deferred or
				// failed send leaves the order queued.
				myProgrammBasis.Auftraege.get(myAuftragsGUID).AuftragsStatus = "Postausgang";
				myProgrammBasis.saveAuftraegeObjekt();

				// Senden des Auftrags
				if (myProgrammBasis.isNetworkOnline(true) && sofortsenden) {
					if (myProgressDialog!=null) {
						myProgressDialog.dismiss();
					}
					lockInterface( "Auftrag wird gesendet...");
					genSOAPsendAuftrag(getIntent().getExtras().getString("AuftragsGUID"));
				} else {
					if (myProgressDialog!=null) {
						myProgressDialog.dismiss();
					}
					if (sofortsenden)
						myProgrammBasis.WarnMessage("Der Auftrag wird gesendet wenn wieder Netzwerkverbindung besteht.");
					myProgrammBasis.clearInterface();
				}
			}
		}, 1500);

	}

	/**
	 * Renders the full WebView into one bitmap, cuts it into horizontal slices written as
	 * Auftrag<i>.jpg, and passes the slice count to PDFGenerator.genPDF along with the order GUID.
	 */
	private void generierePDF() {
		// Seitenlänge ermitteln
		WebView webView = (WebView) findViewById(R.id.webView1);
		Picture picture = webView.capturePicture();
		Bitmap b = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		picture.draw(c);

		double hoehebildschirm = 1131.36;
		double breitebildschirm = picture.getWidth();
		double seitenh = picture.getHeight();

		// The page count divides the picture height by width times 1.4142. Example: width 1000 and
		// height 3000 give ceil(3000 / 1414.2) = ceil(2.12) = 3 pages.
		double anzahlseiten = Math.ceil(seitenh / (breitebildschirm * 1.4142));

		for (int i = 0; i < anzahlseiten; i++) {
			int schnitthoehe = 0;
			// Slices start at multiples of 1131.36 pixels. With the numbers above, slices 0 and 1
			// are 1131 high, and slice 2 is (int)(3000 - 2262.72) = 737 high, starting at row
			// 2262.
			if ((i + 1) * hoehebildschirm < seitenh) {
				schnitthoehe = (int) hoehebildschirm;
			} else {
				schnitthoehe = (int) (seitenh - i * hoehebildschirm);
			}

			// Create new file
			try {
				// Write in different file
				Bitmap finalBitmap = Bitmap.createBitmap(b, 0,
						(int) (i * hoehebildschirm),
						picture.getWidth(), schnitthoehe);

				File directory = getExternalFilesDir(null);
				// Each run overwrites Auftrag0.jpg, Auftrag1.jpg and so on at JPEG quality 100.
				// The false argument truncates instead of appending.
				File f = new File(directory, "Auftrag" + i + ".jpg");
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
						new FileOutputStream(f, false));

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		Context myparent = getApplicationContext();
		PDFGenerator myPDFGenerator = new PDFGenerator();
		myPDFGenerator.genPDF(myparent, getIntent().getExtras().getString("AuftragsGUID"), (int) anzahlseiten);
		Log.d("generierePDF", "Seitenzahl:" + anzahlseiten);
	}

	/**
	 * Saves the answer as SOAP_<SOAPCaller>.txt and parses it. Unreadable answers, empty answers,
	 * an invalid login, and faults naming NullReferenceException end it early. Otherwise the one
	 * branch matching SOAPCaller decodes and stores the payload.
	 */
	private void processSOAPAnswer(String myXml) {
		WebView webView = (WebView) findViewById(R.id.webView1);

		// Puts a newline between adjacent tags, so "<a><b>" becomes "<a>\n<b>". The saved file,
		// the parser and the later tag checks all work on this text.
		myXml = myXml.replace("><", ">\n<");

		try {
			String filename = "SOAP_" + SOAPCaller+".txt";
			myProgrammBasis.WriteFileExtStor(myXml, filename);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.i("XML AuftragsDaten", "processSOAPAnswer");
		XMLParser parser = new XMLParser();

		if (myXml != null) {
			Document doc = parser.getDomElement(myXml); // getting DOM element
			// An answer that is not XML is reported; an empty one is checked below.
			if (doc == null && !myXml.equals("")) {
				myProgrammBasis.stopbatchActivity();
				myProgrammBasis.WarnMessage("Antwort vom Server nicht lesbar!");
				return;
			}
			// Only answers under 1000 characters are checked for being empty or for the Meldung
			// "Ungültiger Login". Longer answers go straight to the fault check.
			if (myXml.length() < 1000) {
				Log.d("processSOAPAnswer","Nachrichtenlänge: "+String.valueOf(myXml.length()));
				if (myXml.equals("")) {
					myProgrammBasis.stopbatchActivity();
					myProgrammBasis.WarnMessage( "keine Antwort vom Server!");
					return;
				}
				NodeList n = doc.getElementsByTagName("Response");
				Element e = (Element) n.item(0);
				String SRVGreeting = parser.getValue(e, "Meldung");

				// Unlike the other early returns here, an invalid login warns without calling
				// stopbatchActivity.
				if (SRVGreeting.equals("Ungültiger Login")) {
					myProgrammBasis.WarnMessage( SRVGreeting);
					return;
				}
			}

			// General Fault on Server side

			NodeList nfault = doc.getElementsByTagName("soap:Fault");
			Element efault = (Element) nfault.item(0);
			String soapFault = parser.getValue(efault, "soap:Text");

			if (soapFault.indexOf("NullReferenceException")>-1) {
				// Print the error in MyLog an show it
				int maxLaenge = 40;
				if (soapFault.length() > maxLaenge) {
					soapFault = soapFault.substring(0, maxLaenge);
				}
				myProgrammBasis.WarnMessage( "Problem bei der Datenübertragung: "+soapFault);
				myProgrammBasis.MyLog( "mylog.dat","SOAP Answer to " + SOAPCaller+" "+soapFault);

				return;
			}

			if (SOAPCaller != null) {
				if (myProgrammBasis.DebugMode)
					myProgrammBasis.MyLog("mylog.dat","SOAP Answer to " + SOAPCaller);
			} else {
				if (myProgrammBasis.DebugMode)
					myProgrammBasis.MyLog("mylog.dat","SOAP Answer without SOAPCaller");
			}


			// Handle Logo
			if (SOAPCaller.equals("Logo")) {

				NodeList nl = doc.getElementsByTagName("GetStammdatenResult");
				Element e = (Element) nl.item(0);
				String Logo = parser.getValue(e, "buf"); // contains the base64

				byte[] tmpb = Base64.decode(Logo, Base64.DEFAULT);
				File directory = getExternalFilesDir(null);
				File file = new File(directory, "Logo.png");
				BufferedOutputStream bos;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(file));
					try {
						bos.write(tmpb);
						bos.flush();
						bos.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			}

			// Artikel
			if (SOAPCaller.equals("Artikel")) {

				// Plain text checks on the answer before decoding. If any tag is missing, the user
				// sees a warning and the log lists the missing tags, for example " <buf>;".
				String[] mustHave = {"<GetStammdatenResult>",
						"<PackTyp>Zip</PackTyp>",
						"<buf>"};
				String missingTags = checkTagsPresent(myXml, mustHave);
				if (!missingTags.equals("")) {
					myProgrammBasis.WarnMessage( "Problem beim Abruf " + SOAPCaller);
					myProgrammBasis.MyLog( "mylog.dat", "SOAPCaller " + SOAPCaller + ": missing XML-Tags in Serveranswer" + missingTags);
					return;
				}


				NodeList nl1 = doc.getElementsByTagName("GetStammdatenResult");
				Element e = (Element) nl1.item(0);
				String Artikel = parser.getValue(e, "buf"); // contains the base64

				byte[] tmpb1 = Base64.decode(Artikel, Base64.DEFAULT);

				// The decoded bytes are turned into a string only for the debug log. The ZIP bytes
				// themselves are written unchanged below.
				String errmsg = "";
				try {
					errmsg = new String(tmpb1, "UTF-8");
					Log.d("Artikel zipped", errmsg);
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}

				try {
					File directory = getExternalFilesDir(null);
					File f1 = new File(directory, "Artikel.zip");
					BufferedOutputStream bos1;
					bos1 = new BufferedOutputStream(
							new FileOutputStream(f1));
					bos1.write(tmpb1);
					bos1.flush();
					bos1.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// unpackZip returns the unpacked text. Below, newlines are put between tags, and
				// substring from the first "<" drops anything in front of the first tag before the
				// file is written.
				String ArtikelXML = myProgrammBasis.unpackZip("Artikel.zip");

				Log.d("Artikel.xml", ArtikelXML);

				try {
					ArtikelXML = ArtikelXML.replace("><", ">\n<");
					ArtikelXML = ArtikelXML.substring(ArtikelXML.indexOf("<"));
					myProgrammBasis.WriteFileExtStor(ArtikelXML.trim(), "Artikel.xml");

					// Backup
					myProgrammBasis.WriteFileExtStor(ArtikelXML.trim(), "Artikel.txt");

					Log.d("Artikel.xml", "ArtikelXML gespeichert");

					// loadArtikel and the OK page follow only a successful write.
					// loadArtikelFromXML after the try runs in either case.
					myProgrammBasis.loadArtikel();
					showAllesOK(webView);

				} catch (IOException e1) {
					e1.printStackTrace();
					Log.d("Artikel.xml",
							"ArtikelXML konnte nicht gespeichert werden");
				}
				myProgrammBasis.loadArtikelFromXML();
			}

			// AGB
			if (SOAPCaller.equals("AGB")) {

				// This branch requires "<PackTyp>ungepackt</PackTyp>" in the answer. Without it,
				// nothing is saved or opened.
				String[] mustHave = {"<GetStammdatenResult>",
						"<PackTyp>ungepackt</PackTyp>",
						"<buf>"};
				String missingTags = checkTagsPresent(myXml, mustHave);
				if (!missingTags.equals("")) {
					myProgrammBasis.WarnMessage( "Problem beim Abruf " + SOAPCaller);
					myProgrammBasis.MyLog( "mylog.dat", "SOAPCaller " + SOAPCaller + ": missing XML-Tags in Serveranswer" + missingTags);
					return;
				}

				NodeList nl1 = doc.getElementsByTagName("GetStammdatenResult");
				Element e = (Element) nl1.item(0);
				String AGB = parser.getValue(e, "buf"); // contains the base64

				byte[] tmpb1 = Base64.decode(AGB, Base64.DEFAULT);

				String errmsg = "";
				try {
					errmsg = new String(tmpb1, "UTF-8");
					Log.d("AGB ", errmsg);
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}

				// Save AGBs
				// save PDF

				try {
					File directory = getExternalFilesDir(null);
					File f1 = new File(directory, "AGB.pdf");
					BufferedOutputStream bos1;
					bos1 = new BufferedOutputStream(
							new FileOutputStream(f1));
					bos1.write(tmpb1);
					bos1.flush();
					bos1.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// Opens the saved PDF with any app registered for application/pdf. If none exists,
				// only a toast appears.
				File directory = getExternalFilesDir(null);
				File file = new File(directory, "AGB.pdf");

				if (file.exists()) {
					Uri path = Uri.fromFile(file);
					Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
					pdfIntent.setDataAndType(path, "application/pdf");
					pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try {
						startActivity(pdfIntent);
					} catch (ActivityNotFoundException e1) {
						Toast.makeText(getApplicationContext(),
								"No Application Available to View PDF",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			// Monteure
			if (SOAPCaller.equals("Monteure")) {

				String[] mustHave = {"<GetStammdatenResult>",
					"<PackTyp>Zip</PackTyp>",
					"<buf>"};
				String missingTags = checkTagsPresent(myXml, mustHave);
				if (!missingTags.equals("")) {
					myProgrammBasis.WarnMessage( "Problem beim Abruf " + SOAPCaller);
					myProgrammBasis.MyLog( "mylog.dat", "SOAPCaller " + SOAPCaller + ": missing XML-Tags in Serveranswer" + missingTags);
					return;
				}

				NodeList nl1 = doc.getElementsByTagName("GetStammdatenResult");
				Element e = (Element) nl1.item(0);
				// A missing GetStammdatenResult element skips saving and loading here, and no
				// message is shown.
				if (e!=null) {
					String Monteure = parser.getValue(e, "buf"); // contains the base64

					byte[] tmpb1 = Base64.decode(Monteure, Base64.DEFAULT);

					String errmsg = "";
					try {
						errmsg = new String(tmpb1, "UTF-8");
						Log.d("Monteure zipped", errmsg);
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}

					try {
						File directory = getExternalFilesDir(null);
						File f1 = new File(directory, "Monteure.zip");
						BufferedOutputStream bos1;
						bos1 = new BufferedOutputStream(
								new FileOutputStream(f1));
						bos1.write(tmpb1);
						bos1.flush();
						bos1.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					myProgrammBasis.unzipandsave("Monteure");

					myProgrammBasis.loadMonteure();
					showAllesOK(webView);

				}

			}

			// Textbausteine
			if (SOAPCaller.equals("Textbausteine")) {

				String[] mustHave = {"<GetStammdatenResult>",
						"<PackTyp>Zip</PackTyp>",
						"<buf>"};
				String missingTags = checkTagsPresent(myXml, mustHave);
				if (!missingTags.equals("")) {
					myProgrammBasis.WarnMessage( "Problem beim Abruf " + SOAPCaller);
					myProgrammBasis.MyLog( "mylog.dat", "SOAPCaller " + SOAPCaller + ": missing XML-Tags in Serveranswer" + missingTags);
					return;
				}

				NodeList nl1 = doc.getElementsByTagName("GetStammdatenResult");
				Element e = (Element) nl1.item(0);
				String Textbausteine = parser.getValue(e, "buf"); // contains the base64

				// A buf value of "noElement" counts as an empty delivery. Only a toast is shown,
				// and the stored Textbausteine stay as they were.
				if (Textbausteine.equals("noElement"))  {
					Toast resultToast = Toast.makeText(getApplicationContext(),
							"Server sendet keine Textbausteine", Toast.LENGTH_SHORT);
					resultToast.show();
				} else {

					byte[] tmpb1 = Base64.decode(Textbausteine, Base64.DEFAULT);

					String errmsg = "";
					try {
						errmsg = new String(tmpb1, "UTF-8");
						Log.d("Textbausteine zipped", errmsg);
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}

					try {
						File directory = getExternalFilesDir(null);
						File f1 = new File(directory, "Textbausteine.zip");
						BufferedOutputStream bos1;
						bos1 = new BufferedOutputStream(
								new FileOutputStream(f1));
						bos1.write(tmpb1);
						bos1.flush();
						bos1.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					myProgrammBasis.unzipandsave("Textbausteine");
					myProgrammBasis.loadTextbausteine();
					showAllesOK(webView);
				}
			}

			// Adressen
			if (SOAPCaller.equals("Adressen")) {

				String[] mustHave = {"<GetStammdatenResult>",
						"<PackTyp>Zip</PackTyp>",
						"<buf>"};
				String missingTags = checkTagsPresent(myXml, mustHave);
				if (!missingTags.equals("")) {
					myProgrammBasis.WarnMessage( "Problem beim Abruf " + SOAPCaller);
					myProgrammBasis.MyLog( "mylog.dat", "SOAPCaller " + SOAPCaller + ": missing XML-Tags in Serveranswer" + missingTags);
					return;
				}

				NodeList nl1 = doc.getElementsByTagName("GetStammdatenResult");
				Element e = (Element) nl1.item(0);
				String Adressen = parser.getValue(e, "buf"); // contains the base64

				byte[] tmpb1 = Base64.decode(Adressen, Base64.DEFAULT);

				String errmsg = "";
				try {
					errmsg = new String(tmpb1, "UTF-8");
					Log.d("Adressen zipped", errmsg);
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}

				try {
					File directory = getExternalFilesDir(null);
					File f1 = new File(directory, "Adressen.zip");
					BufferedOutputStream bos1;
					bos1 = new BufferedOutputStream(
							new FileOutputStream(f1));
					bos1.write(tmpb1);
					bos1.flush();
					bos1.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				myProgrammBasis.unzipandsave("Adressen");
				myProgrammBasis.loadAdressen();
				showAllesOK(webView);
			}

			// Konfiguration
			if (SOAPCaller.equals("Konfiguration")) {

				String[] mustHave = {"<GetStammdatenResult>",
						"<PackTyp>ungepackt</PackTyp>",
						"<buf>"};
				String missingTags = checkTagsPresent(myXml, mustHave);
				if (!missingTags.equals("")) {
					myProgrammBasis.WarnMessage( "Problem beim Abruf " + SOAPCaller);
					myProgrammBasis.MyLog( "mylog.dat", "SOAPCaller " + SOAPCaller + ": missing XML-Tags in Serveranswer" + missingTags);
					return;
				}

				NodeList nl1 = doc.getElementsByTagName("GetStammdatenResult");
				Element e = (Element) nl1.item(0);
				String Konfiguration = parser.getValue(e, "buf"); // contains the base64

				byte[] tmpb1 = Base64.decode(Konfiguration, Base64.DEFAULT);

				String errmsg = "";
				try {
					errmsg = new String(tmpb1, "UTF-8");
					Log.d("Konfiguration", errmsg);
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}

				try {
					// Same cleanup as for Artikel: newlines between tags and leading text cut off.
					// Then Konfiguration.xml is written and loaded again through the program
					// object.
					errmsg = errmsg.replace("><", ">\n<");
					errmsg = errmsg.substring(errmsg.indexOf("<"));
					myProgrammBasis.WriteFileExtStor(errmsg.trim(), "Konfiguration.xml");
					myProgrammBasis.loadKonfigurationFromXML();
					showAllesOK(webView);

				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}

			////////////////////////////////////////////////////////
			////////////////////////////////////////////////////////
			// Daten an Support senden - Antwort wird behandelt
			if (SOAPCaller.equals("SendeDataDirZip")) {
				// Takes the text of the first soap:Reason if there is one, otherwise the Meldung
				// of SendeDatenResult. The result is only logged, so the user gets no message
				// beyond the closing dialog.
				String ErrorMessage = "";

				NodeList nFault = doc.getElementsByTagName("soap:Reason");
				Element effExp = (Element) nFault.item(0);

				if (nFault.getLength() > 0) {
					ErrorMessage = parser.getValue(effExp, "soap:Text");
				} else {
					// Server Message
					nFault = doc.getElementsByTagName("SendeDatenResult");
					effExp = (Element) nFault.item(0);
					ErrorMessage = parser.getValue(effExp, "Meldung");
				}

				Log.d("processSOAPAnswer", ErrorMessage);
			}

			////////////////////////////////////////////////////////
			////////////////////////////////////////////////////////
			// Auftrag senden - Antwort wird behandelt
			if (SOAPCaller.equals("SendeAuftrag")) {
				// Takes the text of soap:Reason if there is one, otherwise the Meldung of
				// Response. Only the exact text "Alles OK" counts as accepted; any other text
				// shows an error toast and leaves the order queued.
				String myServerAnswer;

				String ErrorMessage = "";

				NodeList nFault = doc.getElementsByTagName("soap:Reason");
				Element effExp = (Element) nFault.item(0);

				if (nFault.getLength() > 0) {
					ErrorMessage = parser.getValue(effExp, "soap:Text");
				} else {
					// Server Message
					nFault = doc.getElementsByTagName("Response");
					effExp = (Element) nFault.item(0);
					ErrorMessage = parser.getValue(effExp, "Meldung");
				}

				Log.d("processSOAPAnswer", ErrorMessage);

				Context context = getApplicationContext();
				myServerAnswer = ErrorMessage;
				if (myProgrammBasis.DebugMode)
					myProgrammBasis.MyLog( "mylog.dat", "Server said: " + myServerAnswer);

				if (myServerAnswer.equals("Alles OK")) {

					Toast resultToast = Toast.makeText(context,
							"Server sagt: " + myServerAnswer, Toast.LENGTH_SHORT);
					resultToast.show();

					// The GUID comes from the program object's Auftrag map, not from this
					// activity's intent extras.
					myProgrammBasis.deleteAuftrag(myProgrammBasis.Auftrag.get("AuftragsGUID").toString());
					myProgrammBasis.clearInterface();
					showAllesOK(webView);
					// ask for syncing attachments
					askSyncAttachments();
				} else {
					Toast resultToast = Toast.makeText(context,
							"Server Fehler: " + myServerAnswer, Toast.LENGTH_LONG);
					resultToast.show();
					Log.e("Serverproblem", myServerAnswer);
				}
			}
		}
	}

	/**
	 * Returns "" when every tag is found as a plain substring. Otherwise it lists the missing ones
	 * in array order. For example, a missing PackTyp and buf give " <PackTyp>Zip</PackTyp>;
	 * <buf>;".
	 */
	private String checkTagsPresent(String xmlsource, String[] tags)  {
		String tagsNotFound = "";
		for (int i=0; i<tags.length; i++) {
			if (!xmlsource.contains(tags[i])) {
				tagsNotFound = tagsNotFound + " " + tags[i]+";";
			}
		}
		return tagsNotFound;
	}

	/**
	 * Shows OK.html from external storage when it exists, otherwise an empty page, so the previous
	 * content is never left on screen after a success.
	 */
	private void showAllesOK(WebView webView) {
		File directory = getExternalFilesDir(null);
		File fOK = new File(directory, "OK.html");
		if (fOK.exists()) {
			webView.loadUrl("file:///" + fOK.getAbsolutePath());
		} else {
			webView.loadUrl("about:blank");
		}
	}

	/**
	 * "Ja" calls syncAttachments, which checks the network again and may return without doing
	 * anything. "Nein" only closes the dialog.
	 */
	private void askSyncAttachments() {
		AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle("Anhänge synchronisieren")
				.setMessage("Wollen Sie jetzt die Anhänge synchronisieren?")
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("syncAtts", "yes to sync attachments");
						syncAttachments();
					}
				})
				.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * Returns silently when no paired device was found. While the printer reports that the
	 * previous job is still running, it shows an alert instead. Otherwise it opens a connection to
	 * MAC, and the B_<guid>.bon text is sent only once the connection is established.
	 */
	public void druckeBON(View v) {

		if (gebePrinter==null) {
			gebePrinter=new GebePrinter(this);
		}
		if (MAC.equals("")) {
			return;
		}

		if (!gebePrinter.naechsterAusdruckMoeglich()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Ausdruck nicht möglich, da der Drucker noch beschäftigt ist.")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}

		Toast resultToast = Toast.makeText(this,
				"Senden an Drucker", Toast.LENGTH_LONG);
		resultToast.show();

		// The listener is set before openDevice so that callbacks caused by connecting reach it.
		gebePrinter.setBluetoothEventsListener( new GebePrinter.OnBluetoothEventsListener() {
			@Override
			public void printFinished() {
				Log.i("BT", "printFinished");
			}

			@Override
			public void connectionFailure(String mess) {
				Log.e("BT", "connectionFailure");

				// WebService.this is needed because inside the anonymous listener "this" is the
				// listener, not an Activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(WebService.this);
				builder.setMessage(mess)
					.setTitle("Druckerfehler")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();

			}

			@Override
			public void connectionEstablished() {
				Log.i("BT", "connectionEstablished");

				JCPFunctions myfunctions = new JCPFunctions();
				Context myparent = getApplicationContext();
				String BonText = myfunctions.LoadExtTextFile("B_" +
						getIntent().getExtras().getString("AuftragsGUID") + ".bon", myparent);
				gebePrinter.druckeText(BonText);
			}
		});

		gebePrinter.openDevice(MAC);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_web_service, menu);

		// The support entry is added in code next to the items from the menu resource, with
		// MENU_SEND_DATA_TO_SUPPORT as its id.
		menu.add(0, MENU_SEND_DATA_TO_SUPPORT, 0, "Daten an Support senden");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case MENU_SEND_DATA_TO_SUPPORT:
				// The menu path calls nachhauseTelefonieren directly, skipping the isNetworkOnline
				// check that sendDataToSupport performs.
				nachhauseTelefonieren();
				return true;
			default:
				// Returning false leaves any other item to the default handling.
				return false;
		}
	}



}
