/*
 * Turns each internal bulk data reference in a retrieve response into a reference a client can
 * follow: bytes held in memory go into the response's binary data array and are referenced by
 * arg_index, while bytes held in files are referenced by file URL. For each reference,
 * equalizeBinaryRefsResolverTypes runs first, so that one reference never mixes the two kinds.
 * After that, every binary_data_lookup_index is resolved through the resolver map stored in the
 * element's metadata. The binary array is created once per response, on the first in-memory
 * reference, and each later reference fills its next free slot. Config and both UID creators must
 * be set before a reference is moved to a file.
 */
package de.melledor.meditec.nim.transformator.impl.plugins;

import de.melledor.meditec.nim.communication.impl.retrieve.InternalByteArrayBinaryRefsResolver;
import de.melledor.meditec.nim.config.generated.Config;
import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.czmxml.Namespaces;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.data.helper.NimDataElementHelper;
import de.melledor.meditec.nim.dcm4che.Dcm4cheUtil;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.parser.impl.plugins.binarydata.BinaryRefsResolver;
import de.melledor.meditec.nim.parser.impl.plugins.binarydata.FileBinaryRefsResolver;
import de.melledor.meditec.nim.plugin.element.XmlElementPlugin;
import de.melledor.meditec.nim.uid.UidCreator;
import de.melledor.meditec.nim.xml.XPathTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dcm4che2.data.VR;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Replace nim internal bulk data references by bulk_data_index_reference or bulk_data_url_reference
 * (or their multi value variants)
 */
public class BulkDataInclusionXmlElementPlugin implements XmlElementPlugin {
	/**
	 * Used only to find or create the binary data subdirectory for bytes moved to files.
	 */
	private Config config;
	/**
	 * Supplies the subdirectory lookup and the unique part of the new nim_internal_ ids.
	 */
	private UidCreator uniqueIDGenerator;
	/**
	 * Supplies the base names of the .bin files written during equalisation.
	 */
	private UidCreator simpleUniqueIDGenerator;
	/**
	 * The multi attribute must equal this value exactly, case included, to select a multi-value
	 * element name.
	 */
	private static final String MULTI_VALUE_FLAG_VALUE = "true";

	public void setConfig(Config config) {
		this.config = config;
	}

	public UidCreator getUniqueIDGenerator() {
		return uniqueIDGenerator;
	}

	public void setUniqueIDGenerator(UidCreator uniqueIDGenerator) {
		this.uniqueIDGenerator = uniqueIDGenerator;
	}

	public UidCreator getSimpleUniqueIDGenerator() {
		return simpleUniqueIDGenerator;
	}

	public void setSimpleUniqueIDGenerator(UidCreator simpleUniqueIDGenerator) {
		this.simpleUniqueIDGenerator = simpleUniqueIDGenerator;
	}

