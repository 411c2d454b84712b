/*
 * Wraps JDOM parsing, serialization, XSD validation and cached XSLT transformation behind one
 * shared instance. Parsing goes through one lazily built SAXBuilder with external entities
 * switched off. The parsed root is detached, so callers get an Element that belongs to no
 * Document. Serialization uses one of four lazily built XMLOutputter formats. The transform
 * overloads end in applyTransformer, which runs a Transformer looked up or compiled under an XSLT
 * id in a size-limited, access-ordered cache. Methods that touch the cache, the builder or the
 * outputters are synchronized on this object, so one thread at a time uses these shared objects.
 */
package de.melledor.meditec.nim.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.io.Resource;

public class XMLTools {

  private final Log logger = LogFactory.getLog(getClass());

  private String outputEncoding = "UTF-8";

  /**
   * Maps an XSLT id to its compiled Transformer. LimitedHashMap keeps at most 32 entries and drops
   * the least recently used one. Reads also change the access order, so every access goes through
   * synchronized methods.
   */
  private final Map<String, Transformer> transformerCache = new LimitedHashMap<>();

  /**
   * Created on first use by getBuilder and then reused by all makeJDOMElement overloads.
   */
  private SAXBuilder builder;

  /**
   * The four outputters are each created on first use by their getter and then reused: compact for
   * strings, pretty for files, compact on a single line without indent, and the XMLOutputter
   * default format.
   */
  private XMLOutputter stringOutputter;

  private XMLOutputter fileOutputter;

  private XMLOutputter singleLineOutputter;

  private XMLOutputter unformattedOutputter;

  public synchronized int getTransformerCacheSize() {
    return transformerCache.size();
  }

  public synchronized boolean containsTransformerCache(final String xsltID) {
    return transformerCache.containsKey(xsltID);
  }

  /**
   * Returns true only when an entry existed for a non-null id. A null id is ignored rather than
   * passed to the map.
   */
  public synchronized boolean removeFromTransformerCache(final String xsltID) {
    Object o = null;
    if (xsltID != null) {
      o = transformerCache.remove(xsltID);
    }
    return o != null;
  }

  public String getOutputEncoding() {
    return outputEncoding;
  }

  public void setOutputEncoding(final String outputEncoding) {
    this.outputEncoding = outputEncoding;
  }

  /**
   * Parses the string once only to read the root namespace URI, then lets the private validate
   * parse it again with validation on. Malformed input already fails in the first parse with a
   * JDOMException.
   */
  public void validate(final String instanzString, final File schemaLocation)
      throws JDOMException, IOException {
    Element root = makeJDOMElement(instanzString);
    String namespaceURI = root.getNamespaceURI();
    validate(instanzString, schemaLocation, namespaceURI);
  }

  /**
   * Serializes the element unformatted and validates that text. The element's own namespace URI
   * decides how the schema file is bound.
   */
  public void validate(final Element instanzElement, final File schemaLocation)
      throws JDOMException, IOException {
    String namespaceURI = instanzElement.getNamespaceURI();
    validate(createUnformattedStringPresentation(instanzElement), schemaLocation, namespaceURI);
  }

  /**
   * Validation happens as a side effect of building the document: a schema violation surfaces as a
   * JDOMException from build, and nothing is returned on success. A missing schema file is
   * reported first as FileNotFoundException carrying its path.
   */
  private static void validate(final String instanzString, final File schemaLocation,
      final String namespaceURI) throws JDOMException, IOException {
    if (!schemaLocation.exists()) {
      throw new FileNotFoundException(schemaLocation.getPath());
    }

    // A new validating builder is made on each call, naming the Xerces SAX parser class, so
    // validation settings never reach the shared builder from getBuilder.
    SAXBuilder validationBuilder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", true);

    // set SAX built-in features
    // - validation
    validationBuilder.setFeature(
        "http://apache.org/xml/features/validation/schema", true);
    // - no resolution of external entities
    validationBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    validationBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // set build-in properties
    if (namespaceURI.length() == 0) {
      String s = schemaLocation.toURI().toURL().toString();
      validationBuilder.setProperty(
          "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", s);
    } else {
      String s = namespaceURI + " " + schemaLocation.toURI().toString();
      validationBuilder.setProperty(
          "http://apache.org/xml/properties/schema/external-schemaLocation", s);
    }

    // Create Document object, this will trigger validation at the same time
    validationBuilder.build(new StringReader(instanzString));
  }

