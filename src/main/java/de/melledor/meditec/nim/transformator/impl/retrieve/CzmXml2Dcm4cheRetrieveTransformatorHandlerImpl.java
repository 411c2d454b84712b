/*
 * Turns the czm-xml request held in a NIMDataElement into a dcm4che xml request with one fixed
 * XSLT stylesheet. init must run after both setters: it checks the collaborators and reads the
 * stylesheet resource once into a string. transform then passes that string, under a fixed id, to
 * XMLTools.transform. It stores the result on the same data element and returns that element.
 */
package de.melledor.meditec.nim.transformator.impl.retrieve;

import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.transformator.CzmXml2Dcm4cheTransformatorHandler;
import de.melledor.meditec.nim.xml.XMLTools;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class CzmXml2Dcm4cheRetrieveTransformatorHandlerImpl implements CzmXml2Dcm4cheTransformatorHandler {

   /**
    * Passed with the stylesheet text on every transform call; the same id is used by every
    * instance of this class.
    */
   private static final String XSLT_ID = "CzmXml2Dcm4CheRetrieve";

   private Log logger = LogFactory.getLog(this.getClass());
   
   private XMLTools xmlTools;
   private Resource czmXml2Dcm4CheResource;
   /**
    * Stylesheet text, null until init succeeds; transform does not check it, so calling transform
    * before init hands null to XMLTools.
    */
   private String czmXml2Dcm4Che;
   
   public void setXmlTools(XMLTools xmlTools) {
      this.xmlTools = xmlTools;
   }
   
   public XMLTools getXmlTools() {
      return xmlTools;
   }
   
   public Resource getCzmXml2Dcm4CheResource() {
      return czmXml2Dcm4CheResource;
   }

   public void setCzmXml2Dcm4CheResource(Resource czmXml2Dcm4CheResource) {
      this.czmXml2Dcm4CheResource = czmXml2Dcm4CheResource;
   }
   
   /**
    * The Assert checks run before the try block, so a missing collaborator surfaces as Spring's
    * IllegalArgumentException rather than as a NIMException.
    */
   public void init() throws NIMException {
      Assert.notNull(this.xmlTools, "attribute 'xmlTools' is null");
      Assert.notNull(this.czmXml2Dcm4CheResource, "attribute 'czmXml2Dcm4CheResource' is null");
      
      try {
         if (logger.isDebugEnabled())
            logger.debug("using xslt: " + getCzmXml2Dcm4CheResource().getDescription());
         
         // The method reference lets IOUtils open the resource stream itself; the whole content is
         // decoded as UTF-8, and any read failure is wrapped below.
         czmXml2Dcm4Che = IOUtils.toString(getCzmXml2Dcm4CheResource()::getInputStream, StandardCharsets.UTF_8);
      } catch (Exception e) {
         throw new NIMException("unable to read czmXml2Dcm4CheResource", e);         
      }
   }
   
   @Override
   public NIMDataElement transform(NIMDataElement czmXml) throws NIMException {
      
      try {

         if (logger.isDebugEnabled())
            logger.debug("transforming czm-xml to dcm4che");

         if (logger.isTraceEnabled())
            logger.trace("using czm-xml: " + this.getXmlTools().createStringPresentation(czmXml.getCzmXmlRequestAsJDomElement()));

         // The input element is changed in place and the same instance is returned, so callers and
         // the returned value share one object.
         czmXml.setDcm4cheXmlRequest(this.getXmlTools().transform(XSLT_ID,
                                                                  czmXml2Dcm4Che,
                                                                  czmXml.getCzmXmlRequestAsJDomElement()));
         
         if (logger.isTraceEnabled())
            logger.trace("transformation result: " + this.getXmlTools().createStringPresentation(czmXml.getDcm4cheXmlRequest()));

         return czmXml;
         
      } catch (Exception e) {
         throw new NIMException("unable to transform czm-xml request to dcm4che", e);         
      }      
   }      
}
