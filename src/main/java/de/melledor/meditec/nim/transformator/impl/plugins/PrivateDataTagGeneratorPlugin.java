/*
 * Replaces placeholder tags of the form NIM_INTERNAL_<creator>_<group>_<element> in STORAGE,
 * STORAGE_TO_FILE and QUERY requests with real DICOM private tags. Each distinct creator and group
 * pair reserves the next private block of its group, starting at 0x10. A matching Private Creator
 * attribute is then appended for it. The same work recurses into sequence items, with separate
 * numbering at each level.
 */
package de.melledor.meditec.nim.transformator.impl.plugins;

import de.melledor.meditec.nim.czmxml.CzmXmlConstants;
import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.transformator.CzmXmlTransformatorPlugin;

import java.util.List;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

public class PrivateDataTagGeneratorPlugin implements CzmXmlTransformatorPlugin {

	private Log logger = LogFactory.getLog(getClass());

	@Override
	@SuppressWarnings("unchecked")
	public NIMDataElement applyChanges(NIMDataElement in) throws NIMException {

		try {

			// we only need to process STORAGE, STORAGE_TO_FILE and QUERY commands
			ElementNames.CzmCommand czmXmlCommand = CzmXmlHelper.getCzmXmlRequestCommand(in);
			if(czmXmlCommand.equals(ElementNames.CzmCommand.STORAGE) || czmXmlCommand.equals(ElementNames.CzmCommand.STORAGE_TO_FILE) || czmXmlCommand.equals(ElementNames.CzmCommand.QUERY)){

				Element fixedPrivateElements = fixPrivateElements(in.getDcm4cheXmlRequest());

				in.setDcm4cheXmlRequest(fixedPrivateElements);
			}

			return in;
		} catch (Exception e) {
			throw new NIMException("unable to generate private data tags", e);
		}
	}

	@SuppressWarnings("unchecked")
	private Element fixPrivateElements(Element element) throws NIMException {
		// Keys are group plus block in hex, for example 002910. Values are the placeholder tag
		// minus its last three characters. Both maps are local to one call, so every sequence item
		// numbers its blocks on its own.
		TreeMap<String,String> privateCreators = new TreeMap<String, String>();
		TreeMap<String,Integer> elementNumberCache = new TreeMap<String, Integer>();

		for(Element childElement :  (List<Element>)element.getChildren()){
			String nimInternalTag = childElement.getAttribute("tag").getValue();
			// internal tags look like NIM_INTERNAL_<creator>_<group>_<element>
			if(nimInternalTag.startsWith(CzmXmlConstants.NIM_INTERNAL_PREFIX)){
				// For NIM_INTERNAL_ABC_0029_0A, the creator key is NIM_INTERNAL_ABC_0029 and the
				// group is 0029. A first creator in that group gets block 10, so the tag becomes
				// 0029100A. A second creator in the same group gets block 11.
				if(!privateCreators.containsValue(nimInternalTag.substring(0, nimInternalTag.length()-3))) {
					// reserve the next private block (starting at 0x10) of the group for this creator
					String elementGroupID = nimInternalTag.substring(nimInternalTag.length()-7,nimInternalTag.length()-3);
					if(elementNumberCache.containsKey(elementGroupID)){
						int newNumber = elementNumberCache.get(elementGroupID).intValue()+1;
						elementNumberCache.put(elementGroupID,newNumber);
					} else {
						elementNumberCache.put(elementGroupID,0x10);
					}
					// toHexString gives lowercase digits. Past 0xff it gives three digits, and the
					// tag length check below catches that.
					privateCreators.put(elementGroupID + Integer.toHexString(elementNumberCache.get(elementGroupID)),nimInternalTag.substring(0, nimInternalTag.length()-3));
				}
				String elementPosition = "";
				for(String key : privateCreators.keySet()){
					if(privateCreators.get(key).equals(nimInternalTag.substring(0, nimInternalTag.length()-3))){
						elementPosition = key;
					}
				}
				String tag = nimInternalTag.substring(nimInternalTag.length()-2);
				tag = elementPosition+tag;
				// Only logged; the tag is still written even when an empty or overlong position
				// made it malformed.
				if(tag.length()!=8){
					logger.error("Unable to generate position for Private Dicom Element: "+nimInternalTag);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Replacing NIM_INTERNAL tag: "+nimInternalTag+" with DicomTag: "+tag);
				}

				childElement.setAttribute("tag",tag);
			}
			// Items are processed before this level's creators are added, so the new creator
			// attributes are never visited themselves.
			for (Element sequenceItem : (List<Element>)childElement.getChildren()){
				// recursive sequence item elements
				fixPrivateElements(sequenceItem);
			}
		}
		// now add all private creator elements
		for(String key : privateCreators.keySet()){
			String privateGroup = privateCreators.get(key).substring(privateCreators.get(key).length()-4);
			Element newPrivateCreator = new Element("attr");
			// For key 002910, this gives 00290010, the creator slot that reserves block 10.
			String tag = privateGroup + "00"+key.substring(4);
			newPrivateCreator.setAttribute("tag",tag);
			newPrivateCreator.setAttribute("vr","LO");
			// Drops the first 13 characters and the trailing _<group>, leaving ABC in the example
			// above.
			String privateCreatorName = privateCreators.get(key).substring(13,privateCreators.get(key).length()-5);
			if(logger.isDebugEnabled()){
				logger.debug("Adding new DicomElement PrivateCreatorTag: "+tag+" for PrivateCreator: "+privateCreatorName);
			}

			newPrivateCreator.setText(privateCreatorName);
			element.addContent(newPrivateCreator);
		}

		return element;
	}

	@Override
	public String getPluginName() {
		return this.getClass().getName();
	}


}
