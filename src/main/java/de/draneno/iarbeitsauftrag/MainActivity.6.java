package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Activity that holds the order list, the configuration and the attachments, and drives batch
 * downloads and uploads through SOAP answers. A batch walks AuftragsGUIDS from AuftragsIndex down
 * towards 0.
 */
public class MainActivity extends Activity{

	
	//##########################################################################################################
	
	
	LinkedHashMap<String, AuftragsListeEintrag> Auftraege;
	LinkedHashMap<String, Object> Auftrag;
	LinkedHashMap<String, String> Konfiguration;
	LinkedHashMap<String, ArrayList<AttachmentTyp>> Attachments;
	ArrayList<String> AuftraegeDataTab;
	ArrayList<String> AuftragsGUIDS;
	/**
	 * Position in AuftragsGUIDS of the order the current batch step is working on. It is only ever
	 * decremented in the batch continuation.
	 */
	int AuftragsIndex;
	boolean processingAufträge;
	boolean processingAttachments;
	LinkedHashMap<String, Object> ControlData;
	boolean GetWebServiceUpdate;
    public ProgressDialog myProgressDialog;
	Boolean DebugMode;

	//XML Tools (AuftragsManager)
	//##########################################################################################################
	
	public void loadAuftraegeFromXML() {
		XMLParser parser = new XMLParser();
		JCPFunctions jcp = new JCPFunctions();
		String auftraegeXML = jcp.LoadExtTextFile("Auftraege.xml",this);
		// A damaged file is neither merged nor deleted.
		if (verifycleanXML(auftraegeXML) == false){
			WarnMessage("Auftraege.xml beschädigt");
			return;
		}
		Document doc = parser.getDomElement(auftraegeXML);
		NodeList auftraege = doc.getElementsByTagName("AuftragsItemIpad"); //nodes AuftragsItem
		Log.d("XML AuftragsDaten", "AuftragsZahl: " + auftraege.getLength());
		// The count includes orders that are already known, not only new ones.
		Toast.makeText(getApplicationContext(), "Aufträge in Liste: "+auftraege.getLength(), Toast.LENGTH_SHORT).show();
		//Alle Aufträge suchen
		String[] AuftragsDaten = {"AuftragsGUID",
								  "AnlageDatum",
								  "VorgangsNr",
								  "Bezeichnung",
								  "LetzteAenderung",
								  "geplanterTermin",
								  "AuftragsStatus","AuftragsQuelle",
								  "Suchname","Strasse","Ort","Telefon","Mobil","xmlGUID","AnlagenBezeichnung"};
		Element element;
		int stornos = 0;
		
		// Positions in AuftragsZeile follow AuftragsDaten: index 0 is the GUID and index 6 is
		// AuftragsStatus.
		for (int i = 0; i < auftraege.getLength(); i++) {
			element = (Element) auftraege.item(i);
			ArrayList<String> AuftragsZeile = new ArrayList<String>();
			for (int d = 0; d < AuftragsDaten.length; d++) {
				AuftragsZeile.add(parser.getValue(element, AuftragsDaten[d]));
			}
			AuftragsListeEintrag auftrag=new AuftragsListeEintrag(AuftragsZeile.toArray(new String[AuftragsZeile.size()]));
			
			// The first entry for a GUID wins. A repeated GUID in the same file is handled like a
			// known order.
			if (Auftraege.get(AuftragsZeile.get(0)) == null){
				this.Auftraege.put(AuftragsZeile.get(0),auftrag);
				Log.d("loadAuftraegeFromXML", "neuer Auftrag: " + AuftragsZeile.get(0));
			}else{
				Log.d("loadAuftraegeFromXML", "bekannter Auftrag: " + AuftragsZeile.get(0));
				//no reset already archived Orders
				if (AuftragsZeile.get(6).equals("storniert") && !Auftraege.get(AuftragsZeile.get(0)).AuftragsStatus.equals("archiviert") ){
					Auftraege.get(AuftragsZeile.get(0)).setStatus("storniert");
					stornos++;
				}
				
			}
			
		}
		// The list is persisted before the source XML is deleted.
		this.saveAuftraegeObjekt();
		TextView NeueAuftraege = (TextView)findViewById(R.id.textNeueAuftraege);
		NeueAuftraege.setText("");
		
		if (stornos >0){
			if (stornos > 1){
				WarnMessage(stornos + " Aufträge vom Büro storniert!");
			}else{
				WarnMessage(stornos + " Auftrag vom Büro storniert!");
			}
		}
		
		try {
			// The XML is removed so the next call does not merge the same file again.
			DeleteFileExtStor("Auftraege.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Rewrites the whole file from the tab strings, in the insertion order of Auftraege. Errors
	 * are only logged and leave the previous file state unknown.
	 */
	public void saveAuftraegeObjekt(){
		AuftraegeDataTab.clear();
		for (AuftragsListeEintrag value : Auftraege.values()) {
			AuftraegeDataTab.add(value.toTabString());
		}
		try{
			Log.d("saveAuftraegeObjekt", getExternalFilesDir(null)+"/AuftraegeDataTab.txt");
			FileOutputStream fileout = new FileOutputStream(new File(getExternalFilesDir(null), "AuftraegeDataTab.txt"));
			ObjectOutputStream oout = new ObjectOutputStream(fileout);
			oout.writeObject(AuftraegeDataTab);
			oout.flush();
			oout.close();
			System.out.println("AuftraegeDataTab saved");
		}catch(Exception e){
			if (DebugMode){MyLog("mylog.dat","Error saving AuftraegeDataTab.txt");}
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. For example, base
	 * /files with file /files/../x gives /x and returns false. The separator is appended so that
	 * /files2 does not count as inside /files. The base folder itself is not inside itself. A null
	 * base means the working directory. Any IOException gives false.
	 */
	private boolean isInsideFolder(File base, File file) {
		try {
			File folder = (base != null) ? base : new File("").getAbsoluteFile();
			String basePath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	//zentraler Funnel für die Antworten des WebServices
	//##########################################################################################################
	
	private void processSOAPAnswer(String response,  String SOAPCaller){
		
		//Text mit Zeilenumbruch formatieren
		String rsp = response.replace("><", ">\n<");  
		
		if (SOAPCaller != null){
			if (DebugMode){MyLog("mylog.dat","SOAP Answer to "+ SOAPCaller);};
		}else{
			if (DebugMode){MyLog("mylog.dat","SOAP Answer without SOAPCaller");}
		}
		
		// auf DISC mitschreiben
		try {
			// The raw answer is written to disk before any parsing. With a null SOAPCaller the
			// file is named "SOAP_null.txt".
			WriteFileExtStor(rsp, "SOAP_"+SOAPCaller+".txt");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.i("XML AuftragsDaten","processSOAPAnswer");
		XMLParser parser = new XMLParser();
		Document doc = null;
		boolean AuftragsNichtGefunden =false;
		if (rsp!=null){
		doc = parser.getDomElement(rsp);
		}else{
			return;
		}
		Element  element = null;
		
		// Answers under 1000 characters are checked for error messages. Longer answers are treated
		// as payload.
		if (rsp.length()<1000){
			Log.d("processSOAPAnswer","Nachrichtenlänge: "+String.valueOf(rsp.length()));
			if (rsp.equals("")){
				this.stopbatchActivity();
				WarnMessage("keine Antwort vom Server!");
				return;//keine Daten sind ein Fehler!
			}else{	
				String status = parser.getValue((Element) doc.getElementsByTagName("Response").item(0), "Meldung");
				Log.d("processSOAPAnswer", status);
				if (status.equals("Ungültiger Login")){
					this.stopbatchActivity();
					WarnMessage(status);
					return;
				}
				if (status.equals("AuftragsGUID nicht gefunden")){
					WarnMessage(status);
					if (this.processingAufträge == true){
						// In a batch the order is removed from Auftraege in the batch continuation
						// below. Processing does not stop here.
						AuftragsNichtGefunden = true;//im Batch: Auftrag danach aus der Liste nehmen
					}else{
						return; //bei Einzelmeldung zurück auf Seite
					}
				}
			}
		}
		// Clears the update flag so a failed online switch does not leave it set.
		if (doc==null) {WarnMessage("Antwort vom Server nicht lesbar!"); 
		if (SOAPCaller.equals("getWebserviceOnlineUmstellung")){GetWebServiceUpdate=false;}
		return;}
		if (SOAPCaller.equals ("Auftrag")){
			NodeList auftrag = doc.getElementsByTagName("Auftrag");
			String AuftragsGUID="";
			element = (Element) auftrag.item(0);
			AuftragsGUID = parser.getValue(element, "AuftragsGUID");
			// The GUID becomes a file name, so it must stay inside the external files folder. A
			// missing element, "noElement", falls through to the not-found branch.
			if (!AuftragsGUID.equals("noElement") && !isInsideFolder(getExternalFilesDir(null), new File(getExternalFilesDir(null), AuftragsGUID+".xml"))){
				Log.e("processSOAPAnswer", "ungültige AuftragsGUID: "+AuftragsGUID);
			}else if (!AuftragsGUID.equals("noElement")){
				try {
					MyLog("mylog.dat","SOAP saving Auftrag: "+AuftragsGUID+".xml");
					WriteFileExtStor(rsp.trim(), AuftragsGUID+".xml");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{ //Fehlerbehandlung Auftrag nicht gefunden
			WarnMessage("AuftragsGUID nicht gefunden!");
			MyLog("mylog.dat","Kein Auftrag zu AuftragsGUID: "+AuftragsGUID);
			}
		}
		
		if (SOAPCaller.equals ("Logo")){
		NodeList buffer = doc.getElementsByTagName("GetStammdatenResult");
		String base64String = parser.getValue((Element) buffer.item(0), "buf");
		
		byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
		File file = new File(getExternalFilesDir(null), "Logo.png");
		BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			try {
				bos.write(decodedString);
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		}
		
		if (SOAPCaller.equals ("getWebserviceOnlineUmstellung")){
			//Fehler im Befehl
			String errorCode;
			//Error Parsen
			NodeList errorCodeList = doc.getElementsByTagName("soap:Reason");
			Element errorCodeElement = (Element) errorCodeList.item(0);
			if ( errorCodeList.getLength() > 0){
				errorCode = parser.getValue(errorCodeElement, "soap:Text");	
			}else{
				errorCode = parser.getValue((Element) doc.getElementsByTagName("GetWebServiceOnlineUmstellungResult").item(0), "ErrCode");
			}
			Log.d("processSOAPAnswer", errorCode);
			try {
				WriteFileExtStor(rsp.trim(), "WebserviceOnlineUmstellung.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (errorCode.equals("0")){
				Log.d("WebserviceOnlineUmstellung","akt Betriebsart: "+this.Konfiguration.get("Betriebsart").toString());
				//Hier muss man eine Liste der Umstellungen sehen
				NodeList umstellungen = doc.getElementsByTagName("WebserviceOnlineUmstellung");
				for (int i = 0; i < umstellungen.getLength(); i++) {
					Element umstellung = (Element) umstellungen.item(i);
					
					Log.d("WebserviceOnlineUmstellung","check Umst-ID: "+parser.getValue(umstellung, "ID"));
					String BetriebsartNachURL;
					String BetriebsartVorURL;
					String akteBetriebsartURL;
					// Non-digits other than dots are stripped and "web" is prefixed. For example,
					// "web2" stays "web2".
					akteBetriebsartURL = "web"+this.Konfiguration.get("Betriebsart").toString().replaceAll("[^\\d.]", "");
					//War ich der Startpunkt einer Umstellung?
					BetriebsartVorURL = "web" + parser.getValue(umstellung, "ServerNrVon");
					// The switch applies only when this device's current server is the source of
					// the switch and the target differs. The config is reread on each iteration,
					// so the switches 1→2 and then 2→3, in document order, end at web3.
					if ( akteBetriebsartURL.equals(BetriebsartVorURL) ){
						BetriebsartNachURL = "web" + parser.getValue(umstellung, "ServerNrNach");
						//Ziel vergleichen
						if (!akteBetriebsartURL.equals(BetriebsartNachURL)){
							//Betriebsart umstellen
							Log.d("WebserviceOnlineUmstellung","Nach: " + BetriebsartNachURL);
							MyLog("mylog.dat","WebserviceOnlineUmstellung von "+parser.getValue(umstellung, "ServerNrVon")+ " nach "+ parser.getValue(umstellung, "ServerNrNach") );

							Konfiguration.put("Betriebsart", BetriebsartNachURL);
							this.saveKonfiguration();
							this.setupInterface();
						}
					}
					
				}
			}else{
				if (DebugMode){ MyLog("mylog.dat","getWebserviceOnlineUmstellung Server Fehler: "+ errorCode);}
				Log.e("getWebserviceOnlineUmstellung","Server Fehler: "+ errorCode);
			}
			//Laden ist jetzt vorbei
			GetWebServiceUpdate = false;
		}
		
		if (SOAPCaller.equals("Monteure")){
			try {
				WriteFileExtStor(rsp.trim(), "Monteure.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Monteure direkt parsen!
			loadMonteure();
		}
		
		if (SOAPCaller.equals("SendeAuftrag")){
			String errorCode;
			
			NodeList errorCodeList = doc.getElementsByTagName("soap:Reason");
			Element errorCodeElement = (Element) errorCodeList.item(0);
			if ( errorCodeList.getLength() > 0){
				errorCode = parser.getValue(errorCodeElement, "soap:Text");	
			}else{
				errorCode = parser.getValue((Element) doc.getElementsByTagName("Response").item(0), "Meldung");
			}
			Log.d("processSOAPAnswer", errorCode);
			//Toast am Server versendet
			Context context = getApplicationContext();
			if (errorCode.equals("Alles OK")){
				Toast.makeText(context, "Server sagt: "+errorCode, Toast.LENGTH_SHORT).show();
				//ggf. in den nächsten Auftrag im Batch
				if (this.processingAufträge){
					if (DebugMode){MyLog("mylog.dat",errorCode +" AuftragsGUID: "+this.AuftragsGUIDS.get(AuftragsIndex));};
					deleteAuftrag(this.AuftragsGUIDS.get(AuftragsIndex));
				}else{
					if (DebugMode){MyLog("mylog.dat",errorCode +" AuftragsGUID: "+this.Auftrag.get("AuftragsGUID").toString());};
					deleteAuftrag(this.Auftrag.get("AuftragsGUID").toString());
					clearInterface();
				}
			}else{
				if (DebugMode){MyLog("mylog.dat","Server Fehler: "+ errorCode);}
				Toast.makeText(context, "Server Fehler: "+errorCode, Toast.LENGTH_LONG).show();
				Log.e("Serverproblem",errorCode);
			}
		}
		
		if (SOAPCaller.equals ("setzeAuftragsStatus")){
			String errorCode;
			//Error Parsen
			NodeList errorCodeList = doc.getElementsByTagName("soap:Reason");
			Element errorCodeElement = (Element) errorCodeList.item(0);
			if ( errorCodeList.getLength() > 0){
				errorCode = parser.getValue(errorCodeElement, "soap:Text");	
			}else{
				errorCode = parser.getValue((Element) doc.getElementsByTagName("SetzeStatusResult").item(0), "Meldung");
			}
			Log.d("processSOAPAnswer", errorCode);
			//Toast am Server versendet
			Context context = getApplicationContext();
			if (errorCode.equals("Alles OK")){
				Toast.makeText(context, "Server sagt: "+errorCode, Toast.LENGTH_SHORT).show();
				//ggf. in den nächsten Auftrag im Batch
				if (this.processingAufträge){
					deleteAuftrag(this.AuftragsGUIDS.get(AuftragsIndex));
				}else{
					deleteAuftrag(this.Auftrag.get("AuftragsGUID").toString());
					clearInterface();
				}
			}else{
				Toast.makeText(context, "Server Fehler: "+errorCode, Toast.LENGTH_LONG).show();
				Log.e("Serverproblem",errorCode);
			}
		}

		
		if (SOAPCaller.equals("Auftraege")){
			try {
				WriteFileExtStor(rsp.trim(), "Auftraege.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
			//überblendete Meldung über der Listview entfernen
			myProgressDialog.dismiss();
		}

		if (SOAPCaller.equals("AttachmentListe")){
			//Hier werden nun alle Parameter der Attachments eines Vorgangs eingepackt
			parseAttachmentListe(rsp.trim());
			
			try {
				// The file name uses the GUID of the current batch entry, not a value from the
				// answer.
				WriteFileExtStor(rsp.trim(), this.AuftragsGUIDS.get(this.AuftragsIndex).toString()+"_ATL.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
		
		if (SOAPCaller.equals("AttachmentLaden")){
			//File auf dem Server eines Auftrag laden
			NodeList buf = doc.getElementsByTagName("GetAttachmentResult");
			element = (Element) buf.item(0);
			String Dateiname = parser.getValue(element, "Dateiname");
			String AuftragsGUID = parser.getValue(element, "AuftragsGUID");
			String base64String = parser.getValue(element, "buf");
			String AttachmentGUID = parser.getValue(element, "AttachmentGUID");
			//ohne AttachmentGUID die AuftragsGUID des laufenden Batches verwenden
			if (AttachmentGUID.equals("")){
				AttachmentGUID = this.AuftragsGUIDS.get(this.AuftragsIndex);
			}
			byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
			
			//eigenes Verzeichnis pro Auftrag
			File baseDir = this.getExternalFilesDir(null);
			File folder = new File(baseDir, AuftragsGUID);
			File file = new File(baseDir, AuftragsGUID+"/"+Dateiname);
			// Both checks are needed: the order folder must lie in the base folder, and the file
			// must lie in the order folder. A Dateiname such as "../x" is rejected. The attachment
			// status is set after the write attempt even when that attempt threw.
			if (isInsideFolder(baseDir, folder) && isInsideFolder(folder, file)){
				this.guarateeFolder(AuftragsGUID);
				BufferedOutputStream bos;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(file));
					try {
						bos.write(decodedString);
						bos.flush();
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				this.setzeAttachmentStatus("fromserver", AuftragsGUID, AttachmentGUID);
			}else{
				Log.e("AttachmentLaden", "ungültiger Dateiname: "+AuftragsGUID+"/"+Dateiname);
			}
		}
		
		if (SOAPCaller.equals("sendeAttachments")){
			String errorCode;
			//Error Parsen
			NodeList errorCodeList = doc.getElementsByTagName("soap:Reason");
			Element errorCodeElement = (Element) errorCodeList.item(0);
			if ( errorCodeList.getLength() > 0){
				errorCode = parser.getValue(errorCodeElement, "soap:Text");	
			}else{
				errorCode = parser.getValue((Element) doc.getElementsByTagName("SendeAttachmentResult").item(0), "Meldung");
			}
			Log.d("processSOAPAnswer", errorCode);
			//Toast am Server versendet
			Context context = getApplicationContext();
			if (errorCode.equals("Alles OK")){
				Toast.makeText(context, "Server sagt: "+errorCode, Toast.LENGTH_SHORT).show();
				// Marks the attachments of the current batch order only.
				this.setzeAttachmentsStatus(this.AuftragsGUIDS.get(this.AuftragsIndex));
				}
			else{
				Toast.makeText(context, "Server Fehler: "+errorCode, Toast.LENGTH_LONG).show();
				Log.e("Serverproblem",errorCode);
			}
		}
		
		if (SOAPCaller.equals("UGLAttachmentListe")){
			//Hier werden nun alle Parameter der Attachments eines Vorgangs eingepackt
			String errorCode;
			//Error Parsen
			NodeList errorCodeList = doc.getElementsByTagName("soap:Reason");
			Element errorCodeElement = (Element) errorCodeList.item(0);
			if ( errorCodeList.getLength() > 0){
				errorCode = parser.getValue(errorCodeElement, "soap:Text");	
			}else{
				errorCode = parser.getValue((Element) doc.getElementsByTagName("Response").item(0), "Meldung");
			}
			Log.d("processSOAPAnswer", errorCode);
			if (errorCode.equals("Alles OK")){
				if (this.Attachments.get("00000000-0000-0000-0000-000000000000") != null){
					this.Attachments.remove("00000000-0000-0000-0000-000000000000");
				}
				
				parseAttachmentListe(rsp.trim());
				try {
					WriteFileExtStor(rsp.trim(), "UGLAttachmentListe.xml");
					//überblendete Meldung über der Listview entfernen
					myProgressDialog.dismiss();
					//Positionen der Liste laden
					loadUGLListeFromXML();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				myProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Konnte Warenkorbliste nicht abrufen! Bitte prüfen Sie Ihre Zugangsdaten im Büro.", Toast.LENGTH_LONG).show();
				Log.e("GetUGLWarenkorb",errorCode);
				MyLog("mylog.dat","GetUGLWarenkorb: "+ errorCode);
			}
			
		}
		
		if (SOAPCaller.equals("GetUGLWarenkorb")){
			myProgressDialog.dismiss();
			String errorCode;
			//Error Parsen
			NodeList errorCodeList = doc.getElementsByTagName("soap:Reason");
			Element errorCodeElement = (Element) errorCodeList.item(0);
			if ( errorCodeList.getLength() > 0){
				errorCode = parser.getValue(errorCodeElement, "soap:Text");	
			}else{
				errorCode = parser.getValue((Element) doc.getElementsByTagName("Response").item(0), "Meldung");
			}
			Log.d("processSOAPAnswer", errorCode);
			if (errorCode.equals("Alles OK")){
				this.showPositionen(rsp.trim());
			}else{
				Toast.makeText(getApplicationContext(), "Konnte Warenkorb nicht abrufen!", Toast.LENGTH_LONG).show();
				Log.e("GetUGLWarenkorb",errorCode);
			}
		}
		
		if (SOAPCaller.equals("SetAttchAuftragsGUID")){
			myProgressDialog.dismiss();
			String errorCode;
			//Error Parsen
			NodeList errorCodeList = doc.getElementsByTagName("soap:Reason");
			Element errorCodeElement = (Element) errorCodeList.item(0);
			if ( errorCodeList.getLength() > 0){
				errorCode = parser.getValue(errorCodeElement, "soap:Text");	
			}else{
				errorCode = parser.getValue((Element) doc.getElementsByTagName("SetAttchAuftragsGUIDResult").item(0), "Meldung");
			}
			Log.d("processSOAPAnswer", errorCode);
			if (!errorCode.equals("Alles OK")){
				Toast.makeText(getApplicationContext(), "Konnte Warenkorb nicht zuweisen!", Toast.LENGTH_LONG).show();
				Log.e("GetUGLWarenkorb",errorCode);
			}
		}
		
		//Batchverarbeitung von Aufträgen und Attachments fortsetzen
		if (this.processingAufträge ==true || this.processingAttachments ==true ){
			if (this.ControlData.get("batch")!= null){				
				if (this.ControlData.get("batch").equals("LadeNeueAuftraege")){
					//Ggf. Auftrag löschen
					if (AuftragsNichtGefunden){
						//aus der Liste nehmen
						this.Auftraege.remove(this.AuftragsGUIDS.get(this.AuftragsIndex));
						this.saveAuftraegeObjekt();
					}
					
					//Laden oder Sende Batchverarbeitung
					if (AuftragsIndex>0){
					AuftragsIndex--;
					Log.d("batch", "hole nächsten Auftrag: "+this.AuftragsGUIDS.get(this.AuftragsIndex));
					genSOAPgetAuftrag(this.AuftragsGUIDS.get(this.AuftragsIndex));
					}else{
					Log.d("batch", "alle neuen Aufträge geholt");
					//nun erst zurück ins Büro
					this.SendeFertigeAuftraege();
					}
				}else if (this.ControlData.get("batch").equals("SendeFertigeAuftraege")){
					if (AuftragsIndex>0){
					AuftragsIndex--;
					Log.d("batch", "sende nächsten Auftrag: "+this.AuftragsGUIDS.get(this.AuftragsIndex));
					//ggf. anderen Status setzen
					if (this.Auftraege.get(this.AuftragsGUIDS.get(this.AuftragsIndex)).AuftragsStatus.equals("archiviert") ){
					this.genSOAPsetzeAuftragsStatus(this.AuftragsGUIDS.get(this.AuftragsIndex), "archiviert");	
					}else if (this.Auftraege.get(this.AuftragsGUIDS.get(this.AuftragsIndex)).AuftragsStatus.equals("abgelehnt") ){
						this.genSOAPsetzeAuftragsStatus(this.AuftragsGUIDS.get(this.AuftragsIndex), "abgelehnt");	
					}else{
						this.genSOAPsendAuftrag(this.AuftragsGUIDS.get(this.AuftragsIndex));
					}
					}else{
					Log.d("batch", "alle fertigen Aufträge gesendet");
					finishBatch();
					}
				}else{
					// Stops at -1, so repeated answers cannot push the index lower.
					if (AuftragsIndex>-1){AuftragsIndex--;}//wurde im Attachment Objekt nicht benutzt, daher erst zunächst ebenso rückwärts
					doNextBatchJob();
					Log.d("batch", "no attachment/order to download");
				}
			}else{
				// Without a batch key, the order list is reloaded.
				this.loadAuftraege();
			}
		}
}
}
