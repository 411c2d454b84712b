package de.melledor.meditec.nim.dcm4che;

import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.xml.XMLTools;
import de.melledor.meditec.nim.xml.XPathTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.DicomObjectToStringParam;
import org.dcm4che2.data.ElementDictionary;
import org.dcm4che2.data.Implementation;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.data.VRMap;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.io.SAXWriter;
import org.dcm4che2.util.IntHashtable;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Dcm4cheUtil {

	private static final Log LOGGER = LogFactory.getLog(Dcm4cheUtil.class);
	private static final String PRIVATE_NIM_DICTIONARIES_PATTERN = 
		"classpath*:/compiled-siods/extension/**/PrivateDictionaries-Compiled.xml";
	private static final String PRIVATE_NIM_INTERNAL_DICTIONARY = 
		"classpath:/de/melledor/meditec/nim/dcm4che/Private_NIM_Internal_Dictionary.xml";
	/** this private tags must not conflict with tags from the private dictionaries (which can contain arbitrary tags)! */
	public static final int NIM_INTERNAL_PRIVATE_CREATOR_DICOM_TAG = 0x22010010; // (2201,0010)
	public static final int NIM_INTERNAL_IOD_NAME_META_INFO_DICOM_TAG = 0x22011000; // (2201,1000)
	public static final int NIM_INTERNAL_CZM_XML_VERSION_TAG = 0x22011001; // (2201,1001)
	public static final int NIM_INTERNAL_PRIVATE_MODULE_NAMES_AND_VERSIONS_TAG = 0x22011002; // (2201,1002)
	public static final String NIM_PRIVATE_CREATOR_ID = "99CZM_NIM_INTERNAL_01";

	private Dcm4cheUtil() {
		// do nothing
	}

	public static VR valueOfVR(String vrStr)
	{
		if(vrStr == null)
		{
			return null;
		}

		// The code is the first two characters packed into an int, e.g. "OB" gives ('O' << 8) |
		// 'B'. The string needs at least two characters.
		return VR.valueOf(vrStr.charAt(0)<<8 | vrStr.charAt(1));
	}

	public static VR valueOfVR(String vrStr, VR defaultVR)
	{
		VR vr = valueOfVR(vrStr);
		// The default applies whenever no VR results, including a null string.
		if(vr == null)
		{
			vr = defaultVR;
		}
		return vr;
	}

	/**
	 * Copy a dicom binary data element, i.e. an element with data of vr OB (and not a sequence) into another dicom object with specified VR.
	 *
	 * @param parent the parent, to which the Dicom binary element will be added.
	 * @param source the dicom binary data element.
	 * @param destinationVR the VR of the new element.
	 * @return the copied element
	 */
	public static DicomElement copyBinaryDataDicomElementAndChangeVR(DicomObject parent, DicomElement source, VR destinationVR) {
		if(!source.hasDicomObjects())
		{
			if(source.vr().code() != VR.OB.code())
			{
				throw new UnsupportedOperationException("source vr must be OB");
			}
			// Removed first so putBytes creates the element anew with the destination VR. The
			// element returned is the one now held by the parent.
			parent.remove(source.tag());
			parent.putBytes(source.tag(), destinationVR, source.getBytes(), source.bigEndian());
			return parent.get(source.tag());
		} else {
			throw new UnsupportedOperationException("copy of sequence dicom elements not supported");
		}
	}

	/**
	 * Pads an id with trailing underscores so that its length fits the given VR:
	 * a multiple of 2 for OW and a multiple of 4 for OF.
	 * For OB or a null VR the id is returned unchanged.
	 *
	 * @param id
	 * @param vr
	 * @return the padded id
	 */
	public static String createVrCompliantId(String id, VR vr) {
		// Padding counts chars, so the byte length fits the VR only if each char encodes to one
		// byte. For example, "abcde" gets one "_" for OW (length 6) and "___" for OF (length 8).
		// VRs other than OW and OF return the id unchanged.
		String s = id;
		if(vr != null && vr.code() != VR.OB.code()) {
			if(vr.code() == VR.OW.code()) {
				int r = id.length() % 2;
				if(r > 0) {
					s += "_";
				}
			} else if(vr.code() == VR.OF.code()) {
				int r = id.length() % 4;
				if(r > 0) {
					s += "____".substring(r);
				}
			}
		}
		return s;
	}

	/**
	 * Converts multi-byte length Strings into the proper format.
	 * Can handle the VR OB, OW, OF.
	 *
	 * @param id
	 * @param vr
	 * @result String id
	 */
	public static String formatIdAsXMLValue(String id, VR vr) {
		// The bytes come from the platform charset. OW splits them into 16-bit values and OF into
		// 32-bit floats, little endian. The id length should first be made a multiple of 2 or 4
		// with createVrCompliantId.
		byte[] idAsByteArray = id.getBytes();
		String s;
		if (vr.code() == VR.OB.code()) {
			s = VR.OB.toString(idAsByteArray, false, null);
		} else if (vr.code() == VR.OW.code()) {
			s = toMultiValueString(VR.OW.toStrings(idAsByteArray, false, null));
		} else if (vr.code() == VR.OF.code()) {
			s = toMultiValueString(VR.OF.toStrings(idAsByteArray, false, null));
		} else {
			throw new IllegalArgumentException("Can't handle VR: " + vr);
		}
		return s;
	}

	/**
	 * Backslash is the DICOM multi-value separator. A null or empty array gives "".
	 */
	private static String toMultiValueString(String[] val) {
		StringBuilder sb = new StringBuilder();
		if (val != null && val.length > 0) {
			sb.append(val[0]);
	        for (int i = 1; i < val.length; ++i) {
	            sb.append('\\').append(val[i]);
	        }
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public static String parseXMLValue(String value, VR vr) {
		// Reverses formatIdAsXMLValue. Padding underscores stay in the result, and the bytes are
		// decoded with the platform charset.
		byte[] bytes = vr.parseXMLValue(new StringBuffer(value), new ByteArrayOutputStream(), true, null);
		return new String(bytes);
	}

	/**
	 * This method reads the status code from a response.
	 * If the required attribute is missing, null will be return.
	 *
	 * @param responseObject
	 * @throws org.jdom.JDOMException
	 * @return status
	 */
	@Nullable
	public static String getStatusValueFromResponse(Element responseObject) throws JDOMException {
		// 00000900 US DICOM Status
		Element child = XPathTools.getElement(responseObject, "/dicom/attr[@tag=\'00000900\']");
		if (child == null) return null;
		return child.getText();
	}

	/**
	 * This method reads the error comment from a response.
	 * If the required attribute is missing, null will be return.
	 *
	 * @param responseObject
	 * @throws org.jdom.JDOMException
	 * @return error comment
	 */
	@Nullable
	public static String getErrorCommentFromResponse(Element responseObject) throws JDOMException {
		// 00000902 LO Error Comment
		Element child = XPathTools.getElement(responseObject, "/dicom/attr[@tag=\'00000902\']");
		if (child == null) return null;
		return child.getText();
	}

	/**
	 * create a dicom object from a input stream (aka read from input stream)
	 *
	 * @param is
	 * @return
	 * @throws java.io.IOException
	 */
	public static DicomObject readDicomObject(InputStream is) throws IOException {
		DicomInputStream dis = new DicomInputStream(is);
		try {
			return dis.readDicomObject();
		} finally {
			// A close failure is only logged, so it does not hide the read result or the read
			// exception.
			try {
				dis.close();
			} catch (IOException e) {
				LOGGER.warn("Close input stream failed with message: " + e.getMessage());
			}
		}
	}

	public static void writeDicomObject(DicomObject dicom, OutputStream out) throws IOException {
		// writeDicomFile needs a transfer syntax. When one is missing, Explicit VR Little Endian
		// is put into the caller's object, which stays changed afterwards.
		String tsuid = dicom.getString(Tag.TransferSyntaxUID);
		if (tsuid == null) {
			dicom.putString(Tag.TransferSyntaxUID, VR.UI, UID.ExplicitVRLittleEndian);
		}
		DicomOutputStream dos = new DicomOutputStream(out);
		try {
			dos.writeDicomFile(dicom);
			dos.flush();
		} finally {
			try {
				dos.close();
			} catch (IOException e) {
				LOGGER.warn("Close output stream failed with message: " + e.getMessage());
			}
		}
	}

	/**
	 * Convert a DICOM object into its XML presentation
	 *
	 * @param dicomObject The DICOM object to convert
	 * @return The XML presentation of the DICOM object
	 * @throws TransformerConfigurationException If there is an error while using the transformer
	 * @throws org.xml.sax.SAXException If there is an unexpected BadValueException, UnknownElementException or BadTagException
	 * @throws java.io.IOException If the object is corrupt
	 */
	public static String dicomToXmlString(DicomObject dicomObject) throws TransformerConfigurationException, SAXException, IOException {
		SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
		TransformerHandler th = tf.newTransformerHandler();
		th.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter stringWriter = new StringWriter();
		StreamResult result = new StreamResult(stringWriter);
		th.setResult(result);
		// The handler serves as both content and lexical handler. The written XML is indented.
		SAXWriter writer = new SAXWriter(th,th);
		writer.write(dicomObject);
		return stringWriter.toString();
	}

	@SuppressWarnings("unused")
	public static void setImplementationClassUIDAndImplementationVersionName(String classUID, String versionName)
	{
		// The old values are read only for logging.
		final String oldUID = Implementation.classUID();
		final String oldVersionName = Implementation.versionName();
		LOGGER.info("overwriting implementation class uid: old value = " + oldUID + ", new value = " + classUID);
		LOGGER.info("overwriting implementation version name: old value = " + oldVersionName + ", new value = " + versionName);
		// Private static fields are set by reflection. A failure is logged, not thrown. If the
		// second field fails, the class UID is already changed.
		try {
			Field classUIDField = Implementation.class.getDeclaredField("classUID");
			classUIDField.setAccessible(true);
			classUIDField.set(null, classUID);

			Field versionNameField = Implementation.class.getDeclaredField("versionName");
			versionNameField.setAccessible(true);
			versionNameField.set(null, versionName);
		} catch (Exception e) {
			LOGGER.warn("unable to overwrite implementation class uid and implementation version name of dcm4che framework", e);
		}
	}

	public static void initPrivateDictionaries(ResourcePatternResolver resourceLoader) throws NIMException {
		try {
			LOGGER.info("init private dictionaries...");
			XMLTools xmlTools = new XMLTools();

			/* import all dictionaries matching pattern */
			Resource[] privDicResources =
				resourceLoader.getResources(PRIVATE_NIM_DICTIONARIES_PATTERN);
			if(privDicResources != null)
			{
				for (Resource privDicResource : privDicResources) {
					LOGGER.info("import private dictionary with URI: " + privDicResource.getURI());
					Element privateDcm4CheDictionaries = xmlTools.makeJDOMElement(privDicResource);
					List compiledDictionaries =
						privateDcm4CheDictionaries.getChildren("dictionary", privateDcm4CheDictionaries.getNamespace());
					for (Object compiledDictionary : compiledDictionaries) {
						Element currentDictionary = (Element) compiledDictionary;

						/* import all tags of the dictionary */
						String dictionaryAsString = xmlTools.createSingleLinePresentation(currentDictionary);

						importPrivateDictionaryToVRMap(dictionaryAsString);
						importPrivateDictionaryToElementDictionary(dictionaryAsString);
						LOGGER.info("private dictonary added: " + dictionaryAsString);
					}
				}
			}

			/* import NIM internal dictionary */
			Resource nimIntDicResource =
				resourceLoader.getResource(PRIVATE_NIM_INTERNAL_DICTIONARY);
			LOGGER.info("import NIM internal dictionary with URI: " + nimIntDicResource.getURI());
			String nimInternalDictionary = IOUtils.toString(nimIntDicResource::getInputStream, StandardCharsets.UTF_8);

			// Imported after all extension dictionaries, so under its creator id it replaces any
			// earlier entry with the same creator.
			importPrivateDictionaryToVRMap(nimInternalDictionary);
			importPrivateDictionaryToElementDictionary(nimInternalDictionary);
		} catch (NIMException e) {
			// Rethrown as is so it is not wrapped twice by the handler below.
			throw e;
		} catch (Exception e) {
			throw new NIMException("unable to init private dictionaries for dcm4che", e);
		}
	}

	/**
	 * imports a private dictionary into the VR map of dcm4che using java reflection (All fields need to be declared as accessible)
	 *
	 * @param dictionaryData
	 * @throws de.melledor.meditec.nim.exception.NIMException
	 */
	@SuppressWarnings({ "deprecation", "UseOfObsoleteCollectionType" })
	private static void importPrivateDictionaryToVRMap(String dictionaryData) throws NIMException {
		try {
			// A fresh instance per dictionary. Its table and private creator come from the parsed
			// data.
			Constructor<VRMap> constructor = VRMap.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			VRMap newVRMap = constructor.newInstance();

			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			VRMapSAXAdapter saxAdapter = new VRMapSAXAdapter();

		    parser.parse(new InputSource(new StringReader(dictionaryData)), saxAdapter);

		    Field table = VRMap.class.getDeclaredField("table");
		    table.setAccessible(true);
		    table.set(newVRMap, saxAdapter.getTable());

		    Field privateCreator = VRMap.class.getDeclaredField("privateCreator");
		    privateCreator.setAccessible(true);
		    privateCreator.set(newVRMap, saxAdapter.getPrivateCreator());

		    // The new map is registered in dcm4che's static table keyed by private creator, so a
		    // later dictionary with the same creator replaces an earlier one. Hashtable rejects a
		    // null key, so a dictionary without a creator attribute fails here and ends up as a
		    // NIMException.
		    Field privVRMaps = VRMap.class.getDeclaredField("privVRMaps");
		    privVRMaps.setAccessible(true);
		    ((Hashtable)privVRMaps.get(null)).put(saxAdapter.getPrivateCreator(), newVRMap);

		} catch (Exception e) {
			throw new NIMException("unable to import private dictionary: "
					+ dictionaryData + " to dcm4che vrmap", e);
		}
	}

	/**
	 * imports a private dictionary into the ElementDictionary of dcm4che using java reflection (All fields need to be declared as accessible)
	 *
	 * @param dictionaryData
	 * @throws de.melledor.meditec.nim.exception.NIMException
	 */
	@SuppressWarnings({ "deprecation", "UseOfObsoleteCollectionType" })
	private static void importPrivateDictionaryToElementDictionary(String dictionaryData) throws NIMException {
		try {
			Constructor<ElementDictionary> constructor = ElementDictionary.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			ElementDictionary newElementDictionary = constructor.newInstance();

			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			ElementDictionarySAXAdapter saxAdapter = new ElementDictionarySAXAdapter();

		    parser.parse(new InputSource(new StringReader(dictionaryData)), saxAdapter);

		    Field table = ElementDictionary.class.getDeclaredField("table");
		    table.setAccessible(true);
		    table.set(newElementDictionary, saxAdapter.getTable());

		    Field privateCreator = ElementDictionary.class.getDeclaredField("privateCreator");
		    privateCreator.setAccessible(true);
		    privateCreator.set(newElementDictionary, saxAdapter.getPrivateCreator());

		    // Registered in the static table keyed by private creator. The same
		    // replace-on-duplicate and null-creator rules apply as for the VR map.
		    Field privDicts = ElementDictionary.class.getDeclaredField("privDicts");
		    privDicts.setAccessible(true);
		    ((Hashtable)privDicts.get(null)).put(saxAdapter.getPrivateCreator(), newElementDictionary);

		} catch (Exception e) {
			throw new NIMException("unable to import private dictionary: " + dictionaryData
					+ " to dcm4che ElementDictionary", e);
		}
	}

	/**
	 * configure output for logging DICOM objects via dcm4che
	 */
	public static void configureDicomObjectToStringParam() {
		// Replaces the global default. The name, indent and line separator of the previous default
		// are kept.
		DicomObjectToStringParam dp = DicomObjectToStringParam.getDefaultParam();
		DicomObjectToStringParam.setDefaultParam(new DicomObjectToStringParam(dp.name,
					/*-- Maximum length of value --*/128, /*-- Maximum number of items --*/20,
						/*-- Maximum line length --*/200, /*-- Maximum number of lines --*/1000,
						dp.indent, dp.lineSeparator));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("configured " + DicomObjectToStringParam.getDefaultParam());
		}
	}

	private static final class VRMapSAXAdapter extends DefaultHandler {
		private IntHashtable<VR> table = new IntHashtable<VR>();
		private String privateCreator;

		/*
		 * (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The qName is matched with its literal "csiod:" prefix because the default SAX parser
			// is not namespace-aware, so other prefixes are ignored. The tag is parsed as a long
			// so hex values above 7FFFFFFF still fit, then cast to int; e.g. "0019xx10" gives
			// 0x00190010.
			if ("csiod:element".equals(qName)) {
				// 'x' placeholders in the tag are read as 0
				int tag = (int) Long.parseLong(attributes.getValue("tag").replace('x', '0'), 16);
				String vrstr = attributes.getValue("vr");
				// Elements without a VR are left out of the table.
				if (vrstr != null && vrstr.length() != 0) {
					VR vr = VR.valueOf((vrstr.charAt(0) << 8) | vrstr.charAt(1));
					getTable().put(tag, vr);
				}
			} else if("csiod:dictionary".equals(qName)) {
				privateCreator = attributes.getValue("creator");
			}
		}

		/**
		 * gets the table import is imported to. is in fact an IntHashTable with
		 * <br>&lt;dicom_tag, VR&gt;-entries
		 * @return the table to be imported as a table of <br>&lt;dicom_tag, VR&gt;-entries
		 */
		public IntHashtable<VR> getTable(){
			return this.table;
		}

		/**
		 * this property retrieves the private creator String stored in the private dictionary <br>
		 * is <code>null</code> for default import
		 * @return the private creator of the imported dictionary
		 */
		public String getPrivateCreator(){
			return this.privateCreator;
		}
	}

	private static final class ElementDictionarySAXAdapter extends DefaultHandler {
		private IntHashtable<String> table = new IntHashtable<String>();
		private String privateCreator;

		int tag = -1;
		private StringBuffer name = new StringBuffer(STRING_BUFFER_CAPACITY);

		private static final int STRING_BUFFER_CAPACITY = 80;

		/**
		 * gets the table import is imported to. is in fact an IntHashTable with
		 * <br>&lt;dicom_tag, name&gt;-entries
		 * @return the table to be imported as a table of <br>&lt;dicom_tag, name&gt;-entries
		 */
		public IntHashtable<String> getTable(){
			return this.table;
		}

		/**
		 * this property retrieves the private creator String stored in the private dictionary <br>
		 * is <code>null</code> for default import
		 * @return the private creator of the imported dictionary
		 */
		public String getPrivateCreator(){
			return this.privateCreator;
		}

		/*
		 * (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {
			// Text may arrive in several chunks, so it is appended. It is only collected while
			// inside a csiod:element, which tag != -1 marks. A parsed tag FFFFFFFF equals this
			// marker.
			if (tag != -1) {
				name.append(ch, start, length);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("csiod:element".equals(qName)) {
				// 'x' placeholders in the tag are read as 0
				tag = (int) Long.parseLong(attributes.getValue("tag").replace('x', '0'), 16);
			} else if("csiod:dictionary".equals(qName)) {
				privateCreator = attributes.getValue("creator");
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Stores the collected name, then resets the buffer and marker so the next element
			// starts empty.
			if ("csiod:element".equals(qName)) {
				getTable().put(tag, name.toString());
				name.setLength(0);
				tag = -1;
			}
		}
	}

}
