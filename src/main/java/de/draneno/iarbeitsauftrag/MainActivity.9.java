package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity {
	NodeList MesswerteNL;
	MonteurTyp aktMonteur;
	DisplayMetrics metrics;
	Boolean needSaveA;
	LinkedHashMap<String,Object> Auftrag;
	LinkedHashMap<String,MonteurTyp> Monteure;
	LinkedHashMap<String,String> Konfiguration;
	LinkedHashMap<String,String> AuftragsStatusBimap;
	LinkedHashMap<String,String> BezeichnungenPDF;
	ArrayList<String> Messwerte;
	ArrayList<String> MesswerteSpalten;
	ArrayList<String> MesswerteSpaltenTyp;
	Boolean DebugMode;
	ArrayList<ArbeitszeitStruct> ZeitenListe;
	ArrayList<ArtikelTyp> Positionen;

	/**
	 * Builds the XML, HTML and bon text of the order from the templates and the form fields,
	 * writes them to external storage, and renders the PDF only when SendPDF is true or for the
	 * one order number tested below. Auftrag must hold an "AuftragsStatus" entry, and
	 * Konfiguration must hold every key read here, or the equals calls throw.
	 */
	public void saveAuftrag(String nr,Boolean SendPDF) {

		// Closed orders are never rewritten. This checks the stored status before the spinner
		// value is copied in, so switching the spinner to a closed status still saves once.
		if (Auftrag.get("AuftragsStatus").equals("erledigt")||Auftrag.get("AuftragsStatus").equals("Postausgang")) {
			return;
		}
		Log.i("saveAuftrag","saveAuftrag");
		Context applicationContext = getApplicationContext();
		LinkedHashMap<String,String> PDFTexte = new LinkedHashMap<String,String>();
		JCPFunctions jcp = new JCPFunctions();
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
		// Stored as the strings "true"/"false" because Auftrag values are otherwise only String or
		// AdressTyp, and the loop below handles only those two.
		if (eMailSenden.isChecked()) Auftrag.put("eMailSenden", "true");
		else Auftrag.put("eMailSenden", "false");
		EditText editEmailKunde = (EditText) findViewById(R.id.editEmailKunde);
		Spinner spinnerAuftragsStatus = (Spinner) findViewById(R.id.spinnerAuftragsStatus);
		TextView textMonteur = (TextView) findViewById(R.id.textMonteur);
		if (spinnerAuftragsStatus.getSelectedItem()!=null) {
			Auftrag.put("AuftragsStatus", AuftragsStatusBimap.get(spinnerAuftragsStatus.getSelectedItem().toString()));
		}
		editEmailKunde.setText(editEmailKunde.getText().toString().trim());
		String eMailAdresse = editEmailKunde.getText().toString();
		String htmlMesswerte = "";
		// An invalid address only raises a warning; saving carries on and the address is still
		// written into AdrBaustelle below.
		if (!eMailAdresse.equals(""))
			if (!isValidEmail(editEmailKunde.getText().toString().trim())) {
				WarnMessage("Bitte überprüfen Sie die Emailadresse!");
			}
		Auftrag.put("ausgefuehrteArbeiten", textDone.getText().toString());
		Auftrag.put("durchzufuehrendeArbeiten", textTodo.getText().toString());
		Auftrag.put("Monteur", textMonteur.getText().toString());

		// Empty string values are skipped, so their placeholders stay in the templates. Only the
		// bon text has leftover placeholders stripped later.
		for (Map.Entry<String, Object> pair : Auftrag.entrySet()) {

			if (pair.getValue() instanceof String) {
				if (pair.getValue().equals("")) continue;
				if (ckbt(0)) Log.d("saveAuftrag", "Adding:<" + pair.getKey() + ">" + pair.getValue());
				String nw = "";
				// XML receives the raw stored value, while HTML, bon and PDF receive the
				// human-readable form of the two date fields.
				if (pair.getKey().equals("geplanterTermin")) nw = DateTimeToHuman((String) pair.getValue());
				else if (pair.getKey().equals("ErfassungsDatum")) nw = DateFromDBDate((String) pair.getValue());
				else nw = (String) pair.getValue();
				// The Monteur element is filled from aktMonteur's fields, not from the label text.
				// aktMonteur must be set whenever the label is non-empty.
				if (pair.getKey().equals("Monteur")) {
					LinkedHashMap<String, String> LinkMap = aktMonteur.getLinkedHashMap();
					for (Map.Entry<String, String> pair1 : LinkMap.entrySet()) {
						// Each value is inserted right after its opening tag, so the template must
						// carry an open/close pair for every field.
						monteurXMLTemplate = monteurXMLTemplate.replace("<" + pair1.getKey() + ">", "<" + pair1.getKey() + ">" + encXML(pair1.getValue()));
					}
					auftragXMLTemplate = auftragXMLTemplate.replace("<Monteur />", "<Monteur>" + monteurXMLTemplate + "</Monteur>");
				} else {
					auftragXMLTemplate = replaceInTemplate(auftragXMLTemplate, pair.getKey(),(String) pair.getValue(),true);
				}
				htmlAuftrag = replaceInTemplate(htmlAuftrag,pair.getKey(),nw,false);
				bonTxtTemplate= replaceInTemplate(bonTxtTemplate,pair.getKey(),nw,false);
				if (BezeichnungenPDF.get(pair.getKey()) != null) PDFTexte.put(pair.getKey(), BezeichnungenPDF.get(pair.getKey()) + ": " + nw);
				else PDFTexte.put(pair.getKey(), pair.getKey() + ": " + nw);

			} else if (pair.getValue() instanceof AdressTyp) {
				if (pair.getKey().equals("AdrBaustelle")) {
					AdressTyp tmpAdress = (AdressTyp) pair.getValue();
					// tmpAdress is the same object held in Auftrag, so the edited e-mail also
					// changes the stored order.
					if (!editEmailKunde.getText().toString().equals("")) tmpAdress.eMail = editEmailKunde.getText().toString();
					LinkedHashMap<String, String> LinkMap = tmpAdress.getLinkedHashMap();
					String txtAddr = adresseXMLTemplate;
					String txtAdrBaustelle = "<Name1>\n<Strasse>\n<PLZ> <Ort>\nTel: <Telefonnummer> <Email>";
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

					PDFTexte.put(pair.getKey(), stripHTML(htmlAdress));

				} else if (pair.getKey().equals("AdrRechnung")) {

					LinkedHashMap<String, String> LinkMap = ((AdressTyp) pair.getValue()).getLinkedHashMap();
					String txtAddr = adresseXMLTemplate;
					String htmlAdress = adresseHTMLTemplate;
					String txtAdrRechnung = "<Name1>\n<Strasse>\n<PLZ> <Ort>\nTel: <Telefonnummer> <Email>";

					for (Map.Entry<String, String> pair1 : LinkMap.entrySet()) {
						txtAddr = txtAddr.replace("<" + pair1.getKey() + ">", "<" + pair1.getKey() + ">" + encXML(pair1.getValue()));
						htmlAdress = replaceInTemplate(htmlAdress,pair1.getKey(),pair1.getValue(),false);
						txtAdrRechnung = replaceInTemplate(txtAdrRechnung,pair1.getKey(),pair1.getValue(),false);
					}
					htmlAdress = htmlAdress.replace("<AdressName>", "Rechnungsadresse:");
					txtAdrRechnung = txtAdrRechnung.replace("<AdressName>", "Rechnungsadresse:");
					auftragXMLTemplate = auftragXMLTemplate.replace("<AdrRechnung />", "<AdrRechnung>" + txtAddr + "</AdrRechnung>");
					// The XML always carries the invoice address. HTML, bon and PDF show it only
					// when configured.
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

		// The company block comes from Konfiguration, not from the order. This local reuses the
		// customer-address name but holds the company address.
		String[] Firmendaten = {"AdressNr", "Name1", "Strasse", "PLZ", "Ort", "Telefonnummer", "eMail"};
		String txtAdrBaustelle = "<Name1>\n<Strasse>\n<PLZ> <Ort>\nTel: <Telefonnummer>\n<Email>";
		for (int i = 0; i < Firmendaten.length; i++) {
			firmenAdresseHTMLTemplate = replaceInTemplate(firmenAdresseHTMLTemplate,Firmendaten[i],Konfiguration.get(Firmendaten[i]),false);
			txtAdrBaustelle = replaceInTemplate(txtAdrBaustelle,Firmendaten[i],Konfiguration.get(Firmendaten[i]),false);
		}
		htmlAuftrag = htmlAuftrag.replace("<Firmenbezeichnung1>", firmenAdresseHTMLTemplate);
		bonTxtTemplate = bonTxtTemplate.replace("<Firmenbezeichnung1>", txtAdrBaustelle);
		PDFTexte.put("Firmenbezeichnung1", stripHTML(firmenAdresseHTMLTemplate));

		// The line count decides whether the work texts push the page layout down. Only lines
		// beyond 8 add to faktor; 12 lines give faktor 4.
		int pdfZeilen = (metrics.widthPixels / 2);
		String drucktext = "Auszuführende Arbeiten: " + Auftrag.get("durchzufuehrendeArbeiten").toString() + "\n\nAusgeführte Arbeiten: " + Auftrag.get("ausgefuehrteArbeiten").toString();
		int AnzahlTextZeilen = calcNumTextLines(drucktext, pdfZeilen);
		int faktor = 0;
		if (AnzahlTextZeilen > 8) faktor = AnzahlTextZeilen - 8;

		String xmlZeiten = "", xmlPositionen = "";
		String bonTxtZeiten = "", htmlZeiten = "";
		String bonTxtPositionen = "", htmlPositionen = "";
		// Rough count of HTML lines already used on the first page. Each shown time row and each
		// position adds one.
		int Zaehler = 18;
		for (int i = 0; i < ZeitenListe.size(); i++) {
			ArbeitszeitStruct ZeitReferenz = ZeitenListe.get(i);

			if (ShowZeiten.isChecked()) {
				Zaehler = Zaehler + 1;
			}
			// The XML gets every time entry whether or not times are shown.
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
			// Dauer must have at least 5 characters. "01:30:00" is shown as "01:30".
			HtmlHelperZeit = HtmlHelperZeit.replace("<Dauer>", ZeitReferenz.Dauer.substring(0, 5));
			HtmlHelperZeit = HtmlHelperZeit.replace("<FahrStrecke>", ZeitReferenz.FahrStrecke.replace(".", ","));

			String TxtHelperZeit = "<ZeitTyp> <Anfang> <Ende> <Dauer> <FahrStrecke> <ZeitMonteurNr>\n".replace("<LfdNr>", ZeitReferenz.LfdNr);
			TxtHelperZeit = TxtHelperZeit.replace("<ZeitTyp>", ZeitReferenz.ZeitTyp);
			TxtHelperZeit = TxtHelperZeit.replace("<Anfang>", DateTimeToHuman(ZeitReferenz.Anfang));
			TxtHelperZeit = TxtHelperZeit.replace("<Ende>", DateTimeToHuman(ZeitReferenz.Ende));
			TxtHelperZeit = TxtHelperZeit.replace("<Dauer>", ZeitReferenz.Dauer.substring(0, 5));
			TxtHelperZeit = TxtHelperZeit.replace("<FahrStrecke>", ZeitReferenz.FahrStrecke.replace(".", ","));

			String monName = "";
			if (Monteure.get(ZeitReferenz.ZeitMonteurNr) != null) monName = Monteure.get(ZeitReferenz.ZeitMonteurNr).MonteurName;
			else monName = "Monteur " + ZeitReferenz.ZeitMonteurNr;

			HtmlHelperZeit = HtmlHelperZeit.replace("<ZeitMonteurNr>",monName );
			TxtHelperZeit = TxtHelperZeit.replace("<ZeitMonteurNr>",monName);
			htmlZeiten += HtmlHelperZeit;
			bonTxtZeiten += TxtHelperZeit;

			// Keys run Zeit1..Zeitn without gaps; the PDF loop stops at the first missing number.
			PDFTexte.put("Zeit" + String.valueOf(i+1), stripHTML(HtmlHelperZeit));
		}
		for (int i = 0; i < Positionen.size(); i++) {
			ArtikelTyp Helper = (Positionen.get(i));
			Zaehler += 1;
			// A position with a second short text takes two lines.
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
			// XML keeps a decimal point, while display text uses a decimal comma.
			xmlPos = xmlPos.replace("<Menge>", "<Menge>" + Helper.Menge.replace(",","."));
			xmlPos = xmlPos.replace("<laufendeNr>", "<laufendeNr>" + (i+1));
			xmlPos = xmlPos.replace("<ReferenzNr>", "<ReferenzNr>" + (i+1));
			xmlPositionen += xmlPos;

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

			// Once more than 60 lines are counted, the table is closed, a spacer and a fresh
			// header row are inserted, and counting restarts at 0 for the new page.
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

			// Only the PDF copy loses the article-number cell, so its cell count matches the
			// header without ArtNr chosen below.
			if (!Konfiguration.get("ArtikelNummerDrucken").equals("true"))
				HTMLPos = HTMLPos.replace("<td><ArtikelNr></td>", "");
			PDFTexte.put("Position" + (i+1), stripHTML(HTMLPos));
		}

		ArrayList<String> Daten = new ArrayList<String>();
		if (Konfiguration.get("MesswerteAufPDF").equals("true")) {
			HashMap<String,String> Test = new HashMap<String, String>();
			HashMap<String,ArrayList<String>> Test2 = new HashMap<String, ArrayList<String>>();
			if (Messwerte.size()>0) {
				XMLParser parser = new XMLParser();
				Element xroot = (Element) MesswerteNL.item(0);
				String ArrayEntry="", msKey="";
				int spalte = 0;
				for (int i = 0; i < Messwerte.size(); i++) {
					if (spalte == 0) {
						// The header row gets key "00000000" so it sorts before every date.
						if (Messwerte.get(i).equals("Datum")) msKey="00000000";
						else {
							String DateMesswert = Messwerte.get(i);
							String[] SingleDates = DateMesswert.split("\\.");
							// Expects day.month.year split by dots, reordered to yearmonthday so
							// string order is date order. Fewer than three parts throws.
							msKey=SingleDates[2]+SingleDates[1]+SingleDates[0];
						}
						ArrayEntry = "<tr>";
					}
					// At most 15 columns are kept, matching the 15 widths used for the PDF table.
					if (spalte < 15) {
						String Soll = Messwerte.get(i);
						// die erste Zeile enthält die Spaltenüberschriften
						if (i < MesswerteSpalten.size()) Daten.add(Soll);
						else {
							if (spalte==1) {
								// Column 1 holds a 1-based fuel index into the Brennstoffe
								// elements. A value of 0 gives an empty cell, and a non-numeric
								// value throws.
								int aktKraftstoffI = Integer.parseInt(Soll)-1;
								Log.d("genPDF","Lookup Brennstoff: "+Soll+" index: "+aktKraftstoffI);
								Daten.add(aktKraftstoffI>-1?parser.getValue((Element) xroot.getElementsByTagName("Brennstoffe").item(aktKraftstoffI),"Bezeichnung"):"");
							} else {

								if (MesswerteSpaltenTyp.get(spalte).equals("REAL"))
									Daten.add(formatREAL(Soll));
								else
									Daten.add(Soll);
							}
						}
						ArrayEntry += "<td" + (isNumeric(Daten.get(Daten.size() - 1)) ? " style=\"text-align:right;\"" : "") + ">" + Daten.get(Daten.size() - 1) + "</td>";
					}
					spalte++;
					if (spalte == MesswerteSpalten.size()) {
						ArrayEntry += "</tr>\n";
						// Appending the index keeps several rows from the same date apart instead
						// of overwriting each other.
						Test.put(msKey + "_" + i, ArrayEntry);
						Test2.put(msKey + "_" + i, Daten);
						Daten = new ArrayList<String>();
						spalte = 0;
					}
				}
				ArrayList<String> AList = new ArrayList<String>(Test.keySet());
				Collections.sort(AList);
				int wieich = 0;
				Daten = new ArrayList<String>();
				String temp = "Messwerte:<br><table "+"class=\"smfnt\""+">";
				// Kopfzeile und die letzten drei Messungen
				for (String WieIch : AList) {
					// Keeps the header plus the last three rows. With 6 keys, positions 0, 3, 4
					// and 5 pass. Daten is rebuilt from these rows for the PDF.
					if ((wieich == 0) || (wieich > Test.size() - 4)) {
						temp += Test.get(WieIch);
						Daten.addAll(Test2.get((WieIch)));
					}
					wieich++;
				}
				htmlMesswerte = temp + "</table>";
			}
		}
		// Pads before the signature so it lands at the page bottom. With Zaehler 55 the spacer is
		// (60-55)*14+80 = 150 px.
		if ((faktor + Zaehler)>50) {
			htmlAuftrag = htmlAuftrag.replace("<br>Unterschrift",
					"<div style=\"height:" + ((60 - Zaehler) * 14 + 80) + "px;\"></div><br>Unterschrift");
		}
		String xmlFileContent = auftragXMLTemplate.replace("<Zeiten />", xmlZeiten);
		xmlFileContent = xmlFileContent.replace("<Positionen />", xmlPositionen);

		if (ShowZeiten.isChecked()) htmlAuftrag = htmlAuftrag.replace("<Zeiten />", htmlZeiten);
		htmlAuftrag = htmlAuftrag.replace("<Positionen />",htmlPositionen);

		// When there are no readings, the Messwerte placeholder stays in the HTML.
		if (Messwerte.size()>0) htmlAuftrag = htmlAuftrag.replace("<Messwerte />",htmlMesswerte);
		htmlAuftrag = htmlAuftrag.replace("<Zusatztext />",Konfiguration.get("Zusatztext"));
		if (ShowZeiten.isChecked()) bonTxtTemplate = bonTxtTemplate.replace("<Zeiten />", bonTxtZeiten);
		bonTxtTemplate = bonTxtTemplate.replace("<Positionen />",bonTxtPositionen);

		String[] accu = {"<AdrBaustelle />","<AdrRechnung />","<Anfang>","<ArbeitsAuftragsNr>",
				"<ArtikelNr>","<AuftragsStatus>","<ausgefuehrteArbeiten>","<Dauer>",
				"<durchzufuehrendeArbeiten>","<Email>","<Ende>","<ErfassungsDatum>","<erteiltDurch>",
				"<FahrStrecke>","<Firmenbezeichnung1>","<Freitext>","<geplanterTermin>",
				"<KurzText1>","<KurzText2>","<laufendeNr>","<Menge>","<Monteur />",
				"<MonteurName>","<Name1>","<Ort>","<PersonalNr>","<PLZ>","<Positionen />",
				"<Sachbearbeiter>","<Signatur />","<Strasse>","<Telefonnummer>","<Unterzeichner />",
				"<Verkaufspreis>","<VorgangsNr>","<Zeiten />","<ZeitMonteurNr>","<ZeitTyp>"};

		// Strips every placeholder still left, so fields skipped as empty do not print as tags on
		// the bon.
		for (int i = 0; i < accu.length; i++) {
			bonTxtTemplate = bonTxtTemplate.replace(accu[i],"");
		}
		File HotX = new File(getExternalFilesDir(null),nr+".xml");
		// The plain XML file is written only on the first save. The S_ copy is overwritten every
		// time.
		if (!HotX.exists()) {
			try {
				WriteFileExtStor(xmlFileContent, nr + ".xml");
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e("saveAuftrag", "Auftrag XML konnte nicht gespeichert werden");
			}
		}

		try {
			WriteFileExtStor(xmlFileContent, "S_"+nr + ".xml");
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e("saveAuftrag", "Auftrag XML konnte nicht gespeichert werden");
		}
		try {
			WriteFileExtStor(htmlAuftrag, "H_" + nr + ".html");
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e("saveAuftrag", "Auftrag HTML konnte nicht gespeichert werden");
		}
		try {
			WriteFileExtStor(bonTxtTemplate, "B_" + nr + ".bon");
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e("saveAuftrag", "Auftrag BON konnte nicht gespeichert werden");
		}
		// Write errors are only logged, so the order counts as saved even if a file failed.
		needSaveA = false;

		// For this one order number the PDF is generated even when SendPDF is false.
		if ((!SendPDF)&&(!nr.equals("ee1e19ae-7b0c-4ebf-aa23-e32941d84023"))) {
			return;

		}
		if (DebugMode) MyLog("mylog.dat", "genpdf");

		float pdfY = 0;
		// Missing keys become empty strings so that "null" never appears in the concatenated PDF
		// cells.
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

		String auftragsVollName = nr, WoS = PDFTexte.get("VorgangsNr");
		PDFGenerator pdfGen = new PDFGenerator();

		pdfGen.initPDF(applicationContext,auftragsVollName,WoS);

		pdfGen.drawTextToPDF("Arbeitsauftrag", "center");
		String[] AdressenSpalten = new String[3];
		AdressenSpalten[0] = PDFTexte.get("AdrBaustelle");
		AdressenSpalten[1] = PDFTexte.get("AdrRechnung");
		AdressenSpalten[2] = PDFTexte.get("Firmenbezeichnung1");
		int[] AdressenBreiten = {200, 200,200};
		String ha="Adressen";
		pdfGen.drawTableRowToPDF(null,AdressenSpalten,AdressenBreiten,ha);

		pdfGen.drawTextToPDF(" ", "");
		String[] KopfdatenSpalten = new String[3];
		KopfdatenSpalten[0] = PDFTexte.get("Monteur")+ "\n" + PDFTexte.get("VorgangsNr") ;
		KopfdatenSpalten[1] = PDFTexte.get("ArbeitsAuftragsNr") + "\n" + PDFTexte.get("Sachbearbeiter") + "\n" + PDFTexte.get("AuftragsStatus") ;
		KopfdatenSpalten[2] = PDFTexte.get("geplanterTermin") + "\n" + PDFTexte.get("erteiltDurch") + "\n" + PDFTexte.get("ErfassungsDatum");
		int[] KopfdatenBreiten = {133, 133, 133};
		pdfGen.drawTableRowToPDF(null,KopfdatenSpalten,KopfdatenBreiten,"Kopfdaten");

		int[] ArbeitsBreiten = {600};
		String[] ArbeitsSpalten = new String[1];
		ArbeitsSpalten[0] = PDFTexte.get("durchzufuehrendeArbeiten");
		pdfGen.drawTableRowToPDF(null,ArbeitsSpalten,ArbeitsBreiten,"TODO");
		ArbeitsSpalten = new String[1];
		ArbeitsSpalten[0] = PDFTexte.get("ausgefuehrteArbeiten");
		pdfGen.drawTableRowToPDF(null,ArbeitsSpalten,ArbeitsBreiten,"TODO");

		if (ShowZeiten.isChecked()) {
			pdfY = pdfGen.drawTextToPDF("Zeiten:\n", "");
			Log.d("saveAuftrag", "pdfY:"+pdfY);
			ArrayList<String> templ = new ArrayList<String>();
			PDFTexte.put("Zeit0","Bezeichnung\tvon\tbis\tZeit\tkm\tMonteur" );
			// Zeit0 is the header row. Each row is split on tabs into cells, so every row needs as
			// many tab fields as there are widths.
			for (int i = 0;PDFTexte.get("Zeit" + i)!=null; i++) {
				String[] stuff = PDFTexte.get("Zeit"+i).toString().split("\t");
				for (final String s : stuff) templ.add(s.trim());
			}
			String[] Monteur = templ.toArray(new String[templ.size()]);
			String ha2 = "Zeiten";
			int[] ZeitSpalten = new int[] {70,120,120,40,40,150};
			pdfY = pdfGen.drawTableRowToPDF(null,Monteur,ZeitSpalten,ha2);
			Log.d("saveAuftrag", "pdfY:"+pdfY);
		}

		pdfY = pdfGen.drawTextToPDF("Positionen:\n", "");
		ArrayList<String> templ = new ArrayList<String>();
		int[] PositionSpalten;
		// The header and widths must agree with the cell counts of the Position entries built
		// above: five, four or three columns.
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
		for (int i = 0; PDFTexte.get("Position" + i) != null; i++) {
			String[] stuff = PDFTexte.get("Position"+i).toString().split("\t");
			for (final String s : stuff) templ.add(s.trim());
		}
		String[] Position = templ.toArray(new String[templ.size()]);
		String ha3 = "Positionen";
		pdfY = pdfGen.drawTableRowToPDF(null,Position,PositionSpalten,ha3);

		if (Konfiguration.get("MesswerteAufPDF").equals("true") && Messwerte.size()>0) {
			pdfGen.drawTextToPDF("Messwerte", "");
			// Fifteen widths, one per kept reading column.
			int[] MesswerteBreiten = new int[]{48,48,33,30,30,30,34,30,30,50,54,45,40,40,40};
			pdfGen.drawTableRowToPDF(null, Daten.toArray(new String[Daten.size()]), MesswerteBreiten, "Messwerte");
		}
		pdfY = pdfGen.drawTextToPDF(Konfiguration.get("Zusatztext"), "");
		// When the position returned is below 164, the signature text starts on a new page.
		if (pdfY<164) pdfGen.addnewPage();
		pdfGen.drawTextToPDF("Unterschrift Kunde: " + Auftrag.get("Unterzeichner"), "");
		String tmp="";
		if (Konfiguration.get("DatumZeitstempelAufPDF").equals("true")) {
			tmp = "Datum, Uhrzeit: " + (new SimpleDateFormat("dd.MM.yyyy, HH:mm").format(new Date()));
			pdfGen.drawTextToPDF(tmp, "");
		}
		if (DebugMode) MyLog("mylog.dat", "addSignatur");
		pdfGen.addSignatur();
		// Closing the document completes the PDF; nothing may be drawn after this.
		pdfGen.document.close();
		Log.d("saveAuftrag", "PDF ready");

		return;
	}

}
