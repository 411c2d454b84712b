/*
 * Appends a format element to each internal bulk data reference in the response of a retrieve
 * command, so the client learns how the referenced bytes are encoded. References whose parent is
 * pixel_data get a format from the transfer syntax of the first retrieved DICOM object; all other
 * references get RAW. The plugin framework finds the targets through getElementLocation, which is
 * evaluated against the element returned by selectElementToChange. The inclusion plugin renames
 * these same elements and drops their lookup indexes, so this plugin finds and reads them only if
 * it runs before that one.
 */
package de.melledor.meditec.nim.transformator.impl.plugins;

import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.czmxml.Namespaces;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.dcm4che.Dcm4cheUtil;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.iod.TSRepository;
import de.melledor.meditec.nim.plugin.element.XmlElementPlugin;

import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Add additional <code>format</code> element to Bulk data reference
 */
public class BulkDataFormatSetterXmlElementPlugin implements XmlElementPlugin {

	@Override
	public NIMDataElement applyChanges(NIMDataElement in, Object elementToChange) throws NIMException {
		try {
			// Only the two retrieve commands produce bulk data references, so every other command
			// returns the element unchanged.
			if (CzmXmlHelper.getCzmXmlRequestCommand(in).equals(ElementNames.CzmCommand.RETRIEVE) || CzmXmlHelper.getCzmXmlRequestCommand(in).equals(ElementNames.CzmCommand.RETRIEVE_FROM_FILE)) {

				Element bulkDataReference = (Element) elementToChange;
				// The VR from the vr attribute decides how the lookup index text is parsed, with
				// OB passed as the fallback.
				VR vr = Dcm4cheUtil.valueOfVR(bulkDataReference.getAttributeValue("vr"), VR.OB);
				String idAsXMLString = bulkDataReference.getChildText("binary_data_lookup_index", bulkDataReference.getNamespace());
				String id = Dcm4cheUtil.parseXMLValue(idAsXMLString, vr);
				// Only ids carrying the nim_internal_ prefix are accepted; any other id aborts the
				// whole transformation.
				if (id.startsWith("nim_internal_") == false) {
					throw new NIMException("unable to apply changes because binary_data_lookup_index id is not valid");
				}

				String formatValue;
				// The parent's qualified name is compared using the reference's own prefix, so a
				// pixel data parent is recognised whichever prefix the response document uses for
				// the namespace.
				if (bulkDataReference.getParentElement().getQualifiedName().equals(bulkDataReference.getNamespacePrefix() + ":pixel_data")) {
					// This default is kept only when the transfer syntax is Implicit VR Little
					// Endian; every other syntax must appear in the repository mapping.
					formatValue = TSRepository.TRANSFER_SYNTAX.UncompressedPixelData.toString();

					// The transfer syntax always comes from the first result object, even if the
					// response holds several.
					String tsUid = in.getDicomResultObjects()[0].resultDicomData.getString(Tag.TransferSyntaxUID);
					if (!UID.ImplicitVRLittleEndian.equals(tsUid)) {
						if (TSRepository.TS_MAPPINGS_UID_KEY.containsKey(tsUid)) {
							formatValue = TSRepository.TS_MAPPINGS_UID_KEY.get(tsUid).toString();
						} else {
							throw new NIMException(
									"unable to apply changes because " + "received dicom instance has an unsupported transfer syntax: " + tsUid
							);
						}
					}
				} else {
					formatValue = TSRepository.TRANSFER_SYNTAX.RAW.toString();
				}

				// The new element takes the reference's namespace and is appended as its last
				// child.
				Element format = new Element("format", bulkDataReference.getNamespace());
				format.setText(formatValue);
				bulkDataReference.addContent(format);
			}

			return in;
		} catch (NIMException e) {
			throw e;
		} catch (Exception e) {
			throw new NIMException("unable to apply changes to xml element", e);
		}
	}

	@Override
	public XPath getElementLocation() throws NIMException {
		try {
			// Matches every nim_internal_bulk_data_reference in the sio namespace at any depth of
			// the response.
			XPath xpath = XPath.newInstance("//sio:nim_internal_bulk_data_reference");
			xpath.addNamespace(Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE);
			return xpath;
		} catch (JDOMException e) {
			throw new NIMException("unable to create xpath element location", e);
		}
	}

	@Override
	public String getPluginName() {
		return getClass().getName();
	}

	@Override
	public Element selectElementToChange(NIMDataElement in) {
		return in.getCzmXmlResponse();
	}
}
