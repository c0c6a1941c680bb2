package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Main screen for work orders. Auftraege is keyed by AuftragsGUID, and Attachments maps an
 * AuftragsGUID to that order's attachment list.
 */
public class MainActivity extends Activity {

    public ProgressDialog myProgressDialog;

    LinkedHashMap<String, String> Konfiguration;
    LinkedHashMap<String, Object> Auftrag;

    LinkedHashMap<String, AuftragsListeEintrag> Auftraege;
    ArrayList<String> AuftragsGUIDS;

    LinkedHashMap<String, ArrayList<AttachmentTyp>> Attachments;

    Boolean DebugMode;
    Boolean needSaveA;
    Boolean ordneArtikel;

    String EditViewCaller;
    String SELViewCaller;

    WebService myWebService;
    ArrayList<ArtikelTyp> Positionen;
    ArrayAdapter<ArtikelTyp> adapter;
    ArrayList<ArbeitszeitStruct> ZeitenListe;
    ArrayAdapter<ArbeitszeitStruct> adapterZeiten;
    ArrayList<String> MesswerteSpaltenTyp;
    ArrayList<String> Messwerte;
    ArrayList<String> MesswerteSpalten;
    NodeList MesswerteNL;
    ArrayList<String> Ausstattung;
    ArrayList<String> AusstattungSpalten;
    NodeList AusstattungNL;

    String SykaURL;
    int AuftragsIndex;
    boolean processingAufträge;
    boolean processingAttachments;
    boolean askattsync;
    LinkedHashMap<String, Object> ControlData;

    // zeige Liste der Positionen an
    private void showPositionen(String UGLWarenkorbXML) {
        Log.d("showPositionen", "Start");
        String SELData = "";
        String SELDataKeys = "";
        ControlData.put("UGLWarenkorbXML", UGLWarenkorbXML);
        int IDidx;
        Document doc;
        XMLParser parser = new XMLParser();
        NodeList positionen;

        if(UGLWarenkorbXML != null) {
            doc = parser.getDomElement(UGLWarenkorbXML);
            // fülle Artikelliste auf, erst einmal prüfen ob eine Artikelliste vorliegt
            positionen = doc.getElementsByTagName("PositionsTyp");

            for (IDidx = 0; IDidx < positionen.getLength(); IDidx++) {
                Element e = (Element) positionen.item(IDidx);
                String ArtikelNr = parser.getValue(e, "ArtikelNr");
                String KurzText1 = parser.getValue(e, "KurzText1");
                String KurzText2 = parser.getValue(e, "KurzText2");
                String Verkaufspreis = parser.getValue(e, "Verkaufspreis");
                String Menge = parser.getValue(e, "Menge");
                // SELData and SELDataKeys are parallel tab-separated lists, with a tab only
                // between entries and none after the last. Here the keys are the selling prices,
                // and the quantity uses a decimal comma.
                SELData += trimNumber(Menge).replace(".", ",") + " " + ArtikelNr + " " + KurzText1 + " " + KurzText2;
                SELDataKeys += Verkaufspreis;
                if (IDidx < (positionen.getLength() - 1)) {
                    SELDataKeys += "\t";
                    SELData += "\t";
                }
                Log.d("TAG", ArtikelNr);
                Log.d("TAG", KurzText1);
                Log.d("TAG", Verkaufspreis);
            }
        }
        // The basket XML has already been stored in ControlData, even when no order is loaded and
        // the list is not shown.
        if (Auftrag.get("AuftragsGUID") == null) return;
        SELViewCaller = "UGLListeAuswahl";
        Intent intent = new Intent(getApplicationContext(), SelListView.class);
        intent.putExtra("SELData", SELData);
        intent.putExtra("SELDataKeys", SELDataKeys);
        intent.putExtra("SELListViewCaller", SELViewCaller);
        startActivityForResult(intent, 0);
    }

