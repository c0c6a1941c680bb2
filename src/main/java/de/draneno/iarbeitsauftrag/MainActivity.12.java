package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity {

	PackageInfo packInfo;
	private ArbAufService mBoundService;
	LinkedHashMap<String, String> Konfiguration;
	Boolean ordneArtikel; // wenn gesetzt, ist KurzText1 in der Artikelliste nicht klickbar
	String SykaURL;
	ArrayList<ArtikelTyp> Positionen;
	LinkedHashMap<String, MonteurTyp> Monteure;

	// Instanz um die Anzahl der Aufträge abzufragen.
	private class ServerQuest extends AsyncTask<String, Void, String> {
		String myFileDownloadRequest = "";

		@Override
		protected String doInBackground(String... urls) {
			String answer = "";
			// Each URL overwrites answer, so only the last response is returned. If a request
			// throws, answer keeps the previous value, or "" if it was the first.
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
					// packInfo must be set before the task is executed, because the User-Agent is
					// built from its version name and app label.
					String Version2 = packInfo.versionName;
					String Version3 = packInfo.applicationInfo.loadLabel(getPackageManager()).toString();
					PostMethod.setHeader("User-Agent", Version3 + "/" + Version2 + " (" + manufacturer + "-" + mobile + "; " + "Android " +
							versionrelease + "; " + "de-DE;" + " rv:-)" + " Java " + Version3 + "/" + Version2 + " (" + version + ")");
					PostMethod.setHeader("Accept",
							"text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
					PostMethod.setHeader("Content-Type", "text/xml; charset=utf-8");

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
			TextView T = (TextView) findViewById(R.id.textNeueAuftraege);
			// The order of checks matters. Error text is caught first, then an empty body. Any
			// body longer than 20 characters is shown as "---" before parseInt is reached, so only
			// short bodies get parsed as a count of new orders.
			if (result.contains("Error") || result.contains("Exception")) {
				T.setText("Fehler");
			} else if (result.equals("")) {
				T.setText("?");
			} else if (result.length() > 20) {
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
		String myFileDownloadRequest = "";

		@Override
		protected String doInBackground(String... FileName) {
			String answer = "";

			for (String FNI : FileName) {
				String url=null;
				// "?wsdl=0" is a query on the web service itself, not a template. It is fetched
				// from iPadAbgleich.asmx and stored as iPadAbgleich.wsdl. Every other name is
				// fetched from templates/ and stored under its own name.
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
							// Runs only for the WSDL download. The setting is switched and saved
							// only when it actually changes: to SendeAuftrag2 when the server's
							// WSDL offers it, and back to SendeAuftrag when it no longer does.
							// Konfiguration must already contain "SendeFunktion", or equals() is
							// called on null.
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
					// A failed write is only logged. The downloaded text is still returned, and
					// the loop moves on to the next file.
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

		ArrayList<ArbeitszeitStruct> ZeitListe;

		public ZeitItemAdapter(Context context, int textViewResourceId, ArrayList<ArbeitszeitStruct> _ZeitListe) {
			super(context, textViewResourceId, _ZeitListe);
			this.ZeitListe = _ZeitListe;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.zeitlisteeintrag, null);
			}

			ArbeitszeitStruct ZS = ZeitListe.get(position);

			if (ZS != null) {
				TextView tv_lfdnr = (TextView) v.findViewById(R.id.lfdnr);
				TextView tv_ZeitTyp = (TextView) v.findViewById(R.id.Datum);
				TextView tv_ZeitArt = (TextView) v.findViewById(R.id.ZeitTyp);
				TextView tv_ZeitVon = (TextView) v.findViewById(R.id.ZeitVon);
				TextView tv_ZeitBis = (TextView) v.findViewById(R.id.ZeitBis);
				TextView tv_ZeitMonteur = (TextView) v.findViewById(R.id.ZeitMonteur);
				TextView tv_Dauer = (TextView) v.findViewById(R.id.Dauer);

				// The row number is one-based, so position 0 shows "1".
				tv_lfdnr.setText(String.format("%d", (position + 1)));
				if (tv_ZeitArt != null)
					tv_ZeitArt.setText(ZS.ZeitTyp);
				if (tv_ZeitTyp != null)
					tv_ZeitTyp.setText(DateFromDBDate(ZS.Anfang));
				if (tv_ZeitVon != null)
					tv_ZeitVon.setText(TimeFromDBDate(ZS.Anfang));
				if (tv_ZeitBis != null)
					tv_ZeitBis.setText(TimeFromDBDate(ZS.Ende));
				if (tv_ZeitMonteur != null) {
					// A monteur number missing from Monteure is shown as "MonteurNr <nr>" instead
					// of a name.
					if (Monteure.get(ZS.ZeitMonteurNr) != null) {
						tv_ZeitMonteur.setText(Monteure.get(ZS.ZeitMonteurNr).MonteurName);
					} else tv_ZeitMonteur.setText("MonteurNr " + ZS.ZeitMonteurNr);
				}
				// Shows only the first five characters of Dauer ("01:30:00" -> "01:30"). A
				// non-empty Dauer shorter than five characters throws.
				if (tv_Dauer != null && !ZS.Dauer.equals(""))
					tv_Dauer.setText(ZS.Dauer.substring(0, 5));
			}
			return v;
		}
	}

	public class ArbeitszeitStruct {
		String LfdNr, ZeitTyp, Anfang, Ende, Dauer, FahrStrecke, ZeitMonteurNr;

		public ArbeitszeitStruct(String LfdNr, String ZeitTyp, String Anfang, String Ende, String Dauer, String FahrStrecke, String ZeitMonteurNr) {
			this.LfdNr = LfdNr;
			this.ZeitTyp = ZeitTyp;
			this.Anfang = Anfang;
			this.Ende = Ende;
			// All arguments must be non-null. An empty Dauer is computed from Anfang and Ende, a
			// decimal comma in FahrStrecke becomes a dot ("12,5" -> "12.5"), and an empty monteur
			// number becomes "0".
			if (Dauer.equals(""))
				this.Dauer = DauerFromDBStrings(Anfang, Ende);
			else this.Dauer = Dauer;
			this.FahrStrecke = FahrStrecke.replace(",", ".");
			if (ZeitMonteurNr.equals(""))
				this.ZeitMonteurNr = "0";
			else this.ZeitMonteurNr = ZeitMonteurNr;
		}

		/**
		 * The key list and toEditTabString() must keep the same fields in the same order. Only
		 * "Anfahrt" carries FahrStrecke, which gives 7 fields instead of 6.
		 */
		public String getEditKeys() {
			if (ZeitTyp.equals("Anfahrt"))
				return "ZeitTyp\tDatum\tAnfang\tEnde\tDauer\tFahrStrecke\tZeitMonteurNr";
			else return "ZeitTyp\tDatum\tAnfang\tEnde\tDauer\tZeitMonteurNr";
		}

		public String toEditTabString() {
			// Anfang must be at least 10 characters long, or substring throws.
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

		final int INVALID_ID = -1;
		ArrayList<ArtikelTyp> Positionen;
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public ArtikelItemAdapter(Context context, int textViewResourceId, ArrayList<ArtikelTyp> _Positionen) {
			super(context, textViewResourceId, _Positionen);
			this.Positionen = _Positionen;
		}

		/**
		 * Must be called again whenever Positionen changes. Otherwise getItemId works from stale
		 * indexes. If an ArtikelNr appears twice, the later index wins.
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
			ArtikelTyp AL = Positionen.get(position);
			if (AL != null) {
				ImageButton ib_plus = (ImageButton) v.findViewById(R.id.plus_btn);
				// The row position is stored as the tag so that click handlers on the plus, minus
				// and text views can find their article.
				ib_plus.setTag(position);
				ImageButton ib_minus = (ImageButton) v.findViewById(R.id.minus_btn);
				ib_minus.setTag(position);
				TextView tv_AM = (TextView) v.findViewById(R.id.Menge);
				TextView tv_AB = (TextView) v.findViewById(R.id.KurzText1);
				tv_AB.setTag(position);
				// ordneArtikel must be set before rows are drawn. Unboxing a null Boolean throws.
				if (ordneArtikel)   // bei gesetztem ordneArtikel die KurzText1 nicht klickbar machen
					tv_AB.setClickable(false);
				else tv_AB.setClickable(true);
				TextView tv_AP = (TextView) v.findViewById(R.id.Verkaufspreis);
				TextView tv_AN = (TextView) v.findViewById(R.id.Artikelnummer);
				String ArtikelBeschreibung = AL.KurzText1 + " " + AL.KurzText2 + " " + AL.KurzText3;
				if (tv_AB != null)
					tv_AB.setText(ArtikelBeschreibung.trim());
				if (tv_AP != null) {
					// Konfiguration must contain "PreiseZeigen". Prices are shown only for the
					// exact string "true".
					if (Konfiguration.get("PreiseZeigen").equals("true"))
						tv_AP.setText(MoneyFormat(AL.Verkaufspreis));
					else tv_AP.setText("");
				}
				if (tv_AN != null)
					tv_AN.setText(AL.ArtikelNr);
				// The quantity is shown with a decimal comma ("2.5" -> "2,5").
				tv_AM.setText(AL.Menge.replace(".", ","));
			}
			return v;
		}

		@Override
		public long getItemId(int position) {
			// Positions not covered by mIdMap return -1. This is why hasStableIds() depends on
			// initHashMap() having run.
			if (position < 0 || position >= mIdMap.size()) {
				return INVALID_ID;
			}
			ArtikelTyp item = getItem(position);
			try {
				return mIdMap.get(item.ArtikelNr) != null ? mIdMap.get(item.ArtikelNr) : INVALID_ID;
			} catch (Exception ee) {
				Log.d("ArtikelItemAdapter", "get mIdMap: " + mIdMap + ".get(item.ArtikelNr: " + item.ArtikelNr + ") Error:" + ee.getMessage());
				return -1;
			}
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
// ----------------------------------

	public class AuftragsListeEintrag implements Serializable {

		private static final long serialVersionUID = 1L;

		String AuftragsGUID, VorgangsNr, Bezeichnung, Suchname, Strasse, Ort, Telefon, Mobil, geplanterTermin, AuftragsStatus, LetzteAenderung,
				AnlageDatum, AuftragsQuelle, xmlGUID, Anlagenbezeichnung;

		/**
		 * Items needs at least 14 entries. Index 14 (Anlagenbezeichnung) is optional and defaults
		 * to "".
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
		 * Fields are written in the same order the constructor reads them, and always as 15
		 * fields. Splitting this string on tabs gives an array the constructor accepts.
		 */
		public String toTabString() {
			return AuftragsGUID + "\t" + AnlageDatum + "\t" + VorgangsNr + "\t" + Bezeichnung + "\t" + LetzteAenderung + "\t" + geplanterTermin +
					"\t" + AuftragsStatus + "\t" + AuftragsQuelle + "\t" + Suchname + "\t" + Strasse + "\t" + Ort + "\t" + Telefon + "\t" +
					Mobil + "\t" + xmlGUID + "\t" + Anlagenbezeichnung;
		}
	}

	public class AttachmentTyp implements Serializable {
		private static final long serialVersionUID = 12347L;
		String Dateiname, Datei, AttachmentArt, Bezeichnung, Status, AttachmentGUID, eMail, Datum, AuftragsGUID;
		// nur bei UGLInfo
		String Kundennummer, Lieferantennummer, Anfrageart, AnfrageNr, Kundenauftragstext, Vorgangsnummer, Lieferdatum, Waehrungskennzeichen,
				Sachbearbeiter, Vorgangsdatum;

		public String toXML() {
			String UGLInfoXML = "";
			// The UGLInfo block is added only for AttachmentArt "UGL". The other fields are always
			// written. AttachmentArt must be non-null.
			if (AttachmentArt.equals("UGL")) {
				UGLInfoXML = " <UGLInfo>\n" + "  <Kundennummer>" + Kundennummer + "</Kundennummer>\n" + "  <Lieferantennummer>" +
						Lieferantennummer + "</Lieferantennummer>\n" + "  <Anfrageart>" + Anfrageart + "</Anfrageart>\n" + "  <AnfrageNr>" +
						AnfrageNr + "</AnfrageNr>\n" + "  <Kundenauftragstext>" + Kundenauftragstext + "</Kundenauftragstext>\n" +
						"  <Vorgangsnummer>" + Vorgangsnummer + "</Vorgangsnummer>\n" + "  <Lieferdatum>" + Lieferdatum + "</Lieferdatum>\n" +
						"  <Waehrungskennzeichen>" + Waehrungskennzeichen + "</Waehrungskennzeichen>\n" + "  <Sachbearbeiter>" + Sachbearbeiter +
						"</Sachbearbeiter>\n" + "  <Vorgangsdatum>" + Vorgangsdatum + "</Vorgangsdatum>\n" + " </UGLInfo>\n";
			}
			return "<AttachmentItem>\n" + " <Dateiname>" + Dateiname + "</Dateiname>\n" + " <AttachmentArt>" + AttachmentArt + "</AttachmentArt>\n" +
					" <Bezeichnung>" + Bezeichnung + "</Bezeichnung>\n" + " <Status>" + Status + "</Status>\n" + " <AttachmentGUID>" +
					AttachmentGUID + "</AttachmentGUID>\n" + " <AuftragsGUID>" + AuftragsGUID + "</AuftragsGUID>\n" + " <Datum>" + Datum +
					"</Datum>\n" + " <eMail>" + eMail + "</eMail>\n" + UGLInfoXML + "</AttachmentItem>\n";
		}
	}
}
