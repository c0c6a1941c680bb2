package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.w3c.dom.NodeList;

/**
 * Screen for one open order (Auftrag). Each sub-activity result is routed by the caller tag
 * fields, which must be set before that activity is started.
 */
public class MainActivity extends Activity {

	// Datenstrukturen
	NodeList AusstattungNL;
	NodeList MesswerteNL;
	ArrayAdapter<ArtikelTyp> adapter;
	ArrayAdapter<ArbeitszeitStruct> adapterZeiten;
	String EditViewCaller;
	String InfoViewCaller;
	Boolean needSaveAU;
	Boolean needSaveMW;
	String NewViewCaller;
	String NewAttFilename;
	LinkedHashMap<String, AuftragsListeEintrag> Auftraege;
	LinkedHashMap<String, ArtikelTyp> Artikel;
	LinkedHashMap<String, Object> Auftrag;
	LinkedHashMap<String, String> Konfiguration;
	LinkedHashMap<String, TextbausteinTyp> Textbausteine;
	LinkedHashMap<String, AdressTyp> Adressen;
	LinkedHashMap<String, String> AuftragsStatusBimap;
	LinkedHashMap<String, ArrayList<AttachmentTyp>> Attachments;
	LinkedHashMap<String, Object> ControlData;
	String SELViewCaller;
	int editPosition;
	ArrayList<ArbeitszeitStruct> ZeitenListe;
	ArrayList<ArtikelTyp> Positionen;

	public class TextbausteinTyp implements  Serializable {
		private static final long serialVersionUID = 12348l;
		
		String Kuerzel;
		String Bezeichnung;
		String Text;

		// Constructor
		public TextbausteinTyp(String EinstigeKusLfdNr,String EinstigeBezeichnung,String EnstigeText) { 
			Kuerzel = EinstigeKusLfdNr;
			Bezeichnung =  EinstigeBezeichnung;
			Text = EnstigeText;		
		}

		/**
		 * Tab-separated row whose field order matches getKeys().
		 */
		public String toTabString() {
			return Kuerzel+"\t"+Bezeichnung+"\t"+Text;
		}

