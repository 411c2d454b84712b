/*
 * Builds the response to a storage commitment request by combining a template, the original
 * request and the per-instance dcm4che results held on one NIMDataElement. transform parses the
 * template and fills the command header. It then walks the result array by index alongside the
 * request's referenced_sop_sequence items: a null result makes a pending item, while XPath lookups
 * on a non-null result decide between a referenced item and a failed item. The three sequences go
 * into the template's DataSet, and the finished response is stored back on the same element. init
 * only checks that the dependencies were injected and must run after the setters.
 */
package de.melledor.meditec.nim.transformator.impl.storagecommitment;

import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.czmxml.Namespaces;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.messageid.MessageIDCounter;
import de.melledor.meditec.nim.transformator.Dcm4che2CzmXmlTransformatorHandler;
import de.melledor.meditec.nim.xml.XMLTools;
import de.melledor.meditec.nim.xml.XPathTools;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * transforms a dcm4che storage commitment result to a czm-xml response message
 */
public class Dcm4che2CzmXmlStorageCommitmentTransformatorHandlerImpl implements
		Dcm4che2CzmXmlTransformatorHandler {
	private final Log logger = LogFactory.getLog(getClass());

	/*
	 * injected id counter
	 */
	private MessageIDCounter idCounter;

	/*
	 * injected xml tools
	 */
	private XMLTools xmlTools;

	/*
	 * injected resource for the template
	 */
	private Resource czmXmlResponseTemplateResource;

	/**
	 * @return the idCounter
	 */
	public MessageIDCounter getIdCounter() {
		return idCounter;
	}

	/**
	 * @param idCounter
	 *            the idCounter to set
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
	 * @param xmlTools
	 *            the xmlTools to set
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
	 * @param czmXmlResponseTemplateResource
	 *            the czmXmlResponseTemplateResource to set
	 */
	public void setCzmXmlResponseTemplateResource(
			Resource czmXmlResponseTemplateResource) {
		this.czmXmlResponseTemplateResource = czmXmlResponseTemplateResource;
	}

	/**
	 * Caches nothing: the template resource is parsed anew on every transform call.
	 */
	public void init() {
		Assert.notNull(xmlTools, "attribute 'xmlTools' is null");
		Assert.notNull(idCounter, "attribute 'idCounter' is null");
		Assert.notNull(czmXmlResponseTemplateResource,
				"attribute 'czmXmlResponseTemplateResource' is null");
	}

	@Override
	public NIMDataElement transform(NIMDataElement dcm4Che) throws NIMException {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("transforming dcm4che to czm-xml");
			}

			// The request's command is echoed into czm_command of the response.
			final ElementNames.CzmCommand czmXmlCommand = CzmXmlHelper
					.getCzmXmlRequestCommand(dcm4Che);
			// A fresh tree per call keeps the edits below from carrying over between responses.
			Element czmXmlResponse = xmlTools
					.makeJDOMElement(getCzmXmlResponseTemplateResource());

			// The template must have Response with Command and DataSet children in the root's
			// namespace; if one is absent, a NullPointerException follows and is wrapped as
			// NIMException.
			Element response = czmXmlResponse.getChild("Response", czmXmlResponse.getNamespace());
			Element command = response.getChild("Command",czmXmlResponse.getNamespace());
			Element dataSet = response.getChild("DataSet",czmXmlResponse.getNamespace());

			command.getChild("czm_command",
					czmXmlResponse.getNamespace()).setText(
							czmXmlCommand.toString());
			// Each call takes a new id from the shared counter, even if the transform later fails.
			command.getChild("message_id",
					czmXmlResponse.getNamespace()).setText(
							String.valueOf(getIdCounter().getNextMessageID()));
			command.getChild("message_id_being_responded_to",
					czmXmlResponse.getNamespace()).setText(
							CzmXmlHelper.getCzmXmlRequestMessageId(dcm4Che));

			// defaults (0)
			command.getChild("status", czmXmlResponse.getNamespace()).setText("0");
			// The status fields are always set to these zero values; nothing later in this method
			// changes them, even when items end up failed or pending.
			command.getChild("dicom_status", czmXmlResponse.getNamespace()).setText("0000");
			command.getChild("dicom_comment", czmXmlResponse.getNamespace()).setText("");


			
			// All three sequences are created up front, so the response contains each of them even
			// when it is empty.
			Element failedSopSequence = new Element("failed_sop_sequence", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE);
			Element pendingSopSequence = new Element("pending_sop_sequence", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE);
			Element referencedSopSequence = new Element("referenced_sop_sequence", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE);
			
			//now get referenced_sop_sequence elements from the czm xml (we need to get the failure reason from the dcm4che result already parsed)
			final List<Element> referencedSopSequenceItems = dcm4Che.getCzmXmlRequestAsJDomElement().getChild("Request",Namespaces.MESSAGE_NAMESPACE)
					.getChild("DataSet", Namespaces.MESSAGE_NAMESPACE)
					.getChild("StorageCommitment_Request", Namespaces.MESSAGE_NAMESPACE)
					.getChild("referenced_sop_sequence", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE)
					.getChildren();			
			
			// Result i is paired with request item i, so the result array must be no longer than
			// the item list or get(i) throws. For example, 3 items with results [r0, null, r2] put
			// item 1 into the pending sequence and examine r0 and r2.
			for (int i = 0; i < dcm4Che.getDcm4cheXmlDataResults().length; i++) {
				Element currResult = dcm4Che.getDcm4cheXmlDataResults()[i];
				// A null entry means no commitment result has arrived for that instance yet.
				if (currResult == null) {	//if it was not present it is still pending!
					Element pendingSopSequenceItem = new Element("pending_sop_sequence_item", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE);
					Element currentItem = referencedSopSequenceItems.get(i);
					pendingSopSequenceItem.addContent(new Element("referenced_siod", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE).setText( currentItem.getChildText("referenced_siod", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE) ));
					pendingSopSequenceItem.addContent(new Element("referenced_sop_instance_uid", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE).setText( currentItem.getChildText("referenced_sop_instance_uid", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE) ));
					pendingSopSequence.addContent(pendingSopSequenceItem);
					continue;
				}
				
				// Serialising the result is skipped entirely unless debug logging is on.
				if (logger.isDebugEnabled()) {
					logger.debug("transforming dcm4che result: " + getXmlTools().createStringPresentation(currResult));
				}
				/*
				 * we get only one item returned -> look if we find this instance in the successful sequence (8199),
				 * otherwise look for it in the failed sequence (8198)...
				 */
				
				if (XPathTools.getElement(currResult, "/dicom/attr[@tag=00081199]/item/attr[text()=" + toXPathLiteral(referencedSopSequenceItems.get(i).getChildText("referenced_sop_instance_uid", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE)) + "]") != null) {
					/*
					 * this is a referenced object!
					 */
					Element referencedSopSequenceItem = new Element("referenced_sop_sequence_item", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE);
					// Reached when the result's 00081199 sequence holds an attribute whose text
					// equals this item's instance UID, quoted by toXPathLiteral. The siod and UID
					// are copied from the request item, not from the result.
					Element currentItem = referencedSopSequenceItems.get(i);
					referencedSopSequenceItem.addContent(new Element("referenced_siod", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE).setText( currentItem.getChildText("referenced_siod", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE) ));
					referencedSopSequenceItem.addContent(new Element("referenced_sop_instance_uid", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE).setText( currentItem.getChildText("referenced_sop_instance_uid", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE) ));
					referencedSopSequence.addContent(referencedSopSequenceItem);
				} else if (XPathTools.getElement(currResult, "/dicom/attr[@tag=00081198]/item/attr[text()=" + toXPathLiteral(referencedSopSequenceItems.get(i).getChildText("referenced_sop_instance_uid", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE)) + "]") != null) {
					/*
					 * this is a failed object!
					 */
					Element failedSopSequenceItem = new Element("failed_sop_sequence_item", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE);
					// Reached only when the UID is absent from 00081199 but present in 00081198. A
					// result matching neither adds nothing, so that instance appears in no
					// sequence.
					Element currentItem = referencedSopSequenceItems.get(i);
					failedSopSequenceItem.addContent(new Element("referenced_siod", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE).setText( currentItem.getChildText("referenced_siod", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE) ));
					failedSopSequenceItem.addContent(new Element("referenced_sop_instance_uid", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE).setText( currentItem.getChildText("referenced_sop_instance_uid", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE) ));
					// This path is not tied to the item matched above; with several failed items,
					// what it yields depends on XPathTools.getString.
					failedSopSequenceItem.addContent(new Element("failure_reason", Namespaces.STANDARD_INFORMATION_OBJECT_NAMESPACE).setText( XPathTools.getString(currResult, "/dicom/attr[@tag=00081198]/item/attr[@tag=00081197]")));
					failedSopSequence.addContent(failedSopSequenceItem);
				}
				
				
			}
			
			//create storage commitment response holding everything we need...
			final Element storageCommitmentResponse = new Element("StorageCommitment_Response", Namespaces.MESSAGE_NAMESPACE);
			// The sequences are added in the order referenced, failed, pending.
			storageCommitmentResponse.addContent(referencedSopSequence);
			storageCommitmentResponse.addContent(failedSopSequence);
			storageCommitmentResponse.addContent(pendingSopSequence);
			// setContent replaces whatever content the template's DataSet held.
			dataSet.setContent(storageCommitmentResponse);

			// finally update the dcm4che object
			dcm4Che.setCzmXmlResponse(czmXmlResponse);

			// The same element comes back, now carrying the request, the results and the response.
			return dcm4Che;
		} catch (Exception e) {
			throw new NIMException(
					"unable to transform dcm4che response to czm-xml", e);
		}
	}

	/*
	 * builds an XPath 1.0 string literal for the given value
	 */
	private static String toXPathLiteral(String value) {
		// String.valueOf turns a null UID into the text "null", which then becomes an ordinary
		// quoted literal.
		final String text = String.valueOf(value);
		// No apostrophe: single quotes suffice, e.g. 1.2.3 becomes '1.2.3'.
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		// Contains an apostrophe but no double quote, so it is wrapped in double quotes instead.
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		// Holds both quote kinds, so it is split on apostrophes (limit -1 keeps empty edge parts)
		// and rejoined with concat. For example, a'b"c becomes concat('a', "'", 'b"c'). A text
		// containing an apostrophe always yields at least two parts, so concat always gets the two
		// arguments it needs.
		final String[] parts = text.split("'", -1);
		final StringBuilder sb = new StringBuilder("concat(");
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(", \"'\", ");
			}
			sb.append('\'').append(parts[i]).append('\'');
		}
		sb.append(')');
		return sb.toString();
	}
}
