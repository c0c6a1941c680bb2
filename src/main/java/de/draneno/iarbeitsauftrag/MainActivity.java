/*
 * Runs the main screen of a field work-order app. Configuration, catalog, order list, addresses,
 * fitters and text blocks are read from the app's external files folder, as serialized tab-line
 * lists or as XML. The order on screen lives in Auftrag, Positionen and ZeitenListe, and
 * saveAuftrag renders it into XML, HTML, receipt text and, on request, a PDF. Every SOAP answer
 * returns to processSOAPAnswer, which also steps the batches kept in ControlData "batch",
 * AuftragsGUIDS and a falling AuftragsIndex. Editor and list screens report back through
 * onActivityResult, which branches on caller fields set before each start.
 */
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
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.w3c.dom.Element;
import android.text.format.DateFormat;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Date;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.UUID;
import javax.xml.transform.OutputKeys;
import java.io.InputStream;
import android.util.Base64;
import java.io.BufferedOutputStream;
import java.util.Collections;
import java.util.HashMap;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Patterns;
import android.widget.TableRow;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import java.io.DataInputStream;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import java.lang.reflect.Field;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class MainActivity extends Activity
{
    /**
     * Bit mask read by ckbt: when bit n is set, ckbt(n) is true and the debug logging guarded by
     * it runs. With the value 0 every such check is false, so the extra per-field logging in
     * saveAuftrag stays silent.
     */
    int dbgmsk=0x0000;

    /**
     * Base URL of the order web service. setupInterface builds it from the digits in Konfiguration
     * "Betriebsart", and it stays null until then. FileDownload, SoapCommunication and
     * checkAuftragsListe all prefix it, so none of them may run before LoadData has called
     * setupInterface.
     */
    String SykaURL;
    /**
     * Filled in onCreate from the package manager. Its versionName goes into every SOAP login
     * block, the online-switch request and all User-Agent headers, so those calls depend on the
     * lookup having succeeded.
     */
    PackageInfo packInfo;
    ActivityInfo appInfo;

    /**
     * The single blocking progress dialog. lockInterface replaces it, and unlockInterface,
     * stopbatchActivity, SoapCommunication.onPostExecute and several answer branches dismiss it.
     * Some answer branches call dismiss without a null check, so their requests must be started
     * after a lockInterface call.
     */
    public ProgressDialog myProgressDialog=null;

    /**
     * Names the EditView request that is waiting for its result, such as "Position", "Kopfdaten"
     * or "Konfiguration". onActivityResult picks its branch by this value and resets it to "" at
     * its end, so it must be set before each startActivityForResult to EditView.
     */
    String EditViewCaller = "none";

    String InfoViewCaller = "";

    /**
     * Dirty flags. needSaveA is set by the two text watchers and reset by saveAuftrag to the
     * outcome of its file writes. needSaveAU and needSaveMW mark a changed equipment or readings
     * DOM; onActivityResult then writes that tree to AU_ or MW_<GUID>.xml and clears the flag.
     */
    Boolean needSaveA = false;
    Boolean needSaveAU = false;
    Boolean needSaveMW = false;

    String NewViewCaller = "";

    /**
     * File name of the photo being taken, set by getImageFile before the camera starts.
     * onSaveInstanceState keeps it across a restart because the camera result may arrive in a new
     * instance, where onActivityResult needs it to find the file in the order's folder.
     */
    String NewAttFilename = "";

    /**
     * Binding to ArbAufService. mBoundService stays null until onServiceConnected runs and is set
     * back to null on disconnect; ServerQuest.onPostExecute calls updateNotification on it, so the
     * count display needs the binding to be up.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mBoundService = ((ArbAufService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundService = null;
        }
    };

    DisplayMetrics metrics;

    /**
     * Handler on the main thread for the delayed save. modifyPositionQuantity removes any pending
     * runsave and posts it again, so only the last post of a click burst is still waiting.
     */
    private Handler savehandler = new Handler();

    // Speichert verzögert nach Mengenänderungen
    private Runnable runsave = new Runnable() {
        @Override
        public void run() {
            saveDelayed();
        }
    };

    AudioManager audioManager;

    /**
     * Backing list of adapterZeiten. The adapter holds this same list object, so rows are changed
     * in place here and notifyDataSetChanged must follow each change for the list view to show it.
     */
    ArrayList<ArbeitszeitStruct> ZeitenListe = new ArrayList<>();

    int zeitCounter = 0;

    ArrayAdapter<ArbeitszeitStruct> adapterZeiten;

    /**
     * The current fitter, set by updateMonteurLabel. saveAuftrag takes the Monteur block of the
     * order XML from it, so updateMonteurLabel has to have run before the first save.
     */
    MonteurTyp aktMonteur;

    /**
     * Time in ms of the last quantity click. saveDelayed compares the clock against it, so several
     * quick clicks lead to a single save.
     */
    long lastuiactiontime;

    JCPFunctions myfunctions = new JCPFunctions();


    /**
     * Sets up the screen in a fixed order: views and listeners, lookup tables, then LoadData,
     * which needs the views and sets SykaURL. Only after that are the online-switch request and
     * the service started, since both use SykaURL. A saved instance state finally reloads the
     * order that was open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((AppWithGlobalData) getApplicationContext()).setMyProgrammBasis(this);    // uns allen zugänglich machen


        // Hole die Version
        try {
            // On NameNotFoundException only the stack trace is printed, and appInfo and packInfo
            // stay null; the later uses of packInfo.versionName depend on this lookup.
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
        // The EditText's own key listener is kept here. ladeAuftragmitGUID sets the listener to
        // null to make the to-do text read-only for server orders and puts this one back for
        // orders created on the device.
        listener = editText1.getKeyListener();

        // Any change of the to-do or done text marks the order dirty. waehleAuftrag saves before
        // switching orders only when this flag is set.
        editText1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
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
        // The adapter and the DynamicListView are both handed the same Positionen list object, so
        // the list view and the order data refer to one list.
        adapter = new ArtikelItemAdapter(this, R.id.listView1, Positionen);

        listView.setCheeseList(Positionen);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setClickable(true);


        ListView listViewZeiten = (ListView) findViewById(R.id.listViewZeiten);
        adapterZeiten = new ZeitItemAdapter(this, R.id.listViewZeiten, ZeitenListe);
        listViewZeiten.setAdapter(adapterZeiten);
        listViewZeiten.setClickable(true);

        // The swipe detector is the touch listener, so it sees the gesture before the click
        // arrives. onItemClick then asks it: a swipe deletes the time row at once, a plain tap
        // opens the edit/delete dialog for that row.
        final SwipeDetector swipeDetectorZeiten = new SwipeDetector();
        listViewZeiten.setOnTouchListener(swipeDetectorZeiten);


        listViewZeiten.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.d("ZeitenListeClick", "Position " + position);
            if (swipeDetectorZeiten.swipeDetected()){
            deleteZeit(position);
            }
            else{
                showCommandDialog(position,"Zeit");
            }
        }
        });



        Spinner spAuftragsStatus = (Spinner) findViewById(R.id.spinnerAuftragsStatus);
        // A new SpinnerActivity object serves only as the selection listener; its onItemSelected
        // writes a changed status into the order, its files and the order list.
        spAuftragsStatus.setOnItemSelectedListener(new SpinnerActivity());

        // Maps both ways between spinner texts and stored status codes. "teilerledigt" maps to
        // "TeilErledigt" and back, "Leistung erbracht" to "LeistungErbracht" and back, and the
        // other entries map to themselves. saveAuftrag stores the mapped code, and
        // ladeAuftragmitGUID maps a code back to find the spinner row.
        AuftragsStatusBimap.put("neu","neu");
        AuftragsStatusBimap.put("gesehen","gesehen");
        AuftragsStatusBimap.put("abgelehnt","abgelehnt");
        AuftragsStatusBimap.put("teilerledigt","TeilErledigt");
        AuftragsStatusBimap.put("storniert","storniert");
        AuftragsStatusBimap.put("archiviert","archiviert");
        AuftragsStatusBimap.put("Leistung erbracht","LeistungErbracht");

        AuftragsStatusBimap.put("TeilErledigt","teilerledigt");
        AuftragsStatusBimap.put("LeistungErbracht","Leistung erbracht");

        // Labels placed before values in the PDF texts built by saveAuftrag. A key missing here is
        // used itself as the label, e.g. "Freitext: ...". Two keys share the label "erteilt
        // durch".
        BezeichnungenPDF.put("ErfassungsDatum","erteilt am");
        BezeichnungenPDF.put("geplanterTermin","Termin");
        BezeichnungenPDF.put("erteiltDurch","erteilt durch");
        BezeichnungenPDF.put("ArbeitsAuftragsNr","Arbeitsauftragsnr");
        BezeichnungenPDF.put("AuftragsQuelle","erteilt durch");
        BezeichnungenPDF.put("AuftragsStatus","Status");
        BezeichnungenPDF.put("durchzufuehrendeArbeiten","Auszuführende Arbeiten");
        BezeichnungenPDF.put("ausgefuehrteArbeiten","Ausgeführte Arbeiten");

        // Names for server numbers, keyed by digit strings of the kind setupInterface takes out of
        // Betriebsart, e.g. "20" for "Standard-20".
        ServerURLs.put("1","Debug");
        ServerURLs.put("2","Standard");
        ServerURLs.put("4","Entwicklung");
        ServerURLs.put("20","Standard-20");
        ServerURLs.put("22","Entwicklung-22");

        // Display labels for configuration and order keys; LabelTexteKurz holds shorter forms of
        // some of them.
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

        // The header and remark labels open their editors only when an order is loaded, because
        // both editors read their values from Auftrag.
        lbKopfdaten.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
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
                if (Auftrag.get("AuftragsGUID") == null)
                    return;
                editFreitext();
            }
        });


        // Screen metrics are kept for checkTableheights, saveDeviceData and the text width used by
        // saveAuftrag, which is half the screen width in pixels.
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


        // Only logs the metrics when density times pixel height is above 500; no layout is changed
        // here.
        if (desnsity * metrics.heightPixels > 500)
        {
            Log.d("init", s);
        }

        if (DebugMode)
            MyLog("mylog.dat","LoadData" );

        // Must come before the service start below: LoadData runs setupInterface, which builds
        // SykaURL, and the service intent carries SykaURL as an extra.
        LoadData();

        // Asks the management service whether this customer's server number has moved.
        // GetWebServiceUpdate stays true until processSOAPAnswer handles the answer, and
        // AuftragsListeCheckTask skips its check while it is true.
        genSOAPgetWebserviceOnlineUmstellung();

        // Jetzt den Sync Service starten
        MyLog("mylog.dat","onCreate start ArbAufService" );

        Context ctx = getApplicationContext();


        // The service is both started and bound. The started service keeps running after this
        // activity is gone, while the binding gives ServerQuest the mBoundService it uses for
        // notifications.
        arbAufService = new Intent(ctx, ArbAufService.class);
        arbAufService.putExtra("SykaURL", SykaURL);
        ctx.startService(arbAufService);
        ctx.bindService(arbAufService, mConnection, Context.BIND_AUTO_CREATE);

        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

        // Writes build, screen and package data to myDeviceData.dat; it uses metrics and packInfo,
        // which are both set above.
        saveDeviceData();

        // App wurde neu gestartet ...
        // savedInstanceState ist gefüllt
        if (savedInstanceState != null)
        {
            Log.d("onCreate", "try to reload current Auftrag");
            // After a restart the order that was open is loaded again by its GUID. NewAttFilename
            // is restored first so a camera result that arrives after the restart can still find
            // its file.
            String gaid = savedInstanceState.getString("currentAuftragsGUID");
            NewAttFilename = savedInstanceState.getString("currentNewAttFilename");
            if (gaid != null) {
                ladeAuftrag(gaid);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The binding of onCreate ends with this activity; the started service keeps running.
        getApplicationContext().unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Opens EditView on the single key Freitext. The loop handles any tab-separated key list,
     * writing "" for missing values, so the number of values always matches the number of keys.
     */
    protected void editFreitext() {
        Log.d("editFreitext", "start");
        EditViewCaller = "Freitext";
        Context ctx = getApplicationContext();
        Intent mIntent = new Intent(ctx,EditView.class);
        StringBuilder EditData = new StringBuilder();
        EditData.append("");
        String keys[] = "Freitext".split("\t",-1);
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
        startActivityForResult(mIntent, 0);
    }



    /**
     * Removes one line item, then saves the order files and recomputes the totals; itemposition is
     * the row index that ArtikelItemAdapter stored in the view tag.
     */
    protected void deletePosition(int itemposition) {
        Positionen.remove(itemposition);
        adapter.notifyDataSetChanged();
        saveAuftrag((String)Auftrag.get("AuftragsGUID"));
        SummenBerechnen();

    }

    /**
     * Changes a quantity by one. Quantities may be stored with a comma or a dot, so the comma is
     * replaced before parsing. A step below zero is ignored: 0 − 1 gives −1 and the method returns
     * with nothing changed.
     */
    protected void modifyPositionQuantity(int itemposition, Boolean inc) {

        float Menge;

        if (inc)    {
            Menge = Float.parseFloat(Positionen.get(itemposition).Menge.replace(",", "."))+1;
        }
        else    {
            Menge = Float.parseFloat(Positionen.get(itemposition).Menge.replace(",","."))-1;
        }

        if (Menge < 0)  return;

        // String.format("%f") writes six decimals in the device locale, e.g. 1.5 becomes
        // "1.500000" or "1,500000"; removeTrailingZeros shortens that to "1.5" or "1,5".
        Positionen.get(itemposition).Menge = removeTrailingZeros(String.format("%f", Menge));

        adapter.notifyDataSetChanged();

        // Each click restarts a 2000 ms timer. When it fires, saveDelayed saves only if more than
        // 1800 ms have passed since the last click, so a burst of clicks ends in one save instead
        // of one per click.
        lastuiactiontime = System.currentTimeMillis();
        savehandler.removeCallbacks(runsave);
        savehandler.postDelayed(runsave, 2000);


    }




    /**
     * Click handler named in the row layout. The ImageButton's tag, set in
     * ArtikelItemAdapter.getView, holds the row position.
     */
    public void plusPos(View v)   {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,0.5f);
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

    /**
     * Opens the edit/delete dialog for the row whose position is stored in the clicked view's tag.
     */
    public void showcmdPos(View v)   {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK,0.5f);

        int currentposition = ((Integer) v.getTag()).intValue();
        showCommandDialog(currentposition,"Position");
    }



    // entfernt Nullen am Ende und ein dann am Ende stehendes Dezimalkomma oder Dezimalpunkt
    public String removeTrailingZeros(String str) {
        if (str == null) {
            return null;
        }
        char[] chars = str.toCharArray();
        int length = chars.length;
        // length > 1 keeps at least one character, so "0" stays "0". For "0.000000" the loop stops
        // at the dot, and the dot is then removed, giving "0".
        while (length > 1 && chars[length - 1] == '0') {
            length--;
        }
        // The comma or dot is only removed when it ends up last after the zeros are stripped. For
        // example, "3,000000" becomes "3" and "2,500000" becomes "2,5".
        if (chars[length-1] == ',' || chars[length-1] == '.')
            length--;
        if (length != chars.length) {
            str = str.substring(0, length);
        }
        return str;
    }





    // speichert nur, wenn seit der letzten Bedienung genug Zeit vergangen ist
    public void saveDelayed()  {
        // Runs on the handler 2 s after the last click was posted. If a newer click came in
        // between, lastuiactiontime is newer and delta is at most 1800, so this run does nothing
        // and the run posted by the newer click saves.
        long delta = System.currentTimeMillis() - lastuiactiontime;
        Log.d("saveDelayed", "lastuiactiontime: " +lastuiactiontime + " delta: " + delta);
        if (delta > 1800) {
            Toast.makeText(this,"speichern...",Toast.LENGTH_LONG).show();
            saveAuftrag((String)Auftrag.get("AuftragsGUID"));
            SummenBerechnen();
        }
    }


    /**
     * Order list keyed by AuftragsGUID, kept in insertion order; sortAuftraege rebuilds it ordered
     * by planned date. saveAuftraegeObjekt persists it as tab lines in AuftraegeDataTab.txt.
     */
    LinkedHashMap<String,AuftragsListeEintrag> Auftraege = new LinkedHashMap<String,AuftragsListeEintrag>();

    /**
     * Article catalog keyed by ArtikelNr. Selected articles are copied from here into Positionen,
     * so editing a position never changes the catalog.
     */
    LinkedHashMap<String,ArtikelTyp> Artikel = new LinkedHashMap<String,ArtikelTyp>();

    /**
     * The order on screen. Values are mostly Strings keyed by their XML tag name, plus AdressTyp
     * objects under AdrBaustelle and AdrRechnung. An empty map means no order is loaded, which
     * many handlers test through AuftragsGUID.
     */
    LinkedHashMap<String,Object> Auftrag = new LinkedHashMap<String,Object>();

    /**
     * Fitters keyed by PersonalNr; names for time rows and the fitter label are looked up here.
     */
    LinkedHashMap<String,MonteurTyp> Monteure = new LinkedHashMap<String,MonteurTyp>();

    /**
     * All settings as strings, saved as "key\tvalue" lines. Much code calls equals directly on
     * values such as PreiseZeigen, so LoadData fills defaults before anything reads them.
     */
    LinkedHashMap<String,String> Konfiguration = new LinkedHashMap<String,String>();

    /**
     * Text blocks keyed by Kuerzel; the list screen returns a Kuerzel, and its Text is appended to
     * the done text.
     */
    LinkedHashMap<String,TextbausteinTyp> Textbausteine = new LinkedHashMap<String,TextbausteinTyp>();


    /**
     * Customer addresses keyed by AdressNr; a chosen address object is put into Auftrag itself.
     */
    LinkedHashMap<String,AdressTyp> Adressen = new LinkedHashMap<String,AdressTyp>();


    LinkedHashMap<String,String> AuftragsStatusBimap = new LinkedHashMap<>();

    LinkedHashMap<String,String> BezeichnungenPDF = new LinkedHashMap<>();
    LinkedHashMap<String,String> ServerURLs = new LinkedHashMap<>();

    LinkedHashMap<String,String> LabelTexte = new LinkedHashMap<>();
    LinkedHashMap<String,String> LabelTexteKurz = new LinkedHashMap<>();


    /**
     * DOM and node list of the equipment table. updateXMLNL, addRow and deleteRow change this DOM,
     * and its first node is what gets written to AU_<GUID>.xml. Ausstattung holds the column
     * titles followed by all cell values row after row, and AusstattungSpalten holds the column
     * widths.
     */
    Document AusstattungDoc;
    NodeList AusstattungNL;
    ArrayList<String> Ausstattung = new ArrayList<String>();
    ArrayList<String> AusstattungSpalten = new ArrayList<String>();

    /**
     * The same layout for readings. Messwerte holds titles then values row by row,
     * MesswerteSpalten one entry per column and MesswerteSpaltenTyp the column types, so an index
     * divided by the column count gives row and column.
     */
    Document MesswerteDoc;
    NodeList MesswerteNL;
    ArrayList<String> Messwerte = new ArrayList<String>();
    ArrayList<String> MesswerteSpalten = new ArrayList<String>();
    ArrayList<String> MesswerteSpaltenTyp = new ArrayList<String>();

    /**
     * Dialog items. showCommandDialog switches on the chosen index, 0 to edit and 1 to delete, so
     * the order of these entries matters.
     */
    private String[] commandArray = new String[] {
            "bearbeiten",
            "löschen",
    };


    /**
     * Attachments per order GUID. The UGL list requests and waehleUGL use one fixed GUID as their
     * key. saveAttachmentsListe writes the whole map to Attachments.xml.
     */
    LinkedHashMap<String,ArrayList<AttachmentTyp>> Attachments = new LinkedHashMap<String,ArrayList<AttachmentTyp>>();


    ArrayAdapter<ArtikelTyp> adapter;


    /**
     * Tab-line form of the catalog. ArtikelDataTab is what saveArtikelObjekt serializes and
     * loadArtikel reads back.
     */
    ArrayList<String> ArtikelKeys= new ArrayList<String>();
    ArrayList<String> ArtikelDataTab= new ArrayList<String>();

    ArrayList<String> AuftraegeDataTab = new ArrayList<String>();

    /**
     * Work list of the running batch. It holds order GUIDs, or attachment GUIDs during
     * holeAttachments, and is worked from the last index down to 0.
     */
    ArrayList<String> AuftragsGUIDS = new ArrayList<String>();

    /**
     * Index of the current batch item in AuftragsGUIDS; -1 when no item is current.
     */
    int AuftragsIndex = -1;


    /**
     * True for orders created on the device. It decides whether the to-do text is editable and
     * which header fields the editor offers.
     */
    boolean isMobileAuftrag;


    final static String KEY_NAME = "ArtikelNr";
    final static String KEY_COST = "Verkaufspreis";
    final static String KEY_DESC = "KurzText1";

    final static String KEY_ITEM = "Artikel";

    static final int LL = 5;

    /**
     * True while the order-list batch runs. processSOAPAnswer then goes on with the batch instead
     * of returning to the single-order view, and SoapCommunication leaves the dialog open.
     */
    boolean processingAufträge = false;

    /**
     * True while the attachment batch runs; with it set, processSOAPAnswer goes on to the next
     * batch step.
     */
    boolean processingAttachments = false;

    /**
     * When true, finishBatch asks before syncing attachments. syncAuftrAndAtt(true) clears it, so
     * finishBatch uploads at once and sets the flag back to true.
     */
    boolean askattsync = true;


    /**
     * Carries values between a request and its answer or the following list screen: "batch" (name
     * of the running batch), "UGLWarenkorbGUID" and "UGLWarenkorbXML".
     */
    LinkedHashMap<String,Object> ControlData = new LinkedHashMap<String,Object>();

    LinkedHashMap<String,Object> SubviewData = new LinkedHashMap<String,Object>();


    /**
     * True from the online-switch request until its answer is handled; AuftragsListeCheckTask
     * skips its check meanwhile.
     */
    boolean GetWebServiceUpdate = false;


    /**
     * Names the SelListView request that is waiting for its result; each branch of
     * onActivityResult clears it before acting.
     */
    String SELViewCaller = "";


    /**
     * Row being edited in EditView, or -1. onActivityResult uses it to replace that row and resets
     * it at its end.
     */
    int editPosition = -1;


    /**
     * The WebService screen, registered through setWebservice. doNextBatchJob uses its dialog and
     * its finish method, so the attachment batch needs it registered.
     */
    WebService myWebService = null;

    private ArbAufService mBoundService;

    /**
     * Set to true here, so every MyLog call guarded by it writes to mylog.dat.
     */
    Boolean DebugMode = true;

    /**
     * True while reorder mode is on; the adapter then makes the article text rows non-clickable.
     */
    Boolean ordneArtikel = false;

    ArrayList<ArtikelTyp> Positionen= new ArrayList<ArtikelTyp>();

    int clickCounter = 0;

    int tmp_delta = 0;

    /**
     * Text block with short code, title and text. Textbausteine keys it by Kuerzel, and the chosen
     * block's Text is appended to the done text.
     */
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
         * Fields joined by tabs in the order that getKeys names them.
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

    /**
     * Fitter with personnel number and name. getLinkedHashMap supplies the tag names saveAuftrag
     * fills in TemplateMonteur.xml.
     */
    public class MonteurTyp implements Serializable   {
        private static final long serialVersionUID = 12347;
        String PersonalNr;
        String MonteurName;

        public MonteurTyp(String mPersonalNr, String mMonteurNachName) {
            this.PersonalNr = mPersonalNr;
            this.MonteurName = mMonteurNachName;
        }

        public String toTabString() {
            StringBuilder ret = new StringBuilder();
            ret.append(this.PersonalNr);
            ret.append("\t");
            ret.append(this.MonteurName);
            return ret.toString();
        }

        /**
         * Keys match the tags in TemplateMonteur.xml; saveAuftrag writes each value after the
         * opening tag of the same name.
         */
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


    /**
     * Checks for new orders off the main thread. A run is skipped while the online switch is still
     * pending, so the check does not go to a server that may be about to change.
     */
    private class AuftragsListeCheckTask extends AsyncTask<Void, Void, Void>  {

        @Override
        protected void onPreExecute(){

        }
        @Override
        protected Void doInBackground(Void... params)
        {
            // The update flag is set by genSOAPgetWebserviceOnlineUmstellung and cleared when its
            // answer is handled.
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


    /**
     * Applies Konfiguration to the screen and builds SykaURL. It calls equals on
     * RechnungsAdresseZeigen, ZeitenAufPDFButton and ShowUGLButton, so those keys must be present,
     * as LoadData ensures.
     */
    private void setupInterface()  {
        findViewById(R.id.imageButtonUGLAuswahl).setVisibility(ImageButton.VISIBLE);

        if (DebugMode) { MyLog("mylog.dat", "setupInterface"); }

        //suche Zahlen aus Betriebsart
        String Betriebsart = Konfiguration.get("Betriebsart").toString();
        // Keeps only digits and dots, e.g. "Standard-20" becomes "20", which is then used both for
        // the host and for the path.
        Betriebsart = Betriebsart.replaceAll("[^\\d.]", "");
        SykaURL = "https://web" + Betriebsart + ".service.example/App" + Betriebsart + "/";
        if (DebugMode) { MyLog("mylog.dat", "Using SykaURL: " + SykaURL); }

        TextView tv = (TextView) findViewById(R.id.textView3);
        Button button2 = (Button) findViewById(R.id.buttonCopyAdresse);
        ImageButton imageButtonRechnAdrLupe = (ImageButton) findViewById(R.id.imageButtonRechnAdrLupe);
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
        // Leaving reorder mode here keeps the button text and the flag in step with each other.
        Button btn = (Button) findViewById(R.id.buttonOrdneArtikel);
        if (ordneArtikel == true)   {
            btn.setText("Ordnen");
            ordneArtikel = false;
        }



    }




    /**
     * Matches the menu item by its title text, not by its id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {

        Log.d("Menue",String.valueOf(item.getItemId()));
        if (item.getTitle().equals("Einstellungen"))   {
            editKonfiguration();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads everything in this order: defaults, saved configuration, interface and URL, WSDL
     * check, templates, logo, catalog, orders, addresses, fitters, text blocks, attachments. Each
     * later step relies on SykaURL or on configuration values set by the earlier ones.
     */
    public void LoadData() {
        Log.d("LoadData", "Load all data");
        if (DebugMode) { MyLog("mylog.dat", "Load all data"); }
        Log.d("LoadData", "Load default configuration");
        if (DebugMode) { MyLog("mylog.dat", "Load default configuration"); }
        // Defaults, for a first start without a configuration file.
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

        // When the file reads without error, loadKonfiguration clears the map and replaces these
        // defaults with the file content.
        loadKonfiguration();

        boolean makesave = false;
        // Keys that an older file may lack get a default and trigger one save, so the next start
        // finds them in the file.
        if (Konfiguration.get( "Betatest") == null) {   Konfiguration.put("Betatest","false");    makesave = true; }
        if (Konfiguration.get( "SendeFunktion") == null) {  Konfiguration.put("SendeFunktion","SendeAuftrag2");   makesave = true; }
        if (Konfiguration.get( "ZeitenAufPDFButton") == null) {  Konfiguration.put("ZeitenAufPDFButton","false");   makesave = true; }
        if (Konfiguration.get( "DatumZeitstempelAufPDF") == null) {  Konfiguration.put("DatumZeitstempelAufPDF","false");   makesave = true; }
        if (Konfiguration.get( "MesswerteAufPDF") == null) {  Konfiguration.put("MesswerteAufPDF","false");   makesave = true; }
        if (Konfiguration.get( "ShowUGLButton") == null) {  Konfiguration.put("ShowUGLButton","false");  makesave = true; }


        if (makesave == true){ saveKonfiguration(); }

        setupInterface();


        // Fetches the WSDL; FileDownload sets SendeFunktion according to whether the server lists
        // SendeAuftrag2.
        checkWSDL();

        loadTemplates("");

        // The logo is requested only while Logo.png is missing and the device is online.
        File file = new File(getExternalFilesDir(null), "Logo.png");
        if (!file.exists())   {
            if (isNetworkOnline(true)== true)   {
                genSOAPLogoLaden();
            }
        }

        Log.d("LoadData", "Load Artikel");
        if (DebugMode) { MyLog("mylog.dat", "Load Artikel"); }
        // The catalog is read only if Artikel.xml exists. loadArtikel prefers the serialized
        // ArtikelDataTab.txt and parses the XML only when that file cannot be read.
        if (new File(getExternalFilesDir(null), "Artikel.xml").exists())   {
            loadArtikel();}

        Log.d("LoadData", "Load Aufträge");
        if (DebugMode) { MyLog("mylog.dat", "Load Aufträge"); }
        loadAuftraege();

        //Adressen optional
        Log.d("LoadData", "Load Adressen");
        if (new File(getExternalFilesDir(null), "Adressen.xml").exists())   {loadAdressen();}

        Log.d("LoadData", "Load Monteure");

        // Without Monteure.xml a single fitter "2" is created, matching the default MitarbeiterNr,
        // so updateMonteurLabel finds a name.
        if (new File(getExternalFilesDir(null), "Monteure.xml").exists()) {   loadMonteure();  }
        else {

            MonteurTyp monteur = new MonteurTyp("2","Konfigurationsmonteur");
            Monteure.put("2", monteur);
        }

        Log.d("LoadData", "Load Textbausteine");
        if (new File(getExternalFilesDir(null), "Textbausteine.xml").exists())   {
            loadTextbausteineFromXML();       }


        // Must follow the fitter load, since it looks up the configured MitarbeiterNr in Monteure.
        updateMonteurLabel();
        loadAttachmentListe();


    }


    /**
     * With "" the map is cleared and reloaded from Attachments.xml; with server XML the new items
     * are merged into it. Items are grouped by order GUID and kept apart by AttachmentGUID. The
     * file is rewritten only when server input added something, since local input already came
     * from that file.
     */
    private void parseAttachmentListe(String xml) {
        boolean needsave = false;
        //wenn leer komme nicht vom webservice sondern wurde lokal geladen
        if (xml.equals("")) {
            Attachments.clear();
            JCPFunctions JcpFunc = new JCPFunctions();
            xml = JcpFunc.LoadExtTextFile("Attachments.xml", MainActivity.this);
            needsave = false;
        } else {
            needsave = true;
        }


        // verifycleanXML only checks the first characters; a damaged file is reported and the map
        // stays as it is.
        if (verifycleanXML(xml)) {

            Log.d("load Attachments", "begin XMLParser");
            Log.d("load Attachments", "XML: " + xml);
            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(xml);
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
                    // Some answers name the kind AttachmentTyp instead of AttachmentArt, so that
                    // tag is the fallback.
                    if (xAttachmentArt.equals("")) {
                        xAttachmentArt = parser.getValue(element, "AttachmentTyp");
                    }
                    String xBezeichnung = parser.getValue(element, "Bezeichnung");
                    String xAttachmentGUID = parser.getValue(element, "AttachmentGUID");
                    String xAuftragsGUID = parser.getValue(element, "AuftragsGUID");
                    String xStatus = parser.getValue(element, "Status");
                    String xDatum = parser.getValue(element, "Datum");
                    // Items without a status get "download", which is the status holeAttachments
                    // queues for fetching.
                    if (xStatus.equals("")) {
                        xStatus = "download";
                    }


                    // UGL items are kept only when their file name starts with "B"; subSequence(0,
                    // 1) needs a file name of at least one character.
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
                        // The first item of an order creates its list. Later items are compared by
                        // AttachmentGUID, so a server list sent twice adds nothing twice.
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
            // Only server input that really added items is written back; a purely local reload
            // leaves the file alone.
            if (needsave && addiert) {  saveAttachmentsListe(); }

        } else {
            WarnMessage("AttachmentDatei beschädigt");
        }

    }

    /**
     * Loads the file when called with ""; waehleUGL then builds the choice list from the
     * Attachments map, which processSOAPAnswer filled with parseAttachmentListe just before.
     */
    private void parseUGLAttachmentListe(String xml) {
        if (xml.equals("")) {
            JCPFunctions JcpFunc = new JCPFunctions();
            xml = JcpFunc.LoadExtTextFile("UGLAttachmentListe.xml", MainActivity.this);
        }
        waehleUGL();
    }

    /**
     * Shows the configured fitter's name and sets aktMonteur, which saveAuftrag needs.
     */
    private void  updateMonteurLabel(){
        if (DebugMode) { MyLog("mylog.dat", "updateMonteurLabel"); }
        TextView monteurt = (TextView) findViewById(R.id.textMonteur);
        if (Monteure.get(Konfiguration.get("MitarbeiterNr")) != null) {
            monteurt.setText(Monteure.get(Konfiguration.get("MitarbeiterNr")).MonteurName);
            aktMonteur = Monteure.get(Konfiguration.get("MitarbeiterNr"));
        } else {
            WarnMessage("Bitte Monteure aus dem Webservice laden.");
            // For an unknown number a MonteurTyp with the number as both number and name is used,
            // so aktMonteur is never left unset.
            MonteurTyp kmonteur = new MonteurTyp(Konfiguration.get("MitarbeiterNr"),Konfiguration.get("MitarbeiterNr"));
            aktMonteur = kmonteur;
        }
    }



    /**
     * Downloads templates that are missing, or all of them when modus is "update"; offline it does
     * nothing. saveAuftrag reads these files, so a first start needs the network.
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

        ArrayList<String> downloadweb = new ArrayList<String>();

        //nur holen wenn notwendig
        for (int i = 0; i < templates.length; i++) {
            File file = new File(getExternalFilesDir(null), templates[i]);
            // A file already present is skipped unless modus is "update".
            if (!file.exists() || modus.equals("update"))   {
                downloadweb.add(templates[i]);
            }
        }

        if (downloadweb.size() > 0) {
            // One FileDownload task receives all names and fetches them one after another on its
            // worker thread.
            new FileDownload().execute(downloadweb.toArray(new String[downloadweb.size()]));

        }
    }




    /**
     * "?wsdl=0" is the marker FileDownload turns into the WSDL request and writes as
     * iPadAbgleich.wsdl.
     */
    public void checkWSDL()  {
        new FileDownload().execute( new String[] {"?wsdl=0"});
    }






    /**
     * Reads the ArrayList of "key\tvalue" strings written by saveKonfiguration. resolveClass
     * accepts only ArrayList and String, so a file holding any other class fails with
     * InvalidClassException and the current map stays untouched.
     */
    public void loadKonfiguration() {
        Log.d("loadKonfiguration", "Lade Konfiguration");
        if (DebugMode) { MyLog("mylog.dat", "Lade Konfiguration"); }
        boolean success = true;
        ArrayList<String> KonfigurationDataTab = new ArrayList<String>();
        try (FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(null), "KonfigurationDataTab.txt"))) {
            BufferedInputStream bis = new BufferedInputStream(fis);
            // The class check runs for every class in the stream, including the list's own class.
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


        // Only a complete read replaces the map. Zusatztext gets "" first so the key exists even
        // if the file lacks it; a line from the file then overwrites it.
        if (success == true) {
            Konfiguration.clear();
            Konfiguration.put("Zusatztext","");
            if (KonfigurationDataTab.size() > 0) {
                for (int i = 0; i < KonfigurationDataTab.size(); i++) {
                    String dataline = KonfigurationDataTab.get(i);
                    String spalten[] = dataline.split("\t", -1);
                    // split with -1 keeps an empty value, e.g. "Zusatztext\t" gives ["Zusatztext",
                    // ""]. A line without a tab has no spalten[1] and throws.
                    Konfiguration.put(spalten[0], spalten[1]);
                }
            }

        }
    }

    /**
     * Schedules the order check every StatusTimerMinuten minutes, starting at once. The Timer
     * thread posts to a main-thread handler because the AsyncTask must be started from there. With
     * "15" the period is 60000 × 15 = 900000 ms.
     */
    public void aktiviereHintergrundDienste() {
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // Errors while starting the check are swallowed, so the timer keeps running.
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
        // A non-numeric StatusTimerMinuten throws NumberFormatException here, before anything is
        // scheduled.
        timer.schedule(doAsynchronousTask, 0, 60000*(Long.parseLong(Konfiguration.get("StatusTimerMinuten"))));
    }

    /**
     * Copies mail settings and company address from the first iPadConfig node, then the device
     * settings from the Geraet node whose GeraeteID equals ours, and saves. Without
     * Konfiguration.xml nothing changes.
     */
    public void loadKonfigurationFromXML() {

        File file = new File(getExternalFilesDir(null), "Konfiguration.xml");
        if (!file.exists())   {
            return;
        }


        JCPFunctions JcpFunc = new JCPFunctions();
        String DokumentDaten = JcpFunc.LoadExtTextFile("Konfiguration.xml", MainActivity.this);
        Log.d("loadKonfiguration", DokumentDaten);

        XMLParser parser = new XMLParser();
        if (DokumentDaten != null) {
            Document doc = parser.getDomElement(DokumentDaten);

            // Each value is XML-unescaped before it is stored, e.g. "&amp;" becomes "&".
            String[] param = {"eMailAnKundeSenden", "eMailText", "eMailBetreff", "eMailCC"};
            NodeList iPadConfig = doc.getElementsByTagName("iPadConfig");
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

            // Only the Geraet entry for this device's GeraeteID is applied; entries for other
            // devices are only logged.
            NodeList GeraetList = doc.getElementsByTagName("Geraet");
            for (int i = 0; i < GeraetList.getLength(); i++) {
                Element element = (Element) GeraetList.item(i);

                Log.d("loadKonf. select config", parser.getValue(element, "GeraeteID"));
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

        saveKonfiguration();

    }

    /**
     * Serializes the map as an ArrayList of "key\tvalue" lines, the format loadKonfiguration
     * reads. Keys and values must not contain tabs, because loadKonfiguration splits every line on
     * them.
     */
    private void saveKonfiguration()  {

        ArrayList<String> KonfigurationDataTab = new ArrayList<String>();


        // LinkedHashMap iteration keeps the insertion order, so the file lists keys in the same
        // order each time.
        for (Map.Entry<String, String> entry : Konfiguration.entrySet()) {
            String konfzeile = entry.getKey() + "\t" + entry.getValue();
            KonfigurationDataTab.add(konfzeile);
        }

        ObjectOutputStream output = null;
        try (FileOutputStream fos = new FileOutputStream(new File(getExternalFilesDir(null), "KonfigurationDataTab.txt"))) {
            Log.d("saveKonfigurationObjekt", getExternalFilesDir(null)+ "/KonfigurationDataTab.txt");

            output = new ObjectOutputStream(fos);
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

    /**
     * Builds the screen and Auftrag from order XML. The name "TemplateNeuerAuftrag.xml" creates a
     * new device order with a fresh GUID, list entry and running number. Otherwise S_<GUID>.xml,
     * the saved working copy, is read if present, else <GUID>.xml as downloaded. Lines, times,
     * addresses, equipment and readings follow, and one save at the end makes sure S_ exists.
     */
    public void ladeAuftragmitGUID(String AuftragsGUID) {
        Log.d("Lade Auftrag mit GUID", AuftragsGUID);
        JCPFunctions PD = new JCPFunctions();
        Boolean neuerAuftrag = false;
        String xml = null;
        // Only this template name creates a new order; every other value is treated as the GUID of
        // an existing one.
        if (AuftragsGUID.equals("TemplateNeuerAuftrag.xml")) {
            isMobileAuftrag = true;
            Log.d("ladeAuftragmitGUID", "lade leeres Template");
            xml = PD.LoadExtTextFile(AuftragsGUID, this);
            Date now = new Date();
            final String format1 = "yyyy-MM-ddTkk:mm:ss";
            // Format now in the desired time representation
            final String humanDateTime = (String) DateFormat.format(format1, now);
            final String ErfassungsDatum = (String) DateFormat.format(format1, now);
            final String geplanterTermin = (String) DateFormat.format(format1, now);
            // A new random GUID; AuftragsGUID is switched to it below, so all later lookups use
            // the new order.
            String NewGUID = stringWithUUID();
            // from here on the new order is addressed by its generated GUID
            AuftragsGUID = NewGUID;
            String lfdNr = Konfiguration.get("lfdNrManAuftrag");
            String GeraeteID = Konfiguration.get("GeraeteID");
            // Zero-pads the device number to two and the running number to three digits, e.g.
            // GeraeteID "3" and lfdNr "7" give "M-03-007".
            String mobilFA = "M-" + ("00" + GeraeteID).substring(GeraeteID.length()) + "-" + ("000" + lfdNr).substring(lfdNr.length());
            // Fourteen fields in the order AuftragsListeEintrag reads them, with "neu" as status
            // and the mobile number in the VorgangsNr position.
            final String[] neuDaten = new String[]{
                    NewGUID, humanDateTime, mobilFA, "Bezeichnung", geplanterTermin, ErfassungsDatum, "neu", "android", "Suchname", "Strasse", "Ort", "", "", "xmlGUID"};
            AuftragsListeEintrag neuerEintrag = new AuftragsListeEintrag(neuDaten);

            Auftraege.put(NewGUID, neuerEintrag);
            Auftrag.put("AuftragsGUID", NewGUID);
            Auftrag.put("geplanterTermin", geplanterTermin);
            Auftrag.put("ErfassungsDatum", ErfassungsDatum);
            Auftrag.put("mobilAngelegt", "true");
            saveAuftraegeObjekt();
            // The running number is raised and saved at once, so the next new order gets the next
            // number even if this one is never saved.
            int fzk = Integer.parseInt(Konfiguration.get("lfdNrManAuftrag"));
            fzk++;
            Konfiguration.put("lfdNrManAuftrag", String.valueOf(fzk));
            saveKonfiguration();
            neuerAuftrag = true;
        } else {
            // A copy in backup means the order was already sent, so it is deleted instead of
            // opened.
            String FilePath = getExternalFilesDir(null) + "/backup/F_" + AuftragsGUID + ".xml";
            File file = new File(FilePath);
            if (file.exists()) {
                WarnMessage("Abgeschlossener Auftrag wird entfernt");
                deleteAuftrag(AuftragsGUID);
                return;
            }
            // The S_ working copy wins over the downloaded file, so local changes survive a
            // reload.
            FilePath = getExternalFilesDir(null) + "/S_" + AuftragsGUID + ".xml";
            file = new File(FilePath);
            if (file.exists()) {
                // The S_ text is wrapped in an Auftragscontainer element, so the result starts
                // with "<Auft", which verifycleanXML accepts.
                xml = "<Auftragscontainer>" + PD.LoadExtTextFile("S_" + AuftragsGUID + ".xml", this) + "</Auftragscontainer>"; // Auftrag Anker
            }
            else xml = PD.LoadExtTextFile(AuftragsGUID + ".xml", this);
        }
        // Stops with a warning when the text does not start as expected; a null text throws inside
        // verifycleanXML.
        if (!verifycleanXML(xml)) {
            WarnMessage("Auftrags-xml beschädigt");
            return;
        }
        XMLParser parser = new XMLParser();
        if (xml != null) {
            TextView textViewKopfdaten = (TextView) findViewById(R.id.textViewKopfdaten);
            EditText textTodo = (EditText) findViewById(R.id.textTodo);
            TextView textDone = (TextView) findViewById(R.id.textDone);
            org.w3c.dom.Document doc = parser.getDomElement(xml); // getting DOM element
            Element e = (Element) doc.getElementsByTagName("Auftrag").item(0);

            String StatusAuftrag = parser.getValue(e, "AuftragsStatus");
            // The status in the file wins over the list entry, which is updated and saved when
            // they differ. The GUID must be in Auftraege, or this throws.
            if (!Auftraege.get(AuftragsGUID).AuftragsStatus.equals(StatusAuftrag)) {
                Auftraege.get(AuftragsGUID).setStatus(StatusAuftrag);
                saveAuftraegeObjekt();
            }
            // Orders already archived or done are removed from the device instead of being shown.
            if (StatusAuftrag.equals("archiviert")) {
                WarnMessage("Auftrag bereits archiviert");
                deleteAuftrag(AuftragsGUID);
                return;
            }
            if (StatusAuftrag.equals("erledigt")) {
                WarnMessage("Auftrag bereits erledigt");
                deleteAuftrag(AuftragsGUID);
                return;
            }
            Spinner spinner = (Spinner) findViewById(R.id.spinnerAuftragsStatus); // spinnerAuftragsStatus
            // The stored code is mapped back to the spinner text, e.g. "TeilErledigt" to
            // "teilerledigt"; getPosition returns -1 for a text the spinner does not hold.
            int pos = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(AuftragsStatusBimap.get(parser.getValue(e, "AuftragsStatus")));
            spinner.setSelection(pos);
            if (neuerAuftrag) {
                // A new order has no texts, lines or times yet, so only the header date from the
                // list entry is shown.
                textViewKopfdaten.setText("Termin: " + DateTimeToHumanExt(Auftraege.get(AuftragsGUID).geplanterTermin, "Uhrzeit: "));
            } else {
                textViewKopfdaten.setText("Termin: " + DateTimeToHumanExt(parser.getValue(e, "geplanterTermin"), "Uhrzeit: "));
                String todoS = parser.getValue(e, "durchzufuehrendeArbeiten");
                String doneS = parser.getValue(e, "ausgefuehrteArbeiten");
                textTodo.setText(todoS);
                textDone.setText(doneS);
                NodeList nl = doc.getElementsByTagName("Position");
                // Each Position element becomes an ArtikelTyp. Optional fields are set only when
                // getValue returns non-null, and setMenge turns an empty quantity into "0".
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e2 = (Element) nl.item(i);
                    String A1 = parser.getValue(e2, "HKZ");
                    String A2 = parser.getValue(e2, "ArtikelNr");
                    String A3 = parser.getValue(e2, "KurzText1");
                    String A4 = parser.getValue(e2, "KurzText2");
                    final String A5 = parser.getValue(e2, "KurzText3");
                    String A6 = parser.getValue(e2, "Langtext");
                    String A7 = parser.getValue(e2, "Verkaufspreis");
                    String A8 = parser.getValue(e2, "Menge");
                    String A9 = parser.getValue(e2, "ArtikelArt");
                    String AA = parser.getValue(e2, "ArtikelID");
                    ArtikelTyp aTyp = new ArtikelTyp(A1, A2, A3, A4, A6, A7);
                    if (A9 != null) {
                        aTyp.ArtikelArt = A9;
                    }
                    if (AA != null) {
                        aTyp.ArtikelID = AA;
                    }
                    if (A5 != null) {
                        aTyp.KurzText3 = A5;
                    }
                    // The quantity is set separately, because the constructor leaves it unset.
                    aTyp.setMenge(A8);
                    Positionen.add(aTyp);
                    Log.d("TAG", A2);
                    Log.d("TAG", A3);
                    Log.d("TAG", A7);
                }
                adapter.notifyDataSetChanged();
                nl = doc.getElementsByTagName("Arbeitszeit");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e2 = (Element) nl.item(i);
                    String A1 = parser.getValue(e2, "ZeitTyp");
                    String A2 = parser.getValue(e2, "Anfang");
                    String A3 = parser.getValue(e2, "Ende");
                    String A4 = parser.getValue(e2, "Dauer");
                    String A5 = parser.getValue(e2, "FahrStrecke");
                    String A6 = parser.getValue(e2, "ZeitMonteurNr");
                    // Time rows are numbered 1, 2, ... by their order in the file, whatever LfdNr
                    // they carried.
                    ArbeitszeitStruct zeitStruct = new ArbeitszeitStruct(String.valueOf(i + 1), A1, A2, A3, A4, A5, A6);
                    ZeitenListe.add(zeitStruct);
                    adapterZeiten.notifyDataSetChanged();
                }
            } // neuerAuftrag
            // Both addresses are read by the tag list from getAdressKeys, so setAdress receives 13
            // values in its own order. Missing tags give "". The adrTokens list is cleared and
            // reused for the billing address, which works because setAdress copies the strings
            // into fields.
            Element eBaustelle = (Element) doc.getElementsByTagName("AdrBaustelle").item(0);
            AdressTyp adressTyp = new AdressTyp();
            String[] adrKeys=adressTyp.getAdressKeys().split("\t");
            ArrayList<String> adrTokens = new ArrayList<String>();
            for (int i=0;i<adrKeys.length;i++){
                if (parser.getValue(eBaustelle, adrKeys[i])!=null) adrTokens.add(parser.getValue(eBaustelle, adrKeys[i]));
                else adrTokens.add("");
            }
            adressTyp.setAdress(adrTokens);
            EditText editText2 = (EditText) findViewById(R.id.editEmailKunde);
            String B2 = parser.getValue(eBaustelle, "eMail");
            editText2.setText(B2);
            e = (Element) doc.getElementsByTagName("AdrRechnung").item(0);
            AdressTyp adressTyp2 = new AdressTyp();
            adrTokens.clear();
            for (int i=0;i<adrKeys.length;i++) {
                if (parser.getValue(e, adrKeys[i])!=null) adrTokens.add(parser.getValue(e, adrKeys[i]));
                else adrTokens.add("");
            }
            adressTyp2.setAdress(adrTokens);
            e = (Element) doc.getElementsByTagName("Auftrag").item(0);
            // Every other direct child of Auftrag is copied into the map as text under its tag
            // name. && binds tighter than ||, so Monteur is always skipped, and ErfassungsDatum
            // only for a new order, which keeps the fresh date set above.
            final NodeList nlAnker = e.getChildNodes();
            for (int i = 0; i < nlAnker.getLength(); i++) {
                Node node = nlAnker.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                if (node.getNodeName().equals("Monteur") || node.getNodeName().equals("ErfassungsDatum") && neuerAuftrag) continue;
                if (node.getNodeName().equals("AdrBaustelle")) Auftrag.put(node.getNodeName(), adressTyp);
                else if (node.getNodeName().equals("eMailSenden")) {
                    final CheckBox checkBoxeMail = (CheckBox) findViewById(R.id.checkBoxeMailSenden);
                    // The checkbox mirrors the stored value; saveAuftrag later writes
                    // "eMailSenden" from the checkbox state.
                    String tmp = node.getTextContent();
                    if (tmp == null) tmp = "";
                    if (tmp.equals("true")) {
                        checkBoxeMail.setChecked(true);
                        Auftrag.put("eMaiSenden", tmp);
                    } else {
                        checkBoxeMail.setChecked(false);
                        Auftrag.put("eMaiSenden", tmp);
                    }
                } else if (node.getNodeName().equals("AdrRechnung")) {
                    Auftrag.put(node.getNodeName(), adressTyp2);
                } else if (node.getNodeName().equals("Position") || node.getNodeName().equals("Arbeitszeit") || node.getNodeName().equals("Ausstattung") || node.getNodeName().equals("Messwerte"))
                {
                } else {
                    String tmp = node.getTextContent();
                    if (tmp == null) tmp = "";
                    // For a new order, customer number, dates and VorgangsNr come from
                    // configuration and the list entry rather than from the empty template.
                    if (neuerAuftrag) {
                        if (node.getNodeName().equals("SykaKdNr")) {
                            Auftrag.put(node.getNodeName(), Konfiguration.get("SykaKdNr"));
                        } else if (node.getNodeName().equals("geplanterTermin")) {
                            Auftrag.put(node.getNodeName(), Auftraege.get(AuftragsGUID).geplanterTermin);
                        } else if (node.getNodeName().equals("AnlageDatum")) {
                            Auftrag.put(node.getNodeName(), Auftraege.get(AuftragsGUID).AnlageDatum);
                        } else if (node.getNodeName().equals("VorgangsNr")) {
                            Auftrag.put(node.getNodeName(), Auftraege.get(AuftragsGUID).VorgangsNr);
                        } else {
                            Auftrag.put(node.getNodeName(), tmp);
                        }
                    } else {
                        Auftrag.put(node.getNodeName(), tmp);
                    }
                }
            }
            // A saved AU_ file wins over the order XML. On the first load the equipment node from
            // the order is copied to AU_, so later edits are kept apart from the order file.
            String FilePath = getExternalFilesDir(null) + "/AU_" + AuftragsGUID + ".xml";
            File file = new File(FilePath);
            if (file.exists()) {
                xml = PD.LoadExtTextFile("AU_" + AuftragsGUID + ".xml", this);
                org.w3c.dom.Document auDoc = parser.getDomElement(xml);
                AusstattungNL = auDoc.getElementsByTagName("Ausstattung");
                AusstattungDoc = auDoc;
            } else {
                AusstattungNL = doc.getElementsByTagName("Ausstattung");
                AusstattungDoc = doc;
                if (AusstattungNL.item(0) != null) saveNodeXMLtoFile("AU_" + AuftragsGUID + ".xml",
                        AusstattungNL.item(0));
            }
            Element eAusstattung = (Element) AusstattungNL.item(0);
            if (eAusstattung != null) {
                String MakroID = parser.getValue(eAusstattung, "MakroID");
                String Bezeichnung = parser.getValue(eAusstattung, "Bezeichnung");
                String AusstattungsNr = parser.getValue(eAusstattung, "AusstattungsNr");
                NodeList nl = eAusstattung.getElementsByTagName("Spalten");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e2 = (Element) nl.item(i);
                    String SpaltenNr = parser.getValue(e2, "SpaltenNr");
                    String B = parser.getValue(e2, "Bezeichnung");
                    String C = parser.getValue(e2, "Breite");
                    String D = parser.getValue(e2, "Typ");
                    // Columns with negative SpaltenNr are not shown; a width of "-1" is stored as
                    // "1000".
                    if (Integer.parseInt(SpaltenNr) < 0) {
                        Log.d("Ausstattung", "skip " + SpaltenNr + B + C + D);
                    } else {
                        Ausstattung.add(B);
                        if (C.equals("-1")) C = "1000";
                        AusstattungSpalten.add(C);
                    }
                }
                // The values of all rows follow the column titles in one flat list, row after row.
                nl = eAusstattung.getElementsByTagName("Zeilen");
                for (int i = 0; i < nl.getLength(); i++) {
                    e = (Element) nl.item(i);
                    String B1 = parser.getValue(e, "ZeilenNr");
                    String B2z = parser.getValue(e, "Status");
                    Log.d("Ausstattung", B1 + B2z);
                    NodeList nlwerte = e.getElementsByTagName("Werte");
                    for (int i2 = 0; i2 < nlwerte.getLength(); i2++) {
                        Element e2 = (Element) nlwerte.item(i2);
                        String B3 = parser.getValue(e2, "Wert");
                        Ausstattung.add(B3);
                    }
                }
                Log.d("Ausstattung", MakroID + Bezeichnung + AusstattungsNr);
            }
            // Readings follow the same scheme as the equipment: a saved MW_ file wins, otherwise
            // the node from the order is copied to MW_ on the first load.
            FilePath = getExternalFilesDir(null) + "/MW_" + AuftragsGUID + ".xml";
            file = new File(FilePath);
            if (file.exists()) {
                xml = PD.LoadExtTextFile("MW_" + AuftragsGUID + ".xml", this);
                org.w3c.dom.Document MW_Doc = parser.getDomElement(xml);
                if (MW_Doc != null) {
                    MesswerteNL = MW_Doc.getElementsByTagName("Messwerte");
                    MesswerteDoc = MW_Doc;
                } else Log.d("lade Messwerte", "parser.getDomElement(xml) liefert null");
            } else {
                MesswerteNL = doc.getElementsByTagName("Messwerte");
                MesswerteDoc = doc;
                if (MesswerteNL.item(0) != null) saveNodeXMLtoFile("MW_" + AuftragsGUID + ".xml",
                        MesswerteNL.item(0));
            }
            Element eMesswerte = null;
            if (MesswerteNL != null) eMesswerte = (Element) MesswerteNL.item(0);
            if (eMesswerte != null) {
                NodeList nl = eMesswerte.getElementsByTagName("Spalten");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e2 = (Element) nl.item(i);
                    String SpaltenNr = parser.getValue(e2, "SpaltenNr");
                    String B2s = parser.getValue(e2, "Bezeichnung");
                    String B3 = parser.getValue(e2, "Typ");
                    Messwerte.add(B2s);
                    // Every readings column gets the width "1000"; the column type decides the
                    // formatting in the PDF.
                    MesswerteSpalten.add("1000");
                    MesswerteSpaltenTyp.add(B3);
                    Log.d("Messwerte", SpaltenNr + " " + B2s + " " + B3);
                }
                Boolean notEmptyLine = false;
                NodeList nlLines = eMesswerte.getElementsByTagName("Zeilen");
                for (int i = 0; i < nlLines.getLength(); i++) {
                    Element e2 = (Element) nlLines.item(i);
                    String B1 = parser.getValue(e2, "MesswertID");
                    String B2z = parser.getValue(e2, "Status");
                    Log.d("Messwerte", B1 + B2z);
                    NodeList nlwerte = e2.getElementsByTagName("Werte");
                    for (int i2 = 0; i2 < nlwerte.getLength(); i2++) {
                        Element e3 = (Element) nlwerte.item(i2);
                        String B3 = parser.getValue(e3, "Wert");
                        Messwerte.add(B3);
                        if (i == nlLines.getLength() - 1) {
                            if (!B3.equals("") && i2 != 1) notEmptyLine = true;
                        }
                    }
                }
            }
            // Only orders created on the device allow editing the to-do text. Server orders get a
            // null key listener, which leaves the field shown but not editable.
            isMobileAuftrag = false;
            if (Auftrag.get("mobilAngelegt") != null && Auftrag.get("mobilAngelegt").toString().equals("true")) isMobileAuftrag = true;
            if (isMobileAuftrag) {
                textTodo.setKeyListener(listener);
            } else {
                textTodo.setKeyListener(null);
            }
            // updateDisplay needs VorgangsNr, both addresses and geplanterTermin in Auftrag. The
            // save then writes S_<GUID>.xml together with the HTML and receipt files.
            updateDisplay();
            saveAuftrag((String) Auftrag.get("AuftragsGUID"));
        } else {
            // Failed to download data
            Log.e("TAG", "Can not download data");
        }
    }

    /**
     * Follows a slash path such as "/Auftrag/Position[2]/Menge": it splits to "", "Auftrag",
     * "Position[2]", "Menge"; the empty part is skipped, Auftrag is found in the document, then
     * the third Position inside it (indexes count from 0), and the last part is read with
     * getValue.
     */
    private String readXMLElement(String XPath, org.w3c.dom.Document doc) {
        XMLParser parser = new XMLParser();
        String result = null;
        Element e = doc.getDocumentElement();
        String[] nodes = XPath.split("/");
        String tmp;
        int index = 0;
        int i = 0;
        // The last path part is not a step but the tag whose value is read.
        for (i = 0; i < nodes.length - 1; i++) {
            if (e != null) {
                if (nodes[i].equals("")) {
                    Log.d("readXMLElement", "Empty Name");
                } else {
                    Log.d("readXMLElement", nodes[i]);
                    if (nodes[i].contains("[")) {
                        int bIndex = nodes[i].indexOf("[");
                        int eIndex = nodes[i].indexOf("]");
                        String sIndex = nodes[i].substring(bIndex + 1, eIndex);
                        index = Integer.parseInt(sIndex);
                        tmp = nodes[i].substring(0, bIndex);
                    } else {
                        tmp = nodes[i];
                        index = 0;
                    }
                    NodeList nl = null;
                    // The first named step searches the whole document, later ones only inside the
                    // element found before. Once a step finds nothing, e stays null and the
                    // remaining steps are skipped.
                    if (i > 1) nl = e.getElementsByTagName(tmp);
                    else nl = doc.getElementsByTagName(tmp);
                    e = (Element) nl.item(index);
                }
            }
        }
        result = parser.getValue(e, nodes[i]);
        return result;
    }

    /**
     * Reloads the map only when Attachments.xml exists; the empty argument tells
     * parseAttachmentListe to read that file.
     */
    private void loadAttachmentListe() {
        Log.d("loadAttachmentListe", "start");
        String FilePath = getExternalFilesDir(null) + "/Attachments.xml";
        File fp = new File(FilePath);
        if (fp.exists()) {
            parseAttachmentListe("");
            return;
        }
    }

    /**
     * Wraps one readings row in a Zeilen element of the readings namespace with status 1. Spalten
     * must already be XML text.
     */
    public Document createDocument(String MesswertID, String Spalten) {
        XMLParser parser = new XMLParser();
        String xml = "<Zeilen xmlns=\"http://www.draneno.de/KDMesswerte_Warenkorb/\">\n" +
                "<MesswertID>" + MesswertID + "</MesswertID>\n" +
                "<Status>1</Status>\n" +
                Spalten +
                "</Zeilen>";
        Document doc = parser.getDomElement(xml); // getting DOM element
        return doc;
    }

    /**
     * Appends <Jobname>JobID</Jobname> to the root element, as both branches take the root, then
     * writes the whole document to output.xml.
     */
    public void addNodeToDOM(Document doc, String pXPath, String Jobname, String JobID) {
        Element e;
        if (pXPath.equals("root")) e = doc.getDocumentElement();
        else e = doc.getDocumentElement();
        Element child = doc.createElement(Jobname);
        Text textElement = doc.createTextNode(JobID);
        child.appendChild(textElement);
        e.appendChild(child);
        DOMSource domSource = new DOMSource(doc); // create the DOM tree to be transformed
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try {
            Transformer transformer = transformerFactory.newTransformer();
            OutputStream result = null;
            File file = new File(getExternalFilesDir(null), "output.xml");
            // The whole document replaces output.xml instead of being appended; transform and
            // write errors are only printed and the call still returns normally.
            result = new FileOutputStream(file, false);
            try (Writer out = new OutputStreamWriter(result, "UTF-8")) {
                transformer.transform(domSource, new StreamResult(out));
            }
        } catch (TransformerConfigurationException e1) {
            e1.printStackTrace();
        } catch (TransformerException e1) {
            e1.printStackTrace();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sets the value in cell pWerte of row pZeilen, both counted from 0, in the equipment or
     * readings table. Only a real change marks the tree dirty, and an edited equipment row with
     * Status "0" is set to "2". Returns true when either dirty flag is set, including from earlier
     * edits.
     */
    public boolean updateXMLNL(String pName, int pZeilen, int pWerte, String pWert) {
        Log.d("updateXMLNL", pName + " " + pZeilen + " " + pWerte);
        XMLParser parser = new XMLParser();
        Element eAusstattung;
        boolean modified = false;
        if (pName.equals("Ausstattung")) eAusstattung = (Element) AusstattungNL.item(0);
        else eAusstattung = (Element) MesswerteNL.item(0);
        Element e2 = (Element) eAusstattung.getElementsByTagName("Zeilen").item(pZeilen);
        String B1 = parser.getValue(e2, "ZeilenNr");
        Element eZeile = e2;
        e2 = (Element) e2.getElementsByTagName("Werte").item(pWerte);
        String B3 = parser.getValue(e2, "Wert");
        // An equal value leaves the DOM and the flags untouched.
        if (!B3.equals(pWert)) {
            Log.d("updateXMLNL" + pName, "update Wert: " + B3 + " " + pWert);
            NodeList nlwerte = e2.getElementsByTagName("Wert");
            nlwerte.item(0).setTextContent(pWert);
            if (pName.equals("Ausstattung")) {
                needSaveAU = true;
                String B2 = parser.getValue(eZeile, "Status");
                // Only equipment rows change status here; readings rows keep theirs.
                if (B2.equals("0")) {
                    e2 = (Element) eAusstattung.getElementsByTagName("Zeilen").item(pZeilen);
                    nlwerte = e2.getElementsByTagName("Status");
                    nlwerte.item(0).setTextContent("2");
                }
            } else needSaveMW = true;
        } else {
            Log.d("updateXMLNL" + pName, "keep Wert: " + B3 + " " + pWert);
        }
        // The result also reports changes from earlier calls that have not been saved yet.
        if (needSaveMW || needSaveAU) modified = true;
        return modified;
    }
		
        /**
         * Writes one node with XML declaration, indentation and UTF-8, replacing the file. Errors
         * are only printed, and "OK" is returned in every case.
         */
        public String saveNodeXMLtoFile(String fileName, Node node) 
        {
			TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer;
			try {
				transformer = transFactory.newTransformer();
	            Properties props = new Properties();
	            props.setProperty(OutputKeys.INDENT, "yes");
	            props.setProperty(OutputKeys.METHOD, "xml");
	            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
	            props.setProperty(OutputKeys.VERSION, "1.0");
	            props.setProperty(OutputKeys.ENCODING, "UTF-8");
	            transformer.setOutputProperties(props);
				 DOMSource source = new DOMSource(node); 
				 File newxmlfile = new File(this.getExternalFilesDir(null), fileName); 
				 try (FileOutputStream o = new FileOutputStream(newxmlfile, false)) {
					 OutputStreamWriter x;
					 x = new OutputStreamWriter(o, "UTF-8"); 
					 transformer.transform(source, new StreamResult(x));
					 x.flush();
					 x.close();				 
				 }
			} catch (TransformerConfigurationException e2) {
				e2.printStackTrace();
			} catch (TransformerException e2) {
				e2.printStackTrace();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
            return("OK");
        }
		/**
		 * A random UUID in its usual text form, used for new orders and new attachments.
		 */
		private String stringWithUUID() {
			return(UUID.randomUUID().toString());
		}				
		/**
		 * Turns a filled HTML snippet into PDF text. Line breaks and tabs of the source are
		 * dropped first, then "<br>" becomes a newline and "</td>" a tab, so cells become
		 * tab-separated columns: "<tr><td>1</td><td>2</td></tr>" gives "1\t2\t". Only the listed
		 * tags are removed; all others stay.
		 */
		public String stripHTML(String instr) {
			int i;
			String outstr = decXML(instr.replace("\r","")).replace("\n","").replace("\t","");
			
			outstr = outstr.replace("<br>", "\n").replace("</td>", "\t");
			String [] removeArray =new String[] {
					"<Langtext>", "<tr>", "</tr>", "<td>", "<td align=right>",
					"<Mobil>", "<FahrStrecke>","<Land>"};
			for (i = 0; i < removeArray.length; i++)
			{
				outstr = outstr.replace(removeArray[i], "");
			}
			
		return outstr;
		}


/**
 * Shows the order's header data. It needs VorgangsNr, AdrBaustelle, AdrRechnung and
 * geplanterTermin in Auftrag and throws with an empty Auftrag, so callers check AuftragsGUID
 * first.
 */
public void updateDisplay()
{
	TextView et;

	TextView tvKopf = (TextView) findViewById(R.id.textViewKopfdaten);
	TextView tvBaustelle = (TextView) findViewById(R.id.textView2);
	TextView tvAdresse = (TextView) findViewById(R.id.textView3);
	
	Button bt = (Button) findViewById(R.id.button1); 
	bt.setText(Auftrag.get("VorgangsNr").toString());

	AdressTyp adrBaustelle = (AdressTyp) Auftrag.get("AdrBaustelle");
	AdressTyp adrRechnung = (AdressTyp) Auftrag.get("AdrRechnung");

	tvBaustelle.setText(adrBaustelle.getDisplayAdress());
	tvAdresse.setText(adrRechnung.getDisplayAdress());
	tvKopf.setText("Termin: "+DateTimeToHumanExt(Auftrag.get("geplanterTermin").toString(),"Uhrzeit: "));

	et = (TextView) findViewById(R.id.textViewBemerkung);

	// The remark button reads "Bemerkung einfügen" for a missing or blank remark and "Bemerkung
	// öffnen" otherwise.
	if (Auftrag.get("Freitext") != null)
	{
		if (Auftrag.get("Freitext").toString().trim().equals(""))
			et.setText("Bemerkung einfügen");
		else
			et.setText("Bemerkung öffnen");
	}
	else
	{
		et.setText("Bemerkung einfügen");
	}

	SummenBerechnen();
	checkTableheights();
}
/**
 * Sums quantity × price and a VAT of 0.19 of that over all positions; with PreiseZeigen "false"
 * the field is cleared. Any price or quantity that does not parse lands in the catch and clears
 * the field.
 */
private void SummenBerechnen() {
	Log.d("Main","SummenBerechnen");
	ArtikelTyp x;
	TextView et;
	String s;
	double d1,d2;
	double dpos;
	String PreiseZeigen;
	et = (TextView) findViewById(R.id.textViewSummen);
	if (et == null)
		return;
	PreiseZeigen = Konfiguration.get("PreiseZeigen");
	// PreiseZeigen must be present, since toString is called on it.
	if (PreiseZeigen.toString().equals("false"))
	{
		et.setText("");
		return;
	}
	d1 = 0.0;
	d2 = 0.0;
	try {
		for (ArtikelTyp artikel : Positionen) {
			x = artikel;
			// Quantities may use a comma, prices a dot, so only the quantity is converted before
			// parsing.
			dpos = Double.parseDouble(x.Menge.replace(",", ".")); 
			d1 = d1 + Double.parseDouble(x.Verkaufspreis) * dpos;
			d2 = d2 + Double.parseDouble(x.Verkaufspreis) * dpos * 0.19;
		}
		s = String.format(" %.2f",  d1 + d2);
		// net and VAT are right-aligned to the width of the total
		String filler,spc,summen;
		// filler is spaces as long as the total text. Padding each amount on the left to that
		// length right-aligns the three lines: with a total of " 119.00" (7 characters), net
		// "100.00" becomes " 100.00".
		filler = new String(new char[s.length()]).replace('\0', ' ');
		s = String.format("%.2f", d1);
		spc = (filler+s).substring(s.length());
		summen = "Netto:"+ spc + "\n" + 	"MwStr:";
		s = String.format("%.2f", d2);
		spc = (filler+s).substring(s.length());
		s = summen + spc  + "\n" + 	"Summe:" + String.format(" %.2f",  d1 + d2);
		Log.d("updateDisplay", s);
		// The alignment only works with a fixed-width font.
		et.setTypeface(Typeface.MONOSPACE);
		et.setText(s);
	}
	catch (Exception e)
	{
		et.setText("");
	}
}

/**
 * EditView gets the 12 editable fields without AdressNr; onActivityResult puts AdressNr back at
 * index 0 before calling setAdress.
 */
public void editAdrBaustelle(View view) {
	Log.d("Main","editAdrBaustelle clicked");
	if (Auftrag.get("AuftragsGUID")==null)
		return;
	EditViewCaller = "AdrBaustelle";
	Context context = view.getContext();
	Intent editviewintent = new Intent(context, EditView.class);
	String datatotransmitt, datakeys;

	AdressTyp adrRef = (AdressTyp) Auftrag.get("AdrBaustelle");
	datatotransmitt = adrRef.toEditTabString();
	datakeys = adrRef.getEditKeys();
	editviewintent.putExtra("EditData",datatotransmitt);
	editviewintent.putExtra("EditDataKeys",datakeys);
	startActivityForResult(editviewintent,0);
}

public void editAdrRechnung(View view) {
	Log.d("Main","editAdrRechnung clicked");
	if (Auftrag.get("AuftragsGUID")==null)
		return;
	EditViewCaller = "AdrRechnung";
	Context context = view.getContext();
	Intent editviewintent = new Intent(context, EditView.class);
	String datatotransmitt, datakeys;

	AdressTyp adrRef = (AdressTyp) Auftrag.get("AdrRechnung");
	datatotransmitt = adrRef.toEditTabString();
	datakeys = adrRef.getEditKeys();
	editviewintent.putExtra("EditData",datatotransmitt);
	editviewintent.putExtra("EditDataKeys",datakeys);
	startActivityForResult(editviewintent,0);
}

/**
 * Requests the order list. processSOAPAnswer writes it to Auftraege.xml; with processingAufträge
 * set and no batch name yet, the batch step then calls loadAuftraege, which merges the list and
 * starts LadeNeueAuftraege.
 */
public void genSOAPgetAuftragsliste()
{
	String soapRequest;
	soapRequest = 
			"<AuftragsListe xmlns=\"http://www.orderservice.example/OrderPad/\">\n" +
			genSOAPAuthBlock() +
			"<Status>iPadAbruf</Status>\n" +
			"</AuftragsListe>\n";
	 soapRequest = genSOAPEnvelope(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "Auftraege"; 
	 sc.execute(soapRequest);
}

/**
 * Blocks the screen until the answer; in a batch the dialog is replaced for each order.
 */
public void genSOAPgetAuftrag(String GUID)
{
	 lockInterface("Hole Auftrag");
	String soapRequest;
	soapRequest = 
			"<GetAuftrag xmlns=\"http://www.orderservice.example/OrderPad/\">" +
			genSOAPAuthBlock() +
			"<AuftragsGUID>"+GUID+"</AuftragsGUID>" +
			"</GetAuftrag>";
	 soapRequest = genSOAPEnvelope(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "Auftrag"; 
	 sc.execute(soapRequest);
	}

/**
 * Asks for all attachments of one order; the answer is merged by parseAttachmentListe.
 */
public void genSOAPgetAttachmentListe(String GUID)
{
	String soapRequest;
	soapRequest = 
			"<GetAttachmentListe xmlns=\"http://www.orderservice.example/OrderPad/\">" +
			genSOAPAuthBlock() +
			"<AuftragsGUID>"+GUID+"</AuftragsGUID>" +
			"<AttachmentTyp>Alle</AttachmentTyp>" +
			"</GetAttachmentListe>";
	 
	 soapRequest = genSOAPEnvelope(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "AttachmentListe"; 
	 sc.execute(soapRequest);
	}

/**
 * The value is sent as AttachmentGUID; holeAttachments fills its batch with attachment GUIDs for
 * this call.
 */
public void genSOAPAttachmentLaden(String Filename)
{
	 lockInterface("Hole Attachment");
	String soapRequest;
	soapRequest = 
			"<GetAttachment xmlns=\"http://www.orderservice.example/OrderPad/\">" +
			genSOAPAuthBlock() +
			"<AttachmentGUID>"+Filename+"</AttachmentGUID>" +
			"</GetAttachment>";
	 soapRequest = genSOAPEnvelope(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "AttachmentLaden"; 
	 sc.execute(soapRequest);
	}

/**
 * Remembers the basket GUID in ControlData, so genSOAPSetAttchAuftragsGUID can later link it to
 * the open order.
 */
public void genSOAPGetUGLWarenkorb(String UGLGUID)
{
	String soapRequest;
	ControlData.put("UGLWarenkorbGUID", UGLGUID);
	 lockInterface("Hole Warenkorb");
	soapRequest = 
			"<GetUGLWarenkorb xmlns=\"http://www.orderservice.example/OrderPad/\">" +
				genSOAPAuthBlock() +
				"<AttachmentGUID>"+UGLGUID+"</AttachmentGUID>\n" +
				"<AuftragsGUID>00000000-0000-0000-0000-000000000000</AuftragsGUID>\n" +
				"</GetUGLWarenkorb>";
	 soapRequest = genSOAPEnvelope(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "GetUGLWarenkorb"; 
	 sc.execute(soapRequest);
	}

/**
 * Asks for the UGL attachments under the fixed GUID; the answer branch "UGLAttachmentListe" then
 * opens the choice list.
 */
public void genSOAPgetUGLListe()
{
	 lockInterface("Hole Warenkorbliste");
	String soapRequest;
	soapRequest = 
			"<GetAttachmentListe xmlns=\"http://www.orderservice.example/OrderPad/\">" +
			genSOAPAuthBlock() +
			"<AuftragsGUID>00000000-0000-0000-0000-000000000000</AuftragsGUID>" +
			"<AttachmentTyp>UGL</AttachmentTyp>" +
			"</GetAttachmentListe>";
	 
	 soapRequest = genSOAPEnvelope(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "UGLAttachmentListe"; 
	 sc.execute(soapRequest);
	}

/**
 * Links the basket remembered in ControlData to the open order on the server.
 */
public void genSOAPSetAttchAuftragsGUID()
{
	 lockInterface("Sende Warenkorbzuweisung");
	String soapRequest;
	soapRequest = 
			"<SetAttchAuftragsGUID xmlns=\"http://www.orderservice.example/OrderPad/\">" +
				genSOAPAuthBlock() +
				"<AttachmentGUID>"+ControlData.get("UGLWarenkorbGUID")+"</AttachmentGUID>" +
				"<AuftragsGUID>"+Auftrag.get("AuftragsGUID")+"</AuftragsGUID>" +
				"</SetAttchAuftragsGUID>";
	 soapRequest = genSOAPEnvelope(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "SetAttchAuftragsGUID"; 
	 sc.execute(soapRequest);
}

/**
 * Wraps a body in a SOAP 1.2 envelope; the body must carry its own namespace.
 */
public String genSOAPEnvelope(String soapsnippet)
{
	String SoapEnvelope =
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
		"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">\n"+
		"<soap:Body>\n"+soapsnippet+"</soap:Body>\n"+
		"</soap:Envelope>";
	return(SoapEnvelope);
}

/**
 * Login block sent with each request. The version is the version name without dots, e.g. "2.1.3"
 * gives "213". User and password are XML-escaped; the other values are inserted as they are.
 */
public String genSOAPAuthBlock() {
	String SoapAuthBlock =
			"<Login>\n"+
		    "<Version>"+packInfo.versionName.replace(".", "")+"</Version>\n"+
		    "<Zertifikat>CERTIFICATE_PLACEHOLDER</Zertifikat>\n"+
		    "<Syka_KdNr>"+Konfiguration.get("SykaKdNr")+"</Syka_KdNr>\n"+
		    "<GeraeteID>"+Konfiguration.get("GeraeteID")+"</GeraeteID>\n"+
		    "<Benutzer>"+encXML(Konfiguration.get("Benutzer"))+"</Benutzer>\n"+
		    "<Passwort>"+encXML(Konfiguration.get("Passwort"))+"</Passwort>\n"+
			"</Login>\n"
			;
	return(SoapAuthBlock);
}

/**
 * Requests the logo; processSOAPAnswer decodes the base64 answer into Logo.png.
 */
public void genSOAPLogoLaden()
{
	String soapBody = 
			"<GetStammdaten xmlns=\"http://www.orderservice.example/OrderPad/\">\n" +
			genSOAPAuthBlock() +
			"<StammdatenTyp>Logo</StammdatenTyp>\n" +
			"</GetStammdaten>\n";
	
	 String soapRequest = genSOAPEnvelope(soapBody);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "Logo"; 
	 sc.execute(soapRequest);
}

/**
 * Opens the WebService screen with "Main" as caller and request code 0.
 */
public void showWebservice(View view) {
	Log.d("showWebservice","showWebservice clicked");
	Context context = view.getContext();
	Intent intent = new Intent(context, WebService.class);
	intent.putExtra("WebViewCaller","Main");
	startActivityForResult(intent,0);
}

/**
 * Opens the history screen; only with a loaded order.
 */
public void showHistorie(View view) {
	if (Auftrag.get("AuftragsGUID")==null)
		return;
	Log.d("showHistorie","showHistorie clicked");
	Context context = view.getContext();
	Intent intent = new Intent(context, Historie.class);
	intent.putExtra("Historie","Main");
	startActivityForResult(intent,0);
}


/**
 * Positions and times offer the same two items; mypos is final so the listeners can use it. Any
 * other currTyp gets only the cancel button.
 */
void showCommandDialog(final int mypos, String currTyp) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
    builder.setTitle(currTyp);
    if (currTyp.equals("Position")) {
		builder.setItems(commandArray, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        String todo = commandArray[which];
		        Log.d("Cmd","Todo: "+ todo+ " "+ mypos);
		        dialog.dismiss();
		        switch (which) {
		        case 0:
		        	editPosition(mypos);
		        	break;
		        case 1:
		        	deletePosition(mypos);
		        	break;
		        }
		    }
		});
    }
    else if (currTyp.equals("Zeit")) {
		builder.setItems(commandArray, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        String todo = commandArray[which];
		        Log.d("Cmd","Todo: "+ todo+ " "+ mypos);
		        dialog.dismiss();
		        switch (which) {
		        case 0:
		        	editZeit(mypos);
		        	break;
		        case 1:
		        	deleteZeit(mypos);
		        	break;
		        }
		    }
		});
    }
	    // The cancel button only closes the dialog.
	    builder.setNegativeButton("abbrechen", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
	    });


    // Create the alert dialog using alert dialog builder
    AlertDialog dialog = builder.create();

    // Finally, display the alert dialog
    dialog.show();
}

/**
 * Removes the row, refreshes the list and saves the order files.
 */
protected void deleteZeit(int mypos) {
	ZeitenListe.remove(mypos);
	adapterZeiten.notifyDataSetChanged();
	saveAuftrag((String)Auftrag.get("AuftragsGUID"));
}

/**
 * editPosition tells onActivityResult which time row to replace.
 */
protected void editZeit(int mypos) {
	EditViewCaller = "Arbeitszeit";
	editPosition = mypos;
	Intent intent = new Intent(getApplicationContext(), EditView.class);
	String datatotransmitt, datakeys;
	ArbeitszeitStruct zeitRef = ZeitenListe.get(mypos);
	datatotransmitt = zeitRef.toEditTabString();
	datakeys = zeitRef.getEditKeys();
	intent.putExtra("EditData",datatotransmitt);
	intent.putExtra("EditDataKeys",datakeys);
	startActivityForResult(intent,0);
}

/**
 * editPosition tells onActivityResult which position to update.
 */
protected void editPosition(int pos) {
	EditViewCaller = "Position";
	editPosition = pos;
	Context context = getApplicationContext();
	Intent intent = new Intent(context, EditView.class);
	String datatotransmitt, datakeys;

	ArtikelTyp artikelRef = Positionen.get(pos);
	datatotransmitt = artikelRef.toEditTabString();
	datakeys = artikelRef.getEditKeys();
	intent.putExtra("EditData",datatotransmitt);
	intent.putExtra("EditDataKeys",datakeys);
	// Manual articles (ArtikelArt "manuell") get the extra "m", which EditView also receives for
	// new positions.
	if (artikelRef.ArtikelArt != null)
	{
		if (artikelRef.ArtikelArt.equals("manuell"))
		intent.putExtra("m",true);
	}
	startActivityForResult(intent,0);
}

/**
 * The camera writes to a new file in the order's folder; onActivityResult adds that file to the
 * attachment list.
 */
public void makePhoto(View v) {
	if (Auftrag.get("AuftragsGUID")==null)
		return;
	String AuftragsGUID = Auftrag.get("AuftragsGUID").toString();
	NewViewCaller = "makePhoto";
	Log.d("makePhoto","start");
	
	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageFile(AuftragsGUID)));
	// The camera's request code sets its result apart from the editor screens, which all use 0.
	startActivityForResult(intent, TAKE_PICTURE_WITH_CAMERA);
}
/**
 * Names the file "Bild-" plus the time as yyyyMMdd-HHmmss plus ".jpg". When that name is taken,
 * "_1", "_2" and so on are added until a free name is found. Sets NewAttFilename as a side effect.
 */
private File getImageFile(String AuftragsGUID) {
	
	guarateeFolder(AuftragsGUID);
	String imageBase = "Bild-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
	NewAttFilename = imageBase + ".jpg";
	File file = new File(this.getExternalFilesDir(null), AuftragsGUID+"/"+ NewAttFilename);
	int fcount = 0;
	// The counter only grows, so the loop ends at the first free name.
	while (file.exists()) {
		fcount += 1;
		NewAttFilename = imageBase + "_" + String.valueOf(fcount) + ".jpg";
		file = new File(this.getExternalFilesDir(null), AuftragsGUID+"/"+ NewAttFilename);
	}
	return file;
}

/**
 * Creates one folder level under the external files folder; mkdir does not create parent folders,
 * and a failure is shown and logged.
 */
private void guarateeFolder(String StrName) {
		File di = new File(this.getExternalFilesDir(null)+"/"+ StrName);
		if (!di.exists()) {
			if (!di.mkdir()) {
				WarnMessage("Ordner (für Anhänge) konnte nicht erstellt werden");
				try {
					MyLog("mylog.dat","Ordner (für Anhänge) konnte nicht erstellt werden");
				}
				catch (Exception e) {
					WarnMessage("Eintrag in Logdatei fehlgeschlagen...");
				}
			}
		}
	}

/**
 * Opens a map search for the site address. The query is "PLZ Ort Strasse", so with all three empty
 * it is two spaces and nothing opens.
 */
public void showRoute(View v) {
	if (Auftrag.get("AuftragsGUID")==null)
		return;
	NewViewCaller = "showRoute";
	Log.d("showRoute","start");

	if (Auftrag.get("AdrBaustelle") == null)
		return;
	AdressTyp adrBaustelle = (AdressTyp) Auftrag.get("AdrBaustelle");
	String destination = adrBaustelle.PLZ +" "+adrBaustelle.Ort +" "+ adrBaustelle.Strasse;
	// Two spaces is what the query is when all three parts are empty strings.
	if (destination.equals("  "))
		return;
	Log.d("showRoute", "searching maps for: "+destination);

	// Uri.encode escapes spaces and other characters so the address survives as one query value.
	String uriStr = "geo:0,0?q=" + Uri.encode(destination);
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
    Uri.parse(uriStr));
    // First tries one named maps activity; if it is not installed, any app that handles geo: URIs,
    // and with none a toast asks for a route planner.
    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
    try{
        startActivity(intent);
    }catch(ActivityNotFoundException ex  ){
       try{
           Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, 
           Uri.parse(uriStr));
           startActivity(unrestrictedIntent);
       }catch(ActivityNotFoundException innerEx){
           Toast.makeText(this, "Bitte installieren Sie einen Routenplaner", Toast.LENGTH_LONG).show();
       }
    }
}

public void showKonfiguration(View view) {
	editKonfiguration();
}

/**
 * Builds the settings editor. Development modes also show Betatest. Values are joined in key
 * order, and a missing key shows as "null" because string concatenation writes null that way.
 */
public void editKonfiguration() {
	EditViewCaller = "Konfiguration";
	Context context = getApplicationContext();
	Intent intent = new Intent(context, EditView.class);
	String datatotransmitt;
	String editk; 
			
	// Only the development modes include the Betatest key.
	if (Konfiguration.get("Betriebsart").equals("Entwicklung") || Konfiguration.get("Betriebsart").equals("Entwicklung-22"))
	{
		editk =
				"SykaKdNr\tPasswort\tBenutzer\tGeraeteID\tMitarbeiterNr\tBetriebsart\tBetatest\tZusatztext\tZeitenAufPDFButton"+
				"\tDatumZeitstempelAufPDF\tMesswerteAufPDF\tShowUGLButton";
	}
	else
	{
		editk =
				"SykaKdNr\tPasswort\tBenutzer\tGeraeteID\tMitarbeiterNr\tBetriebsart\tZusatztext\tZeitenAufPDFButton"+
				"\tDatumZeitstempelAufPDF\tMesswerteAufPDF\tShowUGLButton";
	}

	// The same key string is sent along, so EditView and onActivityResult see keys and values in
	// the same order.
	String[] editkeys = editk.split("\t",-1);
	datatotransmitt = "";
	for (int i = 0; i < editkeys.length; i++)
	{
		datatotransmitt = datatotransmitt + Konfiguration.get(editkeys[i]);
		if (i < editkeys.length-1)
			datatotransmitt = datatotransmitt+"\t";
	}
	intent.putExtra("EditData",datatotransmitt);
	intent.putExtra("EditDataKeys",editk);
	startActivityForResult(intent,0);
}
	/**
	 * Opens the header editor. Device orders cannot edit Sachbearbeiter; server orders may edit
	 * geplanterTermin only when TerminAendern is "true".
	 */
	public void editKopfdaten() {
        Log.d("editKopfdaten", "start");
        EditViewCaller = "Kopfdaten";
    	Context context = getApplicationContext();
    	Intent intent = new Intent(context, EditView.class);
    	String Keys, Values;
    	StringBuilder sb = new StringBuilder();
    	// isMobileAuftrag was set by the last ladeAuftragmitGUID.
    	if (isMobileAuftrag) {
    		Keys = "Bezeichnung\terteiltDurch\tVorgangsNr\tArbeitsAuftragsNr\tgeplanterTermin\tErfassungsDatum";
    	} else {
    		if (Konfiguration.get("TerminAendern").toString().equals("true")) {
        		Keys = "Bezeichnung\tSachbearbeiter\terteiltDurch\tVorgangsNr\tArbeitsAuftragsNr\tgeplanterTermin\tErfassungsDatum";
    		} else {
        		Keys = "Bezeichnung\tSachbearbeiter\terteiltDurch\tVorgangsNr\tArbeitsAuftragsNr\tErfassungsDatum";
    		}
    	}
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

	/**
	 * Saves first; genSOAPsendAuftrag then reads F_<GUID>.xml for the request body.
	 */
	public void sendeAuftrag(View v) {
		if (Auftrag.get("AuftragsGUID") == null) return;
		String AuftragsGUID = (String) Auftrag.get("AuftragsGUID");
		saveAuftrag(AuftragsGUID);
		genSOAPsendAuftrag (AuftragsGUID);
	}

	/**
	 * Orders whose file contains a Messwerte or Ausstattung element, closed or empty, go out with
	 * SendeAuftrag2, all others with SendeAuftrag. The file text is inserted as it is between the
	 * login block and the Modus element.
	 */
	public void genSOAPsendAuftrag (String AuftragsGUID) {
		Log.d("MAIN SendeAuftrag", AuftragsGUID);
		JCPFunctions jcpfunction = new JCPFunctions();
		String BatchModus = "BatchModus";
		String LoadExtTextFile = jcpfunction.LoadExtTextFile("F_" + AuftragsGUID+".xml", this);
		String SendeTag = "SendeAuftrag";
		// Aufträge mit Messwerten oder Ausstattung gehen an den erweiterten Sendeaufruf
		if (  LoadExtTextFile.contains("</Messwerte>") || LoadExtTextFile.contains("<Messwerte/>")  || LoadExtTextFile.contains("</Ausstattung>") || LoadExtTextFile.contains("<Ausstattung/>") ) {
			SendeTag = "SendeAuftrag2";
		}
		Log.d("genSOAPsendAuftrag", "SendeModus: " + SendeTag);
        // The chosen tag name is used both for the opening and the closing element.
        String SOAPpayload = "<"+SendeTag+" xmlns=\"http://www.vendor.example/MobileApp/\">\n"+this.genSOAPAuthBlock()+LoadExtTextFile
        						+"<Modus>"+BatchModus+"</Modus>\n</"+SendeTag+">\n";
        SOAPpayload = genSOAPEnvelope(SOAPpayload);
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
	 * Dismisses any open dialog first, so only one is shown and the field always points at the
	 * visible one.
	 */
	private void lockInterface(String literal) {
        if (myProgressDialog != null) {
        	myProgressDialog.dismiss();
        }
        myProgressDialog = ProgressDialog.show(MainActivity.this,"Einen Moment bitte.",literal,true);
	}

	/**
	 * Safe to call when no dialog was ever shown.
	 */
	public void unlockInterface() {
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
	}

	/**
	 * Takes the serialized list from ArtikelDataTab.txt when it reads cleanly. On any read error
	 * the XML is parsed instead, which also rewrites the serialized file. Lines with only six
	 * fields still load.
	 */
	public void loadArtikel() {
        Boolean result = true;
        try (FileInputStream fin = new FileInputStream(new File(getExternalFilesDir(null), "ArtikelDataTab.txt"))) {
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
            Log.d("Load ArtikelDataTab object", String.valueOf(ex));
        }
        
        // A failed read goes to the XML; a good but empty list leaves Artikel as it is.
        if (!result) {
        	loadArtikelFromXML();
        } else
        		
		if (ArtikelDataTab.size() > 0) {
			Artikel.clear();
			for (int i=0; i<ArtikelDataTab.size(); i++) {
				String[] tmpArray = ArtikelDataTab.get(i).split("\t",-1);
				// Keyed by field 1, the ArtikelNr, as loadArtikelFromXML does.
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
				Artikel.put(tmpArray[1], newArtikelEntry);
			}
		}

	}

    /**
     * Refills Monteure from Monteure.xml. A file without Monteur elements keeps the old map.
     */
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
            // The map is cleared only when the file has entries, so an empty answer does not wipe
            // the known fitters.
            if (nl.getLength() > 0) {
                Monteure.clear();
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    String PersonalNr = parser.getValue(e, "PersonalNr");
                    String MonteurName = parser.getValue(e, "MonteurName");
                    MonteurTyp newMonteur = new MonteurTyp(PersonalNr, MonteurName);
                    Monteure.put(PersonalNr, newMonteur);
                }
                Log.d("loadMonteure", "Monteure LinkedHashList ready");
            }
        } else {
            Log.e("loadMonteure", "Monteure.xml leer");
        }
    }

    /**
     * Same scheme for text blocks: cleared only when the file has entries, keyed by Kuerzel.
     */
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
        if (nl.getLength() > 0) {
            Textbausteine.clear();
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String Kuerzel = parser.getValue(e, "Kuerzel");
                String Bezeichnung = parser.getValue(e, "Bezeichnung");
                String Text = parser.getValue(e, "Text");
                TextbausteinTyp newTextbaustein = new TextbausteinTyp(Kuerzel, Bezeichnung, Text);
                Textbausteine.put(Kuerzel, newTextbaustein);
            }
            Log.d("loadTextbausteine", "Textbausteine LinkedHashList ready");
        }
    }

    /**
     * A long toast on the application context, so it also works while another screen is in front.
     */
    void WarnMessage(String literal) {
        Context context = getApplicationContext();
        CharSequence text = literal;
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }
    
    /**
     * Deserializes only ArrayList and String and rejects proxies, so the list files can only yield
     * lists of strings. Anything else fails with InvalidClassException, an IOException the callers
     * already catch.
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
     * Checks only the first characters: text starting with an XML declaration, "<Auft" or "<Atta"
     * passes. A null argument throws.
     */
    private Boolean verifycleanXML(String saubererString) {
    	if (saubererString.startsWith("<?xml")) return true;
    	if (saubererString.startsWith("<Auft")) return true;
    	if (saubererString.startsWith("<Atta")) return true;  
    	return false;
    }
    
    /**
     * Parses the catalog, replaces the map and the tab lists, and serializes them for the next
     * start.
     */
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
		// With no Artikel elements the old catalog is kept.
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
				if (ArtikelArt != null)
					newArtikelEntry.ArtikelArt = ArtikelArt;
				if (ArtikelID != null)
					newArtikelEntry.ArtikelID = ArtikelID;
				if (KurzText3 != null)
					newArtikelEntry.KurzText3 = KurzText3;
				Artikel.put(ArtikelNr, newArtikelEntry);
				ArtikelKeys.add(ArtikelNr);
				// toTabString gives the line format that loadArtikel splits, so the two must stay
				// in step.
				ArtikelDataTab.add(newArtikelEntry.toTabString());
			}
	    	Log.d("loadArtikel", "Artikel LinkedHashList ready");
	    	saveArtikelObjekt();
		}
	}

    /**
     * Reads the saved list, then merges Auftraege.xml from the server if present and deletes it,
     * sorts by date, and in a batch goes on with LadeNeueAuftraege. If the saved file cannot be
     * read, result is false and the map keeps its contents.
     */
    public void loadAuftraege() {
        String[] tmpArray;
        Boolean result = true;  // true ist gut
        File fl = new File(getExternalFilesDir(null), "AuftraegeDataTab.txt");
        if (fl.exists()) {
				// A zero-length file is reported, result stays true, and the map is rebuilt from
				// the AuftraegeDataTab list still in memory.
				if (fl.length()>0) {
		            try (FileInputStream fin = new FileInputStream(new File(getExternalFilesDir(null), "AuftraegeDataTab.txt"))) {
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
		                Log.d("Load AuftraegeDataTab object", String.valueOf(ex));
		            }
				} else {
					WarnMessage("Die Auftragsliste konnte nicht gelesen werden! Bitte brechen Sie das Programm ab.");
					Log.e("Load AuftraegeDataTab", "Die Auftragsliste length() = 0");
				}
        }
		// Each tab line becomes an entry keyed by its first field, the GUID.
		if (result) {
			Auftraege.clear();
			if (AuftraegeDataTab.size() > 0) {
				for (int i=0; i<AuftraegeDataTab.size(); i++) {
					tmpArray = AuftraegeDataTab.get(i).split("\t",-1);
					AuftragsListeEintrag newAuftragsListeEintrag;
					newAuftragsListeEintrag = new AuftragsListeEintrag(tmpArray);
					Auftraege.put(tmpArray[0], newAuftragsListeEintrag);
				}
				Log.d("loadAuftraege", "found saved Aufträge: " + Auftraege.size());
			}
		}

		// The server list is merged after the saved one, so local status changes on known orders
		// survive.
		File file = new File(getExternalFilesDir(null), "Auftraege.xml");
        if (file.exists()) {
        	Log.d("loadAuftraege", "found Auftraege.xml");
        	loadAuftraegeFromXML();
        }
    	sortAuftraege();
    	if (processingAufträge) {
    		Log.d("loadAuftraege", "starte batch LadeNeueAuftraege");
    		LadeNeueAuftraege();
    	}
	}

	
    /**
     * Queues orders that have an F_ file or the status archiviert or abgelehnt. The last one in
     * the list goes first: archived or declined orders only get their status sent, the others
     * their F_ file. Each answer lets processSOAPAnswer move to the next lower index.
     */
    private void SendeFertigeAuftraege () {
    	Log.d("SendeFertigeAuftraege", "Sendeliste erstellen");
    	AuftragsGUIDS.clear();
    	for (AuftragsListeEintrag temp : Auftraege.values()) {
			File f = new File(getExternalFilesDir(null), "F_" + temp.AuftragsGUID.toString() + ".xml");
			// The F_ file is looked up in the files folder itself; copies moved to backup no
			// longer count.
			if (f.exists() || temp.AuftragsStatus.equals("archiviert") || temp.AuftragsStatus.equals("abgelehnt") ) {
				AuftragsGUIDS.add(temp.AuftragsGUID.toString());
			}
    	}
    	if (AuftragsGUIDS.size() > 0) {
    		ControlData.put("batch", "SendeFertigeAuftraege");
    		lockInterface("Sende fertige Aufträge");
        	// Counting down from the end, e.g. with three orders the indexes 2, 1 and 0 are sent
        	// in that order.
        	AuftragsIndex = AuftragsGUIDS.size()-1;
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

	/**
	 * Sends one status for one order; the answer is handled under "setzeAuftragsStatus".
	 */
	private void genSOAPsetzeAuftragsStatus (String GUID, String Status) {
        Log.d("genSOAPsetzeAuftragsStatus", GUID+" "+Status);
    	SoapCommunication soapCommunication = new SoapCommunication();
        String AuthBlock = this.genSOAPAuthBlock();
        soapCommunication.SOAPCaller = "setzeAuftragsStatus";
        String SOAPpayload = "<SetzeStatus xmlns=\"http://www.vendor.example/MobileApp/\">"+AuthBlock+"<AuftragsGUID>" + GUID + "</AuftragsGUID><Status>"+Status+"</Status></SetzeStatus>";
		SOAPpayload = genSOAPEnvelope(SOAPpayload);
		soapCommunication.execute(SOAPpayload);
	}

	/**
	 * Asks the management service whether this customer's server has moved. GetWebServiceUpdate
	 * stays true until the answer is handled.
	 */
	private void genSOAPgetWebserviceOnlineUmstellung() {
		Log.d("genSOAPgetWebserviceOnlineUmstellung", "started");
		SoapCommunication soapCommunication = new SoapCommunication();
        soapCommunication.SOAPCaller = "getWebserviceOnlineUmstellung";
        String SOAPpayload;
        GetWebServiceUpdate = true;
        String buildDateAndTime = getResources().getString(R.string.application_build_date);
        // The build date resource must hold 14 digits, yyyyMMddHHmmss, which become
        // "yyyy-MM-ddTHH:mm:ss"; a shorter string throws StringIndexOutOfBoundsException.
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

    /**
     * Queues orders with status "neu" whose XML is not stored yet, last first; with none, sending
     * starts at once.
     */
    private void LadeNeueAuftraege () {
    	Log.d("LadeNeueAuftraege", "downloadListe erstellen");
    	AuftragsGUIDS.clear();
    	for (AuftragsListeEintrag temp : Auftraege.values()) {
			File f = new File(getExternalFilesDir(null), temp.AuftragsGUID.toString() + ".xml");
			// An order whose XML already exists is not fetched again.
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
        	SendeFertigeAuftraege();
        }
	}

	//XML Tools (AuftragsManager)
	//##########################################################################################################
	
	public void loadAuftraegeFromXML() {
		// Merges the server list. New orders are added; known ones keep their local entry, and
		// only a server status of "storniert" is copied onto them, unless they are already
		// archived. The file is deleted afterwards, so it is merged only once.
		XMLParser parser = new XMLParser();
		JCPFunctions jcp = new JCPFunctions();
		String auftraegeXML = jcp.LoadExtTextFile("Auftraege.xml",this);
		if (verifycleanXML(auftraegeXML) == false){
			WarnMessage("Auftraege.xml beschädigt");
			return;
		}
		Document doc = parser.getDomElement(auftraegeXML);
		NodeList auftraege = doc.getElementsByTagName("AuftragsItemIpad"); //nodes AuftragsItem
		Log.d("XML AuftragsDaten", "AuftragsZahl: " + auftraege.getLength());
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
		
		for (int i = 0; i < auftraege.getLength(); i++) {
			element = (Element) auftraege.item(i);
			ArrayList<String> AuftragsZeile = new ArrayList<String>();
			for (int d = 0; d < AuftragsDaten.length; d++) {
				AuftragsZeile.add(parser.getValue(element, AuftragsDaten[d]));
			}
			AuftragsListeEintrag auftrag=new AuftragsListeEintrag(AuftragsZeile.toArray(new String[AuftragsZeile.size()]));
			
			// A known GUID keeps its local data, including any status set on this device.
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
		// Saved even when nothing changed, so the file always matches the map.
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
		
		// Deleting the file stops a later loadAuftraege from merging it a second time.
		try {
			DeleteFileExtStor("Auftraege.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Rewrites AuftraegeDataTab from the map in its current order and serializes it; loadAuftraege
	 * reads the same list back.
	 */
	public void saveAuftraegeObjekt(){
		AuftraegeDataTab.clear();
		for (AuftragsListeEintrag value : Auftraege.values()) {
			AuftraegeDataTab.add(value.toTabString());
		}
		try (FileOutputStream fileout = new FileOutputStream(new File(getExternalFilesDir(null), "AuftraegeDataTab.txt"))) {
			Log.d("saveAuftraegeObjekt", getExternalFilesDir(null)+"/AuftraegeDataTab.txt");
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
	 * Compares canonical paths, so ".." and symbolic links are resolved first. A null base means
	 * the current working folder. Any IOException counts as outside.
	 */
	private boolean isInsideFolder(File base, File file) {
		try {
			File folder = (base != null) ? base : new File("").getAbsoluteFile();
			String basePath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator is appended so that a sibling with a longer name does not pass, e.g.
			// base "/a/files" must not accept "/a/files2/x".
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
		
		// Logging only; the caller name also selects the branch further below.
		if (SOAPCaller != null){
			if (DebugMode){MyLog("mylog.dat","SOAP Answer to "+ SOAPCaller);};
		}else{
			if (DebugMode){MyLog("mylog.dat","SOAP Answer without SOAPCaller");}
		}
		
		// auf DISC mitschreiben
		try {
			// Every answer is also written to SOAP_<caller>.txt, replacing the last answer to the
			// same caller.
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
		// as payload, and so is a short one that does not parse: the check below reports it.
		if (rsp.length()<1000){
			// Short answers may be error messages from the server, so they are checked before any
			// branch runs.
			Log.d("processSOAPAnswer","Nachrichtenlänge: "+String.valueOf(rsp.length()));
			if (rsp.equals("")){
				this.stopbatchActivity();
				WarnMessage("keine Antwort vom Server!");
				return;//keine Daten sind ein Fehler!
			}else if (doc != null){
				String status = parser.getValue((Element) doc.getElementsByTagName("Response").item(0), "Meldung");
				Log.d("processSOAPAnswer", status);
				if (status.equals("Ungültiger Login")){
					this.stopbatchActivity();
					WarnMessage(status);
					return;
				}
				// In a batch the missing order is taken off the list by the batch step below and
				// the batch goes on; outside a batch the method stops here.
				if (status.equals("AuftragsGUID nicht gefunden")){
					WarnMessage(status);
					if (this.processingAufträge == true){
						AuftragsNichtGefunden = true;//im Batch: Auftrag danach aus der Liste nehmen
					}else{
						return; //bei Einzelmeldung zurück auf Seite
					}
				}
			}
		}
		// Ends a running batch, as the errors above do, and clears the update flag so a failed
		// online switch does not leave it set.
		if (doc==null) {this.stopbatchActivity(); WarnMessage("Antwort vom Server nicht lesbar!"); 
		// Clears the update flag on an unreadable switch answer, so the order check does not stay
		// blocked.
		if (SOAPCaller.equals("getWebserviceOnlineUmstellung")){GetWebServiceUpdate=false;}
		return;}
		// The GUID from the answer becomes a file name, so it must resolve inside the files
		// folder. The code treats "noElement" as the value meaning the tag is missing.
		if (SOAPCaller.equals ("Auftrag")){
			NodeList auftrag = doc.getElementsByTagName("Auftrag");
			String AuftragsGUID="";
			element = (Element) auftrag.item(0);
			AuftragsGUID = parser.getValue(element, "AuftragsGUID");
			// A GUID that would lead outside the folder is only logged and nothing is written.
			if (!AuftragsGUID.equals("noElement") && !isInsideFolder(getExternalFilesDir(null), new File(getExternalFilesDir(null), AuftragsGUID+".xml"))){
				Log.e("processSOAPAnswer", "ungültige AuftragsGUID: "+AuftragsGUID);
			}else if (!AuftragsGUID.equals("noElement")){
				try {
					MyLog("mylog.dat","SOAP saving Auftrag: "+AuftragsGUID+".xml");
					WriteFileExtStor(rsp.trim(), AuftragsGUID+".xml");
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Outside the batch the order was asked for by ladeAuftrag, so it is shown now.
				if (!this.processingAufträge) ladeAuftragmitGUID(AuftragsGUID);
			}else{ //Fehlerbehandlung Auftrag nicht gefunden
			WarnMessage("AuftragsGUID nicht gefunden!");
			MyLog("mylog.dat","Kein Auftrag zu AuftragsGUID: "+AuftragsGUID);
			}
		}
		
		// Decodes the base64 text in buf and writes it to Logo.png, replacing any older file.
		if (SOAPCaller.equals ("Logo")){
		NodeList buffer = doc.getElementsByTagName("GetStammdatenResult");
		String base64String = parser.getValue((Element) buffer.item(0), "buf");
		
		byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
		File file = new File(getExternalFilesDir(null), "Logo.png");
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
			bos.write(decodedString);
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		
		// ErrCode "0" means success. Each entry whose ServerNrVon matches our server moves
		// Betriebsart to "web" plus ServerNrNach, e.g. "Standard-20" becomes "web22" for an entry
		// from 20 to 22, and setupInterface reduces that to "22" for the new URL.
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
			
			// On an error code nothing is switched; only the flag is cleared below.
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
					akteBetriebsartURL = "web"+this.Konfiguration.get("Betriebsart").toString().replaceAll("[^\\d.]", "");
					//War ich der Startpunkt einer Umstellung?
					BetriebsartVorURL = "web" + parser.getValue(umstellung, "ServerNrVon");
					// Only entries starting at our current server apply, and a move to the same
					// number is ignored.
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
		
		// The fitter list is stored and parsed right away, which also refreshes the label.
		if (SOAPCaller.equals("Monteure")){
			try {
				WriteFileExtStor(rsp.trim(), "Monteure.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Monteure direkt parsen!
			loadMonteure();
		}
		
		// On "Alles OK" the order is deleted on the device, which also moves its F_ file into
		// backup. In a batch the current AuftragsGUIDS entry is used, otherwise the open order,
		// and the screen is cleared.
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
			// Any other text, or a SOAP fault reason, is shown as a server error and the order
			// stays.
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
		
		// Same scheme for a status change: on success the order is removed from the device.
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
				}else if (this.Auftrag.get("AuftragsGUID") != null){
					// A cancelled order archived by ladeAuftrag is not loaded; it stays in the
					// list as archiviert until the next batch.
					deleteAuftrag(this.Auftrag.get("AuftragsGUID").toString());
					clearInterface();
				}
			}else{
				Toast.makeText(context, "Server Fehler: "+errorCode, Toast.LENGTH_LONG).show();
				Log.e("Serverproblem",errorCode);
			}
		}

		
		// The list is only written here; the batch step below merges it through loadAuftraege.
		if (SOAPCaller.equals("Auftraege")){
			try {
				WriteFileExtStor(rsp.trim(), "Auftraege.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
			//überblendete Meldung über der Listview entfernen
			myProgressDialog.dismiss();
		}

		// The merged list is also kept as <GUID>_ATL.xml, named by the current batch entry, so
		// this branch needs the holeAttachmentsListen batch to be running.
		if (SOAPCaller.equals("AttachmentListe")){
			//Hier werden nun alle Parameter der Attachments eines Vorgangs eingepackt
			parseAttachmentListe(rsp.trim());
			
			try {
				WriteFileExtStor(rsp.trim(), this.AuftragsGUIDS.get(this.AuftragsIndex).toString()+"_ATL.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
		
		// Saves one downloaded attachment under <AuftragsGUID>/<Dateiname> after base64 decoding,
		// and marks it "fromserver".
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
			// The decoded bytes are written unchanged; the file name comes from the answer and is
			// checked below.
			byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
			
			//eigenes Verzeichnis pro Auftrag
			File baseDir = this.getExternalFilesDir(null);
			File folder = new File(baseDir, AuftragsGUID);
			File file = new File(baseDir, AuftragsGUID+"/"+Dateiname);
			// Both checks are needed: the order folder must lie in the base folder, and the file
			// must lie in the order folder. A Dateiname such as "../x" is rejected. The attachment
			// status is set only when the file was written; otherwise it stays as it was.
			if (isInsideFolder(baseDir, folder) && isInsideFolder(folder, file)){
				this.guarateeFolder(AuftragsGUID);
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
					bos.write(decodedString);
					bos.flush();
					this.setzeAttachmentStatus("fromserver", AuftragsGUID, AttachmentGUID);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				Log.e("AttachmentLaden", "ungültiger Dateiname: "+AuftragsGUID+"/"+Dateiname);
			}
		}
		
		// On success every "readytosend" attachment of the current batch order becomes "sent".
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
				this.setzeAttachmentsStatus(this.AuftragsGUIDS.get(this.AuftragsIndex));
				}
			else{
				Toast.makeText(context, "Server Fehler: "+errorCode, Toast.LENGTH_LONG).show();
				Log.e("Serverproblem",errorCode);
			}
		}
		
		// On success the old basket list is dropped before parsing, so the server list replaces
		// it; loadUGLListeFromXML then leads to waehleUGL.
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
				// The fixed GUID key holds the basket list; removing it first keeps baskets gone
				// from the server out of the choice.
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
					myProgressDialog.dismiss();
				}
			}else{
				myProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Konnte Warenkorbliste nicht abrufen! Bitte prüfen Sie Ihre Zugangsdaten im Büro.", Toast.LENGTH_LONG).show();
				Log.e("GetUGLWarenkorb",errorCode);
				MyLog("mylog.dat","GetUGLWarenkorb: "+ errorCode);
			}
			
		}
		
		// On success the basket positions are offered for adoption through showPositionen.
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
		
		// Only a failure is reported; success needs no further step.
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
			// Batches go on here. The fetch and send batches step AuftragsIndex down and request
			// the next item; at 0 they move on, fetch to send to finishBatch. Other batch names
			// step down and call doNextBatchJob. With no batch name, the list answer has arrived
			// and loadAuftraege starts the fetch batch.
			if (this.ControlData.get("batch")!= null){				
				// Three new orders are fetched at indexes 2, 1 and 0, then sending starts.
				if (this.ControlData.get("batch").equals("LadeNeueAuftraege")){
					//Ggf. Auftrag löschen
					if (AuftragsNichtGefunden){
						//aus der Liste nehmen
						this.Auftraege.remove(this.AuftragsGUIDS.get(this.AuftragsIndex));
						this.saveAuftraegeObjekt();
					}
					
					//Laden oder Sende Batchverarbeitung
					if (AuftragsIndex>0){
					// Counts down because the lists are worked from their end.
					AuftragsIndex--;
					Log.d("batch", "hole nächsten Auftrag: "+this.AuftragsGUIDS.get(this.AuftragsIndex));
					genSOAPgetAuftrag(this.AuftragsGUIDS.get(this.AuftragsIndex));
					}else{
					Log.d("batch", "alle neuen Aufträge geholt");
					//nun erst zurück ins Büro
					this.SendeFertigeAuftraege();
					}
				}else if (this.ControlData.get("batch").equals("SendeFertigeAuftraege")){
					// Each order is sent as its status requires: archived and declined orders only
					// get the status, the others their file.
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
					if (AuftragsIndex>-1){AuftragsIndex--;}//wurde im Attachment Objekt nicht benutzt, daher erst zunächst ebenso rückwärts
					doNextBatchJob();
					Log.d("batch", "no attachment/order to download");
				}
			}else{
				// Merges the fresh Auftraege.xml, and because processingAufträge is set,
				// loadAuftraege goes on with LadeNeueAuftraege.
				this.loadAuftraege();
			}
		}
}

    // zeige Liste der Positionen an
    private void showPositionen(String UGLWarenkorbXML) {
        // Builds basket lines as "Menge ArtikelNr KurzText1 KurzText2", tab-separated, with the
        // prices as keys. The whole XML is kept in ControlData, so addPositionsFromUGLXML can take
        // the positions after the user confirms.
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
                // trimNumber turns "2.0" into "2" and "2.5" into "2.5", shown here as "2,5".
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
        // Without an open order the list is not shown; the XML stays in ControlData all the same.
        if (Auftrag.get("AuftragsGUID") == null) return;
        SELViewCaller = "UGLListeAuswahl";
        Intent intent = new Intent(getApplicationContext(), SelListView.class);
        intent.putExtra("SELData", SELData);
        intent.putExtra("SELDataKeys", SELDataKeys);
        intent.putExtra("SELListViewCaller", SELViewCaller);
        startActivityForResult(intent, 0);
    }

    /**
     * Adds every basket position to the order, then saves and redraws once. Quantities such as
     * "2.5" are stored as "2,5".
     */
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
                // The quantity is shortened and written with a comma, as the list shows it.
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
            if (setze) {
                // fill the Table
                adapter.notifyDataSetChanged();
                saveAuftrag((String) Auftrag.get("AuftragsGUID"));
                updateDisplay();
            }
        }
    }

    /**
     * Drops ".0" from whole numbers: "3.0" gives "3", "2.50" gives "2.5". Null or non-numeric
     * input throws.
     */
    private String trimNumber(String tmpNumber) {
        float Number = Float.valueOf(tmpNumber);
        int intNumber = (int) Number;
        if (intNumber == Number) return String.valueOf(intNumber);
        else return String.valueOf(Number);
    }

    /**
     * Reads the basket list only when UGLAttachmentListe.xml exists.
     */
    private void loadUGLListeFromXML() {
        Log.d("loadUGLListeFromXML", "start");

        File UGLfile = new File(getExternalFilesDir(null), "UGLAttachmentListe.xml");
        if (UGLfile.exists()) parseUGLAttachmentListe("");
    }

    // Setze den Status eines Attachments eines Auftrags
    private void setzeAttachmentStatus(String Status, String AuftragsGUID, String AttachmentGUID) {
        // The order must have a list in Attachments, or this throws. Matching entries get the
        // status and the list is saved once.
        int i;
        Boolean setze = false;
        Log.d("setzeAttachmentStatus", Status + " für Attachment " + AttachmentGUID);
        ArrayList<AttachmentTyp> AttachmentListe = Attachments.get(AuftragsGUID);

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
     * Resets all batch state and closes the dialogs of both screens, so the next batch starts from
     * scratch.
     */
    public void stopbatchActivity() {
        if (ControlData.get("batch") != null) ControlData.remove("batch");
        if (myProgressDialog != null) myProgressDialog.dismiss();
        if (myWebService != null) {
            if (myWebService.myProgressDialog != null) myWebService.myProgressDialog.dismiss();
        }
        processingAufträge = false;
        processingAttachments = false;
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

    /**
     * Turns every "readytosend" attachment of one order into "sent"; an order without a list is
     * skipped.
     */
    private void setzeAttachmentsStatus(String AuftragsGUID) {
        int i;
        Boolean setze = false;
        Log.d("setzeAttachmentsStatus", "für Auftrag " + AuftragsGUID);
        ArrayList<AttachmentTyp> AttachmentListe = Attachments.get(AuftragsGUID);
        if (AttachmentListe != null) {
            AttachmentListe = Attachments.get(AuftragsGUID);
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
        // Ends the order batch. Then it asks whether to sync attachments through the WebService
        // screen, or, with askattsync false, uploads at once and sets the flag back.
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
            // This path is taken after syncAuftrAndAtt(true), which asked for both syncs together.
            askattsync = true;
            uploadAttachments();
        }
    }

    /**
     * Reloads the fitters, then refreshes the label and aktMonteur.
     */
    public void loadMonteure() {
        Log.d("loadMonteure", "Lade Monteure");
        loadMonteureFromXML();
        updateMonteurLabel();
    }

    public void loadTextbausteine() {
        Log.d("loadTextbausteine", "Lade Textbausteine");
        loadTextbausteineFromXML();
    }


    /**
     * Empties Auftrag and all per-order lists and DOM references, so any code that checks
     * AuftragsGUID sees no order. When online it also asks the server for the count of new orders.
     */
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

        // Clearing Auftrag is what marks "no order loaded" for the click handlers.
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

        // Refreshes the count of new orders shown next to the list button.
        if (isNetworkOnline(false) == true) checkAuftragsListe();
        // reset ordnen button
        Button b = (Button) findViewById(R.id.buttonOrdneArtikel);
        if (ordneArtikel) {
            b.setText("Ordnen");
            ordneArtikel = false;
        }
    }

    // Kopiere Adressen
    public void copyAddress(View v) {
        // Puts the same AdressTyp object under both keys, so a later edit of either address
        // changes both.
        Log.d("copyAddress", "AdrBaustelle to AdrRechnung");
        if (Auftrag.get("AdrBaustelle") != null) {
            Auftrag.put("AdrRechnung", Auftrag.get("AdrBaustelle"));
            saveAuftrag((String) Auftrag.get("AuftragsGUID"));
            updateDisplay();
        }
    }

    // AuftragsListeHolen
    public void holeAuftragsListe(View v) {
        // Public entry for the button handler, also used by syncAuftrAndAtt.
        holeAuftragsListePub();
    }

    /**
     * Needs an open order and the network, because the chosen basket is linked to the open order.
     */
    public void UGLAuswahl(View v) {
        Log.d("UGLAuswahl", "started from View");

        if (Auftrag.get("AuftragsGUID") == null) return;
        if (isNetworkOnline(true) == false) return;
        genSOAPgetUGLListe();
    }

    /**
     * Asks for confirmation before declining the open order.
     */
    public void AuftragAblehnen(View v) {
        Log.d("AuftragsAblehnen", "AuftragAblehnen geklickt");
        if (Auftrag.get("AuftragsGUID") == null) return;
        new AlertDialog.Builder(this).setTitle("Auftrag ablehnen").setMessage("Wollen Sie diesen Auftrag wirklich ablehnen?")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The status is saved locally first, so if the device is offline now,
                        // SendeFertigeAuftraege sends it in the next batch.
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

    /**
     * Starts the full sync: list, fetch new orders, send finished ones.
     */
    public void holeAuftragsListePub() {
        Log.d("holeAuftragsListe", "Start");
        if (isNetworkOnline(true) == false) return;
        processingAufträge = true;
        lockInterface("hole Auftragsliste");
        genSOAPgetAuftragsliste();
    }

    /**
     * GET with customer and device numbers; ServerQuest shows the returned count.
     */
    void checkAuftragsListe() {
        String url = SykaURL + "iPadAbgleich.asmx/NeueAuftraege?Syka_KdNr=" + Konfiguration.get("SykaKdNr").toString() + "&GeraeteID=" + Konfiguration.get("GeraeteID").toString();
        new ServerQuest().execute(url);
    }

    // Auftrag löschen
    public void deleteAuftrag(String AuftragsGUID) {
        // Removes the list entry and every local file of the order, moves F_ into backup and
        // clears Auftrag. That backup copy later marks the order as sent for ladeAuftragmitGUID
        // and ladeAuftrag.
        int i;
        Log.d("deleteAuftrag", "delete from Aufträge " + AuftragsGUID);
        if (DebugMode) MyLog("mylog.dat", "delete Auftrag " + AuftragsGUID);
        Auftraege.remove(AuftragsGUID);
        saveAuftraegeObjekt();
        //delete all files
        String[] datein = {"MW_" + AuftragsGUID + ".xml", "AU_" + AuftragsGUID + ".xml", AuftragsGUID + ".xml", "S_" + AuftragsGUID + ".xml", "H_" + AuftragsGUID + ".html", AuftragsGUID + "_SIG.png", AuftragsGUID + ".pdf", AuftragsGUID + "_ATL.xml"};
        // Only existing files are deleted; a failed delete is logged by DeleteFileExtStor.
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
        backup(AuftragsGUID);
        Auftrag.clear();
    }

    // backup
    private void backup(String AuftragsGUID) {
        // Moves F_<GUID>.xml into the backup folder; a failed rename is logged.
        guarateeFolder("backup");
        File oldfile = new File(getExternalFilesDir(null), "F_"+AuftragsGUID+".xml");
        if (oldfile.exists()) {
            File newfile = new File(getExternalFilesDir(null), "backup/F_" + AuftragsGUID + ".xml");
            if (!oldfile.renameTo(newfile)) {
                MyLog("mylog.dat", "Error backing up F_" + AuftragsGUID + ".xml");
            }
        }
    }

    // neuer Auftrag 1_Auftrag anlegen
    public void neuerAuftrag(View v) {
        // Clears the screen first, so the new order starts from empty lists.
        Log.i("neuerAuftrag", "Start");

        clearInterface();
        ladeAuftragmitGUID("TemplateNeuerAuftrag.xml");
    }

    // neue Position 5_Positionen anlegen
    public void neuerArtikel(View v) {
        // A new manual position starts with empty fields and quantity "1"; onActivityResult adds
        // it only when EditView returns data.
        if (Auftrag.get("AuftragsGUID") == null) return;
        ArtikelTyp tmp = new ArtikelTyp("", "", "", "", "", "");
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

    /**
     * The list screen reads Textbausteine itself; only the caller name is passed.
     */
    public void waehleTextbaustein(View v) {
        if (Auftrag.get("AuftragsGUID") == null) return;
        Intent listIntent = new Intent(v.getContext(), SelListView.class);
        SELViewCaller = "Textbaustein";
        listIntent.putExtra("SELListViewCaller", SELViewCaller);
        startActivityForResult(listIntent, 0);
    }

    /**
     * Saves a dirty open order first. Each list line is "Termin\nVorgangsNr\nOrt, Strasse Status:
     * ..."; lines and keys are tab-joined in the same order, so SelListView can return the GUID of
     * the chosen line.
     */
    public void waehleAuftrag(View v) {
        Intent listIntent = new Intent(v.getContext(), SelListView.class);
        if (Auftrag.get("AuftragsGUID") != null) {
            if (needSaveA == true)
                saveAuftrag(Auftrag.get("AuftragsGUID").toString());
        }
        SELViewCaller = "Auftrag";
        sortAuftraege();
        String SELData = "";
        String SELDataKeys = "";
        int counter = 0;
        // Iterates in sorted order, because sortAuftraege ran just before.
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

    /**
     * Lists the baskets under the fixed GUID; without such a list no screen opens.
     */
    public void waehleUGL() {
        Intent listIntent = new Intent(getApplicationContext(), SelListView.class);
        SELViewCaller = "UGL";
        ArrayList<AttachmentTyp> AttachmentListe = Attachments.get("00000000-0000-0000-0000-000000000000");

        if (AttachmentListe != null) {
            String SELData = "";
            String SELDataKeys = "";
            int counter = 0;
            for (AttachmentTyp at : AttachmentListe) {
                counter++;
                Log.d("waehleUGL", "Dateiname " + at.Dateiname.substring(0, 1));
                // Only UGL items with a title whose file name begins with "B" are listed.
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

    /**
     * Sorts by geplanterTermin as text, which matches time order for the "yyyy-MM-ddThh:mm:ss"
     * form. A zero-padded counter is appended to keep equal dates apart.
     */
    private void sortAuftraege() {
        int counter;
        LinkedHashMap<String, AuftragsListeEintrag> sortedMapGUID = new LinkedHashMap<>();
        counter = Auftraege.size();
        // Padding width equals the digits of the order count, e.g. 12 orders give "00".
        String str = new String(new char[String.valueOf(counter).length()]).replace('\0', '0');
        //iterate through map and fill second map with converted keys
        for (String key : Auftraege.keySet()) {
            Log.d("sortAuftraege", "Termin:" + Auftraege.get(key).geplanterTermin + " " + counter);
            String num = String.valueOf(counter);
            // The counter counts down: with 12 orders the first gets "12", the tenth "03", so
            // among equal dates later entries sort first.
            sortedMapGUID.put(Auftraege.get(key).geplanterTermin + (str + num).substring(num.length()), Auftraege.get(key));
            counter--;
        }
        ArrayList<String> keyList = new ArrayList<>(sortedMapGUID.keySet());
        Collections.sort(keyList);
        Log.d("sortAuftraege", "SelectedKey");
        Auftraege.clear();
        for (String key : keyList) {
            Auftraege.put(sortedMapGUID.get(key).AuftragsGUID, sortedMapGUID.get(key));
        }
        sortedMapGUID.clear();

    }

	/**
	 * Handles results by the caller fields set before each start. The camera result comes first;
	 * everything else needs a returned intent. At the end the order is saved, list data updated,
	 * changed equipment or readings trees written, and all caller fields reset.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Boolean needsaveauftrag = false;
		Boolean needsaveaddress = false;
		// TAKE_PICTURE_WITH_CAMERA is the documentation photo. The file is expected at <external
		// files>/<AuftragsGUID>/<NewAttFilename>. It is appended to that order's attachment list,
		// which is created on first use.
		if  ((requestCode == TAKE_PICTURE_WITH_CAMERA) && (resultCode == RESULT_OK)) {
			// Dokufoto aufgenommen
			String lAuftragsGUID = Auftrag.get("AuftragsGUID").toString(); 
			// The photo is expected at <external files>/<GUID>/<NewAttFilename>.
			File MyAttFile = new File(getExternalFilesDir(null), lAuftragsGUID + "/" + NewAttFilename);
			if ((NewAttFilename != "") && (MyAttFile.exists())) {
				AttachmentTyp lPiktograma = new AttachmentTyp();
				lPiktograma.Dateiname = NewAttFilename;
				lPiktograma.Bezeichnung = "Dokufoto";
				lPiktograma.AttachmentArt = "Bild";
				lPiktograma.AuftragsGUID = lAuftragsGUID; 
				lPiktograma.AttachmentGUID = stringWithUUID();
				lPiktograma.Status = "readytosend";
				// The first attachment of an order creates its list.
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
		// Without an intent only the camera result and the tree saves below apply.
		if  (intent != null) {
			
			// A list result is consumed once: the caller field is cleared before acting.
			if (SELViewCaller.equals("Auftrag")) {
				SELViewCaller = "";
				// "none" means the list was left without a choice.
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
				// Multiple selected articles arrive tab-separated. Each known one is added as a copy
				// of the catalog entry with quantity "1"; unknown keys are only logged.
				String[] selectedArtname = intent.getStringExtra("SelectedKey").toString().split("\t");
				// Several chosen articles arrive tab-separated; each known one is added as a copy
				// with quantity "1".
				for (int i=0;i<selectedArtname.length;i++) {
					Log.d("Adding Artikel","'"+selectedArtname[i]+"'");
					ArtikelTyp katalogArtikel = Artikel.get(selectedArtname[i]);
					// The new position copies the catalog entry, so later edits do not change the
					// catalog.
					if (katalogArtikel != null) { 
						ArtikelTyp lArtikel = new ArtikelTyp(katalogArtikel.HKZ, katalogArtikel.ArtikelNr, katalogArtikel.KurzText1,
								katalogArtikel.KurzText2, katalogArtikel.Langtext, katalogArtikel.Verkaufspreis);
						lArtikel.KurzText3 = katalogArtikel.KurzText3;
						lArtikel.ArtikelArt = katalogArtikel.ArtikelArt;
						lArtikel.ArtikelID = katalogArtikel.ArtikelID;
						lArtikel.setMenge("1");
						Positionen.add(lArtikel);
					} else {
						Log.d("Error adding Artikel","'"+selectedArtname[i]+"'");
					}
				}
				adapter.notifyDataSetChanged();
				needsaveauftrag=true;
			}

			// The chosen AdressTyp object from Adressen is put into the order itself, and its
			// eMail fills the customer mail field.
			if (SELViewCaller.equals("AdrBaustelle")) {
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				Log.i("Selected AdrBaustelle", intent.getStringExtra("SelectedKey"));
				String lAddressNr = intent.getStringExtra("SelectedKey");
				// The key must be in Adressen, or lAddress is null and reading its eMail throws.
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

			// The chosen text is appended to the done text with a space, or set when that text is
			// empty.
			if (SELViewCaller.equals("Textbaustein")) {
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				Log.i("Selected Textbaustein", intent.getStringExtra("SelectedKey"));
				String lTxtBausteinNr = intent.getStringExtra("SelectedKey");
				TextbausteinTyp lTextbaustein = Textbausteine.get(lTxtBausteinNr);
    			EditText mytextDone = findViewById(R.id.textDone);
    			if (mytextDone.getText().toString().equals("")) {
        			mytextDone.setText( lTextbaustein.Text);
    			} else {
        			mytextDone.setText(mytextDone.getText()+" "+ lTextbaustein.Text);	    				
    			}
    			needsaveauftrag=true;
			}

			// EditView returns the values and their keys; UpdateArtikel sets only the named fields
			// of the row at editPosition.
			if (EditViewCaller.equals("Position")) {
				if (intent.hasExtra("Edited")) {
					Log.i("Edited Position", intent.getStringArrayListExtra("Edited").get(2).toString());
					String[] selectedArtdata = intent.getStringExtra("Keys").split("\t",-1);
					// Keys come from EditView, so the order of values follows them.
					Positionen.get(editPosition).UpdateArtikel(selectedArtdata,intent.getStringArrayListExtra("Edited")); 
					adapter.notifyDataSetChanged();
					needsaveauftrag=true;
				}
			}

			// Fetches the chosen basket; its answer opens the position list.
			if (SELViewCaller.equals("UGL")) {
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				// Rufe Warenkorb vom UGL ab
				Log.i("Selected UGL", intent.getStringExtra("SelectedKey"));
				genSOAPGetUGLWarenkorb(intent.getStringExtra("SelectedKey"));
			} 

			// After confirming the basket list, all its positions are added and the basket is
			// linked to this order.
			if (SELViewCaller.equals("UGLListeAuswahl")) {
				// UGL Warenkorb zur Auswahl der Teilemenge gezeigt
				SELViewCaller = "";
				if (intent.getStringExtra("SelectedKey").equals("none")) {
					return;
				}
				// Übernehme Positionen aus dem UGL-Warenkorb
				Log.i("Selected UGLListeAuswahl", intent.getStringExtra("SelectedKey"));
				// Uses the XML kept by showPositionen.
				addPositionsFromUGLXML(ControlData.get("UGLWarenkorbXML").toString());
				genSOAPSetAttchAuftragsGUID();
			} 

			// A new manual position is added only when EditView returns edited data.
			if (EditViewCaller.equals("neuePosition")) {
				// Füge neue manuelle Position hinzu
				if (intent.hasExtra("Edited")) {
					Log.i("Edited Position", intent.getStringArrayListExtra("Edited").toString());
					ArrayList<String> lNewPosition =intent.getStringArrayListExtra("Edited");  
					String[] lKeys = intent.getStringExtra("Keys").split("\t",-1);
					// Starts with price "0.00", then takes the edited fields.
					ArtikelTyp lArtikel = new ArtikelTyp("","","","","",MoneyFormatDB("0,00"));
					lArtikel.UpdateArtikel(lKeys,intent.getStringArrayListExtra("Edited")); 
					lArtikel.ArtikelArt = "manuell";
					Positionen.add(lArtikel);
					adapter.notifyDataSetChanged();
					needsaveauftrag=true;
				}
			}
			// Replaces the edited time row with a new struct from the returned fields.
			if (EditViewCaller.equals("Arbeitszeit")) {
				if (intent.hasExtra("Edited")) {
					Log.d("Edited Position", intent.getStringArrayListExtra("Edited").get(2).toString());
					ArrayList<String> lNewPosition =intent.getStringArrayListExtra("Edited");
					ArbeitszeitStruct lArbeitszeiten;
					// Six values mean no FahrStrecke (every type but Anfahrt), seven include it.
					// Datum is joined with each time as "<Datum>T<time>", and LfdNr is the row
					// index plus one.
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
			// Updates the site address in place; its AdressNr is kept.
			if (EditViewCaller.equals("AdrBaustelle")) {
				if (intent.hasExtra("Edited")) {
					Log.i("Edited AdrBaustelle", intent.getStringArrayListExtra("Edited").get(2).toString());
					ArrayList<String> lEditedAddress =intent.getStringArrayListExtra("Edited");
					
					AdressTyp lOldAddress = ((AdressTyp)Auftrag.get("AdrBaustelle")); 
					// EditView got the fields without AdressNr, so it goes back to index 0 to
					// match setAdress's 13-field order.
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
			// Header fields are written into Auftrag under their keys, and the list entry is
			// updated further down.
			if (EditViewCaller.equals("Kopfdaten")) {
				if (intent.hasExtra("Edited")) {
					Log.d("Edited Kopfdaten", intent.getStringArrayListExtra("Edited").get(2).toString());
					Log.d("Edited Kopfdaten Keys", intent.getStringExtra("Keys"));
					ArrayList<String> lNewdata =intent.getStringArrayListExtra("Edited");  
					String[] lKeys = intent.getStringExtra("Keys").split("\t",-1);
					// Values and keys come in the same order, as sent.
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
			// Writes the edited settings, saves them and rebuilds the interface.
			if (EditViewCaller.equals("Konfiguration")) {
				if (intent.hasExtra("Edited")) {
					String[] lKeys = intent.getStringExtra("Keys").split("\t",-1);
					for (int i=0;i<lKeys.length;i++) {
						Log.d("Setting conf",lKeys[i]+"->"+intent.getStringArrayListExtra("Edited").get(i));
						Konfiguration.put(lKeys[i], intent.getStringArrayListExtra("Edited").get(i));
					}
					// Only in the development mode are all values logged, otherwise just the first
					// value, so the password is not written to the log.
					if (Konfiguration.get("Betriebsart").equals("Entwicklung")){
						Log.d("Edited Konfiguration", intent.getStringArrayListExtra("Edited").toString());
					} else {
						Log.d("Edited Konfiguration", intent.getStringArrayListExtra("Edited").get(0));
					}
					// setupInterface then rebuilds SykaURL from a possibly changed Betriebsart.
					saveKonfiguration();
					// Belege UI neu
					setupInterface();
					updateMonteurLabel();
				}
			}				
			// Refreshes the header after any result while an order is open.
			if (Auftrag.get("AuftragsGUID") != null) {
				updateDisplay();
			}
			if (needsaveauftrag) {
				saveAuftrag((String)Auftrag.get("AuftragsGUID"));
				updateDisplay();
			}
			// Site address and planned date are copied into the list entry, so the order list
			// shows current data.
			if (needsaveaddress) {
				// Übernehme geänderte Baustellendaten in die Auftragsliste
				AdressTyp lAdrBaustelle = (AdressTyp)Auftrag.get("AdrBaustelle");	
				// Auftrag must still hold an order here, as it does after an address or header
				// edit.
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
		// written, to AU_/MW_<GUID>.xml, and each flag is cleared once its file is written.
		if (needSaveAU) {
			Log.d("main onActivityResult", "save AU_" + Auftrag.get("AuftragsGUID") + ".xml");
			saveNodeXMLtoFile("AU_" + Auftrag.get("AuftragsGUID") + ".xml", AusstattungNL.item(0));
			needSaveAU = false;
		}
		if (needSaveMW) {
			Log.d("main onActivityResult", "save MW_" + Auftrag.get("AuftragsGUID") + ".xml");
			saveNodeXMLtoFile("MW_" + Auftrag.get("AuftragsGUID") + ".xml", MesswerteNL.item(0));
			needSaveMW = false;
		}

		// All caller fields are cleared, so the next result cannot be taken for this one.
		editPosition=-1;
		SELViewCaller="";
		EditViewCaller="";
		InfoViewCaller="";
		NewViewCaller="";
		NewAttFilename = "";
	}

	/**
	 * Rebuilds the whole file from the map; parseAttachmentListe("") reads it back.
	 */
	private void saveAttachmentsListe() {
		Log.d("saveAttachmentsListe", "function start");
		// Anhangliste schreiben
		String xml = "<AttachmentListe>"+"\n";
		// Orders follow the map's order, and attachments their list order.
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
		// Checks the state before loading: an F_ file marks the order as "Postausgang"; erledigt
		// is deleted; storniert becomes archiviert and is reported to the server; archiviert
		// stops. Otherwise a local file is loaded, or the order is requested and shown when the
		// answer arrives. The GUID must be in Auftraege.
		Log.i("ladeAuftrag",AuftragsGUID);
		
		clearInterface();

		// Auftrag bereits fertig gemeldet?
		File AuftragErledigt = new File(getExternalFilesDir(null), "F_" + AuftragsGUID + ".xml");
		// An F_ file means the order was finished on this device and waits to be sent.
		if (AuftragErledigt.exists()) {
			WarnMessage("Auftrag ist bereits erledigt!");
			Auftraege.get(AuftragsGUID).setStatus("Postausgang");
			saveAuftraegeObjekt();
			return;
		} else {
			// Status des Auftrags prüfen
			if (Auftraege.get(AuftragsGUID).AuftragsStatus.equals("erledigt")) {
				// A completed order is removed from the device.
				WarnMessage("Auftrag ist bereits erledigt!");
				deleteAuftrag(AuftragsGUID);
				return;
			} else if (Auftraege.get(AuftragsGUID).AuftragsStatus.equals("storniert")) {
				// A cancelled order is archived locally and, when online, on the server too.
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
				// A "Postausgang" entry whose F_ file was sent (its backup copy exists) is dropped
				// from the list, and loading continues below, where the order is removed. Without
				// the copy the entry stays, and the load takes the status of the order file.
				if (Auftraege.get(AuftragsGUID).AuftragsStatus.equals("Postausgang")) {
					if (new File(getExternalFilesDir(null), "backup/F_" + AuftragsGUID + ".xml").exists()) {
						Auftraege.remove(AuftragsGUID);
						saveAuftraegeObjekt();
					}
				}
			}
		}
		// Lade Dateinamen um zu entscheiden - geladen oder erstmalig?
		File AuftragsFileOnStandby = null;
		File AuftragsFileActive = null;
			AuftragsFileOnStandby = new File(getExternalFilesDir(null), AuftragsGUID + ".xml");
			AuftragsFileActive = new File(getExternalFilesDir(null), "S_" + AuftragsGUID + ".xml");
		// Either file is enough to load locally; S_ is the preferred one.
		if (AuftragsFileOnStandby.exists() || AuftragsFileActive.exists())  {
			ladeAuftragmitGUID(AuftragsGUID);
		} else {
			// Wenn noch nicht runtergeladen SOAP Request
			Log.i("ladeAuftrag",AuftragsGUID + " nicht local vorhanden");
			if (isNetworkOnline(true) == false) {
				return ;
			}			
			Log.i("ladeAuftrag",AuftragsGUID + " versuche download...");
			// Outside a batch, the "Auftrag" answer branch shows the order once it is stored.
			genSOAPgetAuftrag(AuftragsGUID);
		}
	}

	/**
	 * Durch Button angestoßen
	 * Speichert den Auftrag und zeigt ihn als HTML an
	 * @param view
	 */
	public void zeigeAuftragHTML(final View view) {
		// Shows the saved order as HTML through the WebService screen; only with an open order.
		if (Auftrag.get("AuftragsGUID") == null) {
			WarnMessage("Bitte einen Auftrag wählen.");
			return;
		}

		// Prüfe ob Auftrag abgeschlossen ist, andernfalls kein Export
		Spinner mySpinner=findViewById(R.id.spinnerAuftragsStatus);
		// Only the finished states LeistungErbracht and TeilErledigt allow the export.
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
		// Sending by mail needs an address in the customer mail field.
		if (MailSenden.isChecked() && lEMail.equals("")){
			WarnMessage("Bitte Kundenemail eintragen.");
			return;
		}

		Log.i("zeigeAuftragHTML", "zeigeAuftragHTML clicked");
		saveAuftrag(Auftrag.get("AuftragsGUID").toString());
		Intent lIntent = new Intent(view.getContext(), WebService.class);
		lIntent.putExtra("WebViewCaller", "AuftragHTML");
		lIntent.putExtra("AuftragsGUID", Auftrag.get("AuftragsGUID").toString());
		// Request code 10 sets this result apart from the editor screens.
		startActivityForResult(lIntent, 10);

	}

	/**
	 * Saves only when equipment or readings changed.
	 */
	public void checkNeedsaveAuftrag(String auftrag_guid) {
		if (needSaveMW || needSaveAU) {
			saveAuftrag(auftrag_guid, false);
		}
	}

	/**
	 * Saves without a PDF.
	 */
	public void saveAuftrag(String auftrag_guid) {
		saveAuftrag(auftrag_guid, false);
	}

	/**
	 * Fills the downloaded templates by plain text replacement of tags. The XML goes to S_<nr>.xml
	 * every time and to <nr>.xml only the first time; HTML goes to H_ and receipt text to B_. A
	 * PDF is drawn only when SendPDF is true or nr is one fixed GUID. Orders with status erledigt
	 * or Postausgang are never rewritten.
	 */
	public void saveAuftrag(String nr,Boolean SendPDF) {

		// AuftragsStatus must be in Auftrag, or this throws.
		if (Auftrag.get("AuftragsStatus").equals("erledigt")||Auftrag.get("AuftragsStatus").equals("Postausgang")) {
			return;
		}
		Log.i("saveAuftrag","saveAuftrag");
		Context applicationContext = getApplicationContext();
		LinkedHashMap<String,String> PDFTexte = new LinkedHashMap<String,String>();
		JCPFunctions jcp = new JCPFunctions();
		// All templates come from the external files folder, as loadTemplates downloaded them.
		String auftragXMLTemplate = jcp.LoadExtTextFile("TemplateAuftrag.xml", this);
		String positionXMLTemplate = jcp.LoadExtTextFile("TemplatePosition.xml", this);
		String zeitXMLTemplate = jcp.LoadExtTextFile("TemplateZeit.xml", this);
		String adresseXMLTemplate = jcp.LoadExtTextFile("TemplateAdresse.xml", this);
		String monteurXMLTemplate = jcp.LoadExtTextFile("TemplateMonteur.xml", this);

		String auftragHTMLTemplate = jcp.LoadExtTextFile("TemplateAuftrag.html", this);
		String positionHTMLTemplate = jcp.LoadExtTextFile("TemplatePosition.html", this);
		String zeitHTMLTemplate = jcp.LoadExtTextFile("TemplateZeit.html", this);
		String adresseHTMLTemplate = jcp.LoadExtTextFile("TemplateAdresse.html", this);
		String firmenAdresseHTMLTemplate = jcp.LoadExtTextFile("TemplateFirmenAdresse.html", this);

		String bonTxtTemplate = jcp.LoadExtTextFile("TemplateAuftrag.bon", this).replace("Ã¼", "ü");

		CheckBox ShowZeiten = (CheckBox) findViewById(R.id.checkBoxZeitenZeigen);
		String htmlAuftrag = auftragHTMLTemplate.replace("iArbeitsauftrag", "Arbeitsauftrag");
		TextView textDone  = (TextView)findViewById(R.id.textDone);
		EditText textTodo =(EditText)findViewById(R.id.textTodo);
		CheckBox eMailSenden = (CheckBox) findViewById(R.id.checkBoxeMailSenden);
		// The checkbox state is stored as "true" or "false" before the fields are written.
		if (eMailSenden.isChecked()) Auftrag.put("eMailSenden", "true");
		else Auftrag.put("eMailSenden", "false");
		EditText editEmailKunde = (EditText) findViewById(R.id.editEmailKunde);
		Spinner spinnerAuftragsStatus = (Spinner) findViewById(R.id.spinnerAuftragsStatus);
		TextView textMonteur = (TextView) findViewById(R.id.textMonteur);
		if (spinnerAuftragsStatus.getSelectedItem()!=null) {
			// The status code comes from the spinner, so the saved order reflects the current
			// selection.
			Auftrag.put("AuftragsStatus", AuftragsStatusBimap.get(spinnerAuftragsStatus.getSelectedItem().toString()));
		}
		editEmailKunde.setText(editEmailKunde.getText().toString().trim());
		String eMailAdresse = editEmailKunde.getText().toString();
		String htmlMesswerte = "";
		// An invalid address only gets a warning; it is saved all the same.
		if (!eMailAdresse.equals(""))
			if (!isValidEmail(editEmailKunde.getText().toString().trim())) {
				WarnMessage("Bitte überprüfen Sie die Emailadresse!");
			}
		Auftrag.put("ausgefuehrteArbeiten", textDone.getText().toString());
		Auftrag.put("durchzufuehrendeArbeiten", textTodo.getText().toString());
		Auftrag.put("Monteur", textMonteur.getText().toString());

		// Each String entry of the order goes into the XML as its raw value, and into HTML and
		// receipt with dates reformatted, e.g. geplanterTermin as "DD.MM.YYYY hh:mm". Empty values
		// are skipped, so their template tags stay.
		for (Map.Entry<String, Object> pair : Auftrag.entrySet()) {

			if (pair.getValue() instanceof String) {
				if (pair.getValue().equals("")) continue;
				if (ckbt(0)) Log.d("saveAuftrag", "Adding:<" + pair.getKey() + ">" + pair.getValue());
				String nw = "";
				// ErfassungsDatum shows only the date part.
				if (pair.getKey().equals("geplanterTermin")) nw = DateTimeToHuman((String) pair.getValue());
				else if (pair.getKey().equals("ErfassungsDatum")) nw = DateFromDBDate((String) pair.getValue());
				else nw = (String) pair.getValue();
				// The value stored under Monteur is not written; the fitter block comes from
				// aktMonteur.
				if (pair.getKey().equals("Monteur")) {
					LinkedHashMap<String, String> LinkMap = aktMonteur.getLinkedHashMap();
					for (Map.Entry<String, String> pair1 : LinkMap.entrySet()) {
						monteurXMLTemplate = monteurXMLTemplate.replace("<" + pair1.getKey() + ">", "<" + pair1.getKey() + ">" + encXML(pair1.getValue()));
					}
					auftragXMLTemplate = auftragXMLTemplate.replace("<Monteur />", "<Monteur>" + monteurXMLTemplate + "</Monteur>");
				} else {
					// true keeps the XML tag and puts the value after it.
					auftragXMLTemplate = replaceInTemplate(auftragXMLTemplate, pair.getKey(),(String) pair.getValue(),true);
				}
				htmlAuftrag = replaceInTemplate(htmlAuftrag,pair.getKey(),nw,false);
				bonTxtTemplate= replaceInTemplate(bonTxtTemplate,pair.getKey(),nw,false);
				// PDF texts use the label from BezeichnungenPDF, or the key itself.
				if (BezeichnungenPDF.get(pair.getKey()) != null) PDFTexte.put(pair.getKey(), BezeichnungenPDF.get(pair.getKey()) + ": " + nw);
				else PDFTexte.put(pair.getKey(), pair.getKey() + ": " + nw);

			} else if (pair.getValue() instanceof AdressTyp) {
				if (pair.getKey().equals("AdrBaustelle")) {
					AdressTyp tmpAdress = (AdressTyp) pair.getValue();
					// A filled customer mail field overwrites the site address's eMail before it
					// is written.
					if (!editEmailKunde.getText().toString().equals("")) tmpAdress.eMail = editEmailKunde.getText().toString();
					LinkedHashMap<String, String> LinkMap = tmpAdress.getLinkedHashMap();
					String txtAddr = adresseXMLTemplate;
					// Plain-text address layout for the receipt, filled by tag name.
					String txtAdrBaustelle = "<Name1>\n<Strasse>\n<PLZ> <Ort>\nTel: <Telefonnummer> <eMail>";
					String htmlAdress = adresseHTMLTemplate;

					for (Map.Entry<String, String> pair1 : LinkMap.entrySet()) {
						txtAddr = txtAddr.replace("<" + pair1.getKey() + ">", "<" + pair1.getKey() + ">" + encXML(pair1.getValue()));
						htmlAdress = replaceInTemplate(htmlAdress,pair1.getKey(),pair1.getValue(),false);
						txtAdrBaustelle = replaceInTemplate(txtAdrBaustelle,pair1.getKey(),pair1.getValue(),false);
					}
					htmlAdress = htmlAdress.replace("<AdressName>", "Kunde:");
					txtAdrBaustelle = txtAdrBaustelle.replace("<AdressName>", "Kunde:");
					auftragXMLTemplate = auftragXMLTemplate.replace("<AdrBaustelle />", "<AdrBaustelle>" + txtAddr + "</AdrBaustelle>");
					htmlAuftrag = htmlAuftrag.replace("<AdrBaustelle />",htmlAdress);
					bonTxtTemplate = bonTxtTemplate.replace("<AdrBaustelle />",txtAdrBaustelle);

					// The PDF address text is the HTML block with its tags stripped.
					PDFTexte.put(pair.getKey(), stripHTML(htmlAdress));

				} else if (pair.getKey().equals("AdrRechnung")) {

					LinkedHashMap<String, String> LinkMap = ((AdressTyp) pair.getValue()).getLinkedHashMap();
					String txtAddr = adresseXMLTemplate;
					String htmlAdress = adresseHTMLTemplate;
					String txtAdrRechnung = "<Name1>\n<Strasse>\n<PLZ> <Ort>\nTel: <Telefonnummer> <eMail>";

					for (Map.Entry<String, String> pair1 : LinkMap.entrySet()) {
						txtAddr = txtAddr.replace("<" + pair1.getKey() + ">", "<" + pair1.getKey() + ">" + encXML(pair1.getValue()));
						htmlAdress = replaceInTemplate(htmlAdress,pair1.getKey(),pair1.getValue(),false);
						txtAdrRechnung = replaceInTemplate(txtAdrRechnung,pair1.getKey(),pair1.getValue(),false);
					}
					htmlAdress = htmlAdress.replace("<AdressName>", "Rechnungsadresse:");
					txtAdrRechnung = txtAdrRechnung.replace("<AdressName>", "Rechnungsadresse:");
					auftragXMLTemplate = auftragXMLTemplate.replace("<AdrRechnung />", "<AdrRechnung>" + txtAddr + "</AdrRechnung>");
					// The billing address appears in HTML, receipt and PDF only when configured;
					// the XML always has it.
					if (Konfiguration.get("RechnungsAdresseZeigen").equals("true")==true) {
						htmlAuftrag = htmlAuftrag.replace("<AdrRechnung />", htmlAdress);
						bonTxtTemplate = bonTxtTemplate.replace("<AdrRechnung />", txtAdrRechnung);
						PDFTexte.put(pair.getKey(), stripHTML(htmlAdress));
					} else {
						htmlAuftrag = htmlAuftrag.replace("<AdrRechnung />", "");
						bonTxtTemplate = bonTxtTemplate.replace("<AdrRechnung />", "");
						PDFTexte.put(pair.getKey(), stripHTML(""));
					}
				}
			}
		}

		// The company block comes from Konfiguration, not from the order.
		String[] Firmendaten = {"AdressNr", "Name1", "Strasse", "PLZ", "Ort", "Telefonnummer", "eMail"};
		// Receipt form of the company address, filled from Konfiguration.
		String txtFirmenAdresse = "<Name1>\n<Strasse>\n<PLZ> <Ort>\nTel: <Telefonnummer>\n<eMail>";
		for (int i = 0; i < Firmendaten.length; i++) {
			firmenAdresseHTMLTemplate = replaceInTemplate(firmenAdresseHTMLTemplate,Firmendaten[i],Konfiguration.get(Firmendaten[i]),false);
			txtFirmenAdresse = replaceInTemplate(txtFirmenAdresse,Firmendaten[i],Konfiguration.get(Firmendaten[i]),false);
		}
		htmlAuftrag = htmlAuftrag.replace("<Firmenbezeichnung1>", firmenAdresseHTMLTemplate);
		bonTxtTemplate = bonTxtTemplate.replace("<Firmenbezeichnung1>", txtFirmenAdresse);
		PDFTexte.put("Firmenbezeichnung1", stripHTML(firmenAdresseHTMLTemplate));

		// Text width for line counting is half the screen width in pixels.
		int pdfBreite = (metrics.widthPixels / 2);
		String drucktext = "Auszuführende Arbeiten: " + Auftrag.get("durchzufuehrendeArbeiten").toString() + "\n\nAusgeführte Arbeiten: " + Auftrag.get("ausgefuehrteArbeiten").toString();
		int AnzahlTextZeilen = calcNumTextLines(drucktext, pdfBreite);
		int faktor = 0;
		// More than 8 lines of work text raise the page-break estimate by the excess, e.g. 11
		// lines give faktor 3.
		if (AnzahlTextZeilen > 8) faktor = AnzahlTextZeilen - 8;

		String xmlZeiten = "", xmlPositionen = "";
		String bonTxtZeiten = "", htmlZeiten = "";
		String bonTxtPositionen = "", htmlPositionen = "";
		// Zaehler estimates the lines used on the first HTML page, starting at 18. Each shown time
		// adds 1 and each position 1, or 2 with a second short text. Past 60 with faktor, the
		// positions table is closed and reopened with a spacer and header, and Zaehler restarts at
		// 0.
		int Zaehler = 18;
		for (int i = 0; i < ZeitenListe.size(); i++) {
			ArbeitszeitStruct ZeitReferenz = ZeitenListe.get(i);

			// Times count toward the page only when they are printed.
			if (ShowZeiten.isChecked()) {
				Zaehler = Zaehler + 1;
			}
			// XML tags get the raw values after the opening tag.
			String xmlZeit = zeitXMLTemplate.replace("<LfdNr>", "<LfdNr>" + ZeitReferenz.LfdNr);
			xmlZeit = xmlZeit.replace("<ZeitTyp>", "<ZeitTyp>" + ZeitReferenz.ZeitTyp);
			xmlZeit = xmlZeit.replace("<Anfang>", "<Anfang>" + ZeitReferenz.Anfang);
			xmlZeit = xmlZeit.replace("<Ende>", "<Ende>" + ZeitReferenz.Ende);
			xmlZeit = xmlZeit.replace("<Dauer>", "<Dauer>" + ZeitReferenz.Dauer);
			xmlZeit = xmlZeit.replace("<FahrStrecke>", "<FahrStrecke>" + ZeitReferenz.FahrStrecke);
			xmlZeit = xmlZeit.replace("<ZeitMonteurNr>", "<ZeitMonteurNr>" + ZeitReferenz.ZeitMonteurNr);
			xmlZeiten += xmlZeit;

			String HtmlHelperZeit = zeitHTMLTemplate.replace("<LfdNr>", ZeitReferenz.LfdNr);
			HtmlHelperZeit = HtmlHelperZeit.replace("<ZeitTyp>", ZeitReferenz.ZeitTyp);
			HtmlHelperZeit = HtmlHelperZeit.replace("<Anfang>", DateTimeToHuman(ZeitReferenz.Anfang));
			HtmlHelperZeit = HtmlHelperZeit.replace("<Ende>", DateTimeToHuman(ZeitReferenz.Ende));
			// Dauer is shown as hh:mm, e.g. "01:00:00" becomes "01:00"; it must have at least five
			// characters.
			HtmlHelperZeit = HtmlHelperZeit.replace("<Dauer>", ZeitReferenz.Dauer.substring(0, 5));
			HtmlHelperZeit = HtmlHelperZeit.replace("<FahrStrecke>", ZeitReferenz.FahrStrecke.replace(".", ","));

			// Receipt line layout for one time row.
			String TxtHelperZeit = "<ZeitTyp> <Anfang> <Ende> <Dauer> <FahrStrecke> <ZeitMonteurNr>\n".replace("<LfdNr>", ZeitReferenz.LfdNr);
			TxtHelperZeit = TxtHelperZeit.replace("<ZeitTyp>", ZeitReferenz.ZeitTyp);
			TxtHelperZeit = TxtHelperZeit.replace("<Anfang>", DateTimeToHuman(ZeitReferenz.Anfang));
			TxtHelperZeit = TxtHelperZeit.replace("<Ende>", DateTimeToHuman(ZeitReferenz.Ende));
			TxtHelperZeit = TxtHelperZeit.replace("<Dauer>", ZeitReferenz.Dauer.substring(0, 5));
			TxtHelperZeit = TxtHelperZeit.replace("<FahrStrecke>", ZeitReferenz.FahrStrecke.replace(".", ","));

			String monName = "";
			// An unknown fitter number is shown as "Monteur <nr>".
			if (Monteure.get(ZeitReferenz.ZeitMonteurNr) != null) monName = Monteure.get(ZeitReferenz.ZeitMonteurNr).MonteurName;
			else monName = "Monteur " + ZeitReferenz.ZeitMonteurNr;

			HtmlHelperZeit = HtmlHelperZeit.replace("<ZeitMonteurNr>",monName );
			TxtHelperZeit = TxtHelperZeit.replace("<ZeitMonteurNr>",monName);
			htmlZeiten += HtmlHelperZeit;
			bonTxtZeiten += TxtHelperZeit;

			// PDF rows are keyed Zeit1, Zeit2, ...; the PDF part reads them until a key is
			// missing.
			PDFTexte.put("Zeit" + String.valueOf(i+1), stripHTML(HtmlHelperZeit));
		}
		// Positions are numbered from 1 in their list order for laufendeNr and ReferenzNr.
		for (int i = 0; i < Positionen.size(); i++) {
			ArtikelTyp Helper = (Positionen.get(i));
			Zaehler += 1;
			// A second short text takes one more line.
			if (Helper.KurzText2.toString().equals("") == false) Zaehler += 1;

			String xmlPos = positionXMLTemplate.replace("<HKZ>", "<HKZ>" + encXML(Helper.HKZ));
			xmlPos = xmlPos.replace("<ArtikelNr>", "<ArtikelNr>" + encXML(Helper.ArtikelNr));
			if (Helper.ArtikelID!=null)
				xmlPos = xmlPos.replace("<ArtikelID>", "<ArtikelID>" + encXML(Helper.ArtikelID));
			xmlPos = xmlPos.replace("<KurzText1>", "<KurzText1>" + encXML(Helper.KurzText1));
			xmlPos = xmlPos.replace("<KurzText2>", "<KurzText2>" + encXML(Helper.KurzText2));
			xmlPos = xmlPos.replace("<KurzText3>", "<KurzText3>" + encXML(Helper.KurzText3));
			xmlPos = xmlPos.replace("<Langtext>", "<Langtext>" + encXML(Helper.Langtext));
			xmlPos = xmlPos.replace("<Verkaufspreis>", "<Verkaufspreis>" + Helper.Verkaufspreis);
			if (Helper.ArtikelArt!=null)
				xmlPos = xmlPos.replace("<ArtikelArt>", "<ArtikelArt>" + encXML(Helper.ArtikelArt));
			// The XML stores quantities with a dot, HTML and receipt with a comma.
			xmlPos = xmlPos.replace("<Menge>", "<Menge>" + Helper.Menge.replace(",","."));
			xmlPos = xmlPos.replace("<laufendeNr>", "<laufendeNr>" + (i+1));
			xmlPos = xmlPos.replace("<ReferenzNr>", "<ReferenzNr>" + (i+1));
			xmlPositionen += xmlPos;

			// Receipt line layout for one position.
			String TxtPos = "<laufendeNr> <Menge> <ArtikelNr> <KurzText1> <KurzText2> <Verkaufspreis>\n".replace("<HKZ>", Helper.HKZ);
			TxtPos = TxtPos.replace("<ArtikelNr>", Helper.ArtikelNr);
			TxtPos = TxtPos.replace("<KurzText1>", encHTML(Helper.KurzText1));
			TxtPos = TxtPos.replace("<KurzText2>", encHTML(Helper.KurzText2));
			TxtPos = TxtPos.replace("<KurzText3>", encHTML(Helper.KurzText3));
			TxtPos = TxtPos.replace("<Langtext>", encHTML(Helper.Langtext));
			if (Konfiguration.get("PreiseZeigen").equals("true"))
				TxtPos = TxtPos.replace("<Verkaufspreis>", MoneyFormat(Helper.Verkaufspreis));
			else TxtPos = TxtPos.replace("<Verkaufspreis>", "");
			TxtPos = TxtPos.replace("<Menge>", Helper.Menge.replace(".",","));
			TxtPos = TxtPos.replace("<laufendeNr>", "" + (i+1));
			TxtPos = TxtPos.replace("<ReferenzNr>", "" + (i+1));

			String HTMLPos = positionHTMLTemplate.replace("<HKZ>", Helper.HKZ);
			// Without ArtikelNummerDrucken the tag is left in the HTML row.
			if (Konfiguration.get("ArtikelNummerDrucken").equals("true"))
				HTMLPos = HTMLPos.replace("<ArtikelNr>", Helper.ArtikelNr);
			HTMLPos = HTMLPos.replace("<KurzText1>", encHTML(Helper.KurzText1));
			HTMLPos = HTMLPos.replace("<KurzText2>", encHTML(Helper.KurzText2));
			HTMLPos = HTMLPos.replace("<KurzText3>", encHTML(Helper.KurzText3));
			HTMLPos = HTMLPos.replace("<Langtext>", encHTML(Helper.Langtext));
			if (Konfiguration.get("PreiseZeigen").equals("true"))
				HTMLPos = HTMLPos.replace("<Verkaufspreis>", MoneyFormat(Helper.Verkaufspreis));
			else HTMLPos = HTMLPos.replace("<Verkaufspreis>", "");
			HTMLPos = HTMLPos.replace("<Menge>", Helper.Menge.replace(".", ","));
			HTMLPos = HTMLPos.replace("<laufendeNr>", "" + (i+1));
			HTMLPos = HTMLPos.replace("<ReferenzNr>", "" + (i+1));

			// The page break goes in before the position that passes the limit.
			if ((Zaehler + faktor) > 60) {
				htmlPositionen += "</table>" +
						"<div style=\"height:80px;\"></div>" +
						"<table width=\"100%\">" +
						"<tr>" +
						"<td>LfdNr</td>" +
						"<td>Menge</td>" +
						"<td>ArtNr</td>" +
						"<td>Beschreibung</td>" +
						"<td>Preis &euro;</td>" +
						"</tr>";
				Zaehler = 0;
			}

			htmlPositionen += HTMLPos;
			bonTxtPositionen += TxtPos;

			// Without the article number, the empty cell is removed from the PDF text only.
			if (!Konfiguration.get("ArtikelNummerDrucken").equals("true"))
				HTMLPos = HTMLPos.replace("<td><ArtikelNr></td>", "");
			PDFTexte.put("Position" + (i+1), stripHTML(HTMLPos));
		}

		ArrayList<String> Daten = new ArrayList<String>();
		// Builds one row per reading; the first holds the column titles. Rows are keyed by date as
		// yyyyMMdd, the header as "00000000", plus their index, so sorting puts the header first
		// and the readings in date order. Only the header and the last three rows are kept.
		if (Konfiguration.get("MesswerteAufPDF").equals("true")) {
			HashMap<String,String> Test = new HashMap<String, String>();
			HashMap<String,ArrayList<String>> Test2 = new HashMap<String, ArrayList<String>>();
			if (Messwerte.size()>0) {
				XMLParser parser = new XMLParser();
				Element xroot = (Element) MesswerteNL.item(0);
				String ArrayEntry="", msKey="";
				int spalte = 0;
				for (int i = 0; i < Messwerte.size(); i++) {
					// The first cell of each row starts a new row and gives its sort key.
					if (spalte == 0) {
						if (Messwerte.get(i).equals("Datum")) msKey="00000000";
						else {
							String DateMesswert = Messwerte.get(i);
							String[] SingleDates = DateMesswert.split("\\.");
							msKey=SingleDates[2]+SingleDates[1]+SingleDates[0];
						}
						ArrayEntry = "<tr>";
					}
					// At most 15 columns are printed.
					if (spalte < 15) {
						String Soll = Messwerte.get(i);
						// die erste Zeile enthält die Spaltenüberschriften
						if (i < MesswerteSpalten.size()) Daten.add(Soll);
						else {
							// Column 1 holds a 1-based fuel number that is looked up in the
							// Brennstoffe list; 0 gives an empty cell.
							if (spalte==1) {
								int aktKraftstoffI = Integer.parseInt(Soll)-1;
								Log.d("genPDF","Lookup Brennstoff: "+Soll+" index: "+aktKraftstoffI);
								Daten.add(aktKraftstoffI>-1?parser.getValue((Element) xroot.getElementsByTagName("Brennstoffe").item(aktKraftstoffI),"Bezeichnung"):"");
							} else {

								// REAL columns are shown with two decimals, and empty or
								// unparsable ones become "".
								if (MesswerteSpaltenTyp.get(spalte).equals("REAL"))
									Daten.add(formatREAL(Soll));
								else
									Daten.add(Soll);
							}
						}
						ArrayEntry += "<td" + (isNumeric(Daten.get(Daten.size() - 1)) ? " style=\"text-align:right;\"" : "") + ">" + Daten.get(Daten.size() - 1) + "</td>";
					}
					spalte++;
					// After the last column the row is stored under its key, and the cell list
					// starts over.
					if (spalte == MesswerteSpalten.size()) {
						ArrayEntry += "</tr>\n";
						Test.put(msKey + "_" + i, ArrayEntry);
						Test2.put(msKey + "_" + i, Daten);
						Daten = new ArrayList<String>();
						spalte = 0;
					}
				}
				// Keys sort as text, so the date form yyyyMMdd gives time order.
				ArrayList<String> AList = new ArrayList<String>(Test.keySet());
				Collections.sort(AList);
				int wieich = 0;
				Daten = new ArrayList<String>();
				String temp = "Messwerte:<br><table "+"class=\"smfnt\""+">";
				// Kopfzeile und die letzten drei Messungen
				for (String WieIch : AList) {
					// Keeps index 0 (the header) and the last three rows: with 10 rows that is
					// indexes 0, 7, 8 and 9.
					if ((wieich == 0) || (wieich > Test.size() - 4)) {
						temp += Test.get(WieIch);
						Daten.addAll(Test2.get((WieIch)));
					}
					wieich++;
				}
				htmlMesswerte = temp + "</table>";
			}
		}
		// Above 50 estimated lines, a spacer of (60 − Zaehler) × 14 + 80 px pushes the signature
		// block down; Zaehler 55 gives 150 px.
		if ((faktor + Zaehler)>50) {
			htmlAuftrag = htmlAuftrag.replace("<br>Unterschrift",
					"<div style=\"height:" + ((60 - Zaehler) * 14 + 80) + "px;\"></div><br>Unterschrift");
		}
		// The position and time lists replace their empty template elements.
		String xmlFileContent = auftragXMLTemplate.replace("<Zeiten />", xmlZeiten);
		xmlFileContent = xmlFileContent.replace("<Positionen />", xmlPositionen);

		// Times appear in HTML and receipt only when the checkbox is set.
		if (ShowZeiten.isChecked()) htmlAuftrag = htmlAuftrag.replace("<Zeiten />", htmlZeiten);
		htmlAuftrag = htmlAuftrag.replace("<Positionen />",htmlPositionen);

		// The readings block is filled in only when there are readings.
		if (Messwerte.size()>0) htmlAuftrag = htmlAuftrag.replace("<Messwerte />",htmlMesswerte);
		htmlAuftrag = htmlAuftrag.replace("<Zusatztext />",Konfiguration.get("Zusatztext"));
		if (ShowZeiten.isChecked()) bonTxtTemplate = bonTxtTemplate.replace("<Zeiten />", bonTxtZeiten);
		bonTxtTemplate = bonTxtTemplate.replace("<Positionen />",bonTxtPositionen);

		// Any of these tags still unfilled are removed from the receipt text.
		String[] accu = {"<AdrBaustelle />","<AdrRechnung />","<Anfang>","<ArbeitsAuftragsNr>",
				"<ArtikelNr>","<AuftragsStatus>","<ausgefuehrteArbeiten>","<Dauer>",
				"<durchzufuehrendeArbeiten>","<Email>","<Ende>","<ErfassungsDatum>","<erteiltDurch>",
				"<FahrStrecke>","<Firmenbezeichnung1>","<Freitext>","<geplanterTermin>",
				"<KurzText1>","<KurzText2>","<laufendeNr>","<Menge>","<Monteur />",
				"<MonteurName>","<Name1>","<Ort>","<PersonalNr>","<PLZ>","<Positionen />",
				"<Sachbearbeiter>","<Signatur />","<Strasse>","<Telefonnummer>","<Unterzeichner />",
				"<Verkaufspreis>","<VorgangsNr>","<Zeiten />","<ZeitMonteurNr>","<ZeitTyp>"};

		// replace removes every occurrence of each tag.
		for (int i = 0; i < accu.length; i++) {
			bonTxtTemplate = bonTxtTemplate.replace(accu[i],"");
		}
		File xmlDatei = new File(getExternalFilesDir(null),nr+".xml");
		boolean gespeichert = true;
		// <nr>.xml is written only when missing, so the first saved state stays; S_ is rewritten
		// every time and is what ladeAuftragmitGUID prefers.
		if (!xmlDatei.exists()) {
			try {
				WriteFileExtStor(xmlFileContent, nr + ".xml");
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e("saveAuftrag", "Auftrag XML konnte nicht gespeichert werden");
				gespeichert = false;
			}
		}

		// The working copy is written on every save.
		try {
			WriteFileExtStor(xmlFileContent, "S_"+nr + ".xml");
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e("saveAuftrag", "Auftrag XML konnte nicht gespeichert werden");
			gespeichert = false;
		}
		try {
			WriteFileExtStor(htmlAuftrag, "H_" + nr + ".html");
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e("saveAuftrag", "Auftrag HTML konnte nicht gespeichert werden");
			gespeichert = false;
		}
		try {
			WriteFileExtStor(bonTxtTemplate, "B_" + nr + ".bon");
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e("saveAuftrag", "Auftrag BON konnte nicht gespeichert werden");
			gespeichert = false;
		}
		// A failed file is reported, and the order stays marked as not saved.
		needSaveA = !gespeichert;
		if (!gespeichert) WarnMessage("Auftrag konnte nicht gespeichert werden!");

		// Returns here unless a PDF is wanted.
		if ((!SendPDF)&&(!nr.equals("ee1e19ae-7b0c-4ebf-aa23-e32941d84023"))) {
			return;

		}
		if (DebugMode) MyLog("mylog.dat", "genpdf");

		// Missing entries become "", so the texts below do not show "null".
		float pdfY = 0;
		if (PDFTexte.get("Monteur") == null) 	PDFTexte.put("Monteur", "");
		if (PDFTexte.get("Sachbearbeiter") == null) PDFTexte.put("Sachbearbeiter", "");
		if (PDFTexte.get("VorgangsNr") == null) PDFTexte.put("VorgangsNr", "");
		if (PDFTexte.get("ArbeitsAuftragsNr") == null) PDFTexte.put("ArbeitsAuftragsNr", "");
		if (PDFTexte.get("geplanterTermin") == null) PDFTexte.put("geplanterTermin", "");
		if (PDFTexte.get("ErfassungsDatum") == null) PDFTexte.put("ErfassungsDatum", "");
		if (PDFTexte.get("erteiltDurch") == null) PDFTexte.put("erteiltDurch", "");
		if (PDFTexte.get("durchzufuehrendeArbeiten") == null) PDFTexte.put("durchzufuehrendeArbeiten", "");
		if (PDFTexte.get("ausgefuehrteArbeiten") == null) PDFTexte.put("ausgefuehrteArbeiten", "");
		if (PDFTexte.get("Firmenbezeichnung1") == null) PDFTexte.put("Firmenbezeichnung1", "");

		// The order GUID names the PDF, and the VorgangsNr text is passed along.
		String auftragsVollName = nr, WoS = PDFTexte.get("VorgangsNr");
		PDFGenerator pdfGen = new PDFGenerator();

		pdfGen.initPDF(applicationContext,auftragsVollName,WoS);

		pdfGen.drawTextToPDF("Arbeitsauftrag", "center");
		// Three address columns: site, billing and company.
		String[] AdressenSpalten = new String[3];
		AdressenSpalten[0] = PDFTexte.get("AdrBaustelle");
		AdressenSpalten[1] = PDFTexte.get("AdrRechnung");
		AdressenSpalten[2] = PDFTexte.get("Firmenbezeichnung1");
		int[] AdressenBreiten = {200, 200,200};
		pdfGen.drawTableRowToPDF(null,AdressenSpalten,AdressenBreiten,"Adressen");

		pdfGen.drawTextToPDF(" ", "");
		// Header columns of 133 units each, three lines apiece.
		String[] KopfdatenSpalten = new String[3];
		KopfdatenSpalten[0] = PDFTexte.get("Monteur")+ "\n" + PDFTexte.get("VorgangsNr") ;
		KopfdatenSpalten[1] = PDFTexte.get("ArbeitsAuftragsNr") + "\n" + PDFTexte.get("Sachbearbeiter") + "\n" + PDFTexte.get("AuftragsStatus") ;
		KopfdatenSpalten[2] = PDFTexte.get("geplanterTermin") + "\n" + PDFTexte.get("erteiltDurch") + "\n" + PDFTexte.get("ErfassungsDatum");
		int[] KopfdatenBreiten = {133, 133, 133};
		pdfGen.drawTableRowToPDF(null,KopfdatenSpalten,KopfdatenBreiten,"Kopfdaten");

		// The work texts fill the full width.
		int[] ArbeitsBreiten = {600};
		String[] ArbeitsSpalten = new String[1];
		ArbeitsSpalten[0] = PDFTexte.get("durchzufuehrendeArbeiten");
		pdfGen.drawTableRowToPDF(null,ArbeitsSpalten,ArbeitsBreiten,"TODO");
		ArbeitsSpalten = new String[1];
		ArbeitsSpalten[0] = PDFTexte.get("ausgefuehrteArbeiten");
		pdfGen.drawTableRowToPDF(null,ArbeitsSpalten,ArbeitsBreiten,"TODO");

		// The times table is drawn only when the checkbox is set.
		if (ShowZeiten.isChecked()) {
			pdfY = pdfGen.drawTextToPDF("Zeiten:\n", "");
			Log.d("saveAuftrag", "pdfY:"+pdfY);
			ArrayList<String> templ = new ArrayList<String>();
			PDFTexte.put("Zeit0","Bezeichnung\tvon\tbis\tZeit\tkm\tMonteur" );
			// Zeit0 is the header row. The loop reads Zeit0, Zeit1, ... until a key is missing and
			// flattens all cells into one array, six per row, for the widths below.
			for (int i = 0;PDFTexte.get("Zeit" + i)!=null; i++) {
				String[] stuff = PDFTexte.get("Zeit"+i).toString().split("\t");
				for (final String s : stuff) templ.add(s.trim());
			}
			String[] Zeit = templ.toArray(new String[templ.size()]);
			int[] ZeitSpalten = new int[] {70,120,120,40,40,150};
			pdfY = pdfGen.drawTableRowToPDF(null,Zeit,ZeitSpalten,"Zeiten");
			Log.d("saveAuftrag", "pdfY:"+pdfY);
		}

		pdfY = pdfGen.drawTextToPDF("Positionen:\n", "");
		ArrayList<String> templ = new ArrayList<String>();
		int[] PositionSpalten;
		// Header and widths depend on PreiseZeigen and ArtikelNummerDrucken, so they match the
		// cells that stripHTML produced for each position.
		if (Konfiguration.get("PreiseZeigen").equals("true")) {
			if (Konfiguration.get("ArtikelNummerDrucken").equals("true")) {
				PDFTexte.put("Position0", "LfdNr\tMenge\tArtNr\tBeschreibung\tPreis €");
				PositionSpalten = new int[]{35, 40, 120, 300, 70};
			} else {
				PDFTexte.put("Position0", "LfdNr\tMenge\tBeschreibung\tPreis €");
				PositionSpalten = new int[]{35, 40, 420, 70};
			}
		} else {
			if (Konfiguration.get("ArtikelNummerDrucken").equals("true")) {
				PDFTexte.put("Position0", "LfdNr\tMenge\tArtNr\tBeschreibung");
				PositionSpalten = new int[]{35, 40, 120, 290};
			} else {
				PDFTexte.put("Position0", "LfdNr\tMenge\tBeschreibung");
				PositionSpalten = new int[]{35, 40, 410};
			}
		}
		// Flattens header and positions into one cell array in row order.
		for (int i = 0; PDFTexte.get("Position" + i) != null; i++) {
			String[] stuff = PDFTexte.get("Position"+i).toString().split("\t");
			for (final String s : stuff) templ.add(s.trim());
		}
		String[] Position = templ.toArray(new String[templ.size()]);
		pdfY = pdfGen.drawTableRowToPDF(null,Position,PositionSpalten,"Positionen");

		// Readings are drawn only when configured and present.
		if (Konfiguration.get("MesswerteAufPDF").equals("true") && Messwerte.size()>0) {
			pdfGen.drawTextToPDF("Messwerte", "");
			// One width per kept reading column, at most fifteen.
			int[] MesswerteBreiten = java.util.Arrays.copyOf(new int[]{48,48,33,30,30,30,34,30,30,50,54,45,40,40,40}, Math.min(15, MesswerteSpalten.size()));
			pdfGen.drawTableRowToPDF(null, Daten.toArray(new String[Daten.size()]), MesswerteBreiten, "Messwerte");
		}
		// The additional text from the configuration comes before the signature.
		pdfY = pdfGen.drawTextToPDF(Konfiguration.get("Zusatztext"), "");
		// When drawTextToPDF returns a value below 164, a new page is added before the signature.
		if (pdfY<164) pdfGen.addnewPage();
		pdfGen.drawTextToPDF("Unterschrift Kunde: " + Auftrag.get("Unterzeichner"), "");
		String tmp="";
		// Adds the print time only when configured.
		if (Konfiguration.get("DatumZeitstempelAufPDF").equals("true")) {
			tmp = "Datum, Uhrzeit: " + (new SimpleDateFormat("dd.MM.yyyy, HH:mm").format(new Date()));
			pdfGen.drawTextToPDF(tmp, "");
		}
		if (DebugMode) MyLog("mylog.dat", "addSignatur");
		// Signature, then the document is closed.
		pdfGen.addSignatur();
		pdfGen.document.close();
		Log.d("saveAuftrag", "PDF ready");

		return;
	}
	/**
	 * True if bit nr of dbgmsk is set, e.g. dbgmsk 0x0001 makes ckbt(0) true.
	 */
	public boolean ckbt(int nr) {
		return ((1 << nr) & dbgmsk) != 0;
	}



	//Berechnung der Anzahl der Zeilen im Text bei einer Soll-Breite
	private int calcNumTextLines(String text, int width) {
		// Lays out the text with a TextView's paint at the given width and returns the line count.
		TextView tv = new TextView(this);
		TextPaint tp = tv.getPaint();
		StaticLayout staticLayout = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		return staticLayout.getLineCount();
	}


	/**
	 * Escapes repl and replaces the opening tag. With modify (XML) the tag stays and the value
	 * follows it: "<Ort>" becomes "<Ort>X", and if only "<Ort />" exists it becomes
	 * "<Ort>X</Ort>". Without modify the tag itself is replaced by the value, and
	 * ausgefuehrteArbeiten gets "<br>" before each newline.
	 */
	private String replaceInTemplate(String TmpStr, String xmltag, String repl, boolean modify){
		String openxmltag = "<" + xmltag + ">";
		repl = encXML(repl);
		// Only XML output keeps its tags.
		if (modify) {
			//wenn Tag nicht existiert, mit leerem tag ersetzen um diesen dann mit Inhalt zu auzustatten.
			if (TmpStr.indexOf(openxmltag) == -1) {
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
			// Line breaks in the done text stay visible in HTML as "<br>".
			if (xmltag.equals("ausgefuehrteArbeiten")) repl = repl.replace("\n", "<br>\n");
		}
		return TmpStr.replace(openxmltag, repl);
	}

	/**
	 * Escapes the five XML characters; null gives "".
	 */
	private String encXML(String str){
		if (str == "" || str == null) return "";
		// & must go first, or the & of the other entities would be escaped again.
		str = str.replace("&","&amp;");
		str = str.replace("<","&lt;");
		str = str.replace(">","&gt;");
		str = str.replace("\"","&quot;");
		str = str.replace("'","&apos;");
		return str;
	}

	/**
	 * Reverses encXML; null gives "".
	 */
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
		// Drops every line holding an empty element, either "></" (opened and closed at once) or "
		// />".
		String[] arr;
		arr = TmpStr.split("\n");
		StringBuilder sb = new StringBuilder();
		int id=0;
		for (String s: arr){
			// Any line that contains one of the two patterns anywhere is dropped whole.
			if (s.indexOf("></")!=-1) continue;
			if (s.indexOf(" />")!=-1) continue;
			if (id>0) sb.append("\n");
			sb.append(s);
			id++;
		}
		return sb.toString();
	}


	//prüfen, ob es sich um eine gültige E-Mail-Adress syntax handelt
	public boolean isValidEmail(CharSequence str){
		// Uses the platform's e-mail address pattern; null is invalid.
		if (str == null) return false;
		return Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}

	//prüfen, ob es sich um eine Zahl handelt
	public boolean isNumeric(String str){
		// Accepts an optional sign, digits and at most one comma, e.g. "-12,5" or "3"; a dot is
		// not accepted, so "3.5" is not numeric.
		if (str == null) return false;
		return str.matches("[-+]?\\d*,?\\d+");
	}

	//prüfen, ob ein site/host verfügbar ist
	public boolean hostisreachable(String site){
		//prüft ob eine Seite oder IP auf Port 25 erreichbar ist
		InetAddress addr = null;
		// Resolves the name, then tries a TCP connect on port 25 for up to 2 s; any failure gives
		// false. The call blocks, so it must not run on the main thread.
		try {
			addr = InetAddress.getByName(site);
		} catch (UnknownHostException e) {
			Log.d("hostisreachable", "unknown host");
		}
		// An unknown host leaves addr null and gives false.
		if (addr != null) {
			try (Socket sock = new Socket()) {
				InetSocketAddress sockaddr = new InetSocketAddress(addr, 25);
				int timeoutMs = 2000;   // 2 seconds
				sock.connect(sockaddr, timeoutMs);
				return true;
			} catch (Exception ex) {
				/* ignore */
			}
		}
		return false;
	}


	/**
	 * Adds a fixed sample position; the argument is not read.
	 */
	public void addArtikelSimple(String AddArtikelNoButton){
		ArtikelTyp art = new ArtikelTyp("HKZ","12345", "Artikel","...","Langtext","33.72");

		Positionen.add(art);
		adapter.notifyDataSetChanged();
	}



	public void checkTableheights(){
		//skip handling in land mode
		if (metrics.widthPixels > metrics.heightPixels) return;

		// Portrait only. If the article list is wider than a third of the screen height, it is set
		// to a quarter of the height and the time list to an eighth; on small screens both are
		// halved again.
		DynamicListView tableArt = (DynamicListView)findViewById(R.id.listView1);



		int height = metrics.heightPixels;
		int width = tableArt.getMeasuredWidth();
		final float scale = getResources().getDisplayMetrics().density;

		// Integer division: 1920 px at 480 dpi gives 4, below 7, so difff becomes 2 and the
		// article list gets 1920 / 8 = 240 px.
		double rawheight = metrics.heightPixels/metrics.densityDpi;

		float difff = 1;

		//kleines Display (Höhe unter 7 Zoll)
		if (rawheight < 7) difff = 2;


		//wenn Tabelle größer als 1/3
		if (width > height/3){
			// With difff 1 this is a quarter of the screen height, with 2 an eighth.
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



	/**
	 * Writes build, screen and package details as tab lines to myDeviceData.dat.
	 */
	private void saveDeviceData() {
		int height = metrics.heightPixels;
		final float scale = getResources().getDisplayMetrics().density;
		String CODENAME = Build.VERSION.CODENAME;
		String RELEASE = Build.VERSION.RELEASE;
		String MODEL = Build.MODEL;
		String MANUFACTURER = Build.MANUFACTURER;
		String VERSIONNAME = packInfo.versionName;
		String LABEL = packInfo.applicationInfo.loadLabel(getPackageManager()).toString();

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


	/**
	 * Opens the article list; the result is added as positions.
	 */
	public void addItems(View view) {
		if (Auftrag.get("AuftragsGUID") == null) return;
		Intent intent = new Intent(view.getContext(), SelListView.class);
		SELViewCaller = "Artikel";
		intent.putExtra("SELListViewCaller", "Artikel");
		startActivityForResult(intent, 0);
	}


	/**
	 * Opens the address list for the site address.
	 */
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
		// Adds a 30-minute Anfahrt starting at the current time rounded to the Zeitraster, then
		// saves.
		if (Auftrag.get("AuftragsGUID") == null) return;

		zeitCounter++;

		//IST-Zeit des Einfügens
		Calendar c = getRasterTime();

		// Seconds are written as 00.
		String ZVonStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		c.add(Calendar.MINUTE, 30);//default Anfahrt = 30min?
		Date endZeit = c.getTime();
		String ZBisStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		// LfdNr "0" and an empty FahrStrecke; the next load from file renumbers the rows.
		ArbeitszeitStruct azstruct = new ArbeitszeitStruct("0","Anfahrt",ZVonStr,ZBisStr, "00:"+String.valueOf(30)+":00", "",  Konfiguration.get("MitarbeiterNr"));
		ZeitenListe.add(azstruct);
		adapterZeiten.notifyDataSetChanged();
		saveAuftrag(Auftrag.get("AuftragsGUID").toString());
	}


	public void addZeitArbeit(View view) {
		// Adds a 60-minute Arbeit row starting at the rounded current time.
		if (Auftrag.get("AuftragsGUID") == null) return;
		zeitCounter++;

		//IST-Zeit des Einfügens
		Calendar c = getRasterTime();


		String ZVonStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		c.add(Calendar.MINUTE, 60);//default Arbeit = 60min?
		Date endZeit = c.getTime();
		String ZBisStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		// Duration given directly as "01:00:00", so it is not computed from the times.
		ArbeitszeitStruct azstruct = new ArbeitszeitStruct("0","Arbeit",ZVonStr,ZBisStr, "01:00:00", "", Konfiguration.get("MitarbeiterNr"));
		ZeitenListe.add(azstruct);
		adapterZeiten.notifyDataSetChanged();
		saveAuftrag(Auftrag.get("AuftragsGUID").toString());
	}


	public void addZeitPause(View view) {
		// Adds a 30-minute Pause row starting at the rounded current time.
		if (Auftrag.get("AuftragsGUID") == null) return;
		zeitCounter++;


		//IST-Zeit des Einfügens
		Calendar c = getRasterTime();


		String ZVonStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());
		int zminutes = 30;
		c.add(Calendar.MINUTE, zminutes);//default PAUSE = 30min?
		Date endZeit = c.getTime();
		String ZBisStr = (String) DateFormat.format("yyyy-MM-ddTkk:mm:00", c.getTime());

		// Pads minutes below 10, e.g. 30 gives "00:30:00" and 5 gives "00:05:00".
		String dbdauer = "00:";
		if (zminutes<10) dbdauer+= "0";
		dbdauer+= String.valueOf(zminutes)+":00";
		ArbeitszeitStruct azstruct = new ArbeitszeitStruct("0","Pause",ZVonStr,ZBisStr, dbdauer, "", Konfiguration.get("MitarbeiterNr"));
		ZeitenListe.add(azstruct);
		adapterZeiten.notifyDataSetChanged();
		saveAuftrag(Auftrag.get("AuftragsGUID").toString());
	}


	//aktuelle Zeit auf das konfigurierte Zeitraster runden
	private Calendar getRasterTime(){
		// Rounds the current time to the Zeitraster in minutes.
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		//zeitraster holen (in Minuten)
		int ZRaster = Integer.valueOf(Konfiguration.get("Zeitraster").toString());

		// With raster 15 at 10:07 the rest is 7, which is not below 15 / 2 = 7, so it rounds up by
		// 8 to 10:15; at 10:06 it rounds down to 10:00. Seconds are not cleared, but callers write
		// ":00".
		int modulo_REST = c.get(Calendar.MINUTE)%ZRaster;//REST Minuten im Raster
		//REST kleiner als halbes Raster -> abrunden, sonst aufrunden
		int REST = 0;
		// Integer division halves odd rasters downward.
		if (modulo_REST<(ZRaster/2)) REST = -modulo_REST;//abrunden
		else REST = (ZRaster-modulo_REST);//aufrunden
		c.add(Calendar.MINUTE, (REST));

		return c;
	}



	/**
	 * Serializes ArtikelDataTab to ArtikelDataTab.txt, which loadArtikel reads on the next start.
	 */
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


	/**
	 * Serializes a Blupp into a byte array; returns null on failure.
	 */
	public static byte[] serializeObject(Blupp o)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(o);
			out.flush();
			out.close();

			return bos.toByteArray();
		}
		catch (IOException ex)
		{
			Log.e("serializeObject", "error", ex);
		}
		return null;
	}

	/**
	 * Reads one object back from bytes; returns null on any error.
	 */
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

		return null;
	}


	/**
	 * Starting reorder mode snapshots ArtikelNr to row index in the adapter's id map for stable
	 * ids while dragging; leaving it saves the new order.
	 */
	public void cmdOrdneArtikel(View view) {
		if (Auftrag.get("AuftragsGUID") == null) return;
		Button BordneArtikel = (Button)findViewById(R.id.buttonOrdneArtikel);
		// Leaving the mode saves the order as it now stands.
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
		// Writes and reads back a small test file in internal storage.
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
		// Expects a dot-decimal string, as Float.parseFloat does; the output uses the device
		// locale, so "12.5" may read "12,50". "" counts as 0.
		if (tmpstr.equals("")) tmpstr = "0";
		float tmpnumber = Float.parseFloat(tmpstr);
		tmpstr = String.format("%.2f", tmpnumber);
		return tmpstr;
	}

	/**
	 * Accepts a comma or a dot and returns two decimals with a dot, e.g. "3,5" gives "3.50", the
	 * form stored in Verkaufspreis.
	 */
	public String MoneyFormatDB(String tmpstr){
		if (tmpstr.equals("")) tmpstr = "0";

		tmpstr = tmpstr.replace("," , ".");
		float tmpnumber = Float.parseFloat(tmpstr);
		tmpstr = String.format("%.2f", tmpnumber).replace("," , ".");
		return tmpstr;
	}

	/**
	 * Two decimals in the device locale; input that does not parse gives "".
	 */
	public String formatREAL(String tmpstr){
		double tmpnumber;
		try {
			tmpnumber = Double.parseDouble(tmpstr.replace("," , "."));
		}catch (Exception exc){
			return "";
		}
		tmpstr = String.format("%.2f", tmpnumber);
		return tmpstr;
	}


	/**
	 * Difference of two times as hh:mm:ss, e.g. 08:00 to 09:30 gives "01:30:00". Hours wrap at 24.
	 */
	public String DauerFromDBStrings(String startdate, String enddate){
		//YYYY-MM-DDThh:mm:ss
		Calendar sd = DateTypeFromDBDate(startdate);
		int startzeitinMS = (int)sd.getTimeInMillis();

		Calendar ed = DateTypeFromDBDate(enddate);
		int endzeitinMS = (int)ed.getTimeInMillis();

		//millisekunden werden vorläufig ignoriert
		int cms = endzeitinMS - startzeitinMS;

		//Dauer in den Primitiven umrechnen und formatiert darstellen:
		int sec = (cms / 1000) % 60;
		// Minutes and seconds are the remainders after the larger units.
		int minutes = ((cms / (1000 * 60)) % 60);
		int hours   = ((cms / (1000 * 60 * 60)) % 24);

		String rueckgabe = String.format("%02d:%02d:%02d", hours, minutes, sec);
		return rueckgabe;
	}


	/**
	 * Writes to the app's private internal storage, adding a newline at the end.
	 */
	public void WriteFile(String tmpstring, String FileName) throws IOException{
		Log.d("File Writing: ",FileName+": "+tmpstring);
		FileOutputStream fstream = openFileOutput(FileName, MODE_PRIVATE);
		OutputStreamWriter wtr = new OutputStreamWriter(fstream, "UTF-8");
		tmpstring = tmpstring+"\n";
		wtr.write(tmpstring);
		wtr.flush();
		wtr.close();
	}



	/**
	 * A failed delete is only logged; the method does not throw for it.
	 */
	public void DeleteFileExtStor( String FileName) throws IOException{
		Log.d("File delete: ",getExternalFilesDir(null) + "/" + FileName);
		File file = new File(getExternalFilesDir(null),FileName);
		boolean success = file.delete();
		if (!success) {
			Log.e("DeleteFileExtStor", "Datei: "+FileName+" konnte nicht gelöscht werden");
		}

	}
	/**
	 * Replaces the file with UTF-8 text; exceptions go to the caller.
	 */
	public void WriteFileExtStor(String tmpstring, String FileName) throws IOException{
		File file = new File(getExternalFilesDir(null), FileName);
		FileOutputStream fstream = new FileOutputStream(file, false);

		OutputStreamWriter wtr = new OutputStreamWriter(fstream, "UTF-8");
		wtr.write(tmpstring);
		wtr.flush();
		wtr.close();
	}

	/**
	 * Returns the text of the last entry of the archive as UTF-8, or null if the archive has no
	 * entries or cannot be read.
	 */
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
			// Each entry is read whole, and a later entry overwrites the result of an earlier one.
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
		// Splits on T, colon and dash: "YYYY-MM-DDThh:mm:ss" gives "DD.MM.YYYY hh:mm". Fewer than
		// five fields throw.
		String ZfeldAR[];
		String TmpDaten = DBdate;
		TmpDaten = TmpDaten.replace("T"," ");
		TmpDaten = TmpDaten.replace(":"," ");
		TmpDaten = TmpDaten.replace("-"," ");
		ZfeldAR = TmpDaten.split(" ");  //YYYY-MM-DDThh:mm:ss

		String retdate = ZfeldAR[2]+"."+ZfeldAR[1]+"."+ZfeldAR[0];
		String rettime = ZfeldAR[3]+":"+ZfeldAR[4];
		return retdate + " " + rettime;
	}

	/**
	 * Like DateTimeToHuman, with poststr placed between date and time.
	 */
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
		// Returns "hh:mm" of a "YYYY-MM-DDThh:mm:ss" value.
		String ZfeldAR[];
		String TmpDaten = DBdate;
		TmpDaten = TmpDaten.replace("T"," ").replace(":"," ").replace("-"," ");
		ZfeldAR = TmpDaten.split(" ");  //YYYY-MM-DDThh:mm:ss

		return ZfeldAR[3]+":"+ZfeldAR[4];
	}

	//konvertiere DB-Zeitformat nach Date Format
	public String DateFromDBDate(String DBdate){
		// Returns "DD.MM.YYYY" of a "YYYY-MM-DDThh:mm:ss" value.
		String ZfeldAR[];
		String TmpDaten = DBdate;
		TmpDaten = TmpDaten.replace("T"," ").replace(":"," ").replace("-"," ");
		ZfeldAR = TmpDaten.split(" ");  //YYYY-MM-DDThh:mm:ss

		return ZfeldAR[2]+"."+ZfeldAR[1]+"."+ZfeldAR[0];
	}

	//Konvertiere DB-Zeitformat zu einem calendar Type
	public Calendar DateTypeFromDBDate(String DBdate){
		// Builds a Calendar from a "YYYY-MM-DDThh:mm:ss" value.
		String ZfeldAR[];

		String TmpDaten = DBdate;
		TmpDaten = TmpDaten.replace("T"," ");
		TmpDaten = TmpDaten.replace(":"," ");
		TmpDaten = TmpDaten.replace("-"," ");
		ZfeldAR = TmpDaten.split(" ");  //YYYY-MM-DDThh:mm:ss

		Calendar mycal;
		mycal = Calendar.getInstance();
		// Expects at least six numeric fields in the order YYYY-MM-DDThh:mm:ss; fewer fields throw
		// ArrayIndexOutOfBoundsException. Calendar counts months from 0.
		mycal.set(Integer.parseInt(ZfeldAR[0]),Integer.parseInt(ZfeldAR[1])-1,Integer.parseInt(ZfeldAR[2]),Integer.parseInt(ZfeldAR[3]),Integer.parseInt(ZfeldAR[4]),Integer.parseInt(ZfeldAR[5]));
		// The milliseconds of getInstance's current time are not part of the stored date.
		mycal.set(Calendar.MILLISECOND, 0);

		return mycal;
	}


	/**
	 * Kept as a public entry that only delegates to the XML parser.
	 */
	public void loadAdressen() {
		Log.d("loadAdressen", "load Adressen");
		loadAdressenFromXML();
	}


	/**
	 * Serializable holder of an article list, the type serializeObject accepts.
	 */
	public static class Blupp implements Serializable{
		private static final long serialVersionUID = 111111L;
		ArrayList<ArtikelTyp> SList;
	}

	/**
	 * Refills Adressen from Adressen.xml; a file without Adresse elements keeps the old map.
	 */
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
		if (AdresseNL.getLength()>0) {
			Adressen.clear();
			// One list is reused for every address; setAdress copies its 13 strings into fields,
			// so each AdressTyp keeps its own values.
			ArrayList<String> adress = new ArrayList<String>();
			for (int i = 0; i < AdresseNL.getLength(); i++) {
				Element eADRESSEN=(Element) AdresseNL.item(i);
				adress.clear();			
				String AdressNr=myParser.getValue(eADRESSEN,"AdressNr");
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

	/**
	 * Reads <name>.zip, puts every tag on its own line and writes <name>.xml.
	 */
	public void unzipandsave(String AppsettingsName) {
		String fileZip=AppsettingsName+".zip";
		String myAttachment=unpackZip(fileZip);
		String filename=AppsettingsName+".xml";
		Log.d("unzipandsave", filename);
	    try {
	    	// Inserts a newline between adjacent tags so each tag starts its own line.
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
		 
	/**
	 * showWarn shows a toast when offline; any error counts as offline.
	 */
	public boolean isNetworkOnline(boolean showWarn) {
		boolean status=false;
		try{
		    // Only the WIFI state is checked when mobile is not connected.
		    ConnectivityManager cm = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		    NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
		        status= true;
		    } else {
		        netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
		            status= true;
		    }
		}catch(Exception e){
		    e.printStackTrace();
		    return false;
		}	
		if (!status) {
			if (showWarn)	WarnMessage("Internetverbindung erforderlich um Webservice zu nutzen...");
			Log.i("isNetworkOnline", "kein Netz");
		}
		return status;
	}
	
	/**
	 * Returns the text unchanged; the HTML fields go through it.
	 */
	private String encHTML(final String html) {
		return html;
	}
	
	/**
	 * Appends "yyyy-MM-dd kk:mm:ss\ttext" to the file; "" selects mylog.dat.
	 */
	public void MyLog(String dateiname, String Text) {
		if (dateiname=="") dateiname="mylog.dat";
		File trace = new File(getExternalFilesDir(null),dateiname);;
		try {
			FileOutputStream fos=new FileOutputStream(trace, true); //Append=true!!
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
	
	/**
	 * With true, finishBatch uploads attachments at once instead of asking.
	 */
	public void syncAuftrAndAtt(boolean neustartsync) {
		if (neustartsync) askattsync=false;		
		holeAuftragsListePub();
	}
	
	/**
	 * Queues orders with "readytosend" attachments and starts the attachment chain: send per
	 * order, fetch the lists for all orders, download the items marked "download". doNextBatchJob
	 * moves on to the next stage when the index falls below 0. myWebService must be set.
	 */
	public void uploadAttachments() {
		if (!isNetworkOnline(true)) return;
		processingAttachments=true;
		Log.d("uploadAttachments","Sendeliste erstellen");
		AuftragsGUIDS.clear();
		// An order is queued when any of its attachments is ready to send.
		for(Map.Entry<String, ArrayList<AttachmentTyp>> entry : Attachments.entrySet()) {
			String auftragsguid = entry.getKey();
			ArrayList<AttachmentTyp> Anhang = entry.getValue();
			Boolean readytosend=false;
			for (int j=0;j<Anhang.size();j++) {
				if (Anhang.get(j).Status.equals("readytosend"))  readytosend=true;
			}	
			if (readytosend) AuftragsGUIDS.add(auftragsguid.toString());
		}

		// The batch name is set even with an empty queue, so doNextBatchJob goes straight on to
		// fetching the lists.
		ControlData.put("batch", "sendeAttachments");
		if (AuftragsGUIDS.size()>0) {
			lockInterface("Sende Attachments");
		}
		AuftragsIndex=AuftragsGUIDS.size()-1;
		doNextBatchJob();		
	}
		
	/**
	 * Dispatches the current batch stage. Each request's answer returns here through the generic
	 * batch step in processSOAPAnswer.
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
		// With AuftragsIndex below 0 the stage is done and the next begins; otherwise one request
		// is sent for the current entry.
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
	 * Queues attachment GUIDs, not order GUIDs, of listed orders whose attachments have the status
	 * "download".
	 */
	private void holeAttachments() {
		Log.d("holeAttachments", "start");
		// The queue is rebuilt from the merged lists.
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
			AuftragsIndex=AuftragsGUIDS.size()-1;
		}
		doNextBatchJob();		
	}

	/**
	 * Queues every listed order for a list request, last first.
	 */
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

	/**
	 * Sends all "readytosend" files of one order in one request.
	 */
	private void genSOAPsendeAttachments(String AuftragsGUID) {
		Log.d("sendeAttachments",AuftragsGUID);
		SoapCommunication my_asyncTask = new SoapCommunication();
		my_asyncTask.SOAPCaller="sendeAttachments";		
		String SendeAttachmentsSoap=genSOAPEnvelope(
			"<SendeAttachment xmlns=\"http://www.draneno.de/SykaPad/\">\n" +
			genSOAPAuthBlock() +
			"<AuftragsGUID>"+AuftragsGUID+"</AuftragsGUID>\n"+
		      "<AttachmentListe>"+buildMediaContainer(AuftragsGUID)+"</AttachmentListe>\n"+
		"</SendeAttachment>\n");
		my_asyncTask.execute(SendeAttachmentsSoap);				
	}
	
	/**
	 * Builds one filled template per "readytosend" file, base64-encoded; title and file name are
	 * HTML-escaped.
	 */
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
					// The file lies in the order's folder, as getImageFile created it.
					File file=new File(getExternalFilesDir(null),AuftragsGUID+"/"+AttachmentListe.get(i).Dateiname);
					// The whole file is read into memory in one go, sized by File.length(). A file
					// that is missing or cannot be read is left out of the upload.
					byte[] bytes = new byte[(int) file.length()];
					try {
						DataInputStream in2=new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
						in2.readFully(bytes);
						in2.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						continue;
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
	    			String buf=Base64.encodeToString(bytes, Base64.DEFAULT);
	    			// fester Datumswert
	    			String datum="<Datum>2013-11-28T17:00:00</Datum>"; 
	    			String AttachmentTyp="<AttachmentTyp>"+AttachmentListe.get(i).AttachmentArt+"</AttachmentTyp>";
	    			String AttachmentGUID="<AttachmentGUID>"+AttachmentListe.get(i).AttachmentGUID+"</AttachmentGUID>";
	    			String Bezeichnung="<Bezeichnung>"+TextUtils.htmlEncode(String.valueOf(AttachmentListe.get(i).Bezeichnung))+"</Bezeichnung>";
	    			String Dateiname="<Dateiname>"+TextUtils.htmlEncode(String.valueOf(AttachmentListe.get(i).Dateiname))+"</Dateiname>";
	    			String myBuf="<buf>"+buf+"</buf>";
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

	/**
	 * Called by the WebService screen so the batch can drive its dialog and close it.
	 */
	public void setWebservice(WebService service) {
		myWebService=service;		
	}

	/**
	 * Deletes the file and the entry from the open order; when several entries share the GUID, the
	 * last match wins.
	 */
	public void deleteAttachment(String AttachmentGUID) {
		ArrayList<AttachmentTyp> Anhang;
		if (Attachments.get(Auftrag.get("AuftragsGUID"))!=null) {//Attachments vorhanden?	
			Anhang = Attachments.get(Auftrag.get("AuftragsGUID"));
			int found=-1;
			String filename="";
			for (int i=0;i<Anhang.size();i++) {
				if (Anhang.get(i).AttachmentGUID.equals(AttachmentGUID)) {
					filename=Anhang.get(i).Dateiname;
					found=i;
				}
			}
			if (found>-1) {
				try {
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
	 * Returns a copy without the element at index; an index out of range gives a full copy.
	 */
	public String[] removeFromArray(String[] arr, int index) {
	    ArrayList<String> list = new ArrayList<String>(); 
		for(int i=0; i < arr.length; i++) {
	        if(index != i) {
	            list.add(arr[i]);
	        }
		}
	    return list.toArray(new String[list.size()]);
	}

	/**
	 * Sets the status of matching entries of the open order, saving after each match.
	 */
	public void setAttachmentStatus(String AttachmentGUID, String status) {
		ArrayList<AttachmentTyp> Anhang;
		if (Attachments.get(Auftrag.get("AuftragsGUID"))!=null) {//Attachments vorhanden?	
			Anhang = Attachments.get(Auftrag.get("AuftragsGUID"));
			for (int i=0;i<Anhang.size();i++) {
				if (Anhang.get(i).AttachmentGUID.equals(AttachmentGUID)) {
					Attachments.get(Auftrag.get("AuftragsGUID")).get(i).Status=status;				
					saveAttachmentsListe();
				}
			}
			
		}
	}
	
	/**
	 * Reads a text file from the external files folder as it is.
	 */
	public String loadTestDataFromFile(String filename) {
		JCPFunctions myFunct=new JCPFunctions();		
		String Testdaten=myFunct.LoadExtTextFile(filename,this);
		return Testdaten;
	}

	
	/**
	 * Appends an empty row to the DOM and the flat value list. Equipment rows get ZeilenNr = last
	 * + 1 (1 if none), status "1" and empty values. Readings rows get MesswertID = last + 1,
	 * status "1", today's date in column 1 and a SpaltenNr per cell.
	 */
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
			// The next number follows the last row's number, not the row count.
			if (relement.getElementsByTagName("Zeilen").getLength()>0) {
				String ZNR=myParser.getValue((Element) relement.getElementsByTagName("Zeilen").item(relement.getElementsByTagName("Zeilen").getLength()-1), "ZeilenNr");
				int izNR = Integer.parseInt(ZNR);
				izNR++;
				maxZNR=izNR;
			}  	 
			ZeilenNr.appendChild(doc.createTextNode(""+maxZNR)); Zeile.appendChild(ZeilenNr);

			// Status der neuen Zeile										
			ZeilenNr = doc.createElement("Status");
			ZeilenNr.appendChild(doc.createTextNode("1")); Zeile.appendChild(ZeilenNr);

			// Spalten anlegen
			Element Werte;
			// One empty value per column keeps the flat list aligned with the DOM.
			for (int x=0;x<AusstattungSpalten.size();x++) {
				Ausstattung.add("");
				Werte = doc.createElement("Werte");
				Werte.appendChild(doc.createElement("Wert")); 
				Zeile.appendChild(Werte);												
			}
			NodeList NL=doc.getElementsByTagName(TABLE_M);
			NL.item(0).appendChild(Zeile);
			Log.d("addRow", TABLE_M+" nodes added");	
						
		} else if (TABLE_M.equals("Messwerte")) {
				// The same for readings, with date and SpaltenNr filled in.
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
				// Column 1 gets today's date as dd.MM.yyyy; the other cells start empty.
				for (int x=0;x<MesswerteSpalten.size();x++) {
					WertE = doc.createElement("Werte");
					Wert=doc.createElement("Wert");
					if (x==0)  {
						// Standardwert = aktuelles Datum einfügen
						String datum=""+DateFormat.format("dd.MM.yyyy", new Date());
						Wert.appendChild(doc.createTextNode(datum));
						Messwerte.add(datum);
					} else {
						Messwerte.add("");
					}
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
	 * Removes only the last row, and only when its status is "1", as rows added on the device
	 * have; the flat list loses one value per column. Returns true when a row was removed and
	 * marks the tree dirty.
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
			// Rows from the server carry other statuses and are kept.
			if (status.equals("1")) {				
				Document doc=AusstattungDoc;								
				NodeList NL=doc.getElementsByTagName(TABLE_M);
				Zeile=(Element) relement.getElementsByTagName("Zeilen").item(relement.getElementsByTagName("Zeilen").getLength()-1);
				NL.item(0).removeChild(Zeile);											
				for (int x=0;x<AusstattungSpalten.size();x++) {
					Ausstattung.remove(Ausstattung.size()-1);
				}
				needSaveAU = true;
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
				// The row was read above; this second status check on the same row returns false
				// for "0".
				if (myParser.getValue(Zeile,"Status").equals("0")) {
					return false;
				}
				NL.item(0).removeChild(Zeile);											
				for (int x=0;x<MesswerteSpalten.size();x++) {
					Messwerte.remove(Messwerte.size()-1);
				}
				needSaveMW = true;
				Log.d("deleteRow", TABLE_M+" nodes removed");	
				return true;
			} else {
				Log.d("deleteRow", "will not delete row with status "+status);				
			}
		
		} 
		return false;
	} 

	/**
	 * Keeps the open order's GUID and the pending photo name for onCreate after a restart.
	 */
	@Override
	public void onSaveInstanceState(Bundle SavedInstanceState) {
		super.onSaveInstanceState(SavedInstanceState);
		if (Auftrag.get("AuftragsGUID")==null) return;
		SavedInstanceState.putString("currentAuftragsGUID",(String) Auftrag.get("AuftragsGUID"));
		SavedInstanceState.putString("currentNewAttFilename",NewAttFilename);
		Log.d("appState", "before rotation called");
	}

	// Instanz um die Anzahl der Aufträge abzufragen.
	private class ServerQuest extends AsyncTask<String, Void, String> {
		/**
		 * GETs each URL and returns the last body, or "" on failure; onPostExecute shows the count
		 * of new orders.
		 */
		String myFileDownloadRequest = "";

		/**
		 * Runs on a worker thread; the answer is only handled in onPostExecute.
		 */
		@Override
		protected String doInBackground(String... urls) {
			String answer = "";
			for (String url : urls) {
				myFileDownloadRequest = url;
				Log.d("ServerQuest", "Asking: " + url);
				try {
					HttpClient myClient = new DefaultHttpClient();
					HttpGet PostMethod = new HttpGet(url);

					String version = Build.VERSION.CODENAME;
					String versionrelease = Build.VERSION.RELEASE;
					String mobile = Build.MODEL;
					String manufacturer = Build.MANUFACTURER;
					String Version2 = packInfo.versionName;
					String Version3 = packInfo.applicationInfo.loadLabel(getPackageManager()).toString();
					PostMethod.setHeader("User-Agent", Version3 + "/" + Version2 + " (" + manufacturer + "-" + mobile + "; " + "Android " +
							versionrelease + "; " + "de-DE;" + " rv:-)" + " Java " + Version3 + "/" + Version2 + " (" + version + ")");
					PostMethod.setHeader("Accept",
							"text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
					PostMethod.setHeader("Content-Type", "text/xml; charset=utf-8");

					// Any network error leaves answer as "" for onPostExecute.
					BasicHttpResponse myRawAnswer = (BasicHttpResponse) myClient.execute(PostMethod);
					HttpEntity myEntity = myRawAnswer.getEntity();
					answer = EntityUtils.toString(myEntity);
					Log.d("ServerQuest", "answer: " + answer);
				} catch (Exception e) {
					Log.d("ServerQuest", "Error sending ServerQuest");
					e.printStackTrace();
				}
			}
			return answer;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			// Needs mBoundService bound for the notification updates.
			TextView T = (TextView) findViewById(R.id.textNeueAuftraege);
			// The order of checks matters. Error text is caught first, then an empty body. Any
			// body longer than 20 characters, or one that is not a plain count, is shown as "---"
			// before parseInt is reached, so only counts get parsed; surrounding white space is
			// dropped first.
			result = result.trim();
			if (result.contains("Error") || result.contains("Exception")) {
				T.setText("Fehler");
			} else if (result.equals("")) {
				T.setText("?");
			} else if (result.length() > 20 || !result.matches("\\d{1,9}")) {
				T.setText("---");
			} else if (Integer.parseInt(result) == 0) {
				T.setText("");
				mBoundService.updateNotification("Service aktiv");
			} else if (Integer.parseInt(result) == 1) {
				T.setText("1 neuer Auftrag");
				mBoundService.updateNotification("1 neuer Auftrag");
			} else {
				T.setText(result + " neue Aufträge");
				mBoundService.updateNotification(result + " neue Aufträge");
			}
		}
	}

// Instanz um Dateien vom Server zu holen und im externen Speicher abzulegen -----
	private class FileDownload extends AsyncTask<String, Void, String> {
		/**
		 * Fetches templates from SykaURL plus "templates/" and the WSDL, writing each body to a
		 * file of the same name; the WSDL is written as iPadAbgleich.wsdl. The configuration save
		 * also runs on the worker thread.
		 */
		String myFileDownloadRequest = "";

		@Override
		protected String doInBackground(String... FileName) {
			String answer = "";

			for (String FNI : FileName) {
				String url=null;
				// The WSDL marker selects the service address instead of the templates folder.
				if (FNI.equals("?wsdl=0")) {
					url = SykaURL + "iPadAbgleich.asmx" + FNI; // WSDL vom Webservice
					myFileDownloadRequest = "iPadAbgleich.wsdl";
				} else {
					url = SykaURL + "templates/" + FNI;
					myFileDownloadRequest = FNI;
				}
				Log.d("FileDownload", "Downloading: " + FNI);
				try {
					HttpClient myClient = new DefaultHttpClient();
					HttpGet PostMethod = new HttpGet(url);
					String version = Build.VERSION.CODENAME;
					String versionrelease = Build.VERSION.RELEASE;
					String mobile = Build.MODEL;
					String manufacturer = Build.MANUFACTURER;
					String Version2 = packInfo.versionName;
					String Version3 = packInfo.applicationInfo.loadLabel(getPackageManager()).toString();
					PostMethod.setHeader("User-Agent", Version3 + "/" + Version2 + " (" + manufacturer + "-" + mobile + "; " + "Android " +
							versionrelease + "; " + "de-DE;" + " rv:-)" + " Java " + Version3 + "/" + Version2 + " (" + version + ")");
					PostMethod.setHeader("Accept",
							"text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
					PostMethod.setHeader("Content-Type", "text/xml; charset=utf-8");
					BasicHttpResponse myRawAnswer = (BasicHttpResponse) myClient.execute(PostMethod);
					HttpEntity myEntity = myRawAnswer.getEntity();
					Log.i("FileDownload", "getContentCharSet=" + EntityUtils.getContentCharSet(myEntity));
					answer = EntityUtils.toString(myEntity);
					Log.d("FileDownload", "recieved: " + myFileDownloadRequest);
					if (FNI.equals("?wsdl=0")) {
						// SendeAuftrag ist die ursprüngliche Sendefunktion, SendeAuftrag2 die neuere, sofern der Server sie anbietet
						if (answer.contains("SendeAuftrag2")) {
							if (Konfiguration.get("SendeFunktion").equals("SendeAuftrag")) {
								// nur dann wirklich was machen  und das Flag auf SendeAuftrag2 setzen
								Konfiguration.put("SendeFunktion", "SendeAuftrag2");
								saveKonfiguration();
							}
						} else {
							// Wenn das Flag auf SendeAuftrag2 steht, das aber von Serverseite wieder zurückgesetzt wurde
							if(Konfiguration.get("SendeFunktion").equals("SendeAuftrag2")) {
								Konfiguration.put("SendeFunktion","SendeAuftrag");
								saveKonfiguration();
									}
						}
						// danach protokollieren wir die prüfung immer
						MyLog("mylog.dat","Verwende Sendefuntion "+ Konfiguration.get("SendeFunktion"));
					}
					// Each body replaces the file of the same name.
					try {
						WriteFileExtStor(answer, myFileDownloadRequest); // den Inhalt der Antwort als Datei ablegen
					} catch (IOException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					Log.d("FileDownload", "Error sending FileDownloadRequest");
					e.printStackTrace();
				}
			}
			return answer;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
	// Ende Instanz Referenz --------------------------

// Instanzen für Arbeitszeiten, Adapter und Struktur.   -----------------------------------------------------------------------------
	public class ZeitItemAdapter extends ArrayAdapter<ArbeitszeitStruct> {

		/**
		 * Same list object as ZeitenListe, passed in by onCreate.
		 */
		ArrayList<ArbeitszeitStruct> ZeitListe;

		public ZeitItemAdapter(Context context, int textViewResourceId, ArrayList<ArbeitszeitStruct> _ZeitListe) {
			super(context, textViewResourceId, _ZeitListe);
			this.ZeitListe = _ZeitListe;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Views are reused by the list; a new one is inflated only when none is passed.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.zeitlisteeintrag, null);
			}

			ArbeitszeitStruct ZS = ZeitListe.get(position);

			if (ZS != null) {
				TextView tv_lfdnr = (TextView) v.findViewById(R.id.lfdnr);
				TextView tv_Datum = (TextView) v.findViewById(R.id.Datum);
				TextView tv_ZeitArt = (TextView) v.findViewById(R.id.ZeitTyp);
				TextView tv_ZeitVon = (TextView) v.findViewById(R.id.ZeitVon);
				TextView tv_ZeitBis = (TextView) v.findViewById(R.id.ZeitBis);
				TextView tv_ZeitMonteur = (TextView) v.findViewById(R.id.ZeitMonteur);
				TextView tv_Dauer = (TextView) v.findViewById(R.id.Dauer);

				// The shown number is the row position plus one, not the stored LfdNr.
				tv_lfdnr.setText(String.format("%d", (position + 1)));
				if (tv_ZeitArt != null)
					tv_ZeitArt.setText(ZS.ZeitTyp);
				if (tv_Datum != null)
					tv_Datum.setText(DateFromDBDate(ZS.Anfang));
				if (tv_ZeitVon != null)
					tv_ZeitVon.setText(TimeFromDBDate(ZS.Anfang));
				if (tv_ZeitBis != null)
					tv_ZeitBis.setText(TimeFromDBDate(ZS.Ende));
				if (tv_ZeitMonteur != null) {
					if (Monteure.get(ZS.ZeitMonteurNr) != null) {
						tv_ZeitMonteur.setText(Monteure.get(ZS.ZeitMonteurNr).MonteurName);
					} else tv_ZeitMonteur.setText("MonteurNr " + ZS.ZeitMonteurNr);
				}
				// Shows hh:mm of a non-empty duration.
				if (tv_Dauer != null && !ZS.Dauer.equals(""))
					tv_Dauer.setText(ZS.Dauer.substring(0, 5));
			}
			return v;
		}
	}

	/**
	 * One time row with start and end as "YYYY-MM-DDThh:mm:ss" and a duration as hh:mm:ss.
	 */
	public class ArbeitszeitStruct {
		String LfdNr, ZeitTyp, Anfang, Ende, Dauer, FahrStrecke, ZeitMonteurNr;

		/**
		 * An empty Dauer is computed from the two times, FahrStrecke is stored with a dot, and an
		 * empty fitter number becomes "0".
		 */
		public ArbeitszeitStruct(String LfdNr, String ZeitTyp, String Anfang, String Ende, String Dauer, String FahrStrecke, String ZeitMonteurNr) {
			this.LfdNr = LfdNr;
			this.ZeitTyp = ZeitTyp;
			this.Anfang = Anfang;
			this.Ende = Ende;
			if (Dauer.equals(""))
				this.Dauer = DauerFromDBStrings(Anfang, Ende);
			else this.Dauer = Dauer;
			this.FahrStrecke = FahrStrecke.replace(",", ".");
			if (ZeitMonteurNr.equals(""))
				this.ZeitMonteurNr = "0";
			else this.ZeitMonteurNr = ZeitMonteurNr;
		}

		/**
		 * Anfahrt rows include FahrStrecke, giving seven fields instead of six; onActivityResult
		 * uses that count.
		 */
		public String getEditKeys() {
			if (ZeitTyp.equals("Anfahrt"))
				return "ZeitTyp\tDatum\tAnfang\tEnde\tDauer\tFahrStrecke\tZeitMonteurNr";
			else return "ZeitTyp\tDatum\tAnfang\tEnde\tDauer\tZeitMonteurNr";
		}

		public String toEditTabString() {
			// Datum is the first ten characters of Anfang, "YYYY-MM-DD".
			String Datum = Anfang.substring(0, 10);  // Datumsteil von Anfang
			if (ZeitTyp.equals("Anfahrt"))
				return ZeitTyp + "\t" + Datum + "\t" + Anfang + "\t" + Ende + "\t" + Dauer + "\t" + FahrStrecke + "\t" + ZeitMonteurNr;
			else return ZeitTyp + "\t" + Datum + "\t" + Anfang + "\t" + Ende + "\t" + Dauer + "\t" + ZeitMonteurNr;
		}

		public void ArbeitszeitStructFromEditView() {
		}
	}

// Instanzen für die Struktur der Artikel zeilenweise von der Auftragsliste -----------------
	public class ArtikelItemAdapter extends ArrayAdapter<ArtikelTyp> {

		/**
		 * Returned by getItemId for rows it cannot map.
		 */
		final int INVALID_ID = -1;
		ArrayList<ArtikelTyp> Positionen;
		/**
		 * ArtikelNr to row index, filled by initHashMap when reorder mode starts.
		 */
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public ArtikelItemAdapter(Context context, int textViewResourceId, ArrayList<ArtikelTyp> _Positionen) {
			super(context, textViewResourceId, _Positionen);
			this.Positionen = _Positionen;
		}

		/**
		 * Snapshot of the current order; rows added later are not in it.
		 */
		public void initHashMap() {
			mIdMap.clear();
			for (int i = 0; i < Positionen.size(); ++i) {
				mIdMap.put(Positionen.get(i).ArtikelNr, i);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.artikellisteeintrag, null);
			}
			// Buttons and the text get the row position as tag for the click handlers.
			ArtikelTyp AL = Positionen.get(position);
			if (AL != null) {
				ImageButton ib_plus = (ImageButton) v.findViewById(R.id.plus_btn);
				ib_plus.setTag(position);
				ImageButton ib_minus = (ImageButton) v.findViewById(R.id.minus_btn);
				ib_minus.setTag(position);
				TextView tv_AM = (TextView) v.findViewById(R.id.Menge);
				TextView tv_AB = (TextView) v.findViewById(R.id.KurzText1);
				tv_AB.setTag(position);
				if (ordneArtikel)   // bei gesetztem ordneArtikel die KurzText1 nicht klickbar machen
					tv_AB.setClickable(false);
				else tv_AB.setClickable(true);
				TextView tv_AP = (TextView) v.findViewById(R.id.Verkaufspreis);
				TextView tv_AN = (TextView) v.findViewById(R.id.Artikelnummer);
				String ArtikelBeschreibung = AL.KurzText1 + " " + AL.KurzText2 + " " + AL.KurzText3;
				if (tv_AB != null)
					tv_AB.setText(ArtikelBeschreibung.trim());
				if (tv_AP != null) {
					// Prices are shown only when configured.
					if (Konfiguration.get("PreiseZeigen").equals("true"))
						tv_AP.setText(MoneyFormat(AL.Verkaufspreis));
					else tv_AP.setText("");
				}
				if (tv_AN != null)
					tv_AN.setText(AL.ArtikelNr);
				tv_AM.setText(AL.Menge.replace(".", ","));
			}
			return v;
		}

		@Override
		public long getItemId(int position) {
			// Positions beyond the map, such as rows added after initHashMap, get INVALID_ID.
			if (position < 0 || position >= mIdMap.size()) {
				return INVALID_ID;
			}
			ArtikelTyp item = getItem(position);
			try {
				return mIdMap.get(item.ArtikelNr) != null ? mIdMap.get(item.ArtikelNr) : INVALID_ID;
			} catch (Exception ee) {
				Log.d("ArtikelItemAdapter", "get mIdMap: " + mIdMap + ".get(item.ArtikelNr: " + item.ArtikelNr + ") Error:" + ee.getMessage());
				return INVALID_ID;
			}
		}

		@Override
		public boolean hasStableIds() {
			// Ids come from the map, so they stay with an item while rows move.
			return true;
		}
	}
// ----------------------------------

	public static class AuftragsListeEintrag implements Serializable {

		/**
		 * Order list entry; the field order of toTabString is the order the constructor reads.
		 */
		private static final long serialVersionUID = 1L;

		String AuftragsGUID, VorgangsNr, Bezeichnung, Suchname, Strasse, Ort, Telefon, Mobil, geplanterTermin, AuftragsStatus, LetzteAenderung,
				AnlageDatum, AuftragsQuelle, xmlGUID, Anlagenbezeichnung;

		/**
		 * Items must hold at least 14 fields in the order of toTabString; the fifteenth is
		 * optional.
		 */
		public AuftragsListeEintrag(String[] Items) {
			AuftragsGUID = Items[0];
			AnlageDatum = Items[1];
			VorgangsNr = Items[2];
			Bezeichnung = Items[3];
			LetzteAenderung = Items[4];
			geplanterTermin = Items[5];
			AuftragsStatus = Items[6];
			AuftragsQuelle = Items[7];
			Suchname = Items[8];
			Strasse = Items[9];
			Ort = Items[10];
			Telefon = Items[11];
			Mobil = Items[12];
			xmlGUID = Items[13];
			if (Items.length > 14)  // Anlagenbezeichnung ist optional
				Anlagenbezeichnung = Items[14];
			else Anlagenbezeichnung = "";
		}

		public void setStatus(String NeuerStatus) {
			AuftragsStatus = NeuerStatus;
		}

		/**
		 * The inverse of the constructor; loadAuftraege splits these lines with -1 so empty fields
		 * are kept.
		 */
		public String toTabString() {
			return AuftragsGUID + "\t" + AnlageDatum + "\t" + VorgangsNr + "\t" + Bezeichnung + "\t" + LetzteAenderung + "\t" + geplanterTermin +
					"\t" + AuftragsStatus + "\t" + AuftragsQuelle + "\t" + Suchname + "\t" + Strasse + "\t" + Ort + "\t" + Telefon + "\t" +
					Mobil + "\t" + xmlGUID + "\t" + Anlagenbezeichnung;
		}
	}

	/**
	 * One attachment of an order, with extra fields for UGL baskets.
	 */
	public static class AttachmentTyp implements Serializable {
		private static final long serialVersionUID = 12347L;
		String Dateiname, Datei, AttachmentArt, Bezeichnung, Status, AttachmentGUID, eMail, Datum, AuftragsGUID;
		// nur bei UGLInfo
		String Kundennummer, Lieferantennummer, Anfrageart, AnfrageNr, Kundenauftragstext, Vorgangsnummer, Lieferdatum, Waehrungskennzeichen,
				Sachbearbeiter, Vorgangsdatum;

		/**
		 * UGL items carry an additional UGLInfo block. Every field goes through xml, so null
		 * fields are written as "null".
		 */
		public String toXML() {
			String UGLInfoXML = "";
			if (AttachmentArt.equals("UGL")) {
				UGLInfoXML = " <UGLInfo>\n" + "  <Kundennummer>" + xml(Kundennummer) + "</Kundennummer>\n" + "  <Lieferantennummer>" +
						xml(Lieferantennummer) + "</Lieferantennummer>\n" + "  <Anfrageart>" + xml(Anfrageart) + "</Anfrageart>\n" + "  <AnfrageNr>" +
						xml(AnfrageNr) + "</AnfrageNr>\n" + "  <Kundenauftragstext>" + xml(Kundenauftragstext) + "</Kundenauftragstext>\n" +
						"  <Vorgangsnummer>" + xml(Vorgangsnummer) + "</Vorgangsnummer>\n" + "  <Lieferdatum>" + xml(Lieferdatum) + "</Lieferdatum>\n" +
						"  <Waehrungskennzeichen>" + xml(Waehrungskennzeichen) + "</Waehrungskennzeichen>\n" + "  <Sachbearbeiter>" + xml(Sachbearbeiter) +
						"</Sachbearbeiter>\n" + "  <Vorgangsdatum>" + xml(Vorgangsdatum) + "</Vorgangsdatum>\n" + " </UGLInfo>\n";
			}
			return "<AttachmentItem>\n" + " <Dateiname>" + xml(Dateiname) + "</Dateiname>\n" + " <AttachmentArt>" + xml(AttachmentArt) + "</AttachmentArt>\n" +
					" <Bezeichnung>" + xml(Bezeichnung) + "</Bezeichnung>\n" + " <Status>" + xml(Status) + "</Status>\n" + " <AttachmentGUID>" +
					xml(AttachmentGUID) + "</AttachmentGUID>\n" + " <AuftragsGUID>" + xml(AuftragsGUID) + "</AuftragsGUID>\n" + " <Datum>" + xml(Datum) +
					"</Datum>\n" + " <eMail>" + xml(eMail) + "</eMail>\n" + UGLInfoXML + "</AttachmentItem>\n";
		}

		/** A field as XML text, escaped as buildMediaContainer escapes; null is written as "null". */
		private static String xml(String wert) {
			return TextUtils.htmlEncode(String.valueOf(wert));
		}
	}

	/**
	 * Address of a site or billing party; Auftrag holds these objects under AdrBaustelle and
	 * AdrRechnung.
	 */
	public class AdressTyp implements Serializable {
		private static final long serialVersionUID = 9059573160812513169L;
		String AdressNr;
		String Suchname;    
	  String Anrede;
	  String Name1;
	  String Name2;
	  String Strasse;
	  String PLZ;
	  String Ort;
	  String Land;    
	  String Telefonnummer;
	  String Mobil;
	  String Fax;
	  String eMail;
	  String BonitaetsAmpel;

		/**
		 * Takes 13 values in the order of getAdressKeys; BonitaetsAmpel is set separately.
		 */
		public void setAdress(ArrayList<String> responseAdress) {
	    AdressNr = responseAdress.get(0);
	    Suchname = responseAdress.get(1);
	    Anrede = responseAdress.get(2);
	    Name1 = responseAdress.get(3);
	    Name2 = responseAdress.get(4);
	    Strasse = responseAdress.get(5);
	    PLZ = responseAdress.get(6);
	    Ort = responseAdress.get(7);
	    Land = responseAdress.get(8);    
	    Telefonnummer = responseAdress.get(9);
	    Mobil = responseAdress.get(10);
	    Fax = responseAdress.get(11);
	    eMail = responseAdress.get(12);
    }
		
		/**
		 * The 12 editable fields, without AdressNr, in the order of getEditKeys.
		 */
		public String toEditTabString() {
			return(Suchname + "\t" +
			       Anrede + "\t" +
			       Name1 + "\t" +
			       Name2 + "\t" +
    			   Strasse + "\t" +
			       PLZ + "\t" +
			       Ort + "\t" +
			       Land + "\t" +
			       Telefonnummer + "\t" +
			       Mobil + "\t" +
			       Fax + "\t" +
			       eMail);
		}

		/**
		 * Tag name to value, used to fill the address templates.
		 */
		public LinkedHashMap<String, String> getLinkedHashMap() {
		  LinkedHashMap<String, String> AdressenMap = new LinkedHashMap<String, String>();
		  
		  AdressenMap.put("AdressNr", AdressNr);
		  AdressenMap.put("Suchname", Suchname);
		  AdressenMap.put("Anrede", Anrede);
		  AdressenMap.put("Name1", Name1);
		  AdressenMap.put("Name2", Name2);
		  AdressenMap.put("Strasse", Strasse);
		  AdressenMap.put("PLZ", PLZ);
		  AdressenMap.put("Ort", Ort);
		  AdressenMap.put("Land", Land);
		  AdressenMap.put("Telefonnummer", Telefonnummer);
		  AdressenMap.put("Mobil", Mobil);
		  AdressenMap.put("Fax", Fax);
		  AdressenMap.put("eMail", eMail);
		  AdressenMap.put("BonitaetsAmpel", BonitaetsAmpel);
		  		  
		  return AdressenMap;
		}
		
		public String getTabAdress() {
			return(
			       AdressNr + "\t" +
		    		 Suchname + "\t" +
			       Anrede + "\t" +
			       Name1 + "\t" +
			       Name2 + "\t" +
    			   Strasse + "\t" +
			       PLZ + "\t" +
			       Ort + "\t" +
			       Land + "\t" +
			       Telefonnummer + "\t" +
			       Mobil + "\t" +
			       Fax + "\t" +
			       eMail);
		}
		
		/**
		 * Display block: number, names, street, postcode and town, phone.
		 */
		public String getDisplayAdress() {
			return(
			       "KD-Nr: " + AdressNr + "\n" +
    			   Name1 + "\n" +
			       Name2 + "\n" +
    			   Strasse + "\n" +
			       PLZ + " " + Ort + "\n" +
			       Telefonnummer);
		}
		
		public void setBonitaet(String BonitätsAmpel) {
			BonitaetsAmpel = BonitätsAmpel;
		}
		
		/**
		 * The 13 tags read for an address, in setAdress order.
		 */
		public String getAdressKeys() {
			return("AdressNr" + "\t" +
					   "Suchname" + "\t" +
		  	   "Anrede" + "\t" +
		  	   "Name1" + "\t" +
		  	   "Name2" + "\t" +
		  	   "Strasse" + "\t" +
		  	   "PLZ" + "\t" +
		  	   "Ort" + "\t" +
		  	   "Land" + "\t" +
		  	   "Telefonnummer"+ "\t" +
		  	   "Mobil" + "\t" +
		  	   "Fax" + "\t" +
		  	   "eMail");
		}

		public String getEditKeys() {
			return("Suchname" + "\t" +
		  	   "Anrede" + "\t" +
		  	   "Name1" + "\t" +
		  	   "Name2" + "\t" +
		  	   "Strasse" + "\t" +
		  	   "PLZ" + "\t" +
		  	   "Ort" + "\t" +
		  	   "Land" + "\t" +
	  	     "Telefonnummer"+ "\t" +
	  	     "Mobil" + "\t" +
	  	     "Fax" + "\t" +
	  	     "eMail");
		}
	}
	
	/**
	 * One article or order position. Menge stays null until setMenge is called, and the
	 * constructor turns an empty price into "0.00".
	 */
	public class ArtikelTyp implements Serializable {

		private static final long serialVersionUID = 12346L;
		String Menge;
		String HKZ;
		String ArtikelNr;
		String KurzText1;
		String KurzText2;
		String KurzText3;
		String Langtext;
		String Verkaufspreis;
		String ArtikelArt;
		String ArtikelID;
		
		public ArtikelTyp(String hkz, String artikelNr, String kurzText1, String kurzText2, String langText, String verkaufspreis) {
			HKZ = hkz;
			ArtikelNr = artikelNr;
			KurzText1 = kurzText1;
			KurzText2 = kurzText2;
			KurzText3 = "";
			Langtext = langText;
			
			// An empty price becomes "0.00".
			if (verkaufspreis.equals("")) {
				Verkaufspreis = "0.00";
			}
			else {
				Verkaufspreis = verkaufspreis;
			}
		}

		
		public LinkedHashMap<String, String> toHashMap() {
		  LinkedHashMap<String, String> mMap = new LinkedHashMap<String, String>();
		  
		  Field fields[] = this.getClass().getDeclaredFields();
		  for (Field field : fields) {
		      // Only the String fields are article data; the version id and the reference to the
		      // activity are not.
		      if (field.getType() != String.class) continue;
		      field.setAccessible(true);
		      try {
					String value = (String) field.get(this);
					if (value != null) {
						System.out.println(field.getName() + "=" + value);
						mMap.put(field.getName(), value);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
		  }
		  
		  return mMap;
		}
		
		
		/**
		 * Key names for Menge, HKZ, ArtikelNr, the texts, price, kind and id.
		 */
		public String getKeys() {
			return("Menge" + "\t" + 
			       "HKZ" + "\t" +
			       "ArtikelNr" + "\t" +
			       "KurzText1" + "\t" + 
			       "KurzText2" + "\t" +
			       "Langtext" + "\t" +
			       "Verkaufspreis" + "\t" +
			       "ArtikelArt" + "\t" +
			       "ArtikelID");
		}
		
		/**
		 * Must match toEditTabString field for field; without prices the price is left out of
		 * both.
		 */
		public String getEditKeys() {
			if (Konfiguration.get("PreiseZeigen").toString().equals("false")) {
				return("Menge" + "\t" + 
					     "ArtikelNr" + "\t" +
					     "KurzText1" + "\t" + 
					     "KurzText2" + "\t" +
					     "KurzText3");
			}
			else {
				return("Menge" + "\t" + 
					     "ArtikelNr" + "\t" +
					     "KurzText1" + "\t" + 
					     "KurzText2" + "\t" +
					     "KurzText3" + "\t" +
					     "Verkaufspreis");
			}
		}
		
		/**
		 * Null or "" gives "0".
		 */
		public void setMenge(String menge) {
			if (menge == null || menge.equals("")) {
				Menge = "0";
			}
			else {
				Menge = menge;
			}
		}
		
		/**
		 * Field order that loadArtikel splits: HKZ, ArtikelNr, KurzText1, KurzText2, Langtext,
		 * Verkaufspreis, ArtikelArt, ArtikelID, KurzText3.
		 */
		public String toTabString() {
			return((HKZ + "\t" +
					   ArtikelNr + "\t" +
					   KurzText1 + "\t" +
					   KurzText2 + "\t" +				
					   Langtext + "\t" +
					   Verkaufspreis + "\t" +
					   ArtikelArt + "\t" +
					   ArtikelID + "\t" +
					   KurzText3));
		}

		
		/**
		 * With prices, the quantity is shown with a comma and the price with two decimals.
		 */
		public String toEditTabString() {
			if (Konfiguration.get("PreiseZeigen").toString().equals("false")) {
				return((Menge + "\t" +
		  		       ArtikelNr + "\t" +
				       KurzText1 + "\t" +
				       KurzText2 + "\t" +
				       KurzText3));
			}
			else {
				return((Menge.replace(".",",") + "\t" +
		  		       ArtikelNr + "\t" +
				       KurzText1 + "\t" +
				       KurzText2 + "\t" +
				       KurzText3 + "\t" +
				       MoneyFormat(Verkaufspreis)));
			}
		}
		
		/**
		 * Names and values go by index; unknown names are ignored. The price is stored with two
		 * decimals and a dot, the quantity with a dot.
		 */
		public ArtikelTyp UpdateArtikel(String[] names, ArrayList<String> values) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals("HKZ")) {
					HKZ = values.get(i);
				}
				else if (names[i].equals("ArtikelNr")) {
					ArtikelNr = values.get(i);
				}
				else if (names[i].equals("KurzText1")) {
					KurzText1 = values.get(i);
				}
				else if (names[i].equals("KurzText2")) {
					KurzText2 = values.get(i);
				}
				else if (names[i].equals("KurzText3")) {
					KurzText3 = values.get(i);
				}
				else if (names[i].equals("Langtext")) {
					Langtext = values.get(i);
				}
				else if (names[i].equals("Verkaufspreis")) {
					Verkaufspreis = MoneyFormatDB(values.get(i));
				}
				else if (names[i].equals("Menge")) {
					Menge = values.get(i).replace(",", ".");
				}
				else if (names[i].equals("ArtikelArt")) {
					ArtikelArt = values.get(i);
				}
				else if (names[i].equals("ArtikelID")) {
					ArtikelID = values.get(i);
				}
			}
			
			return this;
		}
	}
	
	/**
	 * Posts each request body to the service with a 10 s connect and a 50 s read timeout. The last
	 * answer, or "" on failure, goes to processSOAPAnswer on the main thread. Each request is also
	 * written to send.soap.xml.
	 */
	public class SoapCommunication extends AsyncTask<String,Void,String> {
		
		/**
		 * Set by each genSOAP method before execute; it selects the branch in processSOAPAnswer.
		 */
		String SOAPCaller = "";

		@Override
		protected String doInBackground(String... urls) {
			
			String Antwort = "";

			for(String url : urls) {
				Log.d("SoapCommunication","SOAPCaller: " + SOAPCaller);

				try {
					if (DebugMode) {
						MyLog("mylog.dat", "MA send SOAPrequest " + SOAPCaller);
					}
					
					WriteFileExtStor(url, "send.soap.xml");
				} catch (IOException e) {
					Log.d("File Writing: ", "Error writing SOAPRequest");
					e.printStackTrace();
				}

				String SoapServerURL;
				// The online switch goes to its own management host and sends a SOAPAction header.
				if (SOAPCaller.equals("getWebserviceOnlineUmstellung")) {
					SoapServerURL = "https://service.example/WebService/WebserviceManager.asmx";
				}
				else {
					SoapServerURL = SykaURL + "iPadAbgleich.asmx";
				}
				
				try {
					BasicHttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 50000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpPost httpPost;
					httpPost = new HttpPost(SoapServerURL);

					StringEntity stringEntity = new StringEntity(url, "UTF-8");
					stringEntity.setContentEncoding("UTF-8");
					stringEntity.setContentType("text/xml");

					httpPost.setEntity(stringEntity);
					
					if (SOAPCaller.equals("getWebserviceOnlineUmstellung")) {
						httpPost.setHeader("SOAPAction", "http://tempuri.org/GetWebServiceOnlineUmstellung");
					}
					
					String androidCodeName = Build.VERSION.CODENAME;
					String androidVersion = Build.VERSION.RELEASE;
					String androidModel = Build.MODEL;
					String androidManufacturer = Build.MANUFACTURER;
					String appname;
					String Version = packInfo.versionName;
					appname = packInfo.applicationInfo.loadLabel(getPackageManager()).toString();
					
					String softwarename="Java";
					String useragent = appname + "/" + Version +
							" (" + androidManufacturer + "-" + androidModel +
							"; Android " + androidVersion + "; de-DE; rv:-)" +
							" " + softwarename + " " + appname + "/" + Version + " (" + androidCodeName + ")";				
				
					httpPost.setHeader("User-Agent", useragent);
					
					httpPost.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
					httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");
					
					BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(httpPost);
					Antwort = EntityUtils.toString(response.getEntity());
					
					Log.d("SoapCommunication","recieved server answer");

				} catch (Exception e) {
					Log.d("SoapCommunication","Error sending SOAPRequest");
					e.printStackTrace();
					
					// On failure the switch request's caller name is cleared before the empty
					// answer is handled.
					if (SOAPCaller.equals("getWebserviceOnlineUmstellung")) {
						SOAPCaller = "";
					}
				}	
			}	
			
			return Antwort;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.d("SoapCommunication","SOAPCaller: " + SOAPCaller);
			processSOAPAnswer(result,  SOAPCaller);
			// During the order batch the dialog stays open; the batch steps replace it.
			if (myProgressDialog != null && processingAufträge == false) {
				myProgressDialog.dismiss();
			}
		}	
	}	
	
	/**
	 * Used only as the spinner listener.
	 */
	public class SpinnerActivity extends Activity implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// With no order loaded, selections are ignored.
			if (Auftrag.get("AuftragsGUID") != null) {
				String aktStatus = AuftragsStatusBimap.get(parent.getItemAtPosition(position).toString());
				if (DebugMode) {
				  Log.d("StatusSelect","Compare current: " + Auftrag.get("AuftragsStatus") + " selected: " + aktStatus);
				}
				
				// When the selected status differs from the order's, saveAuftrag writes the
				// spinner status into Auftrag and the files, and the list entry then takes it
				// over.
				if (!Auftrag.get("AuftragsStatus").equals(aktStatus)) {
					Log.d("StatusSelect","Set Status from: " + Auftrag.get("AuftragsStatus") + " to: " + aktStatus);
					saveAuftrag(Auftrag.get("AuftragsGUID").toString());
					Log.d("Set Auftragsstatus","AuftragsGUID " + Auftrag.get("AuftragsGUID"));
					Auftraege.get(Auftrag.get("AuftragsGUID")).AuftragsStatus = Auftrag.get("AuftragsStatus").toString();
					saveAuftraegeObjekt();
				}
			}
	  }

		/**
		 * Logs the current selection only.
		 */
		public void onNothingSelected(AdapterView<?> parent) {
			Log.d("StatusSelect",parent.getSelectedItem().toString());
		}
		
	}
}
