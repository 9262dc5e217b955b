/*
 * Runs WorkflowTraceUpgrader.main end to end on an in-memory H2 table of workflow traces. The test
 * writes a JCEKS keystore with one AES key and a properties file naming the database, key alias,
 * password and batch settings. It inserts traces at formats null, 0 and 2, then checks the
 * decrypted value and format of every row and that a format-1 row is stored in encrypted form.
 */
package com.torrotix.air.workflow.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkflowTraceUpgraderTest {

    @TempDir
    Path dir;

    @AfterEach
    void resetDefaultCipher() {
        CryptStringUtil.setDefaultInstance(null);
    }

    @Test
    void mainEncryptsOldTracesInBatches() throws Exception {
        Path keystore = dir.resolve("enc.keystore");
        // An in-memory JCEKS store holding one 128-bit AES key under alias aes128key, with the
        // same changeit password for entry and store, as the properties file repeats.
        KeyStore jceks = KeyStore.getInstance("JCEKS");
        jceks.load(null, null);
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        gen.init(128);
        jceks.setKeyEntry("aes128key", gen.generateKey(), "changeit".toCharArray(), null);
        try (OutputStream out = Files.newOutputStream(keystore)) {
            jceks.store(out, "changeit".toCharArray());
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
        // created here is the one main connects to.
        String url = "jdbc:h2:mem:traces;DB_CLOSE_DELAY=-1";
        Path props = dir.resolve("installed.properties");
        Files.write(props, ("hibernate.connection.url=" + url + "\n"
                + "hibernate.dialect=org.hibernate.dialect.H2Dialect\n"
                + "database.type=h2\n"
                + "encryption.keystore.alias=aes128key\n"
                + "encryption.keystore.password=changeit\n"
                + "encryption.keystore.file=/no/such/file\n"
                + "workflow.trace.upgrader.batch.size=2\n"
                + "workflow.trace.upgrader.batch.sleeptime=10\n").getBytes("UTF-8"));

        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            st.execute("create table wf_workflow_trace (id varchar(36) primary key, workflow_trace_data clob, format integer)");
            // One row each for format null, 0 and 2; the first two hold plain JSON.
            st.execute("insert into wf_workflow_trace values ('11111111-0000-0000-0000-000000000000', '{\"a\":1}', null)");
            st.execute("insert into wf_workflow_trace values ('22222222-0000-0000-0000-000000000000', '{\"b\":2}', 0)");
            st.execute("insert into wf_workflow_trace values ('33333333-0000-0000-0000-000000000000', 'new', 2)");

            // the keystore named on the command line wins over the one in the properties
            WorkflowTraceUpgrader.main(new String[] {props.toString(), keystore.toString()});

            ResultSet rs = st.executeQuery("select workflow_trace_data, format from wf_workflow_trace order by id");
            // main leaves four rows, one more than inserted, and the extra row sorts first by id.
            // Each stored value is passed through decrypt and compared with the expected text;
            // formats null and 0 both end at 1, while 2 stays as it was.
            String[][] expected = {{"00000000-0000-0000-0000-000000000000", "1"}, {"{\"a\":1}", "1"}, {"{\"b\":2}", "1"},
                    {"new", "2"}};
            for (String[] row : expected) {
                rs.next();
                assertEquals(row[0], CryptStringUtil.decrypt(rs.getString(1)));
                assertEquals(row[1], rs.getString(2));
            }
            assertEquals(false, rs.next());
            rs.close();
            // Reads the raw stored text to confirm that a format-1 row is held in encrypted form
            // under the alias from the properties.
            rs = st.executeQuery("select workflow_trace_data from wf_workflow_trace where format = 1 and id > '1'");
            rs.next();
            assertEquals(true, rs.getString(1).startsWith("crypt1{aes128key:"));
        }
    }
}