    private void addPositionsFromUGLXML(String UGLWarenkorbXML) {
        XMLParser parser = new XMLParser();

        if (!verifycleanXML(UGLWarenkorbXML)) {
            WarnMessage("UGLWarenkorbXML beschädigt");
            return;
        }
        Log.d("addPositionsFromUGLXML", "Start");

        int IDidx;
        Document doc;
        NodeList positionen;
        Boolean setze = false;

        if(UGLWarenkorbXML != null) {
            doc = parser.getDomElement(UGLWarenkorbXML);
            // fülle Artikelliste auf, erst einmal prüfen ob eine Artikelliste vorliegt
            positionen = doc.getElementsByTagName("PositionsTyp");
            for (IDidx = 0; IDidx < positionen.getLength(); IDidx++) {
                String HKZ;
                Element e = (Element) positionen.item(IDidx);
                HKZ = parser.getValue(e, "HKZ");
                String ArtikelNr = parser.getValue(e, "ArtikelNr");
                String KurzText1 = parser.getValue(e, "KurzText1");
                String KurzText2 = parser.getValue(e, "KurzText2");
                String LangText = parser.getValue(e, "Langtext");
                String Verkaufspreis = parser.getValue(e, "Verkaufspreis");
                String Menge = trimNumber(parser.getValue(e, "Menge")).replace(".", ",");
                String ArtikelArt = parser.getValue(e, "ArtikelArt");
                String ArtikelID = parser.getValue(e, "ArtikelID");
                ArtikelTyp tmp = new ArtikelTyp(HKZ, ArtikelNr, KurzText1, KurzText2, LangText, Verkaufspreis);
                if (ArtikelArt != null) tmp.ArtikelArt = ArtikelArt;
                if (ArtikelID != null) tmp.ArtikelID = ArtikelID;
                tmp.setMenge(Menge);
                Positionen.add(tmp);
                setze = true;
                Log.d("TAG", ArtikelNr);
                Log.d("TAG", KurzText1);
                Log.d("TAG", Verkaufspreis);
            }
            // Saving and redisplay happen only when at least one position was added, so an empty
            // basket leaves the stored order untouched.
            if (setze) {
                // fill the Table
                adapter.notifyDataSetChanged();
                saveAuftrag((String) Auftrag.get("AuftragsGUID"));
                updateDisplay();
            }
        }
    }

    private String trimNumber(String tmpNumber) {
        // Float.valueOf throws on null or non-numeric text. Whole values lose their fraction:
        // "2.0" gives "2", while "2.5" stays "2.5". A float holds integers exactly only up to
        // 2^24, and the int cast clamps values beyond the int range.
        float Number = Float.valueOf(tmpNumber);
        int intNumber = (int) Number;
        if (intNumber == Number) return String.valueOf(intNumber);
        else return String.valueOf(Number);
    }

    private void loadUGLListeFromXML() {
        Log.d("loadUGLListeFromXML", "start");

        File UGLfile = new File(getExternalFilesDir(null), "UGLAttachmentListe.xml");
        // The list is parsed only when the file is present on external storage.
        if (UGLfile.exists()) parseUGLAttachmentListe("");
    }

    // Setze den Status eines Attachments eines Auftrags
    private void setzeAttachmentStatus(String Status, String AuftragsGUID, String AttachmentGUID) {
        int i;
        Boolean setze = false;
        Log.d("setzeAttachmentStatus", Status + " für Attachment " + AttachmentGUID);
        ArrayList<AttachmentTyp> AttachmentListe = Attachments.get(AuftragsGUID);

        // Every entry with a matching GUID is updated. The list is saved only if one matched.
        for (i = 0; i < AttachmentListe.size(); i++) {
            if (AttachmentListe.get(i).AttachmentGUID.equals(AttachmentGUID)) {
                AttachmentListe.get(i).Status = Status;
                setze = true;
            }
        }
        if (setze) {
            saveAttachmentsListe();
        }
    }

    /**
     * Resets all batch state: batch marker, both progress dialogs, processing flags, index and
     * queued GUIDs. It is safe to call when no batch runs.
     */
    public void stopbatchActivity() {
        if (ControlData.get("batch") != null) ControlData.remove("batch");
        if (myProgressDialog != null) myProgressDialog.dismiss();
        if (myWebService != null) {
            if (myWebService.myProgressDialog != null) myWebService.myProgressDialog.dismiss();
        }
        processingAufträge = false;
        processingAttachments = false;
        // -1 marks that no order of a batch is in progress.
        AuftragsIndex = -1;
        if (AuftragsGUIDS.size() > 0) AuftragsGUIDS.clear();
    }

    private void parseAttachmentListeX(String AttachmentListe) {
        Document doc;
        XMLParser parser = new XMLParser();

        if (AttachmentListe != null) {
            doc = parser.getDomElement(AttachmentListe);
            if (AttachmentListe.length() < 1000) {
                Log.d("parseAttachmentListe", "Nachrichtenlänge: " + String.valueOf(AttachmentListe.length()));
                doc.getElementsByTagName("Item");
            }
        }
    }

