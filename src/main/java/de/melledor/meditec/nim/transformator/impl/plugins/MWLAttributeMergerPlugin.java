/*
 * For worklist commands, adds to the dcm4che XML request every attribute listed in the compiled
 * Modality Worklist response SIOD that the request does not already contain, with no value, so the
 * query asks for it to be returned. init must run after xmlTools is set and before applyChanges,
 * because it loads the SIOD that the merge walks. The walk starts at the dicom root and descends
 * into a sequence only when the request already has that sequence with a non-empty item.
 */
package de.melledor.meditec.nim.transformator.impl.plugins;

import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.iod.IODRepository;
import de.melledor.meditec.nim.transformator.CzmXmlTransformatorPlugin;
import de.melledor.meditec.nim.xml.XMLTools;
import de.melledor.meditec.nim.xml.XPathTools;

import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.springframework.util.Assert;

/**
 * Merge the MWL response attributes into the request (added without values)
 */
public class MWLAttributeMergerPlugin implements CzmXmlTransformatorPlugin {

	private XMLTools xmlTools;
	/**
	 * Loaded once by init and only read afterwards.
	 */
	private Element responseCompiledSIOD;

	public XMLTools getXmlTools() {
		return xmlTools;
	}

	public void setXmlTools(XMLTools xmlTools) {
		this.xmlTools = xmlTools;
	}

	/**
	 * Init
	 * 
	 * @throws NIMException
	 */
	public void init() throws NIMException {
		// Fails fast if the XMLTools dependency was not injected before init.
		Assert.notNull(xmlTools, "attribute 'xmlTools' is null");

		try {
			responseCompiledSIOD = getXmlTools().makeJDOMElement(IODRepository.COMPILED_IOD_RESOURCE.get("ModalityWorklist_Response"));

		} catch (Exception e) {
			throw new NIMException("unable to read worklist response compiled siod", e);
		}
	}

	@Override
	public NIMDataElement applyChanges(NIMDataElement in) throws NIMException {
		try {
			if (CzmXmlHelper.getCzmXmlRequestCommand(in).equals(ElementNames.CzmCommand.WORKLIST)) {
				addAllMWLResponseParams(in);
			}
			return in;
		} catch (Exception e) {
			throw new NIMException("unable to merge mwl attributes", e);
		}
	}

	/**
	 * Add MWL Response Params from compiled MWL Response SIOD to Dcm4cheXmlRequest
	 * 
	 * @param nimRequest
	 * @throws JDOMException
	 */
	private void addAllMWLResponseParams(NIMDataElement nimRequest) throws JDOMException {
		// The compiled SIOD nests attribute definitions as StandardInformationEntity, then
		// StandardModule, then the attribute elements themselves.
		List<Element> compiledStandardInformationEntities = responseCompiledSIOD.getChildren("StandardInformationEntity", responseCompiledSIOD.getNamespace());

		for (Element compiledStandardInformationEntity : compiledStandardInformationEntities) {
			for (Element compiledStandardModule : (List<Element>) compiledStandardInformationEntity.getChildren("StandardModule", compiledStandardInformationEntity.getNamespace())) {
				List<Element> standardModuleList = (List<Element>) compiledStandardModule.getChildren();
				// Module-level attributes are matched against direct children of the request's
				// dicom element.
				addChildrenInSequences(standardModuleList, "//dicom", nimRequest);
			}
		}
	}

	/**
	 * Add missing attributes below the given father element, descending into non-empty sequences
	 * 
	 * @param elements
	 * @param xpathToFatherElement
	 * @param nimRequest
	 * @throws JDOMException
	 */
	private void addChildrenInSequences(List<Element> elements, String xpathToFatherElement, NIMDataElement nimRequest) throws JDOMException {
		for (Element element : elements) {

			String codeID, vr;
			codeID = element.getAttributeValue("codeId");
			vr = element.getAttributeValue("vr");
			// Commas are stripped so the code matches the request's tag form, for example
			// 0040,0100 becomes 00400100.
			codeID = codeID.replaceAll(",", "");
			if (XPathTools.getElement(nimRequest.getDcm4cheXmlRequest(), xpathToFatherElement + "/attr[attribute::tag='" + codeID + "']") == null) {
				// The new attribute is attached to the father element that the current XPath
				// points to.
				addQueryMWLAttributeToDcm4CheElement(XPathTools.getElement(nimRequest.getDcm4cheXmlRequest(), xpathToFatherElement), codeID, vr, null);

			} else {
				if (vr.equals("SQ")) {
					// a sequence without items is left as it is, like an item without attributes
					Element item = XPathTools.getElement(nimRequest.getDcm4cheXmlRequest(), xpathToFatherElement + "/attr[attribute::tag='" + codeID + "']/item");
					if (item != null && item.getChildren().isEmpty() == false) {
						// The compiled sequence's first child is used as the item template; its
						// children are the nested attribute definitions.
						Element sqElement = (Element) element.getChildren().get(0);
						// The XPath is extended by the sequence and its item, so nested attributes
						// are looked up and added inside that item.
						addChildrenInSequences((List<Element>) sqElement.getChildren(), xpathToFatherElement + "/attr[attribute::tag='" + codeID + "']/item", nimRequest);
					}
				}
			}
		}
	}

	/**
	 * Add a new dcm4chee Element
	 * 
	 * @param dcm4cheRequest
	 * @param tagValue
	 * @param vrValue
	 * @param value
	 */
	private void addQueryMWLAttributeToDcm4CheElement(Element dcm4cheRequest, String tagValue, String vrValue, String value) {
		// Created without a namespace, matching the plain attr and item names that the XPath
		// lookups search for.
		Element newElement = new Element("attr");
		newElement.setAttribute("tag", tagValue);
		newElement.setAttribute("vr", vrValue);
		if (value != null) {
			newElement.setText(value);
		}
		// A newly added sequence gets one empty item; because that item has no children, the merge
		// does not descend into it.
		if (vrValue.equals("SQ")) {
			newElement.addContent(new Element("item"));
		}
		dcm4cheRequest.addContent(newElement);
	}

	@Override
	public String getPluginName() {
		return getClass().getName();
	}
}