  /**
   * On a cache miss for xsltID, the stylesheet is produced first: the resource is read as UTF-8
   * text and transformed by the creation XSLT (cached under creationXsltID). That output is then
   * compiled and cached under xsltID. On a hit, none of the creation arguments are read, and the
   * cached Transformer runs directly with no stylesheet parameters.
   */
  public synchronized Element transform(
      final String xsltID, final String creationXsltID,
      final String creationXsltString, final Resource creationResource,
      final Element instanzElement) throws TransformerException, IOException {

    // Is XSLT in transformer cache?
    Transformer transformer = null;
    if (xsltID != null) {
      transformer = transformerCache.get(xsltID);
    }

    Element resultElement;

    // XSLT is not part of cache. It should be created
    if (transformer == null) {
      // Two chained transforms: the creation step yields stylesheet text, which the next call
      // compiles, caches and applies to instanzElement.
      String xsltString = transform(creationXsltID, creationXsltString,
          IOUtils.toString(creationResource::getInputStream, StandardCharsets.UTF_8));
      resultElement = transform(xsltID, xsltString, instanzElement);
    } else {
      // Applying the cached Transformer here skips the second cache lookup. The result is built as
      // a JDOM Document, and its root is returned still attached to it.
      JDOMResult result = new JDOMResult();
      applyTransformer(xsltID, transformer, new JDOMSource(instanzElement), result, new HashMap<String, String>());
      resultElement = result.getDocument().getRootElement();
    }

    return resultElement;
  }

  /**
   * A null xsltString is accepted when xsltID is already cached, because the stylesheet source is
   * read only when a Transformer has to be compiled.
   */
  public synchronized Element transform(
      final String xsltID, final String xsltString, final Element instanzElement)
      throws TransformerException {

    StreamSource xsltSource = null;
    if (xsltString != null) {
      // The trace output parses the stylesheet for pretty printing. Any failure there is
      // swallowed, so logging never stops the transform; a malformed stylesheet fails later, at
      // compilation.
      if (logger.isTraceEnabled()) {
        try {
          logger.trace("using xslt: " + createFormattedStringPresentation(xsltString));
        } catch (Exception ex) {
          // nothing
        }
      }
      xsltSource = new StreamSource(new StringReader(xsltString));
    }

    // JDOMResult collects the output as a Document, and its root element is returned without being
    // detached.
    JDOMResult result = new JDOMResult();
    transform(xsltID, xsltSource, new JDOMSource(instanzElement), result, new HashMap<String, String>());
    return result.getDocument().getRootElement();
  }

  /**
   * String-in, string-out variant: the instance is read from text and the output is written into a
   * StringWriter, with an empty parameter map.
   */
  public synchronized String transform(
      final String xsltID, final String xsltString, final String instanzString) throws TransformerException {

    StreamSource xsltSource = null;
    if (xsltString != null) {
      if (logger.isTraceEnabled()) {
        try {
          logger.trace("using xslt: " + createFormattedStringPresentation(xsltString));
        } catch (Exception ex) {
          // nothing
        }
      }
      xsltSource = new StreamSource(new StringReader(xsltString));
    }

    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    transform(
        xsltID, xsltSource,
        new StreamSource(new StringReader(instanzString)),
        result, new HashMap<String, String>());

    return writer.toString();
  }

