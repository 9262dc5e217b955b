/*
 * Tests DocumentUpdater on an ISO-8859-1 file by applying five queued XPath edits and checking the
 * pretty-printed output byte for byte, with the encoding declaration and the é kept. A second
 * updater queues two removes, one of which matches nothing. With failWithoutMatch set, processing
 * must throw a RuntimeException whose message counts the unmatched patterns.
 */
package com.torrotix.air.plugin.update_xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** update_xml: XPath edits on a real file, written back in its own encoding. */
class DocumentUpdaterTest {

    @TempDir
    Path dir;

    @Test
    void appliesEditsAndPrettyPrintsInTheDocumentsEncoding() throws Exception {
        Path file = dir.resolve("server.xml");
        // The bytes are written as ISO-8859-1, so the é is a single byte and reads back right only
        // if the updater keeps that encoding on output.
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<server><port>80</port>"
                + "<name>caf\u00e9</name><old/><list><item>a</item></list></server>").getBytes(StandardCharsets.ISO_8859_1));
        DocumentUpdater updater = new DocumentUpdater(DocumentBuilderFactory.newInstance());
        updater.setPrettyPrint(true);
        updater.setFailWithoutMatch(true);
        updater.addReplaceWithText("/server/port/text()", "8080");
        updater.addInsertChild("/server/list", "<item>b &amp; c</item>");
        updater.addSetAttrText("/server/name", "lang", "fr");
        updater.addRemoveNode("/server/old");
        // The expected output has item[1] replaced by the attribute-only element while the
        // inserted item stays in second place.
        updater.addReplaceWithXml("/server/list/item[1]", "<item x=\"1\"/>");
        Path out = dir.resolve("out.xml");
        try (InputStream in = new FileInputStream(file.toFile())) {
            updater.processDocument(new InputSource(in), () -> Files.newOutputStream(out));
        }

        // Pretty-printed lines end with the platform separator, and the trailing empty string in
        // the join makes the expected text end with one.
        String nl = System.lineSeparator();
        assertEquals(String.join(nl, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>", "<server>",
                "  <port>8080</port>", "  <name lang=\"fr\">caf\u00e9</name>", "  <list>", "    <item x=\"1\"/>",
                "    <item>b &amp; c</item>", "  </list>", "</server>", ""),
                new String(Files.readAllBytes(out), StandardCharsets.ISO_8859_1));

        DocumentUpdater strict = new DocumentUpdater(DocumentBuilderFactory.newInstance());
        strict.setFailWithoutMatch(true);
        strict.addRemoveNode("/server/missing");
        strict.addRemoveNode("/server/old");
        // Here the input is given by URI, not by stream, and each output request gets a fresh
        // ByteArrayOutputStream.
        RuntimeException e = assertThrows(RuntimeException.class, () -> strict.processDocument(
                new InputSource(file.toUri().toString()), ByteArrayOutputStream::new));
        // Only /server/missing fails, because /server/old is still in server.xml; the first run
        // wrote its result to out.xml.
        assertEquals("1 patterns failed to find matches", e.getMessage());
    }
}
