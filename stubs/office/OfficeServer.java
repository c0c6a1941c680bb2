/*
 * OfficeServer: the stand-in for the office's web service, which these machines do not have.
 * Own code, written from its callers in the app
 * (MainActivity and WebService: genSOAP*, processSOAPAnswer, FileDownload, ServerQuest), not taken
 * from any published source. JDK only.
 *
 * Serves over TLS on 127.0.0.1 what the app asks of https://web<n>.service.example/App<n>/ and
 * https://service.example/WebService/:
 *   GET  App<n>/templates/<name>              a file from templates/, 404 if there is none
 *   GET  App<n>/iPadAbgleich.asmx?wsdl=0      a WSDL listing the SOAP operations below
 *   GET  App<n>/iPadAbgleich.asmx/NeueAuftraege?Syka_KdNr=..&GeraeteID=..
 *                                             number of orders in status neu not yet fetched
 *   POST App<n>/iPadAbgleich.asmx             SOAP 1.2, dispatched on the body element's local
 *                                             name after the Login block is checked
 *   POST WebService/WebserviceManager.asmx    GetWebServiceOnlineUmstellung
 *
 * start() copies the data folder (stubs/office/data) into a work folder, wiped first, and from
 * then on reads and writes only there:
 *   account.xml                  the accounts that may log in
 *   umstellungen.xml             online server switches per customer
 *   orders/<GUID>.xml            one <Auftrag> each, its status kept current; abgerufen="true"
 *                                once a device fetched it
 *   attachments/<GUID>.xml       one <AttachmentItem> each, the file in attachments/<GUID>/
 *   stammdaten/, templates/      master data and the templates the app downloads
 *   received/auftraege/<GUID>.xml  the last SendeAuftrag(2) for that order, without the Login
 *   received/daten/<Dateiname>   zips sent with SendeDaten
 *
 * Standalone: java stubs/office/OfficeServer.java <dataDir> <workDir> <keystore.p12> <storepass> [port]
 */