  /**
   * Same as the three-argument string variant, but each map entry becomes a stylesheet parameter
   * of that name.
   */
  public synchronized String transform(
      final String xsltID, final String xsltString,
      final String instanzString, final Map<String, String> arguments) throws TransformerException {

    StreamSource xsltSource = null;
    if (xsltString != null) {
      if (logger.isTraceEnabled()) {
        try {
          logger.trace("using xslt: " + createFormattedStringPresentation(xsltString));
        } catch (Exception ex) {
          // nothing
        }
      }
      xsltSource = new StreamSource(new StringReader(xsltString));
    }

    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    transform(
        xsltID, xsltSource,
        new StreamSource(new StringReader(instanzString)),
        result, arguments);

    return writer.toString();
  }

  /**
   * Compiles only when the id is null or not cached. On a hit the xslt argument is ignored, so the
   * id alone decides which stylesheet runs. With a null id the stylesheet is compiled on every
   * call and never cached.
   */
  public synchronized void transform(
      final String xsltID, final Source xslt, final Source instanz,
      final Result output, final Map<String, String> arguments) throws TransformerException {

    if (logger.isDebugEnabled()) {
      logger.debug("using xslt id: " + xsltID);
    }

    Transformer transformer = null;

    if (xsltID != null) {
      transformer = transformerCache.get(xsltID);
    }

    if (transformer == null) {
      long t0 = System.currentTimeMillis();

      // A new factory is made per compilation. SAXTransformerFactory.newInstance returns whatever
      // factory the JAXP lookup finds, and its class is logged.
      TransformerFactory transformerFactory = SAXTransformerFactory.newInstance();
      // The listener is set on both the factory and the transformer, so errors during compilation
      // and during the run are logged and rethrown.
      transformerFactory.setErrorListener(new TransformerErrorListener());

      if (logger.isDebugEnabled()) {
        logger.debug(
            "new instance of TransformerFactory obtained: "
                + transformerFactory.getClass().getName());
      }

      // A compilation error is thrown from here as TransformerException. Nothing is cached then,
      // because the put comes later.
      transformer = transformerFactory.newTransformer(xslt);
      transformer.setErrorListener(new TransformerErrorListener());

      if (logger.isDebugEnabled()) {
        logger.debug(
            "new xslt transformer instance with id '" + xsltID
                + "' created in "
                + (System.currentTimeMillis() - t0)
                + " milliseconds: "
                + transformer.getClass().getName());
      }

      if (xsltID != null) {
        // This put evicts the least recently used id once the cache would exceed 32 entries.
        transformerCache.put(xsltID, transformer);
      }
    }

    applyTransformer(xsltID, transformer, instanz, output, arguments);
  }

  /**
   * A cached Transformer is reused across calls, so its parameters are cleared first. Without
   * this, a parameter set by an earlier call but missing from this map would still apply. The
   * logged time covers setting the parameters and the transform.
   */
  private synchronized void applyTransformer(final String xsltID, final Transformer transformer, final Source instanz, final Result output, final Map<String, String> arguments) throws TransformerException {
    long t0 = System.currentTimeMillis();

    // Reset StylesheetParameters
    transformer.clearParameters();
    for (String key : arguments.keySet()) {
      transformer.setParameter(key, arguments.get(key));
    }

    // Transform to output source
    transformer.transform(instanz, output);

    if (logger.isDebugEnabled()) {
      logger.debug(
          "xslt with id " + xsltID + " processed in: "
              + (System.currentTimeMillis() - t0) + " milliseconds.");
    }
  }

  /* Document wrapper */

  /**
   * Returns the {@link org.jdom.Element} (root) for a file.
   *
   * @param source file from where to create new {@link org.jdom.Element}
   *
   * @return Element
   *
   * @see Namespace
   * @see Element#detach()
   */
  public synchronized Element makeJDOMElement(final File source)
      throws IOException, JDOMException {
    // Detaching the root leaves the returned element without a Document, so it can be added to
    // another tree. The parsed Document itself is dropped.
    Element element = null;
    FileInputStream fis = new FileInputStream(source);
    try {
      Document doc = getBuilder().build(fis);
      element = doc.getRootElement();
      element.detach();
    } finally {
      try {
        // A failing close is only logged, so it never replaces the result or an exception thrown
        // by parsing.
        fis.close();
      } catch (IOException e) {
        this.logger.warn("Close input stream failed with message: " +
            e.getMessage());
      }
    }
    return element;
  }

