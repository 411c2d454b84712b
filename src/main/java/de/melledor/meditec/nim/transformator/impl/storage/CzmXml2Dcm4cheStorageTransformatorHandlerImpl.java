/*
 * Turns a czm-xml storage request into a dcm4che xml request, with the IOD chosen per request from
 * the request itself. init loads one creation stylesheet as UTF-8 text. transform asks
 * IODRepository for the request's IOD name and looks up its compiled IOD resource. It passes both,
 * with the stylesheet and an IOD-specific id, to XMLTools.transform, then stores the result on the
 * same data element and returns it.
 */
package de.melledor.meditec.nim.transformator.impl.storage;

import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.iod.IODRepository;
import de.melledor.meditec.nim.transformator.CzmXml2Dcm4cheTransformatorHandler;
import de.melledor.meditec.nim.xml.XMLTools;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class CzmXml2Dcm4cheStorageTransformatorHandlerImpl implements CzmXml2Dcm4cheTransformatorHandler {

   /**
    * Appended to the IOD name to form the first id, so a storage request for IOD N uses N_storage.
    */
   private static final String XSLT_ID_SUFFIX = "_storage";
   private static final String CREATION_XSLT_ID = "CzmXml2Dcm4CheStorageCreationXslt";

   private Log logger = LogFactory.getLog(this.getClass());

   private XMLTools xmlTools;

   /**
    * Stylesheet text, null until init succeeds; transform passes it on without a check.
    */
   private String czmXml2Dcm4CheCreationXslt;
   private Resource czmXml2Dcm4CheResource;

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
    * As in the other handlers, the Assert checks sit outside the try, so a missing collaborator
    * raises IllegalArgumentException rather than NIMException.
    */
   public void init() throws NIMException {
      Assert.notNull(this.xmlTools, "attribute 'xmlTools' is null");
      Assert.notNull(this.czmXml2Dcm4CheResource, "attribute 'czmXml2Dcm4CheResource' is null");

      try {
         if (logger.isDebugEnabled())
            logger.debug("using xslt: " + getCzmXml2Dcm4CheResource().getDescription());

         czmXml2Dcm4CheCreationXslt = IOUtils.toString(getCzmXml2Dcm4CheResource()::getInputStream, StandardCharsets.UTF_8);
      } catch (Exception e) {
         throw new NIMException("unable to init transformator xslt", e);
      }
   }

   @Override
   public NIMDataElement transform(NIMDataElement czmXml) throws NIMException {

      try {

         if (logger.isDebugEnabled())
            logger.debug("transforming czm-xml to dcm4che");

         if (logger.isTraceEnabled())
            logger.trace("using czm-xml: " + this.getXmlTools().createStringPresentation(czmXml.getCzmXmlRequestAsJDomElement()));

         // The IOD is derived from the request content on every call, so one handler instance
         // serves every storage IOD that has a compiled resource.
         final String iodName = IODRepository.getIODNameForCZMXMLStorageRequest(czmXml);

         final Resource compiledIodResource = IODRepository.COMPILED_IOD_RESOURCE.get(iodName);
         // An IOD name with no compiled resource fails here with IllegalArgumentException, which
         // the catch wraps into NIMException before any transform runs.
         Assert.notNull(compiledIodResource, "storage request iod is not supported by current assembly: " + iodName);

         // The request element is changed in place and the same instance is returned.
         czmXml.setDcm4cheXmlRequest(this.getXmlTools().transform(iodName + XSLT_ID_SUFFIX,
                                                                  CREATION_XSLT_ID,
                                                                  czmXml2Dcm4CheCreationXslt,
                                                                  compiledIodResource,
                                                                  czmXml.getCzmXmlRequestAsJDomElement()));

         if (logger.isTraceEnabled())
            logger.trace("transformation result: " + this.getXmlTools().createStringPresentation(czmXml.getDcm4cheXmlRequest()));

         return czmXml;

      } catch (Exception e) {
         throw new NIMException("unable to transform czm-xml request to dcm4che", e);
      }
   }
}
