package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {

	ArrayAdapter<ArtikelTyp> adapter;
	ArrayAdapter<ArbeitszeitStruct> adapterZeiten;
	int clickCounter = 0;
	int zeitCounter = 0;

	DisplayMetrics metrics;

	String SELViewCaller;
	JCPFunctions myfunctions;
	PackageInfo packInfo;
	ArrayList<ArtikelTyp> Positionen;
	ArrayList<String> ArtikelDataTab;
	LinkedHashMap<String, Object> Auftrag;
	ArrayList<ArbeitszeitStruct> ZeitenListe;
	LinkedHashMap<String, String> Konfiguration;
	Boolean ordneArtikel;

	int dbgmsk;
	public boolean ckbt(int nr) {
		// Tests bit nr of dbgmsk; Java masks the shift count to 0..31, so nr 32 tests bit 0 again.
		return ((1 << nr) & dbgmsk) != 0;
	}



	//Berechnung der Anzahl der Zeilen im Text bei einer Soll-Breite
	private int calcNumTextLines(String text, int width) {
		TextView tv = new TextView(this);
		TextPaint tp = tv.getPaint();
		// Uses the default paint of a fresh TextView, so the actual view's text size and font are
		// not reflected; width is in pixels.
		StaticLayout staticLayout = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		int lines = staticLayout.getLineCount();
		return lines;
	}


	private String replaceInTemplate(String TmpStr, String xmltag, String repl, boolean modify){
		String out;
		replaceInTemplate_return:
		{
			String openxmltag = "<" + xmltag + ">";
			// Content is escaped before the wrapper tags are built, so only the caller's text is
			// escaped, never the tags added here.
			repl = encXML(repl);
			if (modify) {
				//wenn Tag nicht existiert, mit leerem tag ersetzen um diesen dann mit Inhalt zu auzustatten.
				if (TmpStr.indexOf(openxmltag) == -1) {
					// In modify mode a missing open tag falls back to the self-closing form, which
					// is replaced by a complete element; String.replace hits every occurrence.
					openxmltag = "<" + xmltag + " />";
					repl = "<" + xmltag + ">" + repl + "</" + xmltag + ">";
				} else {
					repl = "<" + xmltag + ">" + repl;
				}
			} else {
				//wenn Tag nicht existiert, mit Inhalt austatten um diesen damit zu ersetzen
				if (TmpStr.indexOf(openxmltag) == -1) {
					openxmltag = "<" + xmltag + " />";
				}
				// Line breaks become <br> only after escaping, so the inserted <br> stays markup.
				if (xmltag.equals("ausgefuehrteArbeiten")) repl = repl.replace("\n", "<br>\n");
			}
			TmpStr = TmpStr.replace(openxmltag, repl);
			out = TmpStr;
		}
		return out;
	}

	private String encXML(String str){
		if (str == "" || str == null) return "";
		// Ampersand must be replaced first, otherwise the entities produced by the later
		// replacements would be escaped a second time.
		str = str.replace("&","&amp;");
		str = str.replace("<","&lt;");
		str = str.replace(">","&gt;");
		str = str.replace("\"","&quot;");
		str = str.replace("'","&apos;");
		return str;
	}

	private String decXML(String str){
		if (str == "" || str == null) return "";
		str = str.replace("&amp;","&");
		str = str.replace("&lt;", "<");
		str = str.replace("&gt;", ">");
		str = str.replace("&quot;","\"");
		str = str.replace("&apos;","'");
		return str;
	}


	//entfernt alle Zeilen mit leeren XML-Tags
	public String cleanXML(String TmpStr){
		String out;
		String[] arr;
		arr = TmpStr.split("\n");
		StringBuilder sb = new StringBuilder();
		int id=0;
		for (String s: arr){
			// Any line containing "></" or " />" is dropped as a whole, even if it also holds
			// other elements with content.
			if (s.indexOf("></")!=-1) continue;
			if (s.indexOf(" />")!=-1) continue;
			// Lines are rejoined with "\n" and no trailing newline.
			if (id>0) sb.append("\n");
			sb.append(s);
			id++;
		}
		out = sb.toString();
		return out;
	}


	//prüfen, ob es sich um eine gültige E-Mail-Adress syntax handelt
	public boolean isValidEmail(CharSequence str){
		boolean out;
		isValidEmail_return: {
			if (str == null) {
				out = false;
				break isValidEmail_return;
			}
			out = Patterns.EMAIL_ADDRESS.matcher(str).matches();
		}
		return out;
	}

	//prüfen, ob es sich um eine Zahl handelt
	public boolean isNumeric(String str){
		boolean out;
		isNumeric_return: {
			if (str == null) {
				out = false;
				break isNumeric_return;
			}
			// Comma is the only decimal separator: "-12,5" and "7" match, "12.5", "12," and "" do
			// not.
			out = str.matches("[-+]?\\d*,?\\d+");
		}
		return out;
	}

	//prüfen, ob ein site/host verfügbar ist
	public boolean hostisreachable(String site){
		boolean out;
		//prüft ob eine Seite oder IP auf Port 25 erreichbar ist
		hostisreachable_return:
		{
			InetAddress addr = null;
			try {
				// Name lookup and the connect both block, so this must not run on the main thread;
				// any connect failure yields false.
				addr = InetAddress.getByName(site);
			} catch (UnknownHostException e) {
				Log.d("hostisreachable", "unknown host");
			}
			if (addr != null) {
				try {
					InetSocketAddress sockaddr = new InetSocketAddress(addr, 25);
					Socket sock = new Socket();
					int timeoutMs = 2000;   // 2 seconds
					sock.connect(sockaddr, timeoutMs);
					out = true;
					break hostisreachable_return;
				} catch (Exception ex) {
					/* ignore */
				}
			}
			out = false;
		}
		return out;
	}


	public void addArtikelSimple(String AddArtikelNoButton){
		ArtikelTyp art = new ArtikelTyp("HKZ","12345", "Artikel","...","Langtext","33.72");

		Positionen.add(art);
		adapter.notifyDataSetChanged();
	}



	public void checkTableheights(){
		//skip handling in land mode
		if (metrics.widthPixels > metrics.heightPixels) return;

		DynamicListView tableArt = (DynamicListView)findViewById(R.id.listView1);



		int height = metrics.heightPixels;
		// The measured width is 0 until a layout pass has run, so calling this earlier never
		// resizes anything.
		int width = tableArt.getMeasuredWidth();
		final float scale = getResources().getDisplayMetrics().density;

		// Both operands are int, so the inch value is truncated: 1920 px at 480 dpi gives 4, which
		// counts as small, so difff is 2 and the lists get 1920/8=240 px and 1920/16=120 px.
		double rawheight = metrics.heightPixels/metrics.densityDpi;

		float difff = 1;

		//kleines Display (Höhe unter 7 Zoll)
		if (rawheight < 7) difff = 2;


		//wenn Tabelle größer als 1/3
		if (width > height/3){
			float jop = (height / (4f * difff));
			Log.d("checkTableheights","setnewheiht from "+ width+ " to " + jop);
			TableRow.LayoutParams rp = new TableRow.LayoutParams(tableArt.getMeasuredWidth(),(int)jop);
			rp.setMargins(5,0,5,5);
			tableArt.setLayoutParams(rp);

			ListView listViewZeiten = (ListView)findViewById(R.id.listViewZeiten);
			TableRow.LayoutParams rpz = new TableRow.LayoutParams(listViewZeiten.getMeasuredWidth(),(int)(height/(8f * difff)));
			rpz.setMargins(5,0,5,5);
			listViewZeiten.setLayoutParams(rpz);
		}

	}



	private void saveDeviceData() {
		int height = metrics.heightPixels;
		final float scale = getResources().getDisplayMetrics().density;
		String CODENAME = Build.VERSION.CODENAME;
		String RELEASE = Build.VERSION.RELEASE;
		String MODEL = Build.MODEL;
		String MANUFACTURER = Build.MANUFACTURER;
		String VERSIONNAME = packInfo.versionName;
		String LABEL = packInfo.applicationInfo.loadLabel(getPackageManager()).toString();

		// Tab-separated key/value lines under section headers; requires metrics and packInfo to be
		// set, and overwrites myDeviceData.dat.
		String totalinfo = "[Build]\nMANUFACTURER:\t" + MANUFACTURER+
				"\nMODEL:\t" + MODEL+"\nDISPLAY:\t" + Build.DISPLAY+"\nVERSION.CODENAME:\t" + CODENAME+
				"\nBRAND:\t" + Build.BRAND+"\nDEVICE:\t" + Build.DEVICE+"\nFINGERPRINT:\t" + Build.FINGERPRINT+
				"\nHOST:\t" + Build.HOST+"\nID:\t" + Build.ID+"\nPRODUCT:\t" + Build.PRODUCT+"\nTYPE:\t" + Build.TYPE +
				"\nAndroidversion:\t" +RELEASE+

				"\n\n[metrics]\nheightPixels:\t" + height+
				"\nwidthPixels:\t" + metrics.widthPixels+
				"\ndensity:\t" + scale+"\ndensityDpi:\t" + metrics.densityDpi+
				"\nscaledDensity:\t" + metrics.scaledDensity+
				"\n\n[packInfo]\nAppLbl:\t"+ LABEL+
				"\nversionName:\t" + VERSIONNAME+"\n";

		try{
			WriteFileExtStor(totalinfo, "myDeviceData.dat");
		}catch (IOException e) {
			e.printStackTrace();
		}

	}


	public void addItems(View view) {
		if (Auftrag.get("AuftragsGUID") == null) return;
		// All selections use request code 0, so the result handler tells them apart only by
		// SELViewCaller, which must be set before starting the activity.
		Intent intent = new Intent(view.getContext(), SelListView.class);
		SELViewCaller = "Artikel";
		intent.putExtra("SELListViewCaller", "Artikel");
		startActivityForResult(intent, 0);
	}


	public void selectAdrBaustelle(View view) {
		if (Auftrag.get("AuftragsGUID") == null) return;
		Intent intent = new Intent(view.getContext(), SelListView.class);
		SELViewCaller = "AdrBaustelle";
		intent.putExtra("SELListViewCaller", "AdrBaustelle");
		startActivityForResult(intent, 0);
	}


	public void selectAdrRechnung(View view) {
		if (Auftrag.get("AuftragsGUID") == null) return;
		Intent intent = new Intent(view.getContext(), SelListView.class);
		SELViewCaller = "AdrRechnung";
		intent.putExtra("SELListViewCaller", "AdrRechnung");
		startActivityForResult(intent, 0);
	}


	/* ***** ZEITEN/ARBEITSZEIT FUNKTIONEN ******* */
	//füge eine manuelle Zeit hinzu
	public void addZeitAnfahrt(View view) {
		if (Auftrag.get("AuftragsGUID") == null) return;

		zeitCounter++;

		//IST-Zeit des Einfügens
		Calendar c = getRasterTime();

		String ZVonStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		c.add(Calendar.MINUTE, 30);//default Anfahrt = 30min?
		Date endZeit = c.getTime();
		String ZBisStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		// The duration string must match the minutes added above; it is written by hand, not
		// computed from the two times.
		ArbeitszeitStruct azstruct = new ArbeitszeitStruct("0","Anfahrt",ZVonStr,ZBisStr, "00:"+String.valueOf(30)+":00", "",  Konfiguration.get("MitarbeiterNr"));
		ZeitenListe.add(azstruct);
		adapterZeiten.notifyDataSetChanged();
		// Every added time entry is persisted immediately.
		saveAuftrag(Auftrag.get("AuftragsGUID").toString());
	}


	public void addZeitArbeit(View view) {
		if (Auftrag.get("AuftragsGUID") == null) return;
		zeitCounter++;

		//IST-Zeit des Einfügens
		Calendar c = getRasterTime();


		String ZVonStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		c.add(Calendar.MINUTE, 60);//default Arbeit = 60min?
		Date endZeit = c.getTime();
		String ZBisStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		ArbeitszeitStruct azstruct = new ArbeitszeitStruct("0","Arbeit",ZVonStr,ZBisStr, "01:00:00", "", Konfiguration.get("MitarbeiterNr"));
		ZeitenListe.add(azstruct);
		adapterZeiten.notifyDataSetChanged();
		saveAuftrag(Auftrag.get("AuftragsGUID").toString());
	}


	public void addZeitPause(View view) {
		if (Auftrag.get("AuftragsGUID") == null) return;
		zeitCounter++;


		//IST-Zeit des Einfügens
		Calendar c = getRasterTime();


		String ZVonStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());
		int zminutes = 30;
		c.add(Calendar.MINUTE, zminutes);//default PAUSE = 30min?
		Date endZeit = c.getTime();
		String ZBisStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		String dbdauer = "00:";
		// Pads the minutes to two digits; the "00:" hour part holds only for values below 60.
		if (zminutes<10) dbdauer+= "0";
		dbdauer+= String.valueOf(zminutes)+":00";
		ArbeitszeitStruct azstruct = new ArbeitszeitStruct("0","Pause",ZVonStr,ZBisStr, dbdauer, "", Konfiguration.get("MitarbeiterNr"));
		ZeitenListe.add(azstruct);
		adapterZeiten.notifyDataSetChanged();
		saveAuftrag(Auftrag.get("AuftragsGUID").toString());
	}


	//aktuelle Zeit auf das konfigurierte Zeitraster runden
	private Calendar getRasterTime(){
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		//zeitraster holen (in Minuten)
		int ZRaster = Integer.valueOf(Konfiguration.get("Zeitraster").toString());

		// Rounds to the nearest raster step, halves going up: with Zeitraster 15, minute 36 gives
		// 36%15=6, 6<7 so minus 6 to :30; minute 37 gives 7, not below 7, so plus 8 to :45. A
		// Zeitraster of 0 throws ArithmeticException, a non-numeric one NumberFormatException.
		int modulo_REST = c.get(Calendar.MINUTE)%ZRaster;//REST Minuten im Raster
		//REST kleiner als halbes Raster -> abrunden, sonst aufrunden
		int REST = 0;
		if (modulo_REST<(ZRaster/2)) REST = -modulo_REST;//abrunden
		else REST = (ZRaster-modulo_REST);//aufrunden
		c.add(Calendar.MINUTE, (REST));

		return c;
	}



	public	void 	saveArtikelObjekt(){
		try
		{
			String filename= "ArtikelDataTab.txt";
			Log.d("serialized Object to",getExternalFilesDir(null) + "/" + filename);
			FileOutputStream fileOut =
					new FileOutputStream(new File(getExternalFilesDir(null),filename));
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(ArtikelDataTab);
			out.flush();
			out.close();
			System.out.println("Done");
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}


	public static byte[] serializeObject(Blupp o)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(o);
			out.flush();
			out.close();

			// Returns null when writing fails, so callers must check for it.
			return bos.toByteArray();
		}
		catch (IOException ex)
		{
			Log.e("serializeObject", "error", ex);
		}
		return null;
	}

	public static Object deserializeObject(byte[] b)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
			Object object = in.readObject();
			in.close();

			return object;
		}
		catch (ClassNotFoundException ex)
		{
			Log.e("deserializeObject", "class not found error", ex);
		}
		catch (IOException ex)
		{
			Log.e("deserializeObject", "io error", ex);
		}

		// Returns null on any read or class-resolution failure; the result must be cast and
		// null-checked.
		return null;
	}


	public void cmdOrdneArtikel(View view) {
		if (Auftrag.get("AuftragsGUID") == null) return;
		Button BordneArtikel = (Button)findViewById(R.id.buttonOrdneArtikel);
		// Unboxing requires ordneArtikel to be initialised; leaving sort mode saves the order,
		// entering it requires the adapter to be an ArtikelItemAdapter.
		if (ordneArtikel == true) {
			saveAuftrag(Auftrag.get("AuftragsGUID").toString());
			BordneArtikel.setText("Ordnen");
			ordneArtikel = false;
		} else {
			((ArtikelItemAdapter) adapter).initHashMap();
			BordneArtikel.setText("fertig");
			ordneArtikel = true;
		}
		adapter.notifyDataSetChanged();


	}


	////////////test functions /////////////////////
	public void readwritetest(){
		String tmpstring = "Clickcounter: "+ clickCounter;
		try {
			WriteFile(tmpstring, "bluebyte.txt");
		} catch (IOException e1) {
			e1.printStackTrace();
		}



		try {
			myfunctions.LoadFile("bluebyte.txt");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	///////////////////////////////////////////////

	//Geld formatieren in darstellung EUR Cent. (Punktkommadarstellung).
	public String MoneyFormat(String tmpstr){
		if (tmpstr.equals("")) tmpstr = "0";
		float tmpnumber = Float.parseFloat(tmpstr);
		// String.format uses the default locale, so the separator may be a comma; input with a
		// comma throws NumberFormatException here.
		tmpstr = String.format("%.2f", tmpnumber);
		return tmpstr;
	}

	public String MoneyFormatDB(String tmpstr){
		if (tmpstr.equals("")) tmpstr = "0";

		// Accepts comma or dot input and always returns a dot: "12,5" gives "12.50", "" gives
		// "0.00".
		tmpstr = tmpstr.replace("," , ".");
		float tmpnumber = Float.parseFloat(tmpstr);
		tmpstr = String.format("%.2f", tmpnumber).replace("," , ".");
		return tmpstr;
	}

	public String formatREAL(String tmpstr){
		double tmpnumber;
		try {
			// Unparseable or null input returns "" instead of throwing.
			tmpnumber = Double.parseDouble(tmpstr.replace("," , "."));
		}catch (Exception exc){
			return "";
		}
		tmpstr = String.format("%.2f", tmpnumber);
		return tmpstr;
	}


	public String DauerFromDBStrings(String startdate, String enddate){
		//YYYY-MM-DDThh:mm:ss
		Calendar sd = DateTypeFromDBDate(startdate);
		// The subtraction gives the duration in ms; hours wrap modulo 24, so 90 minutes gives
		// "01:30:00" and 25 hours gives "01:00:00".
		int startzeitinMS = (int)sd.getTimeInMillis();

		Calendar ed = DateTypeFromDBDate(enddate);
		int endzeitinMS = (int)ed.getTimeInMillis();

		//millisekunden werden vorläufig ignoriert
		int cms = endzeitinMS - startzeitinMS;

		//Dauer in den Primitiven umrechnen und formatiert darstellen:
		int sec = (cms / 1000) % 60;
		int minutes = ((cms / (1000 * 60)) % 60);
		int hours   = ((cms / (1000 * 60 * 60)) % 24);

		String rueckgabe = String.format("%02d:%02d:%02d", hours, minutes, sec);
		return rueckgabe;
	}


	public void WriteFile(String tmpstring, String FileName) throws IOException{
		Log.d("File Writing: ",FileName+": "+tmpstring);
		// MODE_PRIVATE truncates the file in app-internal storage; a newline is appended to the
		// content.
		FileOutputStream fstream = openFileOutput(FileName, MODE_PRIVATE);
		OutputStreamWriter wtr = new OutputStreamWriter(fstream, "UTF-8");
		tmpstring = tmpstring+"\n";
		wtr.write(tmpstring);
		wtr.flush();
		wtr.close();
	}



	public void DeleteFileExtStor( String FileName) throws IOException{
		Log.d("File delete: ",getExternalFilesDir(null) + "/" + FileName);
		File file = new File(getExternalFilesDir(null),FileName);
		// A failed delete is only logged, never thrown.
		boolean success = file.delete();
		if (!success) {
			Log.e("DeleteFileExtStor", "Datei: "+FileName+" konnte nicht gelöscht werden");
		}

	}
	public void WriteFileExtStor(String tmpstring, String FileName) throws IOException{
		File file = new File(getExternalFilesDir(null), FileName);
		// Overwrites the file in the app-specific external directory, with no newline added.
		FileOutputStream fstream = new FileOutputStream(file, false);

		OutputStreamWriter wtr = new OutputStreamWriter(fstream, "UTF-8");
		wtr.write(tmpstring);
		wtr.flush();
		wtr.close();
	}

	String unpackZip(String FileName)
	{
		ZipInputStream zis = null;
		String rueckgabestring = null;
		try {
			Log.d("Try to decompress: ",getExternalFilesDir(null) + "/" + FileName);
			File file = new File(getExternalFilesDir(null),FileName);

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry ze;
			// Each entry is read fully into memory; only the text of the last entry is returned,
			// null if no entry was read.
			while ((ze = zis.getNextEntry()) != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
				}
				String filename = ze.getName();
				byte[] bytes = baos.toByteArray();
				Log.d("Decompressed File(name): ",filename);
				try {
					rueckgabestring = new String(bytes, "UTF-8");
					Log.d("Unzipped Data:",rueckgabestring);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (zis!=null)
			try {
				zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rueckgabestring;
	}



	//konvertiere DB-Zeitformat nach Human-Format
	public String DateTimeToHuman(String DBdate){
		String ZfeldAR[];
		String TmpDaten = DBdate;
		TmpDaten = TmpDaten.replace("T"," ");
		TmpDaten = TmpDaten.replace(":"," ");
		TmpDaten = TmpDaten.replace("-"," ");
		ZfeldAR = TmpDaten.split(" ");  //YYYY-MM-DDThh:mm:ss

		// Seconds are dropped: "YYYY-MM-DDThh:mm:ss" becomes "DD.MM.YYYY hh:mm".
		String retdate = ZfeldAR[2]+"."+ZfeldAR[1]+"."+ZfeldAR[0];
		String rettime = ZfeldAR[3]+":"+ZfeldAR[4];
		return retdate + " " + rettime;
	}

	public String DateTimeToHumanExt(String DBdate, String poststr){
		String ZfeldAR[];
		String TmpDaten = DBdate;
		TmpDaten = TmpDaten.replace("T"," ").replace(":"," ").replace("-"," ");
		ZfeldAR = TmpDaten.split(" ");  //YYYY-MM-DDThh:mm:ss

		String retdate = ZfeldAR[2]+"."+ZfeldAR[1]+"."+ZfeldAR[0];
		String rettime = ZfeldAR[3]+":"+ZfeldAR[4];
		return retdate + " " + poststr + rettime;
	}

	//konvertiere DB-Zeitformat nach zeit Format
	public String TimeFromDBDate(String DBdate){
		String ZfeldAR[];
		String TmpDaten = DBdate;
		TmpDaten = TmpDaten.replace("T"," ").replace(":"," ").replace("-"," ");
		ZfeldAR = TmpDaten.split(" ");  //YYYY-MM-DDThh:mm:ss

		return ZfeldAR[3]+":"+ZfeldAR[4];
	}

	//konvertiere DB-Zeitformat nach Date Format
	public String DateFromDBDate(String DBdate){
		String ZfeldAR[];
		String TmpDaten = DBdate;
		TmpDaten = TmpDaten.replace("T"," ").replace(":"," ").replace("-"," ");
		ZfeldAR = TmpDaten.split(" ");  //YYYY-MM-DDThh:mm:ss

		return ZfeldAR[2]+"."+ZfeldAR[1]+"."+ZfeldAR[0];
	}

	//Konvertiere DB-Zeitformat zu einem calendar Type
	public Calendar DateTypeFromDBDate(String DBdate){
		String ZfeldAR[];

		String TmpDaten = DBdate;
		TmpDaten = TmpDaten.replace("T"," ");
		TmpDaten = TmpDaten.replace(":"," ");
		TmpDaten = TmpDaten.replace("-"," ");
		ZfeldAR = TmpDaten.split(" ");  //YYYY-MM-DDThh:mm:ss

		Calendar mycal;
		mycal = Calendar.getInstance();
		// Expects at least six numeric fields in the order YYYY-MM-DDThh:mm:ss; fewer fields throw
		// ArrayIndexOutOfBoundsException.
		mycal.set(Integer.parseInt(ZfeldAR[0]),Integer.parseInt(ZfeldAR[1]),Integer.parseInt(ZfeldAR[2]),Integer.parseInt(ZfeldAR[3]),Integer.parseInt(ZfeldAR[4]),Integer.parseInt(ZfeldAR[5]));

		return mycal;
	}


	public void loadAdressen() {
		Log.d("loadAdressen", "load Adressen");
		loadAdressenFromXML();
	}


	public class Blupp implements Serializable{
		/**
		 * Must stay unchanged to read streams written with this class.
		 */
		private static final long serialVersionUID = 111111L;
		ArrayList<ArtikelTyp> SList;
	}

}
