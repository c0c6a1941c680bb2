/*
 * Shows a form for editing one record, built at runtime from two tab-separated strings in the
 * launching intent: "EditDataKeys" holds the field names and "EditData" holds the values in the
 * same positions. Each key picks a widget: hour and minute-step pickers for Anfang and Ende, date
 * or date-time pickers, a spinner of entries from the shared Monteure map, check boxes, or text
 * fields. Each widget is appended to editTextObjects in key order. Saving walks that list, turns
 * each widget back into a string and returns the list with the keys as the activity result.
 * Changing the start or end time recomputes the Dauer field as HH:mm:00, rolling over midnight.
 */
package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;

/**
 * Keeps per-screen state in fields that onCreate fills and the anonymous listeners read later, so
 * the listeners only work once the matching keys have been built.
 */
public class EditView extends Activity {

    /**
     * Holds one input widget per key, in key order, and the save handler reads it in that order.
     * So position n of the returned "Edited" list matches key n, with one exception: a spinner
     * whose selection has no matching map entry adds nothing.
     */
    ArrayList<Object> editTextObjects = new ArrayList<Object>();

    /**
     * Set only when the keys contain Dauer; both duration listeners write their result into this
     * field.
     */
    EditText etDauer;
    /**
     * tpAnfang and tpEnde hold the Anfang and Ende TimePickers; tpgeplanterTermin and
     * tpErfassungsDatum hold the time half of the matching DateTimePicker.
     */
    TimePicker tpAnfang, tpEnde, tpgeplanterTermin, tpErfassungsDatum;
    /**
     * The hour and minute-step picker pairs whose values are saved for Anfang and Ende and used by
     * addRTPListener to compute the duration.
     */
    RasterTimePicker RTPAnfang, RTPEnde;

