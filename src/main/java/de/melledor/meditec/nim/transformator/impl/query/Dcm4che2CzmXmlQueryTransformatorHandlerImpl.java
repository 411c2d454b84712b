/*
 * Builds a CZM-XML query response from dcm4che command and data results held in a NIMDataElement.
 * Call init first: it checks the dependencies and loads the stylesheet text once. Each transform
 * reads the response template and fills its Command block. That block gets the request's command,
 * a fresh message id from the shared counter, the id being answered, and a status taken from the
 * first command result. Every non-null data result is then run through the stylesheet against the
 * IOD resource looked up for the response command, and the outputs are gathered under one
 * Query_Response element. The finished document is stored on the same data element and returned.
 */
package de.melledor.meditec.nim.transformator.impl.query;

import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.czmxml.Namespaces;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.dcm4che.Dcm4cheUtil;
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

public class Dcm4che2CzmXmlQueryTransformatorHandlerImpl implements Dcm4che2CzmXmlTransformatorHandler
{
    private static final String CREATION_XSLT_ID = "Dcm4Che2CzmXmlQueryCreationXslt";
    private Log logger = LogFactory.getLog( getClass() );
    private XMLTools xmlTools;
    /**
     * Shared counter; every transform call draws one id from it.
     */
    private MessageIDCounter idCounter;

    /**
     * Stylesheet text; null until init succeeds.
     */
    private String dcm4Che2CzmXmlCreationXslt;
    private Resource dcm4Che2CzmXmlXsltResource;
    /**
     * Read by transform on every call; it must hold a Response element with Command and DataSet
     * children in the root element's namespace.
     */
    private Resource czmXmlResponseTemplateResource;

    public MessageIDCounter getIdCounter()
    {
        return idCounter;
    }

    public void setIdCounter( MessageIDCounter idCounter )
    {
        this.idCounter = idCounter;
    }

    public XMLTools getXmlTools()
    {
        return xmlTools;
    }

    public void setXmlTools( XMLTools xmlTools )
    {
        this.xmlTools = xmlTools;
    }

    public Resource getDcm4Che2CzmXmlXsltResource()
    {
        return dcm4Che2CzmXmlXsltResource;
    }

    public void setDcm4Che2CzmXmlXsltResource( Resource dcm4Che2CzmXmlXsltResource )
    {
        this.dcm4Che2CzmXmlXsltResource = dcm4Che2CzmXmlXsltResource;
    }

    public Resource getCzmXmlResponseTemplateResource()
    {
        return czmXmlResponseTemplateResource;
    }

    public void setCzmXmlResponseTemplateResource( Resource czmXmlResponseTemplateResource )
    {
        this.czmXmlResponseTemplateResource = czmXmlResponseTemplateResource;
    }

