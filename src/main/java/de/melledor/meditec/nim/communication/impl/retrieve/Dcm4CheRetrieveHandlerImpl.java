/*
 * Retrieves single DICOM instances by C-MOVE and receives the instance back as a C-STORE sent to
 * the local AE. cmove records a retrieve mode per SOP Instance UID in a shared cache, opens an
 * association, sends the C-MOVE with the local AE title as destination and waits for the final
 * response. C-STOREs are read by the registered storage service through plugin-enabled streams and
 * handed to listeners; the default listener files them in cStoreCache, from which cmove polls the
 * instance and copies binary-ref resolvers and subdirectory metadata into the request element.
 * localAE, config and the retrieve mode cache must be set before init and cmove.
 */
package de.melledor.meditec.nim.communication.impl.retrieve;

import de.melledor.meditec.nim.communication.impl.Dcm4CheDicomCommunicationHandlerBase;
import de.melledor.meditec.nim.communication.impl.Dcm4CheResponse;
import de.melledor.meditec.nim.config.generated.Config;
import de.melledor.meditec.nim.config.util.ConfigUtil;
import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.data.helper.NimDataElementHelper;
import de.melledor.meditec.nim.exception.DicomProcessingException;
import de.melledor.meditec.nim.exception.NIMErrorCodes;
import de.melledor.meditec.nim.exception.NIMException;
import de.melledor.meditec.nim.parser.impl.plugins.binarydata.BinaryRefsResolver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.NoPresentationContextException;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.pdu.AAbort;
import org.dcm4che2.net.service.StorageService;
import org.jetbrains.annotations.Nullable;

public class Dcm4CheRetrieveHandlerImpl extends Dcm4CheDicomCommunicationHandlerBase implements Dcm4CheRetrieveHandler {
    
	/**
	 * SOP classes passed to the storage service, which serves C-STORE requests only for these. The
	 * capabilities negotiated in getTransferCapabilities are built separately.
	 */
	private static final String[] SUPPORTED_SOP_CLASSES = new String[]{
        	"1.2.840.10008.5.1.4.1.1.104.1"
        	, "1.2.840.10008.5.1.4.1.1.77.1.5.1"
        	, "1.2.840.10008.5.1.4.1.1.66"
        	, "1.2.840.10008.5.1.4.1.1.77.1.5.4"
        	, "1.2.840.10008.5.1.4.1.1.7.4"
        	, "1.2.840.10008.5.1.4.1.1.77.1.4"
        	, "1.2.840.10008.5.1.4.1.1.77.1.5.3"
        	, "1.2.840.10008.5.1.4.1.1.80.1"
        	, "1.2.840.10008.5.1.4.1.1.78.8"
        	, "1.2.840.10008.5.1.4.1.1.78.7"
     };
    
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Runs the association threads opened by cmove under the name DCMRETRIEVE.
     */
    private Executor executor = new NewThreadExecutor("DCMRETRIEVE");
    /**
     * Listeners get each received C-STORE in list order. init adds the one that fills cStoreCache.
     */
    private List<Dcm4CheStorageHandlerListener> dcm4CheStorageHandlerListeners = new ArrayList<Dcm4CheStorageHandlerListener>();
    private RetrieveInputStreamPluginManager pluginManager = new RetrieveInputStreamPluginManagerImpl();
    
    private NetworkApplicationEntity localAE;
    private Config config;
    
    private BinaryDataRetrieveModeCache binaryDataRetrieveModeCache;
    
    /**
     * Shared between the association threads that store incoming instances and the threads calling
     * cmove, which take them out.
     */
    private final Dcm4CheResponseWithNimDataElementCache cStoreCache = new Dcm4CheResponseWithNimDataElementCache();
    /**
     * Wait budget in milliseconds for addRetrieveModeToCache. It stays 0 until init copies the
     * DIMSE response timeout.
     */
    private int maxWaitTime = 0;
    
    public BinaryDataRetrieveModeCache getBinaryDataRetrieveModeCache() {
        return binaryDataRetrieveModeCache;
    }
    
    public void setBinaryDataRetrieveModeCache(BinaryDataRetrieveModeCache binaryDataRetrieveModeCache) {
        this.binaryDataRetrieveModeCache = binaryDataRetrieveModeCache;
    }

