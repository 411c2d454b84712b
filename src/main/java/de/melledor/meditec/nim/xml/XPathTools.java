/*
 * Static helpers that compile JDOM XPath expressions and evaluate them to a single element, a node
 * list, an integer or an element's text. Each Element-based overload evaluates against the
 * element's Document. If the element belongs to no Document, it evaluates against a temporary
 * Document wrapping the element's topmost ancestor, and that ancestor is detached again
 * afterwards. Expressions are therefore evaluated with the document as context, not the given
 * element. The evaluating methods are static synchronized, so their calls are serialized on the
 * class.
 */
package de.melledor.meditec.nim.xml;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.Nullable;

public class XPathTools {

  private XPathTools() {
  }

  /**
   * Compiles the expression on every call. The String overloads go through here, so keeping and
   * passing an XPath object avoids recompiling in repeated lookups.
   */
  public static XPath getXPath(final String xpathExpression) throws JDOMException {
    return XPath.newInstance(xpathExpression);
  }

  /**
   * The temporary Document is created only when the element has none. The finally block detaches
   * its root again, so the tree is left unattached even if evaluation throws.
   */
  public static synchronized Element getElement(final Element elem, final XPath xpath) throws JDOMException {
    Document tmp = null;
    Document doc = elem.getDocument();

    if (doc == null) {
      tmp = new Document(XMLTools.getRootElement(elem));
    }
    try {
      return getElement(doc != null ? doc : tmp, xpath);
    } finally {
      if (doc == null) {
        tmp.detachRootElement();
      }
    }
  }


  public static synchronized Element getElement(final Element elem, final String xpathExpression) throws JDOMException {
    return getElement(elem, getXPath(xpathExpression));
  }

  public static synchronized Element getElement(final Document doc, final XPath xpath) throws JDOMException {
    // The first selected node is cast to Element, so the expression must select an element or
    // nothing. Null means no match.
    return (Element) xpath.selectSingleNode(doc);
  }

  public static synchronized Element getElement(final Document doc, final String xpathExpression) throws JDOMException {
    return getElement(doc, getXPath(xpathExpression));
  }

  @SuppressWarnings("rawtypes")
  public static synchronized List getElements(final Element elem, final XPath xpath) throws JDOMException {

    Document tmp = null;
    Document doc = elem.getDocument();
    if (doc == null) {
      tmp = new Document(XMLTools.getRootElement(elem));
    }
    try {
      return getElements(doc != null ? doc : tmp, xpath);
    } finally {
      if (doc == null) {
        tmp.detachRootElement();
      }
    }
  }
  @SuppressWarnings("rawtypes")
  public static synchronized List getElements(final Element elem, final String xpathExpression) throws JDOMException {
    return getElements(elem, getXPath(xpathExpression));
  }

  public static synchronized List getElements(final Document doc, final XPath xpath) throws JDOMException {
    // Returns the list from selectNodes, whose items may be attributes or text as well as
    // elements, depending on the expression.
    return xpath.selectNodes(doc);
  }

  public static synchronized List getElements(final Document doc, final String xpathExpression) throws JDOMException {
    return getXPath(xpathExpression).selectNodes(doc);
  }

  @Nullable
  public static synchronized Integer getInt(final Element elem, final XPath xpath) throws JDOMException {

    Document tmp = null;
    Document doc = elem.getDocument();
    if (doc == null) {
      tmp = new Document(XMLTools.getRootElement(elem));
    }
    try {
      return getInt(doc != null ? doc : tmp, xpath);
    } finally {
      if (doc == null) {
        tmp.detachRootElement();
      }
    }
  }

  @Nullable
  public static synchronized Integer getInt(final Element elem, final String xpathExpression) throws JDOMException {
    return getInt(elem, getXPath(xpathExpression));
  }

  @Nullable
  public static synchronized Integer getInt(final Document doc, final XPath xpath) throws JDOMException {
    // The element's text goes to new Integer, so text that is not a plain decimal integer,
    // surrounding whitespace included, throws NumberFormatException. No match gives null.
    Element node = (Element) xpath.selectSingleNode(doc);
    return node == null ? null : new Integer(node.getText());
  }

  @Nullable
  public static synchronized Integer getInt(final Document doc, final String xpathExpression) throws JDOMException {
    return getInt(doc, getXPath(xpathExpression));
  }

  @Nullable
  public static synchronized String getString(final Element elem, final XPath xpath) throws JDOMException {

    Document tmp = null;
    Document doc = elem.getDocument();
    if (doc == null) {
      tmp = new Document(XMLTools.getRootElement(elem));
    }

    try {
      return getString(doc != null ? doc : tmp, xpath);
    } finally {
      if (doc == null) {
        tmp.detachRootElement();
      }
    }
  }

  @Nullable
  public static synchronized String getString(final Element elem, final String xpathExpression) throws JDOMException {
    return getString(elem, getXPath(xpathExpression));
  }

  @Nullable
  public static synchronized String getString(final Document doc, final XPath xpath) throws JDOMException {
    Element node = (Element) xpath.selectSingleNode(doc);
    // Null stands only for no match. Otherwise the element's text content from getText is
    // returned.
    return node == null ? null : node.getText();
  }

  @Nullable
  public static synchronized String getString(final Document doc, final String xpathExpression) throws JDOMException {
    return getString(doc, getXPath(xpathExpression));
  }
}
