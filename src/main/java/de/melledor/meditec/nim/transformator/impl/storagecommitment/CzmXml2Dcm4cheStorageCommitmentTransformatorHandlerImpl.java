/*
 * Converts a request carried by a NIMDataElement into dcm4che XML by applying an XSLT that is read
 * once from an injected resource. Call setXmlTools and setCzmXml2Dcm4CheResource first, then init,
 * which checks both and caches the stylesheet text. transform then passes that text, XSLT_ID and
 * the request element to XMLTools.transform. It stores the result on the same NIMDataElement and
 * returns it.
 */
package de.melledor.meditec.nim.transformator.impl.storagecommitment;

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

/**
 * 
 * transforms a czm-xml request message to dcm4che xml data
 * 
 * @see CzmXml2Dcm4cheTransformatorHandler
 *
 */
public class CzmXml2Dcm4cheStorageCommitmentTransformatorHandlerImpl implements CzmXml2Dcm4cheTransformatorHandler {
	/**
	 * Passed to XMLTools.transform together with the cached stylesheet text; what XMLTools does
	 * with it is up to XMLTools.
	 */
	private final static String XSLT_ID = "CzmXml2Dcm4CheStorageCommitment";
	
	private Log logger = LogFactory.getLog(getClass());

	private Resource czmXml2Dcm4CheResource;
	
	/*
	 * holds the cached XSLT
	 */
	private String czmXml2Dcm4Che;
	
	/*
	 * reference to the xml tools
	 */
	private XMLTools xmlTools;

	/**
	 * @param xmlTools the xmlTools to set
	 */
	public void setXmlTools(XMLTools xmlTools) {
		this.xmlTools = xmlTools;
	}

	/**
	 * @return the xmlTools
	 */
	public XMLTools getXmlTools() {
		return xmlTools;
	}

	/**
	 * @return the czmXml2Dcm4CheResource
	 */
	public Resource getCzmXml2Dcm4CheResource() {
		return czmXml2Dcm4CheResource;
	}

	/**
	 * @param czmXml2Dcm4CheResource the czmXml2Dcm4CheResource to set
	 */
	public void setCzmXml2Dcm4CheResource(Resource czmXml2Dcm4CheResource) {
		this.czmXml2Dcm4CheResource = czmXml2Dcm4CheResource;
	}

	/**
	 * Until this runs, czmXml2Dcm4Che stays null and transform would pass null as the stylesheet.
	 */
	public void init() throws NIMException {
		// These assertions are outside the try block, so a missing dependency surfaces as
		// IllegalArgumentException rather than NIMException.
		Assert.notNull(xmlTools, "attribute 'xmlTools' is null");
		Assert.notNull(czmXml2Dcm4CheResource, "attribute 'czmXml2Dcm4CheResource' is null");
		
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("using xslt: " + getCzmXml2Dcm4CheResource().getDescription());
			}
			// Reads the whole resource as UTF-8 once, opening it through the method-reference
			// supplier, so later transforms reuse the string instead of rereading the resource.
			czmXml2Dcm4Che = IOUtils.toString (getCzmXml2Dcm4CheResource()::getInputStream, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new NIMException("unable to init transformator xslt",e);
		}
	}
	
	@Override
	public NIMDataElement transform(NIMDataElement czmXml) throws NIMException {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("transforming czm-xml to dcm4che");
			}
			
			if (logger.isTraceEnabled()) {
				logger.trace("using czm-xml: " + getXmlTools().createStringPresentation(czmXml.getCzmXmlRequestAsJDomElement()));
			}
			
			// Mutates the caller's element in place; the request element is kept and the dcm4che
			// request is added beside it.
			czmXml.setDcm4cheXmlRequest( getXmlTools().transform(XSLT_ID, czmXml2Dcm4Che, czmXml.getCzmXmlRequestAsJDomElement()) );
			if (logger.isTraceEnabled()) {
				logger.trace("transformation result: " + getXmlTools().createStringPresentation(czmXml.getDcm4cheXmlRequest()));
			}
			return czmXml;
		} catch (Exception e) {
			// Any exception, including one raised while building trace output, is wrapped here.
			throw new NIMException("unable to transform czm-xml request to dcm4che", e);
		}
	}

}
