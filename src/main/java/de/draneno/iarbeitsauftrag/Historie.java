/*
 * Shows one order's equipment ("Ausstattung") and measurement ("Messwerte") data as editable table
 * grids, or plain text when no grid data exists, and opens the order's attachments. onCreate pulls
 * the shared MainActivity object from the application and loads the fuel list, onResume restores
 * the last grid through flipInfoViews, and showGrid builds EditText rows tagged
 * "a;row;col;flatIndex" or "m;row;col;flatIndex". Edits go through MyTypTextWatcher, which filters
 * the input by column type and writes it back to the flat lists and the XML; measurement edits
 * also stamp a date and recompute the loss columns. CurrentGrid, CurrentGridOffset and
 * editTextObjectsMap describe the grid on screen and are reset together by removeGrid. appIsReady
 * is false between onPause and onResume and blocks write-back during that time.
 */
package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

public class Historie extends Activity  {
	int screenwidth;
	int screenheight;
	/**
	 * Number of rows in the current grid, the header row included; showGrid sets it and deleteRow
	 * lowers it.
	 */
	int Zeilen;
	int Spalten;
	/**
	 * Number of columns shown at once: the smaller of maxSpaltenAllg and Spalten.
	 */
	int maxSpalten;
	String[] SpinnerArray;
	MainActivity myProgrammBasis;
	
	boolean debug = false;
	
	/**
	 * Names the selection activity that was started, so onActivityResult knows how to read the
	 * result.
	 */
	String SELViewCaller = ""; 
	String AuftragsGUID = ""; 
	/**
	 * Name of the grid on screen, or "" when none; showGrid uses it with CurrentGridOffset to skip
	 * rebuilding an unchanged view.
	 */
	String CurrentGrid="";
	String ScheduledView="Ausstattung"; 
	private int CurrentGridOffset = 0; 
	ArrayList<Object> editTextObjects = new ArrayList<Object>();
	/**
	 * Maps a box tag "m;row;col;flatIndex" to its box, so computed columns and the date column can
	 * be updated without walking the view tree.
	 */
	LinkedHashMap<String, EditText> editTextObjectsMap = new LinkedHashMap<String, EditText>();
	
	/**
	 * Maps a fuel name to its ID string, while SpinnerArrayList holds the names in XML order
	 * followed by one empty entry.
	 */
	LinkedHashMap<String, String> SpinnerDataHashMap = new LinkedHashMap<String, String>();
	ArrayList<String> SpinnerArrayList = new ArrayList<String>();

	int mGridID = 0; 
	
	boolean newMWLineAdded = false; 
	
	/**
	 * Upper limit on the columns shown per page; shiftGridl and shiftGridr move by this page
	 * width.
	 */
	int maxSpaltenAllg = 24;

