/*
 * Exercises the property service over HTTP and through its factories, backed by an in-memory H2
 * database configured before the server starts. The static helpers send requests under the REST
 * base path and parse object or array replies. The tests cover sheet definitions and their prop
 * defs, versioned sheets with version headers and comparisons, restoring sheets from commit
 * handles, template precedence and diff reports. They also cover metadata state left locked,
 * sheets deleted within a session, and value lists read from an external HTTP source with basic
 * auth and a Range header. Several tests drive transactions directly through TxManager with
 * forceBegin and forceEnd.
 */
package com.torrotix.air.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetDiffReport;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Transaction;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.persistence.hibernate.TxManager;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PropertyServerTest {
    /**
     * Set once before all tests. The database stays alive for the whole run, so rows created by
     * one test remain visible to later ones.
     */
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // and NON_KEYWORDS=VALUE lets VALUE be used as an identifier. The property is set before
        // the server starts.
        System.setProperty("property.db.url", "jdbc:h2:mem:proptest;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
        // Port 0 lets Jetty pick a free port; the real port is read from the first connector, and
        // base ends with a slash so paths can be appended.
        Server server = PropertyServer.start(0);
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rest/property/";
    }

    /**
     * A null body sends no body at all. Headers are given as alternating name and value strings
     * and are added only when some are passed.
     */
    static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
    }

    static JSONObject obj(String method, String path, String body, String... headers) throws Exception {
        HttpResponse<String> response = call(method, path, body, headers);
        // Any status other than 200 fails the test, with the response body as the failure message.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    static JSONArray array(String method, String path, String body, String... headers) throws Exception {
        // Unlike obj, this helper does not check the status code.
        return new JSONArray(call(method, path, body, headers).body());
    }

    /**
     * Creates a definition with a TEXT port defaulting to 8080 and a SECURE pw. The reply for pw
     * shows its value masked as ****.
     */
    static String createDef() throws Exception {
        String id = obj("PUT", "propSheetDef", "{\"name\":\"app\",\"description\":\"d\"}").getString("id");
        obj("PUT", "propSheetDef/" + id + "/propDefs", "{\"name\":\"port\",\"type\":\"TEXT\",\"value\":\"8080\"}");
        assertEquals("****", obj("PUT", "propSheetDef/" + id + "/propDefs",
                "{\"name\":\"pw\",\"type\":\"SECURE\",\"value\":\"s3\"}").getString("value"));
        return id;
    }

    @Test
    void propSheetDefJobs() throws Exception {
        String id = createDef();
        assertEquals("app2", obj("PUT", "propSheetDef/" + id, "{\"name\":\"app2\"}").getString("name"));
        assertEquals("app2", obj("GET", "propSheetDef/" + id, null).getString("name"));
        assertEquals(2, array("GET", "propSheetDef/" + id + "/propDefs", null).length());
        assertEquals("9090", obj("PUT", "propSheetDef/" + id + "/propDefs/port",
                "{\"type\":\"TEXT\",\"value\":\"9090\"}").getString("value"));
        // A bulk entry without a type keeps the type of the existing definition.
        assertEquals("SECURE", array("PUT", "propSheetDef/" + id + "/propDefs/update/false",
                "[{\"name\":\"pw\",\"description\":\"p\"}]").getJSONObject(1).getString("type"));
        // Deleting a prop def answers 204 with no body, so call is used here in place of obj.
        assertEquals(204, call("DELETE", "propSheetDef/" + id + "/propDefs/pw", null).statusCode());
        // With pw removed, port is the first remaining definition.
        assertEquals("port", array("GET", "propSheetDef/" + id + "/propDefs", null).getJSONObject(0).getString("name"));
        // In contrast to the update/false call, whose reply listed pw second, update/true here
        // replies with only the single entry sent.
        JSONArray updated = array("PUT", "propSheetDef/" + id + "/propDefs/update/true", "[{\"name\":\"host\",\"value\":\"h\"}]");
        assertEquals(1, updated.length());
        assertEquals("h", updated.getJSONObject(0).getString("value"));
        // A random id that matches no definition gives 404.
        assertEquals(404, call("GET", "propSheetDef/" + UUID.randomUUID(), null).statusCode());
    }

    @Test
    void propSheetJobsKeepEveryVersion() throws Exception {
        String defId = createDef();
        // The sheets are created directly through the factories inside one forced transaction and
        // committed, so the REST calls below can read them.
        Repository repository = PropertyConfiguration.getInstance().getRepository();
        TxManager txManager = repository.getTxManager();
        txManager.forceBegin();
        Transaction transaction = repository.createSession().beginTransaction();
        var def = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(UUID.fromString(defId));
        // dbSheet is a plain sheet holding port 1 and pw secret; vcSheet is a versioned sheet
        // whose path pattern contains an {id} placeholder.
        var dbSheet = PropSheetFactoryRegistry.getFactory().createPropSheet(null, def, Map.of("port", "1", "pw", "secret"));
        var vcSheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet("/propSheets/{id}", null, def, null);
        // The handle pairs the versioned sheet's path with the id of the commit recorded for
        // tester.
        Handle handle = new Handle(vcSheet.getPersistenceData().getPath(), transaction.commitAndEnd("tester").getId());
        txManager.commit();
        txManager.forceEnd();

        // a commit handle is restored in a new session
        txManager.forceBegin();
        repository.createSession();
        try {
            var sheets = PropSheetFactoryRegistry.getFactory().restoreWithHandlesIntoMap(List.of(handle));
            assertEquals(handle.getPath(), sheets.get(handle).getPersistenceData().getPath());
        }
        finally {
            repository.getSession().close();
            txManager.forceEnd();
        }

        // pw is the second property returned, and its value comes back masked.
        JSONArray dbValues = obj("GET", "propSheet/" + dbSheet.getId(), null).getJSONArray("properties");
        assertEquals("****", dbValues.getJSONObject(1).getString("value"));
        // Slashes in the sheet path are sent as %26 so the whole path fits in one URL segment. The
        // suffix .-1 reads the latest version and .N a numbered one.
        String h = "propSheet/" + vcSheet.getPersistenceData().getPath().replace("/", "%26");
        assertEquals(1, obj("GET", h + ".-1", null).getInt("versionCount"));
        String port = "{\"name\":\"port\",\"value\":\"9\",\"secure\":false}";
        // The version header carries the version the client expects. 0 does not match the current
        // version 1, so the write is refused with 409.
        assertEquals(409, call("PUT", h + ".-1/propValues/port", port, "version", "0").statusCode());
        // Each accepted write raises the version by one: 1 becomes 2 here, then 3, 4, 5 and 6
        // after the next four writes, which is why they send 2 to 5.
        obj("PUT", h + ".-1/propValues/port", port, "version", "1");
        assertEquals(200, call("PUT", h + ".-1/allPropValues", "{\"port\":\"10\",\"pw\":\"x\"}", "version", "2").statusCode());
        // The batch body is a single properties-format string with newline-separated name=value
        // lines.
        assertEquals(200, call("PUT", h + ".-1/allPropValuesFromBatch", "{\"properties\":\"port=11\\npw=y\"}",
                "version", "3").statusCode());
        obj("PUT", h + ".-1/propValues", "{\"name\":\"extra\",\"value\":\"e\",\"secure\":false}", "version", "4");
        assertEquals(200, call("DELETE", h + ".-1/propValues/port", null, "version", "5").statusCode());

        JSONObject latest = obj("GET", h + ".-1", null);
        assertEquals(6, latest.getInt("version"));
        // port was deleted and extra added, which leaves extra and pw in name order.
        assertEquals("extra, pw", names(latest.getJSONArray("properties")));
        // Version 1 still shows port's definition default 8080, and version 2 shows the 9 from the
        // first edit.
        assertEquals("8080", array("GET", h + ".1/propValues", null).getJSONObject(0).getString("value"));
        assertEquals("9", array("GET", h + ".2/propValues", null).getJSONObject(0).getString("value"));
        // substring(10) drops the "propSheet/" prefix, so the right side is the same sheet's
        // latest version; the diff then names extra, port and pw.
        JSONArray diff = array("GET", h + ".1/compare/" + h.substring(10) + ".-1", null);
        assertEquals("extra, port, pw", names(diff));
        // A path with no stored sheet gives 404.
        assertEquals(404, call("GET", "propSheet/%26propSheets%26none.-1", null).statusCode());

        // A prop def added with a default fills the definition's sheets; deleting it clears them.
        String values = "propSheet/" + dbSheet.getId() + "/propValues";
        // Adding host with default h to the definition gives dbSheet a host value, which sorts
        // first in its list.
        obj("PUT", "propSheetDef/" + defId + "/propDefs", "{\"name\":\"host\",\"type\":\"TEXT\",\"value\":\"h\"}");
        assertEquals("h", array("GET", values, null).getJSONObject(0).getString("value"));
        assertEquals(204, call("DELETE", "propSheetDef/" + defId + "/propDefs/host", null).statusCode());
        // After host's definition is deleted, only port and pw remain on the sheet.
        assertEquals("port, pw", names(array("GET", values, null)));
    }

    @Test
    void setPropValuesKeepsLocalValueOverTemplate() {
        PropSheet template = new PropSheet();
        template.setPropValue("port", "80");
        PropSheet sheet = new PropSheet();
        sheet.setTemplate(template);
        sheet.setPropValue("port", "8080");
        // setPropValues replaces the sheet's own 8080 with 9090, and the template's 80 plays no
        // part in the result.
        sheet.setPropValues(Map.of("port", "9090"));
        assertEquals("9090", sheet.getPropValue("port"));
    }

    @Test
    void diffReportListsNameDefinedOnOneSideAsNew() {
        PropSheetDef def = new PropSheetDef();
        TxManager txManager = PropertyConfiguration.getInstance().getRepository().getTxManager();
        // The port prop def is created inside a forced transaction; the sheets below are never
        // saved.
        txManager.forceBegin();
        def.createPropDef(PropDef.PropDefType.TEXT, "port");
        txManager.forceEnd();
        PropSheet left = new PropSheet();
        left.setPropSheetDef(def);
        // Only left has a definition, and neither side holds values, yet port still counts as a
        // new left value; swapping the sides turns it into a new right value.
        PropSheetDiffReport report = new PropSheetDiffReport(List.of(left), List.of(new PropSheet()));
        // With one side having no definition, the types are still reported as matching.
        assertTrue(report.doPropDefTypesMatch());
        assertEquals(1, report.getNewLeftPropValues().size());
        assertEquals(1, new PropSheetDiffReport(List.of(new PropSheet()), List.of(left)).getNewRightPropValues().size());
    }

    @Test
    void metadataServiceClaimsStateLeftLockedByStoppedProcess() throws Exception {
        Repository repository = PropertyConfiguration.getInstance().getRepository();
        TxManager txManager = repository.getTxManager();
        txManager.forceBegin();
        // Inserts generator state for a generator named gone, locked with Y, whose scan end commit
        // 5 is ahead of its newest scanned commit 0.
        txManager.getSession().createSQLQuery("insert into vc_persistent_meta_gen_state (id, metadata_generator,"
                + " metadata_generator_version, scan_end_commit, newest_scanned_commit, locked) values (:id, 'gone', 1, 5, 0, 'Y')")
                .setParameter("id", UUID.randomUUID().toString()).executeUpdate();
        txManager.commit();
        txManager.forceEnd();
        RecordMetadataService service = new RecordMetadataService(repository);
        // The service runs on its own thread and must finish within five seconds. shutdown is
        // called before the assertion, so the service is stopped even when the check fails.
        Thread thread = new Thread(service);
        thread.start();
        thread.join(5000);
        boolean finished = !thread.isAlive();
        service.shutdown();
        assertTrue(finished);
    }

    @Test
    void sheetDeletedInSessionIsNotListed() throws Exception {
        Repository repository = PropertyConfiguration.getInstance().getRepository();
        repository.getTxManager().forceBegin();
        var session = repository.createSession();
        try {
            var factory = PropSheetFactoryRegistry.getFactory();
            // The sheet is created and deleted in the same uncommitted session, and listing the
            // path must not return it.
            factory.deletePropSheet(factory.createVersionedPropSheet("/deletedSheets/{id}", null, "gone"));
            assertEquals(0, session.restoreAllInPath(PropSheet.class, "/deletedSheets").size());
        }
        finally {
            session.close();
            repository.getTxManager().forceEnd();
        }
    }

    /**
     * Joins the name field of each element with ", " in array order, so a whole list can be
     * checked in one assertion.
     */
    static String names(JSONArray array) throws Exception {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getJSONObject(i).getString("name");
        }
        return String.join(", ", result);
    }

    @Test
    void resolveHttpValuesFromBasicAuthSource() throws Exception {
        HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/values", exchange -> {
            // The source answers 200 with three items only when the Authorization header equals
            // the fixed Basic value; otherwise it answers 401 with no body, signalled by length
            // -1.
            boolean ok = "Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"items\":[{\"id\":\"a\",\"n\":\"A\"},{\"id\":\"b\",\"n\":\"B\"},{\"id\":\"c\",\"n\":\"C\"}]}".getBytes();
            exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
            exchange.getResponseBody().write(ok ? body : new byte[0]);
            exchange.close();
        });
        source.start();
        try {
            // The query maps the JSON: items is the list, id gives each value and n its label. The
            // password comes last so each call can append its own.
            String query = "propSheetDef/noPropSheet/resolveHttpValues?httpFormat=JSON&httpBasePath=items"
                    + "&httpValuePath=id&httpLabelPath=n&httpUsername=u&httpUrl=http://127.0.0.1:"
                    + source.getAddress().getPort() + "/values&httpPassword=";
            // items=1-5 asks past the end of three items. The reply is clipped to indexes 1 and 2,
            // B and C, and Content-Range reports 1-2/3.
            HttpResponse<String> response = call("GET", query + "p", null, "Range", "items=1-5");
            assertEquals("1-2/3", response.headers().firstValue("Content-Range").get());
            assertEquals("[{\"label\":\"B\",\"value\":\"b\"},{\"label\":\"C\",\"value\":\"c\"}]", response.body().trim());
            // The open-ended range items=1- gives the same 1-2/3.
            assertEquals("1-2/3", call("GET", query + "p", null, "Range", "items=1-").headers().firstValue("Content-Range").get());
            // Another password changes the Authorization header, so the source answers 401 and the
            // property server replies with a 5xx status.
            assertTrue(call("GET", query + "wrong", null).statusCode() >= 500);
        }
        finally {
            source.stop(0);
        }
    }
}
