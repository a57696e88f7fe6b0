/*
 * Integration tests that run PopJob and PopThread against an in-memory H2 database and a local
 * HTTP SOAP endpoint. Each test checks both what the endpoint received and which protid got
 * recorded per target. setUpHost loads the host settings, points CONFROOT at a fresh temp
 * directory and the prot connection at H2, creates the tables and starts one endpoint for all
 * tests. Each test then seeds rows with addRow, writes a targets file with writeConfig and target,
 * and runs the job or a PopThread. The database, settings and received buffer are static and
 * shared, which is why clear empties them before every test.
 */
package de.melsabex;

import de.melsabex.PopQueryService.QueryResult;
import de.melsabex.PopQueryService.QueryResult.Column;
import de.melsabex.impl.DBLastResultRecordService;
import de.melsabex.impl.PopQueryServiceHISImpl;
import de.melsabex.impl.SimpleLastResultRecordService;
import de.his.tools.GlobalConfiguration;
import de.his.tools.QISXMLUtil;
import standin.SoapEndpoint;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobExecutionException;

import static org.junit.Assert.*;

/**
 * Runs PopJob and PopThread on an in-memory H2 database and the SOAP endpoint stand-in, through
 * the host stand-ins' own settings.
 */
public class PopJobTest {
    private static final String DB_URL = "jdbc:h2:mem:pop;DB_CLOSE_DELAY=-1";
    private static File confDir;
    private static Connection db;
    private static int port;
    private static HttpServer endpoint;
    /**
     * Each request the shared endpoint handles appends one SOAPAction line and its envelope here.
     */
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @BeforeClass
    public static void setUpHost() throws Exception {
        confDir = Files.createTempDirectory("pop").toFile();
        // GlobalConfiguration reads this file on its first call and keeps the Properties, so this
        // must come first; the setProperty calls below alter the settings every later caller sees.
        System.setProperty("host.settings", "conf/host.properties");
        final Properties props = GlobalConfiguration.getRPropDispatch();
        props.setProperty("CONFROOT", confDir + "/");
        // DBHandlerPool builds connections from NAME.JDBC_URL, NAME.JDBC_USER and
        // NAME.JDBC_PASSWORD, so these send the logical name prot, used by each target and service
        // here, to H2.
        props.setProperty("prot.JDBC_URL", DB_URL);
        props.setProperty("prot.JDBC_USER", "sa");
        props.setProperty("prot.JDBC_PASSWORD", "");
        // Held open for the whole class to seed and read the tables; DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive when other connections close.
        db = DriverManager.getConnection(DB_URL, "sa", "");
        try (Statement st = db.createStatement()) {
            st.execute(Files.readString(Paths.get("stubs/protocol-tables.sql")));
            st.execute(Files.readString(Paths.get("src/main/resources/de/melsabex/targetlastentrysent.sql")));
        }
        port = freePort();
        endpoint = SoapEndpoint.start(port, new PrintStream(received, true));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        endpoint.stop(0);
        db.close();
    }

    @Before
    public void clear() throws Exception {
        try (Statement st = db.createStatement()) {
            // Every test starts with no rows and no recorded ids, so protids can restart at 1.
            st.execute("DELETE FROM protobjs; DELETE FROM protentry; DELETE FROM targetlastentrysent");
        }
        received.reset();
    }

    @Test
    public void runPushesEachNewRowOfAnActiveTargetAndRecordsTheHighestProtid() throws Exception {
        addRow(1, "I", "veranstaltung", "42");
        addRow(2, "U", "einrichtung", "7");
        addRow(3, "U", "ueberschrift", "3");
        writeConfig(target("a", "", "false", port, BODY));
        new PopJob().execute(null);
        // Polling also catches a record written after execute returns; 3 is the highest protid
        // added.
        awaitRecorded("a", 3);
        assertEquals(3, calls());
    }

    @Test
    public void nextRunSendsOnlyRowsAddedSince() throws Exception {
        addRow(1, "I", "veranstaltung", "42");
        writeConfig(target("b", "", "false", port, BODY));
        new PopJob().execute(null);
        awaitRecorded("b", 1);
        addRow(2, "U", "veranstaltung", "42");
        new PopJob().execute(null);
        awaitRecorded("b", 2);
        assertEquals(2, calls());
        // Row 1 is sent only once, which shows that the second run started after the recorded id
        // 1.
        assertEquals(1, count("<protentryProtid>1</protentryProtid>"));
    }

