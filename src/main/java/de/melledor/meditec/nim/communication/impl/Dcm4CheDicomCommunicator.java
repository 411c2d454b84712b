/*
 * Connects NIM data elements to DICOM network services through the dcm4che2 toolkit. It builds one
 * local application entity that listens for associations, plus six remote entities for storage,
 * storage commitment, worklist, query, retrieve and procedure-step management, then routes each
 * request to an injected handler. Connection values come from a Config object if one is set,
 * otherwise from the setters. init must run after those values and all seven handlers are set,
 * because it copies them into dcm4che objects and stops on the first null. send then reads the
 * element's command, calls the matching handler, writes the responses back into the same element,
 * and shutdown unbinds every connection.
 */
package de.melledor.meditec.nim.communication.impl;

import de.melledor.meditec.nim.communication.NIMCommunicator;
import de.melledor.meditec.nim.communication.impl.mpps.Dcm4CheMPPSHandler;
import de.melledor.meditec.nim.communication.impl.mwl.Dcm4CheMWLHandler;
import de.melledor.meditec.nim.communication.impl.query.Dcm4CheQueryHandler;
import de.melledor.meditec.nim.communication.impl.retrieve.Dcm4CheRetrieveHandler;
import de.melledor.meditec.nim.communication.impl.storage.Dcm4CheStorageHandler;
import de.melledor.meditec.nim.communication.impl.storagecommitment.Dcm4CheStorageCommitmentHandler;
import de.melledor.meditec.nim.communication.impl.verification.Dcm4CheVerificationHandler;
import de.melledor.meditec.nim.config.generated.Config;
import de.melledor.meditec.nim.czmxml.CzmXmlHelper;
import de.melledor.meditec.nim.czmxml.ElementNames;
import de.melledor.meditec.nim.data.NIMDataElement;
import de.melledor.meditec.nim.exception.NIMException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.service.VerificationService;
import org.springframework.util.Assert;

public class Dcm4CheDicomCommunicator implements NIMCommunicator {
    /**
     * These six strings are used only as descriptions on the remote entities built in
     * initConfiguration; send chooses its branch from the element's command, not from these
     * labels.
     */
    private static final String STORAGE = "Storage";
    private static final String RETRIEVE = "Retrieve";
    private static final String QUERY = "Query";
    private static final String MWL = "MWL";
    private static final String STORAGE_COMMITMENT = "StorageCommitment";
    private static final String PPS_MANAGER = "PPS-Manager";
    /**
     * The well-known DICOM port. It is the starting value of the local port and of every remote
     * port, and survives only if neither a Config nor a setter replaces it.
     */
    private static final int DEFAULT_PORT = 104;
    /**
     * Starting value for both the association idle timeout and the DIMSE response timeout, in
     * milliseconds: 60000 ms = 60 s.
     */
    private static final int DEFAULT_DICOM_COMMUNICATION_TIMEOUT = 60000;
    /**
     * Starting value for the connect, request, accept and release timeouts of every connection:
     * 5000 ms = 5 s.
     */
    private static final int DEFAULT_NETWORK_TIMEOUT = 5000;
    /**
     * By default the extended negotiation info supplied by the handlers' transfer capabilities is
     * kept.
     */
    private static final boolean DEFAULT_DISABLE_EXTENDED_NEGOTIATION = false;

    private Log logger = LogFactory.getLog(getClass());
    /**
     * Supplies the threads that serve the local connection once initNetworkConnection binds it;
     * the string is the name given to those threads.
     */
    private Executor executor = new NewThreadExecutor("CZM_NIM_Dcm4CheDicomCommunicator");
    /**
     * When null, init builds everything from the field values given through the setters instead of
     * from configuration.
     */
    private Config config;

    // important local attributes
    private Device localDevice;
    /**
     * Offers the merged transfer capabilities and answers verification itself. It is passed to the
     * storage, verification, query, worklist and procedure-step handlers in send, and stored in
     * the storage commitment and retrieve handlers during init.
     */
    private NetworkApplicationEntity localAE;
    /**
     * Created in initConfiguration; shutdown uses its null check to tell whether init has run.
     */
    private NetworkConnection localNetworkConnection;

    /**
     * contains all connection entities to the remote AE
     */
    private NetworkApplicationEntityContainer applicationEntityContainer;

    /**
     * The remote connections are kept only so shutdown can unbind them. The remote entities in
     * applicationEntityContainer hold these same connection objects.
     */
    private NetworkConnection remoteStorageConn;
    private NetworkConnection remoteStorageCommitmentConn;
    private NetworkConnection remoteMWLConn;
    private NetworkConnection remoteQueryConn;
    private NetworkConnection remoteRetrieveConn;
    private NetworkConnection remotePPSManagerConn;

    // will be set in init-method by current data from configuration
    private String localAETitle;
    /**
     * Each host, port and title below is read only while init runs. Changing one afterwards does
     * not reach the connections and entities already built.
     */
    private int localPort = DEFAULT_PORT;
    private String localHost;
    private String remoteStorageConnectionHost;
    private int remoteStorageConnectionPort = DEFAULT_PORT;
    private String remoteStorageAETitle;
    private String remoteStorageCommitmentConnectionHost;
    private int remoteStorageCommitmentConnectionPort = DEFAULT_PORT;
    private String remoteStorageCommitmentAETitle;
    private String remoteMWLConnectionHost;
    private int remoteMWLConnectionPort = DEFAULT_PORT;
    private String remoteMWLAETitle;
    private String remoteQueryConnectionHost;
    private int remoteQueryConnectionPort = DEFAULT_PORT;
    private String remoteQueryAETitle;
    private String remoteRetrieveConnectionHost;
    private int remoteRetrieveConnectionPort = DEFAULT_PORT;
    private String remoteRetrieveAETitle;
    private String remotePPSManagerConnectionHost;
    private int remotePPSManagerConnectionPort = DEFAULT_PORT;
    private String remotePPSManagerAETitle;
    /**
     * All three timeouts are in milliseconds and are copied into localAE and the connections
     * during initConfiguration.
     */
    private int maxAssociationIdleTime = DEFAULT_DICOM_COMMUNICATION_TIMEOUT;
    private int dimseRspTimeout = DEFAULT_DICOM_COMMUNICATION_TIMEOUT;
    private int networkTimeout = DEFAULT_NETWORK_TIMEOUT;
    private boolean disableExtendedNegotiation = DEFAULT_DISABLE_EXTENDED_NEGOTIATION;