    private void setzeAttachmentsStatus(String AuftragsGUID) {
        int i;
        Boolean setze = false;
        Log.d("setzeAttachmentsStatus", "für Auftrag " + AuftragsGUID);
        ArrayList<AttachmentTyp> AttachmentListe = Attachments.get(AuftragsGUID);
        if (AttachmentListe != null) {
            AttachmentListe = Attachments.get(AuftragsGUID);
            // Only entries still marked "readytosend" become "sent". An order without attachments
            // changes nothing and saves nothing.
            for (i = 0; i < AttachmentListe.size(); i++) {
                if (AttachmentListe.get(i).Status.equals("readytosend")) {
                    AttachmentListe.get(i).Status = "sent";
                    setze = true;
                }
            }
        }
        if (setze) {
            saveAttachmentsListe();
        }
    }

    //Batch finished!
    private void finishBatch() {
        Log.d("finishBatch", "Auftragsliste synchronisiert");
        ControlData.remove("batch");
        processingAufträge = false;
        TextView tv = (TextView) findViewById(R.id.textNeueAuftraege);
        tv.setText("");

        //start ATTSync
        if (askattsync) {
            new AlertDialog.Builder(this).setTitle("Anhänge synchronisieren").setMessage("Wollen Sie jetzt die Anhänge synchronisieren?")
                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.d("showWebservice", "showWebservice clicked");
                            Intent intent = new Intent(getApplicationContext(), WebService.class);
                            intent.putExtra("WebViewCaller", "Main");
                            intent.putExtra("Batch", "SyncAttachments");
                            startActivityForResult(intent, 0);
                        }
                    }).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        else {
            // Without the question, the upload starts straight away. The flag is set back first,
            // so the next finished batch asks again.
            askattsync = true;
            uploadAttachments();
        }
    }

    public void loadMonteure() {
        Log.d("loadMonteure", "Lade Monteure");
        loadMonteureFromXML();
        updateMonteurLabel();
    }

    public void loadTextbausteine() {
        Log.d("loadTextbausteine", "Lade Textbausteine");
        loadTextbausteineFromXML();
    }


    public void clearInterface() {
        Log.d("clearInterface", "start");

        TextView textTodo = (TextView) findViewById(R.id.textTodo);
        TextView textDone = (TextView) findViewById(R.id.textDone);
        TextView textView2 = (TextView) findViewById(R.id.textView2);
        TextView textView3 = (TextView) findViewById(R.id.textView3);
        Button lb = (Button) findViewById(R.id.button1);
        lb.setText("Auftrag wählen");
        textTodo.setText("");
        textDone.setText("");
        TextView tv = (TextView) findViewById(R.id.textViewKopfdaten);
        tv.setText("");
        textView2.setText("");
        textView3.setText("");
        EditText etv = (EditText)findViewById(R.id.editEmailKunde);
        etv.setText("");

        Auftrag.clear();
        Positionen.clear();
        adapter.notifyDataSetChanged();
        ZeitenListe.clear();
        adapterZeiten.notifyDataSetChanged();

        Ausstattung.clear();
        AusstattungSpalten.clear();
        AusstattungNL = null;
        Messwerte.clear();
        MesswerteSpalten.clear();
        MesswerteSpaltenTyp.clear();
        MesswerteNL = null;
        Spinner sp = (Spinner) findViewById(R.id.spinnerAuftragsStatus);
        sp.setSelection(0);
        CheckBox cb = (CheckBox)findViewById(R.id.checkBoxeMailSenden);
        cb.setChecked(false);

        // New orders are checked for only when the device is online.
        if (isNetworkOnline(false) == true) checkAuftragsListe();
        // reset ordnen button
        Button b = (Button) findViewById(R.id.buttonOrdneArtikel);
        // The button text is reset only when ordering was active.
        if (ordneArtikel) {
            b.setText("Ordnen");
            ordneArtikel = false;
        }
    }

    // Kopiere Adressen
    public void copyAddress(View v) {
        Log.d("copyAddress", "AdrBaustelle to AdrRechnung");
        // The invoice address is overwritten, saved and shown only when a site address exists.
        if (Auftrag.get("AdrBaustelle") != null) {
            Auftrag.put("AdrRechnung", Auftrag.get("AdrBaustelle"));
            saveAuftrag((String) Auftrag.get("AuftragsGUID"));
            updateDisplay();
        }
    }

    // AuftragsListeHolen
    public void holeAuftragsListe(View v) {
        holeAuftragsListePub();
    }

    public void UGLAuswahl(View v) {
        Log.d("UGLAuswahl", "started from View");

        if (Auftrag.get("AuftragsGUID") == null) return;
        if (isNetworkOnline(true) == false) return;
        genSOAPgetUGLListe();
    }

    public void AuftragAblehnen(View v) {
        Log.d("AuftragsAblehnen", "AuftragAblehnen geklickt");
        if (Auftrag.get("AuftragsGUID") == null) return;
        new AlertDialog.Builder(this).setTitle("Auftrag ablehnen").setMessage("Wollen Sie diesen Auftrag wirklich ablehnen?")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The refusal is stored locally before the network check, so it persists
                        // even offline. The server is told only when online.
                        Auftraege.get(Auftrag.get("AuftragsGUID")).AuftragsStatus = "abgelehnt";
                        saveAuftraegeObjekt();
                        if (isNetworkOnline(true) == false) return;
                        genSOAPsetzeAuftragsStatus(Auftrag.get("AuftragsGUID").toString(), "abgelehnt");
                    }
                }).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public void holeAuftragsListePub() {
        Log.d("holeAuftragsListe", "Start");
        // When offline, this returns before any state changes.
        if (isNetworkOnline(true) == false) return;
        // The flag is set and the interface locked before the request is sent. stopbatchActivity
        // and finishBatch clear the flag again.
        processingAufträge = true;
        lockInterface("hole Auftragsliste");
        genSOAPgetAuftragsliste();
    }

    void checkAuftragsListe() {
        String url = SykaURL + "iPadAbgleich.asmx/NeueAuftraege?Syka_KdNr=" + Konfiguration.get("SykaKdNr").toString() + "&GeraeteID=" + Konfiguration.get("GeraeteID").toString();
        new ServerQuest().execute(url);
    }

    // Auftrag löschen
    public void deleteAuftrag(String AuftragsGUID) {
        int i;
        Log.d("deleteAuftrag", "delete from Aufträge " + AuftragsGUID);
        if (DebugMode) MyLog("mylog.dat", "delete Auftrag " + AuftragsGUID);
        // The order leaves the index and the index is saved before any file is touched.
        Auftraege.remove(AuftragsGUID);
        saveAuftraegeObjekt();
        //delete all files
        String[] datein = {"MW_" + AuftragsGUID + ".xml", "AU_" + AuftragsGUID + ".xml", AuftragsGUID + ".xml", "S_" + AuftragsGUID + ".xml", "H_" + AuftragsGUID + ".html", AuftragsGUID + "_SIG.png", AuftragsGUID + ".pdf", AuftragsGUID + "_ATL.xml"};
        for (i = 0; i < datein.length; i++) {
            File datei = new File(getExternalFilesDir(null), datein[i]);
            if (datei.exists()) {
                try {
                    DeleteFileExtStor(datein[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The F_ file is moved into the backup folder rather than deleted.
        backup(AuftragsGUID);
        Auftrag.clear();
    }

    // backup
    private void backup(String AuftragsGUID) {
        // File.renameTo fails when the target folder does not exist, so the folder call comes
        // first.
        guarateeFolder("backup");
        File existingBackup = new File(getExternalFilesDir(null), "F_"+AuftragsGUID+".xml");
        if (existingBackup.exists()) {
            File newfile = new File(getExternalFilesDir(null), "backup/F_" + AuftragsGUID + ".xml");
            // A failed move is written to mylog.dat, and the original stays where it is.
            if (!existingBackup.renameTo(newfile)) {
                MyLog("mylog.dat", "Error backing up F_" + AuftragsGUID + ".xml");
            }
        }
    }

    // neuer Auftrag 1_Auftrag anlegen
    public void neuerAuftrag(View v) {
        Log.i("neuerAuftrag", "Start");

        // The interface and current order are cleared before the template is loaded, so no old
        // values carry over.
        clearInterface();
        ladeAuftragmitGUID("TemplateNeuerAuftrag.xml");
    }

    // neue Position 5_Positionen anlegen
    public void neuerArtikel(View v) {
        if (Auftrag.get("AuftragsGUID") == null) return;
        ArtikelTyp tmp = new ArtikelTyp("", "", "", "", "", "");
        // New positions start with quantity 1.
        tmp.setMenge("1");
        EditViewCaller = "neuePosition";
        String EditData = tmp.toEditTabString();
        String EditDataKeys = tmp.getEditKeys();
        Intent i = new Intent(v.getContext(), EditView.class);
        i.putExtra("EditData", EditData);
        i.putExtra("EditDataKeys", EditDataKeys);
        i.putExtra("m", true);
        startActivityForResult(i, 0);
    }

    public void waehleTextbaustein(View v) {
        if (Auftrag.get("AuftragsGUID") == null) return;
        Intent listIntent = new Intent(v.getContext(), SelListView.class);
        SELViewCaller = "Textbaustein";
        listIntent.putExtra("SELListViewCaller", SELViewCaller);
        startActivityForResult(listIntent, 0);
    }

    public void waehleAuftrag(View v) {
        Intent listIntent = new Intent(v.getContext(), SelListView.class);
        if (Auftrag.get("AuftragsGUID") != null) {
            // Pending edits to the current order are saved before another order can be chosen.
            if (needSaveA == true)
                saveAuftrag(Auftrag.get("AuftragsGUID").toString());
        }
        SELViewCaller = "Auftrag";
        // The list is sorted first, so the selection view shows the orders in sorted order, with
        // GUIDs as keys.
        sortAuftraege();
        String SELData = "";
        String SELDataKeys = "";
        int counter = 0;
        for (String key : Auftraege.keySet()) {
            counter++;
            SELDataKeys += key;
            SELData += Auftraege.get(key).geplanterTermin + "\n" + Auftraege.get(key).VorgangsNr + "\n" + Auftraege.get(key).Ort + ", " + Auftraege.get(key).Strasse + " Status: " + Auftraege.get(key).AuftragsStatus;
            if (counter < Auftraege.size()) {
                SELData += "\t";
                SELDataKeys += "\t";
            }
        }
        listIntent.putExtra("SELData", SELData);
        listIntent.putExtra("SELDataKeys", SELDataKeys);
        listIntent.putExtra("SELListViewCaller", SELViewCaller);
        startActivityForResult(listIntent, 0);
    }

    public void waehleUGL() {
        Intent listIntent = new Intent(getApplicationContext(), SelListView.class);
        SELViewCaller = "UGL";
        ArrayList<AttachmentTyp> AttachmentListe = Attachments.get("00000000-0000-0000-0000-000000000000");

        // Without that attachment list, no selection view opens.
        if (AttachmentListe != null) {
            String SELData = "";
            String SELDataKeys = "";
            int counter = 0;
            for (AttachmentTyp at : AttachmentListe) {
                counter++;
                Log.d("waehleUGL", "Dateiname " + at.Dateiname.substring(0, 1));
                // Only UGL attachments with a Bezeichnung and a file name starting with "B" are
                // offered.
                if ((at.Bezeichnung != null) && (at.AttachmentArt.equals("UGL") && (at.Dateiname.substring(0, 1).equals("B")))) {
                    SELDataKeys += at.AttachmentGUID;
                    // convert to human date format
                    SELData += DateTimeToHuman(at.Datum.toString()) + "\n" + at.Kundenauftragstext.toString().trim() + " " + at.Vorgangsnummer.toString().trim();
                    if (counter < AttachmentListe.size()) {
                        SELData += "\t";
                        SELDataKeys += "\t";
                    }
                }
            }

            listIntent.putExtra("SELData", SELData);
            listIntent.putExtra("SELDataKeys", SELDataKeys);
            listIntent.putExtra("SELListViewCaller", SELViewCaller);
            startActivityForResult(listIntent, 0);
        }
    }

    private void sortAuftraege() {
        int counter;
        LinkedHashMap<String, AuftragsListeEintrag> sortedMapGUID = new LinkedHashMap<>();
        counter = Auftraege.size();
        String str = new String(new char[String.valueOf(counter).length()]).replace('\0', '0');
        //iterate through map and fill second map with converted keys
        for (String key : Auftraege.keySet()) {
            Log.d("sortAuftraege", "Termin:" + Auftraege.get(key).geplanterTermin + " " + counter);
            String num = String.valueOf(counter);
            // The key is the planned date plus the counter, zero-padded to the width of the entry
            // count, so orders with the same date still get distinct keys and none is lost. With
            // 12 orders, str is "00": counter 12 gives "0012".substring(2) = "12", and counter 5
            // gives "005".substring(1) = "05". Because the counter counts down, entries later in
            // the old order sort first among equal dates.
            sortedMapGUID.put(Auftraege.get(key).geplanterTermin + (str + num).substring(num.length()), Auftraege.get(key));
            counter--;
        }
        ArrayList<String> keyList = new ArrayList<>(sortedMapGUID.keySet());
        // This is a plain string sort, so the result follows the date only as far as
        // geplanterTermin sorts as text.
        Collections.sort(keyList);
        Log.d("sortAuftraege", "SelectedKey");
        Auftraege.clear();
        // Re-inserting under AuftragsGUID keeps the map keyed by GUID while its iteration order
        // becomes the sorted order.
        for (String key : keyList) {
            Auftraege.put(sortedMapGUID.get(key).AuftragsGUID, sortedMapGUID.get(key));
        }
        sortedMapGUID.clear();

    }

}