  /**
   * Same parse-and-detach as the File overload, reading from the Spring resource's stream, which
   * this method closes.
   */
  public synchronized Element makeJDOMElement(final Resource resource) throws IOException,
      JDOMException {
    Element element = null;
    InputStream ris = resource.getInputStream();
    try {
      Document doc = getBuilder().build(ris);
      element = doc.getRootElement();
      element.detach();
    } finally {
      try {
        ris.close();
      } catch (IOException e) {
        this.logger.warn("Close input stream failed with message: " +
            e.getMessage());
      }
    }
    return element;
  }

  /**
   * Wrapper for making {@link Element}.
   *
   * @param input XML string representation
   *
   * @return root element
   *
   * @throws JDOMException Mal-formatted XML.
   */
  public synchronized Element makeJDOMElement(final String input) throws JDOMException, IOException {
    // Reading through a StringReader parses the characters as given; the encoding named in an XML
    // declaration plays no part in decoding.
    org.jdom.Document doc = getBuilder().build(new StringReader(input));
    Element element = doc.getRootElement();
    element.detach();
    return element;
  }

  private synchronized XMLOutputter getFileOutputter() {
    if (this.fileOutputter == null) {
      this.fileOutputter = new XMLOutputter(Format.getPrettyFormat());
    }
    return this.fileOutputter;
  }

  /**
   * Built once and shared by every parse in this class. The synchronized getter keeps two threads
   * from creating it twice.
   */
  private synchronized SAXBuilder getBuilder() {
    if (this.builder == null) {
      this.builder = new SAXBuilder();
      // no resolution of external entities
      this.builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      this.builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // JDOM sets external-general-entities from its expandEntities again: refuse external DTDs and entities
      this.builder.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    }
    return this.builder;
  }

  /**
   * Returns the string representation of a node element.
   *
   * @param element input element
   *
   * @return String
   *
   * @see XMLOutputter#outputString(org.jdom.Element)
   */
  public synchronized String createStringPresentation(final Element element) {
    // Any exception is logged and an empty string is returned instead of being thrown. The Element
    // and Document presentation methods below behave the same way.
    try {
      return getStringOutputter().outputString(element);
    } catch (Exception e) {
      logger.error("unable to create string presentation", e);
    }
    return "";
  }

  /**
   * Returns the string representation of a node element.
   *
   * @param element input element
   *
   * @return String
   *
   * @see XMLOutputter#outputString(org.jdom.Element)
   */
  public synchronized String createUnformattedStringPresentation(final Element element) {
    try {
      return getUnformattedStringOutputter().outputString(element);
    } catch (Exception e) {
      logger.error("unable to create string presentation", e);
    }
    return "";
  }

  /**
   * Parses the file, detaches its root and serializes it unformatted. Parse errors are thrown, not
   * swallowed.
   */
  public synchronized String createUnformattedStringPresentation(final File source)
      throws IOException,
      JDOMException {
    return createUnformattedStringPresentation(makeJDOMElement(source));
  }


  /**
   * Returns the string representation of an element in one line.
   * Linebreaks are not added.
   *
   * @param element input element
   *
   * @return String
   *
   * @see XMLOutputter#outputString(org.jdom.Element)
   */
  public synchronized String createSingleLinePresentation(final Element element) {
    try {
      return getSingleLineOutputter().outputString(element);
    } catch (Exception e) {
      logger.error("unable to create string presentation", e);
    }

    return "";
  }

