/*
 * Restructures the pixel data attribute (7FE00010) of STORAGE and STORAGE_TO_FILE requests into
 * the form later DICOM encoding expects. The choice between the two paths is read from the czm XML
 * request, while the changes are made to the dcm4che XML and to the BinaryRefsResolver map kept in
 * the element's metadata. Uncompressed data must first pass a Bits Allocated and Samples per Pixel
 * check. Its fragment resolvers are then merged into one, which replaces the attribute content.
 * Compressed data gets an empty offset table item placed before its fragments.
 */
package de.melledor.meditec.nim.transformator.impl.plugins;

import de.melledor.meditec.nim.communication.impl.retrieve.InternalByteArrayBinaryRefsResolver;
import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.czmxml.Namespaces;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.data.helper.NimDataElementHelper;
import de.melledor.meditec.nim.dcm4che.Dcm4cheUtil;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.iod.TSRepository;
import de.melledor.meditec.nim.parser.impl.plugins.binarydata.BinaryRefsResolver;
import de.melledor.meditec.nim.parser.impl.plugins.binarydata.UncompressedBinaryRefsResolver;
import de.melledor.meditec.nim.transformator.CzmXmlTransformatorPlugin;
import de.melledor.meditec.nim.uid.UidCreator;
import de.melledor.meditec.nim.xml.XPathTools;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dcm4che2.data.VR;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Wraps the pixel data in an internal_id, to have it in an dicom conform
 * representation.
 * If it is uncompressed pixel data the binary data is subsumed in an
 * UncompressedBinaryRefsResolver and the pixel data content is replaced with
 * the id of that resolver.
 * If it is compressed an empty offset table is added, before the pixel data.
 */
public class PixelDataHandlingStoragePlugin implements CzmXmlTransformatorPlugin {

	/**
	 * Compared as exact text against the dcm4che attribute, so any other spelling of the number 8
	 * fails the check.
	 */
	private static final String SUPPORTED_BITS_ALLOCATED = "8";

	/**
	 * Samples per Pixel is accepted only as the text 1 or 3.
	 */
	private static final String SUPPORTED_SAMPLES_PER_PIXEL_1 = "1";

	private static final String SUPPORTED_SAMPLES_PER_PIXEL_3 = "3";

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Source of the UID in every nim_internal_ resolver id registered here; both paths call it, so
	 * it has to be set before applyChanges runs.
	 */
	private UidCreator uniqueIDGenerator;

	/**
	 * @return Returns the uniqueIDGenerator.
	 */
	public UidCreator getUniqueIDGenerator() {
		return this.uniqueIDGenerator;
	}

	/**
	 * @param uniqueIDGenerator
	 *            The uniqueIDGenerator to set.
	 */
	public void setUniqueIDGenerator(UidCreator uniqueIDGenerator) {
		this.uniqueIDGenerator = uniqueIDGenerator;
	}

