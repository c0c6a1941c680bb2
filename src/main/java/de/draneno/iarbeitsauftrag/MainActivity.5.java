package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity {
	public class TextbausteinTyp implements Serializable {
		private static final long serialVersionUID = 12348;
		String Kuerzel;
		String Bezeichnung;
		String Text;
		public TextbausteinTyp(String Kuerzel,String Bezeichnung,String Text) {
			super();
			this.Kuerzel = Kuerzel;
			this.Bezeichnung = Bezeichnung;
			this.Text = Text;
		}
		/**
		 * The field order here matches the column names returned by getKeys.
		 */
		public String toTabString() {
			return Kuerzel+"\t"+Bezeichnung+"\t"+Text;
		}
		public String getKeys() {
			return "Kuerzel\tBezeichnung\tText";
		}
	}

	public class MonteurTyp implements Serializable {
		private static final long serialVersionUID = 12347;
		String PersonalNr;
		String MonteurName;
		public MonteurTyp(String PersonalNr,String MonteurName) {
			super();
			this.PersonalNr = PersonalNr;
			this.MonteurName = MonteurName;
		}
		/**
		 * The field order here matches the column names returned by getKeys.
		 */
		public String toTabString() {
			return PersonalNr+"\t"+MonteurName;
		}
		/**
		 * Insertion order fixes the key order as PersonalNr, then MonteurName.
		 */
		public LinkedHashMap<String,String> getLinkedHashMap() {
			LinkedHashMap<String,String> result = new LinkedHashMap<String,String>();
			result.put("PersonalNr", PersonalNr);
			result.put("MonteurName", MonteurName);
			return result;
		}
		public String getKeys() {
			return "PersonalNr\tMonteurName";
		}
	}

	boolean isMobileAuftrag;
	PackageInfo packInfo;
	String EditViewCaller;
	LinkedHashMap<String, AuftragsListeEintrag> Auftraege;
	LinkedHashMap<String, ArtikelTyp> Artikel;
	LinkedHashMap<String, Object> Auftrag;
	LinkedHashMap<String, MonteurTyp> Monteure;
	LinkedHashMap<String, String> Konfiguration;
	LinkedHashMap<String, TextbausteinTyp> Textbausteine;
	ArrayList<String> ArtikelKeys;
	ArrayList<String> ArtikelDataTab;
	ArrayList<String> AuftraegeDataTab;
	ArrayList<String> AuftragsGUIDS; // Hilfsliste für Background SendeAufträge / LadeAufträge
	/**
	 * Position in AuftragsGUIDS of the order the running batch is handling.
	 */
	int AuftragsIndex;
	boolean processingAufträge;
	LinkedHashMap<String, Object> ControlData;
	boolean GetWebServiceUpdate;
	public ProgressDialog myProgressDialog;
	public void editKopfdaten() {
        Log.d("editKopfdaten", "start");
        EditViewCaller = "Kopfdaten";
    	Context context = getApplicationContext();
    	Intent intent = new Intent(context, EditView.class);
    	String Keys, Values;
    	StringBuilder sb = new StringBuilder();
    	if (isMobileAuftrag) {
    		Keys = "Bezeichnung\terteiltDurch\tVorgangsNr\tArbeitsAuftragsNr\tgeplanterTermin\tErfassungsDatum";
    	} else {
    		// TerminAendern must be present in Konfiguration, or toString throws. Only the exact
    		// value "true" makes geplanterTermin editable. Mobile orders always include it but
    		// leave out Sachbearbeiter.
    		if (Konfiguration.get("TerminAendern").toString().equals("true")) {
        		Keys = "Bezeichnung\tSachbearbeiter\terteiltDurch\tVorgangsNr\tArbeitsAuftragsNr\tgeplanterTermin\tErfassungsDatum";
    		} else {
        		Keys = "Bezeichnung\tSachbearbeiter\terteiltDurch\tVorgangsNr\tArbeitsAuftragsNr\tErfassungsDatum";
    		}
    	}
    	// Keys and Values are parallel tab-separated lists. A missing value is appended as an
    	// empty field so positions stay aligned: six keys give six values joined by five tabs.
    	String Key[] = Keys.split("\t",-1);
    	for (int i=0; i<Key.length; i++) {
    		Log.d("EditKopfdaten", Key[i]);
    		if (Auftrag.get(Key[i]) != null) {
    			sb.append(Auftrag.get(Key[i]));
    		} else {
    			sb.append("");
    		}
			if (i < Key.length - 1) {
				sb.append("\t");
			}
    	}
    	Values = sb.toString();
    	intent.putExtra("EditData", Values);
    	intent.putExtra("EditDataKeys", Keys);
    	startActivityForResult(intent, 0);
	}

	public void sendeAuftrag(View v) {
		// An order without an AuftragsGUID is not sent.
		if (Auftrag.get("AuftragsGUID") == null) return;
		String AuftragsGUID = (String) Auftrag.get("AuftragsGUID");
		// The payload is read from F_<GUID>.xml, not from Auftrag, so the order is saved before
		// sending.
		saveAuftrag(AuftragsGUID);
		genSOAPsendAuftrag (AuftragsGUID);
	}

	public void genSOAPsendAuftrag (String AuftragsGUID) {
		Log.d("MAIN SendeAuftrag", AuftragsGUID);
		JCPFunctions jcpfunction = new JCPFunctions();
		String BatchModus = "BatchModus";
		String LoadExtTextFile = jcpfunction.LoadExtTextFile("F_" + AuftragsGUID+".xml", this);
		String SendeTag = "SendeAuftrag";
		// Aufträge mit Messwerten oder Ausstattung gehen an den erweiterten Sendeaufruf
		if (  LoadExtTextFile.contains("</Messwerte>") || LoadExtTextFile.contains("<Messwerte/>")  || LoadExtTextFile.contains("</Ausstattung>") || LoadExtTextFile.contains("<Ausstattung/>") ) {
			// An empty element such as <Messwerte/> also selects SendeAuftrag2.
			SendeTag = "SendeAuftrag2";
		}
		Log.d("genSOAPsendAuftrag", "SendeModus: " + SendeTag);
        String SOAPpayload = "<"+SendeTag+" xmlns=\"http://www.vendor.example/MobileApp/\">\n"+this.genSOAPAuthBlock()+LoadExtTextFile
        						+"<Modus>"+BatchModus+"</Modus>\n</"+SendeTag+">\n";
        SOAPpayload = genSOAPCloak(SOAPpayload);
        SoapCommunication soapCommunication = new SoapCommunication();
        soapCommunication.SOAPCaller = "SendeAuftrag";
        soapCommunication.execute(SOAPpayload);
    }

	public String addNameSpace (String inputSOAP,String Namespace) {
		inputSOAP = StringHelper.replaceAll(inputSOAP, "<", "<"+Namespace+":");
		inputSOAP = StringHelper.replaceAll(inputSOAP, "</", "</"+Namespace+":");
		return inputSOAP;
	}

	/**
	 * Any open dialog is dismissed first, so only one progress dialog is shown at a time. The new
	 * one is indeterminate.
	 */
	private void lockInterface(String literal) {
        if (myProgressDialog != null) {
        	myProgressDialog.dismiss();
        }
        myProgressDialog = ProgressDialog.show(MainActivity.this,"Einen Moment bitte.",literal,true);
	}

	public void unlockInterface() {
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
	}

	/**
	 * Reads the cached list from ArtikelDataTab.txt. A missing, unreadable or rejected file
	 * rebuilds everything from Artikel.xml instead. If the stream holds something other than an
	 * ArrayList, the list already in memory is used.
	 */
	public void loadArtikel() {
        Boolean result = true;
        try {
            File fl = new File(getExternalFilesDir(null), "ArtikelDataTab.txt");
            FileInputStream fin = new FileInputStream(fl);
            BufferedInputStream bis = new BufferedInputStream(fin);
            ObjectInput in = openStringListInput(bis);
            try {
                Object object = in.readObject();
                if (object instanceof ArrayList<?>) {
                    ArtikelDataTab = (ArrayList<String>) object;
                }
            }
            finally {
                in.close();
            }
        }
        catch(ClassNotFoundException ex){
            result = false;
            Log.d("Load ArtikelDataTab object ClassNotFoundException", ex.getMessage());
        }
        catch(IOException ex){
            result = false;
            Log.d("Load ArtikelDataTab object", ex.getMessage());
        }
        
        if (!result) {
        	loadArtikelFromXML();
        } else
        		
		if (ArtikelDataTab.size() > 0) {
			Artikel.clear();
			for (int i=0; i<ArtikelDataTab.size(); i++) {
				// The -1 limit keeps trailing empty fields, so a row like "H\t100\t\t\t\t" still
				// yields six entries and index 5 exists.
				String[] tmpArray = ArtikelDataTab.get(i).split("\t",-1);
				ArtikelTyp newArtikelEntry = new ArtikelTyp(tmpArray[0],tmpArray[1],tmpArray[2],tmpArray[3],tmpArray[4],tmpArray[5]);
				if (tmpArray.length>6) {
					newArtikelEntry.ArtikelArt = tmpArray[6];
				}
				if (tmpArray.length>7) {
					newArtikelEntry.ArtikelID = tmpArray[7];
				}
				if (tmpArray.length>8) {
					newArtikelEntry.KurzText3 = tmpArray[8];
				}
				// The second field is the key, matching ArtikelNr as the second constructor
				// argument in loadArtikelFromXML. A repeated number replaces the earlier entry.
				Artikel.put(tmpArray[1], newArtikelEntry);
			}
		}

	}

    private void loadMonteureFromXML() {
        JCPFunctions jcpfunction = new JCPFunctions();
        String LoadExtTextFile = jcpfunction.LoadExtTextFile("Monteure.xml",this);
        if (!verifycleanXML(LoadExtTextFile)) {
            WarnMessage("Monteure.xml beschädigt");
            return;
        }
        
        Log.d("loadMonteure", " begin XMLParser");
        if (!LoadExtTextFile.equals("")) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(LoadExtTextFile);
            NodeList nl = doc.getElementsByTagName("Monteur");
            Log.d("loadMonteure", "XMLParser finished");
            Log.d("loadMonteure", "filling Monteure LinkedHashList with "+nl.getLength()+" Monteure");
            if (nl.getLength() > 0) {
                // Monteure is replaced only when at least one Monteur node exists; otherwise the
                // previous entries stay.
                Monteure.clear();
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    String PersonalNr = parser.getValue(e, "PersonalNr");
                    String MonteurName = parser.getValue(e, "MonteurName");
                    MonteurTyp newMonteur = new MonteurTyp(PersonalNr, MonteurName);
                    // A repeated PersonalNr overwrites the earlier Monteur, which keeps its
                    // original position in the LinkedHashMap.
                    Monteure.put(PersonalNr, newMonteur);
                }
                Log.d("loadMonteure", "Monteure LinkedHashList ready");
            }
        } else {
            Log.e("loadMonteure", "Monteure.xml leer");
        }
    }

    public void loadTextbausteineFromXML() {
        JCPFunctions jcpfunction = new JCPFunctions();
        String LoadExtTextFile = jcpfunction.LoadExtTextFile("Textbausteine.xml",this);
        if (!verifycleanXML(LoadExtTextFile)) {
            WarnMessage("Textbausteine.xml beschädigt");
            return;
        }
        Log.d("loadTextbausteine", " begin XMLParser");
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(LoadExtTextFile);
        NodeList nl = doc.getElementsByTagName("Textbaustein");
        Log.d("loadTextbausteine", "XMLParser finished");
        Log.d("loadTextbausteine", "filling Textbausteine LinkedHashList with "+nl.getLength()+" Textbausteine");
        // Textbausteine is replaced only when at least one node exists.
        if (nl.getLength() > 0) {
            Textbausteine.clear();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String Kuerzel = parser.getValue(e, "Kuerzel");
                String Bezeichnung = parser.getValue(e, "Bezeichnung");
                String Text = parser.getValue(e, "Text");
                TextbausteinTyp newTextbaustein = new TextbausteinTyp(Kuerzel, Bezeichnung, Text);
                // A repeated Kuerzel overwrites the earlier entry, which keeps its original
                // position.
                Textbausteine.put(Kuerzel, newTextbaustein);
            }
            Log.d("loadTextbausteine", "Textbausteine LinkedHashList ready");
        }
    }

    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    void WarnMessage(String literal) {
        Context context = getApplicationContext();
        CharSequence text = literal;
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }
    
    /**
     * Only ArrayList and String may appear in the stream. Any other class, and any proxy class,
     * raises InvalidClassException. That is an IOException, so callers treat such a file like an
     * unreadable one.
     */
    private ObjectInput openStringListInput(InputStream stream) throws IOException {
        return new ObjectInputStream(stream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName())) {
                    throw new InvalidClassException(name, "unexpected class in list file");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "unexpected class in list file");
            }
        };
    }

    /**
     * Only the first characters are checked. Text starting with "<?xml", "<Auft" or "<Atta"
     * passes; anything else fails, including an empty string. Nothing after the prefix is
     * validated.
     */
    private Boolean verifycleanXML(String saubererString) {
    	if (saubererString.startsWith("<?xml")) return true;
    	if (saubererString.startsWith("<Auft")) return true;
    	if (saubererString.startsWith("<Atta")) return true;  
    	return false;
    }
    
    public void loadArtikelFromXML() {

        JCPFunctions jcpfunction = new JCPFunctions();
        String LoadExtTextFile = jcpfunction.LoadExtTextFile("Artikel.xml",this);
        if(!verifycleanXML(LoadExtTextFile)) {
            WarnMessage("Artikel.xml beschädigt");
            return;
        }

    	Log.d("loadArtikel", " begin XMLParser");
    	XMLParser parser = new XMLParser();
    	
		Document doc = parser.getDomElement(LoadExtTextFile); // getting DOM element

		NodeList nl = doc.getElementsByTagName("Artikel");

    	Log.d("loadArtikel", "XMLParser finished");
    	Log.d("loadArtikel", "filling Artikel LinkedHashList with "+nl.getLength()+" Artikel");
		// All three collections are replaced only when the file holds at least one Artikel node. A
		// repeated ArtikelNr keeps one map entry but appears twice in ArtikelKeys and
		// ArtikelDataTab.
		if (nl.getLength() > 0) {
			Artikel.clear();
			ArtikelDataTab.clear();
			ArtikelKeys.clear();
			// looping through all artikel nodes <Artikel>
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String HKZ = parser.getValue(e, "HKZ");
				String ArtikelNr = parser.getValue(e, "ArtikelNr");
				String KurzText1 = parser.getValue(e, "KurzText1");
				String KurzText2 = parser.getValue(e, "KurzText2");
				String KurzText3 = parser.getValue(e, "KurzText3");
				String Langtext = parser.getValue(e, "Langtext");
				String Verkaufspreis = parser.getValue(e, "Verkaufspreis");
				String ArtikelArt = parser.getValue(e, "ArtikelArt");
				String ArtikelID = parser.getValue(e, "ArtikelID");
				ArtikelTyp newArtikelEntry = new ArtikelTyp(HKZ,ArtikelNr,KurzText1,KurzText2,Langtext,Verkaufspreis);
				// Only non-null values overwrite what the ArtikelTyp constructor left in these
				// fields.
				if (ArtikelArt != null)
					newArtikelEntry.ArtikelArt = ArtikelArt;
				if (ArtikelID != null)
					newArtikelEntry.ArtikelID = ArtikelID;
				if (KurzText3 != null)
					newArtikelEntry.KurzText3 = KurzText3;
				Artikel.put(ArtikelNr, newArtikelEntry);
				ArtikelKeys.add(ArtikelNr);
				ArtikelDataTab.add(newArtikelEntry.toTabString());
			}
	    	Log.d("loadArtikel", "Artikel LinkedHashList ready");
	    	saveArtikelObjekt();
		}
	}

    public void loadAuftraege() {
        String[] tmpArray;
        Boolean result = true;  // true ist gut
        File fl = new File(getExternalFilesDir(null), "AuftraegeDataTab.txt");
        // A missing file keeps result true, so the list already in memory is rebuilt into
        // Auftraege. An empty file only warns and also keeps result true.
        if (fl.exists()) {
				if (fl.length()>0) {
		            try {
		                FileInputStream fin = new FileInputStream(new File(getExternalFilesDir(null), "AuftraegeDataTab.txt"));
		                BufferedInputStream bis = new BufferedInputStream(fin);
		                ObjectInput in = openStringListInput(bis);
		                try {
		                    Object object = in.readObject();
		                    if (object instanceof ArrayList<?>) {
		                        AuftraegeDataTab = (ArrayList<String>) object;
		                    }
		                }
		                finally {
		                    in.close();
		                }
		            }
		            catch(ClassNotFoundException ex){
		            	result = false;
		                Log.d("Load AuftraegeDataTab object ClassNotFoundException", ex.getMessage());
		            }
		            catch(IOException ex){
		            	result = false;
		                Log.d("Load AuftraegeDataTab object", ex.getMessage());
		            }
				} else {
					WarnMessage("Die Auftragsliste konnte nicht gelesen werden! Bitte brechen Sie das Programm ab.");
					Log.e("Load AuftraegeDataTab", "Die Auftragsliste length() = 0");
				}
        }
		if (result) {
			Auftraege.clear();
			if (AuftraegeDataTab.size() > 0) {
				for (int i=0; i<AuftraegeDataTab.size(); i++) {
					tmpArray = AuftraegeDataTab.get(i).split("\t",-1);
					AuftragsListeEintrag newAuftragsListeEintrag;
					newAuftragsListeEintrag = new AuftragsListeEintrag(tmpArray);
					// SendeFertigeAuftraege looks entries up by AuftragsGUID, so the first field
					// must hold it. A later row with the same GUID replaces the earlier one.
					Auftraege.put(tmpArray[0], newAuftragsListeEintrag);
				}
				Log.d("loadAuftraege", "found saved Aufträge: " + Auftraege.size());
			}
		}

		File file = new File(getExternalFilesDir(null), "Auftraege.xml");
        if (file.exists()) {
        	Log.d("loadAuftraege", "found Auftraege.xml");
        	loadAuftraegeFromXML();
        }
    	// Sorting runs after the XML merge, so entries added from Auftraege.xml are ordered too.
    	sortAuftraege();
    	// The batch chain runs LadeNeueAuftraege first, then SendeFertigeAuftraege, which ends in
    	// finishBatch when nothing is left.
    	if (processingAufträge) {
    		Log.d("loadAuftraege", "starte batch LadeNeueAuftraege");
    		LadeNeueAuftraege();
    	}
	}

	
    private void SendeFertigeAuftraege () {
    	Log.d("SendeFertigeAuftraege", "Sendeliste erstellen");
    	AuftragsGUIDS.clear();
    	for (AuftragsListeEintrag temp : Auftraege.values()) {
			File f = new File(getExternalFilesDir(null), "F_" + temp.AuftragsGUID.toString() + ".xml");
			// Finished orders are recognised by the file F_<GUID>.xml. Archived or rejected orders
			// are included even without that file.
			if (f.exists() || temp.AuftragsStatus.equals("archiviert") || temp.AuftragsStatus.equals("abgelehnt") ) {
				AuftragsGUIDS.add(temp.AuftragsGUID.toString());
			}
    	}
    	if (AuftragsGUIDS.size() > 0) {
    		ControlData.put("batch", "SendeFertigeAuftraege");
    		lockInterface("Sende fertige Aufträge");
        	// The list is worked from its last entry; AuftragsIndex marks the GUID currently being
        	// processed.
        	AuftragsIndex = AuftragsGUIDS.size()-1;
        	// Status wins over the file: an archived or rejected order only gets its status set,
        	// even if F_<GUID>.xml exists.
        	if (Auftraege.get(AuftragsGUIDS.get(AuftragsIndex)).AuftragsStatus.equals("archiviert")) {
            	genSOAPsetzeAuftragsStatus(AuftragsGUIDS.get(AuftragsIndex), "archiviert");
        	} else if (Auftraege.get(AuftragsGUIDS.get(AuftragsIndex)).AuftragsStatus.equals("abgelehnt")) {
        		genSOAPsetzeAuftragsStatus(AuftragsGUIDS.get(AuftragsIndex), "abgelehnt");
        	} else {
        		genSOAPsendAuftrag (AuftragsGUIDS.get(AuftragsIndex));
        	}
        } else {
        	Log.d("SendeFertigeAuftraege", "Keine fertigen Aufträge");
        	finishBatch();
        }
	}

	private void genSOAPsetzeAuftragsStatus (String GUID, String Status) {
        Log.d("genSOAPsetzeAuftragsStatus", GUID+" "+Status);
    	SoapCommunication soapCommunication = new SoapCommunication();
        String AuthBlock = this.genSOAPAuthBlock();
        soapCommunication.SOAPCaller = "setzeAuftragsStatus";
        String SOAPpayload = "<SetzeStatus xmlns=\"http://www.vendor.example/MobileApp/\">"+AuthBlock+"<AuftragsGUID>" + GUID + "</AuftragsGUID><Status>"+Status+"</Status></SetzeStatus>";
		SOAPpayload = genSOAPCloak(SOAPpayload);
		soapCommunication.execute(SOAPpayload);
	}

	private void genSOAPgetWebserviceOnlineUmstellung() {
		Log.d("genSOAPgetWebserviceOnlineUmstellung", "started");
		SoapCommunication soapCommunication = new SoapCommunication();
        soapCommunication.SOAPCaller = "getWebserviceOnlineUmstellung";
        String SOAPpayload;
        GetWebServiceUpdate = true;
        String buildDateAndTime = getResources().getString(R.string.application_build_date);
        // application_build_date must hold at least 14 characters laid out as yyyyMMddHHmmss. They
        // are reshaped to yyyy-MM-ddTHH:mm:ss. A shorter string throws
        // StringIndexOutOfBoundsException.
        String ProgrammVersionDatum = buildDateAndTime.substring(0,4)+"-"+buildDateAndTime.substring(4,6)+"-"+buildDateAndTime.substring(6,8)+"T";
        ProgrammVersionDatum = ProgrammVersionDatum+buildDateAndTime.substring(8,10)+":"+buildDateAndTime.substring(10,12)+":"+buildDateAndTime.substring(12,14);
        SOAPpayload = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
        		"<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" + 
        		"  <soap12:Body>\n" + 
        		"    <GetWebServiceOnlineUmstellung xmlns=\"http://tempuri.org/\">\n" + 
        		"      <nIdentification>\n" + 
        		"        <ApplicationKey>YOUR_APPLICATION_KEY</ApplicationKey>\n" + 
        		"        <Computername>"+Build.MODEL+"</Computername>\n" + 
        		"        <SykaKdNr>"+Konfiguration.get("SykaKdNr").toString()+"</SykaKdNr>\n" + 
        		"        <ProgrammVersion>" + packInfo.versionName + "</ProgrammVersion>\n" + 
        		"        <ProgrammVersionDatum>"+ProgrammVersionDatum+"</ProgrammVersionDatum>\n" + 
        		"      </nIdentification>\n" + 
        		"    </GetWebServiceOnlineUmstellung>\n" + 
        		"  </soap12:Body>\n" + 
        		"</soap12:Envelope>\n";
		soapCommunication.execute(SOAPpayload);
	}

    private void LadeNeueAuftraege () {
    	Log.d("LadeNeueAuftraege", "downloadListe erstellen");
    	AuftragsGUIDS.clear();
    	for (AuftragsListeEintrag temp : Auftraege.values()) {
			File f = new File(getExternalFilesDir(null), temp.AuftragsGUID.toString() + ".xml");
			// The check uses <GUID>.xml, without the F_ prefix used for finished orders. Only
			// orders with status "neu" and no such file are fetched.
			if ((!f.exists()) && (temp.AuftragsStatus.equals("neu"))) {
				AuftragsGUIDS.add(temp.AuftragsGUID.toString());
			}
    	}
    	if (AuftragsGUIDS.size() > 0) {
    		ControlData.put("batch", "LadeNeueAuftraege");
    		lockInterface("Lade neue Aufträge");
        	AuftragsIndex = AuftragsGUIDS.size()-1;
        	genSOAPgetAuftrag(AuftragsGUIDS.get(AuftragsIndex));
        } else {
        	Log.d("LadeNeueAuftraege", "alle Aufträge bereits vorhanden");
        	// With nothing to download, the chain moves straight on to sending.
        	SendeFertigeAuftraege();
        }
	}
}