package office;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public final class OfficeServer {
    /** Statuses an order can have: the spellings the app sends (right side of AuftragsStatusBimap). */
    static final Set<String> STATUS = Set.of("neu", "gesehen", "abgelehnt", "TeilErledigt", "storniert",
            "archiviert", "LeistungErbracht", "erledigt");
    /** What AuftragsListe shows: open orders, and cancelled ones so the device learns of it. */
    static final Set<String> LISTED = Set.of("neu", "gesehen", "storniert");
    /** StammdatenTyp -> file in stammdaten/; the lists go zipped, the documents as they are. */
    static final Map<String, String> STAMMDATEN = Map.of("Artikel", "Artikel.xml", "Monteure", "Monteure.xml",
            "Textbausteine", "Textbausteine.xml", "Adressen", "Adressen.xml", "iPadConfig", "iPadConfig.xml",
            "AGB", "AGB.pdf", "Logo", "Logo.png");
    static final Set<String> ZIPPED = Set.of("Artikel", "Monteure", "Textbausteine", "Adressen");
    static final Pattern GUID = Pattern.compile("[0-9A-Za-z-]{1,64}");
    static final Pattern TEMPLATE = Pattern.compile("/App\\d*/templates/([^/]+)");
    static final Pattern ASMX = Pattern.compile("/App\\d*/iPadAbgleich\\.asmx");
    static final Pattern NEUE = Pattern.compile("/App\\d*/iPadAbgleich\\.asmx/NeueAuftraege");

    interface Op { void run(Element req, Element konto, Element out) throws Exception; }

    final Path work;
    final HttpsServer server;
    final Map<String, Op> ops = new LinkedHashMap<>();

    OfficeServer(Path work, HttpsServer server) {
        this.work = work;
        this.server = server;
        ops.put("AuftragsListe", this::auftragsListe);
        ops.put("GetAuftrag", this::getAuftrag);
        ops.put("SendeAuftrag", this::sendeAuftrag);
        ops.put("SendeAuftrag2", this::sendeAuftrag);
        ops.put("SetzeStatus", this::setzeStatus);
        ops.put("GetStammdaten", this::getStammdaten);
        ops.put("GetAttachmentListe", this::getAttachmentListe);
        ops.put("GetAttachment", this::getAttachment);
        ops.put("SendeAttachment", this::sendeAttachment);
        ops.put("GetUGLWarenkorb", this::getUGLWarenkorb);
        ops.put("SetAttchAuftragsGUID", this::setAttchAuftragsGUID);
        ops.put("SendeDaten", this::sendeDaten);
    }

    public static OfficeServer start(Path dataDir, Path workDir, Path keystore, char[] password, int port)
            throws Exception {
        if (dataDir.toAbsolutePath().normalize().startsWith(workDir.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("workDir would wipe dataDir: " + workDir);
        }
        if (Files.exists(workDir)) {
            try (Stream<Path> s = Files.walk(workDir)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
            }
        }
        try (Stream<Path> s = Files.walk(dataDir)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path to = workDir.resolve(dataDir.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        OfficeServer o = new OfficeServer(workDir, s);
        s.createContext("/", o::handle);
        s.start();
        return o;
    }

    public void stop() { server.stop(0); }

    public static void main(String[] a) throws Exception {
        if (a.length < 4) {
            System.err.println("usage: java OfficeServer.java <dataDir> <workDir> <keystore.p12> <storepass> [port]");
            System.exit(2);
        }
        int port = a.length > 4 ? Integer.parseInt(a[4]) : 443;
        start(Paths.get(a[0]), Paths.get(a[1]), Paths.get(a[2]), a[3].toCharArray(), port);
        System.out.println("OfficeServer on https://127.0.0.1:" + port + "/, work folder " + a[1]);
    }

    // ---- HTTP ----

    void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
            boolean get = x.getRequestMethod().equals("GET"), post = x.getRequestMethod().equals("POST");
            Matcher t = TEMPLATE.matcher(path);
            if (get && t.matches()) {
                Path f = work.resolve("templates").resolve(t.group(1));
                if (Files.isRegularFile(f)) reply(x, 200, type(f), Files.readAllBytes(f));
                else reply(x, 404, "text/plain; charset=utf-8", "Template nicht gefunden: " + t.group(1));
            } else if (get && ASMX.matcher(path).matches() && query != null && query.startsWith("wsdl")) {
                reply(x, 200, "text/xml; charset=utf-8", wsdl(x.getRequestHeaders().getFirst("Host"), path));
            } else if (get && NEUE.matcher(path).matches()) {
                neueAuftraege(x, query);
            } else if (post && ASMX.matcher(path).matches()) {
                soap(x, true);
            } else if (post && path.equals("/WebService/WebserviceManager.asmx")) {
                soap(x, false);
            } else {
                reply(x, 404, "text/plain; charset=utf-8", "Nicht gefunden: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, "text/plain; charset=utf-8", "Error: " + e);
        } finally {
            x.close();
        }
    }

    static void reply(HttpExchange x, int code, String type, String body) throws IOException {
        reply(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    static String type(Path f) {
        String n = f.getFileName().toString();
        return (n.endsWith(".html") ? "text/html" : n.endsWith(".xml") ? "text/xml" : "text/plain") + "; charset=utf-8";
    }

    String wsdl(String host, String path) {
        String ns = "http://www.vendor.example/SoapService/";
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap12=\"http://schemas.xmlsoap.org/wsdl/soap12/\""
                + " xmlns:tns=\"" + ns + "\" targetNamespace=\"" + ns + "\">\n <wsdl:portType name=\"iPadAbgleichSoap\">\n");
        for (String op : ops.keySet()) s.append("  <wsdl:operation name=\"").append(op).append("\"/>\n");
        s.append(" </wsdl:portType>\n <wsdl:binding name=\"iPadAbgleichSoap12\" type=\"tns:iPadAbgleichSoap\">\n"
                + "  <soap12:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n");
        for (String op : ops.keySet()) {
            s.append("  <wsdl:operation name=\"").append(op).append("\"><soap12:operation soapAction=\"")
                    .append(ns).append(op).append("\"/></wsdl:operation>\n");
        }
        return s.append(" </wsdl:binding>\n <wsdl:service name=\"iPadAbgleich\">\n  <wsdl:port name=\"iPadAbgleichSoap12\""
                + " binding=\"tns:iPadAbgleichSoap12\"><soap12:address location=\"https://" + esc(String.valueOf(host))
                + path + "\"/></wsdl:port>\n </wsdl:service>\n</wsdl:definitions>\n").toString();
    }

    void neueAuftraege(HttpExchange x, String query) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String kd = q.get("Syka_KdNr"), geraet = q.get("GeraeteID");
        if (kd == null || geraet == null) {
            reply(x, 400, "text/plain; charset=utf-8", "Error: Syka_KdNr und GeraeteID erforderlich");
            return;
        }
        long n = all("orders").stream().filter(a -> kd.equals(text(a, "SykaKdNr")) && geraet.equals(text(a, "GeraeteID"))
                && text(a, "AuftragsStatus").equals("neu") && !a.getAttribute("abgerufen").equals("true")).count();
        reply(x, 200, "text/plain; charset=utf-8", String.valueOf(n));
    }

    /** Answers a SOAP request; abgleich: the iPadAbgleich operations (Login checked), else the manager's. */
    void soap(HttpExchange x, boolean abgleich) throws IOException {
        String answer;
        int code = 200;
        try {
            NodeList bodies = builder().parse(x.getRequestBody()).getElementsByTagNameNS("*", "Body");
            Element body = bodies.getLength() == 0 ? null : child((Element) bodies.item(0), null);
            if (body == null) throw new IllegalArgumentException("Kein SOAP-Body");
            Document d = builder().newDocument();
            Element req = plain(d, body);
            String name = req.getTagName();
            Element out = d.createElement(name + "Response");
            if (body.getNamespaceURI() != null) out.setAttribute("xmlns", body.getNamespaceURI());
            Op op = abgleich ? ops.get(name) : name.equals("GetWebServiceOnlineUmstellung") ? this::onlineUmstellung : null;
            if (op == null) throw new IllegalArgumentException("Unbekannte Operation: " + name);
            Element konto = abgleich ? login(child(req, "Login")) : null;
            if (abgleich && konto == null) meldung(out, "Ung\u00fcltiger Login");
            else op.run(req, konto, out);
            answer = xml(out, false);
        } catch (Exception e) {
            boolean sender = e instanceof IllegalArgumentException || e instanceof org.xml.sax.SAXException;
            if (!sender) e.printStackTrace();
            code = 500;
            answer = "<soap:Fault><soap:Code><soap:Value>soap:" + (sender ? "Sender" : "Receiver")
                    + "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"de\">" + esc(String.valueOf(e))
                    + "</soap:Text></soap:Reason></soap:Fault>";
        }
        reply(x, code, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + answer + "</soap:Body></soap:Envelope>");
    }

    /** The account whose SykaKdNr, GeraeteID, Benutzer and Passwort all match the Login block, else null. */
    Element login(Element l) throws Exception {
        if (l == null) return null;
        for (Element k : children(read(work.resolve("account.xml")), "Konto")) {
            if (text(k, "SykaKdNr").equals(text(l, "Syka_KdNr")) && text(k, "GeraeteID").equals(text(l, "GeraeteID"))
                    && text(k, "Benutzer").equals(text(l, "Benutzer")) && text(k, "Passwort").equals(text(l, "Passwort"))) {
                return k;
            }
        }
        return null;
    }

    // ---- SOAP operations ----

    void auftragsListe(Element req, Element konto, Element out) throws Exception {
        Element list = add(out, "AuftragsListeResult", null);
        for (Element a : all("orders")) {
            if (!mine(a, konto) || !text(a, "GeraeteID").equals(text(konto, "GeraeteID"))
                    || !LISTED.contains(text(a, "AuftragsStatus"))) continue;
            Element i = add(list, "AuftragsItemIpad", null), adr = child(a, "AdrBaustelle");
            for (String f : new String[] {"AuftragsGUID", "AnlageDatum", "VorgangsNr", "Bezeichnung", "LetzteAenderung",
                    "geplanterTermin", "AuftragsStatus", "AuftragsQuelle"}) add(i, f, text(a, f));
            for (String f : new String[] {"Suchname", "Strasse", "Ort"}) add(i, f, text(adr, f));
            add(i, "Telefon", text(adr, "Telefonnummer"));
            add(i, "Mobil", text(adr, "Mobil"));
            add(i, "xmlGUID", text(a, "xmlGUID"));
            add(i, "AnlagenBezeichnung", text(child(a, "Ausstattung"), "Bezeichnung"));
        }
    }

    void getAuftrag(Element req, Element konto, Element out) throws Exception {
        Element a = one("orders", text(req, "AuftragsGUID"));
        if (a == null || !mine(a, konto)) {
            meldung(out, "AuftragsGUID nicht gefunden");
            return;
        }
        a.setAttribute("abgerufen", "true");
        write(work.resolve("orders/" + text(a, "AuftragsGUID") + ".xml"), a);
        Element copy = plain(out.getOwnerDocument(), a);
        copy.removeAttribute("abgerufen");
        add(out, "GetAuftragResult", null).appendChild(copy);
    }

    /** SendeAuftrag and SendeAuftrag2: keeps what came, sets the order's status, and for SendeAuftrag2
     *  takes over its Ausstattung and Messwerte; an unknown GUID is an order made on the device. */
    void sendeAuftrag(Element req, Element konto, Element out) throws Exception {
        Element got = child(req, "Auftrag");
        String guid = text(got, "AuftragsGUID"), status = text(got, "AuftragsStatus");
        Element a = one("orders", guid);
        String fehler = got == null ? "Kein Auftrag \u00fcbermittelt"
                : !GUID.matcher(guid).matches() ? "Ung\u00fcltige AuftragsGUID: " + guid
                : !STATUS.contains(status) ? "Unbekannter AuftragsStatus: " + status
                : a != null && !mine(a, konto) ? "AuftragsGUID nicht gefunden" : null;
        if (fehler != null) {
            meldung(out, fehler);
            return;
        }
        req.removeChild(child(req, "Login"));
        write(work.resolve("received/auftraege/" + guid + ".xml"), req);
        if (a == null) {
            a = plain(builder().newDocument(), got);
            for (String f : new String[] {"PDF", "Signatur"}) if (child(a, f) != null) a.removeChild(child(a, f));
            set(a, "SykaKdNr", text(konto, "SykaKdNr"));
            set(a, "GeraeteID", text(konto, "GeraeteID"));
        }
        set(a, "AuftragsStatus", status);
        set(a, "LetzteAenderung", now());
        for (String f : new String[] {"Ausstattung", "Messwerte"}) {
            Element neu = child(req, f);
            if (neu == null || child(neu, null) == null) continue;
            if (child(a, f) != null) a.removeChild(child(a, f));
            a.appendChild(a.getOwnerDocument().importNode(neu, true));
        }
        write(work.resolve("orders/" + guid + ".xml"), a);
        meldung(out, "Alles OK");
    }

    void setzeStatus(Element req, Element konto, Element out) throws Exception {
        Element a = one("orders", text(req, "AuftragsGUID")), r = add(out, "SetzeStatusResult", null);
        String status = text(req, "Status");
        if (a == null || !mine(a, konto)) {
            add(r, "Meldung", "AuftragsGUID nicht gefunden");
        } else if (!STATUS.contains(status)) {
            add(r, "Meldung", "Unbekannter Status: " + status);
        } else {
            set(a, "AuftragsStatus", status);
            set(a, "LetzteAenderung", now());
            write(work.resolve("orders/" + text(a, "AuftragsGUID") + ".xml"), a);
            add(r, "Meldung", "Alles OK");
        }
    }

    void getStammdaten(Element req, Element konto, Element out) throws Exception {
        String typ = text(req, "StammdatenTyp"), file = STAMMDATEN.get(typ);
        if (file == null) {
            meldung(out, "Unbekannter StammdatenTyp: " + typ);
            return;
        }
        byte[] data = Files.readAllBytes(work.resolve("stammdaten").resolve(file));
        if (ZIPPED.contains(typ)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                z.putNextEntry(new ZipEntry(file));
                z.write(data);
            }
            data = b.toByteArray();
        }
        Element r = add(out, "GetStammdatenResult", null);
        add(r, "StammdatenTyp", typ);
        add(r, "PackTyp", ZIPPED.contains(typ) ? "Zip" : "ungepackt");
        add(r, "buf", Base64.getEncoder().encodeToString(data));
    }

    /** The attachments of one order (AttachmentTyp Alle) or of one type; the zero GUID with UGL
     *  gives the baskets not yet assigned to an order, with the head data of each basket file. */
    void getAttachmentListe(Element req, Element konto, Element out) throws Exception {
        String guid = text(req, "AuftragsGUID"), typ = text(req, "AttachmentTyp");
        meldung(out, "Alles OK");
        Element list = add(out, "GetAttachmentListeResult", null);
        for (Element m : all("attachments")) {
            String art = text(m, "AttachmentArt");
            if (!guid.equals(text(m, "AuftragsGUID")) || !(typ.isEmpty() || typ.equals("Alle") || typ.equals(art))) continue;
            Element i = (Element) list.appendChild(plain(out.getOwnerDocument(), m));
            add(i, "Status", null);
            if (art.equals("UGL")) {
                for (Element k : children(child(read(file(m)), "Kopf"), null)) i.appendChild(plain(out.getOwnerDocument(), k));
            }
        }
    }

    void getAttachment(Element req, Element konto, Element out) throws Exception {
        Element m = one("attachments", text(req, "AttachmentGUID"));
        if (m == null) {
            meldung(out, "AttachmentGUID nicht gefunden");
            return;
        }
        Element r = add(out, "GetAttachmentResult", null);
        for (String f : new String[] {"Dateiname", "AuftragsGUID", "AttachmentGUID", "AttachmentArt"}) add(r, f, text(m, f));
        add(r, "buf", Base64.getEncoder().encodeToString(Files.readAllBytes(file(m))));
    }

    /** Keeps each sent file as an attachment of the order (items built from TemplateAttachment.xml). */
    void sendeAttachment(Element req, Element konto, Element out) throws Exception {
        String auftrag = text(req, "AuftragsGUID"), fehler = GUID.matcher(auftrag).matches() ? null : "Ung\u00fcltige AuftragsGUID";
        List<Element> items = children(child(req, "AttachmentListe"), null);
        for (Element i : items) {
            if (!GUID.matcher(text(i, "AttachmentGUID")).matches() || !safe(text(i, "Dateiname"))) {
                fehler = "Ung\u00fcltiger Anhang: " + text(i, "Dateiname");
            }
        }
        for (Element i : fehler == null ? items : new ArrayList<Element>()) {
            String guid = text(i, "AttachmentGUID"), name = text(i, "Dateiname");
            Files.createDirectories(work.resolve("attachments").resolve(guid));
            Files.write(work.resolve("attachments").resolve(guid).resolve(name), Base64.getMimeDecoder().decode(text(i, "buf")));
            Element m = builder().newDocument().createElement("AttachmentItem");
            add(m, "Dateiname", name);
            add(m, "AttachmentArt", text(i, "AttachmentTyp").isEmpty() ? text(i, "AttachmentArt") : text(i, "AttachmentTyp"));
            add(m, "Bezeichnung", text(i, "Bezeichnung"));
            add(m, "AttachmentGUID", guid);
            add(m, "AuftragsGUID", auftrag);
            add(m, "Datum", text(i, "Datum"));
            add(m, "eMail", text(i, "eMail"));
            write(work.resolve("attachments/" + guid + ".xml"), m);
        }
        add(add(out, "SendeAttachmentResult", null), "Meldung", fehler == null ? "Alles OK" : fehler);
    }

    void getUGLWarenkorb(Element req, Element konto, Element out) throws Exception {
        Element m = one("attachments", text(req, "AttachmentGUID"));
        if (m == null || !text(m, "AttachmentArt").equals("UGL")) {
            meldung(out, "Warenkorb nicht gefunden");
            return;
        }
        meldung(out, "Alles OK");
        Element r = add(out, "GetUGLWarenkorbResult", null);
        for (Element p : children(read(file(m)), "PositionsTyp")) r.appendChild(plain(out.getOwnerDocument(), p));
    }

    void setAttchAuftragsGUID(Element req, Element konto, Element out) throws Exception {
        Element m = one("attachments", text(req, "AttachmentGUID")), r = add(out, "SetAttchAuftragsGUIDResult", null);
        String auftrag = text(req, "AuftragsGUID");
        if (m == null) {
            add(r, "Meldung", "AttachmentGUID nicht gefunden");
        } else if (!GUID.matcher(auftrag).matches()) {
            add(r, "Meldung", "Ung\u00fcltige AuftragsGUID");
        } else {
            set(m, "AuftragsGUID", auftrag);
            write(work.resolve("attachments/" + text(m, "AttachmentGUID") + ".xml"), m);
            add(r, "Meldung", "Alles OK");
        }
    }

    void sendeDaten(Element req, Element konto, Element out) throws Exception {
        String name = text(req, "Dateiname"), fehler = safe(name) ? null : "Ung\u00fcltiger Dateiname: " + name;
        byte[] data = Base64.getMimeDecoder().decode(text(req, "buf"));
        if (fehler == null && text(req, "PackTyp").equals("Zip")) {
            int n = 0;
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data))) {
                while (z.getNextEntry() != null) n++;
            } catch (IOException e) {
                n = 0;
            }
            if (n == 0) fehler = "Zip-Datei leer oder nicht lesbar";
        }
        if (fehler == null) {
            Files.createDirectories(work.resolve("received/daten"));
            Files.write(work.resolve("received/daten").resolve(name), data);
        }
        add(add(out, "SendeDatenResult", null), "Meldung", fehler == null ? "Alles OK" : fehler);
    }

    void onlineUmstellung(Element req, Element konto, Element out) throws Exception {
        String kd = text(child(req, "nIdentification"), "SykaKdNr");
        Element r = add(out, "GetWebServiceOnlineUmstellungResult", null);
        add(r, "ErrCode", kd.isEmpty() ? "1" : "0");
        if (kd.isEmpty()) add(r, "ErrText", "SykaKdNr fehlt");
        Element list = add(r, "Umstellungen", null);
        for (Element u : children(read(work.resolve("umstellungen.xml")), "WebserviceOnlineUmstellung")) {
            if (!kd.equals(text(u, "SykaKdNr"))) continue;
            Element e = add(list, "WebserviceOnlineUmstellung", null);
            for (String f : new String[] {"ID", "ServerNrVon", "ServerNrNach"}) add(e, f, text(u, f));
        }
    }

    // ---- data ----

    static boolean mine(Element order, Element konto) {
        return text(order, "SykaKdNr").equals(text(konto, "SykaKdNr"));
    }

    /** Every <GUID>.xml in a folder of the work folder, in name order. */
    List<Element> all(String dir) throws Exception {
        List<Element> l = new ArrayList<>();
        try (Stream<Path> s = Files.list(work.resolve(dir))) {
            for (Path p : s.sorted().collect(Collectors.toList())) if (p.toString().endsWith(".xml")) l.add(read(p));
        }
        return l;
    }

    Element one(String dir, String guid) throws Exception {
        Path p = work.resolve(dir).resolve(guid + ".xml");
        return GUID.matcher(guid).matches() && Files.isRegularFile(p) ? read(p) : null;
    }

    Path file(Element attachment) {
        return work.resolve("attachments").resolve(text(attachment, "AttachmentGUID")).resolve(text(attachment, "Dateiname"));
    }

    static boolean safe(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..") && !name.contains("/") && !name.contains("\\");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    // ---- XML ----

    static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
        return b;
    }

    static Element read(Path p) throws Exception {
        return builder().parse(p.toFile()).getDocumentElement();
    }

    static void write(Path p, Element e) throws Exception {
        Files.createDirectories(p.getParent());
        Files.writeString(p, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml(plain(builder().newDocument(), e), true));
    }

    static String xml(Node n, boolean indent) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    /** A copy in d without namespaces, xmlns attributes, comments, or white space between elements. */
    static Element plain(Document d, Element src) {
        Element e = d.createElement(local(src));
        NamedNodeMap at = src.getAttributes();
        for (int i = 0; i < at.getLength(); i++) {
            if (!at.item(i).getNodeName().startsWith("xmlns")) e.setAttribute(local(at.item(i)), at.item(i).getNodeValue());
        }
        boolean leaf = child(src, null) == null;
        for (Node n = src.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) e.appendChild(plain(d, (Element) n));
            else if (n instanceof Text && (leaf || !n.getNodeValue().isBlank())) e.appendChild(d.createTextNode(n.getNodeValue()));
        }
        return e;
    }

    static String local(Node n) {
        String s = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }

    /** The first child element with that local name (any, for null); null if none or e is null. */
    static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || local(n).equals(name))) l.add((Element) n);
        }
        return l;
    }

    /** The trimmed text of the child element, "" if there is none. */
    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? "" : c.getTextContent().trim();
    }

    static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null && !text.isEmpty()) e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    static void set(Element e, String name, String text) {
        Element c = child(e, name);
        if (c == null) add(e, name, text); else c.setTextContent(text);
    }

    static void meldung(Element out, String text) {
        add(add(out, "Response", null), "Meldung", text);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
