package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity {
	boolean GetWebServiceUpdate;
	PackageInfo packInfo;
	LinkedHashMap<String, Object> Auftrag;
	LinkedHashMap<String, AuftragsListeEintrag> Auftraege;
	LinkedHashMap<String, String> Konfiguration;
	LinkedHashMap<String, String> AuftragsStatusBimap;
	String SykaURL;
	boolean processingAufträge;
	public ProgressDialog myProgressDialog;
	Boolean DebugMode;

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
		 * responseAdress needs at least 13 entries in the fixed order AdressNr through eMail
		 * (indices 0 to 12). BonitaetsAmpel is not part of it and is set only through setBonitaet.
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
		 * AdressNr is left out so it cannot be edited. The columns match getEditKeys.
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
		 * Unlike the tab strings, this map also carries BonitaetsAmpel. Insertion order is kept.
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
		
		/**
		 * The columns match getAdressKeys one for one. BonitaetsAmpel is not included.
		 */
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
		 * Land, Mobil, Fax and eMail are not shown. Null fields print as "null".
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
	
	public class MonteurTyp implements Serializable {
		private static final long serialVersionUID = 12347L;
		String PersonalNr;
		String MonteurName;
		
		public MonteurTyp(String personalNr, String monteurName) {
			PersonalNr = personalNr;
			MonteurName = monteurName;
		}

		public String toTabString() {
			return(PersonalNr + "\t" +
					   MonteurName);
		}
		
		public LinkedHashMap<String, String> getLinkedHashMap() {
		  LinkedHashMap<String, String> MonteurenMap = new LinkedHashMap<String, String>();
		  
		  MonteurenMap.put("PersonalNr", PersonalNr);
		  MonteurenMap.put("MonteurName", MonteurName);
		  
		  return MonteurenMap;
		}

		public String getKeys() {
			return("PersonalNr" + "\t" +
			       "MonteurName");
		}
	}
	
	public class TextbausteinTyp implements Serializable {
		private static final long serialVersionUID = 12348L;
		String Kuerzel;
		String Bezeichnung;
		String Text;

		public TextbausteinTyp(String kuerzel, String bezeichnung, String text) {
			Kuerzel = kuerzel;
			Bezeichnung = bezeichnung;
			Text = text;
		}

		public String toTabString() {
			return(Kuerzel + "\t" +
					   Bezeichnung + "\t" +
				       Text);
		}

		public String getKeys() {
			return("Kuerzel" + "\t" +
		  	     "Bezeichnung" + "\t" +
		  	     "Text");
		}
	}
	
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
			// KurzText3 always starts empty and can only be set through UpdateArtikel.
			KurzText3 = "";
			Langtext = langText;
			
			// verkaufspreis must not be null. An empty price becomes "0.00" so that price
			// formatting always gets a number.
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
		
		public String getEditKeys() {
			// Konfiguration must contain "PreiseZeigen". Only the exact string "false" hides the
			// price; any other value shows it. The column list must match toEditTabString.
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
		
		public void setMenge(String menge) {
			// null or empty quantities become "0".
			if (menge == null || menge.equals("")) {
				Menge = "0";
			}
			else {
				Menge = menge;
			}
		}
		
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

		
		public String toEditTabString() {
			// The column order must match getEditKeys for the same PreiseZeigen value.
			if (Konfiguration.get("PreiseZeigen").toString().equals("false")) {
				return((Menge + "\t" +
		  		       ArtikelNr + "\t" +
				       KurzText1 + "\t" +
				       KurzText2 + "\t" +
				       KurzText3));
			}
			else {
				// Commas are shown only in the branch with prices. With PreiseZeigen "false",
				// Menge is shown exactly as stored.
				return((Menge.replace(".",",") + "\t" +
		  		       ArtikelNr + "\t" +
				       KurzText1 + "\t" +
				       KurzText2 + "\t" +
				       KurzText3 + "\t" +
				       MoneyFormat(Verkaufspreis)));
			}
		}
		
		/**
		 * names and values are paired by index, so values needs at least names.length entries.
		 * Unknown names are ignored. Returns this so calls can be chained.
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
					// The price is stored through MoneyFormatDB and shown through MoneyFormat in
					// toEditTabString. Keep the two in step.
					Verkaufspreis = MoneyFormatDB(values.get(i));
				}
				else if (names[i].equals("Menge")) {
					// Decimal commas are stored as points, e.g. "2,5" becomes "2.5".
					// toEditTabString turns them back into commas for display.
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
	
	public class Blupp implements Serializable {
		private static final long serialVersionUID = 111111L;
	  ArrayList<ArtikelTyp> SList;
	}
	
	public class SoapCommunication extends AsyncTask<String,Void,String> {
		
		String SOAPCaller = "";

		@Override
		protected String doInBackground(String... urls) {
			
			String Antwort = "";

			// Each element of urls is a full SOAP request body, not an address. Antwort is
			// overwritten on each pass, so only the last answer is returned, and "" is returned if
			// every send fails.
			for(String url : urls) {
				Log.d("SoapCommunication","SOAPCaller: " + SOAPCaller);

				try {
					if (DebugMode) {
						MyLog("mylog.dat", "MA send SOAPrequest " + SOAPCaller);
					}
					
					// A copy of the request is written to send.soap.xml. If that write fails, it
					// is only logged and the request is still sent.
					WriteFileExtStor(url, "send.soap.xml");
				} catch (IOException e) {
					Log.d("File Writing: ", "Error writing SOAPRequest");
					e.printStackTrace();
				}

				String SoapServerURL;
				// Only getWebserviceOnlineUmstellung goes to the fixed service host and gets a
				// SOAPAction header. Every other caller posts to SykaURL + "iPadAbgleich.asmx", so
				// SykaURL must end with a slash.
				if (SOAPCaller.equals("getWebserviceOnlineUmstellung")) {
					SoapServerURL = "https://service.example/WebService/WebserviceManager.asmx";
				}
				else {
					SoapServerURL = SykaURL + "iPadAbgleich.asmx";
				}
				
				try {
					BasicHttpParams httpParameters = new BasicHttpParams();
					// The connect timeout is 10 s and the read timeout is 50 s, so one failing
					// request can block this task for about a minute.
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
					// Example: "App/1.2 (Maker-Model; Android 9; de-DE; rv:-) Java App/1.2 (REL)".
					// packInfo must be set before any send.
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
					
					// On failure the caller name is cleared, so onPostExecute passes "" instead of
					// "getWebserviceOnlineUmstellung" to processSOAPAnswer.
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
			// The dialog stays open while processingAufträge is true, so it is dismissed only once
			// order processing has finished.
			if (myProgressDialog != null && processingAufträge == false) {
				myProgressDialog.dismiss();
			}
		}	
	}	

	private class AuftragsListeCheckTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// While GetWebServiceUpdate is true this run is skipped entirely. Nothing here retries
			// it later.
			if (GetWebServiceUpdate == true) { 
				Log.d("AuftragsListeCheckTask","wait untill getWebserviceOnlineUmstellung has finished...");
			}
			else {
				Log.d("AuftragsListeCheckTask","it's time");
				if (isNetworkOnline(false)) {
					checkAuftragsListe();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	public class SpinnerActivity extends Activity implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// Status changes are handled only when an order is loaded.
			if (Auftrag.get("AuftragsGUID") != null) {
				// The spinner text is mapped to a status code. Text missing from
				// AuftragsStatusBimap gives null, which never equals the stored status.
				String aktStatus = AuftragsStatusBimap.get(parent.getItemAtPosition(position).toString());
				if (DebugMode) {
				  Log.d("StatusSelect","Compare current: " + Auftrag.get("AuftragsStatus") + " selected: " + aktStatus);
				}
				
				if (!Auftrag.get("AuftragsStatus").equals(aktStatus)) {
					Log.d("StatusSelect","Set Status from: " + Auftrag.get("AuftragsStatus") + " to: " + aktStatus);
					// The order is saved first. The list entry then copies Auftrag's status and
					// the list is persisted, so both views of the status stay in step.
					saveAuftrag(Auftrag.get("AuftragsGUID").toString());
					Log.d("Set Auftragsstatus","AuftragsGUID " + Auftrag.get("AuftragsGUID"));
					Auftraege.get(Auftrag.get("AuftragsGUID")).AuftragsStatus = Auftrag.get("AuftragsStatus").toString();
					saveAuftraegeObjekt();
				}
			}
	  }

		public void onNothingSelected(AdapterView<?> parent) {
			Log.d("StatusSelect",parent.getSelectedItem().toString());
		}
		
	}
}
