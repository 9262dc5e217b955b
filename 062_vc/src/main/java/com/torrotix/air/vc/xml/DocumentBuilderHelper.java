/*
 * Hands out XML DocumentBuilder objects, one per calling thread, through a single lazily created
 * helper that owns one shared factory. Each thread's builder is made on its first request, cached
 * in a ThreadLocal, and reset before every return.
 */
package com.torrotix.air.vc.xml;

import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Threadsafe XML DocumentBuilder helper.
 * Each thread keeps its own doc-builder, which is reset before every use.
 *
 */
public class DocumentBuilderHelper {
    
    private static DocumentBuilderHelper instance = null;

    /**
     * @return the instance of the DocumentBuilderHelper class
     */
    public static synchronized DocumentBuilderHelper getInstance() {
        // The check runs under the class lock, so concurrent first callers still get one helper
        // and one factory.
        if (instance == null) {
            instance = new DocumentBuilderHelper();
        }
        return instance;
    }    
    
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        return getInstance().getBuilder();
    }
    
    
    private final DocumentBuilderFactory factory;

    /**
     * Builders are not shared across threads; each thread reuses only its own.
     */
    private final ThreadLocal<DocumentBuilder> docBuilders = new ThreadLocal<DocumentBuilder>();

    private DocumentBuilderHelper() {
        factory = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
    }

    private DocumentBuilder getBuilder() throws ParserConfigurationException {
        DocumentBuilder result = docBuilders.get();
        if (result == null) {
            result = factory.newDocumentBuilder();
            docBuilders.set(result);
        }
        // Reset runs even on a new builder, so every caller starts from the factory's settings.
        result.reset();
        return result;
    }
}