		// Hole Key String
		public String getKeys() {
			return "Kuerzel" + "\t" + "Bezeichnung" + "\t" + "Text";
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Boolean needsaveauftrag = false;
		Boolean needsaveaddress = false;
		// Request 5 is the documentation photo. The file is expected at <external
		// files>/<AuftragsGUID>/<NewAttFilename>. It is appended to that order's attachment list,
		// which is created on first use.
		if  ((requestCode == 5) && (resultCode == RESULT_OK)) {
			// Dokufoto aufgenommen
			String lAuftragsGUID = Auftrag.get("AuftragsGUID").toString(); 
			File MyAttFile = new File(getExternalFilesDir(null), lAuftragsGUID + "/" + NewAttFilename);
			if ((NewAttFilename != "") && (MyAttFile.exists())) {
				AttachmentTyp lPiktograma = new AttachmentTyp();
				lPiktograma.Dateiname = NewAttFilename;
				lPiktograma.Bezeichnung = "Dokufoto";
				lPiktograma.AttachmentArt = "Bild";
				lPiktograma.AuftragsGUID = lAuftragsGUID; 
				lPiktograma.AttachmentGUID = stringWithUUID();
				lPiktograma.Status = "readytosend";
				if (Attachments.get(lAuftragsGUID) == null) {
					// Erzeuge Liste 
					ArrayList<AttachmentTyp> lAttachmentsofAuftrag = new ArrayList<AttachmentTyp>();
					lAttachmentsofAuftrag.add(lPiktograma);
					Attachments.put(lAuftragsGUID, lAttachmentsofAuftrag);
				} else {
					ArrayList<AttachmentTyp> lAttachmentsofAuftrag = Attachments.get(lAuftragsGUID);
					lAttachmentsofAuftrag.add(lPiktograma);
					Attachments.put(lAuftragsGUID, lAttachmentsofAuftrag);
				}
				saveAttachmentsListe();
			} else {
				WarnMessage("Fehler beim Speichern des Bildes in der Anhangliste!"); 
			}
		}
		if  (intent != null) {
			
			// Each selection branch clears SELViewCaller first, so no later branch in this same
			// call matches. "none" means nothing was selected.
			if (SELViewCaller.equals("Auftrag")) {
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				Log.i("Selected Auftrag", intent.getStringExtra("SelectedKey"));
				ladeAuftrag(intent.getStringExtra("SelectedKey"));
			}  

			if (SELViewCaller.equals("Artikel")) {
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				Log.i("Selected Artikel", intent.getStringExtra("SelectedKey"));
				// Multiple selected articles arrive tab-separated. Each known one is added with
				// quantity "1"; unknown keys are only logged.
				String[] selectedArtname = intent.getStringExtra("SelectedKey").toString().split("\t");
				for (int i=0;i<selectedArtname.length;i++) {
					Log.d("Adding Artikel","'"+selectedArtname[i]+"'");
					ArtikelTyp lArtikel = Artikel.get(selectedArtname[i]);
					if (lArtikel != null) { 
						lArtikel.setMenge("1");
						Positionen.add(lArtikel);
					} else {
						Log.d("Error adding Artikel","'"+selectedArtname[i]+"'");
					}
				}
				adapter.notifyDataSetChanged();
				needsaveauftrag=true;
			}

			if (SELViewCaller.equals("AdrBaustelle")) {
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				Log.i("Selected AdrBaustelle", intent.getStringExtra("SelectedKey"));
				String lAddressNr = intent.getStringExtra("SelectedKey");
				AdressTyp lAddress = Adressen.get(lAddressNr);
				Auftrag.put("AdrBaustelle",lAddress);

				EditText mytextEmail = findViewById(R.id.editEmailKunde);
				mytextEmail.setText(lAddress.eMail);

				needsaveauftrag=true;
				needsaveaddress = true;
			} 
			if (SELViewCaller.equals("AdrRechnung")) {
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				Log.i("Selected AdrRechnung", intent.getStringExtra("SelectedKey"));
				String lAddressNr = intent.getStringExtra("SelectedKey");
				AdressTyp lAddress = Adressen.get(lAddressNr);
				Auftrag.put("AdrRechnung",lAddress);
				needsaveauftrag=true;
			} 

			if (SELViewCaller.equals("Textbaustein")) {
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				Log.i("Selected Textbaustein", intent.getStringExtra("SelectedKey"));
				String lTxtBausteinNr = intent.getStringExtra("SelectedKey");
				TextbausteinTyp lTextbaustein = Textbausteine.get(lTxtBausteinNr);
    			EditText mytextDone = findViewById(R.id.textDone);
    			// Appends the text block with a space separator unless the field is empty.
    			if (mytextDone.getText().toString().equals("")) {
        			mytextDone.setText( lTextbaustein.Text);
    			} else {
        			mytextDone.setText(mytextDone.getText()+" "+ lTextbaustein.Text);	    				
    			}
    			needsaveauftrag=true;
			}

			if (EditViewCaller.equals("Position")) {
				if (intent.hasExtra("Edited")) {
					Log.i("Edited Position", intent.getStringArrayListExtra("Edited").get(2).toString());
					// The limit -1 keeps trailing empty fields, so keys stay aligned with the
					// Edited list. For example, "A\tB\t" gives 3 keys, not 2.
					String[] selectedArtdata = intent.getStringExtra("Keys").split("\t",-1);
					Positionen.get(editPosition).UpdateArtikel(selectedArtdata,intent.getStringArrayListExtra("Edited")); 
					adapter.notifyDataSetChanged();
					needsaveauftrag=true;
				}
			}

			if (SELViewCaller.equals("UGL")) {
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				// Rufe Warenkorb vom UGL ab
				Log.i("Selected UGL", intent.getStringExtra("SelectedKey"));
				genSOAPGetUGLWarenkorb(intent.getStringExtra("SelectedKey"));
			} 

			if (SELViewCaller.equals("UGLListeAuswahl")) {
				// UGL Warenkorb zur Auswahl der Teilemenge gezeigt
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				// Übernehme Positionen aus dem UGL-Warenkorb
				Log.i("Selected UGLListeAuswahl", intent.getStringExtra("SelectedKey"));
				// Uses the cart XML kept in ControlData under "UGLWarenkorbXML"; it must have been
				// stored before this selection view was shown.
				addPositionsFromUGLXML(ControlData.get("UGLWarenkorbXML").toString());
				genSOAPSetAttchAuftragsGUID();
			} 

			if (EditViewCaller.equals("neuePosition")) {
				// Füge neue manuelle Position hinzu
				if (intent.hasExtra("Edited")) {
					Log.i("Edited Position", intent.getStringArrayListExtra("Edited").toString());
					ArrayList<String> lNewPosition =intent.getStringArrayListExtra("Edited");  
					String[] lKeys = intent.getStringExtra("Keys").split("\t",-1);
					// A manual position starts with empty fields and a zero price, then is filled
					// from the edit result and marked "manuell".
					ArtikelTyp lArtikel = new ArtikelTyp("","","","","",MoneyFormatDB("0,00"));
					lArtikel.UpdateArtikel(lKeys,intent.getStringArrayListExtra("Edited")); 
					lArtikel.ArtikelArt = "manuell";
					Positionen.add(lArtikel);
					adapter.notifyDataSetChanged();
					needsaveauftrag=true;
				}
			}
			if (EditViewCaller.equals("Arbeitszeit")) {
				if (intent.hasExtra("Edited")) {
					Log.d("Edited Position", intent.getStringArrayListExtra("Edited").get(2).toString());
					ArrayList<String> lNewPosition =intent.getStringArrayListExtra("Edited");
					ArbeitszeitStruct lArbeitszeiten;
					// A 6-element result has no field between the break value and the last one, so
					// "" is passed there. The date at index 1 is joined to each time with "T",
					// e.g. "D" and "08:00" give "DT08:00". The row number is 1-based
					// (editPosition+1), and editPosition must be a valid index into ZeitenListe.
					if (lNewPosition.size()==6) {
						lArbeitszeiten = new ArbeitszeitStruct(String.valueOf(editPosition+1),lNewPosition.get(0),
								lNewPosition.get(1)+"T"+lNewPosition.get(2),lNewPosition.get(1)+"T"+lNewPosition.get(3),
								lNewPosition.get(4),"",  
								lNewPosition.get(5));						
					} else {
						lArbeitszeiten = new ArbeitszeitStruct(String.valueOf(editPosition+1),lNewPosition.get(0),
								lNewPosition.get(1)+"T"+lNewPosition.get(2),lNewPosition.get(1)+"T"+lNewPosition.get(3),
								lNewPosition.get(4),lNewPosition.get(5),  
								lNewPosition.get(6));
					}
					ZeitenListe.set(editPosition,lArbeitszeiten); 
					adapterZeiten.notifyDataSetChanged();
					needsaveauftrag=true;
				}
			}
			if (EditViewCaller.equals("AdrBaustelle")) {
				if (intent.hasExtra("Edited")) {
					Log.i("Edited AdrBaustelle", intent.getStringArrayListExtra("Edited").get(2).toString());
					ArrayList<String> lEditedAddress =intent.getStringArrayListExtra("Edited");
					
					AdressTyp lOldAddress = ((AdressTyp)Auftrag.get("AdrBaustelle")); 
					// The existing AdressNr is put in front so setAdress gets the full field list
					// and the address keeps its number.
					lEditedAddress.add(0, lOldAddress.AdressNr);
					lOldAddress.setAdress(lEditedAddress);
					Auftrag.put("AdrBaustelle",lOldAddress);

					needsaveauftrag=true;
					needsaveaddress = true;
				} 
			} 
			if (EditViewCaller.equals("AdrRechnung")) {
				if (intent.hasExtra("Edited")) {
					Log.i("Edited AdrRechnung", intent.getStringArrayListExtra("Edited").get(2).toString());
					ArrayList<String> lEditedAddress =intent.getStringArrayListExtra("Edited");
					
					AdressTyp lOldAddress = ((AdressTyp)Auftrag.get("AdrRechnung")); 
					lEditedAddress.add(0, lOldAddress.AdressNr);
					lOldAddress.setAdress(lEditedAddress);
					Auftrag.put("AdrRechnung",lOldAddress);
					
					needsaveauftrag=true;
				} 
			}
			if (EditViewCaller.equals("Kopfdaten")) {
				if (intent.hasExtra("Edited")) {
					Log.d("Edited Kopfdaten", intent.getStringArrayListExtra("Edited").get(2).toString());
					Log.d("Edited Kopfdaten Keys", intent.getStringExtra("Keys"));
					ArrayList<String> lNewdata =intent.getStringArrayListExtra("Edited");  
					String[] lKeys = intent.getStringExtra("Keys").split("\t",-1);
					for (int i=0;i<lKeys.length;i++) {
						Auftrag.put(lKeys[i], lNewdata.get(i));
					}
					needsaveauftrag=true;
					needsaveaddress = true; // um ggf. Auftrag update auszulösen
				}
			}				
			if (EditViewCaller.equals("Freitext")) {
				if (intent.hasExtra("Edited")) {
					Log.d("Edited Freitext", intent.getStringArrayListExtra("Edited").get(0).toString());
					Log.d("Edited Freitext Keys", intent.getStringExtra("Keys"));
					ArrayList<String> lNewdata =intent.getStringArrayListExtra("Edited");  
					String[] lKeys = intent.getStringExtra("Keys").split("\t",-1);
					for (int i=0;i<lKeys.length;i++) {
						Auftrag.put(lKeys[i], lNewdata.get(i));
					}
					needsaveauftrag=true;
				}
			}			
			if (EditViewCaller.equals("Konfiguration")) {
				if (intent.hasExtra("Edited")) {
					String[] lKeys = intent.getStringExtra("Keys").split("\t",-1);
					for (int i=0;i<lKeys.length;i++) {
						Log.d("Setting conf",lKeys[i]+"->"+intent.getStringArrayListExtra("Edited").get(i));
						Konfiguration.put(lKeys[i], intent.getStringArrayListExtra("Edited").get(i));
					}
					// Only in "Entwicklung" mode are all configuration values logged; otherwise
					// only the first one is.
					if (Konfiguration.get("Betriebsart").equals("Entwicklung")){
						Log.d("Edited Konfiguration", intent.getStringArrayListExtra("Edited").toString());
					} else {
						Log.d("Edited Konfiguration", intent.getStringArrayListExtra("Edited").get(0));
					}
					// Saved before the interface is rebuilt, so setupInterface and the fitter
					// label read the new values.
					saveKonfiguration();
					// Belege UI neu
					setupInterface();
					updateMonteurLabel();
				}
			}				
			if (Auftrag.get("AuftragsGUID") != null) {
				updateDisplay();
			}
			// updateDisplay runs again after saving, so the view reflects the stored order.
			if (needsaveauftrag) {
				saveAuftrag((String)Auftrag.get("AuftragsGUID"));
				updateDisplay();
			}
			// Copies the site address and planned date into the order-list entry so the list shows
			// current values. This needs AdrBaustelle and geplanterTermin to be set and the GUID
			// to be present in Auftraege.
			if (needsaveaddress) {
				// Übernehme geänderte Baustellendaten in die Auftragsliste
				AdressTyp lAdrBaustelle = (AdressTyp)Auftrag.get("AdrBaustelle");	
				String lAuftragGUID=Auftrag.get("AuftragsGUID").toString();
				if (!Auftraege.get(lAuftragGUID).Ort.equals(lAdrBaustelle.Ort)){
					Auftraege.get(lAuftragGUID).Ort=lAdrBaustelle.Ort;
				}
				if (!Auftraege.get(lAuftragGUID).Strasse.equals(lAdrBaustelle.Strasse)){
					Auftraege.get(lAuftragGUID).Strasse=lAdrBaustelle.Strasse;
				}
				if (!Auftraege.get(lAuftragGUID).Suchname.equals(lAdrBaustelle.Suchname)){
					Auftraege.get(lAuftragGUID).Suchname=lAdrBaustelle.Suchname;
				}
				if (!Auftraege.get(lAuftragGUID).geplanterTermin.equals(Auftrag.get("geplanterTermin").toString())){
					Auftraege.get(lAuftragGUID).geplanterTermin=Auftrag.get("geplanterTermin").toString();
				}
				saveAuftraegeObjekt();
			}
		}

		// These saves run even when no intent came back. Only the first node of each list is
		// written, to AU_/MW_<GUID>.XML, and each flag is cleared once its file is written.
		if (needSaveAU) {
			Log.d("main onActivityResult", "save AU_" + Auftrag.get("AuftragsGUID") + ".XML");
			saveNodeXMLtoFile("AU_" + Auftrag.get("AuftragsGUID") + ".XML", AusstattungNL.item(0));
			needSaveAU = false;
		}
		if (needSaveMW) {
			Log.d("main onActivityResult", "save MW_" + Auftrag.get("AuftragsGUID") + ".XML");
			saveNodeXMLtoFile("MW_" + Auftrag.get("AuftragsGUID") + ".XML", MesswerteNL.item(0));
			needSaveMW = false;
		}

		// Clearing every caller tag stops the next result from being routed to this one's branch.
		// A "none" selection returns early and skips these resets and the AU/MW saves below.
		editPosition=-1;
		SELViewCaller="";
		EditViewCaller="";
		InfoViewCaller="";
		NewViewCaller="";
		NewAttFilename = "";
	}

