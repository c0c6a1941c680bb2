package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;



public class MainActivity extends Activity
{

    String SykaURL;
    MonteurTyp aktMonteur;
    LinkedHashMap<String, MonteurTyp> Monteure;
    LinkedHashMap<String, String> Konfiguration;
    LinkedHashMap<String, ArrayList<AttachmentTyp>> Attachments;
    Boolean DebugMode;
    Boolean ordneArtikel;


    public class MonteurTyp implements Serializable {
        private static final long serialVersionUID = 12347L;
        String PersonalNr;
        String MonteurName;

        public MonteurTyp(String personalNr, String monteurName) {
            PersonalNr = personalNr;
            MonteurName = monteurName;
        }

        /**
         * The column order must match getKeys.
         */
        public String toTabString() {
            return PersonalNr + "\t" + MonteurName;
        }

        public LinkedHashMap<String, String> getLinkedHashMap() {
            LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            map.put("PersonalNr", PersonalNr);
            map.put("MonteurName", MonteurName);
            return map;
        }

        public String getKeys() {
            return "PersonalNr\tMonteurName";
        }
    }


    private class AuftragsListeCheckTask extends AsyncTask<Void, Void, Void>  {

        @Override
        protected void onPreExecute(){

        }
        @Override
        protected Void doInBackground(Void... params)
        {
            // Skips this tick while a service update is running. The check simply happens again on
            // the next timer period.
            if (GetWebServiceUpdate == true)   {
                Log.d("AuftragsListeCheckTask", "wait untill getWebserviceOnlineUmstellung has finished...");
            } else    {
                Log.d("AuftragsListeCheckTask", "it's time");
                if (isNetworkOnline(false) == true) {
                    checkAuftragsListe();
                }
            }


            return null;
        }

        @Override
        protected  void onPostExecute(Void result)   {




        }

    }


