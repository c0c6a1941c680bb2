package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity {
	Document AusstattungDoc;
	NodeList AusstattungNL;
	Document MesswerteDoc;
	NodeList MesswerteNL;
	String NewAttFilename="";
	WebService myWebService;
	LinkedHashMap<String, AuftragsListeEintrag> Auftraege = new LinkedHashMap<String, AuftragsListeEintrag>();
	LinkedHashMap<String, Object> Auftrag = new LinkedHashMap<String, Object>();
	LinkedHashMap<String,AdressTyp> Adressen = new LinkedHashMap<String,AdressTyp>(); 
	ArrayList<String> Ausstattung=new ArrayList<String>()  ;
	ArrayList<String> AusstattungSpalten=new ArrayList<String>();
	ArrayList<String> Messwerte=new ArrayList<String>();
	ArrayList<String> MesswerteSpalten=new ArrayList<String>();
	LinkedHashMap<String, ArrayList<AttachmentTyp>> Attachments  =new LinkedHashMap<String, ArrayList<AttachmentTyp>>();

	boolean processingAttachments=false;
	boolean askattsync=false;	
	
	ArrayList<String> AuftragsGUIDS = new ArrayList<String>();
	int AuftragsIndex=0;
	LinkedHashMap<String, Object> ControlData = new LinkedHashMap<String, Object>();

	private void loadAdressenFromXML() {		
		JCPFunctions myFunct=new JCPFunctions();
		String AdressXML=myFunct.LoadExtTextFile("Adressen.xml", this);
		if (!verifycleanXML(AdressXML)) {
			WarnMessage("Adressen.xml beschädigt");
			return;
		}
		Log.d("loadAdressen", " begin XMLParser");
		Document AdressDoc;
		XMLParser myParser=new XMLParser();
		AdressDoc=myParser.getDomElement(AdressXML);
		NodeList AdresseNL = AdressDoc.getElementsByTagName("Adresse");
		Log.d("loadAdresse", "XMLParser finished");
		Log.d("loadAdresse", "filling Adresse LinkedHashList with "+ AdresseNL.getLength()+" Adresse");
		// A file with no Adresse entries leaves the previously loaded Adressen untouched. A
		// duplicate AdressNr replaces the earlier entry but keeps its position in the map.
		if (AdresseNL.getLength()>0) {
			Adressen.clear();
			ArrayList<String> adress = new ArrayList<String>();
			for (int i = 0; i < AdresseNL.getLength(); i++) {
				Element eADRESSEN=(Element) AdresseNL.item(i);
				adress.clear();			
				String AdressNr=myParser.getValue(eADRESSEN,"AdressNr");
				// The list indices, 0 for AdressNr up to 12 for eMail, follow the order of these
				// add calls.
				adress.add(AdressNr); //0
				adress.add(myParser.getValue(eADRESSEN,"Suchname"));
				adress.add(myParser.getValue(eADRESSEN,"Anrede"));
				adress.add(myParser.getValue(eADRESSEN,"Name1"));
				adress.add(myParser.getValue(eADRESSEN,"Name2"));
				adress.add(myParser.getValue(eADRESSEN,"Strasse"));
				adress.add(myParser.getValue(eADRESSEN,"PLZ"));//6
				adress.add(myParser.getValue(eADRESSEN,"Ort"));
				adress.add(myParser.getValue(eADRESSEN,"Land"));
				adress.add(myParser.getValue(eADRESSEN,"Telefonnummer"));
				adress.add(myParser.getValue(eADRESSEN,"Mobil"));
				adress.add(myParser.getValue(eADRESSEN,"Fax"));
				adress.add(myParser.getValue(eADRESSEN,"eMail"));
				String bonitaet=myParser.getValue(eADRESSEN,"BonitaetsAmpel");
				AdressTyp a=new AdressTyp();
				a.setAdress(adress);
				a.setBonitaet(bonitaet);
				Adressen.put(AdressNr, a);	
			}
		  Log.d("loadAdressen", "Adressen LinkedHashList ready");
		}
	}

	public void unzipandsave(String AppsettingsName) {
		String fileZip=AppsettingsName+".zip";
		String myAttachment=unpackZip(fileZip);
		String filename=AppsettingsName+".xml";
		Log.d("unzipandsave", filename);
	    try {
	    	// Puts every tag on its own line, so "<a><b>" becomes "<a>\n<b>".
	    	myAttachment=myAttachment.replace("><",">\n<");
	    	// BOM finden und entfernen: 
	    	myAttachment=myAttachment.substring(myAttachment.indexOf("<")).trim();
		    WriteFileExtStor(myAttachment, filename);	    	
			Log.d("unzipandsave", filename+" gespeichert");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("unzipandsave", filename+" konnte nicht gespeichert werden");
		}		
	}  
		 
	public boolean isNetworkOnline(boolean showWarn) {
		boolean status=false;
		try{
		    // Network types 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI. Only the
		    // WIFI state is checked when mobile is not connected.
		    ConnectivityManager cm = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		    NetworkInfo netInfo = cm.getNetworkInfo(0);
		    if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
		        status= true;
		    } else {
		        netInfo = cm.getNetworkInfo(1);
		        if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
		            status= true;
		    }
		}catch(Exception e){
		    e.printStackTrace();
		    // An exception counts as offline and shows no warning, even when showWarn is set.
		    return false;
		}	
		if (!status) {
			if (showWarn)	WarnMessage("Internetverbindung erforderlich um Webservice zu nutzen...");
			Log.i("isNetworkOnline", "kein Netz");
		}
		return status;
	}
	
	private String encHTML(final String html) {
		return html;
	}
	
	public void MyLog(String dateiname, String Text) {
		if (dateiname=="") dateiname="mylog.dat";
		File trace = new File(getExternalFilesDir(null),dateiname);;
		try {
			FileOutputStream fos=new FileOutputStream(trace, true); //Append=true!!
			// kk gives the hour as 1 to 24. Each call appends one tab-separated line to the file.
			String log = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date());
			try {
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");			
				osw.write(log+"\t"+Text+"\n");
				osw.flush();
				osw.close();			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} catch (FileNotFoundException f) {
			f.printStackTrace();
		}
	}
	
	public void syncAuftrAndAtt(boolean neustartsync) {
		// A restart clears askattsync before the order list is fetched again.
		if (neustartsync) askattsync=false;		
		holeAuftragsListePub();
	}
	
	/**
	 * Queues only orders with at least one "readytosend" attachment. With none, AuftragsIndex
	 * becomes -1 and the batch goes directly to fetching the attachment lists.
	 */
	public void uploadAttachments() {
		if (!isNetworkOnline(true)) return;
		processingAttachments=true;
		Log.d("uploadAttachments","Sendeliste erstellen");
		AuftragsGUIDS.clear();
		for(Map.Entry<String, ArrayList<AttachmentTyp>> entry : Attachments.entrySet()) {
			String auftragsguid = entry.getKey();
			ArrayList<AttachmentTyp> Anhang = entry.getValue();
			Boolean readytosend=false;
			for (int j=0;j<Anhang.size();j++) {
				if (Anhang.get(j).Status.equals("readytosend"))  readytosend=true;
			}	
			if (readytosend) AuftragsGUIDS.add(auftragsguid.toString());
		}

		ControlData.put("batch", "sendeAttachments");
		if (AuftragsGUIDS.size()>0) {
			lockInterface("Sende Attachments");
		}
		AuftragsIndex=AuftragsGUIDS.size()-1;
		doNextBatchJob();		
	}
		
	/**
	 * Runs the three-phase attachment sync: sendeAttachments, then holeAttachmentsListen, then
	 * holeAttachments. Each phase works through AuftragsGUIDS from the last index down, and once
	 * AuftragsIndex drops below zero the next phase starts. After the last phase the batch key is
	 * removed and the web service is finished.
	 */
	private void doNextBatchJob() {
		MyLog("mylog.dat", "doNextBatchJob: Auftragsindex: "+AuftragsIndex); 
		Log.d("doNextBatchJob", "Auftragsindex: "+AuftragsIndex); 
		if ( ControlData.get("batch")!=null ) {
			Log.d("doNextBatchJob", ControlData.get("batch").toString());
			MyLog("mylog.dat", "doNextBatchJob: "+ ControlData.get("batch").toString()); 
			if (AuftragsIndex>-1 && AuftragsIndex<AuftragsGUIDS.size()) {
				Log.d("doNextBatchJob", "AuftragsGUID: "+AuftragsGUIDS.get(AuftragsIndex));
				MyLog("mylog.dat", "doNextBatchJob: AuftragsGUID: "+AuftragsGUIDS.get(AuftragsIndex)); 
			}
		}
		// The batch key must be set before this point. The checks above tolerate a missing key,
		// but this comparison does not.
		if ((ControlData.get("batch")).equals("sendeAttachments")) {
			if (AuftragsIndex<0) {
				myWebService.lockInterface("hole Anhängeliste");
				holeAttachmentsListen();				
			} else {
				myWebService.lockInterface("Anhänge zu senden: "+(AuftragsIndex+1));
				genSOAPsendeAttachments(AuftragsGUIDS.get(AuftragsIndex));				
			}
		} else if ((ControlData.get("batch")).equals("holeAttachmentsListen")) {
			if (AuftragsIndex<0) {
				holeAttachments();					
			} else {	
				genSOAPgetAttachmentListe(AuftragsGUIDS.get(AuftragsIndex));
			};
		} else if ((ControlData.get("batch")).equals("holeAttachments")) {
			if (AuftragsIndex<0) {
				myWebService.myProgressDialog.dismiss();
				ControlData.remove("batch");
				WarnMessage("Anhänge synchronisiert");
				myWebService.finish();
			} else {
				myWebService.lockInterface("Anhänge zu holen: "+(AuftragsIndex+1));
				genSOAPAttachmentLaden(AuftragsGUIDS.get(AuftragsIndex));				
			}
		} else Log.d("doNextBatchJob", "unknown batch command");
	}
	
	/**
	 * Unlike the other phases, AuftragsGUIDS here holds AttachmentGUIDs, collected from
	 * attachments with status "download" across all orders in Auftraege.
	 */
	private void holeAttachments() {
		Log.d("holeAttachments", "start");
		AuftragsGUIDS.clear();
		for (AuftragsListeEintrag a: Auftraege.values()) {
			if (Attachments.get(a.AuftragsGUID)!=null) {
			ArrayList<AttachmentTyp> Anhang = Attachments.get(a.AuftragsGUID);	
				for (int i = 0; i < Anhang.size(); i++) {
					if (Anhang.get(i).Status.equals("download")) {
						AuftragsGUIDS.add(Anhang.get(i).AttachmentGUID);
					}
				}
			}
		}
		ControlData.put("batch", "holeAttachments");
		if (AuftragsGUIDS.size()>0) {
			myWebService.lockInterface("hole Attachments");
			// The index is only set when there is something to fetch. Otherwise it keeps the
			// negative value from the previous phase, so the following doNextBatchJob ends the
			// sync straight away.
			AuftragsIndex=AuftragsGUIDS.size()-1;
		}
		doNextBatchJob();		
	}

	private void holeAttachmentsListen() {
		myWebService.lockInterface("hole Anhängelisten");
		Log.d("holeAttachmentsListen", "start");
		AuftragsGUIDS.clear();
		for (AuftragsListeEintrag a: Auftraege.values()) {
			AuftragsGUIDS.add(a.AuftragsGUID.toString());
		}
		ControlData.put("batch", "holeAttachmentsListen");
		if (AuftragsGUIDS.size()>0) {
			lockInterface("hole AttachmentsListen");
		}
		AuftragsIndex=AuftragsGUIDS.size()-1;
		doNextBatchJob();
	}

	private void genSOAPsendeAttachments(String AuftragsGUID) {
		Log.d("sendeAttachments",AuftragsGUID);
		SoapCommunication my_asyncTask = new SoapCommunication();
		my_asyncTask.SOAPCaller="sendeAttachments";		
		String SendeAttachmentsSoap=genSOAPCloak(
			"<SendeAttachment xmlns=\"http://www.draneno.de/SykaPad/\">\n" +
			genSOAPAuthBlock() +
			"<AuftragsGUID>"+AuftragsGUID+"</AuftragsGUID>\n"+
		      "<AttachmentListe>"+buildMediaContainer(AuftragsGUID)+"</AttachmentListe>\n"+
		"</SendeAttachment>\n");
		my_asyncTask.execute(SendeAttachmentsSoap);				
	}
	
	private String buildMediaContainer(String AuftragsGUID) {
		JCPFunctions myFunct=new JCPFunctions();
		String Container="";
		StringBuilder sb=new StringBuilder("");
		String AttachmentTemplate=myFunct.LoadExtTextFile("TemplateAttachment.xml",this);
		if (Attachments.get(AuftragsGUID)!=null) {//Attachments vorhanden?	
			ArrayList<AttachmentTyp> AttachmentListe = Attachments.get(AuftragsGUID);
			for (int i = 0; i < AttachmentListe.size(); i++) {
				if (AttachmentListe.get(i).Status.equals("readytosend")) {
					Log.d("buildMediaContainer","Adding: "+AttachmentListe.get(i).Dateiname);
					File file=new File(getExternalFilesDir(null),AuftragsGUID+"/"+AttachmentListe.get(i).Dateiname);
					// The whole file is read into memory in one go, sized by File.length().
					byte[] bytes = new byte[(int) file.length()];
					try {
						DataInputStream in2=new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
						in2.readFully(bytes);
						in2.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    			// Base64.DEFAULT inserts line breaks into long output, so the <buf> content
	    			// spans several lines.
	    			String buf=Base64.encodeToString(bytes, Base64.DEFAULT);
	    			// fester Datumswert
	    			String datum="<Datum>2013-11-28T17:00:00</Datum>"; 
	    			String AttachmentTyp="<AttachmentTyp>"+AttachmentListe.get(i).AttachmentArt+"</AttachmentTyp>";
	    			String AttachmentGUID="<AttachmentGUID>"+AttachmentListe.get(i).AttachmentGUID+"</AttachmentGUID>";
	    			// Bezeichnung and Dateiname are escaped because they go into XML text. The
	    			// Base64 payload needs no escaping.
	    			String Bezeichnung="<Bezeichnung>"+TextUtils.htmlEncode(String.valueOf(AttachmentListe.get(i).Bezeichnung))+"</Bezeichnung>";
	    			String Dateiname="<Dateiname>"+TextUtils.htmlEncode(String.valueOf(AttachmentListe.get(i).Dateiname))+"</Dateiname>";
	    			String myBuf="<buf>"+buf+"</buf>";
	    			// TemplateAttachment.xml must contain the placeholders written exactly as
	    			// "<Datum />" and so on. A placeholder spelled differently stays in the output
	    			// unchanged.
	    			Container=AttachmentTemplate
		    		    .replace("<Datum />",datum)
	    			    .replace("<AttachmentTyp />",AttachmentTyp)
	    			    .replace("<AttachmentGUID />", AttachmentGUID)
	    			    .replace("<Bezeichnung />", Bezeichnung)
	    			    .replace("<Dateiname />", Dateiname)
	    			    .replace("<buf />", myBuf);
	    			Log.d("buildMediacontainer","Size C:"+sb.length()+" try adding:"+Container.length());
	    			sb.append(Container);
				}
			}
		}
		Container=sb.toString();
		return Container;
	}

	public void setWebservice(WebService service) {
		myWebService=service;		
	}

	public void deleteAttachment(String AttachmentGUID) {
		ArrayList<AttachmentTyp> Anhang;
		if (Attachments.get(Auftrag.get("AuftragsGUID"))!=null) {//Attachments vorhanden?	
			Anhang = Attachments.get(Auftrag.get("AuftragsGUID"));
			int found=-1;
			String filename="";
			// If several entries share the GUID, the last one wins, and only that single entry is
			// removed.
			for (int i=0;i<Anhang.size();i++) {
				if (Anhang.get(i).AttachmentGUID.equals(AttachmentGUID)) {
					filename=Anhang.get(i).Dateiname;
					found=i;
				}
			}
			if (found>-1) {
				try {
					// A failed file delete is only logged. The list entry is still removed and the
					// list saved.
					DeleteFileExtStor(Auftrag.get("AuftragsGUID")+ "/"  + filename);
				} catch (IOException e) {
					e.printStackTrace();
				}			
				Attachments.get(Auftrag.get("AuftragsGUID")).remove(found);
				saveAttachmentsListe();
			}			
		}
	}
	
	/**
	 * An index outside the array returns a full copy.
	 */
	public String[] removeFromArray(String[] arr, int index) {
	    ArrayList<String> list = new ArrayList<String>(); 
		for(int i=0; i < arr.length; i++) {
	        if(index != i) {
	            list.add(arr[i]);
	        }
		}
	    return (String[]) list.toArray(new String[list.size()]);
	}

	public void setAttachmentStatus(String AttachmentGUID, String status) {
		ArrayList<AttachmentTyp> Anhang;
		if (Attachments.get(Auftrag.get("AuftragsGUID"))!=null) {//Attachments vorhanden?	
			Anhang = Attachments.get(Auftrag.get("AuftragsGUID"));
			for (int i=0;i<Anhang.size();i++) {
				if (Anhang.get(i).AttachmentGUID.equals(AttachmentGUID)) {
					Attachments.get(Auftrag.get("AuftragsGUID")).get(i).Status=status;				
					// The list is saved after each matching entry, not once at the end.
					saveAttachmentsListe();
				}
			}
			
		}
	}
	
	public String loadTestDataFromFile(String filename) {
		JCPFunctions myFunct=new JCPFunctions();		
		String Testdaten=myFunct.LoadExtTextFile(filename,this);
		return Testdaten;
	}

	
	public void addRow(String TABLE_M)
	{  	XMLParser myParser=new XMLParser();
		Element relement;
		relement=null;
		if (TABLE_M.equals("Ausstattung")) {
			relement=(Element) AusstattungNL.item(0) ;
			Document doc=AusstattungDoc;
			Element ZeilenNr;
			int maxZNR=1;
			Element Zeile = doc.createElement("Zeilen");
			Zeile.setAttribute("xmlns","http://www.draneno.de/KDAusstattung_Warenkorb/");
			// Spalte ZeileNr hochzählen							
			ZeilenNr = doc.createElement("ZeilenNr");
			// The new number is the last row's ZeilenNr plus one, so a last row of 7 gives 8 and
			// an empty table gives 1. It is based on the last row, not the highest number, and a
			// non-numeric value makes parseInt throw.
			if (relement.getElementsByTagName("Zeilen").getLength()>0) {
				String ZNR=myParser.getValue((Element) relement.getElementsByTagName("Zeilen").item(relement.getElementsByTagName("Zeilen").getLength()-1), "ZeilenNr");
				int izNR = Integer.parseInt(ZNR);
				izNR++;
				maxZNR=izNR;
			}  	 
			ZeilenNr.appendChild(doc.createTextNode(""+maxZNR)); Zeile.appendChild(ZeilenNr);

			// Status der neuen Zeile										
			ZeilenNr = doc.createElement("Status");
			// Status "1" marks a row created on the device. deleteRow removes only rows with this
			// status.
			ZeilenNr.appendChild(doc.createTextNode("1")); Zeile.appendChild(ZeilenNr);

			// Spalten anlegen
			Element Werte;
			for (int x=0;x<AusstattungSpalten.size();x++) {
				// Ausstattung is a flat list with one entry per cell. It must grow by exactly
				// AusstattungSpalten.size() per row so that deleteRow can shrink it by the same
				// count.
				Ausstattung.add("");
				Werte = doc.createElement("Werte");
				Werte.appendChild(doc.createElement("Wert")); 
				Zeile.appendChild(Werte);												
			}
			NodeList NL=doc.getElementsByTagName(TABLE_M);
			NL.item(0).appendChild(Zeile);
			Log.d("addRow", TABLE_M+" nodes added");	
						
		} else if (TABLE_M.equals("Messwerte")) {
				relement=(Element) MesswerteNL.item(0) ;
				Document doc=MesswerteDoc;
				Element ZeilenNr;
				int maxZNR=1;
				Element Zeile = doc.createElement("Zeilen");
				Zeile.setAttribute("xmlns","http://www.draneno.de/KDMesswerte_Warenkorb/");
				ZeilenNr = doc.createElement("MesswertID");
				if (relement.getElementsByTagName("Zeilen").getLength()>0) {
					String ZNR=myParser.getValue((Element) relement.getElementsByTagName("Zeilen").item(relement.getElementsByTagName("Zeilen").getLength()-1), "MesswertID");
					int izNR = Integer.parseInt(ZNR);
					izNR++;
					maxZNR=izNR;
				}  	 
				ZeilenNr.appendChild(doc.createTextNode(""+maxZNR)); Zeile.appendChild(ZeilenNr);

				// Status der neuen Zeile										
				ZeilenNr = doc.createElement("Status");
				ZeilenNr.appendChild(doc.createTextNode("1")); Zeile.appendChild(ZeilenNr);
								
				// Spalten anlegen
				Element WertE;
				Element Wert;
				Element SpaltenNr;
				for (int x=0;x<MesswerteSpalten.size();x++) {
					WertE = doc.createElement("Werte");
					Wert=doc.createElement("Wert");
					// Only the first Messwerte column gets a default, today's date as dd.MM.yyyy.
					// The remaining cells start empty.
					if (x==0)  {
						// Standardwert = aktuelles Datum einfügen
						String datum=""+DateFormat.format("dd.MM.yyyy", new Date());
						Wert.appendChild(doc.createTextNode(datum));
						Messwerte.add(datum);
					} else {
						Messwerte.add("");
					}
					// SpaltenNr counts from 1. Ausstattung rows carry no SpaltenNr.
					SpaltenNr=doc.createElement("SpaltenNr");	SpaltenNr.appendChild(doc.createTextNode(""+(x+1)));
					WertE.appendChild(SpaltenNr);
					WertE.appendChild(Wert);
					Zeile.appendChild(WertE);												
				}
				NodeList NL=doc.getElementsByTagName(TABLE_M);
				NL.item(0).appendChild(Zeile);
				Log.d("addRow", TABLE_M+" nodes added");										
			}
	} 

	/**
	 * Only the last row can be removed, and only when its Status is "1". Returns true only when a
	 * row was removed.
	 */
	public Boolean deleteRow(String TABLE_M)
	{  	XMLParser myParser=new XMLParser();
		Element relement;
		relement=null;
		Element Zeile;
		String status;
		if (TABLE_M.equals("Ausstattung")) {
			relement=(Element) AusstattungNL.item(0) ;
			// Status der Zeile prüfen, nur Status 1 darf gelöscht werden!
		 	Element  r= (Element) relement.getElementsByTagName("Zeilen").item(relement.getElementsByTagName("Zeilen").getLength()-1);
		 	status=myParser.getValue(r, "Status");
			if (status.equals("1")) {				
				Document doc=AusstattungDoc;								
				NodeList NL=doc.getElementsByTagName(TABLE_M);
				Zeile=(Element) relement.getElementsByTagName("Zeilen").item(relement.getElementsByTagName("Zeilen").getLength()-1);
				NL.item(0).removeChild(Zeile);											
				for (int x=0;x<AusstattungSpalten.size();x++) {
					Ausstattung.remove(Ausstattung.size()-1);
				}
				Log.d("deleteRow", TABLE_M+" nodes removed");	
				return true;
			} else {
				Log.d("deleteRow", "will not delete row with status "+status);				
			}
		} else if (TABLE_M.equals("Messwerte")) {
			relement=(Element) MesswerteNL.item(0) ;
			// Status der Zeile prüfen, nur Status 1 darf gelöscht werden!
		 	Element  r= (Element) relement.getElementsByTagName("Zeilen").item(relement.getElementsByTagName("Zeilen").getLength()-1);
		 	status=myParser.getValue(r, "Status");
			if (status.equals("1")) {
				Document doc=MesswerteDoc;												
				NodeList NL=doc.getElementsByTagName(TABLE_M);
				Zeile=(Element) relement.getElementsByTagName("Zeilen").item(relement.getElementsByTagName("Zeilen").getLength()-1);
				if (myParser.getValue(Zeile,"Status").equals("0")) {
					return false;
				}
				NL.item(0).removeChild(Zeile);											
				for (int x=0;x<MesswerteSpalten.size();x++) {
					Messwerte.remove(Messwerte.size()-1);
				}
				Log.d("deleteRow", TABLE_M+" nodes removed");	
				return true;
			} else {
				Log.d("deleteRow", "will not delete row with status "+status);				
			}
		
		} 
		return false;
	} 

	@Override
	public void onSaveInstanceState(Bundle SavedInstanceState) {
		super.onSaveInstanceState(SavedInstanceState);
		// Without a current order nothing is saved, including NewAttFilename.
		if (Auftrag.get("AuftragsGUID")==null) return;
		SavedInstanceState.putString("currentAuftragsGUID",(String) Auftrag.get("AuftragsGUID"));
		SavedInstanceState.putString("currentNewAttFilename",NewAttFilename);
		Log.d("appState", "before rotation called");
	}
};
