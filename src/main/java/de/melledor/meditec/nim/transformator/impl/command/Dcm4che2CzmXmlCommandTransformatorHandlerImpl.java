package de.melledor.meditec.nim.transformator.impl.command;

import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.dcm4che.Dcm4cheUtil;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.messageid.MessageIDCounter;
import de.melledor.meditec.nim.transformator.Dcm4che2CzmXmlTransformatorHandler;
import de.melledor.meditec.nim.xml.XMLTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Status;
import org.jdom.Element;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * Common implementation for a handler to transform from Dcm4che xml to a czmxml response.
 * <p>
 * The response template will get filled and returned for further usage.
 */
public class Dcm4che2CzmXmlCommandTransformatorHandlerImpl implements Dcm4che2CzmXmlTransformatorHandler {

	private final Log logger = LogFactory.getLog(getClass());


    private MessageIDCounter idCounter;

    private XMLTools xmlTools;

    private Resource czmXmlResponseTemplateResource;


    /**
     * @return the idCounter
     */
    public MessageIDCounter getIdCounter() {
        return idCounter;
    }


    /**
     * @param idCounter the idCounter to set
     */
    public void setIdCounter(MessageIDCounter idCounter) {
        this.idCounter = idCounter;
    }


    /**
     * @return the xmlTools
     */
    public XMLTools getXmlTools() {
        return xmlTools;
    }


    /**
     * @param xmlTools the xmlTools to set
     */
    public void setXmlTools(XMLTools xmlTools) {
        this.xmlTools = xmlTools;
    }


    /**
     * @return the czmXmlResponseTemplateResource
     */
    public Resource getCzmXmlResponseTemplateResource() {
        return czmXmlResponseTemplateResource;
    }


    /**
     * @param czmXmlResponseTemplateResource the czmXmlResponseTemplateResource to set
     */
    public void setCzmXmlResponseTemplateResource(Resource czmXmlResponseTemplateResource) {
        this.czmXmlResponseTemplateResource = czmXmlResponseTemplateResource;
    }


    /**
     * This must run before transform, which relies on all three collaborators being set.
     */
    public void init() {
        Assert.notNull(this.xmlTools, "attribute 'xmlTools' is null");
        Assert.notNull(this.idCounter, "attribute 'idCounter' is null");
        Assert.notNull(this.czmXmlResponseTemplateResource, "attribute 'czmXmlResponseTemplateResource' is null");
    }


    @Override
    public NIMDataElement transform(NIMDataElement dcm4Che) throws NIMException {
        // A null first XML result skips the whole build, and the element is returned unchanged
        // without a czm-xml response.
        try {
            // if there is an dcm4che answer, then build the response
        	if (dcm4Che.getDcm4cheXmlCmdResults()[0] != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("transforming dcm4che to czm-xml");
                }

                // get some fields from the request that is being responded to
                ElementNames.CzmCommand czmXmlCommand = CzmXmlHelper.getCzmXmlRequestCommand(dcm4Che);

                // build the response template
                Element czmXmlResponse = this.getXmlTools().makeJDOMElement(this.getCzmXmlResponseTemplateResource());

                // set the transformed fields in the czm-xml
                Element response = czmXmlResponse.getChild("Response", czmXmlResponse.getNamespace());
                // Every child lookup uses the root element's namespace. The template's nested
                // elements must share that namespace, or the lookup yields null and the call
                // fails.
                Element command = response.getChild("Command", czmXmlResponse.getNamespace());

                // <czm_command>
                command.getChild("czm_command", czmXmlResponse.getNamespace()).setText(czmXmlCommand.toString());
                // <message_id> for the response
                command.getChild("message_id", czmXmlResponse.getNamespace()).setText(String.valueOf(this.getIdCounter().getNextMessageID()));
                // <message_id_being_responded_to>
                command.getChild("message_id_being_responded_to", czmXmlResponse.getNamespace()).setText(CzmXmlHelper.getCzmXmlRequestMessageId(dcm4Che));
                // <status>
                command.getChild("status", czmXmlResponse.getNamespace()).setText(Dcm4cheUtil.getStatusValueFromResponse(dcm4Che.getDcm4cheXmlCmdResults()[0]));
                // <dicom_status>
                // <dicom_comment>
                switch (dcm4Che.getDicomResultObjects()[0].resultDicomCmd.getInt(Tag.Status)) {
                // The DICOM status is read from the first DICOM result object. The XML status
                // above comes from the first dcm4che XML result instead, so both arrays must hold
                // an entry at index 0.
                case Status.Success:
                    // Success is written as the fixed text "0000", and the comment is cleared so
                    // no template default is left in it.
                    command.getChild("dicom_status", czmXmlResponse.getNamespace()).setText("0000");
                    command.getChild("dicom_comment", czmXmlResponse.getNamespace()).setText("");
                    break;
                default:
                    // A non-success status is written as four uppercase hex digits, zero-padded,
                    // so 0xA700 becomes "A700" and 0x0110 becomes "0110".
                    command.getChild("dicom_status", czmXmlResponse.getNamespace()).setText(String.format("%04X", dcm4Che.getDicomResultObjects()[0].resultDicomCmd.getInt(Tag.Status)));
                    command.getChild("dicom_comment", czmXmlResponse.getNamespace()).setText(dcm4Che.getDicomResultObjects()[0].resultDicomCmd.getString(Tag.ErrorComment));
                }

                // <error_comment> fetch from dcm4che response xml
                String errorComment = Dcm4cheUtil.getErrorCommentFromResponse(dcm4Che.getDcm4cheXmlCmdResults()[0]);
                // When the dcm4che response has no error comment, the element keeps whatever text
                // the template gives it.
                if (errorComment != null) {
                    command.getChild("error_comment", czmXmlResponse.getNamespace()).setText(errorComment);
                }

                // apply the czmxml to the transfer object
                dcm4Che.setCzmXmlResponse(czmXmlResponse);

            }
            // if not, pass through all values without modification, so
            // that it remains at this point, compliant to a response with
            // all information not overwritten
        	return dcm4Che;
        } catch (Exception e) {
            // Any exception is wrapped in NIMException, including failures from missing template
            // elements or empty result arrays.
            throw new NIMException("unable to transform dcm4che response to czm-xml", e);
        }
    }

}
