package de.melledor.meditec.nim.workflow.impl;

import de.melledor.meditec.nim.communication.NIMCommunicator;
import de.melledor.meditec.nim.communication.impl.io.DicomFileAccess;
import de.melledor.meditec.nim.config.generated.Config;
import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.DicomProcessingException;
import de.melledor.meditec.nim.exception.NIMErrorCodes;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.exception.transformator.impl.DicomProcessingException2CzmXmlTransformatorImpl;
import de.melledor.meditec.nim.exception.transformator.impl.NIMException2CzmXmlTransformatorImpl;
import de.melledor.meditec.nim.lu.NIMResponse;
import de.melledor.meditec.nim.outputcreator.OutputCreator;
import de.melledor.meditec.nim.parser.CzmXmlParser;
import de.melledor.meditec.nim.parser.Dcm4cheParser;
import de.melledor.meditec.nim.plugin.NIMDataElementPlugin;
import de.melledor.meditec.nim.plugin.PluginEnabledNIMComponentBase;
import de.melledor.meditec.nim.transformator.CzmXmlTransformator;
import de.melledor.meditec.nim.transformator.Dcm4CheXmlTransformator;
import de.melledor.meditec.nim.workflow.NIMWorkflow;
import de.melledor.meditec.nim.xml.XMLTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.springframework.util.Assert;
import org.xml.sax.SAXParseException;

/**
 * Runs one czm-xml request through a fixed chain of injected components and always returns a
 * NIMResponse. Exceptions and OutOfMemoryError become error responses; other Errors propagate to
 * the caller.
 */
public class NIMWorkflowImpl extends PluginEnabledNIMComponentBase<NIMDataElementPlugin> implements NIMWorkflow {

    private Log logger = LogFactory.getLog(getClass());
    private CzmXmlParser czmXmlParser;
    private CzmXmlTransformator czmXmlTransformator;
    private OutputCreator outputCreator;
    private NIMCommunicator nimCommunicator;

    private Dcm4cheParser dcm4cheParser;
    private Dcm4CheXmlTransformator dcm4cheXmlTransformator;
    private DicomFileAccess dicomFileAccess;
    private DicomProcessingException2CzmXmlTransformatorImpl dicomProcessingExceptionTransformator;
    private NIMException2CzmXmlTransformatorImpl nimExceptionTransformator;
    private XMLTools xmlTools;

    private Config config;

    public Config getConfig() {
        return config;
    }
    public void setConfig(Config config) {
        this.config = config;
    }

    public XMLTools getXmlTools() {
        return xmlTools;
    }
    public void setXmlTools(XMLTools xmlTools) {
        this.xmlTools = xmlTools;
    }

    public CzmXmlParser getCzmXmlParser() {
        return czmXmlParser;
    }
    public void setCzmXmlParser(CzmXmlParser czmXmlParser) {
        this.czmXmlParser = czmXmlParser;
    }

    public OutputCreator getOutputCreator() {
        return outputCreator;
    }
    public void setOutputCreator(OutputCreator outputCreator) {
        this.outputCreator = outputCreator;
    }

    public NIMCommunicator getNimCommunicator() {
        return nimCommunicator;
    }
    public void setNimCommunicator(NIMCommunicator nimCommunicator) {
        this.nimCommunicator = nimCommunicator;
    }

    public CzmXmlTransformator getCzmXmlTransformator() {
        return czmXmlTransformator;
    }
    public void setCzmXmlTransformator(CzmXmlTransformator czmXmlTransformator) {
        this.czmXmlTransformator = czmXmlTransformator;
    }

    public Dcm4CheXmlTransformator getDcm4cheXmlTransformator() {
        return dcm4cheXmlTransformator;
    }
    public void setDcm4cheXmlTransformator(Dcm4CheXmlTransformator dcm4cheXmlTransformator) {
        this.dcm4cheXmlTransformator = dcm4cheXmlTransformator;
    }

    public Dcm4cheParser getDcm4cheParser() {
        return dcm4cheParser;
    }
    public void setDcm4cheParser(Dcm4cheParser dcm4cheParser) {
        this.dcm4cheParser = dcm4cheParser;
    }

