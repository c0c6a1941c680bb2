/*
 * Shows a list of keys to pick from, with content and behaviour set by the "SELListViewCaller"
 * intent extra. For Artikel, AdrBaustelle, AdrRechnung, Textbaustein and Auftrag the keys come
 * from the matching map of the shared MainActivity. For Attachment, UGL and UGLListeAuswahl they
 * come from tab-separated extras. DataListe holds the visible keys in order, SelItemAdapter looks
 * each key up at draw time to build the row, and SELData and Statussis are read by the same
 * position. The result goes back through setResult as the "SelectedKey" extra, and the search
 * field filters DataListe in place in the map-backed modes.
 */
package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelListView extends Activity 
{
	/**
	 * Keys of the rows now shown, in display order; the adapter is bound to this same list object,
	 * so every change to it is followed by notifyDataSetChanged to redraw.
	 */
	ArrayList<String> DataListe = new ArrayList<String>();
	/**
	 * Only filled in Attachment, UGL and UGLListeAuswahl modes, from the tab-split "SELData"
	 * extra; entry i belongs to DataListe entry i, so deletions remove the same index from both.
	 */
	String SELData[] = null;	// parallel array for display strings
	/**
	 * Attachment status per row, such as "readytosend" or "keeplocal", from the tab-split
	 * "Statussis" extra; getView picks bullet and text colour from it and the attachment dialog
	 * updates it in place.
	 */
	String Statussis[] = null;
	ArrayAdapter<String> dl_adapter;
	
	/**
	 * Artikel multiselect state per key; a key that is absent counts as not selected, and
	 * LinkedHashMap keeps first-insertion order, which is the order keys appear in the OK result.
	 */
	LinkedHashMap<String, Boolean> MultiSelect = new LinkedHashMap<String, Boolean>();
	/**
	 * Static, so every instance of this activity shares the one reference set in onCreate; it
	 * supplies the data maps and helper methods used below.
	 */
	private static MainActivity myProgrammBasis;

	private String[] commandArray = { "bearbeiten", "löschen" };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {	super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        // The application context is cast to AppWithGlobalData; this must run before any handler
        // or the adapter touches myProgrammBasis.
        myProgrammBasis = ((AppWithGlobalData)getApplicationContext()).getMyProgrammBasis();

		// Read once for the setup below; the click, search and adapter callbacks fetch the intent
		// extras again themselves.
		Bundle extras = getIntent().getExtras();

		//Beleben des Abbrechen-Buttons
		final Button button1 = findViewById(R.id.buttonAbbrechen);
	    // Cancel still reports RESULT_OK, with "none" as the key, so callers recognise a cancel by
	    // the key value and not by the result code.
	    button1.setOnClickListener(new View.OnClickListener() 
    	   { public void onClick(View v) 
 			  {
 				Log.d("SELListView", "abbrechen");
    	 	      Intent data = new Intent();
				  data.putExtra("SelectedKey", "none");
				  setResult(RESULT_OK, data);
				  hideSoftKeyboard();
 	    	      finish();
 			  }
    	   });



	    final Button buttonOK = findViewById(R.id.buttonOK);
	    // Only Artikel mode collects a selection and confirms it with OK; in every other mode a
	    // row tap ends the activity directly, so the button is hidden.
	    if (extras.getString("SELListViewCaller").equals("Artikel")) {
			buttonOK.setOnClickListener(new View.OnClickListener() 
			{ public void onClick(View v) 
			  {	String Auswahl = "";
				// Walks the selection map in insertion order and joins the keys whose value is
				// true with tabs; example: A, B, C toggled on, then B toggled off, gives "A\tC".
				for (Map.Entry<String, Boolean> entry : MultiSelect.entrySet()) {
				    if (entry.getValue()) {
						if (Auswahl.equals(""))
							Auswahl = entry.getKey();
						else
							Auswahl = Auswahl + "\t" + entry.getKey();
				    }
				}

				Log.d("SELListView", "OK");
				Intent data = new Intent();
				// An empty selection is reported as "none", exactly like cancel.
				if (Auswahl.equals(""))
					data.putExtra("SelectedKey", "none");
				else
					data.putExtra("SelectedKey", Auswahl);
				setResult(RESULT_OK, data);
				hideSoftKeyboard();
				finish();
			  }
			});
        }
        else {
			buttonOK.setVisibility(View.GONE);
        }


		//Beleben der Liste
        ListView lv= findViewById(R.id.listViewSEL);
        // The ListView's own id is passed as the text view resource, but SelItemAdapter replaces
        // getView and inflates its own row layouts, so the base adapter never looks it up.
        dl_adapter = new SelItemAdapter(this, R.id.listViewSEL, DataListe);
        lv.setAdapter(dl_adapter);
		lv.setClickable(true);
 
		// Registered as the touch listener so that by the time the click arrives, swipeDetected()
		// tells whether the touch was a swipe; only the Attachment branch asks.
		final SwipeDetector swipeDetector = new SwipeDetector();
		lv.setOnTouchListener(swipeDetector);

		//enable multi selection
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        	{ public void onItemClick(AdapterView<?> a, View v, final int position, long id)
        		{
        			// position indexes DataListe as it is now, which after a search may be a
        			// filtered subset of the map keys.
        			Log.d("AuswahlListeClick", "Position " + String.valueOf(position));
        			final Bundle extras = getIntent().getExtras();

                    // in multiselect mode?
					if (extras.getString("SELListViewCaller").equals("Artikel"))
					{
						Log.d("AuswahlListeSwipe","multiselect Position: " + String.valueOf(position));
						Log.d("AuswahlListeSwipe","multiselect SELData Position: '" + DataListe.get(position) + "'");
						Log.d("AuswahlListeSwipe","multiselect MultiSelect SELData Position: " + String.valueOf(MultiSelect.get(DataListe.get(position))));

						// Toggle per key: never touched (null) becomes true, true becomes false,
						// false becomes true; the redraw then shows or hides the row's bullet.
						if (MultiSelect.get(DataListe.get(position)) != null) {
							if (MultiSelect.get(DataListe.get(position))) {
								MultiSelect.put(DataListe.get(position), false);
							}
							else {
								MultiSelect.put(DataListe.get(position), true);
							}
						}
						else {
							MultiSelect.put(DataListe.get(position), true);
						}

						dl_adapter.notifyDataSetChanged();
					}

                    // is a swipe active?
					else if (swipeDetector.swipeDetected() && extras.getString("SELListViewCaller").equals("Attachment")) {
   						Log.d("AuswahlListeSwipe", "Lösche Position: " + String.valueOf(position));
						myProgrammBasis.deleteAttachment (DataListe.get(position));
   						DataListe.remove(position);
   						SELData = myProgrammBasis.removeFromArray(SELData, position);
   						Statussis = myProgrammBasis.removeFromArray(Statussis, position);
   					    dl_adapter.notifyDataSetChanged();
					}
        			else if (extras.getString("SELListViewCaller").equals("Attachment")) 
        			{
        				//Anhänge
        				Context context = v.getContext();
        				// A plain tap on an attachment opens a dialog whose "which" index follows
        				// the order of the four item labels.
        				AlertDialog.Builder builder = new AlertDialog.Builder(context);
        				builder.setTitle("Was möchten Sie mit dem Anhang tun?");
        				
        				builder.setItems
							( new CharSequence[] {"öffnen", "zurück senden", "nicht zurück senden", "löschen"},
								new DialogInterface.OnClickListener() { 
                                public void onClick(DialogInterface dialog, int which) 
                                  { 
            						Log.d("AuswahlListeClick", "Position " + String.valueOf(which));

                                	// position is final and captured from the tapped row, so the
                                	// dialog acts on that row even after it is shown; case 0
                                	// returns the key like a normal pick, and case 3 deletes the
                                	// same way as a swipe.
                                	switch (which)
                                  	{ case 0 :	      		
                    						Intent data = new Intent();
          				    	      		data.putExtra("SelectedKey", DataListe.get(position));
          				    	      		setResult(RESULT_OK, data);
											hideSoftKeyboard();
          				    			    finish();
                                			break;
                                			
                                  	  // The status is stored through MainActivity and mirrored
                                  	  // into Statussis, so the bullet and colour change on redraw
                                  	  // without reloading the extras.
                                  	  case 1 : myProgrammBasis.setAttachmentStatus(DataListe.get(position), "readytosend");
                                  	  		 Statussis[position] = "readytosend";
											 dl_adapter.notifyDataSetChanged();
                                  	  		break;
                                  	  case 2 : myProgrammBasis.setAttachmentStatus(DataListe.get(position), "keeplocal");
	                                  	  	 Statussis[position] = "keeplocal";
											 dl_adapter.notifyDataSetChanged();
	                                  	  	break;
                                  	  case 3 : myProgrammBasis.deleteAttachment (DataListe.get(position));
                                  	  		 DataListe.remove(position);
	                                  	  	 SELData = myProgrammBasis.removeFromArray(SELData, position);
	                                  	  	 Statussis = myProgrammBasis.removeFromArray(Statussis, position);
											 dl_adapter.notifyDataSetChanged();
	                                  	  	break;
                                  	}
                                      
                                  }
                           		});
        				
        				AlertDialog alert = builder.create();
        				alert.show();
        			}
        			else
        			{
        				//Texbaustein, Adressen
    	    	      Intent data = new Intent();
    	    	      data.putExtra("SelectedKey", DataListe.get(position));
    	    	      setResult(RESULT_OK, data);
					  hideSoftKeyboard();
    			      finish();
        			}
        		}
        }); 			
 			
 			
        //Übergabeparameter prüfen
		if (extras != null) 
		{
			// Each mode fills DataListe once; the map-backed modes copy the key set, so row order
			// follows that map's iteration order, and AdrBaustelle and AdrRechnung both list the
			// Adressen keys.
			Log.d("ListViewCaller", extras.getString("SELListViewCaller"));
			if (extras.getString("SELListViewCaller").equals("Artikel"))
			{	
				ArrayList<String> Anzeige = new ArrayList<String>(myProgrammBasis.Artikel.keySet());
				DataListe.addAll(Anzeige);
				dl_adapter.notifyDataSetChanged();
			}
			if (extras.getString("SELListViewCaller").equals("AdrBaustelle"))
			{	
				ArrayList<String> Anzeige = new ArrayList<String>(myProgrammBasis.Adressen.keySet());
				DataListe.addAll(Anzeige);
				dl_adapter.notifyDataSetChanged();
			}
			if (extras.getString("SELListViewCaller").equals("AdrRechnung"))
			{	
				ArrayList<String> Anzeige = new ArrayList<String>(myProgrammBasis.Adressen.keySet());
				DataListe.addAll(Anzeige);
				dl_adapter.notifyDataSetChanged();
			}
			if (extras.getString("SELListViewCaller").equals("Textbaustein"))
			{	
				ArrayList<String> Anzeige = new ArrayList<String>(myProgrammBasis.Textbausteine.keySet());
				DataListe.addAll(Anzeige);
				dl_adapter.notifyDataSetChanged();
			}
			if (extras.getString("SELListViewCaller").equals("Auftrag"))
			{	
				ArrayList<String> Anzeige = new ArrayList<String>(myProgrammBasis.Auftraege.keySet());
		  		DataListe.addAll(Anzeige);			
				dl_adapter.notifyDataSetChanged();
			}
			if (extras.getString("SELListViewCaller").equals("Attachment"))
			{	
				// Three tab-separated extras are split into parallel data: display strings,
				// statuses and keys; getView indexes SELData and Statussis by DataListe position,
				// so all three are expected to hold the same number of fields.
				SELData = extras.getString("SELData").split("\t");
				Statussis = extras.getString("Statussis").split("\t");
					
				final String SELDatas = extras.getString("SELDataKeys");
				// String.split drops trailing empty fields, e.g. "a\tb\t" gives two elements, and
				// an empty string gives one empty element.
				final String[] SELMember = SELDatas.split("\t"); 
				
		  		for (int i=0; i<SELMember.length; i++) 
		  		{
		  		   String b = SELMember[i];
		  		   DataListe.add(b);
		  		}
								
				dl_adapter.notifyDataSetChanged();
			}
			if (extras.getString("SELListViewCaller").equals("UGL"))
			{	
				// Same layout of extras as Attachment but without statuses; only keys and display
				// strings are used.
				SELData = extras.getString("SELData").split("\t");
					
				final String SELDatas = extras.getString("SELDataKeys");
				final String[] SELMember = SELDatas.split("\t"); 
				
		  		for (int i=0; i<SELMember.length; i++) 
		  		{
		  		   String b = SELMember[i];
		  		   DataListe.add(b);
		  		}
				dl_adapter.notifyDataSetChanged();
			}
			if (extras.getString("SELListViewCaller").equals("UGLListeAuswahl"))
			{
				// Filled exactly like UGL; the two modes differ only in the name the caller
				// passes.
				SELData = extras.getString("SELData").split("\t");
					
				final String SELDatas = extras.getString("SELDataKeys");
				final String[] SELMember = SELDatas.split("\t"); 
				
		  		for (int i=0; i<SELMember.length; i++) 
		  		{
		  		   String b = SELMember[i];
		  		   DataListe.add(b);		  		   
		  		}
				dl_adapter.notifyDataSetChanged();
			}
		}
		
		
		// Das Suchfeld setzen
    	EditText editSuchen = findViewById(R.id.editSuchen);
    	
    	// Rebuilds DataListe on every text change; only the map-backed modes have a branch here,
    	// so in Attachment, UGL and UGLListeAuswahl typing leaves the list as it is.
    	editSuchen.addTextChangedListener(new TextWatcher() 
    	{
    	
    	   public void afterTextChanged(Editable s) {}
    	
    	   public void beforeTextChanged(CharSequence s, int start, 
    	     int count, int after) {
    	    }
    	
    	   public void onTextChanged(CharSequence s, int start, 
    	     int before, int count)
    	   {			 
    		    // Read again on each keystroke rather than taken from onCreate's local variable.
    		    Bundle extras = SelListView.this.getIntent().getExtras();

    		    if (extras.getString("SELListViewCaller").equals("Artikel"))
    		    {
	    			// Two or more characters filter by a case-insensitive substring test on a
	    			// per-entry search string; fewer restore the full key list, so typing "3"
	    			// shows everything and "30" filters.
	    			if((s.length() > 1))
	    			{
						DataListe.clear();
						String SELData1, SELData2, SELData3, SELData4;

						for (Map.Entry<String, MainActivity.ArtikelTyp> entry : myProgrammBasis.Artikel.entrySet())
						{
							MainActivity.ArtikelTyp Daten = entry.getValue();

							SELData1 = Daten.ArtikelNr;
							SELData2 = Daten.KurzText1;
							SELData3 = Daten.KurzText2;
							SELData4 = Daten.Verkaufspreis;

							// The search string holds ArtikelNr and the raw Verkaufspreis, so a
							// query can match a number or price digits even when PreiseZeigen
							// hides prices in the rows.
							String SuchText = SELData1 + " " + SELData2 + " " + SELData3 + "\n Preis: " + SELData4 + " EUR";

							// The lowercase conversion applies to both sides, e.g. query "Rohr"
							// matches text "ROHRBOGEN".
							if(SuchText.toLowerCase().contains(s.toString().toLowerCase()))
								DataListe.add(entry.getKey().toString());
						}
	    			}
	    			else
	    			{
						DataListe.clear();
						ArrayList<String> Anzeige = new ArrayList<String>(myProgrammBasis.Artikel.keySet());
						DataListe.addAll(Anzeige);
	    			}
    		    }
    		    else if (extras.getString("SELListViewCaller").equals("AdrBaustelle") || extras.getString("SELListViewCaller").equals("AdrRechnung"))
    		    {
	    			if((s.length() > 1))
	    			{
						DataListe.clear();
						String SELData1, SELData2, SELData3, SELData4, SELData5, SELData6;
						MainActivity.AdressTyp Daten;
	    			
						for (Map.Entry<String, MainActivity.AdressTyp> entry : myProgrammBasis.Adressen.entrySet())
						{
							Daten = entry.getValue();

							SELData1 = Daten.Name1;
							SELData2 = Daten.Name2;
							SELData3 = Daten.Suchname;
							SELData4 = Daten.Strasse;
							SELData5 = Daten.PLZ;
							SELData6 = Daten.Ort;

							// Matches on key, both names, street, postcode, city and Suchname;
							// Suchname is searchable but the key is not shown in the row text.
							String SuchText = entry.getKey().toString() + " " + SELData1 + " " + SELData2 + "\n" + SELData4 + ", " + SELData5 + " " + SELData6 + "\n" + SELData3;

							if(SuchText.toLowerCase().contains(s.toString().toLowerCase()))
								DataListe.add(entry.getKey().toString());
						}
	    			}
	    			else
	    			{
						DataListe.clear();
						ArrayList<String> Anzeige = new ArrayList<String>(myProgrammBasis.Adressen.keySet());
						DataListe.addAll(Anzeige);
	    			}
    		    }
    		    else if (extras.getString("SELListViewCaller").equals("Textbaustein"))
    		    {
	    			if((s.length() > 1))
	    			{
						DataListe.clear();
						String SELData1, SELData2;
						MainActivity.TextbausteinTyp Daten;
	    			
						for (Map.Entry<String, MainActivity.TextbausteinTyp> entry : myProgrammBasis.Textbausteine.entrySet())
						{
							Daten = entry.getValue();

							SELData1 = Daten.Bezeichnung;
							SELData2 = Daten.Text;

							// Key, Bezeichnung and full Text are searched, so any word in the text
							// block body finds it.
							String SuchText = entry.getKey().toString() + " " + SELData1 + "\n" + SELData2;

							if(SuchText.toLowerCase().contains(s.toString().toLowerCase()))
								DataListe.add(entry.getKey().toString());
						}
	    			}
	    			else
	    			{
						DataListe.clear();
						ArrayList<String> Anzeige = new ArrayList<String>(myProgrammBasis.Textbausteine.keySet());
						DataListe.addAll(Anzeige);
	    			}
    		    }
    		    else if (extras.getString("SELListViewCaller").equals("Auftrag"))
    		    {
	    			if((s.length() > 1))
	    			{
						DataListe.clear();
						String SELData1, SELData2, SELData3, SELData4, SELData5, SELData6, SELData7;
						MainActivity.AuftragsListeEintrag Daten;
	    			
						for (Map.Entry<String, MainActivity.AuftragsListeEintrag> entry : myProgrammBasis.Auftraege.entrySet())
						{
							Daten = entry.getValue();

							SELData2 = Daten.Suchname;
							SELData3 = Daten.Strasse;
							SELData4 = Daten.Ort;
							SELData5 = Daten.Anlagenbezeichnung;
							SELData6 = Daten.AuftragsStatus;
							SELData7 = Daten.geplanterTermin;

							// The planned date is converted with DateTimeToHuman so a query can
							// match the date as it is shown; the status is searched raw, so
							// "archiviert" matches although getView shows such orders as
							// "storniert".
							SELData1 = myProgrammBasis.DateTimeToHuman(SELData7);

							String SuchText = entry.getKey().toString() + " " + SELData1 + "\n" + SELData5 + "\n" + SELData2 + "\n" + SELData4 + ", " + SELData3 + " Status: " + SELData6;

							if(SuchText.toLowerCase().contains(s.toString().toLowerCase()))
								DataListe.add(entry.getKey().toString());
						}
	    			}
	    			else
	    			{
						DataListe.clear();
						ArrayList<String> Anzeige = new ArrayList<String>(myProgrammBasis.Auftraege.keySet());
						DataListe.addAll(Anzeige);
	    			}
    		    }
    		    
    		    
    		    // One redraw after whichever branch ran; the adapter reads DataListe directly, so
    		    // no data is handed over.
    		    dl_adapter.notifyDataSetChanged();
    			
    	   }
    	});    	
	}
    	
 	/**
 	 * Hides the soft keyboard using the window token of the view that now has focus; every path
 	 * that calls finish calls this first.
 	 */
 	protected void hideSoftKeyboard() 
    { 
    	InputMethodManager imm =  (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
   		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0); 
    }
    
    

 
    /**
     * Draws each row from the current mode: the key comes from DataListe at the position, and the
     * row content comes from the mode's map or from the parallel arrays.
     */
    public class SelItemAdapter extends ArrayAdapter<String>
	{
      /**
       * Holds the same list object as DataListe; getView reads the outer DataListe directly.
       */
      ArrayList<String> mDataListe;
      public SelItemAdapter(Context context, int textViewResourceId, ArrayList<String> dl)
    	{      super(context, textViewResourceId, dl);
    	       mDataListe = dl;
    	}
 
 
      /**
       * The mode stays the same for the activity's life, so a recycled convertView always has the
       * layout that mode inflates; each mode block inflates only when none is passed in.
       */
      public View getView(final int position, View convertView, ViewGroup parent)
    	{
    		View row = convertView;
    		Bundle extras = getIntent().getExtras();
    		
    		// Layouts are inflated with a null parent, so each row's root layout params come from
    		// the ListView and not from the layout file.
    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
    		//Artikel ermitteln
    		if (extras.getString("SELListViewCaller").equals("Artikel")) {
    			if (row == null)
    			  row = inflater.inflate(R.layout.listvieweintrartkl, null);
      
    		  
    		    // If the key is not in Artikel, the row is returned without its text, tag or
    		    // bullet being set.
    		    MainActivity.ArtikelTyp Daten = myProgrammBasis.Artikel.get(DataListe.get(position));
    		  
    		  
    		    if (Daten != null)
    		    {
					String SELData1, SELData2, SELData3, SELData4;

					SELData1 = Daten.ArtikelNr;
					SELData2 = Daten.KurzText1;
					SELData3 = Daten.KurzText2;
					SELData4 = Daten.Verkaufspreis;

					// Preise zeigen?
					String zeigePreise = myProgrammBasis.Konfiguration.get("PreiseZeigen");

					String SELData = "";
					if (zeigePreise.equals("true"))
						SELData = SELData2 + " " + SELData3 + "\n Preis: " + myProgrammBasis.MoneyFormat(SELData4) + " EUR";
					else
						SELData = SELData2 + " " + SELData3 + "\n";

					TextView tt = row.findViewById(R.id.textArtikel);
					TextView statusTag = row.findViewById(R.id.textStatus);

					if (tt != null) {
						tt.setText(SELData);
					}
					if (statusTag != null) {
						statusTag.setText(SELData1);
					}

					// MultiSelect icon im Dialog anzeigen
					ImageView Ampel = row.findViewById(R.id.Ampel);

					// is this item multi selected?
					if (DataListe.get(position) != null) {
						if (MultiSelect.get(DataListe.get(position)) != null) {
							if (MultiSelect.get(DataListe.get(position)))
							{
								Ampel.setImageResource(R.drawable.greenbullet);
								Ampel.setVisibility(View.VISIBLE);
							}
							else
							{
								Ampel.setImageResource(R.drawable.nobullet);
								Ampel.setVisibility(View.INVISIBLE);
							}
						}
						else
						{
							Ampel.setImageResource(R.drawable.nobullet);
							Ampel.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
    		
    		//Adressen ermitteln
    		if (extras.getString("SELListViewCaller").equals("AdrBaustelle")) {
    			if (row == null)
    			  row = inflater.inflate(R.layout.listvieweintradresse, null);

    		    // Same key lookup as the search filter uses; a key missing from Adressen leaves
    		    // the row unset.
    		    MainActivity.AdressTyp Daten = myProgrammBasis.Adressen.get(DataListe.get(position));
    		  
    		    if (Daten != null)
    		    {
					String SELData1, SELData2, SELData3, SELData4, SELData5, SELData6, SELData7;
					SELData1 = Daten.Name1;
					SELData2 = Daten.Name2;
					SELData3 = Daten.Suchname;
					SELData4 = Daten.Strasse;
					SELData5 = Daten.PLZ;
					SELData6 = Daten.Ort;
					SELData7 = Daten.AdressNr;

					String SELData = SELData1 + "\n" + SELData2 + "\n" + SELData4 + ", " + SELData5 + " " + SELData6 + "\n" + SELData3;

					ImageView Ampel = row.findViewById(R.id.Ampel);

					// BonitaetsAmpel values "gruen", "gelb" and "rot" choose the matching bullet
					// drawable; any other value shows the empty bullet.
					if (Daten.BonitaetsAmpel.equals("gruen"))
						Ampel.setImageResource(R.drawable.greenbullet);
					else if (Daten.BonitaetsAmpel.equals("gelb"))
						Ampel.setImageResource(R.drawable.yellowbullet);
					else if (Daten.BonitaetsAmpel.equals("rot"))
						Ampel.setImageResource(R.drawable.redbullet);
					else
						Ampel.setImageResource(R.drawable.nobullet);

					TextView tt = row.findViewById(R.id.textArtikel);
					TextView statusTag = row.findViewById(R.id.textStatus);

					if (tt != null) {
						tt.setText(SELData);
					}
					if (statusTag != null) {
						// The address number fills the tag, and its colour is set each time
						// because rows are reused.
						statusTag.setText(SELData7);
						statusTag.setTextColor(Color.WHITE);
					}
				}
			}

    		// Draws the same content as AdrBaustelle with the same layout; only the caller name
    		// differs.
    		if (extras.getString("SELListViewCaller").equals("AdrRechnung")) {
    			if (row == null)
    			  row = inflater.inflate(R.layout.listvieweintradresse, null);

    		    MainActivity.AdressTyp Daten = myProgrammBasis.Adressen.get(DataListe.get(position));
    		  
    		    if (Daten != null)
    		    {
					String SELData1, SELData2, SELData3, SELData4, SELData5, SELData6, SELData7;
					SELData1 = Daten.Name1;
					SELData2 = Daten.Name2;
					SELData3 = Daten.Suchname;
					SELData4 = Daten.Strasse;
					SELData5 = Daten.PLZ;
					SELData6 = Daten.Ort;
					SELData7 = Daten.AdressNr;

					String SELData = SELData1 + "\n" + SELData2 + "\n" + SELData4 + ", " + SELData5 + " " + SELData6 + "\n" + SELData3;

					ImageView Ampel = row.findViewById(R.id.Ampel);

					if (Daten.BonitaetsAmpel.equals("gruen"))
						Ampel.setImageResource(R.drawable.greenbullet);
					else if (Daten.BonitaetsAmpel.equals("gelb"))
						Ampel.setImageResource(R.drawable.yellowbullet);
					else if (Daten.BonitaetsAmpel.equals("rot"))
						Ampel.setImageResource(R.drawable.redbullet);
					else
						Ampel.setImageResource(R.drawable.nobullet);

					TextView tt = row.findViewById(R.id.textArtikel);
					TextView statusTag = row.findViewById(R.id.textStatus);

					if (tt != null) {
						tt.setText(SELData);
					}
					if (statusTag != null) {
						statusTag.setText(SELData7);
						statusTag.setTextColor(Color.WHITE);
					}
				}
			}
    		
    		//Textbausteine ermitteln
    		if (extras.getString("SELListViewCaller").equals("Textbaustein")) {
    			// Reuses the article row layout; the text block's Kuerzel goes into the tag and
    			// Bezeichnung plus Text into the main text.
    			if (row == null)
    			  row = inflater.inflate(R.layout.listvieweintrartkl, null);
      
    		  
    		    MainActivity.TextbausteinTyp Daten = myProgrammBasis.Textbausteine.get(DataListe.get(position));
    		  
    		  
    		    if (Daten != null)
    		    {
					String SELData1, SELData2;
					SELData1 = Daten.Bezeichnung;
					SELData2 = Daten.Text;

					String SELData = SELData1 + "\n" + SELData2;

					TextView tt = row.findViewById(R.id.textArtikel);
					TextView statusTag = row.findViewById(R.id.textStatus);

					if (tt != null) {
						tt.setText(SELData);
					}
					if (statusTag != null) {
						statusTag.setText(Daten.Kuerzel);
					}
				}
			}
    		
    		//Auftragsliste
    		if (extras.getString("SELListViewCaller").equals("Auftrag")) {
    			if (row == null)
    			  row = inflater.inflate(R.layout.listvieweintrag, null);
      
    		    // In this mode the list key is the order number shown in the tag.
    		    final String VorgangsNummer = DataListe.get(position);
    		  
    		    if (VorgangsNummer != null)
    		    {
					TextView tt = row.findViewById(R.id.textAuftrag);
					TextView statusTag = row.findViewById(R.id.textStatus);

					if (tt != null) {
						String SELData1, SELData2, SELData3, SELData4, SELData6, SELData7;

						String SELAnlage = "";
						MainActivity.AuftragsListeEintrag Daten;
						Daten = myProgrammBasis.Auftraege.get(DataListe.get(position));

						// The Anlagenbezeichnung is appended after a comma only when it is not
						// empty, e.g. "4711, Heizung" or just "4711".
						if (!Daten.Anlagenbezeichnung.equals("")) {
							SELAnlage = ", " + Daten.Anlagenbezeichnung;
						}

						String DarzustellenderAuftragsStatus = Daten.AuftragsStatus;

						// Archived orders are shown with the word "storniert", but the colour
						// below is chosen from the raw status, so they still get the grey of
						// finished orders.
						if (DarzustellenderAuftragsStatus.equals("archiviert"))
							DarzustellenderAuftragsStatus = "storniert";

						SELData1 = Daten.VorgangsNr;
						SELData2 = Daten.Suchname;
						SELData3 = Daten.Strasse;
						SELData4 = Daten.Ort;
						SELData6 = DarzustellenderAuftragsStatus;
						SELData7 = Daten.geplanterTermin;
						// Builds five lines: the human date plus " Uhr", the order number with
						// optional plant, the shown status, Suchname, and city then street.
						String SELData = myProgrammBasis.DateTimeToHuman(SELData7) + " Uhr\n" + SELData1 + SELAnlage + "\n" + SELData6 + "\n" + SELData2 + "\n" + SELData4 + ", " + SELData3;

						tt.setText(SELData);

						// A colour is set in every branch, including the final black, because
						// recycled rows would otherwise keep the previous order's colour.
						if (Daten.AuftragsStatus.equals("erledigt") || Daten.AuftragsStatus.equals("archiviert") || Daten.AuftragsStatus.equals("Postausgang"))
							tt.setTextColor(Color.GRAY);
						else if (Daten.AuftragsStatus.equals("LeistungErbracht"))
							tt.setTextColor(0xFF009900);
						else if (Daten.AuftragsStatus.equals("TeilErledigt"))
							tt.setTextColor(0xFF995500);
						else if (Daten.AuftragsStatus.equals("storniert"))
							tt.setTextColor(0xFFDD0000);
						else
							tt.setTextColor(Color.BLACK);
					}
					if (statusTag != null) {
						statusTag.setText(VorgangsNummer);
						statusTag.setTextColor(Color.WHITE);
					}

				}
			}
    		
    		if (extras.getString("SELListViewCaller").equals("Attachment")) {
    			if (row == null)
  				  row = inflater.inflate(R.layout.listvieweintradresse, null);
    			
    			// Display text comes from SELData and status from Statussis at the same position;
    			// the key itself fills the tag.
    			final String SELData = SelListView.this.SELData[position];
  		
    			String Status = DataListe.get(position);
  		  
  				if (Status != null)
  				{
					ImageView Ampel = row.findViewById(R.id.Ampel);

					// Only "readytosend" gets the filled bullet and its own text colour;
					// "keeplocal" and any other value get the empty bullet and black text.
					if (Statussis[position].equals("readytosend"))
						Ampel.setImageResource(R.drawable.greenbullet);
					else
						Ampel.setImageResource(R.drawable.nobullet);

					TextView tt = row.findViewById(R.id.textArtikel);

					if (Statussis[position].equals("readytosend"))
						tt.setTextColor(0xFF009900);
					else
						tt.setTextColor(Color.BLACK);

					TextView statusTag = row.findViewById(R.id.textStatus);

					if (tt != null) {
						tt.setText(SELData);
					}
					if (statusTag != null) {
						statusTag.setText(Status);
						statusTag.setTextColor(Color.WHITE);
					}
  				}
    		}
    		
    		if (extras.getString("SELListViewCaller").equals("UGL")) {
    			if (row == null)
  				  row = inflater.inflate(R.layout.listvieweintrag, null);
    			
    			// Display text from SELData at the position, with the key in the tag; there is no
    			// bullet or status in this mode.
    			final String SELData = SelListView.this.SELData[position];
  		
    			String Status = DataListe.get(position);
  		  
  				if (Status != null)
  				{  		    
					TextView tt = row.findViewById(R.id.textAuftrag);
					TextView statusTag = row.findViewById(R.id.textStatus);

					if (tt != null) {
						tt.setText(SELData);
					}
					if (statusTag != null) {
						statusTag.setText(Status);
						statusTag.setTextColor(Color.WHITE);
					}
  				}

    		}

			if (extras.getString("SELListViewCaller").equals("UGLListeAuswahl")) {
				if (row == null)
					row = inflater.inflate(R.layout.listvieweintrag, null);

				// Same drawing as UGL: SELData gives the row text and the key fills the tag.
				final String SELData = SelListView.this.SELData[position];

				String Status = DataListe.get(position);

				if (Status != null)
				{
					TextView tt = row.findViewById(R.id.textAuftrag);
					TextView statusTag = row.findViewById(R.id.textStatus);

					if (tt != null) {
						tt.setText(SELData);
					}
					if (statusTag != null) {
						statusTag.setText(Status);
						statusTag.setTextColor(Color.WHITE);
					}
				}
			}
    		
    		// The row is the inflated or recycled view that the block for the current mode filled
    		// in.
    		return row;
    	}
	}
 
 
    
 }
