/*
 * Sends one DICOM object to a remote application entity by C-STORE and turns the reply into a
 * Dcm4CheResponse or a NIMException. store opens an association, chooses a transfer syntax from
 * what the peer accepted, and streams the data set through StorageDataWriter. That writer runs the
 * registered StorageOutputStreamPlugins in their list order. The reply is captured by
 * StorageDimseRSPHandler, and the association is closed on every path once it has been opened.
 * setConfig must be called before store or getTransferCapabilities, because both read the
 * configuration without a null check.
 */
package de.melledor.meditec.nim.communication.impl.storage;

import de.melledor.meditec.nim.communication.impl.Dcm4CheDicomCommunicationHandlerBase;
import de.melledor.meditec.nim.communication.impl.Dcm4CheResponse;
import de.melledor.meditec.nim.config.generated.Config;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.DicomProcessingException;
import de.melledor.meditec.nim.exception.DicomStatus;
import de.melledor.meditec.nim.exception.NIMErrorCodes;
import de.melledor.meditec.nim.exception.NIMException;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DataWriter;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.NoPresentationContextException;
import org.dcm4che2.net.PDVOutputStream;
import org.dcm4che2.net.Status;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.pdu.AAbort;

public class Dcm4CheStorageHandlerImpl extends Dcm4CheDicomCommunicationHandlerBase implements Dcm4CheStorageHandler {

    /**
     * Passed to cstore as the DIMSE priority for every request.
     */
    private static final int PRIORITY = 0;

    private Log logger = LogFactory.getLog(getClass());
    /**
     * Threads for the association opened by store are created by this executor under the given
     * name.
     */
    private Executor executor = new NewThreadExecutor("DCMSTORE");
    /**
     * Plugins held here are handed to each StorageDataWriter in the order they were added.
     */
    private StorageOutputStreamPluginManager storageOutputStreamPluginManager = new StorageOutputStreamPluginManagerImpl();
    private Config config;

