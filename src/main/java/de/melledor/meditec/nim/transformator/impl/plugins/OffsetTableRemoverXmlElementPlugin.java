/*
 * For retrieve commands whose first result object has an encapsulated transfer syntax, removes the
 * first binary_data_lookup_index from each pixel data reference that has more than one, which
 * drops the offset table entry before the bulk data is resolved.
 */
package de.melledor.meditec.nim.transformator.impl.plugins;

import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.czmxml.Namespaces;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.plugin.element.XmlElementPlugin;

import java.util.List;

import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Remove Offset Table for Encapsulated Pixel Data
 */
public class OffsetTableRemoverXmlElementPlugin implements XmlElementPlugin {

	@Override
	@SuppressWarnings("unchecked")
	public NIMDataElement applyChanges(NIMDataElement in, Object elementToChange) throws NIMException {
		try {
			if (CzmXmlHelper.getCzmXmlRequestCommand(in).equals(ElementNames.CzmCommand.RETRIEVE) || CzmXmlHelper.getCzmXmlRequestCommand(in).equals(ElementNames.CzmCommand.RETRIEVE_FROM_FILE)) {
				// The transfer syntax is read from the first result object only.
				String transferSyntax = in.getDicomResultObjects()[0].resultDicomData.getString(Tag.TransferSyntaxUID);

				// The case-insensitive check leaves both Implicit and Explicit VR Little Endian
				// pixel data untouched.
				if (!transferSyntax.equalsIgnoreCase(UID.ImplicitVRLittleEndian) && !transferSyntax.equalsIgnoreCase(UID.ExplicitVRLittleEndian)) {
					Element bulkDataReference = (Element) elementToChange;
					List binaryDataLookupIndexes = bulkDataReference.getChildren("binary_data_lookup_index", bulkDataReference.getNamespace());

					// A reference with a single lookup index is left alone, so its only data entry
					// is never removed.
					if (binaryDataLookupIndexes.size() > 1) {
						// JDOM's removeChild removes only the first matching child, which here is
						// the first lookup index.
						bulkDataReference.removeChild("binary_data_lookup_index", bulkDataReference.getNamespace());
					}
				}
			}

			return in;
		} catch (Exception e) {
			throw new NIMException("unable to apply changes to xml element", e);
		}
	}

	@Override
	public XPath getElementLocation() throws NIMException {
		try {
			// Unlike the other bulk data plugins, this location matches only references that are
			// direct children of pixel_data.
			XPath xpath = XPath.newInstance("//sio:pixel_data/sio:nim_internal_bulk_data_reference");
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
