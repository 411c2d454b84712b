/*
 * Serves a file-based request/response handshake in a hotfolder, with file names built from the
 * NIM AE title read from the bundled defaults.xml configuration. A request is taken only when both
 * <AE>-RQ.xml and its event file <AE>-RQ.ev exist, names compared ignoring case. The event file is
 * renamed to .rd and the XML is executed by the embedded NIM without binary data. On success both
 * request files are deleted, then <AE>-RSP.XML and, last, the <AE>-RSP.EV marker are written. The
 * system properties nim.runonce and nim.hotfolder override the static settings; run-once mode
 * makes a single pass, otherwise the folder is polled every 250 ms on the NIM monitor.
 */
package de.melledor.meditec.nim.assembly;

import de.melledor.meditec.nim.config.generated.Config;
import de.melledor.meditec.nim.config.util.ConfigUtil;
import de.melledor.meditec.nim.lu.NIMResponse;
import de.melledor.meditec.nim.lu.impl.NIMLUEmbeddedImpl;
import de.melledor.meditec.nim.messaging.LoggerProperties;
import de.melledor.meditec.nim.xml.XMLTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class NIMAssemblyFEP {

	public static final String DEFAULT_HOTFOLDER = "NIM_ASSEMBLY_HOTFOLDER";
	public static final String RUN_ONCE = "nim.runonce";
	public static final String HOTFOLDER_PROPERTY = "nim.hotfolder";

	/**
	 * wait time between hotfolder polls
	 */
	public static final long WAIT_TIME = 250;

	/** logger **/
	private static final Log LOGGER;

	private static File nimAssemblyHotfolder = new File(DEFAULT_HOTFOLDER);

	/**
	 * The setter's value survives main only when the nim.runonce property is absent.
	 */
	private static boolean runOnce = false;
	
	/**
	 * Nothing in this class sets it except run-once mode, so in polling mode the loop ends only by
	 * an interrupt.
	 */
	private static boolean canceled = false;;
	
	private NIMAssemblyFEP() {
		// utility class, hide constructor
	}

	/**
	 * initialize LogFactory with Log4JLogger
	 */
	static {
		LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log","org.apache.commons.logging.impl.Log4JLogger");
		PropertyConfigurator.configure(LoggerProperties.getLoggerProperties());
		// Assigned after Log4J is configured, so the logger is created from that configuration.
		LOGGER = LogFactory.getLog(NIMAssemblyFEP.class);
	}
	
	public static void setRunOnce(boolean runOnceParam) {
		NIMAssemblyFEP.runOnce = runOnceParam;
	}

	public static void setNIMAssemblyHotfolder(File hotfolder) {
		NIMAssemblyFEP.nimAssemblyHotfolder = hotfolder;
	}

	public static void main(String[] args) {
		LOGGER.info("starting NIMAssemblyFEP...");

		String runOnceProperty = System.getProperty(RUN_ONCE);
		if (runOnceProperty != null) {
			// Applied only when the property is present; a missing property keeps the current
			// value rather than forcing false.
			runOnce = Boolean.parseBoolean(runOnceProperty);
		}
		
		LOGGER.info("run once: " + runOnce);

		String hotfolderProperty = System.getProperty(HOTFOLDER_PROPERTY);
		if (hotfolderProperty != null) {
			nimAssemblyHotfolder = new File(hotfolderProperty);
		}
		
		LOGGER.info("using hotfolder: " + nimAssemblyHotfolder.getAbsolutePath());

		NIMLUEmbeddedImpl nim = new NIMLUEmbeddedImpl();

		try {
			nim.init();

		} catch (Exception e) {
			LOGGER.error("Error initializing NIM. Terminating NIMAssemblyFEP process.", e);
			System.exit(-1);
		}

		Config config = null;
		try {
			Resource res = new ClassPathResource("/de/melledor/meditec/nim/config/defaults.xml");
			config = ConfigUtil.readConfig(res.getInputStream(), true);
		} catch (Exception e) {
			LOGGER.error("Error reading NIM AE title. Terminating NIMAssemblyFEP process.", e);
			System.exit(-1);
		}

		// config is non-null here because every failure above ends in System.exit.
		final String NIMAETitle = config.getDICOM().getNIM().getAE();
		
		LOGGER.info("NIMAssemblyFEP started.");

		synchronized (nim) {
			try {
				XMLTools xmlTools = new XMLTools();
				// create NIM hotfolder
				if (!nimAssemblyHotfolder.exists()) {
					nimAssemblyHotfolder.mkdir();
					LOGGER.info("NIMAssembly hotfolder " + nimAssemblyHotfolder.getAbsolutePath() + " created");
				}

				while (!canceled) {
					// Set before the pass, so run-once mode still handles one request and then
					// leaves the loop.
					if(runOnce) {
						canceled = true;
					}
					File[] czmXmlInput = nimAssemblyHotfolder.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							// With AE title "NIM", "nim-rq.xml" also matches, even on
							// case-sensitive file systems.
							return name.equalsIgnoreCase(NIMAETitle + "-RQ.xml");
						}
					});

					if ((czmXmlInput != null) && (czmXmlInput.length > 0)) {

						try {
							File[] semaphoreFiles = nimAssemblyHotfolder.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									return name.equalsIgnoreCase(NIMAETitle + "-RQ.ev");
								}
							});

							// Without the event file the XML is left in place and looked at again
							// on a later poll.
							if (semaphoreFiles.length > 0) {
								
								// The rename to .rd marks the request as taken; a failed rename is
								// only logged and processing goes on.
								File renamedSemaFile = new File(nimAssemblyHotfolder.getAbsolutePath() + File.separator + NIMAETitle + "-RQ.rd");
								if (!semaphoreFiles[0].renameTo(renamedSemaFile)) {
									LOGGER.error("Error in FEP file operations. Rename failed: " + renamedSemaFile);
								}

								NIMResponse response = null;
								try {
									String czmXml = readFileAsString(czmXmlInput[0]);
									LOGGER.info("czmXml file successfully read: " + czmXmlInput[0].getAbsolutePath());

									// Process the request
									response = nim.execute(czmXml, new byte[][]{});

									// Deletion happens only after execute returns, so a failed
									// request leaves its XML in the folder.
									FileUtils.forceDelete(czmXmlInput[0]);
									FileUtils.forceDelete(renamedSemaFile);
									
									LOGGER.info("czmXml file successfully processed: " + czmXmlInput[0].getAbsolutePath());
								} catch (IOException e) {
									// the semaphore is taken: the response files are written all the same (an empty XML file without a response)
									LOGGER.error("Error in FEP file operations. Request failed: " + czmXmlInput[0], e);
								}

								// Write the XML response file
								try {
									// After an IOException above, response is still null; the
									// resulting exception leads to the empty response file below.
									xmlTools.saveToFile(response.getCzmXmlData(),
											new File(nimAssemblyHotfolder.getAbsolutePath() + File.separator + NIMAETitle + "-RSP.XML"));
								} catch (Exception e) {
									LOGGER.error("unable to write response in xml file", e);
									File xmlFileEmpty = new File( nimAssemblyHotfolder.getAbsolutePath() + File.separator + NIMAETitle + "-RSP.XML" );
						            // createNewFile returns false when a file of that name already
						            // exists, which is only logged.
						            if(!xmlFileEmpty.createNewFile()) {
										LOGGER.error("Error in FEP file operations. Create failed: " + xmlFileEmpty);
										
						            }
								}

								// Write the semaphore file indicating that the XML response file is complete
								File semaphoreFile = new File(nimAssemblyHotfolder.getAbsolutePath() + File.separator + NIMAETitle + "-RSP.EV");
								// The marker is created after the response file so a reader
								// watching for RSP.EV finds the XML already written.
								if (!semaphoreFile.createNewFile()) {
									LOGGER.error("Error in FEP file operations. Create failed: " + semaphoreFile);
								}
							}
						} catch (Exception e) {
							LOGGER.error("unable to read czmXml file", e);

						} finally {
							// Run-once mode skips the wait, as canceled is already set and the
							// loop ends right away.
							if(!runOnce) {
								nim.wait(WAIT_TIME);
							}
						}
					} else {
						if(!runOnce) {
							nim.wait(WAIT_TIME);
						}
					}
				}
			} catch (InterruptedException e) {
				LOGGER.warn("exiting NIMAssemblyFEP thread.", e);
			}

			nim.shutdown();
		}
	}
	
	/**
	 * A failure to close is only logged, so the content read is still returned.
	 */
	private static String readFileAsString(File czmXmlInput) throws IOException {

		FileInputStream fis = new FileInputStream(czmXmlInput);
		try {
			// czmXml files are read as UTF-8
			return IOUtils.toString(fis, "UTF-8");
		} finally {

			try {
				fis.close();
			} catch (IOException ex) {
				LOGGER.warn("Close input stream failed with message: " + ex.getMessage());
			}
		}
	}
}
