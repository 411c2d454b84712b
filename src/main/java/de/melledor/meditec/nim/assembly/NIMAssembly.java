/*
 * Polls a hotfolder for XML request files, passes the first one found to an embedded NIM instance
 * together with the contents of its companion files, and keeps the result in a static field. main
 * configures nothing itself beyond reading one system property: logging is set up by the static
 * block before the logger field exists. It initializes the NIM, creates the folder if absent, then
 * loops until the static cancel flag is set. With nim.runContinuously true, each handled request
 * and its attachments are deleted and the loop waits ten seconds on the NIM monitor between polls;
 * otherwise one pass is made and the NIM is shut down.
 */
package de.melledor.meditec.nim.assembly;

import de.melledor.meditec.nim.lu.NIMResponse;
import de.melledor.meditec.nim.lu.impl.NIMLUEmbeddedImpl;
import de.melledor.meditec.nim.messaging.LoggerProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class NIMAssembly {

	public static final String DEFAULT_HOTFOLDER = "NIM_ASSEMBLY_HOTFOLDER";

	/**
	 * wait time between hotfolder polls in continuous mode
	 */
	public static final long WAIT_TIME = 10000;

	/**
	 * Read by main only at its start, so setNIMAssemblyHotfolder must be called before main to
	 * take effect.
	 */
	public static File nimAssemblyHotfolder = new File(DEFAULT_HOTFOLDER);

	/**
	 * cancelation flag
	 */
	public static boolean canceled = false;

	/**
	 * Overwritten by main from the system property, so a value assigned before main is lost.
	 */
	public static boolean runContinuously = false;

	/**
	 * the last NIMResponse
	 */
	public static NIMResponse lastNIMResponse = null;

	private NIMAssembly() {
		// utility class, hide constructor
	}

	static { 
		LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log",
				"org.apache.commons.logging.impl.Log4JLogger");
		PropertyConfigurator.configure(LoggerProperties.getLoggerProperties());
	}
	
	/** logger **/
	private static final Log LOGGER = LogFactory.getLog(NIMAssembly.class); 

	public static void setNIMAssemblyHotfolder(File hotfolder) {
		NIMAssembly.nimAssemblyHotfolder = hotfolder;
	}

	public static void main(String[] args) {

		LOGGER.info("starting NIMAssembly...");
		
		// parseBoolean yields false when the property is absent or is anything but "true" in any
		// letter case, which selects single-pass mode.
		runContinuously = Boolean.parseBoolean(System.getProperty("nim.runContinuously"));

		LOGGER.info("run continuously: " + runContinuously);
		LOGGER.info("using hotfolder: " + nimAssemblyHotfolder.getAbsolutePath());

		NIMLUEmbeddedImpl nim = new NIMLUEmbeddedImpl();

		try {
			nim.init();

		} catch (Exception e) {
			LOGGER.error("Error initializing NIM. Terminating NIMAssembly process.", e);
			System.exit(-1);
		}

		LOGGER.info("NIMAssembly started.");

		// The monitor of nim must be held for nim.wait below; without this block wait throws
		// IllegalMonitorStateException.
		synchronized (nim) {
			try {
				// create NIM hotfolder
				if (!nimAssemblyHotfolder.exists()) {
					nimAssemblyHotfolder.mkdir();
					LOGGER.info("NIMAssembly hotfolder " + nimAssemblyHotfolder.getAbsolutePath() + " created");
				}

				while (!canceled) {

					// listFiles returns null when the folder is not a readable directory, which
					// the check below treats like an empty folder; the order of the array is not
					// specified, so which XML counts as first is arbitrary.
					File[] czmXmlInput = nimAssemblyHotfolder.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(".xml");
						}
					});

					if ((czmXmlInput != null) && (czmXmlInput.length > 0)) {

						try {
							String czmXml = readFileAsString(czmXmlInput[0]);

							LOGGER.info("czmXml file successfully read: " + czmXmlInput[0].getAbsolutePath());

							//find binary data file(s)
							final String fileName = czmXmlInput[0].getName();
							File[] czmXmlInputBinaryDataFiles = nimAssemblyHotfolder.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									// Attachments share the XML name as a prefix and are longer,
									// e.g. for "a.xml" the file "a.xml.1" matches but "a.xml"
									// itself does not.
									return name.startsWith(fileName) && (name.length() > fileName.length());
								}
							});
							// File ordering is lexicographic on the path, so "a.xml.10" sorts
							// before "a.xml.2" and the binary array follows that order.
							java.util.Arrays.sort(czmXmlInputBinaryDataFiles);
							
							byte[][] binaryData = new byte[czmXmlInputBinaryDataFiles.length][];
							for (int i = 0; i < czmXmlInputBinaryDataFiles.length; i++) {
								binaryData[i] = FileUtils.readFileToByteArray(czmXmlInputBinaryDataFiles[i]);
							}
							
							lastNIMResponse = nim.execute(czmXml, binaryData);

							LOGGER.info("czmXml file successfully processed: " + czmXmlInput[0].getAbsolutePath());

						} catch (Exception e) {
							LOGGER.error("unable to read czmXml file", e);

						} finally {
							if (runContinuously) {
								// the request is done: remove it and its attachments, so that the next one is reached
								for (File done : nimAssemblyHotfolder.listFiles()) {
									if (done.getName().startsWith(czmXmlInput[0].getName()) && !done.delete()) {
										LOGGER.error("unable to delete processed file: " + done.getAbsolutePath());
									}
								}
								// wait releases the monitor and returns after ten seconds or a
								// notify; an interrupt ends the loop through the catch below.
								nim.wait(WAIT_TIME);	
							} else {
								// stop loop						
								canceled = true;
							}
						}
					} else {
						// An empty folder in single-pass mode ends the run at once.
						if (runContinuously) {
							nim.wait(WAIT_TIME);	
						} else {
							// stop loop						
							canceled = true;
						}
					}
				}
			} catch (InterruptedException e) {
				LOGGER.warn("exiting NIMAssembly thread.", e);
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