    public void init() throws NIMException
    {
        Assert.notNull( xmlTools, "attribute 'xmlTools' is null" );
        Assert.notNull( idCounter, "attribute 'idCounter' is null" );
        Assert.notNull( dcm4Che2CzmXmlXsltResource, "attribute 'dcm4Che2CzmXmlXsltResource' is null" );
        Assert.notNull( czmXmlResponseTemplateResource,
                "attribute 'czmXmlResponseTemplateResource' is null" );
        try
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( "using xslt: " + getDcm4Che2CzmXmlXsltResource().getDescription() );
            }
            dcm4Che2CzmXmlCreationXslt =
                    IOUtils.toString( getDcm4Che2CzmXmlXsltResource()::getInputStream, StandardCharsets.UTF_8 );
        }
        catch( Exception e )
        {
            throw new NIMException( "unable to init transformator xslt", e );
        }
    }

    public NIMDataElement transform( NIMDataElement dcm4Che ) throws NIMException
    {
        try
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( "transforming dcm4che to czm-xml" );
            }

            ElementNames.CzmCommand czmXmlCommand = CzmXmlHelper.getCzmXmlRequestCommand( dcm4Che );

            Element czmXmlResponse = getXmlTools().makeJDOMElement( getCzmXmlResponseTemplateResource() );
            // JDOM's getChild returns null for a missing child, so a template without these
            // elements fails at the later setText calls and ends up wrapped in a NIMException.
            Element response = czmXmlResponse.getChild( "Response", czmXmlResponse.getNamespace() );
            Element command = response.getChild( "Command", czmXmlResponse.getNamespace() );
            Element dataSet = response.getChild( "DataSet", czmXmlResponse.getNamespace() );

            command.getChild( "czm_command", czmXmlResponse.getNamespace() ).setText( 
            		czmXmlCommand.toString() );
            // The id is drawn before any data is transformed, so a call that fails later still
            // advances the counter.
            command.getChild( "message_id", czmXmlResponse.getNamespace() )
                    .setText( String.valueOf( getIdCounter().getNextMessageID() ) );
            command.getChild( "message_id_being_responded_to", czmXmlResponse.getNamespace() )
                    .setText( CzmXmlHelper.getCzmXmlRequestMessageId( dcm4Che ) );
            // Only the first command result decides the status; an empty array throws here and is
            // wrapped like any other failure.
            command.getChild( "status", czmXmlResponse.getNamespace() ).setText(
            		Dcm4cheUtil.getStatusValueFromResponse( dcm4Che.getDcm4cheXmlCmdResults()[0] ) );
            // These two values are fixed and do not depend on the status written above.
            command.getChild( "dicom_status", czmXmlResponse.getNamespace() ).setText( "0000" );
            command.getChild( "dicom_comment", czmXmlResponse.getNamespace() ).setText( "" );

            String queryResponseCommand =
                    IODRepository.getQueryResponseCommandForCZMXMLQueryRequest( dcm4Che );
            Resource compiledIodResource = IODRepository.COMPILED_IOD_RESOURCE.get( queryResponseCommand );
            // A response command with no registered IOD resource fails here and is reported
            // through the catch below.
            Assert.notNull( compiledIodResource, "query response iod is not supported by current assembly: " +
            		queryResponseCommand );

            //We need to create ...
            // an <Query_Response> element that contains  0:n instances of 
            // 'Compressed_Data_Set_response', 'Compressed_Image_Set_response', 'Response_Report' etc			
            Element resultDataSet = new Element( "Query_Response", Namespaces.MESSAGE_NAMESPACE );
            Element[] queryResults = dcm4Che.getDcm4cheXmlDataResults();
            // Null entries are skipped; for example, results [a, null, b] yield two children under
            // Query_Response.
            for( Element queryResult : queryResults )
            {
                if( queryResult != null )
                {
                    if( logger.isTraceEnabled() )
                    {
                        logger.trace( "using dcm4che xml: " + getXmlTools().createStringPresentation(
                                queryResult ) );
                    }
                    Element singleCzmXmlQueryResponse = getXmlTools().transform( queryResponseCommand,
                            CREATION_XSLT_ID, dcm4Che2CzmXmlCreationXslt, compiledIodResource, queryResult );
                    // JDOM refuses to add an element that still has a parent, so the transform
                    // output is detached before it is moved into Query_Response.
                    singleCzmXmlQueryResponse.detach();
                    resultDataSet.addContent( singleCzmXmlQueryResponse );
                }
            }

            //// Even though there might be results. If there are 0 results that have been selected we remain
            //// with an empty dataset element.
            if( !resultDataSet.getChildren().isEmpty() )
            {
                dataSet.addContent( resultDataSet );
            }
            // The filled template becomes the response on the input element, which is returned to
            // the caller.
            dcm4Che.setCzmXmlResponse( czmXmlResponse );
            if( logger.isTraceEnabled() )
            {
                logger.trace( "transformation result: " + getXmlTools().createStringPresentation(
                        dcm4Che.getCzmXmlResponse() ) );
            }

            return dcm4Che;
        }
        catch( Exception e )
        {
            // Template, lookup, assertion and transform failures are all reported as this one
            // NIMException, with the original exception as its cause.
            throw new NIMException( "unable to transform dcm4che response to czm-xml", e );
        }
    }

}