    /**
     * Adds the cache-filling listener before registering the storage service, so any C-STORE
     * handled by the service already has a listener to reach. getLocalAE and getConfig must be
     * non-null here.
     */
    @Override
    public void init() {
    	addDcm4CheStorageHandlerListener(new Dcm4CheStorageHandlerListenerImpl());
        getLocalAE().register(new MyStorageServiceImpl());
        maxWaitTime = getConfig().getNIM().getDimseRspTimeout();
    }
    
    /**
     * Sends a C-MOVE for one instance and returns the single response built from the C-STORE the
     * archive sent back. Errors come out as NIMException, except that an unknown retrieve mode
     * name fails in valueOf before the try block and propagates unwrapped. The association is
     * closed and cache entries added by this call are cleared on every path through the try block.
     */
    @Override
    public Dcm4CheResponse[] cmove(NIMDataElement data, NetworkApplicationEntity remoteAE) throws NIMException {
        Association assoc = null;
        
        // Read before the request is changed. The same UID keys the retrieve mode cache and
        // cStoreCache.
        String sopInstanceUID = data.getDicomRequestObject().getString(Tag.SOPInstanceUID);
        // check if CZM XML specifies retrieve mode
        // or get config default retrieve mode
        String retrieveModeFromCzmxml = CzmXmlHelper.getCzmXmlRequestRetrieveMode(data);
        ConfigUtil.BinaryDataRetrieveMode retrieveMode;
        // An empty mode from the CZM XML means none was requested, so the config default applies.
        if(retrieveModeFromCzmxml.length() > 0)
            retrieveMode = ConfigUtil.BinaryDataRetrieveMode.valueOf(retrieveModeFromCzmxml);
        else
            retrieveMode = ConfigUtil.BinaryDataRetrieveMode.valueOf(getConfig().getNIM().getBinaryDataRetrieveMode());
        // These flags tell the finally block what this call owns. retrieveModeCached is true only
        // once this call added the mode; cStoreTaken is true once the response poll was attempted.
        boolean retrieveModeCached = false;
        boolean cStoreTaken = false;
        try {
            
            //check cache
            retrieveModeCached = addRetrieveModeToCache(sopInstanceUID, retrieveMode);
            if(!retrieveModeCached)
                throw new NIMException("error occurred executing retrieve request c-move: could not add retrieve mode to cache within max wait time");
            
        	
            // Returns to the C-MOVE below, whose step checks assume this open succeeded.
            assoc = open(getLocalAE(), remoteAE, executor);
            RetrieveDimseRSPHandler rspHandler = new RetrieveDimseRSPHandler();

        	// Changes the caller's request object in place. The move is always made at instance
        	// level.
        	data.getDicomRequestObject().putString(Tag.QueryRetrieveLevel, VR.CS, "IMAGE");
        	
        	if (logger.isTraceEnabled()) {
                logger.trace("C-Move Request DataSet: " + data.getDicomRequestObject());
            }
        	
        	// The move destination is this AE's own title, so the archive sends the instance back
        	// over a separate association to MyStorageServiceImpl. Priority 0 is passed.
        	assoc.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE, 0, data.getDicomRequestObject(), UID.ImplicitVRLittleEndian, getLocalAE().getAETitle(), rspHandler);
        	
            // Blocks while the move is outstanding. If no response arrived, the handler's
            // cmdObject stays null, which is treated as a timeout below.
            assoc.waitForDimseRSP();
            if (rspHandler.cmdObject == null) {
                throw new NIMException("dimse response timeout occurred executing retrieve request c-move", NIMErrorCodes.STATUS_DIMSE_RESPONSE_TIMEOUT);
            }
            
            // Only the last response is kept. Status 0 passes. A non-pending value above 0, for
            // example a failure or warning code, throws with the whole command attached.
            int status = rspHandler.cmdObject.getInt(Tag.Status);
            
            if (status > 0 && !CommandUtils.isPending(rspHandler.cmdObject)) {
                throw new DicomProcessingException("dicom processing error occurred executing retrieve request c-move", rspHandler.cmdObject);
            }
            
            // Set before polling, so the finally block does not poll a second time. The poll below
            // removes the entry, or throws when there is none.
            cStoreTaken = true;
            return getResponseFromCacheAndMergeMetaDataOfNimDataElements(data, data.getDicomRequestObject().getString(Tag.SOPInstanceUID));
        }catch (NIMException e) {
            // NIMExceptions thrown above keep their own message and code instead of being wrapped
            // again.
            throw e;
        } catch (SocketException e) {
            // A dropped socket and an aborted association are both reported with the DIMSE
            // response timeout code.
            throw new NIMException("dimse response timeout occurred executing retrieve request c-move", e, NIMErrorCodes.STATUS_DIMSE_RESPONSE_TIMEOUT);
        } catch (AAbort e) {
            throw new NIMException("dimse response timeout occurred executing retrieve request c-move", e, NIMErrorCodes.STATUS_DIMSE_RESPONSE_TIMEOUT);
        } catch (NoPresentationContextException e) {
            // Thrown when no accepted presentation context exists for the MOVE.
            throw new NIMException("error occurred executing retrieve request c-move", e, NIMErrorCodes.STATUS_NO_PRESENTATION_CONTEXT);
        } catch (Exception e) {
            throw new NIMException("error occurred executing retrieve request c-move", e);
        } finally {
            if (assoc != null) {
                // Closed before the caches are cleaned, so no further C-STORE on this association
                // arrives after the cleanup.
                close(assoc, false);
            }
            //clean cache: only what this retrieve put there, and a c-store that its failed move left for no one
            if (retrieveModeCached) {
                binaryDataRetrieveModeCache.removeMode(sopInstanceUID);
                // Without this, an instance the archive stored before a failed move would wait in
                // cStoreCache. A later retrieve of the same UID would then poll that old entry.
                if (!cStoreTaken) {
                    cStoreCache.pollData(sopInstanceUID);
                }
            }
        }
    }

    /**
     * Tries to add the mode, sleeping 20 ms after each refusal until maxWaitTime ms have passed.
     * Example: with maxWaitTime 100 it makes five attempts, at 0, 20, 40, 60 and 80 ms. With 0 it
     * still makes one attempt and sleeps once before giving up. Returns false on timeout or
     * interrupt.
     */
    private boolean addRetrieveModeToCache(String sopInstanceUID, ConfigUtil.BinaryDataRetrieveMode retrieveMode) {
        int interval = 20;
        int waitTime = 0;
        do {
            if(binaryDataRetrieveModeCache.addMode(sopInstanceUID, retrieveMode)) {
                return true;
            }
            else {
                try {
                    if(logger.isDebugEnabled()) logger.debug("Wait on BinaryDataRetrieveModeCache to add mode " + retrieveMode + " for SOPInstanceUID=" + sopInstanceUID);
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // stop waiting, the caller sees the interruption
                    Thread.currentThread().interrupt();
                    // Restoring the interrupt flag lets code up the stack see it. The false result
                    // makes cmove throw.
                    return false;
                }
                waitTime += interval;
            }
        } while(waitTime < maxWaitTime);
        
        //error
        return false;
    }

    /**
     * Takes the oldest cached C-STORE for the UID and throws when none is there. It returns that
     * response alone and merges the metadata the reading plugins left on the received element into
     * the caller's data.
     */
    private Dcm4CheResponse[] getResponseFromCacheAndMergeMetaDataOfNimDataElements(NIMDataElement data, String sopInstanceUID) throws NIMException {
        
        // get from cache only after the c-move is finished
        Dcm4CheResponseWithNimDataElement dcm4cheResponseWithNimDataElement = cStoreCache.pollData(sopInstanceUID);
        if (dcm4cheResponseWithNimDataElement == null) {
            throw new NIMException("retrieve dicom instance "+sopInstanceUID+" failed, no c-store received from archive.");
        }
        Dcm4CheResponse[] result = new Dcm4CheResponse[]{dcm4cheResponseWithNimDataElement.response};
        
        @SuppressWarnings("unchecked")
        HashMap<String, BinaryRefsResolver> binaryRefsResolvers = (HashMap<String, BinaryRefsResolver>)dcm4cheResponseWithNimDataElement.nimDataElement.getMetaData().get(NIMDataElement.MetaDataKey.BINARY_REFS_RESOLVERS);
        if (binaryRefsResolvers != null) {
            HashMap<String, BinaryRefsResolver> destinationBinaryRefsResolvers = NimDataElementHelper.getOrCreateBinaryRefsResolverMapFromNIMDataElementMetaData(data);
            // Entries from the received element overwrite same-named keys already in the caller's
            // resolver map. Other keys are kept.
            for (String key: binaryRefsResolvers.keySet()) {
                destinationBinaryRefsResolvers.put(key, binaryRefsResolvers.get(key));
            }
        }
        // The subdirectory is copied only when present, so an existing value in data is not
        // cleared.
        if (dcm4cheResponseWithNimDataElement.nimDataElement.getMetaData().get(NIMDataElement.MetaDataKey.BINARY_DATA_SUBDIRECTORY) != null) {
            String subdirectory = (String) dcm4cheResponseWithNimDataElement.nimDataElement.getMetaData().get(NIMDataElement.MetaDataKey.BINARY_DATA_SUBDIRECTORY);
            data.getMetaData().put(NIMDataElement.MetaDataKey.BINARY_DATA_SUBDIRECTORY, subdirectory);
        }
        return result;
    }

    /**
     * Plugins are registered in list order with the shared manager. Every later C-STORE gets the
     * full set from getAllRetrieveInputStreamPlugins.
     */
    public void setRetrieveInputStreamPlugins(List<RetrieveInputStreamPlugin> plugins) {
        for (RetrieveInputStreamPlugin retrieveInputStreamPlugin : plugins) {
            pluginManager.addRetrieveInputStreamPlugin(retrieveInputStreamPlugin);
        }
    }
    
    @Override
    public void addDcm4CheStorageHandlerListener(Dcm4CheStorageHandlerListener listener) {
        this.dcm4CheStorageHandlerListeners.add(listener);
    }
    
    @Override
    public void removeDcm4CheStorageHandlerListener(Dcm4CheStorageHandlerListener listener) {
    	this.dcm4CheStorageHandlerListeners.remove(listener);
    }
    
    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }
    
    @Override
    public NetworkApplicationEntity getLocalAE() {
        return localAE;
    }

    @Override
    public void setLocalAE(NetworkApplicationEntity localAE) {
        this.localAE = localAE;
    }

    /**
     * The first entry lets this AE send the study-root MOVE in implicit VR little endian. The
     * remaining entries let it accept the returning C-STOREs as SCP.
     */
    @Override
    public List<TransferCapability> getTransferCapabilities() {

        ArrayList<TransferCapability> tc = new ArrayList<TransferCapability>();
        tc.add(new TransferCapability(UID.StudyRootQueryRetrieveInformationModelMOVE, 
                  new String[] { UID.ImplicitVRLittleEndian }, 
                  TransferCapability.SCU));
        
        // configure supported SOP classes and SCP
        if(getConfig().getNIM().getRetrieveTransferCapabilities() != null) {
            // Each configured capability becomes an SCP entry, with its transfer syntaxes copied
            // into an array in configured order.
            for (Config.NIM.RetrieveTransferCapabilities.RetrieveTransferCapability rtc : getConfig().getNIM().getRetrieveTransferCapabilities().getRetrieveTransferCapability()) {
                String[] tsArray = new String[rtc.getTransferSyntaxes().getTransferSyntax().size()];
                for(int i = 0; i < rtc.getTransferSyntaxes().getTransferSyntax().size(); i++)
                    tsArray[i] = rtc.getTransferSyntaxes().getTransferSyntax().get(i);
                tc.add(new TransferCapability(rtc.getSopClassUid(), tsArray, TransferCapability.SCP));
            }
        }
        else {
            // These built-in entries apply only when the config has no
            // RetrieveTransferCapabilities. A configured list replaces all of them rather than
            // adding to them.
            tc.add(new TransferCapability(UID.EncapsulatedPDFStorage, 
                    new String[] { UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.77.1.5.1", 
                    new String[] { "1.2.840.10008.1.2.4.90",
                                   "1.2.840.10008.1.2.4.91",
                                   "1.2.840.10008.1.2.4.50",
                                   "1.2.840.10008.1.2.4.70",
                                   "1.2.840.10008.1.2.4.100",
                                   "1.2.840.10008.1.2.4.101",
                                   UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.77.1.5.4", 
                    new String[] { "1.2.840.10008.1.2.4.90",
                                   "1.2.840.10008.1.2.4.91",
                                   "1.2.840.10008.1.2.4.50",
                                   "1.2.840.10008.1.2.4.70",
                                   UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
            tc.add(new TransferCapability(UID.RawDataStorage, 
                    new String[] { UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
            tc.add(new TransferCapability(UID.MultiFrameTrueColorSecondaryCaptureImageStorage, 
                    new String[] { "1.2.840.10008.1.2.5",
                                   "1.2.840.10008.1.2.4.50",
                                   UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.77.1.4", 
                    new String[] { "1.2.840.10008.1.2.4.50",
                                   "1.2.840.10008.1.2.4.70",
                                   "1.2.840.10008.1.2.4.100",
                                   "1.2.840.10008.1.2.4.101",
                                   UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.77.1.5.3", 
                    new String[] { UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.80.1", 
                    new String[] { UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.78.8", 
                    new String[] { UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
            tc.add(new TransferCapability("1.2.840.10008.5.1.4.1.1.78.7", 
                    new String[] { UID.ExplicitVRLittleEndian,
                                   UID.ImplicitVRLittleEndian }, 
                    TransferCapability.SCP));
        }
        return tc;
    }
    
    /**
     * Keeps the most recent C-MOVE response so cmove can inspect it after waitForDimseRSP returns.
     * cmdObject is written on the association thread.
     */
    private class RetrieveDimseRSPHandler extends DimseRSPHandler {
        public DicomObject cmdObject;
        
        @Override
        public void onDimseRSP(Association as, DicomObject cmd, DicomObject dcmData) {
            if (logger.isDebugEnabled()) {
                int completed = 0;
                int warning = 0;
                int failed = 0;
                
                // Pending responses are logged with all counts at zero. Only the final response's
                // suboperation counts are read.
                if(!CommandUtils.isPending(cmd)) {
                    completed += cmd.getInt(Tag.NumberOfCompletedSuboperations);
                    warning += cmd.getInt(Tag.NumberOfWarningSuboperations);
                    failed += cmd.getInt(Tag.NumberOfFailedSuboperations);
                }
                
                logger.debug("C-Move Response received, number of suboperations completed: "+completed+", warning: "+warning+", failed: "+failed);
            }
            
            cmdObject = cmd;
        }
    }

    /**
     * Handles each C-STORE on the association thread. It reads the dataset, records its transfer
     * syntax, and passes it with the collected metadata to every listener. rsp is not changed
     * here.
     */
    public class MyStorageServiceImpl extends StorageService {

        protected MyStorageServiceImpl() {
            super(SUPPORTED_SOP_CLASSES);
        }
        
        @Override
        protected void onCStoreRQ(Association as, int pcid, DicomObject rq,
                PDVInputStream dataStream, String tsuid, DicomObject rsp)
                throws IOException{

            Dcm4CheResponse resp = new Dcm4CheResponse();
            resp.setAs(as);
            
            if(logger.isDebugEnabled()){
            	
            	try{
                	// read the accepted presentation contexts of the association via reflection
                	Field f = as.getClass().getDeclaredField("acceptedPCs");
                	f.setAccessible(true);
                	
                	HashMap<?, ?> acceptedPresentationContexts = (HashMap<?, ?>) (f.get(as));
                	logger.debug("onCStoreRQ received: calling AE: " + as.getCallingAET() + ", called AE: " + as.getCalledAET() + ", PresentationContexts:  " + acceptedPresentationContexts.toString());
            		logger.debug("onCStoreRQ pcid: " + pcid);
            		logger.debug("onCStoreRQ transfer syntax: " + tsuid);
                	logger.debug("onCStoreRQ request dicom object: " + rq.toString());
            	} catch (Exception nse){
            		logger.debug("error reading PresentationContexts in association", nse);
            	}
            	
            }
            
            BufferedInputStream bufferedDataStream = new BufferedInputStream(dataStream);
            // Buffering wraps the raw PDV stream before parsing.
            PluginEnabledDicomInputStream input = new PluginEnabledDicomInputStream(bufferedDataStream);
            
            try {
                NIMDataElement metaDataContainer = new NIMDataElement();
                
                // Empty container that the reading plugins fill during readDicomObject.
                // getResponseFromCacheAndMergeMetaDataOfNimDataElements later reads its binary-ref
                // resolvers and subdirectory.
                input.setNimDataElement(metaDataContainer);
                input.setRetrieveInputStreamPlugins(pluginManager.getAllRetrieveInputStreamPlugins());
                
                if(logger.isDebugEnabled()) logger.debug("reading dicom object...");
                
                DicomObject data = input.readDicomObject();
                
                if(logger.isDebugEnabled()) logger.debug("reading dicom object finished");
                
                // Stores the negotiated transfer syntax in the dataset, so users of the response
                // know how it was encoded.
                data.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
                resp.setData(data);
                
                if (logger.isTraceEnabled()) {
                    logger.trace("C-Move Response DataSet: " + data.toString());
                }
                
                Dcm4CheResponseWithNimDataElement result = new Dcm4CheResponseWithNimDataElement();
                result.response = resp;
                result.nimDataElement = metaDataContainer;
                
                // Listeners run synchronously before the stream is closed. An exception from one
                // skips the rest and propagates after close.
                for(Dcm4CheStorageHandlerListener listener: dcm4CheStorageHandlerListeners)
                	listener.cstoreReceived(result);
                
            } finally {
                // A failing close is only logged, so it does not hide an exception from reading or
                // from a listener.
                try {
                    input.close();
                } catch (IOException e) {
                	logger.warn("Close input stream failed with message: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Files each received instance under the SOP Instance UID in its own dataset. cmove finds it
     * only when that UID matches the one in its request.
     */
    private class Dcm4CheStorageHandlerListenerImpl implements
    		Dcm4CheRetrieveHandler.Dcm4CheStorageHandlerListener {

		@Override
		public void cstoreReceived(Dcm4CheResponseWithNimDataElement cStoreReceived) {
            String sopInstanceUID = cStoreReceived.response.getData().getString(Tag.SOPInstanceUID);
            cStoreCache.addData(sopInstanceUID, cStoreReceived);
		}
    	
    }
    
    /**
     * Multimap from SOP Instance UID to received C-STOREs in arrival order. Both methods are
     * synchronized on the cache, so adds from storage threads and polls from cmove callers do not
     * interleave.
     */
    public class Dcm4CheResponseWithNimDataElementCache {
        
        private final Map<String, Deque<Dcm4CheResponseWithNimDataElement>> cache = new HashMap<String, Deque<Dcm4CheResponseWithNimDataElement>>();
        private Log logger = LogFactory.getLog(getClass());
        
        /**
         * A second C-STORE with the same UID is appended behind the first, not replacing it.
         */
        public synchronized void addData(String sopInstanceUID, Dcm4CheResponseWithNimDataElement data) {
            Deque<Dcm4CheResponseWithNimDataElement> deque = cache.get(sopInstanceUID);
            
            if(deque == null) {
                deque = new LinkedList<Dcm4CheResponseWithNimDataElement>();
                cache.put(sopInstanceUID, deque);
            }
            
            deque.add(data);
            
            if(logger.isDebugEnabled()) {
                logger.debug("Retrieved data added to cache with SOPInstanceUID=" + sopInstanceUID + ", count=" + deque.size());
            }
        }
        
        @Nullable
        public synchronized Dcm4CheResponseWithNimDataElement pollData(String sopInstanceUID) {
            Dcm4CheResponseWithNimDataElement data = null;
            
            if(logger.isDebugEnabled()) {
                logger.debug("Polling retrieved data from cache with SOPInstanceUID=" + sopInstanceUID);
            }
            
            Deque<Dcm4CheResponseWithNimDataElement> deque = cache.get(sopInstanceUID);
            
            if(deque != null) {
                data = deque.poll();
                if(logger.isDebugEnabled() && data != null) {
                    logger.debug("Retrieved data removed from cache with SOPInstanceUID=" + sopInstanceUID + ", count=" + deque.size());
                }
                if(deque.isEmpty()) {
                    cache.remove(sopInstanceUID);
                    if(logger.isDebugEnabled()) {
                        logger.debug("Removed empty deque from cache for SOPInstanceUID=" + sopInstanceUID);
                    }
                }
            }
            
            return data;
        }
    }

	
}
