package de.melledor.meditec.nim.czmxml;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.List;

import javax.xml.XMLConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;
import org.w3c.dom.ls.LSSerializer;

/**
 * A resource resolver for XSDs using DOM API level 3.
 * 
 */
public class XmlSchemaResourceResolver implements LSResourceResolver {
	/** Base path */
	private static final String SCHEMA_BASE_PATH = "classpath:/new-style-schemas";

	/** Logger. */
	private Log logger = LogFactory.getLog(getClass());

	/** The DOM implementation to use. */
	private DOMImplementationLS domImplLS;

	/** The list of enhanced storage retrieve IOD names */
	private List<String> enhancedStorageRetrieveIodNames;

	/** The list of enhanced query request IOD names */
	private List<String> enhancedQueryRequestIodNames;

	/** The list of enhanced query response IOD names */
	private List<String> enhancedQueryResponseIodNames;

	/** Resource loader */
	private ResourceLoader resourceLoader;

	/**
	 * Constructor
	 * 
	 * @param resourceLoader
	 *            resource loader
	 * @param enhancedStorageRetrieveIodNames
	 *            list of IOD names supported by storage retrieve
	 * @param enhancedQueryRequestIodNames
	 *            list of IOD names supported by query request
	 * @param enhancedQueryResponseIodNames
	 *            list of IOD names supported by query response
	 * @throws ClassNotFoundException exception
	 * @throws InstantiationException exception
	 * @throws IllegalAccessException exception
	 */
	public XmlSchemaResourceResolver(ResourcePatternResolver resourceLoader, List<String> enhancedStorageRetrieveIodNames,
			List<String> enhancedQueryRequestIodNames, List<String> enhancedQueryResponseIodNames) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
		// The registry is asked for an implementation with the DOM Level 3 Load and Save feature.
		// It is used for parsing, creating inputs and serializing.
		this.domImplLS = (DOMImplementationLS) registry.getDOMImplementation("LS");
		this.enhancedStorageRetrieveIodNames = enhancedStorageRetrieveIodNames;
		this.enhancedQueryRequestIodNames = enhancedQueryRequestIodNames;
		this.enhancedQueryResponseIodNames = enhancedQueryResponseIodNames;
		this.resourceLoader = resourceLoader;
	}

	@Nullable
	@Override
	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
		LSInput lsi = null;
		try {
			if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type)) {
				if (logger.isDebugEnabled()) {
					logger.debug("namespaceURI: \"" + namespaceURI + "\", publicId: \"" + publicId + "\", systemId: \"" + systemId
							+ "\", baseURI: \"" + baseURI);
				}
				
				// startsWith also matches the per-IOD namespaces that the enhancement imports.
				// When the parser follows those imports, it calls back here and they are served
				// from the classpath.
				if (namespaceURI != null
						&& namespaceURI.startsWith(Namespaces.CZM_XML_EXTENDED_INFORMATION_OBJECT)) {
					lsi = domImplLS.createLSInput();
					Resource res = resourceLoader.getResource(getPath(namespaceURI, systemId));
					lsi.setSystemId(systemId);
					// The base URI is the real classpath location, so relative references inside
					// this schema resolve next to it rather than against systemId.
					lsi.setBaseURI(res.getURI().toString());
					lsi.setByteStream(res.getInputStream());
					logger.info("LSInput base URI: " + lsi.getBaseURI());
				} else if (enhancedStorageRetrieveIodNames != null && namespaceURI != null && namespaceURI.equals(Namespaces.CZM_XML_MESSAGE)
						&& systemId != null && (systemId.endsWith("CzmXml-Retrieve_Response.xsd")
								|| systemId.endsWith("CzmXml-Storage_Request.xsd"))) {
					lsi = domImplLS.createLSInput();
					String adjDocAsStrg = enhanceResource(resourceLoader.getResource(getPath(namespaceURI, systemId)), enhancedStorageRetrieveIodNames,
							false);
					logger.info("enhanced schema resource: " + adjDocAsStrg);
					lsi.setStringData(adjDocAsStrg);
				} else if (enhancedQueryRequestIodNames != null && namespaceURI != null && namespaceURI.equals(Namespaces.CZM_XML_MESSAGE)
						&& systemId != null && systemId.endsWith("CzmXml-Query_Request.xsd")) {
					lsi = domImplLS.createLSInput();
					String adjDocAsStrg = enhanceResource(resourceLoader.getResource(getPath(namespaceURI, systemId)), enhancedQueryRequestIodNames,
							false);
					logger.info("enhanced schema resource: " + adjDocAsStrg);
					lsi.setStringData(adjDocAsStrg);
				} else if (enhancedQueryResponseIodNames != null && namespaceURI != null && namespaceURI.equals(Namespaces.CZM_XML_MESSAGE)
						&& systemId != null && systemId.endsWith("CzmXml-Query_Response.xsd")) {
					lsi = domImplLS.createLSInput();
					String adjDocAsStrg = enhanceResource(resourceLoader.getResource(getPath(namespaceURI, systemId)), enhancedQueryResponseIodNames,
							true);
					logger.info("enhanced schema resource: " + adjDocAsStrg);
					lsi.setStringData(adjDocAsStrg);
				}
			}

			// This stays null for non-XSD types and for namespaces that are not matched. The
			// parser then falls back to its default resolution.
			return lsi;
		} catch (IOException e) {
			// The interface method cannot throw checked exceptions, so an I/O failure is rethrown
			// as unchecked with the systemId.
			throw new RuntimeException("Failure resolving resource: \"" + systemId + "\"", e);
		}
	}

	/**
	 * Utility method
	 * @param namespaceURI namespace URI
	 * @param systemId system ID
	 * @return path
	 */
	private String getPath(String namespaceURI, String systemId) {
		// The CZM_XML part of the namespace becomes the classpath base, and only the file name of
		// systemId is kept. For example, a systemId of "../x/Namespace.xsd" contributes
		// "Namespace.xsd".
		return namespaceURI.replace(Namespaces.CZM_XML, SCHEMA_BASE_PATH)
				+ "/" + systemId.substring(systemId.lastIndexOf("/") + 1);
	}

	/**
	 * Enhancing the document.
	 * @param resource resource 
	 * @param enhancedIodNames list of enhanced iod names
	 * @param isQueryResponse flag whether it's a query response or not
	 * @return enhanced document
	 * @throws IOException exception
	 */
	private String enhanceResource(final Resource resource, final List<String> enhancedIodNames, final boolean isQueryResponse) throws IOException {
		LSParser parser = domImplLS.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
		LSInput lsi = domImplLS.createLSInput();
		lsi.setByteStream(resource.getInputStream());
		Document doc = parser.parse(lsi);

		enhanceResource(doc, enhancedIodNames, isQueryResponse);

		return writeXmlToString(doc);
	}

	/**
	 * Utility method which changes the document.
	 * @param doc XML document
	 * @param enhancedIodNames list of enhanced iod names
	 * @param isQueryResponse flag whether it's a query response or not
	 */
	private void enhanceResource(final Document doc, final List<String> enhancedIodNames, final boolean isQueryResponse) {
		// The namespace declarations and imports must cover every name in the list, because
		// addChoiceElements refers to each one by its xioN prefix.
		addTargetNamespace(doc, enhancedIodNames);
		addIncludeStatements(doc, enhancedIodNames);
		addChoiceElements(doc, enhancedIodNames, isQueryResponse);
	}

	/**
	 * Utility method which adds target namespaces
	 * @param doc XML document
	 * @param enhancedIodNames list of enhanced iod names
	 */
	private void addTargetNamespace(final Document doc, final List<String> enhancedIodNames) {
		// add target namespace
		Element docElem = doc.getDocumentElement();
		int i = 0;
		for (String iodName : enhancedIodNames) {
			String namespace = Namespaces.CZM_XML_EXTENDED_INFORMATION_OBJECT + "/" + iodName;
			// Declares xio1, xio2, … one per IOD name. For example, names [A, B] give xmlns:xio1
			// ending in "/A" and xmlns:xio2 ending in "/B".
			docElem.setAttribute("xmlns:xio" + (++i), namespace);
		}
	}

	/**
	 * Utility method which adds include statements.
	 * @param doc XML document
	 * @param enhancedIodNames list of enhanced iod names
	 */
	private void addIncludeStatements(final Document doc, final List<String> enhancedIodNames) {
		// add includes
		Element docElem = doc.getDocumentElement();
		for (String iodName : enhancedIodNames) {
			Element elem = doc.createElement("xs:import");
			elem.setAttribute("namespace", Namespaces.CZM_XML_EXTENDED_INFORMATION_OBJECT + "/" + iodName);
			elem.setAttribute("schemaLocation", "../ExtendedInformationObject/" + iodName + "/Namespace.xsd");
			// Each import is put before the current first child, so all imports come before the
			// schema's other content, as XSD requires, but in reverse list order. The order does
			// not matter to the schema.
			docElem.insertBefore(elem, docElem.getFirstChild());
		}
	}

	/**
	 * Utility method which adds choice elements.
	 * @param doc XML document
	 * @param enhancedIodNames list of enhanced iod names
	 * @param isQueryResponse flag whether it's a query response or not
	 */
	private void addChoiceElements(final Document doc, final List<String> enhancedIodNames, final boolean isQueryResponse) {
		NodeList nodeList = doc.getElementsByTagName("xs:choice");
		// The schema must have exactly one element with the qualified name "xs:choice", so the
		// prefix must be "xs". None or several throws, and the resource is not resolved.
		if (nodeList == null || nodeList.getLength() != 1) {
			throw new IllegalStateException("A unique xs:choice node is expected.");
		}

		// add element IOD as choice
		Node choiceElem = nodeList.item(0);
		int i = 0;
		for (String iodName : enhancedIodNames) {
			Element elem = doc.createElement("xs:element");
			// The prefix number must match the xmlns:xioN declared in addTargetNamespace. Both
			// loops walk the same list in the same order, so entry N gets prefix xioN in both
			// places.
			elem.setAttribute("ref", "xio" + (++i) + ":" + iodName);
			if (isQueryResponse) {
				elem.setAttribute("minOccurs", "0");
				elem.setAttribute("maxOccurs", "unbounded");
			}
			choiceElem.appendChild(elem);
		}
	}

	/**
	 * Returns an XML document representation as string.
	 * @param doc XML document
	 * @return document representation
	 */
	public final String writeXmlToString(final Document doc) {
		CharArrayWriter caw = new CharArrayWriter(8192);
		LSOutput out = domImplLS.createLSOutput();
		out.setCharacterStream(caw);
		out.setEncoding(doc.getXmlEncoding());
		writeXml(doc, out);
		return new String(caw.toCharArray());
	}

	/**
	 * Writes an XML document to the output.
	 * @param doc XML document
	 * @param out output
	 */
	private void writeXml(final Document doc, final LSOutput out) {
		LSSerializer ser = domImplLS.createLSSerializer();
		DOMConfiguration cfg = ser.getDomConfig();
		// Pretty-printing is only requested where the serializer supports it. This avoids an error
		// on implementations without that parameter.
		if (cfg.canSetParameter("format-pretty-print", Boolean.TRUE)) {
			cfg.setParameter("format-pretty-print", Boolean.TRUE);
		}
		ser.write(doc, out);
	}
}