	@Override
	@SuppressWarnings("unchecked")
	public NIMDataElement applyChanges(NIMDataElement in) throws NIMException {

		try {

			// we only need to process STORAGE commands
			ElementNames.CzmCommand czmXmlCommand = CzmXmlHelper.getCzmXmlRequestCommand(in);
			// Other commands return the element unchanged.
			if (czmXmlCommand.equals(ElementNames.CzmCommand.STORAGE) || czmXmlCommand.equals(ElementNames.CzmCommand.STORAGE_TO_FILE)) {

				Element pixelData = XPathTools.getElement(in.getDcm4cheXmlRequest(), "/dicom/attr[@tag='7FE00010']");

				// is there any pixel data element we could work on?
				if (pixelData != null) {

					if (logger.isDebugEnabled()) {
						logger.debug("Apply changes to pixel data element.");
					}

					// Verification runs before anything is changed, so an unsupported layout
					// throws while the XML tree and the resolver map are still untouched.
					if (isUncompressedPixelData(in)) {

						verifyUncompressedPixelDataAttributes(in);

						if (logger.isDebugEnabled()) {
							logger.debug("Subsume all BinaryRefsResolver in a single UncompressedBinaryRefsResolver.");
						}

						UncompressedBinaryRefsResolver uncompResolver = new UncompressedBinaryRefsResolver();

						// Without item children, the attribute text is a single OB-encoded
						// resolver id. Otherwise each item holds one fragment id, and fragments
						// are added in document order. The original VR is overwritten on each add,
						// so the last fragment's VR is kept.
						if (pixelData.getChild("item") == null) {
							String idAsXMLString = pixelData.getText();
							String id = Dcm4cheUtil.parseXMLValue(idAsXMLString, VR.OB);
							BinaryRefsResolver  resolver = NimDataElementHelper.getOrCreateBinaryRefsResolverMapFromNIMDataElementMetaData(in).get(id);
							uncompResolver.addResolver(resolver);
							uncompResolver.setOriginalVR(resolver.getOriginalVR());
						} else {
							List<Element> pixelDataItems = pixelData.getChildren();

							for (Element item : pixelDataItems) {
								String idAsXMLString = item.getText();
								String id = Dcm4cheUtil.parseXMLValue(idAsXMLString, VR.OB);
								BinaryRefsResolver resolver = NimDataElementHelper.getOrCreateBinaryRefsResolverMapFromNIMDataElementMetaData(in).get(id);
								uncompResolver.addResolver(resolver);
								uncompResolver.setOriginalVR(resolver.getOriginalVR());
							}
						}

						// register subsumed ref resolver
						String id = "nim_internal_" + getUniqueIDGenerator().createSOPInstanceLevelUID();

						// The merged resolver goes under a fresh id; the fragment entries it was
						// built from stay in the map.
						NimDataElementHelper.getOrCreateBinaryRefsResolverMapFromNIMDataElementMetaData(in).put(id, uncompResolver);

						// create dcm4che string
						byte[] idAsByteArray = id.getBytes();
						// Encoded the same way parseXMLValue decoded the ids above, so later
						// stages can look the new id up in the map.
						String idAsDcm4cheStr = VR.OB.toString(idAsByteArray, false, null);

						// set pixel data content element
						pixelData.removeContent();
						// removeContent first drops any item children, leaving the single merged
						// id as the only content.
						pixelData.setText(idAsDcm4cheStr);

					} else {

						// Bare text becomes the first fragment, so the offset table inserted below
						// ends up in front of it.
						if (pixelData.getChild("item") == null) {
							if (logger.isDebugEnabled()) {
								logger.debug("Wrap pixel data in an item element.");
							}

							Element itemElem = new Element("item");
							itemElem.setText(pixelData.getText());
							pixelData.setText(null);
							pixelData.addContent(0, itemElem);
						}

						// add empty offset table
						if (logger.isDebugEnabled()) {
							logger.debug("Add empty offset table to pixel data element.");
						}

						// register empty offset table in the nim datastructure
						String id = "nim_internal_" + getUniqueIDGenerator().createSOPInstanceLevelUID();

						InternalByteArrayBinaryRefsResolver refResolver = new InternalByteArrayBinaryRefsResolver();
						// Zero-length data yields an empty Basic Offset Table, which DICOM expects
						// as the first item of encapsulated pixel data.
						refResolver.setData(new byte[0]);

						NimDataElementHelper.getOrCreateBinaryRefsResolverMapFromNIMDataElementMetaData(in).put(id, refResolver);

						// create item element in dcm4che xml format
						byte[] idAsByteArray = id.getBytes();
						String idAsDcm4cheStr = VR.OB.toString(idAsByteArray, false, null);

						Element emptyOffsetTable = new Element("item");
						emptyOffsetTable.setText(idAsDcm4cheStr);

						// and put it also into the nim internal xml tree
						pixelData.addContent(0, emptyOffsetTable);
					}

				}
			}

			return in;
		} catch (NIMException ne) {
			// Rethrown as is so it is not wrapped twice. Other exceptions, including the format
			// check failure, become a NIMException.
			throw ne;
		}

		catch (Exception e) {
			throw new NIMException("unable to apply changes to pixel data element", e);
		}
	}

	private boolean isUncompressedPixelData(NIMDataElement in) throws JDOMException {
		// A single child of sio:pixel_data whose sio:format names the uncompressed transfer syntax
		// is enough to count as uncompressed.
		XPath indexXpath = XPath.newInstance("//sio:pixel_data/*[sio:format='"
				+ TSRepository.TRANSFER_SYNTAX.UncompressedPixelData.toString() + "']");
		indexXpath.addNamespace(Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE);
		return !XPathTools.getElements(in.getCzmXmlRequestAsJDomElement(), indexXpath).isEmpty();
	}

	@SuppressWarnings("unchecked")
	private void verifyUncompressedPixelDataAttributes(NIMDataElement in) throws Exception {
		Element bitsAllocatedElem = XPathTools.getElement(in.getDcm4cheXmlRequest(), "/dicom/attr[@tag='00280100']");
		Element samplesPerPixelElem = XPathTools.getElement(in.getDcm4cheXmlRequest(), "/dicom/attr[@tag='00280002']");
		// A missing attribute becomes the text null, which fails the check and appears in the
		// error message.
		String bitsAllocated = bitsAllocatedElem != null ? bitsAllocatedElem.getText() : "null";
		String samplesPerPixel = samplesPerPixelElem != null ? samplesPerPixelElem.getText() : "null";

		if ((SUPPORTED_BITS_ALLOCATED.equals(bitsAllocated) //
				&& ((SUPPORTED_SAMPLES_PER_PIXEL_1.equals(samplesPerPixel)) //
				|| (SUPPORTED_SAMPLES_PER_PIXEL_3.equals(samplesPerPixel))))) {
			return;
		} else {
			throw new Exception("Binary data format is not correct, bitsAllocated: " + bitsAllocated + " (" + SUPPORTED_BITS_ALLOCATED
					+ " supported), sampelsPerPixel: " + samplesPerPixel + " (" + SUPPORTED_SAMPLES_PER_PIXEL_1 + " or "
					+ SUPPORTED_SAMPLES_PER_PIXEL_3 + " supported).");
		}
	}

	@Override
	public String getPluginName() {
		return getClass().getName();
	}

}