    @Override
    public Dcm4CheResponse store(NIMDataElement data, NetworkApplicationEntity localAE, NetworkApplicationEntity remoteAE) throws NIMException {
        Association assoc = null;
        try {
            assoc = open(localAE, remoteAE, executor);

            DicomObject bdo = data.getDicomRequestObject();
            String sopClassUID = bdo.getString(Tag.SOPClassUID);
            String sopInstanceUID = bdo.getString(Tag.SOPInstanceUID);
            String tsuid = bdo.getString(Tag.TransferSyntaxUID);
            boolean tsOK = false;
            boolean tsImplicitVRLittleEndianOK = false;

            // Null when the peer negotiated nothing for this SOP class; then both flags stay
            // false.
            TransferCapability tc = assoc.getTransferCapabilityAsSCU(sopClassUID);

            if (tc != null) {
                String[] syntaxes = tc.getTransferSyntax();
                // Both flags are set in one pass, so the fallback below can tell whether Implicit
                // VR Little Endian was accepted without searching the list again.
                for (String ts : syntaxes) {
                    if (ts.equals(tsuid)) {
                        tsOK = true;
                    }
                    // remember whether Implicit VR Little Endian has been accepted
                    if (ts.equals(UID.ImplicitVRLittleEndian)) {
                        tsImplicitVRLittleEndianOK = true;
                    }
                }
            } else {
                logger.warn("No Transfer Capability as SCU found for SOP Class UID: " + sopClassUID);
            }
            // If the requested Explicit VR Little Endian has not been accepted,
            // fall back to Implicit VR Little Endian if the SOP class supports it.
            if (!tsOK && tsuid.equalsIgnoreCase(UID.ExplicitVRLittleEndian)
                    && isImplicitVRLittleEndianSupported(sopClassUID)) {
                tsuid = UID.ImplicitVRLittleEndian;
                // we need to update transfer syntax in Dicom object
                bdo.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
                tsOK = tsImplicitVRLittleEndianOK;
            }

            if (!tsOK) {
                // The request is still sent with this syntax; a mismatch is left to the
                // association layer or the peer.
                logger.warn("No accepted Transfer Syntax found, so using: " + tsuid);
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("Using Transfer Syntax: " + tsuid);
            }

            if (logger.isTraceEnabled())
                logger.trace("C-Store Request DataSet: " + bdo);

            StorageDimseRSPHandler rspHandler = new StorageDimseRSPHandler();
            assoc.cstore(sopClassUID, sopInstanceUID, PRIORITY,
                    new StorageDataWriter(bdo, data), tsuid, rspHandler);
            // Blocks until the outstanding response arrives, so rspHandler.result is read only
            // after the handler has had its chance to set it.
            assoc.waitForDimseRSP();

            // A missing result or command after the wait is reported as a response timeout rather
            // than as a processing error.
            if (rspHandler.result == null || rspHandler.result.getCmd() == null) {
                throw new NIMException("dimse response timeout occurred executing storage request c-store", NIMErrorCodes.STATUS_DIMSE_RESPONSE_TIMEOUT);
            }

            switch (rspHandler.result.getCmd().getInt(Tag.Status)) {
                case Status.Success:
                    // all elements have been successfully processed
                    break;

                // These three statuses count as success with a warning: the response is still
                // returned, and the warning is attached to data's metadata.
                case DicomStatus.COERCION_OF_DATA_ELEMENTS:
                case DicomStatus.ELEMENTS_DISCARDED:
                case DicomStatus.DATA_SET_DOES_NOT_MATCH_SOP_CLASS:

                    NIMErrorCodes.addWarningToNIMDataElementMetaData(NIMErrorCodes.STATUS_WARNING_DURING_CSTORE,
                            String.format("warning during c-store for element(s): %1$s, dicom status: %2$s, dicom comment: %3$s",
                                    Arrays.toString(rspHandler.result.getCmd().getStrings(Tag.OffendingElement)),
                                    String.format("%04X", rspHandler.result.getCmd().getInt(Tag.Status)),
                                    rspHandler.result.getCmd().getString(Tag.ErrorComment)), data);


                    break;
                // Any other status, failures included, becomes an exception built from the
                // response command.
                default:
                    throw new DicomProcessingException("dicom processing error occurred executing storage request c-store", rspHandler.result.getCmd());
            }

            return rspHandler.result;
        } catch (NIMException e) {
            throw e;
        } catch (SocketException e) {
            throw new NIMException("dimse response timeout occurred executing storage request c-store", e, NIMErrorCodes.STATUS_DIMSE_RESPONSE_TIMEOUT);
        } catch (AAbort e) {
            throw new NIMException("dimse response timeout occurred executing storage request c-store", e, NIMErrorCodes.STATUS_DIMSE_RESPONSE_TIMEOUT);
        } catch (NoPresentationContextException e) {
            throw new NIMException("error occurred executing storage request c-store", e, NIMErrorCodes.STATUS_NO_PRESENTATION_CONTEXT);
        } catch (Exception e) {
            throw new NIMException("error occurred executing storage request c-store", e);
        } finally {
            // Only an association that was actually opened is closed; open failing leaves assoc
            // null.
            if (assoc != null)
                close(assoc, false);
        }
    }

