package de.melledor.meditec.nim.transformator.impl.plugins;

import de.melledor.meditec.nim.czmxml.CzmXmlConstants;
import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.czmxml.siod.CompiledSIODHelper;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.iod.IODRepository;
import de.melledor.meditec.nim.transformator.CzmXmlTransformatorPlugin;
import de.melledor.meditec.nim.xml.XPathTools;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.Nullable;

/**
 * The following is done for incoming queries
 * <ul>
 * <li>Determine the query level from the requested query level and the other query attributes, raise a warning if they differ</li>
 * <li>Set the determined query level in the query request, adding it if not present</li>
 * <li>Add all supported and missing query response attributes to the query request</li>
 * </ul>
 * The merge is done on the already transformed dcm4che-conform xml query request and the compiled SIOD of the query request and query response commands.
 */
@SuppressWarnings("unchecked")
public class QueryAttributeMergerPlugin implements CzmXmlTransformatorPlugin {
	public static final String QUERY_LEVEL_CODEID = "00080052";
	public static final String QUERY_LEVEL_VR = "CS";

	private Log logger = LogFactory.getLog(this.getClass());

	enum QUERY_LEVEL {
		IMAGE,
		SERIES,
		STUDY,
		PATIENT,
	}

	@Override
	public String getPluginName() {
		return this.getClass().getName();
	}

	@Override
	public NIMDataElement applyChanges(NIMDataElement in)
			throws NIMException {
		try {
			//the following steps need to be done only on incoming query commands
			if (CzmXmlHelper.getCzmXmlRequestCommand(in).equals(ElementNames.CzmCommand.QUERY)) {
				//determine the query level
				QUERY_LEVEL queryLevel = determineQueryLevel(in);

				//then set the query level in the dcm4che-conform request
				setQueryLevel(in.getDcm4cheXmlRequest(), queryLevel);
				//add all supported and missing response query attributes
				addResponseParams(in, queryLevel);
			}
		} catch (Exception e) {
			// Every failure, including the IllegalStateException and IllegalArgumentException
			// thrown by the helpers, reaches callers as a NIMException.
			throw new NIMException("unable to merge query attributes", e);
		}

		return in;
	}

