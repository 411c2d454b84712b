/*
 * Turns a CZM-XML query request carried in a NIMDataElement into a dcm4che XML request by running
 * an XSLT through XMLTools. Call init first: it checks the injected dependencies and reads the
 * stylesheet text once into a field that every later transform reuses. For each request, transform
 * derives a query command from the request and looks up the compiled IOD resource registered for
 * that command. It then passes the command, stylesheet and IOD resource to XMLTools and stores the
 * result back on the same data element.
 */
package de.melledor.meditec.nim.transformator.impl.query;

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

public class CzmXml2Dcm4cheQueryTransformatorHandlerImpl implements CzmXml2Dcm4cheTransformatorHandler
{
    /**
     * Identifier handed to XMLTools.transform together with the stylesheet text on every call.
     */
    private static final String CREATION_XSLT_ID = "CzmXml2Dcm4CheQueryCreationXslt";
    private Log logger = LogFactory.getLog( getClass() );
    private XMLTools xmlTools;
    private Resource czmXml2Dcm4CheXsltResource;
    /**
     * Stylesheet source text; it stays null until init succeeds, so transform relies on init
     * having run.
     */
    private String czmXml2Dcm4CheCreationXslt;

    public XMLTools getXmlTools()
    {
        return xmlTools;
    }

    public void setXmlTools( XMLTools xmlTools )
    {
        this.xmlTools = xmlTools;
    }

    public Resource getCzmXml2Dcm4CheXsltResource()
    {
        return czmXml2Dcm4CheXsltResource;
    }

    public void setCzmXml2Dcm4CheXsltResource( Resource czmXml2Dcm4CheXsltResource )
    {
        this.czmXml2Dcm4CheXsltResource = czmXml2Dcm4CheXsltResource;
    }

    /**
     * The two assertions sit outside the try, so a missing dependency surfaces as Spring's
     * IllegalArgumentException rather than a NIMException.
     */
    public void init() throws NIMException
    {
        Assert.notNull( xmlTools, "attribute 'xmlTools' is null" );
        Assert.notNull( czmXml2Dcm4CheXsltResource, "attribute 'czmXml2Dcm4CheXsltResource' is null" );
        try
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( "using xslt: " + getCzmXml2Dcm4CheXsltResource().getDescription() );
            }
            // Reads the whole resource into one UTF-8 string, obtaining the stream through the
            // resource's getInputStream method reference.
            czmXml2Dcm4CheCreationXslt =
                    IOUtils.toString( getCzmXml2Dcm4CheXsltResource()::getInputStream, StandardCharsets.UTF_8 );
        }
        catch( Exception e )
        {
            throw new NIMException( "unable to init transformator xslt", e );
        }
    }

    public NIMDataElement transform( NIMDataElement czmXml ) throws NIMException
    {
        try
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( "transforming czm-xml to dcm4che" );
            }
            if( logger.isTraceEnabled() )
            {
                logger.trace( "using czm-xml: " +
                        getXmlTools().createStringPresentation( czmXml.getCzmXmlRequestAsJDomElement() ) );
            }
            // This command selects the IOD resource and is also passed to XMLTools, so both steps
            // work on the same query type.
            String queryCommand =
                    IODRepository.getQueryRequestCommandForCZMXMLQueryRequest( czmXml );
            Resource compiledIodResource = IODRepository.COMPILED_IOD_RESOURCE.get( queryCommand );
            // An unregistered command fails here inside the try, so the caller receives it wrapped
            // in a NIMException.
            Assert.notNull( compiledIodResource,
                    "query request iod is not supported by current assembly: " +
                            queryCommand );

            // The result is written onto the input element, which is then returned; callers get
            // back the same object they passed in.
            czmXml.setDcm4cheXmlRequest( getXmlTools().transform( queryCommand, CREATION_XSLT_ID,
                    czmXml2Dcm4CheCreationXslt, compiledIodResource,
                    czmXml.getCzmXmlRequestAsJDomElement() ) );
            if( logger.isTraceEnabled() )
            {
                logger.trace( "transformation result: " +
                        getXmlTools().createStringPresentation( czmXml.getDcm4cheXmlRequest() ) );
            }
            return czmXml;
        }
        catch( Exception e )
        {
            throw new NIMException( "unable to transform czm-xml request to dcm4che", e );
        }
    }
}
