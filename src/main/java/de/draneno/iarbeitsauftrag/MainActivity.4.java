package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Node;

public class MainActivity extends Activity {
	ArrayAdapter<ArbeitszeitStruct> adapterZeiten;
	LinkedHashMap<String, Object> Auftrag;
	LinkedHashMap<String, String> Konfiguration;
	LinkedHashMap<String, Object> ControlData;
	PackageInfo packInfo;

	ArrayList<ArbeitszeitStruct> ZeitenListe;
	ArrayList<ArtikelTyp> Positionen;
	private String[] commandArray;
	
		String EditViewCaller;
		int editPosition;
		String NewViewCaller;
		String NewAttFilename;
		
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
				 // The file is overwritten, not appended to.
				 FileOutputStream o = new FileOutputStream(newxmlfile, false);
				 OutputStreamWriter x;
				 x = new OutputStreamWriter(o, "UTF-8"); 
				 transformer.transform(source, new StreamResult(x));
				 x.flush();
				 x.close();				 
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
			
            // Returns "OK" in every case; failures only print a stack trace.
            return("OK");
        }
		private String stringWithUUID() {
			return(UUID.randomUUID().toString());
		}				
		public String stripHTML(String instr) {
			int i;
			// Line breaks and tabs are removed before the tags are converted, so only <br> and
			// </td> produce newlines and tabs in the result.
			String outstr = decXML(instr.replace("\r","")).replace("\n","").replace("\t","");
			
			outstr = outstr.replace("<br>", "\n").replace("</td>", "\t");
			String [] removeArray =new String[] {
					"<Langtext>", "<tr>", "</tr>", "<td>", "<td align=right>",
					"<Mobil>", "<FahrStrecke>","<Land>"};
			// Only these exact tag spellings are removed; a tag with other attributes or casing
			// stays in the text.
			for (i = 0; i < removeArray.length; i++)
			{
				outstr = outstr.replace(removeArray[i], "");
			}
			
		return outstr;
		}


public void updateDisplay()
{
	TextView et;

	TextView tvKopf = (TextView) findViewById(R.id.textViewKopfdaten);
	TextView tvBaustelle = (TextView) findViewById(R.id.textView2);
	TextView tvAdresse = (TextView) findViewById(R.id.textView3);
	
	Button bt = (Button) findViewById(R.id.button1); 
	// VorgangsNr, both addresses and geplanterTermin must be present, or this call throws.
	bt.setText(Auftrag.get("VorgangsNr").toString());

	AdressTyp adrBaustelle = (AdressTyp) Auftrag.get("AdrBaustelle");
	AdressTyp adrRechnung = (AdressTyp) Auftrag.get("AdrRechnung");

	tvBaustelle.setText(adrBaustelle.getDisplayAdress());
	tvAdresse.setText(adrRechnung.getDisplayAdress());
	tvKopf.setText("Termin: "+DateTimeToHumanExt(Auftrag.get("geplanterTermin").toString(),"Uhrzeit: "));

	et = (TextView) findViewById(R.id.textViewBemerkung);

	// A missing or blank remark offers to add one; any other text offers to open it.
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
	PreiseZeigen = (String)Konfiguration.get("PreiseZeigen");
	// Prices are hidden only when the setting is exactly "false"; any other value shows them.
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
			// Quantities may use a decimal comma, so it is turned into a dot before parsing;
			// prices are parsed as they stand.
			dpos = Double.parseDouble(x.Menge.replace(",", ".")); 
			d1 = d1 + Double.parseDouble(x.Verkaufspreis) * dpos;
			// VAT is a flat 19 % of each line's net amount, summed with the net.
			d2 = d2 + Double.parseDouble(x.Verkaufspreis) * dpos * 0.19;
		}
		// The total, with its leading space, sets the column width: net 100.00 and VAT 19.00 give
		// " 119.00", 7 characters.
		s = String.format(" %.2f",  d1 + d2);
		// net and VAT are right-aligned to the width of the total
		String filler,spc,summen;
		// A run of spaces as long as the total, used to left-pad the net and VAT values.
		filler = new String(new char[s.length()]).replace('\0', ' ');
		s = String.format("%.2f", d1);
		// Padding then taking everything after the value's length leaves exactly the filler's
		// width, e.g. "100.00" becomes " 100.00" and "19.00" becomes "  19.00".
		spc = (filler+s).substring(s.length());
		summen = "Netto:"+ spc + "\n" + 	"MwStr:";
		s = String.format("%.2f", d2);
		spc = (filler+s).substring(s.length());
		s = summen + spc  + "\n" + 	"Summe:" + String.format(" %.2f",  d1 + d2);
		Log.d("updateDisplay", s);
		// The alignment only holds in a monospaced font.
		et.setTypeface(Typeface.MONOSPACE);
		et.setText(s);
	}
	catch (Exception e)
	{
		// Any unparsable quantity or price clears the sums rather than showing a partial total.
		et.setText("");
	}
}