    @Override
    public List<TransferCapability> getTransferCapabilities() {
        ArrayList<TransferCapability> tc = new ArrayList<>();

        if (getConfig().getNIM().getStorageTransferCapabilities() != null) {
            for (Config.NIM.StorageTransferCapabilities.StorageTransferCapability stc :
                    getConfig().getNIM().getStorageTransferCapabilities().getStorageTransferCapability()) {
                // Copies the configured syntax list into an array, keeping its order.
                String[] tsArray = new String[stc.getTransferSyntaxes().getTransferSyntax().size()];
                for (int i = 0; i < stc.getTransferSyntaxes().getTransferSyntax().size(); i++) {
                    tsArray[i] = stc.getTransferSyntaxes().getTransferSyntax().get(i);
                }
                tc.add(new TransferCapability(stc.getSopClassUid(), tsArray, TransferCapability.SCU));
            }
        } else {
            // if no transfer capabilities are configured, use default capabilities
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.104.1",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian}, TransferCapability.SCU));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.77.1.5.1",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian, "1.2.840.10008.1.2.4.90",
                            "1.2.840.10008.1.2.4.91", "1.2.840.10008.1.2.4.50", "1.2.840.10008.1.2.4.70",
                            "1.2.840.10008.1.2.4.100", "1.2.840.10008.1.2.4.101"}, TransferCapability.SCU));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.77.1.5.4",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian, "1.2.840.10008.1.2.4.90",
                            "1.2.840.10008.1.2.4.91", "1.2.840.10008.1.2.4.50", "1.2.840.10008.1.2.4.70"}, TransferCapability.SCU));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.66",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian}, TransferCapability.SCU));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.7.4",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian, "1.2.840.10008.1.2.5",
                            "1.2.840.10008.1.2.4.50"}, TransferCapability.SCU));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.77.1.4",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian, "1.2.840.10008.1.2.4.50",
                            "1.2.840.10008.1.2.4.70", "1.2.840.10008.1.2.4.100", "1.2.840.10008.1.2.4.101"}, TransferCapability.SCU));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.77.1.5.3",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian}, TransferCapability.SCU));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.80.1",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian}, TransferCapability.SCU));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.78.8",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian}, TransferCapability.SCU));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.78.7",
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian}, TransferCapability.SCU));
        }

        return tc;
    }

    /**
     * Decides whether store may fall back to Implicit VR Little Endian for a SOP class, using the
     * same source that getTransferCapabilities uses.
     */
    protected boolean isImplicitVRLittleEndianSupported(String sopClassUid) {
        if (getConfig().getNIM().getStorageTransferCapabilities() != null) {
            for (Config.NIM.StorageTransferCapabilities.StorageTransferCapability stc :
                    getConfig().getNIM().getStorageTransferCapabilities().getStorageTransferCapability()) {
                // The first configured entry for the class decides; a class missing from a
                // non-empty configuration gets false at the end of the loop.
                if (sopClassUid.equals(stc.getSopClassUid())) {
                    return stc.getTransferSyntaxes().getTransferSyntax().contains(UID.ImplicitVRLittleEndian);
                }
            }
            return false;
        } else {
            // all default SOP classes support implicit vr little endian
            return true;
        }
    }

    @Override
    public void addStoragePlugin(StorageOutputStreamPlugin plugin) {
        storageOutputStreamPluginManager.addStorageOutputStreamPlugin(plugin);
    }

    @Override
    public void removeStoragePlugin(StorageOutputStreamPlugin plugin) {
        storageOutputStreamPluginManager.removeStorageOutputStreamPlugin(plugin);
    }

    public List<StorageOutputStreamPlugin> getAllStoragePlugins(){
        return storageOutputStreamPluginManager.getAllStorageOutputStreamPlugins();
    }

    /**
     * Appends to the plugins already registered without clearing them, so calling it twice
     * registers each plugin twice.
     */
    @Override
    public void setStoragePlugins(List<StorageOutputStreamPlugin> storagePlugins) {
        for (StorageOutputStreamPlugin storageOutputStreamPlugin : storagePlugins) {
            storageOutputStreamPluginManager.addStorageOutputStreamPlugin(storageOutputStreamPlugin);
        }
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Called by the association when the data set is sent; it connects the plugin list to the
     * outgoing stream for one store call.
     */
    class StorageDataWriter implements DataWriter {
        private DicomObject bdo;
        private NIMDataElement nimDataElement;

        StorageDataWriter(DicomObject bdo, NIMDataElement nimDataElement) {
            if (logger.isDebugEnabled())
                logger.debug("using an instance of StorageDataWriter");

            this.bdo = bdo;
            this.nimDataElement = nimDataElement;
        }

        @Override
        public void writeTo(PDVOutputStream out, String tsuid) throws IOException {
            // tsuid here is the syntax the association passes in, while writeDataset receives the
            // one stored in the object; store keeps the two equal on the fallback path.
            PluginEnabledDicomOutputStreamFromDcm4Che dos = new PluginEnabledDicomOutputStreamFromDcm4Che(out);

            try {
                dos.setTransferSyntax(tsuid);
                dos.setNimDataElement(nimDataElement);
                dos.setStorageOutputStreamPlugins(storageOutputStreamPluginManager.getAllStorageOutputStreamPlugins());
                dos.writeDataset(bdo, bdo.getString(Tag.TransferSyntaxUID));
            } finally {
                // A failed close is only logged, so it neither hides an exception from
                // writeDataset nor fails a write that succeeded.
                try {
                    dos.close();
                } catch (IOException e) {
                    logger.warn("Close output stream failed with message: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Captures the single C-STORE response through the outer onDimseRSP so that store can read it
     * after waitForDimseRSP.
     */
    private class StorageDimseRSPHandler extends DimseRSPHandler {
        public Dcm4CheResponse result;

        @Override
        public void onDimseRSP(Association as, DicomObject cmd, DicomObject dcmData) {
            result = Dcm4CheStorageHandlerImpl.this.onDimseRSP(as, cmd, dcmData);
        }
    }
}