	@Override
	public NIMDataElement applyChanges(NIMDataElement in, Object elementToChange) throws NIMException {
		try {
			if (CzmXmlHelper.getCzmXmlRequestCommand(in).equals(ElementNames.CzmCommand.RETRIEVE) || CzmXmlHelper.getCzmXmlRequestCommand(in).equals(ElementNames.CzmCommand.RETRIEVE_FROM_FILE)) {
				Element bulkDataReference = (Element) elementToChange;
				VR vr = Dcm4cheUtil.valueOfVR(bulkDataReference.getAttributeValue("vr"), VR.OB);
				// Resolvers are keyed by parsed lookup id; equalisation adds new entries to this
				// same map, so the loop below sees them.
				HashMap<String, BinaryRefsResolver> binaryRefsResolvers = (HashMap<String, BinaryRefsResolver>) in.getMetaData().get(NIMDataElement.MetaDataKey.BINARY_REFS_RESOLVERS);
				equalizeBinaryRefsResolverTypes(binaryRefsResolvers, in, bulkDataReference, vr);
				// JDOM's getChildren returns a live view, and the loop adds content to this same
				// element, so the entries are first copied into a plain list to iterate.
				List binaryDataLookupIndexesLive = bulkDataReference.getChildren("binary_data_lookup_index", bulkDataReference.getNamespace());
				List<Element> binaryDataLookupIndexes = new ArrayList<Element>();
				for (Object object : binaryDataLookupIndexesLive) {
					Element binaryDataLookupIndex = (Element) object;
					binaryDataLookupIndexes.add(binaryDataLookupIndex);
				}
				for (Element binaryDataLookupIndex : binaryDataLookupIndexes) {
					BinaryRefsResolver binaryRefsResolver = getBinaryRefResolverForBinaryDataLookupIndex(binaryDataLookupIndex, binaryRefsResolvers, vr);
					if (binaryRefsResolver != null) {
						if (binaryRefsResolver instanceof InternalByteArrayBinaryRefsResolver) {
							InternalByteArrayBinaryRefsResolver resolver = (InternalByteArrayBinaryRefsResolver) binaryRefsResolver;

							// Has an effect only on the first in-memory reference of a response;
							// every later call finds the array already present.
							createBinaryResponseDataArray(in); // create binary response data if it does not exist
							byte[] data = resolver.getData();
							// The slot number becomes the arg_index text. For example, with slots
							// 0 and 1 already filled, this reference gets arg_index 2.
							int index = addBinaryDataArrayToResponse(in, data);
							String multiValueFlag = bulkDataReference.getAttributeValue("multi");
							// An absent multi attribute or any value other than "true" yields the
							// single-value name.
							if (multiValueFlag != null && multiValueFlag.equals(MULTI_VALUE_FLAG_VALUE)) {
								bulkDataReference.setName("bulk_data_multi_index_reference");
							} else {
								bulkDataReference.setName("bulk_data_index_reference");
							}

							Element argIndex = new Element("arg_index", bulkDataReference.getNamespace());
							argIndex.setText(Integer.toString(index));
							// insert before the last two content nodes if the reference already has content
							if (bulkDataReference.getContent().size() > 1) {
								bulkDataReference.addContent(bulkDataReference.getContent().size() - 2, argIndex);
							} else {
								bulkDataReference.addContent(argIndex);
							}
						} else if (binaryRefsResolver instanceof FileBinaryRefsResolver) {
							FileBinaryRefsResolver resolver = (FileBinaryRefsResolver) binaryRefsResolver;

							// The source file's absolute path becomes a file URL, for example
							// file:/data/x.bin.
							String url = resolver.getSourceFile().toURI().toURL().toExternalForm();
							String multiValueFlag = bulkDataReference.getAttributeValue("multi");
							if (multiValueFlag != null && multiValueFlag.equals(MULTI_VALUE_FLAG_VALUE)) {
								bulkDataReference.setName("bulk_data_multi_url_reference");
							} else {
								bulkDataReference.setName("bulk_data_url_reference");
							}

							Element urlElement = new Element("url", bulkDataReference.getNamespace());
							urlElement.setText(url);
							// insert before the last two content nodes if the reference already has content
							if (bulkDataReference.getContent().size() > 1) {
								bulkDataReference.addContent(bulkDataReference.getContent().size() - 2, urlElement);
							} else {
								bulkDataReference.addContent(urlElement);
							}
						} else {
							// A resolver of any other type cannot be mapped to index or URL form,
							// so the transformation stops.
							throw new NIMException("unkown binary refs resolver found, unable to map binary data");
						}
					} else {
						// A lookup id with no entry in the resolver map also stops the
						// transformation, so a dangling id never reaches the client.
						throw new NIMException("unable to apply changes because no binaryRefResolver found for binary_data_lookup_index");
					}
				}
				// All lookup indexes and the multi flag are removed after the loop, because the
				// renamed element now carries its data through arg_index or url children.
				bulkDataReference.removeChildren("binary_data_lookup_index", bulkDataReference.getNamespace());
				bulkDataReference.removeAttribute("multi");
			}

			return in;
		} catch (NIMException e) {
			throw e;
		} catch (Exception e) {
			throw new NIMException("unable to apply changes to xml element", e);
		}
	}

	/**
	 * If multiple binary_data_lookup_index are found and one of them is stored to file, all binary_data_lookup_index entries are stored to file
	 * 
	 * @param binaryRefsResolvers
	 * @param in
	 * @param bulkDataReference
	 * @param vr
	 * @throws IOException
	 */
	private void equalizeBinaryRefsResolverTypes(HashMap<String, BinaryRefsResolver> binaryRefsResolvers, NIMDataElement in, Element bulkDataReference, VR vr) throws IOException {
		// A single lookup index is never rewritten, since one reference cannot mix kinds. With two
		// or more indexes, one file-backed index is enough to make all of them file-backed. For
		// example, with A in a file and B in memory, B's bytes are written to a new .bin file, and
		// both indexes then become URLs.
		List binaryDataLookupIndexes = bulkDataReference.getChildren("binary_data_lookup_index", bulkDataReference.getNamespace());
		if (binaryDataLookupIndexes.size() > 1) {
			// The first pass only detects a file-backed index; nothing is changed until the whole
			// list has been checked.
			boolean changeAllToFiles = false;
			for (Object object : binaryDataLookupIndexes) {
				Element binaryDataLookupIndex = (Element) object;
				BinaryRefsResolver refResolver = getBinaryRefResolverForBinaryDataLookupIndex(binaryDataLookupIndex, binaryRefsResolvers, vr);
				if (refResolver instanceof FileBinaryRefsResolver) {
					changeAllToFiles = true;
				}
			}
			if (changeAllToFiles) {
				for (Object object : binaryDataLookupIndexes) {
					Element binaryDataLookupIndex = (Element) object;
					BinaryRefsResolver refResolver = getBinaryRefResolverForBinaryDataLookupIndex(binaryDataLookupIndex, binaryRefsResolvers, vr);
					if (refResolver instanceof InternalByteArrayBinaryRefsResolver) {
						InternalByteArrayBinaryRefsResolver arrayRefResolver = (InternalByteArrayBinaryRefsResolver) refResolver;
						File targetDirectory = new File(NimDataElementHelper.getOrCreateBinaryDataSubdirectory(in, this.config, getUniqueIDGenerator()));
						// The file name comes from the simple UID creator, so each converted index
						// gets its own file in the element's subdirectory.
						File destinationFile = new File(targetDirectory, getSimpleUniqueIDGenerator().createSOPInstanceLevelUID() + ".bin");
						FileUtils.writeByteArrayToFile(destinationFile, arrayRefResolver.getData());
						FileBinaryRefsResolver fileRefResolver = new FileBinaryRefsResolver();
						fileRefResolver.setOriginalVR(arrayRefResolver.getOriginalVR());
						fileRefResolver.setSourceFile(destinationFile);
						fileRefResolver.setLength(arrayRefResolver.getLength());
						// A fresh id is registered instead of replacing the old one, and the old
						// in-memory entry stays in the map without any lookup index pointing to
						// it.
						String id = Dcm4cheUtil.createVrCompliantId("nim_internal_" + getUniqueIDGenerator().createSOPInstanceLevelUID(), vr);
						binaryRefsResolvers.put(id, fileRefResolver);
						// The id is written back in the XML form for this VR, the same form the
						// lookup parses, so later resolution finds the new file resolver.
						String idAsDcm4cheStr = Dcm4cheUtil.formatIdAsXMLValue(id, vr);
						binaryDataLookupIndex.setText(idAsDcm4cheStr);
					}
				}
			}
		}
	}

