/*
 * Converts between one type and DOM XML in both directions: reading takes a whole document or one
 * element, and writing builds either a new document, whose creation may fail, or an element inside
 * a caller's document.
 */
package com.torrotix.commons.xml.marshall;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts objects of one type to and from XML elements and documents.
 */
public interface XMLHelper<T> {

    T toObject(Document doc);

    T toObject(Element element);

    List<T> toObjectList(Document doc);

    List<T> toObjectList(Element element);

    Document toXML(T object) throws ParserConfigurationException;

    Document toXML(T[] array) throws ParserConfigurationException;

    Element toXML(T object, Document doc);

    Element toXML(T[] array, Document doc);
}