  /**
   * Returns the string representation of a xml string in one line.
   * Linebreaks are not added.
   *
   * @param xml input xml as string
   *
   * @return String
   *
   * @see XMLOutputter#outputString(org.jdom.Element)
   */
  public synchronized String createSingleLinePresentation(final String xml) {
    // Parse errors are caught here as well and give an empty string, unlike the File overload
    // below, which throws them.
    try {
      return getSingleLineOutputter().outputString(makeJDOMElement(xml));
    } catch (Exception e) {
      logger.error("unable to create string presentation", e);
    }
    return "";
  }

  public synchronized String createSingleLinePresentation(final File source) throws IOException, JDOMException {
    return createSingleLinePresentation(makeJDOMElement(source));
  }

  /**
   * Parses the file, renames its namespaces as equalizeNamespaces does, and then writes it on one
   * line.
   */
  public synchronized String createSingleLinePresentationAndEqualizeNamespaces(final File source)
      throws IOException,
      JDOMException {
    return createSingleLinePresentationAndEqualizeNamespaces(makeJDOMElement(source));
  }

  /**
   * Serializes the whole Document in compact format, including content outside the root element.
   */
  public synchronized String createStringPresentation(final Document doc) {
    try {
      return getStringOutputter().outputString(doc);
    } catch (Exception e) {
      logger.error("unable to create string presentation", e);
    }

    return "";
  }

  public synchronized String createStringPresentation(final File source) throws IOException, JDOMException {
    return createStringPresentation(makeJDOMElement(source));
  }

  /**
   * Returns the string representation of an {@link org.jdom.Element} after parsing.
   *
   * @param element input element
   *
   * @return String
   *
   * @see #makeJDOMElement(String)
   * @see XMLOutputter#outputString(org.jdom.Element)
   */
  public synchronized String createFormattedStringPresentation(final String element) throws JDOMException, IOException {
    // Parses the string and re-serializes the detached root in compact format. Parse errors are
    // thrown to the caller.
    return createStringPresentation(makeJDOMElement(element));
  }

  public synchronized void saveToFile(final String element, final File destination) throws JDOMException, IOException {
    // Parses the text and writes its root through the Element overload, with pretty formatting.
    saveToFile(makeJDOMElement(element), destination);
  }

  /**
   * Writes the document with the pretty-print outputter. FileOutputStream creates the destination
   * or overwrites it.
   */
  public synchronized void saveToFile(final Document doc, final File destination) throws IOException {
    FileOutputStream fos = new FileOutputStream(destination);
    try {
      getFileOutputter().output(doc, fos);
    } finally {
      try {
        fos.close();
      } catch (IOException e) {
        this.logger.warn("Close output stream failed with message: " +
            e.getMessage());
      }
    }
  }

  /**
   * Write a {@link org.jdom.Element} to a given {@link File}.
   * <br> The {@link org.jdom.Element} is detached from its parent before writing and is left detached afterwards.
   *
   * @param element     {@link org.jdom.Element}
   * @param destination {@link File}
   *
   * @see #getFileOutputter()
   * @see XMLOutputter#output(org.jdom.Document, java.io.OutputStream)
   * @see Element#detach()
   */
  public synchronized void saveToFile(final Element element, final File destination) throws IOException {
    // Detaching is needed because a JDOM element that still has a parent cannot become another
    // document's root. It also removes the element from the caller's tree.
    element.detach();
    Document tempDoc = new Document();
    tempDoc.setRootElement(element);
    FileOutputStream fos = new FileOutputStream(destination);
    try {
      getFileOutputter().output(tempDoc, fos);
    } finally {
      try {
        fos.close();
      } catch (IOException e) {
        this.logger.warn("Close output stream failed with message: " +
            e.getMessage());
      }
    }

    // The second detach takes the element out of the temporary document, so it is returned
    // unattached.
    element.detach();
  }

  private synchronized XMLOutputter getStringOutputter() {
    if (this.stringOutputter == null) {
      this.stringOutputter = new XMLOutputter(Format.getCompactFormat());
    }
    return this.stringOutputter;
  }

