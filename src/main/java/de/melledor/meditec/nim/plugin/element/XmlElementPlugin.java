package de.melledor.meditec.nim.plugin.element;

import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;

import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * Simple interface that defines the contract between a xml element plugin and the 
 * xml element plugin manager. For a more detailed description see 
 * {@link XmlElementPluginManagerImpl} for a default implementation of the 
 * {@link XmlElementPluginManager} interface. 
 * 
 *
 */
public interface XmlElementPlugin {

	/**
	 * Granular method to apply the desired changes to the current {@link NIMDataElement} object.
	 * 
	 * @param in the current {@link NIMDataElement} object
	 * @param elementToAlter the actual xml node to alter, this can be any object depending on the
	 * underlying xml frame work.
	 * @return the modified {@link NIMDataElement}
	 * @throws NIMException when an error occurs during the alteration of the {@link NIMDataElement}
	 */
	public NIMDataElement applyChanges(NIMDataElement in, Object elementToAlter) throws NIMException;
	
	/**
	 * Canonical plugin name.
	 * 
	 * @return plugin name
	 */
	public String getPluginName();
	
	/**
	 * Defines the xml location of the xml node which should be alter by the current plugin.
	 * 
	 * @return xpath definition describing the location of the desired node.
	 * @throws NIMException when error occurs during the creation the xpath definition object.
	 */
	public XPath getElementLocation()throws NIMException;
	
	/**
	 * This methods allows a plugin to define on which kind of {@link NIMDataElement} objects
	 * it should be applies. Most implementations should either return the czmXmlRequestAsJDomElement or 
	 * the czmXmlResponse {@link Element} objects and let the decission about the correct 
	 * request occur in the {@link #applyChanges(NIMDataElement, Object)} method .
	 * 
	 * @param in the current {@link NIMDataElement} object
	 * @return the {@link Element} object on wich getElementLocation() gets applied
	 */
	public Element selectElementToChange(NIMDataElement in);

}