public void editAdrBaustelle(View view) {
	Log.d("Main","editAdrBaustelle clicked");
	// Nothing is edited until an order with a GUID is loaded.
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

public void genSOAPgetAuftragsliste()
{
	String soapRequest;
	soapRequest = 
			"<AuftragsListe xmlns=\"http://www.orderservice.example/OrderPad/\">\n" +
			genSOAPAuthBlock() +
			"<Status>iPadAbruf</Status>\n" +
			"</AuftragsListe>\n";
	 soapRequest = genSOAPCloak(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 // SOAPCaller is set before execute, so the task carries its label when it runs.
	 sc.SOAPCaller = "Auftraege"; 
	 sc.execute(soapRequest);
}

public void genSOAPgetAuftrag(String GUID)
{
	 lockInterface("Hole Auftrag");
	String soapRequest;
	soapRequest = 
			"<GetAuftrag xmlns=\"http://www.orderservice.example/OrderPad/\">" +
			genSOAPAuthBlock() +
			"<AuftragsGUID>"+GUID+"</AuftragsGUID>" +
			"</GetAuftrag>";
	 soapRequest = genSOAPCloak(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "Auftrag"; 
	 sc.execute(soapRequest);
	}

public void genSOAPgetAttachmentListe(String GUID)
{
	String soapRequest;
	soapRequest = 
			"<GetAttachmentListe xmlns=\"http://www.orderservice.example/OrderPad/\">" +
			genSOAPAuthBlock() +
			"<AuftragsGUID>"+GUID+"</AuftragsGUID>" +
			"<AttachmentTyp>Alle</AttachmentTyp>" +
			"</GetAttachmentListe>";
	 
	 soapRequest = genSOAPCloak(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "AttachmentListe"; 
	 sc.execute(soapRequest);
	}

public void genSOAPAttachmentLaden(String Filename)
{
	 lockInterface("Hole Attachment");
	String soapRequest;
	soapRequest = 
			"<GetAttachment xmlns=\"http://www.orderservice.example/OrderPad/\">" +
			genSOAPAuthBlock() +
			"<AttachmentGUID>"+Filename+"</AttachmentGUID>" +
			"</GetAttachment>";
	 soapRequest = genSOAPCloak(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "AttachmentLaden"; 
	 sc.execute(soapRequest);
	}

public void genSOAPGetUGLWarenkorb(String UGLGUID)
{
	String soapRequest;
	// The basket GUID is kept in ControlData so genSOAPSetAttchAuftragsGUID can send it later.
	ControlData.put("UGLWarenkorbGUID", UGLGUID);
	 lockInterface("Hole Warenkorb");
	soapRequest = 
			"<GetUGLWarenkorb xmlns=\"http://www.orderservice.example/OrderPad/\">" +
				genSOAPAuthBlock() +
				"<AttachmentGUID>"+UGLGUID+"</AttachmentGUID>\n" +
				"<AuftragsGUID>00000000-0000-0000-0000-000000000000</AuftragsGUID>\n" +
				"</GetUGLWarenkorb>";
	 soapRequest = genSOAPCloak(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "GetUGLWarenkorb"; 
	 sc.execute(soapRequest);
	}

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
	 
	 soapRequest = genSOAPCloak(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "UGLAttachmentListe"; 
	 sc.execute(soapRequest);
	}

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
	 soapRequest = genSOAPCloak(soapRequest);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "SetAttchAuftragsGUID"; 
	 sc.execute(soapRequest);
}

public String genSOAPCloak(String soapsnippet)
{
	// Wraps the request body in a SOAP 1.2 envelope.
	String SoapEnvelope =
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
		"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">\n"+
		"<soap:Body>\n"+soapsnippet+"</soap:Body>\n"+
		"</soap:Envelope>";
	return(SoapEnvelope);
}

public String genSOAPAuthBlock() {
	String SoapAuthBlock =
			"<Login>\n"+
		    "<Version>"+packInfo.versionName.replace(".", "")+"</Version>\n"+
		    "<Zertifikat>CERTIFICATE_PLACEHOLDER</Zertifikat>\n"+
		    "<Syka_KdNr>"+Konfiguration.get("SykaKdNr")+"</Syka_KdNr>\n"+
		    "<GeraeteID>"+Konfiguration.get("GeraeteID")+"</GeraeteID>\n"+
		    "<Benutzer>"+Konfiguration.get("Benutzer")+"</Benutzer>\n"+
		    "<Passwort>"+Konfiguration.get("Passwort")+"</Passwort>\n"+
			"</Login>\n"
			;
	return(SoapAuthBlock);
}

public void genSOAPLogoLaden()
{
	String soapBody = 
			"<GetStammdaten xmlns=\"http://www.orderservice.example/OrderPad/\">\n" +
			genSOAPAuthBlock() +
			"<StammdatenTyp>Logo</StammdatenTyp>\n" +
			"</GetStammdaten>\n";
	
	 String soapRequest = genSOAPCloak(soapBody);
	 SoapCommunication sc = new SoapCommunication();
	 sc.SOAPCaller = "Logo"; 
	 sc.execute(soapRequest);
}

public void showWebservice(View view) {
	Log.d("showWebservice","showWebservice clicked");
	Context context = view.getContext();
	Intent intent = new Intent(context, WebService.class);
	intent.putExtra("WebViewCaller","Main");
	startActivityForResult(intent,0);
}

public void showHistorie(View view) {
	if (Auftrag.get("AuftragsGUID")==null)
		return;
	Log.d("showHistorie","showHistorie clicked");
	Context context = view.getContext();
	Intent intent = new Intent(context, Historie.class);
	intent.putExtra("Historie","Main");
	startActivityForResult(intent,0);
}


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
		        // The indexes follow the order of commandArray: 0 edits, 1 deletes.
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

protected void deleteZeit(int mypos) {
	// The list is changed first, then the adapter is refreshed, then the order is saved, so the
	// saved data matches what is shown.
	ZeitenListe.remove(mypos);
	adapterZeiten.notifyDataSetChanged();
	saveAuftrag((String)Auftrag.get("AuftragsGUID"));
}

protected void editZeit(int mypos) {
	EditViewCaller = "Arbeitszeit";
	// EditViewCaller and editPosition record which entry the editor result belongs to.
	editPosition = mypos;
	Intent intent = new Intent(getApplicationContext(), EditView.class);
	String datatotransmitt, datakeys;
	ArbeitszeitStruct adrRef = ZeitenListe.get(mypos);
	datatotransmitt = adrRef.toEditTabString();
	datakeys = adrRef.getEditKeys();
	intent.putExtra("EditData",datatotransmitt);
	intent.putExtra("EditDataKeys",datakeys);
	startActivityForResult(intent,0);
}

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
	if (artikelRef.ArtikelArt != null)
	{
		// The "m" extra is added only for positions whose ArtikelArt is "manuell".
		if (artikelRef.ArtikelArt.equals("manuell"))
		intent.putExtra("m",true);
	}
	startActivityForResult(intent,0);
}

public void makePhoto(View v) {
	if (Auftrag.get("AuftragsGUID")==null)
		return;
	String AuftragsGUID = Auftrag.get("AuftragsGUID").toString();
	NewViewCaller = "makePhoto";
	Log.d("makePhoto","start");
	
	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageFile(AuftragsGUID)));
	// Request code 5 sets the camera result apart from the editor screens, which all use 0.
	startActivityForResult(intent, 5);
}
private File getImageFile(String AuftragsGUID) {
	
	// The order folder must exist before the camera app writes into it.
	guarateeFolder(AuftragsGUID);
	// The name follows the pattern Bild-yyyyMMdd-HHmmss.jpg, in the device's time zone.
	String imageBase = "Bild-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
	NewAttFilename = imageBase + ".jpg";
	File file = new File(this.getExternalFilesDir(null), AuftragsGUID+"/"+ NewAttFilename);
	int fcount = 0;
	// Photos taken within the same second get _1, _2, … appended until the name is unused;
	// NewAttFilename always holds the final name.
	while (file.exists()) {
		fcount += 1;
		NewAttFilename = imageBase + "_" + String.valueOf(fcount) + ".jpg";
		file = new File(this.getExternalFilesDir(null), AuftragsGUID+"/"+ NewAttFilename);
	}
	return file;
}

private void guarateeFolder(String StrName) {
		File di = new File(this.getExternalFilesDir(null)+"/"+ StrName);
		if (!di.exists()) {
			// mkdir creates only the last folder level; on failure the user is warned and the log
			// is written, but the caller still gets a path inside the missing folder.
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

public void showRoute(View v) {
	if (Auftrag.get("AuftragsGUID")==null)
		return;
	NewViewCaller = "showRoute";
	Log.d("showRoute","start");

	if (Auftrag.get("AdrBaustelle") == null)
		return;
	AdressTyp adrBaustelle = (AdressTyp) Auftrag.get("AdrBaustelle");
	String destination = adrBaustelle.PLZ +" "+adrBaustelle.Ort +" "+ adrBaustelle.Strasse;
	// Three empty address parts leave just the two separating spaces; a null part shows up as
	// "null" and is not caught here.
	if (destination.equals("  "))
		return;
	Log.d("showRoute", "searching maps for: "+destination);

	String uriStr = String.format(Locale.ENGLISH, "geo:0,0?q=" + destination);
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
    Uri.parse(uriStr));
    // Google Maps is tried first; if it is not installed, the same geo URI goes to any app that
    // can handle it.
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

public void editKonfiguration() {
	EditViewCaller = "Konfiguration";
	Context context = getApplicationContext();
	Intent intent = new Intent(context, EditView.class);
	String datatotransmitt;
	String editk; 
			
	// Only the development modes expose the Betatest setting.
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

	// The -1 limit keeps trailing empty entries, so there is one key for each value sent.
	String[] editkeys = editk.split("\t",-1);
	datatotransmitt = "";
	for (int i = 0; i < editkeys.length; i++)
	{
		// Values are joined in the same order as the keys, separated by tabs; a missing setting is
		// sent as the text "null".
		datatotransmitt = datatotransmitt + Konfiguration.get(editkeys[i]);
		if (i < editkeys.length-1)
			datatotransmitt = datatotransmitt+"\t";
	}
	intent.putExtra("EditData",datatotransmitt);
	intent.putExtra("EditDataKeys",editk);
	startActivityForResult(intent,0);
}
}