	/**
	 * Rewrites Attachments.xml with the attachments of every order, not just the current one. A
	 * write error is only printed, not reported to the user.
	 */
	private void saveAttachmentsListe() {
		Log.d("saveAttachmentsListe", "function start");
		// Anhangliste schreiben
		String xml = "<AttachmentListe>"+"\n";
		for ( ArrayList<AttachmentTyp> lAttOfAufgaben : Attachments.values() ) { 
			// Liste der Attachements
			for (int k=0;k<lAttOfAufgaben.size();k++) {
				xml += lAttOfAufgaben.get(k).toXML()+"\n";
			}
		}
		xml += "</AttachmentListe>"+"\n";
		// Schreibe Attachment-Liste
		try {
			WriteFileExtStor(xml,"Attachments.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lädt den Auftrag mit der angegebenen GUID, lokal oder per SOAP-Download
	 */
	public void ladeAuftrag(String AuftragsGUID) {
		Log.i("ladeAuftrag",AuftragsGUID);
		
		clearInterface();

		// Auftrag bereits fertig gemeldet?
		File AuftragErledigt = new File(getExternalFilesDir(null), "F_" + AuftragsGUID + ".xml");
		if (AuftragErledigt.exists()) {
			WarnMessage("Auftrag ist bereits erledigt!");
			Auftraege.get(AuftragsGUID).setStatus("Postausgang");
			saveAuftraegeObjekt();
			return;
		} else {
			// Status des Auftrags prüfen
			if (Auftraege.get(AuftragsGUID).AuftragsStatus.equals("erledigt")) {
				WarnMessage("Auftrag ist bereits erledigt!");
				deleteAuftrag(AuftragsGUID);
				return;
			} else if (Auftraege.get(AuftragsGUID).AuftragsStatus.equals("storniert")) {
				WarnMessage("Auftrag ist vom Büro storniert!");
				Auftraege.get(AuftragsGUID).AuftragsStatus = "archiviert";
				saveAuftraegeObjekt();
				if (isNetworkOnline(true)) {
					genSOAPsetzeAuftragsStatus(AuftragsGUID,"archiviert");
				}
				return;
			} else if (Auftraege.get(AuftragsGUID).AuftragsStatus.equals("archiviert")) {
				WarnMessage("Auftrag ist vom Büro storniert!");
				return;
			} else {
				// A "Postausgang" entry without an F_ file is dropped from the list, and loading
				// continues below.
				if (Auftraege.get(AuftragsGUID).AuftragsStatus.equals("Postausgang")) {
					if (!AuftragErledigt.exists()) {
						Auftraege.remove(AuftragsGUID);
						saveAuftraegeObjekt();
					}
				}
			}
		}
		// Lade Dateinamen um zu entscheiden - geladen oder erstmalig?
		File AuftragsFileOnStandby = null;
		File AuftragsFileActive = null;
			// A local <GUID>.xml or S_<GUID>.xml means the order is already downloaded. Otherwise
			// it is fetched via SOAP, and when offline the method returns with the interface left
			// empty.
			AuftragsFileOnStandby = new File(getExternalFilesDir(null), AuftragsGUID + ".xml");
			AuftragsFileActive = new File(getExternalFilesDir(null), "S_" + AuftragsGUID + ".xml");
		if (AuftragsFileOnStandby.exists() || AuftragsFileActive.exists())  {
			ladeAuftragmitGUID(AuftragsGUID);
		} else {
			// Wenn noch nicht runtergeladen SOAP Request
			Log.i("ladeAuftrag",AuftragsGUID + " nicht local vorhanden");
			if (isNetworkOnline(true) == false) {
				return ;
			}			
			Log.i("ladeAuftrag",AuftragsGUID + " versuche download...");
			genSOAPgetAuftrag(AuftragsGUID);
		}
	}

	/**
	 * Durch Button angestoßen
	 * Speichert den Auftrag und zeigt ihn als HTML an
	 * @param view
	 */
	public void zeigeAuftragHTML(final View view) {
		if (Auftrag.get("AuftragsGUID") == null) {
			WarnMessage("Bitte einen Auftrag wählen.");
			return;
		}

		// Prüfe ob Auftrag abgeschlossen ist, andernfalls kein Export
		Spinner mySpinner=findViewById(R.id.spinnerAuftragsStatus);
		// The spinner shows display text; AuftragsStatusBimap maps it to the internal status. Only
		// LeistungErbracht and TeilErledigt allow the export.
		String lAuftragsStatus = AuftragsStatusBimap.get(mySpinner.getSelectedItem().toString());		
		if (!((lAuftragsStatus.equals("LeistungErbracht")) 
				|| (lAuftragsStatus.equals("TeilErledigt"))
				)) {
			WarnMessage("Auftrag muss abgeschlossen sein.");
			return;			
		}
		MyLog("","zeigeAuftragHTML AuftragsGUID: "+Auftrag.get("AuftragsGUID")+" AuftragsStatus: "+Auftrag.get("AuftragsStatus"));
		CheckBox MailSenden = findViewById(R.id.checkBoxeMailSenden);
    	EditText myEMail = findViewById(R.id.editEmailKunde);
    	String lEMail = myEMail.getText().toString();
		if (MailSenden.isChecked() && lEMail.equals("")){
			WarnMessage("Bitte Kundenemail eintragen.");
			return;
		}

		Log.i("zeigeAuftragHTML", "zeigeAuftragHTML clicked");
		// Saved first so the HTML view (request 10) shows the current edits.
		saveAuftrag(Auftrag.get("AuftragsGUID").toString());
		Intent lIntent = new Intent(view.getContext(), WebService.class);
		lIntent.putExtra("WebViewCaller", "AuftragHTML");
		lIntent.putExtra("AuftragsGUID", Auftrag.get("AuftragsGUID").toString());
		startActivityForResult(lIntent, 10);

	}

	/**
	 * Saves only when equipment (AU) or measurement (MW) data is pending.
	 */
	public void checkNeedsaveAuftrag(String auftrag_guid) {
		if (needSaveMW || needSaveAU) {
			saveAuftrag(auftrag_guid, false);
		}
	}

	public void saveAuftrag(String auftrag_guid) {
		saveAuftrag(auftrag_guid, false);
	}

}
