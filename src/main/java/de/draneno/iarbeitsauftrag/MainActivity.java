package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity
{
    int dbgmsk=0x0000;

    String SykaURL;
    PackageInfo packInfo;
    ActivityInfo appInfo;

    public ProgressDialog myProgressDialog=null;

    String EditViewCaller = "none";

    String InfoViewCaller = "";

    Boolean needSaveA = false;
    Boolean needSaveAU = false;
    Boolean needSaveMW = false;

    String NewViewCaller = "";

    String NewAttFilename = "";

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this callback runs, and again after a disconnect, mBoundService is null.
            mBoundService = ((ArbAufService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundService = null;
        }
    };

    DisplayMetrics metrics;

    private Handler savehandler = new Handler();

    // Speichert verzögert nach Mengenänderungen
    private Runnable runsave = new Runnable() {
        @Override
        public void run() {
            saveDelayed();
        }
    };

    AudioManager audioManager;

    ArrayList<ArbeitszeitStruct> ZeitenListe = new ArrayList<>();

    int zeitCounter = 0;

    ArrayAdapter<ArbeitszeitStruct> adapterZeiten;

    MonteurTyp aktMonteur;

    long lastuiactiontime;

    JCPFunctions myfunctions = new JCPFunctions();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((AppWithGlobalData) getApplicationContext()).setMyProgrammBasis(this);    // uns allen zugänglich machen


        // Hole die Version
        try {
            appInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Log.d("onCreate", "App Start");

        // Code für EditText Typing
        EditText editText1 = (EditText) findViewById(R.id.textTodo);
        listener = editText1.getKeyListener();

        editText1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Any edit of the to-do text marks the order as needing a save.
                needSaveA = true;
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        TextView tv = (TextView) findViewById(R.id.textDone);

        tv.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Changes to the done text set the same save flag.
                needSaveA = true;
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Our ListView

        DynamicListView listView = (DynamicListView) findViewById(R.id.listView1);
        adapter = new ArtikelItemAdapter(this, R.id.listView1, Positionen);

        listView.setCheeseList(Positionen);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setClickable(true);


        ListView listViewZeiten = (ListView) findViewById(R.id.listViewZeiten);
        adapterZeiten = new ZeitItemAdapter(this, R.id.listViewZeiten, ZeitenListe);
        listViewZeiten.setAdapter(adapterZeiten);
        listViewZeiten.setClickable(true);

        final SwipeDetector swipeDetectorZeiten = new SwipeDetector();
        listViewZeiten.setOnTouchListener(swipeDetectorZeiten);


        listViewZeiten.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.d("ZeitenListeClick", "Position " + position);
            // A swipe over a row deletes that time entry, and a plain tap opens the command dialog
            // for it.
            if (swipeDetectorZeiten.swipeDetected()){
            deleteZeit(position);
            }
            else{
                showCommandDialog(position,"Zeit");
            }
        }
        });



        Spinner spAuftragsStatus = (Spinner) findViewById(R.id.spinnerAuftragsStatus);
        spAuftragsStatus.setOnItemSelectedListener(new SpinnerActivity());

        // The map holds both directions of the status spelling. For example, "teilerledigt" maps
        // to "TeilErledigt" and "TeilErledigt" maps back. Statuses spelled the same both ways map
        // to themselves.
        AuftragsStatusBimap.put("neu","neu");
        AuftragsStatusBimap.put("gesehen","gesehen");
        AuftragsStatusBimap.put("abgelehnt","abgelehnt");
        AuftragsStatusBimap.put("teilerledigt","TeilErledigt");
        AuftragsStatusBimap.put("storniert","storniert");
        AuftragsStatusBimap.put("archiviert","archiviert");
        AuftragsStatusBimap.put("Leistung erbracht","LeistungErbracht");

        // These are the reverse entries for the two statuses whose spellings differ.
        AuftragsStatusBimap.put("TeilErledigt","teilerledigt");
        AuftragsStatusBimap.put("LeistungErbracht","Leistung erbracht");

        BezeichnungenPDF.put("ErfassungsDatum","erteilt am");
        BezeichnungenPDF.put("geplanterTermin","Termin");
        BezeichnungenPDF.put("erteiltDurch","erteilt durch");
        BezeichnungenPDF.put("ArbeitsAuftragsNr","Arbeitsauftragsnr");
        BezeichnungenPDF.put("AuftragsQuelle","erteilt durch");
        BezeichnungenPDF.put("AuftragsStatus","Status");
        BezeichnungenPDF.put("durchzufuehrendeArbeiten","Auszuführende Arbeiten");
        BezeichnungenPDF.put("ausgefuehrteArbeiten","Ausgeführte Arbeiten");

        ServerURLs.put("1","Debug");
        ServerURLs.put("2","Standard");
        ServerURLs.put("4","Entwicklung");
        ServerURLs.put("20","Standard-20");
        ServerURLs.put("22","Entwicklung-22");

        LabelTexte.put("SykaKdNr","Kundennummer");
        LabelTexte.put("GeraeteID","GeräteID");
        LabelTexte.put("MitarbeiterNr","Monteurnummer");
        LabelTexte.put("ErfassungsDatum","erfasst am");
        LabelTexte.put("geplanterTermin","geplanter Termin");
        LabelTexte.put("erteiltDurch","erteilt durch");
        LabelTexte.put("ZeitMonteurNr","Monteur");
        LabelTexte.put("Freitext","Bemerkung");
        LabelTexte.put("ArbeitsAuftragsNr","Arbeitsauftragsnr");
        LabelTexte.put("DatumZeitstempelAufPDF","Datum u. Zeit bei Unterschrift");
        LabelTexte.put("ShowUGLButton","Warenkorb anzeigen");

        LabelTexteKurz.put("SykaKdNr","KundenNr");
        LabelTexteKurz.put("MitarbeiterNr","MonteurNr");
        LabelTexteKurz.put("geplanterTermin","geplant");
        LabelTexteKurz.put("erteiltDurch","erteilt durch");
        LabelTexteKurz.put("ArbeitsAuftragsNr","ArbAuftragsNr");
        LabelTexteKurz.put("ZeitenAufPDFButton","ZeitPDFBtn");
        LabelTexteKurz.put("DatumZeitstempelAufPDF","ZeitUntrschr.");
        LabelTexteKurz.put("ShowUGLButton","Warenkorb");

        final TextView lbKopfdaten = (TextView) findViewById(R.id.textViewKopfdaten);

        lbKopfdaten.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The header click does nothing while no order with an AuftragsGUID is loaded.
                if (Auftrag.get("AuftragsGUID") == null)
                    return;
                editKopfdaten();
            }
        });

        final TextView lbBemerkung= (TextView) findViewById(R.id.textViewBemerkung);
        lbBemerkung.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The remark click likewise does nothing while no order with an AuftragsGUID is
                // loaded.
                if (Auftrag.get("AuftragsGUID") == null)
                    return;
                editFreitext();
            }
        });


        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float desnsity = getResources().getDisplayMetrics().density;

        String s = metrics.toString();
        Log.d("Metrics", s);

        if (DebugMode)
            MyLog("mylog.dat","checking Density" );
        if (getResources().getDisplayMetrics().density > 1.0)
        {
        }


        // This only logs the metrics when the density multiplied by the height in pixels exceeds
        // 500.
        if (desnsity * metrics.heightPixels > 500)
        {
            Log.d("init", s);
        }

        if (DebugMode)
            MyLog("mylog.dat","LoadData" );

        LoadData();

        genSOAPgetWebserviceOnlineUmstellung();

        // Jetzt den Sync Service starten
        MyLog("mylog.dat","onCreate start ArbAufService" );

        Context ctx = getApplicationContext();


        // The service is both started and bound. Starting it keeps it running independently of the
        // binding, and binding delivers mBoundService through mConnection. SykaURL is passed with
        // the value it has at this point.
        arbAufService = new Intent(ctx, ArbAufService.class);
        arbAufService.putExtra("SykaURL", SykaURL);
        ctx.startService(arbAufService);
        ctx.bindService(arbAufService, mConnection, Context.BIND_AUTO_CREATE);

        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

        saveDeviceData();

        // App wurde neu gestartet ...
        // savedInstanceState ist gefüllt
        if (savedInstanceState != null)
        {
            Log.d("onCreate", "try to reload current Auftrag");
            String gaid = savedInstanceState.getString("currentAuftragsGUID");
            // NewAttFilename is restored here whether or not a GUID was saved.
            NewAttFilename = savedInstanceState.getString("currentNewAttFilename");
            if (gaid != null) {
                ladeAuftrag(gaid);
            }
        }

    }

    protected void editFreitext() {
        Log.d("editFreitext", "start");
        EditViewCaller = "Freitext";
        Context ctx = getApplicationContext();
        Intent mIntent = new Intent(ctx,EditView.class);
        StringBuilder EditData = new StringBuilder();
        EditData.append("");
        boolean istMobilAuftrag = isMobileAuftrag;
        String str = "Freitext";
        // A limit of -1 keeps empty trailing fields. A key missing from Auftrag adds an empty
        // field, so the number of tab-separated values always equals the number of keys.
        String keys[] = str.split("\t",-1);
        int kcnt = keys.length;
        for (int i = 0; i < kcnt; i++)
        {
            Log.d("EditFreitext",keys[i]);
            if (Auftrag.get(keys[i]) != null)   {
                EditData.append(Auftrag.get(keys[i]));
            }
            else    {
                EditData.append("");
            }
            if(i < kcnt-1)  {
                EditData.append("\t");
            }
        }
        mIntent.putExtra("EditData",EditData.toString());
        mIntent.putExtra("EditDataKeys","Freitext");
        // EditViewCaller is set to "Freitext" before the EditView starts, with request code 0.
        startActivityForResult(mIntent, 0);
    }



    protected void deletePosition(int itemposition) {
        Positionen.remove(itemposition);
        adapter.notifyDataSetChanged();
        // A deletion is saved immediately, unlike quantity changes, which go through the delayed
        // save. The totals are recomputed afterwards.
        saveAuftrag((String)Auftrag.get("AuftragsGUID"));
        SummenBerechnen();

    }

    protected void modifyPositionQuantity(int itemposition, Boolean inc) {

        float Menge;

        if (inc)    {
            // The stored quantity may use a decimal comma, which Float.parseFloat does not accept.
            // That is why it is turned into a dot first.
            Menge = Float.parseFloat(Positionen.get(itemposition).Menge.replace(",", "."))+1;
        }
        else    {
            Menge = Float.parseFloat(Positionen.get(itemposition).Menge.replace(",","."))-1;
        }

        // A decrement that would go below zero is dropped without any change. For example, "0,5"
        // minus one stays "0,5".
        if (Menge < 0)  return;

        // Example: "2,5" plus one gives 3.5, which "%f" formats as "3,500000" under a German
        // locale. removeTrailingZeros then turns that into "3,5".
        Positionen.get(itemposition).Menge = removeTrailingZeros(String.format("%f", Menge));

        adapter.notifyDataSetChanged();

        // This is a debounce. Every tap cancels the pending save and schedules a new one 2000 ms
        // later, so a burst of taps leads to one save after the last tap.
        lastuiactiontime = System.currentTimeMillis();
        savehandler.removeCallbacks(runsave);
        savehandler.postDelayed(runsave, 2000);


    }




    public void plusPos(View v)   {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,0.5f);
        // The view's tag must hold the row index as an Integer. Any other tag makes the cast or
        // unboxing throw.
        int pos = (Integer) v.getTag();
        modifyPositionQuantity(pos, true);
    }

    public void minusPos(View v)   {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,0.5f);
        v.playSoundEffect(AudioManager.FX_KEY_CLICK);
        int pos = (Integer) v.getTag();
        modifyPositionQuantity(pos, false);
    }



    public void delPos(View v)   {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,0.5f);
        int pos = (Integer) v.getTag();
        deletePosition(pos);
    }

    public void showcmdPos(View v)   {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,0.5f);

        int currentposition = ((Integer) v.getTag()).intValue();
        showCommandDialog(currentposition,"Position");
    }



    // entfernt Nullen am Ende und ein dann am Ende stehendes Dezimalkomma
    public String removeTrailingZeros(String str) {
        if (str == null) {
            return null;
        }
        char[] chars = str.toCharArray();
        int length = chars.length;
        // "length > 1" keeps at least one character, so "0" stays "0" and is never cut to an empty
        // string.
        while (length > 1 && chars[length - 1] == '0') {
            length--;
        }
        // The comma is only removed when it ends up last after the zeros are stripped. For
        // example, "3,000000" becomes "3" and "2,500000" becomes "2,5".
        if (chars[length-1] == ',')
            length--;
        if (length != chars.length) {
            str = str.substring(0, length);
        }
        return str;
    }





    // speichert nur, wenn seit der letzten Bedienung genug Zeit vergangen ist
    public void saveDelayed()  {
        long delta = System.currentTimeMillis() - lastuiactiontime;
        Log.d("saveDelayed", "lastuiactiontime: " +lastuiactiontime + " delta: " + delta);
        // The 1800 ms threshold sits just below the 2000 ms post delay. A runnable that fires on
        // schedule therefore passes, while one that fires soon after another UI action is skipped.
        if (delta > 1800) {
            Toast.makeText(this,"speichern...",Toast.LENGTH_LONG).show();
            saveAuftrag((String)Auftrag.get("AuftragsGUID"));
            SummenBerechnen();
        }
    }


    LinkedHashMap<String,AuftragsListeEintrag> Auftraege = new LinkedHashMap<String,AuftragsListeEintrag>();

    LinkedHashMap<String,ArtikelTyp> Artikel = new LinkedHashMap<String,ArtikelTyp>();

    LinkedHashMap<String,Object> Auftrag = new LinkedHashMap<String,Object>();

    LinkedHashMap<String,MonteurTyp> Monteure = new LinkedHashMap<String,MonteurTyp>();

    LinkedHashMap<String,String> Konfiguration = new LinkedHashMap<String,String>();

    LinkedHashMap<String,TextbausteinTyp> Textbausteine = new LinkedHashMap<String,TextbausteinTyp>();


    LinkedHashMap<String,AdressTyp> Adressen = new LinkedHashMap<String,AdressTyp>();


    LinkedHashMap<String,String> AuftragsStatusBimap = new LinkedHashMap<>();

    LinkedHashMap<String,String> BezeichnungenPDF = new LinkedHashMap<>();
    LinkedHashMap<String,String> ServerURLs = new LinkedHashMap<>();

    LinkedHashMap<String,String> LabelTexte = new LinkedHashMap<>();
    LinkedHashMap<String,String> LabelTexteKurz = new LinkedHashMap<>();


    Document AusstattungDoc;
    NodeList AusstattungNL;
    ArrayList<String> Ausstattung = new ArrayList<String>();
    ArrayList<String> AusstattungSpalten = new ArrayList<String>();

    Document MesswerteDoc;
    NodeList MesswerteNL;
    ArrayList<String> Messwerte = new ArrayList<String>();
    ArrayList<String> MesswerteSpalten = new ArrayList<String>();
    ArrayList<String> MesswerteSpaltenTyp = new ArrayList<String>();

    /**
     * The order defines the choice index: 0 is "bearbeiten" and 1 is "löschen".
     */
    private String[] commandArray = new String[] {
            "bearbeiten",
            "löschen",
    };


    LinkedHashMap<String,ArrayList<AttachmentTyp>> Attachments = new LinkedHashMap<String,ArrayList<AttachmentTyp>>();


    ArrayAdapter<ArtikelTyp> adapter;


    ArrayList<String> ArtikelKeys= new ArrayList<String>();
    ArrayList<String> ArtikelDataTab= new ArrayList<String>();

    ArrayList<String> AuftraegeDataTab = new ArrayList<String>();

    ArrayList<String> AuftragsGUIDS = new ArrayList<String>();

    /**
     * Starts at -1.
     */
    int AuftragsIndex = -1;


    boolean isMobileAuftrag;


    final static String KEY_NAME = "ArtikelNr";
    final static String KEY_COST = "Verkaufspreis";
    final static String KEY_DESC = "KurzText1";

    final static String KEY_ITEM = "Artikel";

    static final int LL = 5;

    boolean processingAufträge = false;

    boolean processingAttachments = false;

    boolean askattsync = true;


    LinkedHashMap<String,Object> ControlData = new LinkedHashMap<String,Object>();

    LinkedHashMap<String,Object> SubviewData = new LinkedHashMap<String,Object>();


    boolean GetWebServiceUpdate = false;


    String SELViewCaller = "";


    /**
     * Starts at -1.
     */
    int editPosition = -1;


    WebService myWebService = null;

    private ArbAufService mBoundService;

    Boolean DebugMode = true;

    Boolean ordneArtikel = false;

    ArrayList<ArtikelTyp> Positionen= new ArrayList<ArtikelTyp>();

    int clickCounter = 0;

    int tmp_delta = 0;

    public class TextbausteinTyp implements Serializable   {
        private static final long serialVersionUID = 12348;
        String Kuerzel;
        String Bezeichnung;
        String Text;

        public TextbausteinTyp(String mKuerzel, String mBezeichnung, String mText) {
            this.Kuerzel = mKuerzel;
            this.Bezeichnung = mBezeichnung;
            this.Text = mText;
        }

        /**
         * Fields are tab-joined in the same order as getKeys() returns them. A tab inside a field
         * would shift the columns.
         */
        public String toTabString() {
            StringBuilder ret = new StringBuilder();
            ret.append(this.Kuerzel);
            ret.append("\t");
            ret.append(this.Bezeichnung);
            ret.append("\t");
            ret.append(this.Text);
            return ret.toString();
        }


        public String getKeys () {
            return "Kuerzel\tBezeichnung\tText";
        }

    }

    public class MonteurTyp implements Serializable   {
        private static final long serialVersionUID = 12347;
        String PersonalNr;
        String MonteurName;

        public MonteurTyp(String mPersonalNr, String mMonteurNachName) {
            this.PersonalNr = mPersonalNr;
            this.MonteurName = mMonteurNachName;
        }

        /**
         * The field order matches getKeys(): PersonalNr, then MonteurName.
         */
        public String toTabString() {
            StringBuilder ret = new StringBuilder();
            ret.append(this.PersonalNr);
            ret.append("\t");
            ret.append(this.MonteurName);
            return ret.toString();
        }

        public LinkedHashMap<String,String> getLinkedHashMap() {
            LinkedHashMap<String,String> ret = new LinkedHashMap<String,String>();
            ret.put("PersonalNr",this.PersonalNr);
            ret.put("MonteurName",this.MonteurName);
            return ret;
        }

        public String getKeys () {
            return "PersonalNr\tMonteurName";
        }

    }

    private static final int TAKE_PICTURE_WITH_CAMERA = 5;

    private KeyListener listener;

    Intent arbAufService;

    String[] Zeiten = new String[] {
            "Anfahrt",
            "Arbeit",
            "Pause"

    };

}