  private synchronized XMLOutputter getUnformattedStringOutputter() {
    if (this.unformattedOutputter == null) {
      this.unformattedOutputter = new XMLOutputter();
    }
    return this.unformattedOutputter;
  }

  private synchronized XMLOutputter getSingleLineOutputter() {
    if (this.singleLineOutputter == null) {
      // Compact format with both the line separator and the indent emptied puts the whole element
      // on one line.
      Format f = Format.getCompactFormat();
      f.setLineSeparator("");
      f.setIndent("");
      this.singleLineOutputter = new XMLOutputter(f);
    }
    return this.singleLineOutputter;
  }

  /**
   * Returns or creates a new child of the given element with the given name.
   *
   * @param element the parent element
   * @param name    the name of the child
   *
   * @return the child
   *
   * @see Element#addContent(org.jdom.Content)
   */
  @Nullable public static Element getOrCreateChild(final Element element, final String name) {
    // A null parent returns null without creating anything. Otherwise the first child with this
    // name in no namespace is returned, or a new one is appended as the last child.
    if (element == null) {
      return null;
    }
    Element child = element.getChild(name);
    if (child == null) {
      child = new Element(name);
      element.addContent(child);
    }
    return child;
  }

  /**
   * Returns or creates a new child of the given element with the given name.
   *
   * @param element the parent element
   * @param name    the name of the child
   * @param namespace name space
   * @return the child
   *
   * @see Element#addContent(org.jdom.Content)
   */
  @Nullable public static Element getOrCreateChild(final Element element, final String name, final Namespace namespace) {
    // Same lookup-or-append, but both the lookup and the new child use the given namespace.
    if (element == null) {
      return null;
    }
    Element child = element.getChild(name, namespace);
    if (child == null) {
      child = new Element(name, namespace);
      element.addContent(child);
    }
    return child;
  }

  /**
   * Ermittelt root-element von einem beliebigen Element.
   *
   * @param elem der Anchor Point
   *
   * @return das root-element, oder null
   */
  @Nullable
  public static Element getRootElement(final Element elem) {
    Element result = elem;
    if (result != null) {
      // Follows parent links to the topmost element, which is returned even when it is attached to
      // no Document.
      while (result.getParentElement() != null) {
        result = result.getParentElement();
      }
    }
    return result;
  }

  /**
   * The namespaces are renamed in place before printing, so the caller's element itself is
   * changed.
   */
  public synchronized String createSingleLinePresentationAndEqualizeNamespaces(final Element elem) {
    return createSingleLinePresentation(equalizeNamespaces(elem));
  }

  /**
   * Parse errors are wrapped in an unchecked RuntimeException, whereas the File overload declares
   * them.
   */
  public synchronized String createSingleLinePresentationAndEqualizeNamespaces(final String elem) {
    Element e = null;
    try {
      e = makeJDOMElement(elem);
    } catch (Exception ex) {
      throw new RuntimeException("unable to createSingleLinePresentationAndEqualizeNamespaces", ex);
    }
    e = equalizeNamespaces(e);
    return createSingleLinePresentation(e);
  }

  public static Element equalizeNamespaces(final Element elem) {
    // Starts with no prefix map and counter 0, so the root's namespace, if it has one, gets prefix
    // nim_eqn0.
    return equalizeNamespaces(elem, null, 0);
  }