    public DicomFileAccess getDicomFileAccess() {
        return dicomFileAccess;
    }
    public void setDicomFileAccess(DicomFileAccess dicomFileAccess) {
        this.dicomFileAccess = dicomFileAccess;
    }

    public DicomProcessingException2CzmXmlTransformatorImpl getDicomProcessingExceptionTransformator() {
        return dicomProcessingExceptionTransformator;
    }
    public void setDicomProcessingExceptionTransformator(DicomProcessingException2CzmXmlTransformatorImpl dicomProcessingExceptionTransformator) {
        this.dicomProcessingExceptionTransformator = dicomProcessingExceptionTransformator;
    }

    public NIMException2CzmXmlTransformatorImpl getNimExceptionTransformator() {
        return nimExceptionTransformator;
    }
    public void setNimExceptionTransformator(NIMException2CzmXmlTransformatorImpl nimExceptionTransformator) {
        this.nimExceptionTransformator = nimExceptionTransformator;
    }

    /**
     * Every collaborator must be injected before use; Assert.notNull throws
     * IllegalArgumentException naming the missing property. Call this before executeCzmRequest,
     * which dereferences them without checks.
     */
    public void init() {
        Assert.notNull(xmlTools, "xmlTools property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(config, "config property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(czmXmlParser, "czmXmlParser property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(czmXmlTransformator, "czmXmlTransformator property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(outputCreator, "outputCreator property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(nimCommunicator, "nimCommunicator property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(dicomFileAccess, "dicomFileAccess property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(dcm4cheXmlTransformator, "dcm4cheXmlTransformator property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(dcm4cheParser, "dcm4cheParser property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(dicomProcessingExceptionTransformator, "dicomProcessingExceptionTransformator property is null, unable to initialize NIMWorkflowImpl.");
        Assert.notNull(nimExceptionTransformator, "nimExceptionTransformator property is null, unable to initialize NIMWorkflowImpl.");
    }

    /**
     * Only the communicator is shut down; the other collaborators are left as they are.
     */
    public void shutdown() {
        nimCommunicator.shutdown();
    }

    /**
     * executes the given czm request byte data
     * while czmRequest is a valid czm request, binaryData may
     * be null, if neither processing nor creation of binary data is needed.
     *
     * @param czmRequest the request
     * @param binaryData (optional) additional binary data for transmission
     * @return a transformed NIMResponse
     */
    public NIMResponse executeCzmRequest(String czmRequest, byte[][] binaryData) {

        // Declared outside the try so the catch blocks can hand the last successfully produced
        // element to the exception transformators and the subdirectory copy. It is null if parsing
        // fails, and if a later stage throws it still holds that stage's input, because the
        // assignment never happens.
        NIMDataElement result = null;
        try {
            // t0 stays fixed so the final log line reports the total time, including validation
            // and plugins. t1 and t2 are reused for each stage.
            long t0 = System.currentTimeMillis();
            long t1 = System.currentTimeMillis();

            // ------------------ perform the required processing ---------------------

            // parse the czm-xml ->  create a workflow xml
            result = czmXmlParser.parse(czmRequest, binaryData);

            // update the timer
            long t2 = System.currentTimeMillis();
            if (logger.isDebugEnabled()) logger.debug("czmXmlParser parsed request in: " + (t2 - t1) + " milliseconds.");

            // get the current czm command
            ElementNames.CzmCommand czmXmlCommand = CzmXmlHelper.getCzmXmlRequestCommand(result);

            // if the current czm request has to be processed without any
            // communication with an external ris server, it will be processed by
            // 'dicomFileAccess'. Example: STORAGE_to_file, RETRIEVE_from_file
            if (czmXmlCommand == ElementNames.CzmCommand.RETRIEVE_FROM_FILE) {

                // process file data
                t1 = System.currentTimeMillis();
                // Reading from file skips the transformation and output creation. It rejoins the
                // shared path at the dcm4che parser.
                result = dicomFileAccess.process(result);

                // update the timer
                t2 = System.currentTimeMillis();
                if (logger.isDebugEnabled()) logger.debug("dicomFileAccess read file in: " + (t2 - t1) + " milliseconds.");
            }
            else {

                // transform it to a dicom date structure
                t1 = System.currentTimeMillis();
                result = czmXmlTransformator.transform(result);

                // update the timer
                t2 = System.currentTimeMillis();
                if (logger.isDebugEnabled()) logger.debug("czmXmlTransformator processed request in: " + (t2 - t1) + " milliseconds.");

                // create the output dictionary and attach the output handlers
                t1 = System.currentTimeMillis();
                result = outputCreator.createOutputStructure(result);

                // update the timer
                t2 = System.currentTimeMillis();
                if (logger.isDebugEnabled()) logger.debug("outputCreator processed request in: " + (t2 - t1) + " milliseconds.");

                // if the current czm request has to be processed without any
                // communication with an external ris server, it will be processed by
                // 'dicomFileAccess'. Example: STORAGE_to_file, RETRIEVE_from_file
                if (czmXmlCommand == ElementNames.CzmCommand.STORAGE_TO_FILE) {

                    // process file data
                    t1 = System.currentTimeMillis();
                    // Storing to file needs the transformed structure and output handlers, but
                    // writes through dicomFileAccess instead of the communicator.
                    result = dicomFileAccess.process(result);

                    // update the timer
                    t2 = System.currentTimeMillis();
                    if (logger.isDebugEnabled()) logger.debug("dicomFileAccess wrote file in: " + (t2 - t1) + " milliseconds.");
                }
                else {
                    // process the created dcm4che input
                    t1 = System.currentTimeMillis();
                    // Every command other than the two file commands goes through the
                    // communicator.
                    result = nimCommunicator.send(result);

                    // update the timer
                    t2 = System.currentTimeMillis();
                    if (logger.isDebugEnabled()) logger.debug("nimCommunicator processed request in: " + (t2 - t1) + " milliseconds.");
                }
            }

            // process it with a dicom parser
            t1 = System.currentTimeMillis();
            // All three branches converge here, so each must leave a result the dcm4che parser can
            // read.
            result = dcm4cheParser.parse(result);

            // update the timer
            t2 = System.currentTimeMillis();
            if (logger.isDebugEnabled()) logger.debug("dcm4CheParser processed response in: " + (t2 - t1) + " milliseconds.");

            // transform it to xml
            t1 = System.currentTimeMillis();
            result = dcm4cheXmlTransformator.transform(result);

            // update the timer
            t2 = System.currentTimeMillis();
            if (logger.isDebugEnabled()) logger.debug("dcm4CheTransformator processed response in: " + (t2 - t1) + " milliseconds.");

            // create a nim data response from the xml
            t1 = System.currentTimeMillis();

            // create the response
            NIMResponse response = new NIMResponse();

            // store the binary response data
            response.setBinaryData(result.getBinaryResponseData());

            // copy the additional status into the nim response
            copyWarningToNimResponseAndCzmXmlResponse(result, response);

            // copy the binary data subdirectory
            copyBinaryDataSubdirectoryNameToNimResponse(result, response);

            // copy the xml part to the result
            response.setCzmXmlData(xmlTools.createUnformattedStringPresentation(result.getCzmXmlResponse()));

            // update the timer
            t2 = System.currentTimeMillis();
            if (logger.isDebugEnabled()) logger.debug("response created in: " + (t2 - t1) + " milliseconds.");

            // validate the response
            validateResponse(response, czmXmlCommand);

            // apply changes to the xml and binary data before the final response is returned
            t1 = System.currentTimeMillis();
            // Plugins run after validateResponse, so the xml they return is sent without being
            // validated. Error code, message and subdirectory were taken before this point and are
            // not refreshed from the plugin result.
            result = applyPluginChanges(result);
            // Set again because plugins may replace the binary data or the xml. The values stored
            // before validation would otherwise be returned.
            response.setBinaryData(result.getBinaryResponseData());
            response.setCzmXmlData(xmlTools.createUnformattedStringPresentation(result.getCzmXmlResponse()));

            // update the timer
            t2 = System.currentTimeMillis();
            if (logger.isDebugEnabled()) logger.debug("plugin changes applied in: " + (t2 - t1) + " milliseconds.");

            // log total time spent
            try {
                // The message id is read after plugins ran. Any failure falls back to
                // "unavailable", so logging can never fail a processed request.
                logger.info("czm-xml request with message id " + CzmXmlHelper.getCzmXmlRequestMessageId(result) + " processed in " + (t2 - t0) + " milliseconds.");
            } catch (Exception e) {
                logger.info("czm-xml request with message id unavailable processed in " + (t2 - t0) + " milliseconds.");
            }

            return response;
        }
        catch (DicomProcessingException e) {

            // Logs both the full request and the command object carried by the exception.
            logger.error(String.format("unable to process nim request: %1$s due to dicom processing error: %2$s", czmRequest, e.getCmdObject()), e);

            NIMResponse response = new NIMResponse();
            try {
                // create from DicomProcessingException a xml response
                Element exceptionCzm = dicomProcessingExceptionTransformator.transform(e, result);

                // transform it to string response
                response.setCzmXmlData(xmlTools.createStringPresentation(exceptionCzm));
                // copy the error code and comment from the xml
                copyErrorCodeAndCommentFromCzmXmlToNIMResponse(exceptionCzm, response);
                // copy the binary data subdirectory
                copyBinaryDataSubdirectoryNameToNimResponse(result, response);

                // create a response data element to allow response manipulation by plugins
                NIMDataElement errorData = new NIMDataElement();
                // The plugins see only the exception xml, with no binary data or metadata from the
                // failed run.
                errorData.setCzmXmlResponse(exceptionCzm);

                // apply changes to the xml and binary data
                errorData = applyPluginChanges(errorData);
                // The error path uses createStringPresentation, while the success path uses the
                // unformatted variant.
                response.setCzmXmlData(xmlTools.createStringPresentation(errorData.getCzmXmlResponse()));
            } catch (Exception exp) {
                // Any failure here, whether in the transformator, the code parse or the plugins,
                // ends in a general error. czmXmlData may already hold the pre-plugin exception
                // xml from the earlier set, and it is kept.
                logger.fatal("error generating czm-xml response for DicomProcessingException", exp);
                response.setErrorCode(NIMErrorCodes.STATUS_GENERAL_ERROR);
                response.setErrorMessage(String.format("unable to process nim request: %s", NIMErrorCodes.formatErrorMessage(exp)));
            }
            return response;
        }
        catch (NIMException e) {
            
            logger.error(String.format("unable to process nim request: %s", czmRequest), e);

            NIMResponse response = new NIMResponse();
            try {
                // create a xml response
                Element exceptionCzm = nimExceptionTransformator.transform(e, result);

                // transform it to string response
                response.setCzmXmlData(xmlTools.createStringPresentation(exceptionCzm));
                // copy the error code and comment from the xml
                copyErrorCodeAndCommentFromCzmXmlToNIMResponse(exceptionCzm, response);
                // copy the binary data subdirectory
                copyBinaryDataSubdirectoryNameToNimResponse(result, response);

                // create a response data element to allow response manipulation by plugins
                NIMDataElement errorData = new NIMDataElement();
                errorData.setCzmXmlResponse(exceptionCzm);

                // apply changes to the xml and binary data
                errorData = applyPluginChanges(errorData);
                response.setCzmXmlData(xmlTools.createStringPresentation(errorData.getCzmXmlResponse()));
            } catch (Exception exp) {
                logger.fatal("error generating czm-xml response for NIMException", exp);
                response.setErrorCode(NIMErrorCodes.STATUS_GENERAL_ERROR);
                response.setErrorMessage(String.format("unable to process nim request: %s", NIMErrorCodes.formatErrorMessage(exp)));
            }
            return response;

        }
        catch (Exception e) {
            
            // No czm-xml document is built here and no plugins run. Only code, message and
            // subdirectory are set.
            logger.error(String.format("unable to process nim request: %s", czmRequest), e);

            NIMResponse response = new NIMResponse();
            response.setErrorCode(NIMErrorCodes.STATUS_GENERAL_ERROR);
            response.setErrorMessage(String.format("unable to process nim request: %s", NIMErrorCodes.formatErrorMessage(e)));
            
            // copy the binary data subdirectory
            copyBinaryDataSubdirectoryNameToNimResponse(result, response);
            
            return response;
        }
        catch (OutOfMemoryError e) {

            logger.fatal("out of memory error occurred during nim request processing", e);

            NIMResponse response = new NIMResponse();
            response.setErrorCode(NIMErrorCodes.STATUS_PROCESSING_ERROR_OUT_OF_RESOURCES);
            response.setErrorMessage(String.format("unable to process nim request: %s", NIMErrorCodes.formatErrorMessage(e)));
            return response;
        }
    }

    /**
     * copies the error code and error comment from a czm-xml document
     * to a response record.
     *
     * @param czmXml the czm xml document
     * @param nimResponse the target nim response record
     */
    private void copyErrorCodeAndCommentFromCzmXmlToNIMResponse(Element czmXml, NIMResponse nimResponse) {
        // The root, Response, Command and status are all looked up in the root element's
        // namespace. If any step is missing, the error code is left unchanged rather than reset.
        if (czmXml != null &&
                czmXml.getChild("Response", czmXml.getNamespace()) != null &&
                czmXml.getChild("Response", czmXml.getNamespace()).getChild("Command", czmXml.getNamespace()) != null &&
                czmXml.getChild("Response", czmXml.getNamespace()).getChild("Command", czmXml.getNamespace()).getChild("status", czmXml.getNamespace()) != null) {

            // Integer.parseInt throws NumberFormatException for an empty or non-numeric status.
            // Inside the exception handlers that is caught by their inner catch, so the caller
            // gets STATUS_GENERAL_ERROR instead of the transformed error.
            nimResponse.setErrorCode(Integer.parseInt(czmXml.getChild("Response", czmXml.getNamespace()).getChild("Command", czmXml.getNamespace()).getChild("status", czmXml.getNamespace()).getText()));
        }

        if (czmXml != null &&
                czmXml.getChild("Response", czmXml.getNamespace()) != null &&
                czmXml.getChild("Response", czmXml.getNamespace()).getChild("Command", czmXml.getNamespace()) != null &&
                czmXml.getChild("Response", czmXml.getNamespace()).getChild("Command", czmXml.getNamespace()).getChild("error_comment", czmXml.getNamespace()) != null) {

            nimResponse.setErrorMessage(czmXml.getChild("Response", czmXml.getNamespace()).getChild("Command", czmXml.getNamespace()).getChild("error_comment", czmXml.getNamespace()).getText());
        }
    }

    /**
     * copies the nim error code and message to the nim response and
     * to the czm-xml response document.
     *
     * @param result the nim response data element
     * @param response the nim response record
     */
    private void copyWarningToNimResponseAndCzmXmlResponse(NIMDataElement result, NIMResponse response) {
        // copy the status into the nim response
        if (result.getMetaData().get(NIMDataElement.MetaDataKey.RESULT_ERROR_CODE) != null) {
            // Expects an Integer in the metadata; another type throws ClassCastException. The code
            // is written to both the response and the xml so they agree and the validated xml
            // carries it.
            int errorCode = (Integer)result.getMetaData().get(NIMDataElement.MetaDataKey.RESULT_ERROR_CODE);
            response.setErrorCode(errorCode);
            CzmXmlHelper.setErrorCodeInCzmXmlResponseCommand(errorCode, result.getCzmXmlResponse());
        } else {
            // A missing code is treated as success and written explicitly into the xml.
            response.setErrorCode(NIMErrorCodes.STATUS_SUCCESS);
            CzmXmlHelper.setErrorCodeInCzmXmlResponseCommand(NIMErrorCodes.STATUS_SUCCESS, result.getCzmXmlResponse());
        }
        // copy the error message
        if (result.getMetaData().get(NIMDataElement.MetaDataKey.RESULT_ERROR_MESSAGE) != null) {
            // toString accepts any stored type as the message.
            String errorComment = result.getMetaData().get(NIMDataElement.MetaDataKey.RESULT_ERROR_MESSAGE).toString();
            response.setErrorMessage(errorComment);
            CzmXmlHelper.setErrorCommentInCzmXmlResponseCommand(errorComment, result.getCzmXmlResponse());
        } else {
            // An empty string rather than null, for both the response and the xml comment.
            response.setErrorMessage("");
            CzmXmlHelper.setErrorCommentInCzmXmlResponseCommand("", result.getCzmXmlResponse());

        }
    }

    /**
     * copies the binary data subdirectory stored in the nim data element
     * to the nim response.
     *
     * @param result the nim data element
     * @param response the nim response record
     */
    private void copyBinaryDataSubdirectoryNameToNimResponse(NIMDataElement result, NIMResponse response) {
        // copy the directory name if available
        if (result != null && result.getMetaData().get(NIMDataElement.MetaDataKey.BINARY_DATA_SUBDIRECTORY) != null) {
            // Expects a String; a null result, as after a failed parse, yields an empty name.
            response.setBinaryDataSubdirectory((String) result.getMetaData().get(NIMDataElement.MetaDataKey.BINARY_DATA_SUBDIRECTORY));
        } else {
            response.setBinaryDataSubdirectory("");
        }
    }

    /**
     * validates the created czm-xml response file.
     *
     * @param response the nim response data element
     * @param command the czm-xml command for the request
     *
     * @exception de.melledor.meditec.nim.exception.NIMException if a parse error occured
     */
    private void validateResponse(final NIMResponse response, final ElementNames.CzmCommand command) throws NIMException {
        // A failed validation throws NIMException, which executeCzmRequest turns into an error
        // response with STATUS_CZMXML_RESPONSE_PARSE_ERROR even though every processing stage
        // succeeded.
        if (isResponseValidationEnabled(command)) {
            long t1 = System.currentTimeMillis();
            try {
                CzmXmlHelper.validateCzmXml(response.getCzmXmlData());
            } catch (SAXParseException se) {
                logger.error("invalid czm-xml response: " + response.getCzmXmlData());
                // Line and column refer to the unformatted string that was validated.
                throw new NIMException("unable to parse czm-xml response at line=" + se.getLineNumber() + ", column=" + se.getColumnNumber() + " (error may be in the preceding element)", se, NIMErrorCodes.STATUS_CZMXML_RESPONSE_PARSE_ERROR);
            } catch (Exception e) {
                throw new NIMException("unable to parse czm-xml response", e, NIMErrorCodes.STATUS_CZMXML_RESPONSE_PARSE_ERROR);
            }
            long t2 = System.currentTimeMillis();
            if (logger.isDebugEnabled()) logger.debug("czm-xml response for " + command + " request validated in: " + (t2 - t1) + " milliseconds.");
        }
    }

    /**
     * checks if the response validation is enabled for the requested czm command.
     * first, the global ('nim/validateCzmxmlResponses') is checked.
     * In case, ('nim/validateCzmxmlRetrieveResponses') is 'null', the first value
     * is used, else the more specific setting is loaded.
     *
     * @param command the current czm command
     * @return 'true' if the response validation is enabled; 'false' otherwise
     */
    private boolean isResponseValidationEnabled(final ElementNames.CzmCommand command) {
        final Config.NIM cfgNim = getConfig().getNIM();
        // Also the fallback for every per-command setting below.
        final boolean globalValidate = getConfig().getNIM().isValidateCzmxmlResponses();

        // check for retrieve request or default setting
        boolean validate = globalValidate;
        // Switching on a null command throws NullPointerException, which the generic handler turns
        // into a general error. Commands not listed here, such as STORAGE_TO_FILE, always use the
        // global setting.
        switch (command) {
            case RETRIEVE_FROM_FILE:
            case RETRIEVE:
                // A null Boolean means no specific setting, so the global value applies. Example:
                // global true and retrieve false means RETRIEVE and RETRIEVE_FROM_FILE are not
                // validated, while QUERY still is.
                validate = cfgNim.isValidateCzmxmlRetrieveResponses() != null ? cfgNim.isValidateCzmxmlRetrieveResponses() : globalValidate;
                break;
            case QUERY:
                validate = cfgNim.isValidateCzmxmlQueryResponses() != null ? cfgNim.isValidateCzmxmlQueryResponses() : globalValidate;
                break;
            case WORKLIST:
                validate = cfgNim.isValidateCzmxmlMwlResponses() != null ? cfgNim.isValidateCzmxmlMwlResponses() : globalValidate;
                break;
            case MODALITY_PERFORMED_PROCEDURE_STEP:
                validate = cfgNim.isValidateCzmxmlMppsResponses() != null ? cfgNim.isValidateCzmxmlMppsResponses() : globalValidate;
                break;
        }
        return validate;
    }
}