    int screenwidth, screenheight;
    /**
     * Last minute value snapped by the TimePicker listener, compared with the current minute to
     * tell whether the user stepped up or down.
     */
    int lastAnfangMin,lastEndeMin;
    /**
     * Static, and refreshed from the application object on each onCreate; it supplies
     * configuration, label texts, the Monteure map and logging.
     */
    private static MainActivity myProgrammBasis;
    /**
     * Minute step size read from the "Zeitraster" setting. It is used as a divisor, so it must not
     * be zero; with 15 the minute picker offers 00, 15, 30 and 45.
     */
    int ZeitRaster;
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editview);
        AppWithGlobalData gd = (AppWithGlobalData) getApplicationContext();
        myProgrammBasis = gd.getMyProgrammBasis();

        ZeitRaster = Integer.valueOf(myProgrammBasis.Konfiguration.get("Zeitraster").toString());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenwidth = metrics.widthPixels;
        screenheight = metrics.heightPixels;
        // Decides only whether the text fields get a sixth or a third of the screen width; the
        // column split below tests the width against the height again on its own.
        boolean landscape = screenwidth > screenheight;

        // Button registrieren
        Button bt = (Button) findViewById(R.id.buttonSpeichern);
        // Converts each widget back to text by its runtime type, so the string formats here must
        // match what the parsing below expects for the same key.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> EditedDatensatz = new ArrayList<String>();

                for (Object objekt:editTextObjects) {
                    if (objekt instanceof EditText)
                        EditedDatensatz.add(((EditText)objekt).getText().toString());
                    else if (objekt instanceof CheckBox)
                    {
                        if (((CheckBox) objekt).isChecked())
                            EditedDatensatz.add("true");
                        else 
                            EditedDatensatz.add("false");
                    }
                    else if (objekt instanceof TimePicker) 
                    {
                        TimePicker tp=(TimePicker)objekt;
                        // Pads both parts to two digits and appends zero seconds, e.g. 8 and 5
                        // become "08:05:00".
                        String ret=String.format("%02d:%02d:00", tp.getCurrentHour(), tp.getCurrentMinute());

                        EditedDatensatz.add(ret);
                    }
                    else if (objekt instanceof RasterTimePicker) 
                    {
                        RasterTimePicker rtp=(RasterTimePicker)objekt;
                        // Min.getValue() is an index into the step list, not a minute, so it is
                        // multiplied by ZeitRaster: with a step of 15, hour 8 and index 2 give
                        // "08:30:00".
                        String ret=String.format("%02d:%02d:00", rtp.Std.getValue(),rtp.Min.getValue()*ZeitRaster);
                        EditedDatensatz.add(ret);
                    }
                    else if (objekt instanceof DatePicker) 
                    {
                        DatePicker dp=(DatePicker)objekt;
                        // DatePicker months count from 0, so 1 is added back, undoing the -1
                        // applied when the picker was filled.
                        String ret=String.format("%d-%02d-%02d", dp.getYear(), dp.getMonth()+1, dp.getDayOfMonth());
                        EditedDatensatz.add(ret);
                    }
                    else if (objekt instanceof DateTimePicker) 
                    {
                        DateTimePicker dtp=(DateTimePicker)objekt;
                        // Writes date and time joined by 'T' with zero seconds, the same layout
                        // the geplanterTermin and ErfassungsDatum branch parses (date at 0-10,
                        // hour at 11-13, minute at 14-16).
                        String ret=String.format("%d-%02d-%02dT%02d:%02d:00", dtp.DP.getYear(), dtp.DP.getMonth()+1, dtp.DP.getDayOfMonth(),
                                                 dtp.TP.getCurrentHour(), dtp.TP.getCurrentMinute());
                        EditedDatensatz.add(ret);
                    }
                    else if (objekt instanceof Spinner)
                    {
                        Spinner sp = (Spinner)objekt;
                        int c=0;
                        // Finds the key whose position in keySet() equals the selected spinner
                        // position. This relies on the map's keySet() and values() views visiting
                        // entries in the same order, because the spinner's names were listed
                        // through values(). If no position matches, no string is added.
                        for (Object key : myProgrammBasis.Monteure.keySet()) 
                        {
                            if (sp.getSelectedItemPosition() == c)
                                EditedDatensatz.add(myProgrammBasis.Monteure.get(key).PersonalNr);
                            c++;
                        }
                    }
                }

                Intent data = new Intent();
                data.putStringArrayListExtra("Edited", EditedDatensatz);

                // Sends the original tab-joined key string back unchanged, so the receiver can
                // pair it with the "Edited" list by position.
                data.putExtra("Keys",getIntent().getExtras().getString("EditDataKeys"));
                setResult(RESULT_OK, data);

                hideSoftKeyboard();
                finish();
            }
        });

        Button btAbbrechen = (Button) findViewById(R.id.buttonAbbrechen);
        btAbbrechen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends with RESULT_OK as well, but the result intent carries neither "Edited" nor
                // "Keys"; the missing extras are what sets a cancel apart from a save.
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                hideSoftKeyboard();
                finish();
            }
        });

        // Editfelder aus den uebergebenen Daten aufbauen
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A limit of -1 keeps trailing empty fields, so a value string ending in a tab still
            // yields an empty last item. Items needs at least as many entries as Keys, since
            // Items[i] is read for every key.
            String[] Items = b.getString("EditData").split("\t",-1);
            String[] Keys = b.getString("EditDataKeys").split("\t",-1);

            LinearLayout editcol = (LinearLayout) findViewById(R.id.EditContainer0);

            //
            // Breite der Labels ermitteln
            //
            float minLableWidth = 0;
            TextView tv = new TextView(this);
            float textsize = tv.getTextSize();
            float density = getResources().getDisplayMetrics().density;
            // Measures every label's pixel width at the default TextView text size and keeps the
            // widest, so no label below is set narrower than this.
            minLableWidth = getMinLableWidth(Keys, textsize, density);
            minLableWidth += 10;
            //
            // Ende Breite der Labels ermitteln
            //

            LinearLayout endzeitcont=null; // zur ausgabe der Editfelder Anfangszeit und Endzeit nebeneinander
            // Starts at 1 and becomes 2 after the first split, so the landscape split into a
            // second column happens at most once.
            int colindex = 1;

            for (int i = 0; i < Keys.length; ++i) {
                // In landscape the first of these keys starts a new vertical column in
                // editcolstable, and editcol then points to it, so every later row goes into that
                // column.
                if ((screenwidth > screenheight)
                    && (Keys[i].equals("Betriebsart")
                        || Keys[i].equals("Dauer")
                        || Keys[i].equals("KurzText2")
                        || Keys[i].equals("Ort")
                        || Keys[i].equals("geplanterTermin"))
                    && (colindex == 1)
                   ) 
                {
                    editcol = new LinearLayout(this);
                    editcol.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
                    LinearLayout ets = (LinearLayout) this.findViewById(R.id.editcolstable);
                    editcol.setOrientation(LinearLayout.VERTICAL);
                    ets.addView(editcol);
                    ++colindex;
                }

                String Anzeigetext; 
                if (myProgrammBasis.LabelTexte.get(Keys[i])!=null) {
                    if ((density>1) && (myProgrammBasis.LabelTexteKurz.get(Keys[i]) != null)) 
                        Anzeigetext=myProgrammBasis.LabelTexteKurz.get(Keys[i]);
                    else
                        Anzeigetext=myProgrammBasis.LabelTexte.get(Keys[i]);
                } else
                    Anzeigetext=Keys[i];

                // Picks the label through getLableText, which prefers the short label text on
                // screens with a density above 1.
                Anzeigetext=getLableText(Keys,i,density);

                String value = Items[i];

                LinearLayout l = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Truncates to whole pixels: a density of 2 gives 2 and a density of 3 gives 1.
                int margin = (int) (5/density);
                params.setMargins(margin, margin, margin, margin);

                l.setGravity(Gravity.CENTER_VERTICAL);

                editcol.addView(l, params); // Zeilenhintergrund

                // Shrinks with the square of the density, e.g. width 1080 at density 3 gives 1080
                // / 108 = 10 pixels on each side; it is reapplied to the current column for every
                // row.
                int padding=(int)(screenwidth/(12*density*density));
                Log.d("Editview","screenwidth: " + screenwidth + " Density:" + density );
                editcol.setPadding(padding, 0,padding, 0);  // einrückung der Elemente vom Rand

                // Label hinzufuegen
                TextView tvlabel = new TextView(this);
                tvlabel.setText(Anzeigetext);
                tvlabel.setTag("Label" + i);
                tvlabel.setTextColor(Color.WHITE);

                // The Ende label sits beside the Anfang pickers, so it gets half the usual width:
                // 1080 / (9 * 3) = 40 pixels against 80 for the others at density 3. Only the
                // wider labels are raised to minLableWidth.
                if (Keys[i].equals("Ende")) 
                    tvlabel.setWidth((int)(screenwidth/(9*density)));
                else {
                    tvlabel.setWidth((int)(screenwidth/ (4.5*density)));
                    if ((int)(screenwidth/ (4.5*density)) < minLableWidth)
                        tvlabel.setWidth((int) minLableWidth);
                }

                tvlabel.setGravity(Gravity.RIGHT);
                tvlabel.setBackgroundColor(Color.BLACK);

                tvlabel.setSingleLine(true);

                LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                paramsLabel.setMargins(0, 0, 10, 0); // Rechter Abstand 10 px
                tvlabel.setLayoutParams(paramsLabel);

                // Needs Anfang to appear before Ende in the keys, because endzeitcont is only set
                // by the Anfang branch.
                if (Keys[i].equals("Ende"))
                    endzeitcont.addView(tvlabel);
                else 
                    l.addView(tvlabel);
                //
                // Editfelderhinzufuegen
                //
                if (Keys[i].equals("Anfang") || Keys[i].equals("Ende")) {
                    // Zeit-Feld
                    TimePicker tp = new TimePicker(this);
                    // The TimePicker is built, filled and wired to addTPListener, and is kept in
                    // tpAnfang or tpEnde; the visible and saved inputs are the number pickers made
                    // next.
                    tp.setIs24HourView(true);
                    // The value is read as a date-time string: characters 11-13 are the hour and
                    // 14-16 the minute, so a layout "yyyy-MM-ddTHH:mm" is required and shorter
                    // values throw.
                    Log.d("Timepicker",value.substring(11,13)+ "/" + value.substring(14,16));
                    tp.setCurrentHour(Integer.parseInt(value.substring(11,13)));
                    tp.setCurrentMinute(Integer.parseInt(value.substring(14,16)));
                    tp.setBackgroundColor(Color.WHITE);

                    tp.setForeground(this.getResources().getDrawable(R.drawable.timepickerfront));

                    addTPListener(tp); 

                    // Hour picker with 24 entries whose index equals the hour.
                    NumberPicker stdpicker = genNumberPicker(0,23,1);
                    stdpicker.setValue(Integer.parseInt(value.substring(11,13)));

                    // Minute picker whose index times ZeitRaster gives the minute.
                    NumberPicker minpicker = genNumberPicker(0, 60-ZeitRaster, ZeitRaster);
                    // Integer division snaps the stored minute down to the step, e.g. 40 with a
                    // step of 15 gives index 2, shown as 30.
                    minpicker.setValue(Integer.parseInt(value.substring(14,16)) / ZeitRaster);

                    addRTPListener(stdpicker);
                    addRTPListener(minpicker);

                    RelativeLayout rl = new RelativeLayout(this);
                    rl.setPadding(3, 3, 3, 3);

                    // Registers exactly one RasterTimePicker per key so the save list stays
                    // aligned with the keys.
                    if (Keys[i].equals("Anfang")) {
                        tpAnfang = tp;
                        lastAnfangMin = tpAnfang.getCurrentMinute();

                        RTPAnfang = new RasterTimePicker(stdpicker, minpicker);
                        editTextObjects.add(RTPAnfang);

                    }
                    else if (Keys[i].equals("Ende")) 
                    {
                        tpEnde = tp;
                        lastEndeMin = tpEnde.getCurrentMinute();

                        RTPEnde = new RasterTimePicker(stdpicker, minpicker);
                        editTextObjects.add(RTPEnde); 
                    }

                    if (Keys[i].equals("Anfang")) {
                        // Overlay drawn on top of the hour picker: it is added after the picker
                        // and aligned to all four of its edges.
                        View stdbackground = new View(this);
                        stdbackground.setBackgroundResource(R.drawable.numpickerfront);
                        rl.addView(stdpicker); 
                        // IDs i and i + 10 let the RelativeLayout rules refer to the hour and
                        // minute pickers; the RIGHT_OF rule puts the minute picker after the hour
                        // picker.
                        stdpicker.setId(i);

                        RelativeLayout.LayoutParams lpstdb = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lpstdb.addRule(RelativeLayout.ALIGN_TOP, stdpicker.getId());
                        lpstdb.addRule(RelativeLayout.ALIGN_LEFT, stdpicker.getId());
                        lpstdb.addRule(RelativeLayout.ALIGN_RIGHT, stdpicker.getId());
                        lpstdb.addRule(RelativeLayout.ALIGN_BOTTOM, stdpicker.getId());
                        rl.addView(stdbackground, lpstdb);

                        // NumberPicker Hintergrund erzeugen
                        View minbackground = new View(this);
                        minbackground.setBackgroundResource(R.drawable.numpickerfront);

                        RelativeLayout.LayoutParams lpminb = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lpminb.addRule(RelativeLayout.RIGHT_OF, stdpicker.getId());
                        rl.addView(minpicker, lpminb);
                        minpicker.setId(i + 10);

                        RelativeLayout.LayoutParams lpminbg = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lpminbg.addRule(RelativeLayout.ALIGN_TOP, minpicker.getId());
                        lpminbg.addRule(RelativeLayout.ALIGN_LEFT, minpicker.getId());
                        lpminbg.addRule(RelativeLayout.ALIGN_RIGHT, minpicker.getId());
                        lpminbg.addRule(RelativeLayout.ALIGN_BOTTOM, minpicker.getId());
                        rl.addView(minbackground, lpminbg);

                        l.addView(rl);
                    } else {
                        // Builds the same picker block as for Anfang, but adds it to the Anfang
                        // row so both times sit on one line.
                        View stdbackground = new View(this);
                        stdbackground.setBackgroundResource(R.drawable.numpickerfront);
                        rl.addView(stdpicker); 
                        stdpicker.setId(i);

                        RelativeLayout.LayoutParams lpstdb = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lpstdb.addRule(RelativeLayout.ALIGN_TOP, stdpicker.getId());
                        lpstdb.addRule(RelativeLayout.ALIGN_LEFT, stdpicker.getId());
                        lpstdb.addRule(RelativeLayout.ALIGN_RIGHT, stdpicker.getId());
                        lpstdb.addRule(RelativeLayout.ALIGN_BOTTOM, stdpicker.getId());
                        rl.addView(stdbackground, lpstdb);

                        // NumberPicker Hintergrund erzeugen
                        View minbackground = new View(this);
                        minbackground.setBackgroundResource(R.drawable.numpickerfront);

                        RelativeLayout.LayoutParams lpminb = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lpminb.addRule(RelativeLayout.RIGHT_OF, stdpicker.getId());
                        rl.addView(minpicker, lpminb);
                        minpicker.setId(i + 10);

                        RelativeLayout.LayoutParams lpminbg = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lpminbg.addRule(RelativeLayout.ALIGN_TOP, minpicker.getId());
                        lpminbg.addRule(RelativeLayout.ALIGN_LEFT, minpicker.getId());
                        lpminbg.addRule(RelativeLayout.ALIGN_RIGHT, minpicker.getId());
                        lpminbg.addRule(RelativeLayout.ALIGN_BOTTOM, minpicker.getId());
                        rl.addView(minbackground, lpminbg);

                        endzeitcont.addView(rl); // zur ausgabe der Editfelder Anfangszeit und Endzeit nebeneinander
                        // Points l at the shared row so that the assignment after this branch
                        // leaves endzeitcont unchanged.
                        l = endzeitcont;
                    }
                    // After Anfang this holds the Anfang row, which the Ende label and pickers are
                    // later added to.
                    endzeitcont = l;

                } else if (Keys[i].equals("Datum")) {
                    DatePicker dtp = new DatePicker(this);
                    // Expects "yyyy-MM-dd" with the day running to the end of the string; the
                    // month is lowered by 1 for the zero-based DatePicker.
                    dtp.updateDate(Integer.parseInt(value.substring(0,4)),Integer.parseInt(value.substring(5,7))-1,Integer.parseInt(value.substring(8)));
                    dtp.setBackgroundColor(Color.WHITE);
                    dtp.setCalendarViewShown(false);
                    dtp.setForeground(this.getResources().getDrawable(R.drawable.datepickerfront));
                    setNumberPickerProperties(dtp);

                    editTextObjects.add(dtp);
                    l.addView(dtp);
                } else if (Keys[i].equals("ZeitMonteurNr")) 
                {
                    // Spinner anstelle eines EDITTEXT
                    Spinner meineMonteurListe = new Spinner(this);
                    // The spinner shows names in the order values() returns them, which the save
                    // handler depends on when it maps the position back to a key.
                    meineMonteurListe.setBackgroundResource(R.layout.roundedtextedit);

                    ArrayList<String> nameList = new ArrayList<String>();
                    int fixMonteurItemNr = 0,monteurcount=0;
                    for (MainActivity.MonteurTyp monteur : myProgrammBasis.Monteure.values()) 
                    {
                        nameList.add(monteur.MonteurName);

                        // Selects the entry whose PersonalNr equals the stored value; when none
                        // matches, the selection stays at the first entry (index 0).
                        if (value.equals(monteur.PersonalNr))
                            fixMonteurItemNr=monteurcount;
                        monteurcount++;
                    }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, nameList);
                    l.addView(meineMonteurListe);
                    meineMonteurListe.setAdapter(dataAdapter);
                    meineMonteurListe.setSelection(fixMonteurItemNr);
                    meineMonteurListe.setSelected(true);
                    editTextObjects.add(meineMonteurListe);

                } else if (Keys[i].equals("geplanterTermin") || Keys[i].equals("ErfassungsDatum")) {
                    DatePicker dtp = new DatePicker(this);
                    // With an empty value the date and time pickers keep their default current
                    // date and time, and the save writes those out.
                    if (!value.equals(""))
                        dtp.updateDate(Integer.parseInt(value.substring(0,4)),Integer.parseInt(value.substring(5,7))-1,Integer.parseInt(value.substring(8,10)));
                    dtp.setBackgroundColor(Color.WHITE);
                    dtp.setCalendarViewShown(false);
                    dtp.setForeground(this.getResources().getDrawable(R.drawable.datepickerfront));
                    setNumberPickerProperties(dtp);

                    l.addView(dtp);

                    TimePicker tpgtg = new TimePicker(this);
                    tpgtg.setIs24HourView(true);
                    if (!value.equals("")) {
                        Log.d("Timepicker",value.substring(11,13)+ "/" + value.substring(14,16));
                        tpgtg.setCurrentHour(Integer.parseInt(value.substring(11,13)));
                        tpgtg.setCurrentMinute(Integer.parseInt(value.substring(14,16)));
                    }
                    tpgtg.setBackgroundColor(Color.WHITE);
                    tpgtg.setForeground(this.getResources().getDrawable(R.drawable.timepickerfront));

                    if (Keys[i].equals("geplanterTermin")) 
                        tpgeplanterTermin = tpgtg;
                    else
                        tpErfassungsDatum = tpgtg;

                    l.addView(tpgtg);
                    // Only the combined wrapper enters the save list, so this key adds one
                    // "yyyy-MM-ddTHH:mm:00" string rather than two.
                    editTextObjects.add(new DateTimePicker(dtp, tpgtg));

                } 
                else if (Keys[i].equals("Betatest") || Keys[i].equals("ZeitenAufPDFButton") || Keys[i].equals("DatumZeitstempelAufPDF") || Keys[i].equals("MesswerteAufPDF") || Keys[i].equals("ShowUGLButton")) {
                    // Checkbox
                    CheckBox cb = new CheckBox(this);
                    cb.setTag("Edit" + i);
                    cb.setBackgroundColor(Color.parseColor("#444444"));
                    cb.setButtonDrawable(R.drawable.checkbstyle);
                    // Only the exact text "true" ticks the box; any other value, including empty,
                    // leaves it unticked, and saving writes back "true" or "false".
                    if (value.equals("true"))
                        cb.setChecked(true);
                    editTextObjects.add(cb);
                    l.addView(cb, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                } else {

                    EditText edv = new EditText(this);
                    editTextObjects.add(edv);
                    edv.setBackgroundResource(R.layout.roundedtextedit);
                    edv.setText(value);

                    // Logs each field's value, masking only the Passwort value with asterisks.
                    myProgrammBasis.MyLog("mylog.dat", Keys[i] + ": " + (Keys[i].equals("Passwort") ? "********" : value));
                    edv.setTag("Edit" + i);

                    TableLayout.LayoutParams paramsEdit;
                    if (Keys[i].equals("Freitext")) {
                        // Freitext gets a multi-line box half the screen high with text starting
                        // at the top; every other field is kept to one line.
                        paramsEdit = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, screenheight/2);
                        edv.setSingleLine(false);
                        edv.setGravity(Gravity.TOP);
                    } else {
                        paramsEdit = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        edv.setMaxLines(1);
                        edv.setSingleLine(true);
                    }

                    paramsEdit.setMargins(0,3,0,3);

                    if (Keys[i].equals("Freitext")) {
                        if (landscape == true) 
                            edv.setWidth((int)(screenwidth*0.8));
                        else
                            edv.setWidth((int)(screenwidth*0.80));
                    } else {
                        // In landscape the form can split into two columns, so plain fields take a
                        // sixth of the width instead of a third.
                        if (landscape == true) 
                            edv.setWidth(screenwidth/6);
                        else
                            edv.setWidth(screenwidth/3);
                    }

                    // Fahrstrecke mit Einheitenhint versehen
                    if (Keys[i].equals("FahrStrecke")) 
                        edv.setHint("km");

                    if (   (Keys[i].equals("Menge"))
                           || (Keys[i].equals("Verkaufspreis"))
                           || (Keys[i].equals("FahrStrecke"))
                           || (Keys[i].equals("ZeitMonteurNr")) ) 
                    {
                        // Filters these numeric fields as the user types, keeping digits and the
                        // first comma only.
                        edv.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                                Log.d("Edit", s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Nur Ziffern und hoechstens ein Komma zulassen
                                int Kommacount = 0;
                                // A removal shifts the remaining characters left, so the one after
                                // it is skipped in this pass. Editing the Editable inside
                                // afterTextChanged fires the watcher again, and that nested pass
                                // checks what was skipped: "12,5,3a" ends as "12,53".
                                for (int i = 0; i < s.toString().length(); i++) {
                                    if (!Character.isDigit(s.charAt(i))) {
                                        if (Character.toString(s.charAt(i)).equals(",")) {
                                            ++Kommacount;
                                            if (Kommacount > 1)
                                                s.replace(i, i + 1, "");
                                        } else 
                                            s.replace(i, i + 1, "");
                                    }
                                }

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                            }
                        });
                    }

                    if (Keys[i].equals("ZeitTyp")
                        || Keys[i].equals("VorgangsNr")
                        || Keys[i].equals("ArbeitsAuftragsNr")
                        || Keys[i].equals("Dauer"))
                    {
                        edv.setKeyListener(null); // Nicht editierbar
                    }

                    // ArtikelNr is editable only when the extras hold a true "m"; getBoolean
                    // returns false when the key is missing.
                    if (Keys[i].equals("ArtikelNr") && !b.getBoolean("m")) {
                        edv.setKeyListener(null); // Nicht editierbar
                    }

                    if (Keys[i].equals("Passwort"))
                        edv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    l.addView(edv, paramsEdit);

                    // Text "null" als leeres Feld anzeigen
                    if (edv.getText().toString().equals("null"))
                        edv.setText("");

                    // Keeps the Dauer field, which both duration listeners overwrite whenever a
                    // time changes.
                    if (Keys[i].equals("Dauer"))
                        etDauer = edv;

                } // Ende else not(if(Keys[i].equals("Anfang")||Keys[i].equals("Ende")))
            }
        }
    }

    /**
     * Returns the short label when the density is above 1 and a short text exists, otherwise the
     * long label, and falls back to the raw key when there is no long label.
     */
    private String getLableText(String[] Keys, int i, float density)
    {
        String Anzeigetext;
        if (myProgrammBasis.LabelTexte.get(Keys[i])!=null) {
            if ((density>1) && (myProgrammBasis.LabelTexteKurz.get(Keys[i]) != null)) 
                Anzeigetext=myProgrammBasis.LabelTexteKurz.get(Keys[i]);
            else
                Anzeigetext=myProgrammBasis.LabelTexte.get(Keys[i]);
        } else
            Anzeigetext=Keys[i];
        return Anzeigetext;
    }

    /**
     * Returns the widest label width in pixels over all keys, or 0 when there are no keys.
     */
    private float getMinLableWidth(String[] Keys, float textsize, float density) {
        float minLableWidth = 0;

        for (int i=0;i<Keys.length;++i) {
            Log.d("Edit",Keys[i]);
            // LabelTexte auslesen
            String Anzeigetext=getLableText(Keys,i,density);
            float thisTextWidth = calcTextWidth(Anzeigetext, textsize); 
            if (thisTextWidth >minLableWidth)
                minLableWidth=thisTextWidth;
        }
        return minLableWidth;
    }

    /**
     * Measures the glyph bounds in pixels with the default typeface at the given size; the bounds
     * can be slightly narrower than the advance width a TextView would use.
     */
    private float calcTextWidth(String Anzeigetext,float textsize) {
        Paint pText = new Paint();
        Rect bounds = new Rect();
        pText.setTypeface(Typeface.DEFAULT);
        pText.setTextSize(textsize);
        pText.getTextBounds(Anzeigetext, 0, Anzeigetext.length(), bounds);
        return bounds.width();
    }

    protected void hideSoftKeyboard() 
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Takes the window token from the focused view, so a view must have focus when this runs.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Builds a picker whose values are indices 0 to n-1, with text labels of index times raster
     * padded to two digits; callers turn an index back into a minute by multiplying by the step.
     * For min 0, max 45 and raster 15 the array holds 4 entries, "00" to "45". The labels always
     * start at 0, whatever min is.
     */
    private NumberPicker genNumberPicker(int min, int max, int raster)
    {
        String[] s=new String[(max-min)/raster+1];
        for (int i=0;i<s.length;++i) 
        {
            s[i]=Integer.toString(i*raster);
            if (s[i].length()<2)
                s[i]="0" + s[i];
        }

        NumberPicker picker= new NumberPicker(this);
        picker.setMinValue(0);
        // The maximum is the last index, not max itself, because the displayed strings stand in
        // for the values.
        picker.setMaxValue(s.length-1); // Raster beachten
        picker.setDisplayedValues(s);
        max=picker.getMaxValue();
        min=picker.getMinValue();
        try {
            // Lets scrolling past the last label wrap to the first; any exception from this call
            // is swallowed so the picker is still returned.
            picker.setWrapSelectorWheel(true);
        } catch (Exception e){

        };
        picker.setBackgroundColor(Color.WHITE);

        return picker;
    }

    /**
     * Pairs an hour picker, whose index is the hour, with a minute picker, whose index times
     * ZeitRaster is the minute.
     */
    public class RasterTimePicker
    {
        NumberPicker Std;
        NumberPicker Min;

        public RasterTimePicker(NumberPicker numPicker, NumberPicker numPicker2)
        {
            Std=numPicker;
            Min=numPicker2;
        }

        /**
         * Turns a minute into the minute picker's index by dividing by the step, rounding down.
         */
        private void setCurrentMinute(int Min) {
            this.Min.setValue(Min/ZeitRaster);
        }

        private void setCurrentHour(int Stunde) {
            this.Min.setValue(Stunde/ZeitRaster);
        }

    }

    /**
     * Pairs a date picker and a time picker so the save handler can write one combined date-time
     * string.
     */
    public class DateTimePicker
    {
        DatePicker DP;
        TimePicker TP;
        public DateTimePicker(DatePicker dp, TimePicker tp)
        {
            DP=dp;
            TP=tp;
        }
    }

    private void setNumberPickerProperties(DatePicker picker) {
    }

    /**
     * Look up a resource ID by its name
     * 
     * @param context - Application Context
     * @param name - Name of the resource defined in the R file
     * @param defType - Definition type (id, string, layout, drawable)
     * 
     * @return
     *   identifier of the resource, 0 if not found
     */
    public static int getResourceId(Context context, String name,String defType) {
        return context.getResources().getIdentifier(name, defType,
                                                    context.getPackageName());
    }

    /**
     * Attaches a listener that snaps the Anfang and Ende TimePickers to the ZeitRaster step and
     * rewrites etDauer. It reads tpAnfang, tpEnde and etDauer, so all three must exist before a
     * time changes.
     */
    private void addTPListener(TimePicker tp)
    {
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() 
        {
            @Override
            public void onTimeChanged(TimePicker tp, int hour, int min) 
            {
                DauerBerechnen();
            }

            // A minute above the last snapped value rounds up to the next step, and a minute below
            // it, or 59 (as when stepping down wraps from 00), rounds down. With a step of 15 and
            // a last value of 15: 16 becomes 30, 14 becomes 0, and 59 becomes 45.
            private void DauerBerechnen() 
            {
                // Anfangsminuten um Zeitraster aufrunden
                if ((lastAnfangMin<tpAnfang.getCurrentMinute()) && (tpAnfang.getCurrentMinute() != 59)) 
                {
                    int NewMin;
                    // One step above the current slot, e.g. 31 with 15 gives (2 + 1) * 15 = 45; 50
                    // gives 60, which advances the hour.
                    NewMin=((tpAnfang.getCurrentMinute()/ZeitRaster)+1)*ZeitRaster;
                    Log.d("DauerBerechnen +","lastAnfangMin:"+lastAnfangMin + " NewMin:" + NewMin);
                    // Stored before setCurrentMinute so that a time-change callback fired by that
                    // call sees an unchanged minute and makes no further change.
                    lastAnfangMin=NewMin;
                    if (NewMin>59) {
                        tpAnfang.setCurrentHour(tpAnfang.getCurrentHour() + 1);
                    }
                    tpAnfang.setCurrentMinute(NewMin);
                } else
                    // Anfangsminuten um Zeitraster abrunden
                    if ((lastAnfangMin>tpAnfang.getCurrentMinute()) || (tpAnfang.getCurrentMinute() == 59))
                    {
                        int NewMin;
                        // Rounds down to the start of the step, e.g. 44 with 15 gives 30.
                        NewMin=(tpAnfang.getCurrentMinute()/ZeitRaster)*ZeitRaster;
                        Log.d("DauerBerechnen -","lastAnfangMin:"+lastAnfangMin + " NewMin:" + NewMin);
                        lastAnfangMin=NewMin;
                        tpAnfang.setCurrentMinute(NewMin);
                    }


                // Endminuten um Zeitraster aufrunden
                if ((lastEndeMin<tpEnde.getCurrentMinute()) && (tpEnde.getCurrentMinute() != 59)) 
                {
                    // Same up-rounding as for Anfang, applied to the end time with its own
                    // last-minute value.
                    int NewMin;
                    NewMin=((tpEnde.getCurrentMinute()/ZeitRaster)+1)*ZeitRaster;
                    Log.d("DauerBerechnen +","lastEndeMin:"+lastEndeMin + " NewMin:" + NewMin);
                    lastEndeMin=NewMin;
                    if (NewMin>59) {
                        tpEnde.setCurrentHour(tpEnde.getCurrentHour() + 1);
                    }
                    tpEnde.setCurrentMinute(NewMin);
                } else
                    // Endminuten um Zeitraster abrunden
                    if ((lastEndeMin>tpEnde.getCurrentMinute()) || (tpEnde.getCurrentMinute() == 59))
                    {
                        int NewMin;
                        NewMin=(tpEnde.getCurrentMinute()/ZeitRaster)*ZeitRaster;
                        Log.d("DauerBerechnen -","lastEndeMin:"+lastEndeMin + " NewMin:" + NewMin);
                        lastEndeMin=NewMin;
                        tpEnde.setCurrentMinute(NewMin);
                    }



                // Works in minutes since midnight; a negative result means the end is on the next
                // day and gets 1440 added, e.g. 22:30 to 01:30 gives 90 - 1350 + 1440 = 180.
                int differenceMinutes = (tpEnde.getCurrentHour() * 60 + tpEnde.getCurrentMinute()) - (tpAnfang.getCurrentHour() * 60+ tpAnfang.getCurrentMinute());
                if (differenceMinutes < 0) // Wenn Anfangszeit 22:30 Endzeit 01:30
                    differenceMinutes += 24*60; // 24 Stunden aufrechnen;

                float Dauer = differenceMinutes / 60.0f;
                // Whole hours come from truncating the float, e.g. 100 minutes gives 1.6666666 and
                // "01".
                String DauerStdStr = String.format("%02d", (int) Dauer);

                // The minutes are rebuilt from the text after the float's decimal point:
                // "0.6666666" * 60 = 39.999996, printed as "40"; 180 minutes gives "3.0", so "00",
                // and the field reads "03:00:00".
                String DauerMinStr = String.format("%02.0f", Float.parseFloat("0." + String.valueOf(Dauer).split("\\.")[1]) * 60);

                etDauer.setText(DauerStdStr + ":" + DauerMinStr + ":00");

            }

        });
    }

    private void addRTPListener(NumberPicker numpicker)
    {
        // Recomputes the duration from the step pickers on every change of either picker. The
        // listener is attached while Anfang is built, but it reads RTPEnde, RTPAnfang and etDauer,
        // so it needs Ende and Dauer to have been built by the time the user changes a value.
        numpicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                DauerBerechnen();
            }

            private void DauerBerechnen() 
            {
                // Anfang:Stunden*60+minuten
                // Ende:Stunden*60+minuten
                // Minutenunterschied
                int differenceMinutes = (RTPEnde.Std.getValue() * 60 + RTPEnde.Min.getValue()*ZeitRaster) - (RTPAnfang.Std.getValue() * 60+ RTPAnfang.Min.getValue()*ZeitRaster);
                // Handles a range past midnight: end index 1:30 against start 22:30 gives 90 -
                // 1350 = -1260, plus 1440 gives 180 minutes.
                if (differenceMinutes < 0) // Wenn Anfangszeit 22:30 Endzeit 01:30
                    differenceMinutes += 24*60; // 24 Stunden aufrechnen

                float Dauer = differenceMinutes / 60.0f;
                String DauerStdStr = String.format("%02d", (int) Dauer);

                // Splits hours and minutes the same way as the TimePicker listener, so both paths
                // write the same "HH:mm:00" text for the same times.
                String DauerMinStr = String.format("%02.0f", Float.parseFloat("0." + String.valueOf(Dauer).split("\\.")[1]) * 60);
                Log.d("DauerBerechnen","Dauer: "+ DauerStdStr + ":" + DauerMinStr);


                etDauer.setText(DauerStdStr + ":" + DauerMinStr + ":00");
            }
        });

    }

}
