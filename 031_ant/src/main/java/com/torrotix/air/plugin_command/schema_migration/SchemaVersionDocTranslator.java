package com.torrotix.air.plugin_command.schema_migration;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An interface used to move a document up to version of interest so that it can be validated and used by the plugin 
 * framework software for version N.  Subclasses of this abstract class will implement needed translations to move
 * a document up from version to version.
 */
public abstract class SchemaVersionDocTranslator { 

    /**
     * A method that will transform a document from version N-1 of the schema version descriptor of interest to 
     * version N.  The translator must understand how it as ennunciated for it to be able to act on them 
     * specifically.  Attempting to modify broader scoped structures will require a new translator to be created.
     *
     * @param doc the current model doc to translate forward
     * @throws XPathExpressionException
     * @throws DOMException
     * @throws SchemaValidationException
     */
    public abstract void transform(Document doc) throws XPathExpressionException, DOMException, SchemaValidationException;

    /**
     * Moves an element and its descendants from originalNamespace to newNamespace, keeping local
     * names. An element in any other namespace stops the descent, so its subtree is left
     * unchanged. Non-element nodes are skipped. Local names need a namespace-aware parse.
     */
    protected void transformNodeNamespace(Document doc, Node node, String originalNamespace, String newNamespace) {
        if (!(node instanceof Element)) {
            return;
        }
        
        if(originalNamespace.equals(node.getNamespaceURI())) {
            doc.renameNode(node, newNamespace, node.getLocalName());

            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                transformNodeNamespace(doc, childNodes.item(i), originalNamespace, newNamespace);
            }
        }
    }
}
