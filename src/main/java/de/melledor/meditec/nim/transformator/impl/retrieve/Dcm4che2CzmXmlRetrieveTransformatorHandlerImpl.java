/*
 * Builds a czm-xml retrieve response from the dcm4che retrieve result held in a NIMDataElement.
 * init checks four collaborators and loads the creation stylesheet as UTF-8 text. transform loads
 * the response template and fills its Command header from the original request and the shared
 * MessageIDCounter. It converts the first dcm4che result with the stylesheet and the compiled IOD
 * chosen by the RESULT_IOD_NAME metadata. It then appends that result under a new
 * Retrieve_Response element in DataSet and stores the response on the same data element.
 */
package de.melledor.meditec.nim.transformator.impl.retrieve;

import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.iod.IODRepository;
import de.melledor.meditec.nim.messageid.MessageIDCounter;
import de.melledor.meditec.nim.transformator.Dcm4che2CzmXmlTransformatorHandler;
import de.melledor.meditec.nim.xml.XMLTools;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class Dcm4che2CzmXmlRetrieveTransformatorHandlerImpl implements Dcm4che2CzmXmlTransformatorHandler {

   private static final String XSLT_ID_SUFFIX = "_retrieve";
   /**
    * Second id passed to XMLTools.transform, naming the shared creation stylesheet; the first id
    * varies with the IOD.
    */
   private static final String CREATION_XSLT_ID = "Dcm4Che2CzmXmlRetrieveCreationXslt";

   private Log logger = LogFactory.getLog(getClass());

   private XMLTools xmlTools;
   private MessageIDCounter idCounter;
   /**
    * Null until init succeeds; transform passes it on without a check.
    */
   private String dcm4Che2CzmXmlCreationXslt;

   private Resource dcm4Che2CzmXmlResource;
   private Resource czmXmlResponseTemplateResource;

   public MessageIDCounter getIdCounter() {
      return idCounter;
   }

   public void setIdCounter(MessageIDCounter idCounter) {
      this.idCounter = idCounter;
   }

   public XMLTools getXmlTools() {
      return xmlTools;
   }

   public void setXmlTools(XMLTools xmlTools) {
      this.xmlTools = xmlTools;
   }

   public Resource getDcm4Che2CzmXmlResource() {
      return dcm4Che2CzmXmlResource;
   }

   public void setDcm4Che2CzmXmlResource(Resource dcm4Che2CzmXmlResource) {
      this.dcm4Che2CzmXmlResource = dcm4Che2CzmXmlResource;
   }
   
   public Resource getCzmXmlResponseTemplateResource() {
      return czmXmlResponseTemplateResource;
   }

   public void setCzmXmlResponseTemplateResource(Resource czmXmlResponseTemplateResource) {
      this.czmXmlResponseTemplateResource = czmXmlResponseTemplateResource;
   }

   /**
    * The template resource is only null-checked here; it is read on each transform call, not
    * cached.
    */
   public void init() throws NIMException {
      Assert.notNull(this.xmlTools, "attribute 'xmlTools' is null");
      Assert.notNull(this.idCounter, "attribute 'idCounter' is null");
      Assert.notNull(this.dcm4Che2CzmXmlResource, "attribute 'dcm4Che2CzmXmlResource' is null");
      Assert.notNull(this.czmXmlResponseTemplateResource, "attribute 'czmXmlResponseTemplateResource' is null");
      
      try {
         if (logger.isDebugEnabled())
            logger.debug("using xslt: " + getDcm4Che2CzmXmlResource().getDescription());

         dcm4Che2CzmXmlCreationXslt = IOUtils.toString(getDcm4Che2CzmXmlResource()::getInputStream, StandardCharsets.UTF_8);
      } catch (Exception e) {
         throw new NIMException("unable to init transformator xslt", e);
      }
   }

   @Override
   public NIMDataElement transform(NIMDataElement dcm4Che) throws NIMException {

      try {

         if (logger.isDebugEnabled())
            logger.debug("transforming dcm4che to czm-xml");

         ElementNames.CzmCommand czmXmlCommand = CzmXmlHelper.getCzmXmlRequestCommand(dcm4Che);

         final Element czmXmlResponse = this.getXmlTools().makeJDOMElement(this.getCzmXmlResponseTemplateResource());

         // Response, Command and DataSet must exist in the template under the root element's
         // namespace; JDOM's getChild returns null otherwise, and the calls below then fail with a
         // NullPointerException that is wrapped into NIMException.
         final Element response = czmXmlResponse.getChild("Response", czmXmlResponse.getNamespace());
         final Element command = response.getChild("Command", czmXmlResponse.getNamespace());
         final Element dataSet = response.getChild("DataSet", czmXmlResponse.getNamespace());

         command.getChild("czm_command", czmXmlResponse.getNamespace()).setText(czmXmlCommand.toString());
         // The counter is advanced before the result is transformed, so a call that fails later
         // still uses up one message id.
         command.getChild("message_id", czmXmlResponse.getNamespace()).setText(String.valueOf(getIdCounter().getNextMessageID()));
         command.getChild("message_id_being_responded_to", czmXmlResponse.getNamespace()).setText(CzmXmlHelper.getCzmXmlRequestMessageId(dcm4Che));
         // Fixed success values; this method writes no failure status, because any error is thrown
         // as NIMException instead.
         command.getChild("status", czmXmlResponse.getNamespace()).setText("0");
         command.getChild("dicom_status", czmXmlResponse.getNamespace()).setText("0000");
         command.getChild("dicom_comment", czmXmlResponse.getNamespace()).setText("");

         // A value of another type fails the cast with ClassCastException, which is wrapped like
         // every other error here.
         final String resultIOD = (String) dcm4Che.getMetaData().get(NIMDataElement.MetaDataKey.RESULT_IOD_NAME);
         Assert.notNull(resultIOD, "RESULT_IOD_NAME from NIMDataElement meta data is expected to be not null");

         Element[] retrieveResults = dcm4Che.getDcm4cheXmlDataResults();
         
         // Extra results are only logged. An empty array makes retrieveResults[0] throw
         // ArrayIndexOutOfBoundsException, which is wrapped into NIMException.
         if (retrieveResults.length > 1)
            logger.error("got more than one retrieve result, using only first one");
         
         if (logger.isTraceEnabled())
            logger.trace("using dcm4che xml: " + this.getXmlTools().createStringPresentation(retrieveResults[0]));

         // The IOD name picks both the compiled resource and the first id: for a result IOD named
         // N the id passed is N_retrieve.
         final Resource compiledIodResource = IODRepository.COMPILED_IOD_RESOURCE.get(resultIOD);
         Assert.notNull(compiledIodResource, "retrieve response iod is not supported by current assembly: " + resultIOD);

         final Element singleCzmXmlRetrieveResponse = this.getXmlTools().transform(
               resultIOD + XSLT_ID_SUFFIX,
               CREATION_XSLT_ID,
               dcm4Che2CzmXmlCreationXslt,
               compiledIodResource,
               retrieveResults[0]);
         
         // JDOM refuses to add an element that still has a parent, so the transform result is
         // detached before it is placed in the template tree.
         singleCzmXmlRetrieveResponse.detach();
         
         // Created in the template root's namespace so it matches its siblings, and appended after
         // any content DataSet already holds.
         final Element retrieveResponse = new Element("Retrieve_Response", czmXmlResponse.getNamespace());

         dataSet.addContent(retrieveResponse);
         retrieveResponse.addContent(singleCzmXmlRetrieveResponse);

         // The finished template tree becomes the response on the same data element that came in,
         // which is also returned.
         dcm4Che.setCzmXmlResponse(czmXmlResponse);

         if (logger.isTraceEnabled())
            logger.trace("transformation result: " + this.getXmlTools().createStringPresentation(dcm4Che.getCzmXmlResponse()));

         return dcm4Che;

      } catch (Exception e) {
         throw new NIMException("unable to transform dcm4che response to czm-xml", e);
      }
   }
}