  /**
   * Walks the tree depth first and moves every namespaced element to prefix nim_eqn plus a number
   * chosen per URI. The map is shared by reference across the whole walk, so each URI gets one
   * prefix for the tree. Example: a root in urn:a gets nim_eqn0; its first child, in urn:b, is
   * called with map size 1 and gets nim_eqn1; a later sibling in urn:a reuses nim_eqn0. The
   * element is changed in place and returned.
   */
  private static Element equalizeNamespaces(final Element e, final HashMap<String, Namespace> equalizedNamespaces, final int counterForEqualizedNS) {

    int localCounterForEqualizedNS = counterForEqualizedNS;
    HashMap<String, Namespace> localEqualizedNamespaces = equalizedNamespaces;
    if (localEqualizedNamespaces == null) {
      localEqualizedNamespaces = new HashMap<>();
    }

    // Elements without a namespace are left alone; only a non-empty URI is mapped.
    if (e.getNamespaceURI() != null
        && e.getNamespaceURI().length() > 0) {
      // check if equalized namespace already exits
      if (localEqualizedNamespaces.get(e.getNamespaceURI()) == null) {
        localEqualizedNamespaces.put(e.getNamespaceURI(),
            Namespace.getNamespace("nim_eqn" + localCounterForEqualizedNS, e.getNamespaceURI()));
        localCounterForEqualizedNS++;
      }
      // Both the declaration and the element's own namespace switch to the equalized prefix. The
      // URI is unchanged.
      e.addNamespaceDeclaration(localEqualizedNamespaces.get(e.getNamespaceURI()));
      e.setNamespace(localEqualizedNamespaces.get(e.getNamespaceURI()));
    }

    @SuppressWarnings("unchecked")
    List<Element> children = e.getChildren();
    for (Element child : children) {
      // the next free prefix number: the namespaces equalized so far, the siblings' included
      equalizeNamespaces(child, localEqualizedNamespaces, localEqualizedNamespaces.size());
    }

    // replace all additional namespaces
    Object[] additionalNamespaces = e.getAdditionalNamespaces().toArray();
    final ArrayList<Namespace> sortedNamespaces = new ArrayList<>();
    for (Object object : additionalNamespaces) {
      Namespace namespace = (Namespace) object;
      sortedNamespaces.add(namespace);
    }
    // Sorting by URI means the equalized declarations are re-added in URI order, whatever order
    // they were originally declared in.
    Collections.sort(sortedNamespaces, new Comparator<Namespace>() {
      // sort equailized namespaces
      public int compare(final Namespace o1, final Namespace o2) {
        return o1.getURI().compareTo(o2.getURI());
      }
    });

    for (Namespace namespace : sortedNamespaces) {
      if (localEqualizedNamespaces.get(namespace.getURI()) != null) {
        e.addNamespaceDeclaration(localEqualizedNamespaces.get(namespace.getURI()));
      }
      e.removeNamespaceDeclaration(namespace);
    }
    return e;
  }

  /**
   * A LinkedHashMap in access order (third constructor argument true): get and put move an entry
   * to the end. removeEldestEntry is consulted after each insertion and drops the head once more
   * than 32 entries are held. For example, with 32 ids cached, putting a 33rd evicts the id read
   * or written longest ago. Being an inner class, it logs through the enclosing instance's logger.
   */
  private class LimitedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = -5983029459325115572L;

    private static final int MAX_SIZE = 32;

    private static final float LOAD_FACTOR = 0.75f;

    LimitedHashMap() {
      super(MAX_SIZE, LOAD_FACTOR, true);
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
      boolean modify = (size() > MAX_SIZE);
      if (logger.isDebugEnabled()) {
        logger.debug("transformer cache size/max: " + size() + "/" + MAX_SIZE);
        logger.debug("transformer cache keys: " + Arrays.toString(keySet().toArray()));
        if (modify) {
          logger.debug("transformer cache remove eldest: " + eldest.getKey());
        }
      }
      return modify;
    }
  }

  /**
   * Logs each report. Errors and fatal errors are rethrown, so the compilation or transformation
   * call fails; warnings are only logged and processing continues.
   */
  private class TransformerErrorListener implements ErrorListener {

    public void error(final TransformerException exception) throws TransformerException {
      logger.error("Transformator error occurred: " + exception);
      throw (exception);
    }

    public void fatalError(final TransformerException exception) throws TransformerException {
      logger.fatal("Transformator fatal error occurred: " + exception);
      throw (exception);
    }

    public void warning(final TransformerException exception) throws TransformerException {
      logger.warn("Transformator warning occurred: " + exception);
    }
  }
}
