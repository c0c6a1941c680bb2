package de.draneno.iarbeitsauftrag;

import android.app.Activity;
import android.text.format.DateFormat;
import android.text.method.KeyListener;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MainActivity extends Activity {

    LinkedHashMap<String, Object> Auftrag;// enthält Kopfdaten des aktuellen Auftrags
    LinkedHashMap<String, AuftragsListeEintrag> Auftraege;// enthält Kopfdaten aller Aufträge
    LinkedHashMap<String, String> Konfiguration;
    LinkedHashMap<String, String> AuftragsStatusBimap;
    NodeList AusstattungNL;
    NodeList MesswerteNL;
    Document AusstattungDoc; // Document Auftrag_xml und AU_xml wenn vorhanden
    Document MesswerteDoc;  // Document Auftrag_xml und MW_xml wenn vorhanden
    ArrayList<String> Ausstattung;
    ArrayList<String> AusstattungSpalten;
    ArrayList<String> Messwerte;
    ArrayList<String> MesswerteSpalten;
    ArrayList<String> MesswerteSpaltenTyp;
    ArrayList<ArtikelTyp> Positionen;
    ArrayList<ArbeitszeitStruct> ZeitenListe;
    ArrayAdapter<ArbeitszeitStruct> adapterZeiten;
    ArrayAdapter<ArtikelTyp> adapter;
    Boolean needSaveAU;
    Boolean needSaveMW;
    boolean isMobileAuftrag;
    private KeyListener listener;

    public void ladeAuftragmitGUID(String AuftragsGUID) {
        Log.d("Lade Auftrag mit GUID", AuftragsGUID);
        JCPFunctions PD = new JCPFunctions();
        Boolean neuerAuftrag = false;
        String xml = null;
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
            String NewGUID = stringWithUUID();
            // from here on the new order is addressed by its generated GUID
            AuftragsGUID = NewGUID;
            String lfdNr = Konfiguration.get("lfdNrManAuftrag");
            String GeraeteID = Konfiguration.get("GeraeteID");
            // Each padded part keeps exactly its last two (or three) characters, so GeraeteID "7"
            // and lfdNr "42" give "M-07-042", and longer values are cut to their tail.
            String mobilFA = "M-" + ("00" + GeraeteID).substring(GeraeteID.length()) + "-" + ("000" + lfdNr).substring(lfdNr.length());
            final String[] neuDaten = new String[]{
                    NewGUID, humanDateTime, mobilFA, "Bezeichnung", geplanterTermin, ErfassungsDatum, "neu", "android", "Suchname", "Strasse", "Ort", "", "", "xmlGUID"};
            AuftragsListeEintrag neuerEintrag = new AuftragsListeEintrag(neuDaten);

            Auftraege.put(NewGUID, neuerEintrag);
            Auftrag.put("AuftragsGUID", NewGUID);
            Auftrag.put("geplanterTermin", geplanterTermin);
            Auftrag.put("ErfassungsDatum", ErfassungsDatum);
            Auftrag.put("mobilAngelegt", "true");
            saveAuftraegeObjekt();
            // The counter is raised only after the list holding the new number is saved, so the
            // next manual order gets the next number; a non-numeric value throws here.
            int fzk = Integer.parseInt(Konfiguration.get("lfdNrManAuftrag"));
            fzk++;
            Konfiguration.put("lfdNrManAuftrag", String.valueOf(fzk));
            saveKonfiguration();
            neuerAuftrag = true;
        } else {
            // A backup copy marks the order as finished; it is deleted and nothing is shown.
            String FilePath = getExternalFilesDir(null) + "/backup/F_" + AuftragsGUID + ".xml";
            File file = new File(FilePath);
            if (file.exists()) {
                WarnMessage("Abgeschlossener Auftrag wird entfernt");
                deleteAuftrag(AuftragsGUID);
                return;
            }
            FilePath = getExternalFilesDir(null) + "/S_" + AuftragsGUID + ".xml";
            file = new File(FilePath);
            // A saved S_ copy takes precedence over the received order and is wrapped in a
            // container element so the parse sees a single root.
            if (file.exists()) {
                xml = "<Auftragscontainer>" + PD.LoadExtTextFile("S_" + AuftragsGUID + ".xml", this) + "</Auftragscontainer>"; // Auftrag Anker
            }
            else xml = PD.LoadExtTextFile(AuftragsGUID + ".xml", this);
        }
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
            // The status in the order file overrides the cached list entry, and the list is
            // written only when they differ. The list must already hold this GUID, which a new
            // order gets from the put above.
            if (!Auftraege.get(AuftragsGUID).AuftragsStatus.equals(StatusAuftrag)) {
                Auftraege.get(AuftragsGUID).setStatus(StatusAuftrag);
                saveAuftraegeObjekt();
            }
            // Archived and finished orders are removed from the device instead of being opened.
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
            // The file value is mapped to the spinner label before its position is looked up.
            int pos = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(AuftragsStatusBimap.get(parser.getValue(e, "AuftragsStatus")));
            spinner.setSelection(pos);
            // A new order takes its date from the list entry created above, not from the template.
            if (neuerAuftrag) {
                textViewKopfdaten.setText("Termin: " + DateTimeToHumanExt(Auftraege.get(AuftragsGUID).geplanterTermin, "Uhrzeit: "));
            } else {
                textViewKopfdaten.setText("Termin: " + DateTimeToHumanExt(parser.getValue(e, "geplanterTermin"), "Uhrzeit: "));
                String todoS = parser.getValue(e, "durchzufuehrendeArbeiten");
                String doneS = parser.getValue(e, "ausgefuehrteArbeiten");
                textTodo.setText(todoS);
                textDone.setText(doneS);
                NodeList nl = doc.getElementsByTagName("Position");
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
                    // Optional fields overwrite the defaults of ArtikelTyp only when the element
                    // is present.
                    if (A9 != null) {
                        aTyp.ArtikelArt = A9;
                    }
                    if (AA != null) {
                        aTyp.ArtikelID = AA;
                    }
                    if (A5 != null) {
                        aTyp.KurzText3 = A5;
                    }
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
                    // Times are numbered from 1 in file order.
                    ArbeitszeitStruct zeitStruct = new ArbeitszeitStruct(String.valueOf(i + 1), A1, A2, A3, A4, A5, A6);
                    ZeitenListe.add(zeitStruct);
                    adapterZeiten.notifyDataSetChanged();
                }
            } // neuerAuftrag
            Element eBaustelle = (Element) doc.getElementsByTagName("AdrBaustelle").item(0);
            AdressTyp adressTyp = new AdressTyp();
            // Keys come tab-separated; a missing element becomes "" so each token stays at the
            // position of its key.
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
            final NodeList nlAnker = e.getChildNodes();
            for (int i = 0; i < nlAnker.getLength(); i++) {
                Node node = nlAnker.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                // The && binds tighter than ||, so Monteur is always skipped, while
                // ErfassungsDatum is skipped only for a new order, keeping the value put into
                // Auftrag when the template was loaded.
                if (node.getNodeName().equals("Monteur") || node.getNodeName().equals("ErfassungsDatum") && neuerAuftrag) continue;
                // Both address blocks are stored as AdressTyp objects, not as text.
                if (node.getNodeName().equals("AdrBaustelle")) Auftrag.put(node.getNodeName(), adressTyp);
                else if (node.getNodeName().equals("eMailSenden")) {
                    final CheckBox checkBoxeMail = (CheckBox) findViewById(R.id.checkBoxeMailSenden);
                    String tmp = node.getTextContent();
                    if (tmp == null) tmp = "";
                    if (tmp.equals("true")) {
                        checkBoxeMail.setChecked(true);
                        // Stored under "eMaiSenden", not under the element name, so readers of
                        // Auftrag must use this key.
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
                    // For a new order the template placeholders are replaced by the configured
                    // customer number and the values of the new list entry.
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
            // A separate AU_ file holds the edited equipment and wins over the section in the
            // order file; without it the section from the order file is used and written out.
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
                if (AusstattungNL.item(0) != null) saveNodeXMLtoFile("AU_" + AuftragsGUID + ".XML",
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
                    // Columns with a negative number get neither a header nor a width, but their
                    // row values are still added below.
                    if (Integer.parseInt(SpaltenNr) < 0) {
                        Log.d("Ausstattung", "skip " + SpaltenNr + B + C + D);
                    } else {
                        Ausstattung.add(B);
                        // A width of "-1" is stored as 1000.
                        if (C.equals("-1")) C = "1000";
                        AusstattungSpalten.add(C);
                    }
                }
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
                        // Ausstattung holds the headers first, followed by every cell value row by
                        // row in one flat list.
                        Ausstattung.add(B3);
                    }
                }
                Log.d("Ausstattung", MakroID + Bezeichnung + AusstattungsNr);
            }
            // Same precedence for the measured values; if the MW_ file cannot be parsed,
            // MesswerteNL and MesswerteDoc keep their previous values.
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
                if (MesswerteNL.item(0) != null) saveNodeXMLtoFile("MW_" + AuftragsGUID + ".XML",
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
                    // Every measured-value column gets the fixed width 1000.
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
            // Recomputed from the loaded data, overriding the value set for the template; only
            // mobilAngelegt "true" keeps the to-do text editable.
            isMobileAuftrag = false;
            if (Auftrag.get("mobilAngelegt") != null && Auftrag.get("mobilAngelegt").toString().equals("true")) isMobileAuftrag = true;
            if (isMobileAuftrag) {
                textTodo.setKeyListener(listener);
            } else {
                // Without a key listener the field cannot be typed into, so imported orders keep
                // their to-do text read-only.
                textTodo.setKeyListener(null);
            }
            updateDisplay();
            // Saved under the GUID held in Auftrag, which for a new order is the generated one.
            saveAuftrag((String) Auftrag.get("AuftragsGUID"));
        } else {
            // Failed to download data
            Log.e("TAG", "Can not download data");
        }
    }

    /**
     * Walks a slash-separated path; the last segment names the value, earlier segments select
     * elements, with an optional zero-based [n] index. For "/Auftrag/AdrBaustelle[0]/Ort" the
     * empty first segment is skipped, Auftrag is found in the whole document, AdrBaustelle inside
     * it, and Ort is read from there.
     */
    private String readXMLElement(String XPath, org.w3c.dom.Document doc) {
        XMLParser parser = new XMLParser();
        String result = null;
        Element e = doc.getDocumentElement();
        String[] nodes = XPath.split("/");
        String tmp;
        int index = 0;
        int i = 0;
        for (i = 0; i < nodes.length - 1; i++) {
            // Once a segment matches nothing, e stays null and the remaining segments are ignored,
            // so the final read gets a null element.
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
                    // The first two segments are looked up in the whole document, deeper ones only
                    // below the element found so far.
                    if (i > 1) nl = e.getElementsByTagName(tmp);
                    else nl = doc.getElementsByTagName(tmp);
                    e = (Element) nl.item(index);
                }
            }
        }
        result = parser.getValue(e, nodes[i]);
        return result;
    }

    private void loadAttachmentListe() {
        Log.d("loadAttachmentListe", "start");
        String FilePath = getExternalFilesDir(null) + "/Attachments.xml";
        File fp = new File(FilePath);
        // Without Attachments.xml nothing is loaded and the current list is kept.
        if (fp.exists()) {
            parseAttachmentListe("");
            return;
        }
    }

    /**
     * Spalten is inserted as raw XML text, so it must already be well-formed Werte markup; every
     * new row starts with Status 1.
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

    public void addNodeToDOM(Document doc, String pXPath, String Jobname, String JobID) {
        Element e;
        // Both branches pick the document element, so the new child is always appended at the root
        // whatever pXPath holds.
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
            // The whole document replaces output.xml instead of being appended; transform errors
            // are only printed and the call still returns normally.
            result = new FileOutputStream(file, false);
            Writer out = new OutputStreamWriter(result, "UTF-8");
            transformer.transform(domSource, new StreamResult(out));
        } catch (TransformerConfigurationException e1) {
            e1.printStackTrace();
        } catch (TransformerException e1) {
            e1.printStackTrace();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * pZeilen and pWerte are zero-based indexes into the Zeilen and the Werte of that row; any
     * pName other than "Ausstattung" addresses the Messwerte.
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
        // Only a real change touches the DOM or raises a save flag; writing the same value again
        // leaves everything as it was.
        if (!B3.equals(pWert)) {
            Log.d("updateXMLNL" + pName, "update Wert: " + B3 + " " + pWert);
            NodeList nlwerte = e2.getElementsByTagName("Wert");
            nlwerte.item(0).setTextContent(pWert);
            if (pName.equals("Ausstattung")) {
                needSaveAU = true;
                String B2 = parser.getValue(eZeile, "Status");
                // The first edit of an Ausstattung row whose Status is "0" marks that row with
                // Status "2"; Messwerte rows keep their Status.
                if (B2.equals("0")) {
                    e2 = (Element) eAusstattung.getElementsByTagName("Zeilen").item(pZeilen);
                    nlwerte = e2.getElementsByTagName("Status");
                    nlwerte.item(0).setTextContent("2");
                }
            } else needSaveMW = true;
        } else {
            Log.d("updateXMLNL" + pName, "keep Wert: " + B3 + " " + pWert);
        }
        // The save flags are never reset here, so true also reports changes from earlier calls
        // that have not been saved yet.
        if (needSaveMW || needSaveAU) modified = true;
        return modified;
    }
}
