/*
 * Declares a SAX content handler that is also handed a Writer and a Transformer through setters.
 */
package com.torrotix.air.plugin.update_xml.output;

import java.io.Writer;

import javax.xml.transform.Transformer;

import org.xml.sax.ContentHandler;

public interface Outputter extends ContentHandler
{
    void setWriter(Writer writer);
    
    void setTransformer(Transformer t);
}