	/**
	 * Checked first by MyTypTextWatcher, so text changes are written back only while the activity
	 * is resumed.
	 */
	boolean appIsReady = false; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historie);

		Log.d("onCreate", "######################################### onCreate is called #############################################");
		// The activity reads and writes all order data through this shared object, so it must
		// already be filled before this screen opens.
		myProgrammBasis = ((AppWithGlobalData) getApplicationContext())
	    		.getMyProgrammBasis();
		// Auftrag must hold "AuftragsGUID", because toString on a missing value throws; the GUID
		// selects the attachment list and folder.
		AuftragsGUID = myProgrammBasis.Auftrag.get("AuftragsGUID").toString(); 
		screenwidth = myProgrammBasis.metrics.widthPixels;
		screenheight = myProgrammBasis.metrics.heightPixels;
		
		XMLParser parser = new XMLParser();

		Element e=null;
		// Each Brennstoffe element adds its name to both fuel collections in document order, so a
		// spinner position equals the XML fuel index.
		if(myProgrammBasis.MesswerteNL != null)  e = (Element) myProgrammBasis.MesswerteNL.item(0);
		if(e != null) {
			for(int i = 0; i < e.getElementsByTagName("Brennstoffe").getLength(); i++) {
				String Bezeichnung = parser.getValue((Element) e.getElementsByTagName("Brennstoffe").item(i),"Bezeichnung");
				String BrennstoffID = parser.getValue((Element) e.getElementsByTagName("Brennstoffe").item(i),"ID");
				SpinnerDataHashMap.put(Bezeichnung, BrennstoffID);
				SpinnerArrayList.add(Bezeichnung);
			}
			// The trailing empty entry gives the spinner a "no fuel" choice; showGrid selects it
			// for empty cells, and it maps back to the ID "".
			SpinnerDataHashMap.put("", ""); 
			SpinnerArrayList.add("");
		}
			
		TextView myInfoText = (TextView)findViewById(R.id.editTextInfo);
		
		String infoText = "Lorem ipsum dolor sit amet, consetetur sadipscing elitr, sed diam nonumy eirmod tempor invidunt ut labore et dolore magna aliquyam erat, sed diam voluptua. At vero eos et accusam et justo duo dolores et ea rebum. Stet clita kasd gubergren, no sea takimata sanctus est Lorem ipsum dolor sit amet. Lorem ipsum dolor sit amet, consetetur sadipscing elitr, sed diam nonumy eirmod tempor invidunt ut labore et dolore magna aliquyam erat, sed diam voluptua. At vero eos et accusam et justo duo dolores et ea rebum. Stet clita kasd gubergren, no sea takimata sanctus est Lorem ipsum dolor sit amet.";
		for(int i = 0; i <10; i++) {
			infoText = infoText + "\nLorem ipsum dolor sit amet, consetetur sadipscing elitr, sed diam nonumy eirmod tempor invidunt ut labore et dolore magna aliquyam erat, sed diam voluptua. At vero eos et accusam et justo duo dolores et ea rebum. Stet clita kasd gubergren, no sea takimata sanctus est Lorem ipsum dolor sit amet. Lorem ipsum dolor sit amet, consetetur sadipscing elitr, sed diam nonumy eirmod tempor invidunt ut labore et dolore magna aliquyam erat, sed diam voluptua. At vero eos et accusam et justo duo dolores et ea rebum. Stet clita kasd gubergren, no sea takimata sanctus est Lorem ipsum dolor sit amet.";
		}
		// Lets the long plain-text views scroll inside the TextView itself.
		myInfoText.setMovementMethod(new ScrollingMovementMethod());

		
		
		// The equipment tab is marked as the active one before onResume picks the real view.
		Button b = (Button) findViewById(R.id.buttonAusstattung);
        b.setTextColor(Color.GREEN);


        TextView attachmentsButton = (TextView)findViewById(R.id.buttonAttachments);
        attachmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentsSelector();
            }
        });

		// The designation header appears only when "Betatest" is "true" and measurement data
		// exists; otherwise the old equipment text is shown and the header is hidden.
		if(!myProgrammBasis.Konfiguration.get("Betatest").equals("true") || myProgrammBasis.MesswerteNL.item(0) == null) {
			// Versuche Alt Daten anzuzeigen 
			if(myProgrammBasis.Auftrag.get("AusstattungText") != null) 
				myInfoText.setText(myProgrammBasis.Auftrag.get("AusstattungText").toString());
			LinearLayout mybezeichnungLayout = (LinearLayout)findViewById(R.id.TextViewHistorieBezeichnungLayout);
			mybezeichnungLayout.setVisibility(View.GONE);
		}
		else {
			// The first equipment element supplies the designation; when there is none, the header
			// row is hidden.
			Element ge = (Element) myProgrammBasis.AusstattungNL.item(0);

			if(ge != null) {
				TextView mybezeichnung = (TextView)findViewById(R.id.TextViewHistorieBezeichnung);
				mybezeichnung.setText(parser.getValue(ge, "Bezeichnung"));
			}
			else {
				LinearLayout mybezeichnungLayout = (LinearLayout)findViewById(R.id.TextViewHistorieBezeichnungLayout);
				mybezeichnungLayout.setVisibility(View.GONE);
			}

		}
		
	}
	
	
    @Override
    protected void onPause() {
        super.onPause();
        // Remember the currently shown grid for the next onResume
        myProgrammBasis.SubviewData.put("Historie_ScheduledView", CurrentGrid);
		Log.d("onPause", "remember "+ CurrentGrid);
		// Stops MyTypTextWatcher from writing while the activity is in the background.
		appIsReady = false; 
		Log.d("onPause", "######################################### onPause is called #############################################");
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// A view remembered by onPause wins over the default "Ausstattung".
    	if(myProgrammBasis.SubviewData.get("Historie_ScheduledView") != null)	
    		ScheduledView = (String) myProgrammBasis.SubviewData.get("Historie_ScheduledView");
    	
		appIsReady = true; 
		Log.d("onResume", "######################################### onResume is called #############################################");
		
		// An empty name is stored after the text-only history view, because removeGrid clears
		// CurrentGrid; resuming then falls back to the equipment view.
		if(ScheduledView.equals("")) 
			showAusstattung();
		else
			flipInfoViews(ScheduledView);
		
    };
    
    
    
	public void doCalculationsupdateGrid(int row, int col, String newVar) {
		Log.d("doCalculationsupdateGrid","Zeile "+row+" Spalte "+col);
		// Messwerte is a flat list with this many values per row, and row 0 is the header, so cell
		// (row, col) sits at indexers*row+col.
		int indexers = myProgrammBasis.MesswerteSpalten.size();
		
		XMLParser parser = new XMLParser();
		Element e;

		e = (Element)myProgrammBasis.MesswerteNL.item(0);

		ArrayList<String> Werte = myProgrammBasis.Messwerte;
	
		// Brennstoff der Zeile
		int iBrennstoff = -1;
		// The fuel cell holds a 1-based ID or is empty; an empty cell leaves -1 and no loss is
		// computed.
		if(!Werte.get(indexers * row + 1).equals("")) {
		  iBrennstoff = Integer.parseInt(myProgrammBasis.Messwerte.get(indexers * row + 1)) -1; // 2. Spalte Messwerte
		};
		double dAbgastemperatur = myparseDouble(myProgrammBasis.Messwerte.get(indexers * row + 2)); // 3. Spalte Messwerte
		double dRaumtemperatur = myparseDouble(myProgrammBasis.Messwerte.get(indexers * row + 3));  // 4. Spalte Messwerte

		double O2Anteil = myparseDouble(myProgrammBasis.Messwerte.get(indexers * row + 9)); // 10. Spalte
		double CO2Anteil = myparseDouble(myProgrammBasis.Messwerte.get(indexers * row + 10)); // 11. Spalte
		
		double dVerlust = 0.0;
		double dRest    = 0.0;
		
		// Wenn alles in Ordnung ist Verlust berechnen
		
		if(dAbgastemperatur <= 0.0 || dRaumtemperatur <= 0.0 || iBrennstoff < 0) {
			dVerlust = 0.0;
			dRest = 0.0;
		}
		else {
			
			Log.d("doCalculationsupdateGrid","Using Abgastemperatur: "+dAbgastemperatur+" Raumtemperatur: "+dRaumtemperatur+" Brennstoff: "+iBrennstoff);
			double Differenz = dAbgastemperatur - dRaumtemperatur;
			double dCO2Anteil = myparseDouble(myProgrammBasis.Messwerte.get(indexers * row + 4));  // 5. Spalte Messwerte
			double dO2Anteil = myparseDouble(myProgrammBasis.Messwerte.get(indexers * row + 5));  // 6. Spalte Messwerte
			
			// The fuel's coefficients A1, A2 and B are read from the XML element at the zero-based
			// fuel index.
			String A1 = parser.getValue((Element) e.getElementsByTagName("Brennstoffe").item(iBrennstoff), "A1");
			String A2 = parser.getValue((Element) e.getElementsByTagName("Brennstoffe").item(iBrennstoff), "A2"); 
			String B  = parser.getValue((Element) e.getElementsByTagName("Brennstoffe").item(iBrennstoff), "B");
			
			double dA1 = myparseDouble(A1); 
			double dA2 = myparseDouble(A2); 
			double dB  = myparseDouble(B);
				
			// O2 in column 5 takes precedence over CO2 in column 4. Example: flue gas 180, room
			// 20, so Differenz is 160; with O2 5, A2 0.68 and B 0.007 the loss is
			// 160*(0.007+0.68/16), about 7.92, and the rest is about 92.08.
			if(dCO2Anteil > 0 || dO2Anteil > 0) {		
				if(dO2Anteil > 0) {
					dVerlust = Differenz * (dB + (dA2 / (21 - dO2Anteil)));
				}
				else if (dCO2Anteil > 0) {
					dVerlust = Differenz * (dB + (dA1 / dCO2Anteil));
				}
				dRest = 100 - dVerlust;
			}
			else {
				dVerlust = 0.0;
				dRest = 0.0;
			}		
		}

		// String.valueOf gives a dot decimal such as "7.92"; the lists and the REAL filter expect
		// a comma, so it becomes "7,92".
		String sVerlust = String.valueOf(dVerlust);
		String sRest = String.valueOf(dRest);
		sVerlust = sVerlust.replace(".", ",");
		sRest = sRest.replace(".", ",");
		
		
		// The results overwrite columns 9 and 10 of the row in the in-memory list.
		myProgrammBasis.Messwerte.set(indexers * row + 9, sVerlust);
		myProgrammBasis.Messwerte.set(indexers * row + 10, sRest);
		
		// A pair of zeros is written to the XML as empty cells, while the list keeps "0,0"; the
		// XML row is row-1 because the grid's row 0 is the header.
		if(dVerlust == 0.0 && dRest == 0.0) {
			myProgrammBasis.updateXMLNL("Messwerte", row-1, 9, "");
			myProgrammBasis.updateXMLNL("Messwerte", row-1, 10, "");			
		}
		else {
			myProgrammBasis.updateXMLNL("Messwerte", row-1, 9, sVerlust);
			myProgrammBasis.updateXMLNL("Messwerte", row-1, 10, sRest);
		}
		
		Log.d("doCalculationsupdateGrid","Update Textboxes"); 
		EditText mTextBox = null;
		// showGrid registers the row's columns 9 and 10 in editTextObjectsMap only for rows whose
		// Status is not "0" and only while those columns are visible and inside the displayed
		// range. Otherwise there is no box to update; the list and the XML hold the results.
		mTextBox = editTextObjectsMap.get("m"+";"+row+";9;"+ (indexers * row + 9));
		if(mTextBox != null) mTextBox.setText(formatREAL(sVerlust));
		mTextBox = editTextObjectsMap.get("m"+";"+row+";10;"+ (indexers * row + 10));
		if(mTextBox != null) mTextBox.setText(formatREAL(sRest));
	}
	
	/**
	 * index-col is the row's column 0. For example, with 12 columns, index 27 and col 3 give 24,
	 * the date cell of row 2.
	 */
	public void checkMesswerteDateSet(int index, int row, int col) {
		Log.d("checkMesswerteDateSet","check "+ index); 
		
		// The date is set only while the date cell is still empty, so the first edit of a row
		// fixes its date.
		if(myProgrammBasis.Messwerte.get(index-col).equalsIgnoreCase("")) {
			String DatumStr = DateFormat.format("dd.MM.yyyy", new Date()).toString(); 
			Log.d("checkMesswerteDateSet","set date "+ DatumStr); 
			myProgrammBasis.Messwerte.set(index-col,DatumStr);
			myProgrammBasis.updateXMLNL("Messwerte", row-1, 0, DatumStr);
			// Column 0 has no box while it is hidden or outside the displayed range.
			EditText mTextBox = editTextObjectsMap.get("m"+";"+row+";0;"+(index-col));
			if(mTextBox != null) mTextBox.setText( DatumStr);
		} 
	} 
	
	/**
	 * Accepts a decimal comma or a dot and returns 0 for null or unparseable text, so callers
	 * cannot tell "0" from missing input.
	 */
	private double myparseDouble(String value){
		double myDouble = 0;
		
		try {
			myDouble = Double.parseDouble(value.replace(",", "."));  
		} catch (Exception e) {
		} 
		return myDouble; 	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.historie, menu);
		return true;
	}

	/**
	 * Shows either the grid scroll container or the plain info text, never both.
	 */
	public void switchtoPlainTextVersion(boolean enable) {
		
		ScrollView mScrollContainer = (ScrollView)findViewById(R.id.scrollContainer);
		TextView NoTableText = (TextView) findViewById(R.id.editTextInfo);

		if(enable) {
			mScrollContainer.setVisibility(LinearLayout.GONE);
			NoTableText.setVisibility(TextView.VISIBLE);
		}
		else {
			NoTableText.setVisibility(TextView.GONE);
			mScrollContainer.setVisibility(LinearLayout.VISIBLE);
		}
	};

	/**
	 * Each of the three checks runs separately; the chosen tab turns green and the others black,
	 * and an unknown name only turns all three black.
	 */
	public void flipInfoViews(String makeVisible) {
		Log.d("flipInfoViews","show: "+makeVisible); 
		TextView myInfoText = (TextView) findViewById(R.id.editTextInfo);

		Button b1 = (Button) findViewById(R.id.buttonAusstattung);
        Button b2 = (Button) findViewById(R.id.buttonHistorie);
        Button b3 = (Button) findViewById(R.id.buttonMesswerte);
		
        
		if(makeVisible.equals("Ausstattung")) {
			b1.setTextColor(Color.GREEN);

			// With no equipment grid data, the order's plain equipment text is shown instead when
			// it exists.
			if(myProgrammBasis.Ausstattung.size() > 0) {
				showGrid("Ausstattung",0, false, false);
			} else {
				if(myProgrammBasis.Auftrag.get("AusstattungText") != null) {
					myInfoText.setText(myProgrammBasis.Auftrag.get("AusstattungText").toString());
					switchtoPlainTextVersion(true);
				} else {
					myInfoText.setText(""); 
				}
			}
		} 
		else {
			b1.setTextColor(Color.BLACK);
		}
		
		if(makeVisible.equals("Historie")) {
			// The history has only a text form, so the grid is removed first; this leaves
			// CurrentGrid empty, which onPause then stores.
			removeGrid(); 
			switchtoPlainTextVersion(true);
			
	        b2.setTextColor(Color.GREEN);
	        
			if(myProgrammBasis.Auftrag.get("HistorieText") != null) {
				myInfoText.setText(myProgrammBasis.Auftrag.get("HistorieText").toString());
			} else {
				myInfoText.setText(""); 
			}
		}
		else {
			b2.setTextColor(Color.BLACK);
		}
		
		if(makeVisible.equals("Messwerte")) {
	        b3.setTextColor(Color.GREEN);
			// Same fallback as for the equipment view: grid data first, otherwise the order's
			// measurement text.
			if(myProgrammBasis.Messwerte.size() > 0) { 
				showGrid("Messwerte",0, false, false);
			} else {
				if(myProgrammBasis.Auftrag.get("MesswerteText") != null) {
					switchtoPlainTextVersion(true);
					myInfoText.setText(myProgrammBasis.Auftrag.get("MesswerteText").toString());
				} else {
					myInfoText.setText(""); 
				}
			}
		}
		else {
			b3.setTextColor(Color.BLACK);
		}
		
	}
	
	public void showAusstattung() {
		Log.d("showAusstattung","start");
		flipInfoViews("Ausstattung"); 
	}

	public void showAusstattung (View view) {
		Log.d("showAusstattung","Button");
		showAusstattung();
	}
	
	
	
	/**
	 * append builds only the last row into the existing table, id 1000; forceReload rebuilds even
	 * when the same grid and offset are already on screen.
	 */
	private void showGrid(String gridName, int startcol, Boolean forceReload, boolean append) {
		
		Object [] gridContent; 
		Object [] colLayout; 

		TextView myTextView = (TextView)findViewById(R.id.editTextInfo);
		boolean useFixedWidthInputFields = false; 

		switchtoPlainTextVersion(false);
		
		HorizontalScrollView mScrollContainer = (HorizontalScrollView) 
				findViewById(R.id.horizontalScrollView);

		TableLayout myGrid = null; 

		if(append) {
			// The table always has id 1000, which is how append, removeGrid and deleteRow find it
			// again.
			myGrid = (TableLayout)findViewById(1000); 
		}
		else {
			myGrid = new TableLayout(this);
			myGrid.setId(1000);
			
		    // create a new layout params object for the table
		    TableLayout.LayoutParams  lp = new TableLayout.LayoutParams(
		            TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		    lp.setMargins(0, 10, 0, 0);
		    myGrid.setLayoutParams(lp);
		    // This stretches all columns
		    myGrid.setStretchAllColumns(true);
		}
	
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

	    TableRow.LayoutParams tp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); tp.setMargins(1, 1, 0, 0);
	    TableRow.LayoutParams ip = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); ip.setMargins(0, 0, 1, 1);
	    TableRow.LayoutParams sp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); sp.setMargins(0, -1, 1, 1);

		// Only the measurement grid uses row Status, per-column visibility and the fuel spinner;
		// the equipment grid shows every column as editable.
		boolean isMesswerteGrid=true;
		
		if(gridName.equals("Ausstattung")) {
	    	isMesswerteGrid = false;
	    	gridContent = myProgrammBasis.Ausstattung.toArray(); 
	    	colLayout = myProgrammBasis.AusstattungSpalten.toArray();
			useFixedWidthInputFields = false; 
	    }
	    else if(gridName.equals("Messwerte")) { 
	    	isMesswerteGrid = true;
	    	gridContent = myProgrammBasis.Messwerte.toArray(); 
	    	colLayout = myProgrammBasis.MesswerteSpalten.toArray();
			useFixedWidthInputFields = false; 
	    }
	    else {
	    	return; 
	    }
		

	    int rows;  
		int columns;
		XMLParser parser = new XMLParser();
		Element ag = (Element) myProgrammBasis.AusstattungNL.item(0);
		Element mg = (Element) myProgrammBasis.MesswerteNL.item(0);
		

		// Rows follow from the flat list length. For example, 36 values with 12 columns give 3
		// rows: the header and 2 data rows.
		Zeilen = gridContent.length / colLayout.length; 
		
		
		Spalten = colLayout.length;
		// Clamps the page to the real column count. For example, with 30 columns, a page of 24 and
		// startcol 24, startcol becomes 6 and columns 6 to 29 are shown.
		maxSpalten = maxSpaltenAllg; 
		if(maxSpalten > Spalten) maxSpalten = Spalten; 
		if(startcol + maxSpalten > Spalten) startcol = Spalten - maxSpalten; 
		if(startcol < 0) startcol = 0; 

		Log.d("showgrid","Size z:"+Zeilen+" s:"+Spalten+" ab Spalte: "+startcol);

		// Skips the rebuild when the requested grid and offset are already shown, unless
		// forceReload is set.
		if(CurrentGrid.equals(gridName) && CurrentGridOffset == startcol && !forceReload) {
			Log.d("showgrid","keep grid return...");
			return; 
		}
		
		rows = 0;
		
		if(append) { 
			// only the newly added last row has to be built
			rows = Zeilen - 1; 
		}
		else {
			// removeGrid also clears editTextObjectsMap and CurrentGrid, so no entries remain for
			// boxes that are no longer shown.
			removeGrid();
			mScrollContainer.removeAllViews();
		}
		CurrentGrid = gridName;
		CurrentGridOffset = startcol; 
		
		for (rows=rows; rows < Zeilen; rows++) {			
			
			// The header row and every equipment row keep Status "0"; measurement data row r reads
			// Status from the XML row r-1.
			String Status = "0";
			if(isMesswerteGrid) {
				if(rows > 0) {
					Element rn = (Element)mg.getElementsByTagName("Zeilen").item(rows-1);
					Status = parser.getValue(rn, "Status");
				}
				if(debug) Log.d("Status","Zeile "+rows+" "+ Status);
			}

    	    // get a reference for the Row
		    TableRow TR = new TableRow(this);
		    TR.setLayoutParams(tp);
		    // Row r gets id 1001+r, so the last row of Zeilen rows has id 1000+Zeilen; deleteRow
		    // relies on this.
		    int myRowID = 1000 + rows;
		    myRowID = myRowID + 1; 
		    TR.setId(myRowID);
		    int cols = startcol; 
			
			for (columns=0; columns < maxSpalten; columns++) {  
				// Flat index of the cell in gridContent; cols starts at the page offset, while
				// columns only counts cells within the page.
				int colindex = Spalten * rows + cols;

				
				String CellVisibility;
				if(isMesswerteGrid) {
					// A hidden measurement column gets no box, but cols still advances, so a page
					// can show fewer than maxSpalten boxes.
					CellVisibility = parser.getValue((Element)mg.getElementsByTagName("Spalten").item(cols),"Visible");
				}
				else {
					CellVisibility = "true"; 
				}
				
				if(CellVisibility.equals("true")) {
	                EditText editTextObj = (EditText) inflater.inflate(R.layout.gridedittext, null);  
				    editTextObj.setLayoutParams(ip);
	
				    Boolean writeTooptimized = false; 
				    Boolean dataChangeListener = true; 
				    
				    // Status "0" rows are read-only. Columns 9 and 10 of other rows are computed,
				    // so they stay disabled but are registered for doCalculationsupdateGrid to
				    // update.
				    if(isMesswerteGrid) {
				    	if(Status.equals("0")) {
				    		dataChangeListener= false; 
				    		writeTooptimized = false;
						} else {
							if(cols == 9 || cols == 10) {
								dataChangeListener= false;
								writeTooptimized = true;
							}
							else {
								dataChangeListener = true; 
								writeTooptimized = false;
							}
						}
					    // The watcher, the spinner listener and editTextObjectsMap all parse or
					    // match this tag, so its format must stay "kind;row;col;flatIndex".
					    editTextObj.setTag("m;"+rows+";"+ cols +";"+colindex);
				    }
				    else {
				    	dataChangeListener = true; 
						writeTooptimized = false; 
						editTextObj.setTag("a;"+rows+";"+ cols +";"+colindex);
				    }
	
					
					String sSpaltenTyp = "";
					String sSpaltenBreite = "";
					int SpaltenBreite = 0;
					Spinner mySpinner = null; 

					if(colindex < gridContent.length ) { 
						// Data rows of the fuel column get a spinner when editable, or a read-only
						// box with the fuel name otherwise.
						if(isMesswerteGrid && cols == 1 && rows > 0) {
							// Brennstoffspinner
							String BrennstoffBezeichnung; 
							int BrennstoffID;          // Sind Daten in der DB immer index + 1 wegen der leerszeile 

							// An empty cell maps to the trailing empty spinner entry. For example,
							// with 3 fuels the list size is 4 and 4-1 gives position 3, which is
							// ""; the ID "2" gives position 1, the second fuel.
							if (gridContent[colindex].equals("")) {
								BrennstoffID = SpinnerArrayList.size();
							} else {
								BrennstoffID = Integer.parseInt((String) gridContent[colindex]);
							}
							
							// Lookup Name in XML 
							BrennstoffID = BrennstoffID - 1;
							if (BrennstoffID > -1) {
								BrennstoffBezeichnung = parser.getValue((Element)mg.getElementsByTagName("Brennstoffe").item(BrennstoffID),"Bezeichnung");
							} else {
								BrennstoffBezeichnung = ""; 
							}
							// A lookup past the last fuel, such as the empty entry's index, yields
							// "noElement" here, which is shown as empty.
							if (BrennstoffBezeichnung.equals("noElement")) BrennstoffBezeichnung = "";

							if(debug) Log.d("lookup","Table: Brennstoffe Index: "+BrennstoffID+" Data: "+ BrennstoffBezeichnung); 
			
							// Each spinner gets its own listener, whose init flag absorbs the
							// callback caused by the setSelection call below.
							if(dataChangeListener) { 
								mySpinner = new Spinner(this);
								ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SpinnerArrayList);
								ArrayAdapter AdpArray = (ArrayAdapter) mySpinner.getAdapter();
								spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								mySpinner.setAdapter(spinnerArrayAdapter);
								mySpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
								mySpinner.setSelection(BrennstoffID);
								mySpinner.setTag("m;"+rows+";"+ cols +";"+colindex);
								mySpinner.setBackgroundColor(Color.WHITE);
								
			
								if(useFixedWidthInputFields) mySpinner.setMinimumWidth(121);
								mySpinner.setLayoutParams(sp);
							}
							editTextObj.setText(BrennstoffBezeichnung); 
						} 
						else {
							// Type and width exist only for data rows, so header text is never
							// formatted as REAL and gets no length limit.
							if(rows > 0) {
								if(isMesswerteGrid) {
									sSpaltenTyp = parser.getValue((Element)mg.getElementsByTagName("Spalten").item(cols),"Typ");
									sSpaltenBreite = parser.getValue((Element)mg.getElementsByTagName("Spalten").item(cols),"Breite");							
									SpaltenBreite = sSpaltenBreite.equals("") ? 0 :  Integer.parseInt(sSpaltenBreite);
								}
								else {
									sSpaltenTyp = parser.getValue((Element)ag.getElementsByTagName("Spalten").item(cols),"Typ");
									sSpaltenBreite = parser.getValue((Element)ag.getElementsByTagName("Spalten").item(cols),"Breite");
									SpaltenBreite = sSpaltenBreite.equals("") ? 0 :  Integer.parseInt(sSpaltenBreite);
								}
							}
									
							// REAL cells are shown rounded to two decimals with a comma;
							// unparseable values are shown as empty.
							if(sSpaltenTyp.equals("REAL")) {
								editTextObj.setText(formatREAL((String) gridContent[colindex]));	
							} else {
								editTextObj.setText((String) gridContent[colindex]); 									
							}
						}
					}
					if(useFixedWidthInputFields) { 
						if(isMesswerteGrid && cols == 1) {
							editTextObj.setWidth(120);
						}
						else {
							int BreiteInPixel_Testsichtwurf = 10; //@TODO Auf Höhe per Systemeinstellung anpassen.
							if(columns < colLayout.length) {  
							editTextObj.setWidth(Integer.parseInt((String)colLayout[columns])/BreiteInPixel_Testsichtwurf);
							} else {
								editTextObj.setWidth(100);	
							}
						}
					}	
					
					editTextObj.setHorizontallyScrolling(true);

					// The header row is black and never editable, whatever the earlier flags said.
					if(rows==0) {
						// Kopfzeile
						editTextObj.setBackgroundColor(Color.BLACK);
						editTextObj.setTextColor(Color.WHITE);
						dataChangeListener = false; 
					}
					else {
						editTextObj.setBackgroundColor(Color.WHITE);
						editTextObj.setTextColor(Color.BLACK);
					}
					  
						if(mySpinner != null) {
							// Wenn Spinner, dann Spinner einfügen
							TR.addView(mySpinner);
						} else {
							// Richtige Editbox
							TR.addView(editTextObj);
						}
	
					//Save Tag
					if(dataChangeListener  || writeTooptimized) { 
						editTextObjectsMap.put(editTextObj.getTag().toString(), editTextObj);
					}
	
	
					if(dataChangeListener) { 
						  editTextObj.addTextChangedListener(new MyTypTextWatcher(editTextObj, sSpaltenTyp, SpaltenBreite));
					}	
					  // Disabled boxes still show text but cannot be typed into.
					  editTextObj.setEnabled(dataChangeListener);
				}
				else {
					if(debug) Log.d("showGrid", "Spalte "+cols+" versteckt");
				}
				
				cols++;
				  
			}
			myGrid.addView(TR);
		}

        Log.d("showGrid", "addView(myGrid)");
		// In append mode the table is already attached; adding it again would fail because it
		// already has a parent.
		if(!append) {
			mScrollContainer.addView(myGrid);
		}
		
		}

	/**
	 * Returns an empty string for unparseable input. The result has a decimal comma on every
	 * device, the form the REAL filter keeps and the lists store.
	 */
	private CharSequence formatREAL(String Value) {
		double dVal=0; 
		try {
		    dVal = Double.parseDouble(Value.replace(",", "."));  
		} catch (Exception e) {
			return "";  			
		}
		// Locale.GERMANY gives the comma. For example, "3,456" is parsed as 3.456 and returned as
		// "3,46".
		return String.format(Locale.GERMANY, "%.2f",dVal); 
	}
			
	private void removeGrid() {
		Log.d("removeGrid","start");
		// TableLayout extends LinearLayout, so this cast finds the grid table by its fixed id
		// 1000.
		LinearLayout myGrid = (LinearLayout)findViewById(1000); 
		if(myGrid != null) { 
	    	HorizontalScrollView mScrollContainer = (HorizontalScrollView) 
	    			findViewById(R.id.horizontalScrollView);
	    	mScrollContainer.removeView(myGrid);
	    	
	    	// Clearing the map and the current grid markers lets the next showGrid build from
	    	// scratch; nothing changes when no table exists.
	    	editTextObjectsMap.clear();
			CurrentGrid=""; 
			CurrentGridOffset = 0; 
		} 
	}
	
	public void showMesswerte(View view) {
		Log.d("showMesswerte","start");
		flipInfoViews("Messwerte"); 
	}	
	
	public void showHistorie(View view) {
		Log.d("showHistorie","start");
		flipInfoViews("Historie"); 
	}	

    /**
     * The shared object adds the row to the data, and showGrid in append mode builds only that new
     * last row.
     */
    public void addRow(View view) {
    	Log.d("addRow", "to "+CurrentGrid); 
    	myProgrammBasis.addRow(CurrentGrid);
    	showGrid(CurrentGrid,CurrentGridOffset, true, true); 
    	if(CurrentGrid.equals("Ausstattung")) {
    		// The key is the first column of the new row. It is registered only if column 0 lies
    		// inside the current view offset; otherwise no box gets the focus.
    		EditText mybox = editTextObjectsMap.get("a;"+(Zeilen-1)+";0;"+((Zeilen-1)*Spalten));
    		if(mybox == null) return;
        	// Focus Stellen auf letzte neue box 
	    	mybox.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mybox, 0);
    	}
    }
    
    /**
     * Prints each entry and removes it through the iterator, so the map is empty afterwards.
     */
    public static void printMap(Map mp) {
        Iterator it = mp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            System.out.println(pair.getKey() + " = " + pair.getValue());
            it.remove(); // avoids a ConcurrentModificationException
        }
    }

    public void deleteRow(View view) {
    	Log.d("deleteRow","from "+CurrentGrid); 
    	// Only after the data reports a successful delete is the row with the highest id,
    	// 1000+Zeilen, taken off the table.
    	if (myProgrammBasis.deleteRow(CurrentGrid)) {
        	TableLayout tl = (TableLayout)findViewById(1000);
    		TableRow tr = (TableRow)findViewById(Zeilen+1000);
    		tl.removeView(tr);
    		Zeilen = Zeilen - 1; 
    		Log.d("deleteRow","editTextObjectsMap.size: "+editTextObjectsMap.size());
    	};

    }
    
    
    /**
     * No grid means nothing to shift, and a left shift at offset 0 is ignored. Other out-of-range
     * offsets are clamped by showGrid: with 30 columns, offset 6 and a shift of -24, -18 becomes
     * 0.
     */
    public void shiftGrid(int Shift) {
     	Log.d("shiftGrid","offset "+Shift); 
     	if(CurrentGrid.equals("")) return;
     	if(CurrentGridOffset == 0 && Shift < 0) return; 
    	showGrid(CurrentGrid, Shift + CurrentGridOffset, false, false); 
    }

    /**
     * Pages one screen width of columns to the left or right.
     */
    public void shiftGridl(View view) {
    	shiftGrid(maxSpalten * -1);
    }
    public void shiftGridr(View view) {
    	shiftGrid(maxSpalten);
    }
    
    /**
     * Builds three tab-separated strings whose entries line up by position: keys (attachment
     * GUIDs), display texts and statuses.
     */
    public void showAttachmentsSelector() {
		Log.d("showAttachmentsSelector","start"); 
		Intent i = new Intent(this, SelListView.class);
		// The marker tells onActivityResult that the result comes from the attachment list.
		SELViewCaller="Attachment";

		String SelectableListDataKeys = ""; 
		String SelectableListData = ""; 
		String Statussis = "";
		
		if(myProgrammBasis.Attachments.get(AuftragsGUID) != null) {
			
			int count = 0;

			for(MainActivity.AttachmentTyp Att : myProgrammBasis.Attachments.get(AuftragsGUID)) {
				count++;  

			    // Files are looked up in the app's external files folder, under a subfolder named
			    // by the order GUID.
			    File mFile = new File(getExternalFilesDir(null), "/"+AuftragsGUID+"/"+Att.Dateiname); 
				
				SelectableListDataKeys = SelectableListDataKeys + Att.AttachmentGUID;
				String SelData = Att.Bezeichnung + "\n" +
						         Att.AttachmentArt + "\n" +
								 Att.Dateiname;
				SelectableListData = SelectableListData + SelData; 
				Statussis = Statussis + Att.Status;

				// A missing file still stays selectable, but its text gets a note appended.
				if(!mFile.exists()) {
					SelectableListData = SelectableListData + " (Die Datei wurde entfernt oder nicht geladen!)";
				}
				// Tabs go only between entries, so two attachments give keys like "g1\tg2" with no
				// trailing tab.
				if(count < myProgrammBasis.Attachments.get(AuftragsGUID).size()) {
					SelectableListDataKeys = SelectableListDataKeys + "\t";
					SelectableListData = SelectableListData + "\t";
					Statussis = Statussis + "\t";
				}
			}
				i.putExtra("SELData", SelectableListData);
				i.putExtra("SELDataKeys", SelectableListDataKeys);
				i.putExtra("Statussis", Statussis);
				i.putExtra("SELListViewCaller", "Attachment");
				i.putExtra("AuftragsGUID", AuftragsGUID);
				startActivityForResult(i, 0);
		}
		else {

			Toast.makeText(getApplicationContext(), "Keine Anhänge vorhanden", Toast.LENGTH_SHORT).show();					
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The marker is cleared before the key is read, so a later unrelated result is not taken
    	// as an attachment pick; the key "none" means the user cancelled.
    	if(data != null ) {
    		if(SELViewCaller.equals("Attachment")) {
    			SELViewCaller = "";
    			
    			if(data.getStringExtra("SelectedKey").equals("none")) return; // Abbruch!!!
    	    	Log.i("Selected Attachment", data.getStringExtra("SelectedKey"));
    	    	 showAttachment (data.getStringExtra("SelectedKey"));
    		}
    	}
    }
    

	
	/**
	 * Opens each attachment whose GUID matches with a viewer app, passing a file Uri and the MIME
	 * type guessed from the file extension.
	 */
	private void showAttachment(String AttachmentKey) {
		Log.d("showAttachment","AttachmentGUID"+AttachmentKey);
		for(MainActivity.AttachmentTyp Att : myProgrammBasis.Attachments.get(AuftragsGUID)) {
			if(Att.AttachmentGUID.equals(AttachmentKey)) {
			    Intent intent = new Intent();
			    intent.setAction(android.content.Intent.ACTION_VIEW);

			    File mFile = new File(getExternalFilesDir(null), "/"+AuftragsGUID+"/"+Att.Dateiname); 
			    if(mFile.exists()) { 
				    
				    String path = mFile.getAbsolutePath();
				    
				    String mimetype = getMimeType(path);  
					intent.setDataAndType(Uri.fromFile(mFile), mimetype);

				    startActivity(intent);
			    }
			    else {
			    	myProgrammBasis.WarnMessage("Attachment "+Att.Dateiname + " nicht gefunden!");
			    }
			}
		}
	}
	
	/**
	 * Returns null when no MIME type is known for the extension.
	 */
	public static String getMimeType(String url) {
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
	
	
	/**
	 * Filters a grid box's text in place by its column type and length, then writes the result to
	 * the flat list and the XML at the position given by the box tag.
	 */
	private class MyTypTextWatcher implements TextWatcher {
		  
		private View view; 
		private String typ; 
		private int maxlen;
		
		  private MyTypTextWatcher(View view, String typ, int breite) { 
		    this.view = view; 
		    this.typ = typ;
		    // maxlen is the last allowed index. For example, a width of 5 gives 4, so characters
		    // from index 5 on are removed; a width of 0 gives -1, which means no limit.
		    this.maxlen = breite - 1;
		  }
		
		public void beforeTextChanged(CharSequence charSequence, int start, int before, int after) {
		}

		public void onTextChanged(CharSequence charSequence, int start, int before, int after) { 
		}

		public void afterTextChanged(Editable editable) { 
			int Komma = 0;
			int minus = 0; 

			// Ignores changes made while the activity is not resumed.
			if(!appIsReady) return;
			
			// Numeric input keeps digits, the first comma and the first minus; any other character
			// is removed. Each replace fires this watcher again on the shortened text.
			if(typ.equals("REAL") || typ.equals("DECIMAL")) { 
				for(int i = 0; i < editable.toString().length(); i++) {
					if(i > maxlen && maxlen > -1) { 
						editable.replace(i, i+1,  ""); 
					} else if(!Character.isDigit(editable.charAt(i))) {
						if(Character.toString(editable.charAt(i)).equals(",")) {
							Komma++;
							if(Komma > 1) {
								editable.replace(i, i+1,  "");
							}
						} 
						else if(Character.toString(editable.charAt(i)).equals("-")) {
							minus++; 
							if(minus > 1) {
								editable.replace(i, i+1,  "");
							}
						}
						else { 
							editable.replace(i, i+1,  "");
						}
					}
				}
			} else if(typ.equals("TINYINT")) {
				for(int i = 0; i < editable.toString().length(); i++) {
					if(i > maxlen && maxlen > -1) { 
						editable.replace(i, i+1,  ""); 
					} else if(!Character.isDigit(editable.charAt(i))) {
						
						editable.replace(i, i+1,  "");
					}
				}
			} else if(typ.equals("SMALLDATETIME")) {
				// Eingabe gegen das Muster dd.dd.dddd prüfen
				String tstStr = "";
				// Each character is mapped to d, "." or * and the result is compared with the
				// same-length start of "dd.dd.dddd". For example, "1." maps to "d.", which does
				// not match "dd", so the dot is removed.
				for(int i = 0; i < editable.toString().length(); i++) {
					if((i > maxlen && maxlen > -1) || i > 9) { 
						editable.replace(i, i+1,  ""); 
						continue; // cut by the width or past the pattern's ten characters
					} else if(Character.isDigit(editable.charAt(i))) {
						tstStr = tstStr+"d";
					} 
					else if(Character.toString(editable.charAt(i)).equals(".")) {
						tstStr = tstStr+".";
					}
					else 
					{
						tstStr = tstStr+"*";
					}

					if(debug) Log.d("MyTextWatcher",tstStr+" <> "+ "dd.dd.dddd".subSequence(0, i+1));
					if(!tstStr.equals("dd.dd.dddd".subSequence(0, i+1))) {
						editable.replace(i, i+1,  "");
					}
				}
			} else {
				for(int i = 0; i < editable.toString().length(); i++) {
					if(i > maxlen && maxlen > -1) { 
						editable.replace(i, i+1,  ""); 
					} 
				}
			}

			
			// The filtered text goes to the flat index in the tag, and to XML row tag-row minus 1
			// because the header is row 0.
			String item = editable.toString(); 

			String[] elements = view.getTag().toString().split(";");
			int LineID = Integer.parseInt(elements[3]);

			
			if(elements[0].equals("a")) {
				if(debug) Log.d("MyTextWatcher","Ausstattung Box: "+elements[1]+" "+elements[2]+" "+item);
				myProgrammBasis.Ausstattung.set(LineID, item);
				myProgrammBasis.updateXMLNL("Ausstattung", Integer.parseInt(elements[1])-1,Integer.parseInt(elements[2]),item);

			}
			else if(elements[0].equals("m")) {
				Log.d("MyTextWatcher","Messwerte Box: "+elements[1]+" "+elements[2]+" "+item);

				myProgrammBasis.Messwerte.set(LineID, item);
				myProgrammBasis.updateXMLNL("Messwerte", Integer.parseInt(elements[1])-1,Integer.parseInt(elements[2]),item);
				
				//Set Datestamp ...
				checkMesswerteDateSet (LineID, Integer.parseInt(elements[1]), Integer.parseInt(elements[2]));

				//Calculate Data for Row 
				if(elements[2].equals("2")  || 
				   elements[2].equals("3")  ||
				   elements[2].equals("4")  ||
				   elements[2].equals("5")) {
				    doCalculationsupdateGrid(Integer.parseInt(elements[1]), Integer.parseInt(elements[2]), item);
				}
			}	
			else { 
				if(debug) Log.d("MyTextWatcher","Unknown Box: "+elements[1]+" "+elements[2]+" "+item);
			}
		}
	}

	
	/**
	 * Writes the chosen fuel's ID into the measurement data and recomputes the row.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		boolean init = true; 
		
    	public void onItemSelected(AdapterView<?> parent, 
    			View view, int pos, long id) { 
    		// The first callback comes from building the grid, not from the user, so it must not
    		// write data.
    		if(init) {
    			// first call comes from setSelection while building the grid
    			Log.d("MyOnItemSelectedListener","Init ...");
    			init=false; 
    		} else {
				String BrennstoffID; 
				int LineID;
				// Get Tag
				String tagstr = parent.getTag().toString();
				String[] elements = tagstr.split(";"); 
				
				LineID = Integer.parseInt(elements[3]);
				// Position to name to ID; the trailing empty entry maps to "", which clears the
				// fuel.
				BrennstoffID = SpinnerDataHashMap.get(parent.getItemAtPosition(pos));
				
				if(elements[0].equals("m")) { 
					Log.d("MyOnItemSelectedListener","Messwerte Box: "+elements[1]+" "+elements[2]+" "+BrennstoffID);
	 
					myProgrammBasis.Messwerte.set(LineID, BrennstoffID);
					
					// The row is recomputed only when updateXMLNL reports true.
					if (myProgrammBasis.updateXMLNL("Messwerte", Integer.parseInt(elements[1])-1,Integer.parseInt(elements[2]),BrennstoffID)) {
						// Brennstoff geändert, Zeile neu berechnen
					    doCalculationsupdateGrid(Integer.parseInt(elements[1]), Integer.parseInt(elements[2]), BrennstoffID);
					};
					
					//Set Datestamp ...
					checkMesswerteDateSet (LineID, Integer.parseInt(elements[1]), Integer.parseInt(elements[2]));					
	
				}
    		} 
		}
        public void onNothingSelected(AdapterView<?> parent) {
          // Do nothing.
        }
    }	
}