    @Test
    public void collapseNotificationsSendsTheLastRowOfEachKey() throws Exception {
        addRow(1, "U", "veranstaltung", "42");
        addRow(2, "U", "veranstaltung", "42");
        addRow(3, "U", "veranstaltung", "43");
        // parseBoolean accepts yes; rows 1 and 2 share tabelle and tabpk, so one call should carry
        // only row 2 and another row 3, while the recorded id is still 3.
        writeConfig(target("c", "", "yes", port, BODY));
        new PopJob().execute(null);
        awaitRecorded("c", 3);
        assertEquals(2, calls());
        assertEquals(0, count("<protentryProtid>1</protentryProtid>"));
        assertEquals(1, count("<protentryProtid>2</protentryProtid>"));
    }

    @Test
    public void configShapesBodyAndSendsHeaderAndAction() throws Exception {
        addRow(1, "I", "veranstaltung", "42");
        // Sets a SOAP action, a namespaced header with a non-ASCII token, and a body wrapper that
        // renames protobjsTabelle to table and leaves protentryZeitstempel out.
        writeConfig(target("d", "", "false", port, "<action>urn:notify</action>"
            + "<header namespaceURI='urn:h' prefix='h'><token>t\u00f6</token></header>"
            + "<body wrapperElementName='change' namespaceURI='urn:b' prefix='b'>"
            + "<protobjsTabelle elementName='table'/><protentryZeitstempel send='false'/></body>"));
        new PopJob().execute(null);
        awaitRecorded("d", 1);
        final String request = received.toString();
        assertTrue(request, request.contains("SOAPAction: \"urn:notify\""));
        assertTrue(request, request.contains("<h:header xmlns:h=\"urn:h\""));
        // The endpoint decodes the request as UTF-8, so this checks that the non-ASCII token
        // survives the trip.
        assertTrue(request, request.contains("<token>t\u00f6</token>"));
        assertTrue(request, request.contains("<b:change xmlns:b=\"urn:b\"><table>veranstaltung</table>"));
        assertFalse(request, request.contains("Zeitstempel"));
    }

    @Test
    public void invalidOrMissingConfigFailsTheRunAndSendsNothing() throws Exception {
        addRow(1, "I", "veranstaltung", "42");
        // The root is not targets and has no namespace; the test expects this to fail the run with
        // JobExecutionException.
        writeConfig("<target><wsConfig/></target>");
        assertThrows(JobExecutionException.class, () -> new PopJob().execute(null));
        final Properties props = GlobalConfiguration.getRPropDispatch();
        final String confFile = props.getProperty("PROTOCOL_OBJECT_PUSHER_CONFFILE");
        // missing.xml is never written; the finally restores the setting because the Properties
        // object is shared with later tests.
        props.setProperty("PROTOCOL_OBJECT_PUSHER_CONFFILE", "missing.xml");
        try {
            assertThrows(JobExecutionException.class, () -> new PopJob().execute(null));
        } finally {
            props.setProperty("PROTOCOL_OBJECT_PUSHER_CONFFILE", confFile);
        }
        assertEquals(0, calls());
        assertNull(recorded("e"));
    }

    @Test
    public void targetOfAnInactiveModuleIsNotPushed() throws Exception {
        addRow(1, "I", "veranstaltung", "42");
        // Passes only if the SPEZIALMODULE setting lists pop but not other, since
        // QISXMLUtil.isActive keeps an element with spezialmodul only when that list names it.
        writeConfig(target("f", "spezialmodul='other'", "false", port, BODY)
            + target("active", "spezialmodul='pop'", "false", port, BODY));
        new PopJob().execute(null);
        awaitRecorded("active", 1);
        assertNull(recorded("f"));
        assertEquals(1, calls());
    }

    @Test
    public void endpointDownRecordsNothingAndRowsGoOutOnceItIsUp() throws Exception {
        addRow(1, "I", "veranstaltung", "42");
        final int downPort = freePort();
        writeConfig(target("g", "", "false", downPort, BODY));
        // run() works on the test thread, so the table can be read right after it without waiting.
        popThread(new DBLastResultRecordService("g", "prot"), "g").run();
        // After the failed send, the test expects a stored 0 rather than no row.
        assertEquals(Long.valueOf(0), recorded("g"));
        final ByteArrayOutputStream upReceived = new ByteArrayOutputStream();
        final HttpServer up = SoapEndpoint.start(downPort, new PrintStream(upReceived, true));
        try {
            popThread(new DBLastResultRecordService("g", "prot"), "g").run();
        } finally {
            up.stop(0);
        }
        assertEquals(Long.valueOf(1), recorded("g"));
        assertTrue(upReceived.toString().contains("<protentryProtid>1</protentryProtid>"));
    }