	/**
	 * adds all supported and missing response query attributes to the requests in the given NIMDataElement
	 * @throws org.jdom.JDOMException
	 * @throws java.io.IOException
	 * @throws de.melledor.meditec.nim.exception.NIMException
	 */
	private void addResponseParams(NIMDataElement in, QUERY_LEVEL queryLevel) throws JDOMException, IOException, NIMException {
		String responseIodName = IODRepository.getQueryResponseCommandForCZMXMLQueryRequest(in);
		Element compiledIODElement = CompiledSIODHelper.getCompiledQuerySIODElement(responseIodName);
		List<Element> compiledStandardInformationEntities = compiledIODElement.getChildren("StandardInformationEntity", compiledIODElement.getNamespace());
		List<Element> compiledExtendedInformationEntities = compiledIODElement.getChildren("ExtendedInformationEntity", compiledIODElement.getNamespace());

		Element standardInstanceEntities = null;
		Element standardSeriesEntities = null;
		Element standardStudyEntities = null;
		Element standardPatientEntities = null;

		// Any entity name other than the four levels stops the merge with an
		// IllegalStateException, which applyChanges wraps in a NIMException.
		for (Element compiledStandardInformationEntity : compiledStandardInformationEntities) {
			String name = compiledStandardInformationEntity.getAttribute("name").getValue();
			if ("Instance".equals(name)) {
				standardInstanceEntities = compiledStandardInformationEntity;
			} else if ("Series".equals(name)) {
				standardSeriesEntities = compiledStandardInformationEntity;
			} else if ("Study".equals(name)) {
				standardStudyEntities = compiledStandardInformationEntity;
			} else if ("Patient".equals(name)) {
				standardPatientEntities = compiledStandardInformationEntity;

			} else {
				throw new IllegalStateException("Unknown name of compiledStandardInformationEntity in compiled query request detected.");
			}
		}

		Element extendedInstanceEntities = null;
		Element extendedSeriesEntities = null;
		Element extendedStudyEntities = null;
		Element extendedPatientEntities = null;

		for (Element compiledExtendedInformationEntity : compiledExtendedInformationEntities) {
			String name = compiledExtendedInformationEntity.getAttribute("name").getValue();
			if ("Instance".equals(name)) {
				extendedInstanceEntities = compiledExtendedInformationEntity;
			} else if ("Series".equals(name)) {
				extendedSeriesEntities = compiledExtendedInformationEntity;
			} else if ("Study".equals(name)) {
				extendedStudyEntities = compiledExtendedInformationEntity;
			} else if ("Patient".equals(name)) {
				extendedPatientEntities = compiledExtendedInformationEntity;
			} else {
				throw new IllegalStateException("Unknown name of compiledExtendedInformationEntity in compiled query request detected.");
			}
		}

		if (standardInstanceEntities == null) {
			throw new IllegalStateException("Instance level compiledStandardInformationEntity in compiled query response siod expected.");
		}
		if (standardSeriesEntities == null) {
			throw new IllegalStateException("Series level compiledStandardInformationEntity in compiled query response siod expected.");
		}
		if (standardStudyEntities == null) {
			throw new IllegalStateException("Study level compiledStandardInformationEntity in compiled query response siod expected.");
		}
		// The patient entity is only required for the patient level model. In the other model it
		// may be missing, which is why the cases below check it for null.
		if (CompiledSIODHelper.isPatientQueryLevel(in) && standardPatientEntities == null) {
			throw new IllegalStateException("Patient level compiledStandardInformationEntity in compiled query response siod expected.");
		}

		Element dcm4cheXmlRequest = in.getDcm4cheXmlRequest();
		// Each level receives its own modules and those of all higher levels, standard ones first
		// and then private extensions. For example, SERIES adds patient, study and series
		// attributes but no instance attributes.
		switch (queryLevel) {
			case IMAGE:
				if (standardPatientEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardPatientEntities.getChildren("StandardModule", standardPatientEntities.getNamespace()), false);
				}
				addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardStudyEntities.getChildren("StandardModule", standardStudyEntities.getNamespace()), false);
				addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardSeriesEntities.getChildren("StandardModule", standardSeriesEntities.getNamespace()), false);
				addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardInstanceEntities.getChildren("StandardModule", standardInstanceEntities.getNamespace()), false);
				if (extendedPatientEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedPatientEntities.getChildren("PrivateExtensionModule", extendedPatientEntities.getNamespace()), true);
				}
				if (extendedStudyEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedStudyEntities.getChildren("PrivateExtensionModule", extendedStudyEntities.getNamespace()), true);
				}
				if (extendedSeriesEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedSeriesEntities.getChildren("PrivateExtensionModule", extendedSeriesEntities.getNamespace()), true);
				}
				if (extendedInstanceEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedInstanceEntities.getChildren("PrivateExtensionModule", extendedInstanceEntities.getNamespace()), true);
				}
				break;
			case SERIES:
				if (standardPatientEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardPatientEntities.getChildren("StandardModule", standardPatientEntities.getNamespace()), false);
				}
				addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardStudyEntities.getChildren("StandardModule", standardStudyEntities.getNamespace()), false);
				addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardSeriesEntities.getChildren("StandardModule", standardSeriesEntities.getNamespace()), false);
				if (extendedPatientEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedPatientEntities.getChildren("PrivateExtensionModule", extendedPatientEntities.getNamespace()), true);
				}
				if (extendedStudyEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedStudyEntities.getChildren("PrivateExtensionModule", extendedStudyEntities.getNamespace()), true);
				}
				if (extendedSeriesEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedSeriesEntities.getChildren("PrivateExtensionModule", extendedSeriesEntities.getNamespace()), true);
				}
				break;
			case STUDY:
				if (standardPatientEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardPatientEntities.getChildren("StandardModule", standardPatientEntities.getNamespace()), false);
				}
				addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardStudyEntities.getChildren("StandardModule", standardStudyEntities.getNamespace()), false);
				if (extendedPatientEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedPatientEntities.getChildren("PrivateExtensionModule", extendedPatientEntities.getNamespace()), true);
				}
				if (extendedStudyEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedStudyEntities.getChildren("PrivateExtensionModule", extendedStudyEntities.getNamespace()), true);
				}
				break;
			case PATIENT:
				// No null check is needed here. PATIENT can only come back from
				// determineQueryLevel when isPatientQueryLevel is true, and in that case the check
				// above has already made sure the patient entity exists.
				addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, standardPatientEntities.getChildren("StandardModule", standardPatientEntities.getNamespace()), false);
				if (extendedPatientEntities != null) {
					addAllResponseParamsIfNotPresent(dcm4cheXmlRequest, extendedPatientEntities.getChildren("PrivateExtensionModule", extendedPatientEntities.getNamespace()), true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * determines the query level to be used depending on any given attribute in the query request
	 * @throws JDOMException
	 * @throws IOException
	 * @throws NIMException
	 */
	private QUERY_LEVEL determineQueryLevel(NIMDataElement in) throws JDOMException, IOException, NIMException {
		Element dcm4cheXmlRequest = in.getDcm4cheXmlRequest();
		QUERY_LEVEL queryLevel = getQueryLevel(dcm4cheXmlRequest);

		// A requested IMAGE level is the lowest level and is taken as it is, without looking at
		// the other attributes.
		if (queryLevel == QUERY_LEVEL.IMAGE) {
			return queryLevel;
		}

		// Starts from the highest level and is moved down below. If the request names no level and
		// carries no level-specific attributes, PATIENT is returned for a patient root model and
		// STUDY otherwise.
		QUERY_LEVEL currentLevel = QUERY_LEVEL.PATIENT;

		//read in the compiled siod request command
		String requestIodName = IODRepository.getQueryRequestCommandForCZMXMLQueryRequest(in);
		Element compiledIODElement = CompiledSIODHelper.getCompiledQuerySIODElement(requestIodName);
		List<Element> compiledStandardInformationEntities = compiledIODElement.getChildren("StandardInformationEntity", compiledIODElement.getNamespace());
		List<Element> compiledExtendedInformationEntities = compiledIODElement.getChildren("ExtendedInformationEntity", compiledIODElement.getNamespace());

		//check for the given query retrieve level
		if (!CompiledSIODHelper.isPatientQueryLevel(in)) {
			//limit query level: no patient query level possible
			currentLevel = QUERY_LEVEL.STUDY;
			if (queryLevel == QUERY_LEVEL.PATIENT) {
				logger.warn("Requested PATIENT Query Retrieve Level is not possible with a Study Root Query request, assuming at least STUDY level.");
				queryLevel = QUERY_LEVEL.STUDY;
			}
		}

		Element standardInstanceEntities = null;
		Element standardSeriesEntities = null;
		Element standardStudyEntities = null;
		Element standardPatientEntities = null;

		// MetaData entities are accepted in the request SIOD but play no part in the level
		// decision.
		for (Element compiledStandardInformationEntity : compiledStandardInformationEntities) {
			String name = compiledStandardInformationEntity.getAttribute("name").getValue();
			if ("Instance".equals(name)) {
				standardInstanceEntities = compiledStandardInformationEntity;
			} else if ("Series".equals(name)) {
				standardSeriesEntities = compiledStandardInformationEntity;
			} else if ("Study".equals(name)) {
				standardStudyEntities = compiledStandardInformationEntity;
			} else if ("Patient".equals(name)) {
				standardPatientEntities = compiledStandardInformationEntity;
			} else if ("MetaData".equals(name)) {
				//ignored here
			} else {
				throw new IllegalStateException("Unknown name of compiledStandardInformationEntity in compiled query request detected.");
			}
		}

		Element extendedInstanceEntities = null;
		Element extendedSeriesEntities = null;
		Element extendedStudyEntities = null;
		Element extendedPatientEntities = null;

		for (Element compiledExtendedInformationEntity : compiledExtendedInformationEntities) {
			String name = compiledExtendedInformationEntity.getAttribute("name").getValue();
			if ("Instance".equals(name)) {
				extendedInstanceEntities = compiledExtendedInformationEntity;
			} else if ("Series".equals(name)) {
				extendedSeriesEntities = compiledExtendedInformationEntity;
			} else if ("Study".equals(name)) {
				extendedStudyEntities = compiledExtendedInformationEntity;
			} else if ("Patient".equals(name)) {
				extendedPatientEntities = compiledExtendedInformationEntity;
			} else {
				throw new IllegalStateException("Unknown name of compiledExtendedInformationEntity in compiled query request detected.");
			}
		}

		if (standardInstanceEntities == null) {
			throw new IllegalStateException("Instance level compiledStandardInformationEntity in compiled query request siod expected.");
		}
		if (standardSeriesEntities == null) {
			throw new IllegalStateException("Series level compiledStandardInformationEntity in compiled query request siod expected.");
		}
		if (standardStudyEntities == null) {
			throw new IllegalStateException("Study level compiledStandardInformationEntity in compiled query request siod expected.");
		}
		if (currentLevel.equals(QUERY_LEVEL.PATIENT) && standardPatientEntities == null) {
			throw new IllegalStateException("Patient level compiledStandardInformationEntity in compiled query request siod expected.");
		}

		// do not perform checks if the requested level is already IMAGE:
		// this case has already been returned above
		if (queryLevel != QUERY_LEVEL.IMAGE) {
			// The deepest level with a matching attribute wins, so the checks run from IMAGE
			// upwards. For example, a requested STUDY level plus one series attribute in the
			// request gives SERIES and logs the warning below.
			if (standardInstanceEntities != null && containsQueryParams(dcm4cheXmlRequest, standardInstanceEntities.getChildren("StandardModule", standardInstanceEntities.getNamespace()), false)
					|| (extendedInstanceEntities != null && containsQueryParams(dcm4cheXmlRequest, extendedInstanceEntities.getChildren("PrivateExtensionModule", extendedInstanceEntities.getNamespace()), true))) {
				currentLevel = QUERY_LEVEL.IMAGE;
			} else if (queryLevel == QUERY_LEVEL.SERIES || (standardSeriesEntities != null && containsQueryParams(dcm4cheXmlRequest, standardSeriesEntities.getChildren("StandardModule", standardSeriesEntities.getNamespace()), false))
					|| (extendedSeriesEntities != null && containsQueryParams(dcm4cheXmlRequest, extendedSeriesEntities.getChildren("PrivateExtensionModule", extendedSeriesEntities.getNamespace()), true))) {
				currentLevel = QUERY_LEVEL.SERIES;
			} else if (queryLevel == QUERY_LEVEL.STUDY || (standardStudyEntities != null && containsQueryParams(dcm4cheXmlRequest, standardStudyEntities.getChildren("StandardModule", standardStudyEntities.getNamespace()), false))
					|| (extendedStudyEntities != null && containsQueryParams(dcm4cheXmlRequest, extendedStudyEntities.getChildren("PrivateExtensionModule", extendedStudyEntities.getNamespace()), true))) {
				currentLevel = QUERY_LEVEL.STUDY;
			} else if (standardPatientEntities != null // only a model with a patient level (patient root) may use it
					&& (queryLevel == QUERY_LEVEL.PATIENT || containsQueryParams(dcm4cheXmlRequest, standardPatientEntities.getChildren("StandardModule", standardPatientEntities.getNamespace()), false)
					|| (extendedPatientEntities != null && containsQueryParams(dcm4cheXmlRequest, extendedPatientEntities.getChildren("PrivateExtensionModule", extendedPatientEntities.getNamespace()), true)))) {
				currentLevel = QUERY_LEVEL.PATIENT;
			}
		}

		// A request without a level is silently filled in. Only an explicit level that differs
		// from the result is logged.
		if (queryLevel != null && queryLevel != currentLevel) {
			logger.warn("Switching to " + currentLevel + " Query Retrieve Level demanded by other query attributes in contrast to requested " + queryLevel + " Query Retrieve Level.");
		}

		return currentLevel;
	}

	/**
	 * adds an query attribute to the dcm4che-compatible xml element
	 * @param dcm4cheRequest the already transformed dcm4che-compatible xml element
	 * @param tagValue the tag value of the item tag (without commata)
	 * @param vrValue the vr value of the item tag
	 * @param value the query parameter
	 */
	private void addQueryAttributeToDcm4CheElement(Element dcm4cheRequest, String tagValue, String vrValue, Object value) {
		Element newElement = new Element("attr");

		newElement.setAttribute("tag", tagValue);
		newElement.setAttribute("vr", vrValue);
		// A null value leaves the element without text, which is how all response attributes are
		// added.
		if (value != null) {
			newElement.setText(value.toString());
		}
		//sequence attributes get an empty item
		if (vrValue.equals("SQ")) {
			newElement.addContent(new Element("item"));
		}

		dcm4cheRequest.addContent(newElement);
	}

	/**
	 * generates the xpath to the query parameter of the given code id below the given father element
	 */
	private String getAttributeXPath(String xpathToFatherElement, String codeID) {
		// Example: "//dicom" and "00080052" give "//dicom/attr[attribute::tag='00080052']".
		return xpathToFatherElement + "/attr[attribute::tag='" + codeID + "']";
	}

	/**
	 * get the query level element from the dcm4che request
	 * @throws JDOMException
	 */
	private Element getQueryLevelAttribute(Element dcm4cheXmlRequest) throws JDOMException {
		return XPathTools.getElement(dcm4cheXmlRequest, getAttributeXPath("//dicom", QUERY_LEVEL_CODEID));
	}

	/**
	 * reads out and parses the Query Level parameter from the given dcm4che xml element
	 * @throws JDOMException
	 */
	@Nullable
	private QUERY_LEVEL getQueryLevel(Element dcm4cheXmlRequest) throws JDOMException {
		QUERY_LEVEL queryLevel = null;
		Element elem = getQueryLevelAttribute(dcm4cheXmlRequest);
		if (elem != null) {
			String s = elem.getTextTrim();
			// Missing or blank text yields null, meaning no level was requested.
			if (!s.isEmpty()) {
				try {
					// Enum.valueOf is case sensitive and only accepts the enum names, so "study"
					// or "FRAME" ends up as an IllegalArgumentException that names the value.
					queryLevel = QUERY_LEVEL.valueOf(s);
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("Unknow Query Retrieve Level found in request: " + s, e);
				}
			}
		}
		return queryLevel;
	}

	/**
	 * sets the QueryLevel parameter to the given query level in the given dcm4che xml element
	 * @throws JDOMException
	 */
	private void setQueryLevel(Element dcm4cheXmlRequest, QUERY_LEVEL queryLevel) throws JDOMException {
		Element elem = getQueryLevelAttribute(dcm4cheXmlRequest);
		if (elem != null) {
			// An existing element is overwritten. Otherwise a new CS attribute is appended, and
			// its text is the enum name.
			elem.setText(queryLevel.toString());
		} else {
			addQueryAttributeToDcm4CheElement(dcm4cheXmlRequest, QUERY_LEVEL_CODEID, QUERY_LEVEL_VR, queryLevel);
		}
	}

	/**
	 * Searches for the existence of at least one attribute of the given modules in the given dcm4che-compatible xml element.
	 * @param dcm4cheXmlRequest the already transformed dcm4che-compatible xml element
	 * @param modules the xsiod modules which CodeIDs need to be found
	 * @param isExtension indicates if the modules are private extension modules
	 * @return false or true
	 * @throws JDOMException
	 */
	private boolean containsQueryParams(Element dcm4cheXmlRequest, List<Element> modules, boolean isExtension) throws JDOMException {
		// Stops at the first attribute found. An empty module list gives false.
		for (Element module : modules) {
			for (Element element : (List<Element>) module.getChildren()) {	//iterates the attributes of the module
				String codeID = element.getAttributeValue("codeId");		//get the Codeid from the entity of the xsiod

				if (isExtension) {										//private extension attributes get the internal prefix
					codeID = CzmXmlConstants.NIM_INTERNAL_PREFIX + codeID;
				}else{
					// Standard code ids are stored with a comma, for example "0008,0052" becomes
					// "00080052", the form used in the dcm4che tag attribute. Extension ids keep
					// their text and only get the internal prefix.
					codeID = codeID.replaceAll(",","");		// remove the comma  from code id
				}

				//check if the codeID already exist
				if (XPathTools.getElement(dcm4cheXmlRequest, getAttributeXPath("//dicom", codeID)) != null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Adds all attributes of the given modules which are not already present in the given dcm4che-compatible xml element
	 * @param dcm4cheXmlRequest the dcm4che-compatible xml element to be transformed
	 * @param modules the xsiod modules whose attributes are added
	 * @param isExtension indicates if the modules are private extension modules
	 * @throws JDOMException if transformation goes wrong
	 */
	private void addAllResponseParamsIfNotPresent(Element dcm4cheXmlRequest, List<Element> modules, boolean isExtension) throws JDOMException {
		// Each module's attributes start at the top of the request, below "//dicom".
		for (Element module : modules) {
			addChildrenInSequences(dcm4cheXmlRequest, module.getChildren(), "//dicom", isExtension);
		}
	}

	/**
	 * Add all missing query response attributes within the given dcm4che-compatible xml element.
	 * In the recursive case subelements of already transformed sq component will be checked as well.
	 * @param dcm4cheXmlRequest the dcm4che-compatible xml element to be transformed
	 * @param elements the xsiod attributes to be added
	 * @param xpathToFatherElement the parents-xpath of this level
	 * @param isExtension indicates if the attributes are private extension attributes
	 * @throws JDOMException if something goes wrong
	 */
	private void addChildrenInSequences(Element dcm4cheXmlRequest, List<Element> elements, String xpathToFatherElement, boolean isExtension) throws JDOMException {
		for (Element element : elements) {
			String codeID = element.getAttributeValue("codeId");						//get the Code id of the parameter
			if (isExtension) {															//if it is a private extension element
				codeID = CzmXmlConstants.NIM_INTERNAL_PREFIX + codeID;										// get also the prefix
			}else{
				codeID = codeID.replaceAll(",","");		// remove the comma for item tag creation
			}

			String vr = element.getAttributeValue("vr");								// get the VR type

			// test if the parameter already exists in the created dcm4che xml
			Element attr = XPathTools.getElement(dcm4cheXmlRequest, getAttributeXPath(xpathToFatherElement, codeID));
			// A missing attribute is appended empty below its father element. In a DICOM query an
			// empty attribute asks for that value to be returned.
			if (attr == null) {															//if not add a new one
				// A newly added sequence only gets an empty item, and its sub-attributes are not
				// added.
				addQueryAttributeToDcm4CheElement(XPathTools.getElement(dcm4cheXmlRequest, xpathToFatherElement), codeID, vr, null);
			} else {
				// Only existing sequences with a filled item are completed recursively, using the
				// attributes below the first child of the SIOD element. An empty sequence or an
				// empty item stays as the requester sent it.
				if (vr.equals("SQ")) {
					// a sequence without items is left as it is, like an item without attributes
					Element item = XPathTools.getElement(dcm4cheXmlRequest, getAttributeXPath(xpathToFatherElement, codeID) + "/item");
					if (item != null && !item.getChildren().isEmpty()) {
						//if already exist and it is a sequence element, so check the children in the sequence
						addChildrenInSequences(dcm4cheXmlRequest, ((Element) element.getChildren().get(0)).getChildren(), getAttributeXPath(xpathToFatherElement, codeID) + "/item", isExtension);
					}
				}
			}
		}
	}

}