    //dcm4che specific
    private Dcm4CheStorageHandler storageHandler;
    private Dcm4CheVerificationHandler verificationHandler;
    private Dcm4CheStorageCommitmentHandler storageCommitmentHandler;
    private Dcm4CheQueryHandler queryHandler;
    private Dcm4CheRetrieveHandler retrieveHandler;
    private Dcm4CheMWLHandler worklistHandler;
    private Dcm4CheMPPSHandler mppsHandler;

    /**
     * The three steps must run in this order. initConfiguration creates localNetworkConnection and
     * localAE, initNetworkConnection binds that connection, and initDcm4CheHandler fills localAE
     * with transfer capabilities; running a later step first would hit null fields. A null title
     * or host raises IllegalArgumentException before anything is bound. IOException is declared
     * because of the bind step.
     */
    public void init() throws IOException {
        initConfiguration();
        initNetworkConnection();
        initDcm4CheHandler();
    }

    /**
     * Overwrites every connection field with the Config values, including values already given
     * through setters, so when Config is present the setters for these values have no effect on
     * init.
     */
    private void initLocalAttributesWithConfigContent() {
        this.localAETitle = this.config.getDICOM().getNIM().getAE();
        this.localPort = this.config.getDICOM().getNIM().getPort();
        // Surrounding spaces are removed from the configured local IP, while a missing IP stays
        // null and so keeps the all-interfaces binding described in initConfiguration.
        this.localHost = (this.config.getDICOM().getNIM().getIP() != null ? this.config.getDICOM().getNIM().getIP()
                .trim() : null);
        this.remoteStorageConnectionHost = this.config.getDICOM().getStorage().getIP();
        this.remoteStorageConnectionPort = this.config.getDICOM().getStorage().getPort();
        this.remoteStorageAETitle = this.config.getDICOM().getStorage().getAE();
        this.remoteStorageCommitmentConnectionHost = this.config.getDICOM().getStorageCommitment().getIP();
        this.remoteStorageCommitmentConnectionPort = this.config.getDICOM().getStorageCommitment().getPort();
        this.remoteStorageCommitmentAETitle = this.config.getDICOM().getStorageCommitment().getAE();
        this.remoteMWLConnectionHost = this.config.getDICOM().getMWL().getIP();
        this.remoteMWLConnectionPort = this.config.getDICOM().getMWL().getPort();
        this.remoteMWLAETitle = this.config.getDICOM().getMWL().getAE();
        this.remoteQueryConnectionHost = this.config.getDICOM().getQuery().getIP();
        this.remoteQueryConnectionPort = this.config.getDICOM().getQuery().getPort();
        this.remoteQueryAETitle = this.config.getDICOM().getQuery().getAE();
        this.setRemoteRetrieveConnectionHost(this.config.getDICOM().getRetrieve().getIP());
        this.setRemoteRetrieveConnectionPort(this.config.getDICOM().getRetrieve().getPort());
        this.setRemoteRetrieveAETitle(this.config.getDICOM().getRetrieve().getAE());
        this.setRemotePPSManagerConnectionHost(this.config.getDICOM().getPPSManager().getIP());
        this.setRemotePPSManagerConnectionPort(this.config.getDICOM().getPPSManager().getPort());
        this.setRemotePPSManagerAETitle(this.config.getDICOM().getPPSManager().getAE());
        this.maxAssociationIdleTime = this.config.getNIM().getMaxAssociationIdleTime();
        this.dimseRspTimeout = this.config.getNIM().getDimseRspTimeout();
        this.setNetworkTimeout(this.config.getNIM().getNetworkTimeout());
        // A flag that is absent from the configuration counts as false, because
        // Boolean.TRUE.equals returns false for null.
        this.setDisableExtendedNegotiation(Boolean.TRUE.equals(this.config.getNIM().isDisableExtendedNegotiation()));
    }