    private void setupInterface()  {
        findViewById(R.id.imageButtonUGLAuswahl).setVisibility(ImageButton.VISIBLE);

        if (DebugMode) { MyLog("mylog.dat", "setupInterface"); }

        //suche Zahlen aus Betriebsart
        String Betriebsart = Konfiguration.get("Betriebsart").toString();
        Betriebsart = Betriebsart.replaceAll("[^\\d.]", "");
        SykaURL = "https://web" + Betriebsart + ".service.example/App" + Betriebsart + "/";
        if (DebugMode) { MyLog("mylog.dat", "Using SykaURL: " + SykaURL); }

        TextView tv = (TextView) findViewById(R.id.textView3);
        Button button2 = (Button) findViewById(R.id.buttonCopyAdresse);
        ImageButton imageButtonRechnAdrLupe = (ImageButton) findViewById(R.id.imageButtonRechnAdrLupe);
        // These lookups throw NullPointerException if the key is absent. LoadData must therefore
        // have filled RechnungsAdresseZeigen, ZeitenAufPDFButton and ShowUGLButton before this
        // runs.
        if (Konfiguration.get("RechnungsAdresseZeigen").equals("true")) {
            tv.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            imageButtonRechnAdrLupe.setVisibility(View.VISIBLE);

        } else {
            tv.setVisibility(View.INVISIBLE);
            button2.setVisibility(View.INVISIBLE);
            imageButtonRechnAdrLupe.setVisibility(View.INVISIBLE);

        }

        CheckBox ch = (CheckBox) findViewById(R.id.checkBoxZeitenZeigen);
        if (Konfiguration.get("ZeitenAufPDFButton").equals("true")) {
            ch.setVisibility(View.VISIBLE);
        } else {
            ch.setVisibility(View.INVISIBLE);
        }



        ImageButton ugl = (ImageButton) findViewById(R.id.imageButtonUGLAuswahl);
        if (Konfiguration.get("ShowUGLButton").equals("true")) {
            ugl.setVisibility(View.VISIBLE);
        } else {
            ugl.setVisibility(View.INVISIBLE);
        }
        Button btn = (Button) findViewById(R.id.buttonOrdneArtikel);
        // Resets the sort toggle, so a rebuilt interface always starts unsorted with the button
        // reading "Ordnen".
        if (ordneArtikel == true)   {
            btn.setText("Ordnen");
            ordneArtikel = false;
        }



    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {

        Log.d("Menue",String.valueOf(item.getItemId()));
        // Matched by title, not by item id, so renaming the menu entry breaks this branch.
        if (item.getTitle().equals("Einstellungen"))   {
            editKonfiguration();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    public void LoadData() {
        Log.d("LoadData", "Load all data");
        if (DebugMode) { MyLog("mylog.dat", "Load all data"); }
        Log.d("LoadData", "Load default configuration");
        if (DebugMode) { MyLog("mylog.dat", "Load default configuration"); }
        Konfiguration.put("SykaKdNr","99999");
        Konfiguration.put("Passwort","test");
        Konfiguration.put("GeraeteID","3");
        Konfiguration.put("Benutzer","Android");
        Konfiguration.put("MitarbeiterNr","2");
        Konfiguration.put("Betriebsart","Standard-20");
        Konfiguration.put("lfdNrManAuftrag","1");
        Konfiguration.put("StatusTimerMinuten","15");
        Konfiguration.put("MwSt","19%");
        Konfiguration.put("PreiseZeigen","true");
        Konfiguration.put("ShowUGLButton","false");
        Konfiguration.put("RechnungsAdresseZeigen","true");
        Konfiguration.put("AdressenAbrufen","true");
        Konfiguration.put("Zeitraster","15");
        Konfiguration.put("Zusatztext","");
        Konfiguration.put("ZeitenAufPDFButton","false");
        Konfiguration.put("DatumZeitstempelAufPDF","false");
        Konfiguration.put("MesswerteAufPDF","false");
        Konfiguration.put("TerminAendern","true");
        Konfiguration.put("ArtikelNummerDrucken","true");
        Konfiguration.put("Skin","Syka");

        // The defaults above only survive if the stored file cannot be read, because a successful
        // load clears the map first.
        loadKonfiguration();

        // Backfills keys that an older stored configuration may lack, and writes the file back
        // only when something was added.
        boolean makesave = false;
        if (Konfiguration.get( "Betatest") == null) {   Konfiguration.put("Betatest","false");    makesave = true; }
        if (Konfiguration.get( "SendeFunktion") == null) {  Konfiguration.put("SendeFunktion","SendeAuftrag2");   makesave = true; }
        if (Konfiguration.get( "ZeitenAufPDFButton") == null) {  Konfiguration.put("ZeitenAufPDFButton","false");   makesave = true; }
        if (Konfiguration.get( "DatumZeitstempelAufPDF") == null) {  Konfiguration.put("DatumZeitstempelAufPDF","false");   makesave = true; }
        if (Konfiguration.get( "MesswerteAufPDF") == null) {  Konfiguration.put("MesswerteAufPDF","false");   makesave = true; }
        if (Konfiguration.get( "ShowUGLButton") == null) {  Konfiguration.put("ShowUGLButton","false");  makesave = true; }


        if (makesave == true){ saveKonfiguration(); }

        // Must come after loading and backfilling, since it reads several configuration keys
        // directly.
        setupInterface();


        checkWSDL();

        loadTemplates("");

        File file = new File(getExternalFilesDir(null), "Logo.png");
        if (!file.exists())   {
            if (isNetworkOnline(true)== true)   {
                genSOAPLogoLaden();
            }
        }

        Log.d("LoadData", "Load Artikel");
        if (DebugMode) { MyLog("mylog.dat", "Load Artikel"); }
        if (new File(getExternalFilesDir(null), "Artikel.xml").exists())   {
            loadArtikel();}

        Log.d("LoadData", "Load Aufträge");
        if (DebugMode) { MyLog("mylog.dat", "Load Aufträge"); }
        loadAuftraege();

        //Adressen optional
        Log.d("LoadData", "Load Adressen");
        if (new File(getExternalFilesDir(null), "Adressen.xml").exists())   {loadAdressen();}

        Log.d("LoadData", "Load Monteure");

        if (new File(getExternalFilesDir(null), "Monteure.xml").exists()) {   loadMonteure();  }
        else {

            // The key "2" matches the default MitarbeiterNr, so updateMonteurLabel finds a
            // technician on a fresh install.
            MonteurTyp monteur = new MonteurTyp("2","Konfigurationsmonteur");
            Monteure.put("2", monteur);
        }

        Log.d("LoadData", "Load Textbausteine");
        if (new File(getExternalFilesDir(null), "Textbausteine.xml").exists())   {
            loadTextbausteineFromXML();       }


        updateMonteurLabel();
        loadAttachmentListe();


    }


    /**
     * An empty argument means reload from the local Attachments.xml. That path clears the map and
     * never saves. A non-empty argument is service data merged into the existing map, and it is
     * saved only when at least one new entry was added.
     */
    private void parseAttachmentListe(String dummy) {
        boolean needsave = false;
        //wenn leer komme nicht vom webservice sondern wurde lokal geladen
        if (dummy.equals("")) {
            Attachments.clear();
            JCPFunctions JcpFunc = new JCPFunctions();
            dummy = JcpFunc.LoadExtTextFile("Attachments.xml", MainActivity.this);
            needsave = false;
        } else {
            needsave = true;
        }


        if (verifycleanXML(dummy)) {

            Log.d("load Attachments", "begin XMLParser");
            Log.d("load Attachments", "XML: " + dummy);
            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(dummy);
            NodeList AttachInList = doc.getElementsByTagName("AttachmentItem");
            Log.d("load Attachments", "XMLParser finished");


            Log.d("load Attachments", "filling  Attachments Array with " + AttachInList.getLength() + "  Attachments");

            boolean addiert = false;

            if (AttachInList.getLength() > 0) {

                for (int i = 0; i < AttachInList.getLength(); i++) {

                    Element element = (Element) AttachInList.item(i);
                    String xeMail = parser.getValue(element, "eMail");
                    String xDateiname = parser.getValue(element, "Dateiname");
                    String xAttachmentArt = parser.getValue(element, "AttachmentArt");
                    // Older data carries the type under the tag AttachmentTyp instead of
                    // AttachmentArt.
                    if (xAttachmentArt.equals("")) {
                        xAttachmentArt = parser.getValue(element, "AttachmentTyp");
                    }
                    String xBezeichnung = parser.getValue(element, "Bezeichnung");
                    String xAttachmentGUID = parser.getValue(element, "AttachmentGUID");
                    String xAuftragsGUID = parser.getValue(element, "AuftragsGUID");
                    String xStatus = parser.getValue(element, "Status");
                    String xDatum = parser.getValue(element, "Datum");
                    // Entries without a status are treated as still waiting for download.
                    if (xStatus.equals("")) {
                        xStatus = "download";
                    }


                    AttachmentTyp attachment = new AttachmentTyp();

                    attachment.eMail = xeMail;
                    attachment.Dateiname = xDateiname;
                    attachment.AttachmentArt = xAttachmentArt;
                    attachment.Bezeichnung = xBezeichnung;
                    attachment.AttachmentGUID = xAttachmentGUID;
                    attachment.AuftragsGUID = xAuftragsGUID;
                    attachment.Status = xStatus;
                    attachment.Datum = xDatum;

                    //UGL-Dateien nur einfügen, wenn der Dateiname mit B beginnt
                    if (((xAttachmentArt.equals("UGL")) == true) &&
                            (xDateiname.subSequence(0, 1).equals("B") == false)) {

                    } else {

                        if (xAttachmentArt.equals("UGL")) {
                            attachment.Anfrageart = parser.getValue(element, "Anfrageart");
                            attachment.AnfrageNr = parser.getValue(element, "AnfrageNr");
                            attachment.Kundenauftragstext = parser.getValue(element, "Kundenauftragstext");
                            attachment.Kundennummer = parser.getValue(element, "Kundennummer");
                            attachment.Lieferantennummer = parser.getValue(element, "Lieferantennummer");
                            attachment.Lieferdatum = parser.getValue(element, "Lieferdatum");
                            attachment.Sachbearbeiter = parser.getValue(element, "Sachbearbeiter");
                            attachment.Vorgangsdatum = parser.getValue(element, "Vorgangsdatum");
                            attachment.Vorgangsnummer = parser.getValue(element, "Vorgangsnummer");
                            attachment.Waehrungskennzeichen = parser.getValue(element, "Waehrungskennzeichen");

                        }
                        // Attachments are grouped by AuftragsGUID. Within one job, an
                        // AttachmentGUID already present is skipped, so repeated service lists add
                        // no duplicates.
                        if (Attachments.get(xAuftragsGUID) == null) {
                            Log.d("Read  Attachment", "AttListe für AuftragsGUID: " + xAuftragsGUID);
                            ArrayList<AttachmentTyp> AttachmentListe = new ArrayList<AttachmentTyp>();
                            Log.d("Read  Attachment", "AttachmentGUID neu: " + xAttachmentGUID);
                            AttachmentListe.add(attachment);
                            Attachments.put(xAuftragsGUID, AttachmentListe);
                            addiert = true;

                        } else {
                            ArrayList<AttachmentTyp> AttachmentListe = Attachments.get(xAuftragsGUID);
                            boolean neu = true;
                            for (int j = 0; j < AttachmentListe.size(); j++) {
                                if (AttachmentListe.get(j).AttachmentGUID.equals(xAttachmentGUID)) {
                                    Log.d("Read  Attachment", "AttachmentGUID schon gelistet: " + xAttachmentGUID);
                                    neu = false;
                                }
                            }

                            if (neu) {
                                Log.d("Read  Attachment", "AttachmentGUID neu: " + xAttachmentGUID);
                                AttachmentListe.add(attachment);
                                Attachments.put(xAuftragsGUID, AttachmentListe);
                                addiert = true;
                            }

                        }

                    }

                    Log.d("Read  Attachment", " " + xBezeichnung + " " + xAttachmentArt);
                }


                Log.d("load Attachments", " Attachments LinkedHashList ready");
            }
            if (needsave && addiert) {  saveAttachmentsListe(); }

        } else {
            WarnMessage("AttachmentDatei beschädigt");
        }

    }

    private void parseUGLAttachmentListe(String dummy) {
        if (dummy.equals("")) {
            JCPFunctions JcpFunc = new JCPFunctions();
            dummy = JcpFunc.LoadExtTextFile("UGLAttachmentListe.xml", MainActivity.this);
        }
        waehleUGL();
    }

    private void  updateMonteurLabel(){
        if (DebugMode) { MyLog("mylog.dat", "updateMonteurLabel"); }
        TextView monteurt = (TextView) findViewById(R.id.textMonteur);
        // If MitarbeiterNr has no matching technician, a placeholder uses that number as both
        // number and name, so aktMonteur is never left null here.
        if (Monteure.get(Konfiguration.get("MitarbeiterNr")) != null) {
            monteurt.setText(Monteure.get(Konfiguration.get("MitarbeiterNr")).MonteurName);
            aktMonteur = Monteure.get(Konfiguration.get("MitarbeiterNr"));
        } else {
            WarnMessage("Bitte Monteure aus dem Webservice laden.");
            MonteurTyp kmonteur = new MonteurTyp(Konfiguration.get("MitarbeiterNr"),Konfiguration.get("MitarbeiterNr"));
            aktMonteur = kmonteur;
        }
    }



    /**
     * "update" forces every template to download again. Any other value fetches only the files
     * that are missing. Nothing happens while offline.
     */
    public void loadTemplates(String modus) {
        if (DebugMode) { MyLog("mylog.dat", "loadTemplates"); }
        if (isNetworkOnline(true)== false) { return; }
        String[] templates = {"OK.html",
                "TemplateAuftrag.xml",
                "TemplatePosition.xml",
                "TemplateZeit.xml",
                "TemplateAdresse.xml",
                "TemplateMonteur.xml",
                "TemplateAttachment.xml",
                "TemplateAuftrag.html",
                "TemplatePosition.html",
                "TemplateZeit.html",
                "TemplateAdresse.html",
                "TemplateNeuerAuftrag.xml",
                "TemplateFirmenAdresse.html",
                "TemplateAuftrag.bon"
                };

        ArrayList downloadweb = new ArrayList();

        //nur holen wenn notwendig
        for (int i = 0; i < templates.length; i++) {
            File file = new File(getExternalFilesDir(null), templates[i]);
            if (!file.exists() || modus.equals("update"))   {
                downloadweb.add(templates[i]);
            }
        }

        if (downloadweb.size() > 0) {
            new FileDownload().execute(downloadweb.toArray(new String[downloadweb.size()]));

        }
    }




    public void checkWSDL()  {
        new FileDownload().execute( new String[] {"?wsdl=0"});
    }






    public void loadKonfiguration() {
        Log.d("loadKonfiguration", "Lade Konfiguration");
        if (DebugMode) { MyLog("mylog.dat", "Lade Konfiguration"); }
        boolean success = true;
        ArrayList<String> KonfigurationDataTab = new ArrayList<String>();
        try {
            FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(null), "KonfigurationDataTab.txt"));
            BufferedInputStream bis = new BufferedInputStream(fis);
            // Deserialization only admits ArrayList and String; any other class in the stream
            // fails with InvalidClassException before it is built. That exception is an
            // IOException, so success becomes false and Konfiguration keeps whatever it held
            // before.
            ObjectInput in = new ObjectInputStream(bis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName())) {
                        throw new InvalidClassException(name, "unexpected class in KonfigurationDataTab");
                    }
                    return super.resolveClass(desc);
                }
            };
            try {
                Object o = in.readObject();
                if (o instanceof ArrayList<?>) {
                    KonfigurationDataTab = (ArrayList<String>) o;
                }


            } finally {
                in.close();
            }

        } catch (ClassNotFoundException e1) {
            Log.d("Load KonfigurationDataTab object ClassNotFoundException", e1.getMessage() );
            success = false;
        } catch (IOException e1) {
            Log.d("Load KonfigurationDataTab object", e1.getMessage() );
            success = false;
        }


        // A successful read replaces the whole map, including the defaults LoadData put in. Only
        // keys present in the file, plus Zusatztext, remain. If the stored object is not an
        // ArrayList, the list stays empty and the map ends up holding only Zusatztext.
        if (success == true) {
            Konfiguration.clear();
            Konfiguration.put("Zusatztext","");
            if (KonfigurationDataTab.size() > 0) {
                for (int i = 0; i < KonfigurationDataTab.size(); i++) {
                    String dataline = KonfigurationDataTab.get(i);
                    // The limit of -1 keeps trailing empty fields, so "Zusatztext\t" yields an
                    // empty value rather than a single column. Every line must contain a tab, or
                    // spalten[1] throws. A value holding a tab is cut at that tab.
                    String spalten[] = dataline.split("\t", -1);
                    Konfiguration.put(spalten[0], spalten[1]);
                }
            }

        }
    }

    public void aktiviereHintergrundDienste() {
        // The Handler is bound to the thread calling this method. Each timer tick is posted back
        // to that thread, so the AsyncTask is started from there and not from the Timer thread.
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {

                            AuftragsListeCheckTask performBackgroundServiceCheckAuftragsStatus = new AuftragsListeCheckTask();
                            performBackgroundServiceCheckAuftragsStatus.execute();

                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The period is in milliseconds. The default 15 minutes gives 60000 * 15 = 900000 ms, and
        // the first run starts without delay. A non-numeric StatusTimerMinuten makes parseLong
        // throw here, before anything is scheduled.
        timer.schedule(doAsynchronousTask, 0, 60000*(Long.parseLong(Konfiguration.get("StatusTimerMinuten"))));
    }

    public void loadKonfigurationFromXML() {

        File file = new File(getExternalFilesDir(null), "Konfiguration.xml");
        // Without Konfiguration.xml nothing changes and nothing is saved.
        if (!file.exists())   {
            return;
        }


        JCPFunctions JcpFunc = new JCPFunctions();
        String DokumentDaten = JcpFunc.LoadExtTextFile("Konfiguration.xml", MainActivity.this);
        Log.d("loadKonfiguration", DokumentDaten);

        XMLParser parser = new XMLParser();
        if (DokumentDaten != null) {
            Document doc = parser.getDomElement(DokumentDaten);

            String[] param = {"eMailAnKundeSenden", "eMailText", "eMailBetreff", "eMailCC"};
            NodeList iPadConfig = doc.getElementsByTagName("iPadConfig");
            // Only the first iPadConfig element is read. The two loops below read different keys
            // from that same element.
            Element erstesknoten = (Element) iPadConfig.item(0);
            for (int i = 0; i < param.length; i++) {
                String inhalt = parser.getValue(erstesknoten, param[i]);
                inhalt = decXML(inhalt);
                Konfiguration.put(param[i], inhalt);

            }

            String[] outparam = {"AdressNr", "Name1", "Strasse", "PLZ", "Ort", "Telefonnummer", "eMail"};
            NodeList outiPadConfig = doc.getElementsByTagName("iPadConfig");
            Element outerstesknoten = (Element) outiPadConfig.item(0);
            for (int i = 0; i < outparam.length; i++) {
                String inhalt = parser.getValue(outerstesknoten, outparam[i]);
                inhalt = decXML(inhalt);
                Konfiguration.put(outparam[i], inhalt);

            }

            NodeList GeraetList = doc.getElementsByTagName("Geraet");
            for (int i = 0; i < GeraetList.getLength(); i++) {
                Element element = (Element) GeraetList.item(i);

                Log.d("loadKonf. select config", parser.getValue(element, "GeraeteID"));
                // Only the Geraet block whose GeraeteID equals the configured one applies. Its
                // values overwrite the general ones, StatusTimerMinuten included.
                if (parser.getValue(element, "GeraeteID").equals(Konfiguration.get("GeraeteID"))) {
                    String[] param2 = {"MitarbeiterNr", "GeraeteID", "Benutzer", "MwSt", "PreiseZeigen", "RechnungsAdresseZeigen", "AdressenAbrufen", "Zeitraster", "TerminAendern", "ArtikelNummerDrucken", "Skin","StatusTimerMinuten"};
                    for (int j = 0; j < param2.length; j++) {
                        String grinhalt = parser.getValue(element, param2[j]);
                        grinhalt = decXML(grinhalt);
                        Konfiguration.put(param2[j], grinhalt);

                    }
                }
            }
        }


        // nur die Schlüssel protokollieren, die Konfiguration enthält das Passwort
        Log.d("updated Konfiguration", Konfiguration.keySet().toString());

        // Persists the merged values so the next loadKonfiguration sees them.
        saveKonfiguration();

    }

    private void saveKonfiguration()  {

        ArrayList<String> KonfigurationDataTab = new ArrayList<String>();


        for (Map.Entry<String, String> entry : Konfiguration.entrySet()) {
            // The line format must match loadKonfiguration: key, one tab, value. Keys and values
            // must not contain a tab themselves.
            String konfzeile = entry.getKey() + "\t" + entry.getValue();
            KonfigurationDataTab.add(konfzeile);
        }

        ObjectOutputStream output = null;
        try {
            Log.d("saveKonfigurationObjekt", getExternalFilesDir(null)+ "/KonfigurationDataTab.txt");

            // Exceptions are only printed. A failed write leaves the previous file, or a partial
            // one, on disk.
            output = new ObjectOutputStream(new FileOutputStream(new File(getExternalFilesDir(null), "KonfigurationDataTab.txt")));
            output.writeObject(KonfigurationDataTab);
            output.flush();
            output.close();

            System.out.println("saveKonfiguration done");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)  {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

}
