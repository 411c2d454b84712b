/*
 * Validates czm-xml message text against a schema loaded once into static state, and reads or
 * writes fixed fields under the Request/Command and Response/Command elements of a parsed JDOM
 * message. initCzmXmlSchema must succeed before validateCzmXml is called. The getters that take a
 * NIMDataElement fetch its request as a JDOM element and delegate to the element-based getters.
 * Every path is looked up in the root element's own namespace, and a missing Request, Response or
 * Command element ends in NullPointerException.
 */
package de.melledor.meditec.nim.czmxml;

import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.iod.IODRepository;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.xml.sax.SAXException;

public class CzmXmlHelper {
    private static final Log LOGGER = LogFactory.getLog(CzmXmlHelper.class);

    /**
     * Null until initCzmXmlSchema succeeds; it is only touched inside synchronized methods.
     */
    private static Schema czmXmlSchema;

    private CzmXmlHelper() {
        // hide constructor
    }

    /**
     * Runs only once: later calls return without using the new loader. After a failure the field
     * stays null so the next call retries, and every exception is wrapped in NIMException.
     */
    public static synchronized void initCzmXmlSchema(ResourcePatternResolver resourceLoader) throws NIMException {
        if (czmXmlSchema == null) {
            try {
                LOGGER.info("init czm-xml schema");
                SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

                // References inside the schema files are resolved through
                // XmlSchemaResourceResolver, built from the loader and the three configured IOD
                // name sets held by IODRepository.
                factory.setResourceResolver(new XmlSchemaResourceResolver(resourceLoader,
                        IODRepository.CONFIGURED_EXTENDED_STORAGE_RETRIEVE_IOD_NAMES,
                        IODRepository.CONFIGURED_EXTENDED_QUERY_REQUEST_IOD_NAMES,
                        IODRepository.CONFIGURED_EXTENDED_QUERY_RESPONSE_IOD_NAMES));

                Resource czmXmlSchemaResource = resourceLoader.getResource("classpath:/new-style-schemas/Message/CzmXml.xsd");
                LOGGER.info("czm-xml schema resource URL: " + czmXmlSchemaResource.getURL());
                czmXmlSchema = factory.newSchema(czmXmlSchemaResource.getURL());
            } catch (Exception ex) {
                throw new NIMException("unable to load czm-xml schema", ex);
            }
        }
    }

    /**
     * Creates a new Validator per call, since validators are not thread-safe. Setting the access
     * properties can throw SAXException if the JAXP implementation does not support them.
     */
    private static synchronized Validator createValidator() throws SAXException {
        if (czmXmlSchema == null) {
            throw new NullPointerException("czmXmlSchema is not initialized");
        }

        Validator validator = czmXmlSchema.newValidator();
        // no resolution of external entities, DTDs or schemas named by the validated message
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return validator;
    }

    /**
     * Returns normally when the message is valid and throws SAXException at the first violation.
     */
    public static void validateCzmXml(String czmXml) throws SAXException, IOException {
        Validator validator = createValidator();
        if (validator == null) {
            throw new NullPointerException("validator is null");
        }

        validator.validate(new StreamSource(new StringReader(czmXml)));
    }

    /**
     * Writes the code as decimal text into Response/Command/status, replacing its content; for
     * example, errorCode 17 becomes the text 17. The status element must already exist.
     */
    public static void setErrorCodeInCzmXmlResponseCommand(int errorCode, Element czmxml) {

            czmxml.getChild(ElementNames.Response, czmxml.getNamespace()).
                    getChild(ElementNames.Command, czmxml.getNamespace()).
                    getChild(ElementNames.status, czmxml.getNamespace()).
                    setText(Integer.toString(errorCode));
    }

    /**
     * Follows the same path as the status setter but ends at error_comment, which must already
     * exist.
     */
    public static void setErrorCommentInCzmXmlResponseCommand(String errorComment, Element czmxml) {

            czmxml.getChild(ElementNames.Response, czmxml.getNamespace()).
                    getChild(ElementNames.Command, czmxml.getNamespace()).
                    getChild(ElementNames.error_comment, czmxml.getNamespace()).
                    setText(errorComment);
    }

    /**
     * Returns null when czm_command is absent, since getChildText returns null for a missing
     * child.
     */
    public static String getCzmXmlRequestCommandFromElement(Element czmxml) {

            return czmxml.getChild(ElementNames.Request, czmxml.getNamespace()).
                    getChild(ElementNames.Command, czmxml.getNamespace()).
                    getChildText(ElementNames.czm_command, czmxml.getNamespace());
    }

    public static String getCzmXmlRequestMessageIdFromElement(Element czmxml) {

        return czmxml.getChild(ElementNames.Request, czmxml.getNamespace()).
                getChild(ElementNames.Command, czmxml.getNamespace()).
                getChildText(ElementNames.message_id, czmxml.getNamespace());
    }


    /**
     * Unlike the other getters, this one yields an empty string rather than null when
     * binary_data_retrieve_mode is missing; the Request and Command elements must still exist. An
     * element that is present but empty also yields an empty string.
     */
    public static String getCzmXmlRequestRetrieveModeFromElement(Element czmxml) {

        String retrieveMode="";
        if(czmxml.getChild(ElementNames.Request, czmxml.getNamespace()).
                getChild(ElementNames.Command, czmxml.getNamespace()).
                getChild(ElementNames.binary_data_retrieve_mode, czmxml.getNamespace()) != null)
        {
            retrieveMode = czmxml.getChild(ElementNames.Request, czmxml.getNamespace()).
                    getChild(ElementNames.Command, czmxml.getNamespace()).
                    getChildText(ElementNames.binary_data_retrieve_mode, czmxml.getNamespace());
        }
        return retrieveMode;
    }


    /**
     * Returns null when dicom_file_url is absent.
     */
    public static String getCzmXmlRequestDicomFileUrlFromElement(Element czmxml) {

        return czmxml.getChild(ElementNames.Request, czmxml.getNamespace()).
                getChild(ElementNames.Command, czmxml.getNamespace()).
                getChildText(ElementNames.dicom_file_url, czmxml.getNamespace());
    }


    /**
     * Enum.valueOf needs an exact, case-sensitive match of the command text. Any other text throws
     * IllegalArgumentException, and a missing czm_command throws NullPointerException.
     */
    public static ElementNames.CzmCommand getCzmXmlRequestCommand(NIMDataElement nimDataElement) {
        return ElementNames.CzmCommand.valueOf(getCzmXmlRequestCommandFromElement(nimDataElement.getCzmXmlRequestAsJDomElement()));
    }


    public static String getCzmXmlRequestMessageId(NIMDataElement nimDataElement) {
        return getCzmXmlRequestMessageIdFromElement(nimDataElement.getCzmXmlRequestAsJDomElement());
    }


    public static String getCzmXmlRequestRetrieveMode(NIMDataElement nimDataElement) {
        return getCzmXmlRequestRetrieveModeFromElement(nimDataElement.getCzmXmlRequestAsJDomElement());
    }

    public static String getCzmXmlRequestDicomFileUrl(NIMDataElement nimDataElement) {
        return getCzmXmlRequestDicomFileUrlFromElement(nimDataElement.getCzmXmlRequestAsJDomElement());
    }
}