    @Test
    public void queryReturnsRowsOfTheThreeTablesAndPopThreadRecordsInMemory() throws Exception {
        addRow(1, "I", "veranstaltung", "42");
        addRow(2, "U", "einrichtung", "7");
        addRow(3, "U", "ueberschrift", "3");
        addRow(4, "U", "person", "9");
        final PopQueryService.QueryResults results = new PopQueryServiceHISImpl("prot").queryAllChanges();
        // Four rows were added but only three results are expected, because rows of the person
        // table are left out.
        assertEquals(3, results.size());
        QueryResult first = null;
        for (final QueryResult result : results) {
            assertNotEquals("person", result.getValue(Column.PROTOBJS_TABELLE));
            if ("1".equals(result.getValue(Column.PROTENTRY_PROTID))) {
                first = result;
            }
        }
        assertEquals("veranstaltung", first.getValue(Column.PROTOBJS_TABELLE));
        assertEquals("42", first.getValue(Column.PROTOBJS_TABPK));
        // From addRow: protobjsid is 100 plus protid, so 101, and actionsuppl is suppl plus tabpk.
        assertEquals("101", first.getValue(Column.PROTOBJS_PROTOBJSID));
        assertEquals("I", first.getValue(Column.PROTENTRY_ACTION));
        assertEquals("suppl42", first.getValue(Column.PROTENTRY_ACTIONSUPPL));
        assertNotNull(first.getValue(Column.PROTENTRY_ZEITSTEMPEL));

        writeConfig(target("h", "", "false", port, BODY));
        final SimpleLastResultRecordService recordService = new SimpleLastResultRecordService();
        popThread(recordService, "h").run();
        assertEquals(3, recordService.getLastProtentryProtidSent());
        assertEquals(3, calls());
        assertNull(recorded("h"));
    }

    private static final String BODY = "<body wrapperElementName='notify'/>";

    /**
     * Builds one target whose endpoint is localhost on the given port with path /pop, which
     * SoapEndpoint serves since its context is the root; attributes goes into the start tag as is,
     * and listenTo always names the prot connection with the given collapse flag.
     */
    private static String target(final String id, final String attributes, final String collapse,
                                 final int endpointPort, final String wsConfig) {
        return "<target id='" + id + "' " + attributes + "><wsConfig><endpoint>http://localhost:"
            + endpointPort + "/pop</endpoint>" + wsConfig + "</wsConfig><listenTo protDbConnectionName='prot'"
            + " collapseNotifications='" + collapse + "'/></target>";
    }

    private static void writeConfig(final String targets) throws Exception {
        Files.writeString(new File(confDir, "protocolObjectPusher.xml").toPath(),
            "<targets xmlns='http://melsabex.de'>" + targets + "</targets>");
    }

    private static PopThread popThread(final LastResultRecordService recordService, final String targetId) {
        // Builds the thread from one target's settings but does not start it; callers invoke run()
        // so the push ends before they check the results.
        final Element targets = QISXMLUtil.getConfElement(confDir + "/protocolObjectPusher.xml", null);
        final PopThread popThread = new PopThread(recordService);
        popThread.setConfig(PopConfig.create(targets).getConfigForTarget(targetId));
        return popThread;
    }

    /**
     * Inserts a protentry row and its protobjs row under one protid; addRow(1, "I",
     * "veranstaltung", "42") gives protid 1, action I, actionsuppl suppl42 and protobjsid 101.
     */
    private static void addRow(final int protid, final String action, final String tabelle, final String tabpk)
        throws Exception {
        try (PreparedStatement entry = db.prepareStatement(
                 "INSERT INTO protentry (protid, action, actionsuppl) VALUES (?, ?, ?)");
             PreparedStatement obj = db.prepareStatement(
                 "INSERT INTO protobjs (protobjsid, protid, tabelle, tabpk) VALUES (?, ?, ?, ?)")) {
            entry.setInt(1, protid);
            entry.setString(2, action);
            entry.setString(3, "suppl" + tabpk);
            entry.executeUpdate();
            obj.setInt(1, 100 + protid);
            obj.setInt(2, protid);
            obj.setString(3, tabelle);
            obj.setString(4, tabpk);
            obj.executeUpdate();
        }
    }

    private static Long recorded(final String targetId) throws Exception {
        try (PreparedStatement st = db.prepareStatement(
                 "SELECT lastentryid FROM targetlastentrysent WHERE targetid = ?")) {
            st.setString(1, targetId);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private static void awaitRecorded(final String targetId, final long protid) throws Exception {
        // At most 300 polls 100 ms apart, about 30 seconds, then an assertion that shows the last
        // value.
        for (int i = 0; i < 300 && !Long.valueOf(protid).equals(recorded(targetId)); ++i) {
            Thread.sleep(100);
        }
        assertEquals(Long.valueOf(protid), recorded(targetId));
    }

    private static int count(final String text) {
        // Quote makes text literal and limit -1 keeps trailing empty pieces, so pieces minus one
        // is the count: "xAyA" split on "A" gives x, y and an empty piece, so 2.
        return received.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private static int calls() {
        return count("SOAPAction:");
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket before returning leaves it
        // for a server to bind, or for nothing to listen on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