    /**
     * Builds the dcm4che object graph: first the local connection, entity and device, then for
     * each remote service a connection with its host, port and shared network timeouts, wrapped in
     * an entity and stored in applicationEntityContainer. Each required string is checked with
     * Assert.notNull just before use, so the first missing one aborts with a message naming its
     * attribute. Ports are plain ints and are never checked.
     */
    private void initConfiguration() {

        if (this.config != null) {
            logger.info("config attribute was set: using config content to initialize local settings");
            initLocalAttributesWithConfigContent();
        } else {
            logger.info("config attribute was not set: using local settings");
        }

        // A new container is created on each call, so send uses the remote entities from the most
        // recent init.
        this.applicationEntityContainer = new NetworkApplicationEntityContainer();

        localNetworkConnection = new NetworkConnection();
        localNetworkConnection.setPort(localPort);

        //if localHost is not set, then use all local interfaces as binding address
        localNetworkConnection.setHostname(localHost);
        if (logger.isDebugEnabled()) {
            logger.debug("local AE set to host/ip: " + localHost);
        }
        // The connect, request, accept and release timeouts of the local connection and of each
        // remote connection all take the same networkTimeout value. For example, the default 5000
        // gives 5 s for each phase.
        localNetworkConnection.setConnectTimeout(getNetworkTimeout());
        localNetworkConnection.setRequestTimeout(getNetworkTimeout());
        localNetworkConnection.setAcceptTimeout(getNetworkTimeout());
        localNetworkConnection.setReleaseTimeout(getNetworkTimeout());

        localAE = new NetworkApplicationEntity();

        localAE.setNetworkConnection(new NetworkConnection[]{localNetworkConnection});
        // The title is checked here because setAETitle and the device name both depend on it.
        Assert.notNull(localAETitle, "configuration attribute 'localAETitle' may not be null");
        // Registers the dcm4che verification service, so the local entity can answer C-ECHO
        // requests from remote peers; the matching SCP transfer capability is added in
        // initDcm4CheHandler.
        localAE.register(new VerificationService());

        localAE.setAETitle(localAETitle);
        localAE.setInstalled(true);
        // Marks localAE as accepting associations, so peers can open associations to NIM on the
        // bound local connection.
        localAE.setAssociationAcceptor(true);
        // dcm4che applies these limits to associations of this entity. With the defaults, an
        // association idle for 60 s or a response that takes longer than 60 s hits its timeout.
        localAE.setIdleTimeout(maxAssociationIdleTime);
        localAE.setDimseRspTimeout(dimseRspTimeout);

        // The device name is built from the title, so a local title NIM gives the device name
        // Device_NIM.
        localDevice = new Device("Device_" + localAETitle);
        localDevice.setNetworkApplicationEntity(localAE);
        localDevice.setNetworkConnection(localNetworkConnection);

        // Every remote service below follows the same pattern: a connection with host, port and
        // timeouts, then an entity with title, flags, connection and description, stored in the
        // container.
        remoteMWLConn = new NetworkConnection();
        Assert.notNull(remoteMWLConnectionHost, "configuration attribute 'remoteMWLConnectionHost' may not be null");
        remoteMWLConn.setHostname(remoteMWLConnectionHost);
        remoteMWLConn.setPort(remoteMWLConnectionPort);
        remoteMWLConn.setConnectTimeout(getNetworkTimeout());
        remoteMWLConn.setRequestTimeout(getNetworkTimeout());
        remoteMWLConn.setAcceptTimeout(getNetworkTimeout());
        remoteMWLConn.setReleaseTimeout(getNetworkTimeout());

        NetworkApplicationEntity remoteMWLAE = new NetworkApplicationEntity();
        Assert.notNull(remoteMWLAETitle, "configuration attribute 'remoteMWLAETitle' may not be null");
        remoteMWLAE.setAETitle(remoteMWLAETitle);
        remoteMWLAE.setInstalled(true);
        // The installed and acceptor flags describe the remote entity to dcm4che as a peer that
        // accepts the associations NIM opens.
        remoteMWLAE.setAssociationAcceptor(true);
        remoteMWLAE.setNetworkConnection(remoteMWLConn);
        remoteMWLAE.setDescription(MWL);

        applicationEntityContainer.setRemoteMWLAE(remoteMWLAE);

        remoteStorageCommitmentConn = new NetworkConnection();
        Assert.notNull(remoteStorageCommitmentConnectionHost,
                "configuration attribute 'remoteStorageCommitmentConnectionHost' may not be null");
        remoteStorageCommitmentConn.setHostname(remoteStorageCommitmentConnectionHost);
        remoteStorageCommitmentConn.setPort(remoteStorageCommitmentConnectionPort);
        remoteStorageCommitmentConn.setConnectTimeout(getNetworkTimeout());
        remoteStorageCommitmentConn.setRequestTimeout(getNetworkTimeout());
        remoteStorageCommitmentConn.setAcceptTimeout(getNetworkTimeout());
        remoteStorageCommitmentConn.setReleaseTimeout(getNetworkTimeout());

        NetworkApplicationEntity remoteStorageCommitmentAE = new NetworkApplicationEntity();
        Assert.notNull(remoteStorageCommitmentAETitle,
                "configuration attribute 'remoteStorageCommitmentAETitle' may not be null");
        remoteStorageCommitmentAE.setAETitle(remoteStorageCommitmentAETitle);
        remoteStorageCommitmentAE.setInstalled(true);
        remoteStorageCommitmentAE.setAssociationAcceptor(true);
        remoteStorageCommitmentAE.setNetworkConnection(remoteStorageCommitmentConn);
        remoteStorageCommitmentAE.setDescription(STORAGE_COMMITMENT);

        applicationEntityContainer.setRemoteStorageCommitmentAE(remoteStorageCommitmentAE);

        remoteStorageConn = new NetworkConnection();
        Assert.notNull(remoteStorageConnectionHost, "configuration attribute 'remoteStorageConnectionHost' may not be null");
        remoteStorageConn.setHostname(remoteStorageConnectionHost);
        remoteStorageConn.setPort(remoteStorageConnectionPort);
        remoteStorageConn.setConnectTimeout(getNetworkTimeout());
        remoteStorageConn.setRequestTimeout(getNetworkTimeout());
        remoteStorageConn.setAcceptTimeout(getNetworkTimeout());
        remoteStorageConn.setReleaseTimeout(getNetworkTimeout());

        NetworkApplicationEntity remoteStorageAE = new NetworkApplicationEntity();
        Assert.notNull(remoteStorageAETitle, "configuration attribute 'remoteStorageAETitle' may not be null");
        remoteStorageAE.setAETitle(remoteStorageAETitle);
        remoteStorageAE.setInstalled(true);
        remoteStorageAE.setAssociationAcceptor(true);
        remoteStorageAE.setNetworkConnection(remoteStorageConn);
        remoteStorageAE.setDescription(STORAGE);

        applicationEntityContainer.setRemoteStorageAE(remoteStorageAE);

        remoteQueryConn = new NetworkConnection();
        // The query service is stored as the find entity, and its assertion messages use the Find
        // names that match the setRemoteFind accessors, which write the query fields.
        Assert.notNull(remoteQueryConnectionHost, "configuration attribute 'remoteFindConnectionHost' may not be null");
        remoteQueryConn.setHostname(remoteQueryConnectionHost);
        remoteQueryConn.setPort(remoteQueryConnectionPort);
        remoteQueryConn.setConnectTimeout(getNetworkTimeout());
        remoteQueryConn.setRequestTimeout(getNetworkTimeout());
        remoteQueryConn.setAcceptTimeout(getNetworkTimeout());
        remoteQueryConn.setReleaseTimeout(getNetworkTimeout());

        NetworkApplicationEntity remoteFindAE = new NetworkApplicationEntity();
        Assert.notNull(remoteQueryAETitle, "configuration attribute 'remoteFindAETitle' may not be null");
        remoteFindAE.setAETitle(remoteQueryAETitle);
        remoteFindAE.setInstalled(true);
        remoteFindAE.setAssociationAcceptor(true);
        remoteFindAE.setNetworkConnection(remoteQueryConn);
        remoteFindAE.setDescription(QUERY);

        applicationEntityContainer.setRemoteFindAE(remoteFindAE);

        // The retrieve and procedure-step connections are created and read through their
        // accessors, which store and return the same fields that the blocks above use directly.
        setRemoteRetrieveConn(new NetworkConnection());
        Assert.notNull(getRemoteRetrieveConnectionHost(), "configuration attribute 'remoteRetrieveConnectionHost' may not be null");
        getRemoteRetrieveConn().setHostname(getRemoteRetrieveConnectionHost());
        getRemoteRetrieveConn().setPort(getRemoteRetrieveConnectionPort());
        getRemoteRetrieveConn().setConnectTimeout(getNetworkTimeout());
        getRemoteRetrieveConn().setRequestTimeout(getNetworkTimeout());
        getRemoteRetrieveConn().setAcceptTimeout(getNetworkTimeout());
        getRemoteRetrieveConn().setReleaseTimeout(getNetworkTimeout());

        NetworkApplicationEntity remoteRetrieveAE = new NetworkApplicationEntity();
        Assert.notNull(getRemoteRetrieveAETitle(), "configuration attribute 'remoteRetrieveAETitle' may not be null");
        remoteRetrieveAE.setAETitle(getRemoteRetrieveAETitle());
        remoteRetrieveAE.setInstalled(true);
        remoteRetrieveAE.setAssociationAcceptor(true);
        remoteRetrieveAE.setNetworkConnection(getRemoteRetrieveConn());
        remoteRetrieveAE.setDescription(RETRIEVE);

        applicationEntityContainer.setRemoteRetrieveAE(remoteRetrieveAE);

        setRemotePPSManagerConn(new NetworkConnection());
        Assert.notNull(getRemotePPSManagerConnectionHost(), "configuration attribute 'remotePPSManagerConnectionHost' may not be null");
        getRemotePPSManagerConn().setHostname(getRemotePPSManagerConnectionHost());
        getRemotePPSManagerConn().setPort(getRemotePPSManagerConnectionPort());
        getRemotePPSManagerConn().setConnectTimeout(getNetworkTimeout());
        getRemotePPSManagerConn().setRequestTimeout(getNetworkTimeout());
        getRemotePPSManagerConn().setAcceptTimeout(getNetworkTimeout());
        getRemotePPSManagerConn().setReleaseTimeout(getNetworkTimeout());

        NetworkApplicationEntity remotePPSManagerAE = new NetworkApplicationEntity();
        Assert.notNull(getRemotePPSManagerAETitle(), "configuration attribute 'remotePPSManagerAETitle' may not be null");
        remotePPSManagerAE.setAETitle(getRemotePPSManagerAETitle());
        remotePPSManagerAE.setInstalled(true);
        remotePPSManagerAE.setAssociationAcceptor(true);
        remotePPSManagerAE.setNetworkConnection(getRemotePPSManagerConn());
        remotePPSManagerAE.setDescription(PPS_MANAGER);

        applicationEntityContainer.setRemotePPSManagerAE(remotePPSManagerAE);
    }

