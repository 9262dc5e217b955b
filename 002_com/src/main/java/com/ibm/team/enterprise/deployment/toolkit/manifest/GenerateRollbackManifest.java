/*
 * Builds a rollback manifest from a deployment manifest XML by swapping its created and deleted
 * sections, so that whatever was deleted is listed to be recreated and the reverse. It parses the
 * input once in the constructor, then generate() edits that one DOM in a fixed order. That order
 * parks the created section under a temporary name, prunes and renames the deleted section, cleans
 * the updated section and restores the parked one. It then serializes the tree to the output path
 * and rewrites the file line by line with the configured encoding and line separator.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenerateRollbackManifest {

	private static final String CREATED_TAG = "created";
	private static final String DELETED_TAG = "deleted";
	private static final String UPDATED_TAG = "updated";
	/**
	 * Appended to "deleted" to form a placeholder element name that exists only between
	 * processCreatedTag and processDeletedTransientTag.
	 */
	private static final String TRANSIENT = "_tmp";

	private static final String CONTAINER_TAG = "container";
	private static final String RESOURCE_TAG = "resource";

	private static final String CHANGE_TYPE = "changeType";
	private static final String SIZE_TYPE = "size";
	private static final String LAST_MODIFIED_TIME_TYPE = "lastModifiedTimestamp";
	private static final String WORK_ITEM_NUMBER_TYPE = "workItemId";
	private static final String WORK_ITEM_UUID_TYPE = "workItemUUID";
	/**
	 * Together with MISSING_TRUE this marks a container or resource as missing only when the
	 * attribute value is exactly "true"; any other value keeps the node.
	 */
	private static final String MISSING_ATTRIBUTE = "missing";
	private static final String MISSING_TRUE = "true";

	private static final String IBM_1047 = "IBM-1047";
	private static final String XML_TRANSFORMER_INDENT_YES = "yes";
	
	/**
	 * Written twice: first by the transformer, then replaced by a copy with rewritten line
	 * endings.
	 */
	private final File outputManifest;
	private final String encoding;
	private final String lineSeparator;
	private final String indent;

	/**
	 * generate() edits this tree in place, so a second call would start from the already inverted
	 * sections.
	 */
	private final Document document;

	/**
	 * Parsing happens here, so an unreadable path or malformed XML fails at construction rather
	 * than in generate().
	 */
	protected GenerateRollbackManifest(String inputManifestPath, String outputManifestPath, String encoding, String lineSeparator, String indent) throws Exception {
		this.outputManifest = new File(outputManifestPath);
		this.encoding = encoding;
		this.lineSeparator = lineSeparator;
		this.indent = indent;

		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		// Coalescing turns CDATA into plain text merged with neighbouring text, and ignored
		// comments are left out of the output.
		documentBuilderFactory.setCoalescing(true);
		documentBuilderFactory.setIgnoringComments(true);
		// Do not resolve external entities from the parsed manifest
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		document = documentBuilder.parse(new File(inputManifestPath));
	}

	public GenerateRollbackManifest(String inputManifestPath, String outputManifestPath) throws Exception {
		// Defaults to the class's encoding constant, the platform line separator and indented
		// output.
		this(inputManifestPath, outputManifestPath, IBM_1047, System.lineSeparator(), XML_TRANSFORMER_INDENT_YES);
	}

	public void generate() throws Exception {
		// Returns false rather than failing when the file already exists; the transformer
		// overwrites the content either way.
		outputManifest.createNewFile();
		// Order matters: if "deleted" were renamed to "created" before the original created
		// section was parked, the created lookup would find two sections and they could no longer
		// be told apart.
		processCreatedTag();
		processDeletedTag();
		processUpdatedTag();
		processDeletedTransientTag();

		Transformer transformer = createTransformer();
		writeDocumentIntoOutputFile(transformer);

		convertOutputFileToZosEncoding();
	}

	private void processCreatedTag() {
		NodeList createdNodes = document.getElementsByTagName(CREATED_TAG);
		if (createdNodes.getLength() > 0) {
			// Temporary name so the original deleted section can still be found and swapped
			renameTag(createdNodes, DELETED_TAG+TRANSIENT);
			NodeList childNodes = createdNodes.item(0).getChildNodes(); 
			removeChangeTypeAttributeFromContainers(childNodes);
			cleanupResourceAttributesOfContainers(childNodes);
		}
	}

	/**
	 * Only the first deleted element is handled: missing entries are dropped, attributes are
	 * stripped, and it is renamed to created so rollback recreates what deployment removed.
	 */
	private void processDeletedTag() {
		NodeList deletedNodes = document.getElementsByTagName(DELETED_TAG);
		if (deletedNodes.getLength() > 0) {
			NodeList deletedChildNodes = deletedNodes.item(0).getChildNodes();
			removeMissingElements(deletedNodes, deletedChildNodes);
			// Child list re-read after the removals so the attribute passes see the pruned set.
			deletedChildNodes = deletedNodes.item(0).getChildNodes();
			removeChangeTypeAttributeFromContainers(deletedChildNodes);
			cleanupResourceAttributesOfContainers(deletedChildNodes);
			renameTag(deletedNodes, CREATED_TAG);
		}
	}

	/**
	 * The updated section keeps its name; only its change metadata is removed.
	 */
	private void processUpdatedTag() {
		NodeList updatedNodes = document.getElementsByTagName(UPDATED_TAG);
		if (updatedNodes.getLength() > 0) {
			NodeList updatedChildNodes = updatedNodes.item(0).getChildNodes(); 
			removeChangeTypeAttributeFromContainers(updatedChildNodes);
			cleanupResourceAttributesOfContainers(updatedChildNodes);
		}
	}

	private void processDeletedTransientTag() {
		NodeList deletedTmpNodes = document.getElementsByTagName(DELETED_TAG+TRANSIENT);
		if (deletedTmpNodes.getLength() > 0) {
			renameTag(deletedTmpNodes, DELETED_TAG);
		}
	}

	/**
	 * Renames only the first node of the list, with no namespace; the parameter names do not limit
	 * which tag is passed in.
	 */
	private void renameTag(NodeList deletedNodes, String createdTag) {
		document.renameNode(deletedNodes.item(0), null, createdTag);
	}

	/**
	 * Looks only at direct children named container, so text nodes and other elements are skipped.
	 */
	private void removeChangeTypeAttributeFromContainers(NodeList childNodes) {
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node container = childNodes.item(i);
			if (container.getNodeName().equals(CONTAINER_TAG)) {
				NamedNodeMap attributes = container.getAttributes();
				if (attributes.getNamedItem(CHANGE_TYPE) != null) {
					attributes.removeNamedItem(CHANGE_TYPE);
				}
			}
		}
	}

	private void cleanupResourceAttributesOfContainers(NodeList childNodes) {
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node container = childNodes.item(i);
			if (container.getNodeName().equals(CONTAINER_TAG)) {
				cleanUpAttributes(container);
			}
		}
	}

	private void cleanUpAttributes(Node container) {
		NodeList resources = container.getChildNodes();
		for(int i = 0; i < resources.getLength(); i++) {
			Node resource = resources.item(i);
			if (resource.getNodeName().equals(RESOURCE_TAG)) {
				cleanUpAttributesOnResource(resource.getAttributes());
			}
		}
	}

	/**
	 * Strips per-resource change metadata and keeps every other attribute, e.g. <resource name="A"
	 * size="10" workItemId="5"/> becomes <resource name="A"/>.
	 */
	private void cleanUpAttributesOnResource(NamedNodeMap attributes) {
		if (attributes.getNamedItem(SIZE_TYPE) != null) {
			attributes.removeNamedItem(SIZE_TYPE);
		}
		if (attributes.getNamedItem(LAST_MODIFIED_TIME_TYPE) != null) {
			attributes.removeNamedItem(LAST_MODIFIED_TIME_TYPE);
		}
		if (attributes.getNamedItem(WORK_ITEM_NUMBER_TYPE) != null) {
			attributes.removeNamedItem(WORK_ITEM_NUMBER_TYPE);
		}
		if (attributes.getNamedItem(WORK_ITEM_UUID_TYPE) != null) {
			attributes.removeNamedItem(WORK_ITEM_UUID_TYPE);
		}
	}

	private void removeMissingElements(NodeList deletedNodes, NodeList deletedChildNodes) {
		// Walks backwards because removeChild shrinks the live child list; a forward loop would
		// skip the node that slides into the removed index.
		for(int i = deletedChildNodes.getLength() - 1; i >= 0; i--) {
			Node container = deletedChildNodes.item(i);
			if (container.getNodeName().equals(CONTAINER_TAG)) {
				processDeletedContainers(deletedNodes, container);
			}
		}
	}

	/**
	 * A missing container is removed whole; otherwise only its missing resources are removed and
	 * the container stays.
	 */
	private void processDeletedContainers(NodeList deletedNodes, Node container) {
		if (isMissing(container)) {
			deletedNodes.item(0).removeChild(container);
		}
		else {
			removeMissingResources(container);
		}
	}

	private void removeMissingResources(Node container) {
		NodeList resources = container.getChildNodes();
		// Reverse loop for the same live-list reason as in removeMissingElements.
		for(int j = resources.getLength() - 1; j >= 0; j--) {
			Node resource = resources.item(j);
			if (resource.getNodeName().equals(RESOURCE_TAG)) {
				if (isMissing(resource)) {
					container.removeChild(resource);
				}
			}
		}
	}

	private boolean isMissing(Node node) {
		// getAttributes is non-null here because callers pass only container or resource elements.
		return  (node.getAttributes().getNamedItem(MISSING_ATTRIBUTE) != null) 
				&&	(MISSING_TRUE.equals(node.getAttributes().getNamedItem(MISSING_ATTRIBUTE).getNodeValue()));
	}

	private Transformer createTransformer() throws TransformerConfigurationException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The XML declaration and the bytes written both use the configured encoding, and the
		// rewrite step below reads the file back with that same encoding.
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, indent); 
		return transformer;
	}

	private void writeDocumentIntoOutputFile(Transformer transformer)
			throws TransformerFactoryConfigurationError, TransformerException {
		Source source = new DOMSource(document); 
		Result result = new StreamResult(outputManifest);
		transformer.transform(source, result);
	}

	private void convertOutputFileToZosEncoding() throws IOException {
		// Sibling file named after the output plus ".tmp"; it replaces the output only after the
		// copy is fully closed.
		File tempFile = new File(outputManifest.getAbsolutePath() + ".tmp");
		try(
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(outputManifest), encoding));
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(
						Files.newOutputStream(tempFile.getCanonicalFile().toPath()),encoding), true)) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, ends with lineSeparator, so "a\r\nb" becomes "a"
				// + sep + "b" + sep whatever endings the transformer produced.
				writer.print(line + lineSeparator);
			}
		} 
		// If the delete fails, the exception leaves the .tmp copy beside the untouched original.
		if (!outputManifest.delete()) {
			throw new RuntimeException(" [Error] Failed to delete file " + outputManifest.getCanonicalPath());
		}
		if (!tempFile.renameTo(outputManifest))
			throw new RuntimeException(" [Error] Failed to rename file " + tempFile.getCanonicalPath());
	}
}