	/**
	 * Search for correct binary reference resolver which provides binary data for given binary index
	 * 
	 * @param binaryDataLookupIndex
	 * @param binaryRefsResolvers
	 * @param vr
	 * @return found binary references resolver
	 */
	private BinaryRefsResolver getBinaryRefResolverForBinaryDataLookupIndex(Element binaryDataLookupIndex, HashMap<String, BinaryRefsResolver> binaryRefsResolvers, VR vr) {
		// Returns null when the parsed id has no entry in the map; callers treat that as a missing
		// resolver.
		String idAsXMLString = binaryDataLookupIndex.getText();
		String id = Dcm4cheUtil.parseXMLValue(idAsXMLString, vr);
		return binaryRefsResolvers.get(id);
	}

	/**
	 * Add byteData to binary response (NIMDataElement)
	 * 
	 * @param nimDataElement
	 *            to add byte data
	 * @param data
	 *            to add as response
	 * 
	 * @return index of added byte data within nimDataElement
	 */
	private int addBinaryDataArrayToResponse(NIMDataElement nimDataElement, byte[] data) {
		// Takes the first empty slot in the array and returns its position.
		byte[][] response = nimDataElement.getBinaryResponseData();
		for (int i = 0; i < response.length; i++) {
			if (response[i] == null) {
				response[i] = data;
				return i;
			}
		}
		// Reached once every slot is filled, meaning more in-memory references were found than the
		// array was sized for.
		throw new IndexOutOfBoundsException("invalid length of binaryResponseData which is: " + response.length);
	}

	/**
	 * Create the binary response data array, sized by the number of binary data lookup indexes held in memory
	 * 
	 * @param nimDataElement
	 *            to transform
	 * @throws JDOMException
	 */
	private void createBinaryResponseDataArray(NIMDataElement nimDataElement) throws JDOMException {
		if (nimDataElement.getBinaryResponseData() == null) {
			// Counts lookup indexes across the whole response, not only in the current reference,
			// so the array is sized for every in-memory reference at once.
			XPath xpath = XPath.newInstance("//sio:binary_data_lookup_index");
			xpath.addNamespace(Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE);
			List elements = XPathTools.getElements(nimDataElement.getCzmXmlResponse(), xpath);

			HashMap<String, BinaryRefsResolver> binaryRefsResolvers = (HashMap<String, BinaryRefsResolver>) nimDataElement.getMetaData().get(NIMDataElement.MetaDataKey.BINARY_REFS_RESOLVERS);

			int counter = 0;
			for (Object object : elements) {
				Element binaryDataLookupIndex = (Element) object;

				// Each index is parsed using the vr attribute of its parent reference, the same VR
				// that applyChanges uses for it.
				VR vr = Dcm4cheUtil.valueOfVR(((Element) binaryDataLookupIndex.getParent()).getAttributeValue("vr"), VR.OB);
				BinaryRefsResolver resolver = getBinaryRefResolverForBinaryDataLookupIndex(binaryDataLookupIndex, binaryRefsResolvers, vr);
				// Only in-memory resolvers need a slot; file-backed and unresolved indexes are not
				// counted.
				if (resolver != null && resolver instanceof InternalByteArrayBinaryRefsResolver) {
					counter++;
				}
			}

			byte[][] responseData = new byte[counter][];
			nimDataElement.setBinaryResponseData(responseData);
		}
	}

	@Override
	public XPath getElementLocation() throws NIMException {
		try {
			// Uses the same location as the format setter, so both plugins visit the same
			// references.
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