    /**
     * Binds only when dcm4che reports the local connection as listening; otherwise nothing is
     * bound here and no incoming associations are served on it. bind hands the accepting work to
     * executor and throws IOException if the port cannot be opened, for example when it is already
     * taken.
     */
    private void initNetworkConnection() throws IOException {
        if (localNetworkConnection.isListening()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Bind NIM network connection to a TCP port.");
            }
            localNetworkConnection.bind(executor);
            if (logger.isInfoEnabled()) {
                logger.info("NIM is listening on " + localNetworkConnection);
            }
        }
    }

    /**
     * Gives localAE to the two handlers that need it, then builds the capability list localAE
     * offers when accepting associations. The list starts with one Verification SCP entry,
     * followed by each handler's list in a fixed order, and a handler that returns null adds
     * nothing. For example, if each handler offers two capabilities, the final array holds 1 + 7 ×
     * 2 = 15 entries.
     */
    private void initDcm4CheHandler() {
        Assert.notNull(getStorageHandler(), " attribute 'storageHandler' may not be null");
        Assert.notNull(getVerificationHandler(), " attribute 'verificationHandler' may not be null");
        Assert.notNull(getStorageCommitmentHandler(), " attribute 'storageCommitmentHandler' may not be null");
        Assert.notNull(getQueryHandler(), " attribute 'queryHandler' may not be null");
        Assert.notNull(getRetrieveHandler(), " attribute 'retrieveHandler' may not be null");
        Assert.notNull(getWorklistHandler(), " attribute 'worklistHandler' may not be null");
        Assert.notNull(getMppsHandler(), " attribute 'mppsHandler' may not be null");

        // localAE is stored in these two handlers before their init() runs, and send later calls
        // them without passing localAE.
        getStorageCommitmentHandler().setLocalAE(localAE);
        getRetrieveHandler().setLocalAE(localAE);

        getStorageCommitmentHandler().init();
        getRetrieveHandler().init();
        List<TransferCapability> capabilities = new ArrayList<TransferCapability>();

        // Implicit VR Little Endian is the default transfer syntax of the DICOM standard, and it
        // is the only syntax offered for this verification entry.
        String[] transferSyntax = {UID.ImplicitVRLittleEndian};
        capabilities.add(new TransferCapability(
                UID.VerificationSOPClass, transferSyntax, TransferCapability.SCP));

        // Some handlers are read through their fields and some through their getters; both return
        // the objects asserted non-null above.
        List<TransferCapability> storageHandlerCapabilities = storageHandler.getTransferCapabilities();
        if (storageHandlerCapabilities != null) {
            capabilities.addAll(storageHandlerCapabilities);
        }


        List<TransferCapability> verificationHandlerCapabilities = verificationHandler.getTransferCapabilities();
        if (verificationHandlerCapabilities != null) {
            capabilities.addAll(verificationHandlerCapabilities);
        }

        List<TransferCapability> storageCommitmentHandlerCapabilities = getStorageCommitmentHandler().getTransferCapabilities();
        if (storageCommitmentHandlerCapabilities != null) {
            capabilities.addAll(storageCommitmentHandlerCapabilities);
        }

        List<TransferCapability> queryHandlerCapabilities = queryHandler.getTransferCapabilities();
        if (queryHandlerCapabilities != null) {
            capabilities.addAll(queryHandlerCapabilities);
        }

        List<TransferCapability> worklistHandlerCapabilities = worklistHandler.getTransferCapabilities();
        if (worklistHandlerCapabilities != null) {
            capabilities.addAll(worklistHandlerCapabilities);
        }

        List<TransferCapability> retrieveHandlerCapabilities = getRetrieveHandler().getTransferCapabilities();
        if (retrieveHandlerCapabilities != null) {
            capabilities.addAll(retrieveHandlerCapabilities);
        }

        List<TransferCapability> ppsManagerHandlerCapabilities = getMppsHandler().getTransferCapabilities();
        if (ppsManagerHandlerCapabilities != null) {
            capabilities.addAll(ppsManagerHandlerCapabilities);
        }


        // Removes the extended negotiation info from every collected capability, including those
        // that came from handlers, so localAE offers none.
        if (isDisableExtendedNegotiation()) {
            for (TransferCapability capability : capabilities) {
                capability.setExtInfo(null);
            }
        }

        // Replaces the capability set of localAE with the full list. It must come after every
        // handler's list has been added.
        localAE.setTransferCapability(capabilities.toArray(new TransferCapability[capabilities.size()]));
    }

    /**
     * Before init, localNetworkConnection is null and this method does nothing. After
     * initConfiguration it unbinds the local connection and then each remote connection, one after
     * another. An exception thrown by one unbind leaves the connections after it still bound.
     */
    @Override
    public void shutdown() {
        if (logger.isDebugEnabled()) {
            logger.debug("Shutting down NIM.");
        }

        // unbind all network connections
        if (localNetworkConnection != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unbind network connections.");
            }
            localNetworkConnection.unbind();
            remoteStorageConn.unbind();
            remoteStorageCommitmentConn.unbind();
            remoteMWLConn.unbind();
            remoteQueryConn.unbind();
            remoteRetrieveConn.unbind();
            remotePPSManagerConn.unbind();
        }
    }

    /**
     * Must be called after init, because localAE and the container are created there. Each branch
     * turns the handler's responses into DicomResult objects, one for each response (one for each
     * slot in the storage commitment branch), paired with the remote entity that was contacted. It
     * then replaces the element's result objects and returns the same element it received. A
     * command without a branch falls to default, so the element comes back with its result objects
     * untouched.
     */
    @Override
    public NIMDataElement send(NIMDataElement dataElement) throws NIMException {

        Dcm4CheResponse result;

        ElementNames.CzmCommand czmXmlCommand = CzmXmlHelper.getCzmXmlRequestCommand(dataElement);

        if (logger.isInfoEnabled()) {
            logger.info("requested czm-xml command: " + czmXmlCommand);
        }

        switch (czmXmlCommand) {
            case STORAGE:
                result = storageHandler.store(dataElement, localAE, applicationEntityContainer.getRemoteStorageAE());
                NIMDataElement.DicomResult dicomResult = createDicomResult(result, applicationEntityContainer.getRemoteStorageAE());
                dataElement.setDicomResultObjects(new NIMDataElement.DicomResult[]{dicomResult});
                break;
            // All six remote entities are echoed in this fixed order. Response i is paired with
            // entity i, so echo must return its responses in the same order; for example,
            // dcm4CheResponses[1] is matched with the storage entity.
            case VERIFICATION:
                NetworkApplicationEntity[] applicationEntities = new NetworkApplicationEntity[]{
                        applicationEntityContainer.getRemoteMWLAE(),
                        applicationEntityContainer.getRemoteStorageAE(),
                        applicationEntityContainer.getRemoteStorageCommitmentAE(),
                        applicationEntityContainer.getRemoteFindAE(),
                        applicationEntityContainer.getRemoteRetrieveAE(),
                        applicationEntityContainer.getRemotePPSManagerAE()};
                Dcm4CheResponse[] dcm4CheResponses = verificationHandler.echo(dataElement, localAE, applicationEntities);
                NIMDataElement.DicomResult[] dicomResults = new NIMDataElement.DicomResult[dcm4CheResponses.length];

                for (int i = 0; i < dcm4CheResponses.length; i++) {
                    dicomResults[i] = createDicomResult(dcm4CheResponses[i], applicationEntities[i]);
                }
                dataElement.setDicomResultObjects(dicomResults);
                break;
            // A null response slot still yields an empty DicomResult, so the result array keeps
            // one entry for each slot. For example, responses [r0, null] give [result of r0, empty
            // result].
            case STORAGE_COMMITMENT:
                Dcm4CheResponse[] dcm4CheResponsesOfStorageCommitment = getStorageCommitmentHandler().naction(dataElement, applicationEntityContainer.getRemoteStorageCommitmentAE());
                NIMDataElement.DicomResult[] resultsOfStorageCommitment = new NIMDataElement.DicomResult[dcm4CheResponsesOfStorageCommitment.length];
                for (int i = 0; i < dcm4CheResponsesOfStorageCommitment.length; i++) {
                    if (dcm4CheResponsesOfStorageCommitment[i] != null) {
                        resultsOfStorageCommitment[i] = createDicomResult(dcm4CheResponsesOfStorageCommitment[i], applicationEntityContainer.getRemoteStorageCommitmentAE());
                    } else {
                        resultsOfStorageCommitment[i] = new NIMDataElement.DicomResult();
                    }
                }
                dataElement.setDicomResultObjects(resultsOfStorageCommitment);
                break;
            case QUERY:
                // Each response from the find entity becomes one result, in the order the handler
                // returned them.
                Dcm4CheResponse[] dcm4CheResponsesQuery = queryHandler.cfind(dataElement, localAE, applicationEntityContainer.getRemoteFindAE());
                NIMDataElement.DicomResult[] resultsOfQuery = new NIMDataElement.DicomResult[dcm4CheResponsesQuery.length];
                for (int i = 0; i < dcm4CheResponsesQuery.length; i++) {
                    resultsOfQuery[i] = createDicomResult(dcm4CheResponsesQuery[i], applicationEntityContainer.getRemoteFindAE());
                }
                dataElement.setDicomResultObjects(resultsOfQuery);
                break;
            case RETRIEVE:
                // The retrieve handler is not given localAE here because it already received it in
                // initDcm4CheHandler.
                Dcm4CheResponse[] dcm4CheResponsesRetrieve = getRetrieveHandler().cmove(dataElement, applicationEntityContainer.getRemoteRetrieveAE());
                NIMDataElement.DicomResult[] resultsOfRetrieve = new NIMDataElement.DicomResult[dcm4CheResponsesRetrieve.length];
                for (int i = 0; i < dcm4CheResponsesRetrieve.length; i++) {
                    resultsOfRetrieve[i] = createDicomResult(dcm4CheResponsesRetrieve[i], applicationEntityContainer.getRemoteRetrieveAE());
                }
                dataElement.setDicomResultObjects(resultsOfRetrieve);
                break;
            case WORKLIST:
                Dcm4CheResponse[] dcm4CheResponsesOfWorklist = worklistHandler.cfind(dataElement, localAE, applicationEntityContainer.getRemoteMWLAE());
                NIMDataElement.DicomResult[] worklistResults = new NIMDataElement.DicomResult[dcm4CheResponsesOfWorklist.length];
                for (int i = 0; i < dcm4CheResponsesOfWorklist.length; i++) {
                    worklistResults[i] = createDicomResult(dcm4CheResponsesOfWorklist[i], applicationEntityContainer.getRemoteMWLAE());
                }
                dataElement.setDicomResultObjects(worklistResults);
                break;
            // The single procedure-step response is wrapped in a one-element array to fit
            // setDicomResultObjects.
            case MODALITY_PERFORMED_PROCEDURE_STEP:
                Dcm4CheResponse mppsResponse = mppsHandler.send(dataElement, localAE, applicationEntityContainer.getRemotePPSManagerAE());
                NIMDataElement.DicomResult mppsResult = createDicomResult(mppsResponse, applicationEntityContainer.getRemotePPSManagerAE());
                NIMDataElement.DicomResult[] ppsManagerResult = new NIMDataElement.DicomResult[1];
                ppsManagerResult[0] = mppsResult;
                dataElement.setDicomResultObjects(ppsManagerResult);
                break;
            default:
                break;
        }
        return dataElement;
    }

    /**
     * Copies the command, data set, association and exception from the response and records the
     * remote entity. The response must be non-null, and only the storage commitment branch of send
     * checks for null before calling this.
     */
    private static NIMDataElement.DicomResult createDicomResult(Dcm4CheResponse response, NetworkApplicationEntity remoteAE) {
        NIMDataElement.DicomResult dicomResult = new NIMDataElement.DicomResult();
        dicomResult.resultDicomCmd = response.getCmd();
        dicomResult.resultDicomData = response.getData();
        dicomResult.association = response.getAs();
        dicomResult.remoteAE = remoteAE;
        dicomResult.exception = response.exception;
        return dicomResult;
    }


    /**
     * Injection point for the storage handler, which must be set before init or initDcm4CheHandler
     * fails its assertion.
     */
    public Dcm4CheStorageHandler getStorageHandler() {
        return storageHandler;
    }

    public void setStorageHandler(Dcm4CheStorageHandler storageHandler) {
        this.storageHandler = storageHandler;
    }

    public String getLocalAETitle() {
        return this.localAETitle;
    }

    /**
     * The title given here is used only when no Config is set, since
     * initLocalAttributesWithConfigContent replaces it otherwise.
     */
    public void setLocalAETitle(String localAETitle) {
        this.localAETitle = localAETitle;
    }

    public String getLocalHost() {
        return this.localHost;
    }

    /**
     * Unlike the value read from Config, a host given here is not trimmed before it is passed to
     * the local connection.
     */
    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public int getLocalPort() {
        return this.localPort;
    }

    /**
     * Used for the local connection only if no Config is set and only when given before init.
     */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public String getRemoteStorageConnectionHost() {
        return remoteStorageConnectionHost;
    }

    /**
     * Remote storage settings given through these setters take effect only without a Config and
     * only before init builds the storage connection.
     */
    public void setRemoteStorageConnectionHost(String remoteStorageConnectionHost) {
        this.remoteStorageConnectionHost = remoteStorageConnectionHost;
    }

    public int getRemoteStorageConnectionPort() {
        return this.remoteStorageConnectionPort;
    }

    public void setRemoteStorageConnectionPort(int remoteStorageConnectionPort) {
        this.remoteStorageConnectionPort = remoteStorageConnectionPort;
    }

    public String getRemoteStorageCommitmentConnectionHost() {
        return remoteStorageCommitmentConnectionHost;
    }

    public void setRemoteStorageCommitmentConnectionHost(String remoteStorageCommitmentConnectionHost) {
        this.remoteStorageCommitmentConnectionHost = remoteStorageCommitmentConnectionHost;
    }

    public int getRemoteStorageCommitmentConnectionPort() {
        return this.remoteStorageCommitmentConnectionPort;
    }

    public void setRemoteStorageCommitmentConnectionPort(int remoteStorageCommitmentConnectionPort) {
        this.remoteStorageCommitmentConnectionPort = remoteStorageCommitmentConnectionPort;
    }

    public String getRemoteMWLConnectionHost() {
        return remoteMWLConnectionHost;
    }

    public void setRemoteMWLConnectionHost(String remoteMWLConnectionHost) {
        this.remoteMWLConnectionHost = remoteMWLConnectionHost;
    }

    public int getRemoteMWLConnectionPort() {
        return remoteMWLConnectionPort;
    }

    public void setRemoteMWLConnectionPort(int remoteMWLConnectionPort) {
        this.remoteMWLConnectionPort = remoteMWLConnectionPort;
    }

    /**
     * Read only by initConfiguration, so a change after init does not reach localAE.
     */
    public int getMaxAssociationIdleTime() {
        return maxAssociationIdleTime;
    }

    public void setMaxAssociationIdleTime(int maxAssociationIdleTime) {
        this.maxAssociationIdleTime = maxAssociationIdleTime;
    }

    public int getDimseRspTimeout() {
        return dimseRspTimeout;
    }

    /**
     * Same rule as the idle time: the value is copied into localAE once, during init.
     */
    public void setDimseRspTimeout(int dimseRspTimeout) {
        this.dimseRspTimeout = dimseRspTimeout;
    }

    public String getRemoteStorageAETitle() {
        return remoteStorageAETitle;
    }

    public void setRemoteStorageAETitle(String remoteStorageAETitle) {
        this.remoteStorageAETitle = remoteStorageAETitle;
    }

    public String getRemoteStorageCommitmentAETitle() {
        return remoteStorageCommitmentAETitle;
    }

    public void setRemoteStorageCommitmentAETitle(String remoteStorageCommitmentAETitle) {
        this.remoteStorageCommitmentAETitle = remoteStorageCommitmentAETitle;
    }

    public String getRemoteMWLAETitle() {
        return remoteMWLAETitle;
    }

    public void setRemoteMWLAETitle(String remoteMWLAETitle) {
        this.remoteMWLAETitle = remoteMWLAETitle;
    }

    public Dcm4CheVerificationHandler getVerificationHandler() {
        return verificationHandler;
    }

    /**
     * Injection point for the verification handler, whose echo call covers all six remote
     * entities.
     */
    public void setVerificationHandler(Dcm4CheVerificationHandler verificationHandler) {
        this.verificationHandler = verificationHandler;
    }

    /**
     * Holds the six remote entities that send addresses. initConfiguration fills it and send reads
     * it; its getters return null until init has run.
     */
    public static class NetworkApplicationEntityContainer {
        private NetworkApplicationEntity remoteStorageAE;
        private NetworkApplicationEntity remoteStorageCommitmentAE;
        private NetworkApplicationEntity remoteMWLAE;
        private NetworkApplicationEntity remoteFindAE;
        private NetworkApplicationEntity remoteRetrieveAE;
        private NetworkApplicationEntity remotePPSManagerAE;

        public NetworkApplicationEntity getRemoteStorageAE() {
            return remoteStorageAE;
        }

        public void setRemoteStorageAE(NetworkApplicationEntity remoteStorageAE) {
            this.remoteStorageAE = remoteStorageAE;
        }

        public NetworkApplicationEntity getRemoteStorageCommitmentAE() {
            return remoteStorageCommitmentAE;
        }

        public void setRemoteStorageCommitmentAE(NetworkApplicationEntity remoteStorageCommitmentAE) {
            this.remoteStorageCommitmentAE = remoteStorageCommitmentAE;
        }

        public NetworkApplicationEntity getRemoteMWLAE() {
            return remoteMWLAE;
        }

        public void setRemoteMWLAE(NetworkApplicationEntity remoteMWLAE) {
            this.remoteMWLAE = remoteMWLAE;
        }

        /**
         * The find entity is the one built from the query host, port and title.
         */
        public NetworkApplicationEntity getRemoteFindAE() {
            return remoteFindAE;
        }

        public void setRemoteFindAE(NetworkApplicationEntity remoteFindAE) {
            this.remoteFindAE = remoteFindAE;
        }

        public NetworkApplicationEntity getRemoteRetrieveAE() {
            return remoteRetrieveAE;
        }

        public void setRemoteRetrieveAE(NetworkApplicationEntity remoteRetrieveAE) {
            this.remoteRetrieveAE = remoteRetrieveAE;
        }

        public NetworkApplicationEntity getRemotePPSManagerAE() {
            return remotePPSManagerAE;
        }

        public void setRemotePPSManagerAE(NetworkApplicationEntity remotePPSManagerAE) {
            this.remotePPSManagerAE = remotePPSManagerAE;
        }
    }


    /**
     * The Find accessors read and write the query fields; there are no separate find fields.
     */
    public String getRemoteFindConnectionHost() {
        return remoteQueryConnectionHost;
    }

    public void setRemoteFindConnectionHost(String remoteFindConnectionHost) {
        this.remoteQueryConnectionHost = remoteFindConnectionHost;
    }

    public int getRemoteFindConnectionPort() {
        return remoteQueryConnectionPort;
    }

    public void setRemoteFindConnectionPort(int remoteFindConnectionPort) {
        this.remoteQueryConnectionPort = remoteFindConnectionPort;
    }

    public String getRemoteFindAETitle() {
        return remoteQueryAETitle;
    }

    public void setRemoteFindAETitle(String remoteFindAETitle) {
        this.remoteQueryAETitle = remoteFindAETitle;
    }

    /**
     * A Config set before init becomes the only source of connection and timeout values.
     */
    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }


    public Dcm4CheStorageCommitmentHandler getStorageCommitmentHandler() {
        return storageCommitmentHandler;
    }

    public void setStorageCommitmentHandler(Dcm4CheStorageCommitmentHandler storageCommitmentHandler) {
        this.storageCommitmentHandler = storageCommitmentHandler;
    }

    public Dcm4CheQueryHandler getQueryHandler() {
        return queryHandler;
    }

    public void setQueryHandler(Dcm4CheQueryHandler queryHandler) {
        this.queryHandler = queryHandler;
    }

    public Dcm4CheRetrieveHandler getRetrieveHandler() {
        return retrieveHandler;
    }

    public void setRetrieveHandler(Dcm4CheRetrieveHandler retrieveHandler) {
        this.retrieveHandler = retrieveHandler;
    }

    /**
     * Null until initConfiguration creates the connection; shutdown unbinds it.
     */
    public NetworkConnection getRemoteRetrieveConn() {
        return remoteRetrieveConn;
    }

    public void setRemoteRetrieveConn(NetworkConnection remoteRetrieveConn) {
        this.remoteRetrieveConn = remoteRetrieveConn;
    }

    public String getRemoteRetrieveConnectionHost() {
        return remoteRetrieveConnectionHost;
    }

    public void setRemoteRetrieveConnectionHost(String remoteRetrieveConnectionHost) {
        this.remoteRetrieveConnectionHost = remoteRetrieveConnectionHost;
    }

    public int getRemoteRetrieveConnectionPort() {
        return remoteRetrieveConnectionPort;
    }

    public void setRemoteRetrieveConnectionPort(int remoteRetrieveConnectionPort) {
        this.remoteRetrieveConnectionPort = remoteRetrieveConnectionPort;
    }

    public String getRemoteRetrieveAETitle() {
        return remoteRetrieveAETitle;
    }

    public void setRemoteRetrieveAETitle(String remoteRetrieveAETitle) {
        this.remoteRetrieveAETitle = remoteRetrieveAETitle;
    }

    public Dcm4CheMWLHandler getWorklistHandler() {
        return worklistHandler;
    }

    public void setWorklistHandler(Dcm4CheMWLHandler worklistHandler) {
        this.worklistHandler = worklistHandler;
    }

    /**
     * At init this value is applied to all four timeouts of every connection.
     */
    public int getNetworkTimeout() {
        return networkTimeout;
    }

    public void setNetworkTimeout(int networkTimeout) {
        this.networkTimeout = networkTimeout;
    }

    public NetworkConnection getRemotePPSManagerConn() {
        return remotePPSManagerConn;
    }

    public void setRemotePPSManagerConn(NetworkConnection remotePPSManagerConn) {
        this.remotePPSManagerConn = remotePPSManagerConn;
    }

    public String getRemotePPSManagerConnectionHost() {
        return remotePPSManagerConnectionHost;
    }

    public void setRemotePPSManagerConnectionHost(String remotePPSManagerConnectionHost) {
        this.remotePPSManagerConnectionHost = remotePPSManagerConnectionHost;
    }

    public int getRemotePPSManagerConnectionPort() {
        return remotePPSManagerConnectionPort;
    }

    public void setRemotePPSManagerConnectionPort(int remotePPSManagerConnectionPort) {
        this.remotePPSManagerConnectionPort = remotePPSManagerConnectionPort;
    }

    public String getRemotePPSManagerAETitle() {
        return remotePPSManagerAETitle;
    }

    public void setRemotePPSManagerAETitle(String remotePPSManagerAETitle) {
        this.remotePPSManagerAETitle = remotePPSManagerAETitle;
    }

    public Dcm4CheMPPSHandler getMppsHandler() {
        return mppsHandler;
    }

    public void setMppsHandler(Dcm4CheMPPSHandler mppsHandler) {
        this.mppsHandler = mppsHandler;
    }

    /**
     * When true, initDcm4CheHandler clears the extended negotiation info on every capability
     * localAE offers.
     */
    public boolean isDisableExtendedNegotiation() {
        return disableExtendedNegotiation;
    }

    public void setDisableExtendedNegotiation(boolean disableExtendedNegotiation) {
        this.disableExtendedNegotiation = disableExtendedNegotiation;
    }
}
