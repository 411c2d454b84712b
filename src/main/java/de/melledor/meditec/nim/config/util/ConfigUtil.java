/*
 * Loads, validates and writes the XML configuration as a generated Config object, using one JAXB
 * context built when the class loads. readConfig takes the XML from the location named by the
 * nim.config system property when that property is set, and otherwise from the given stream. It
 * can validate the text against the XSD and then unmarshals it, while writeConfig marshals a
 * Config back as indented UTF-8. Validation needs initConfigSchema to have run first, since the
 * schema lives in static state that all callers share and is created only once.
 */
package de.melledor.meditec.nim.config.util;

import de.melledor.meditec.nim.config.generated.Config;
import de.melledor.meditec.nim.exception.NIMException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.Assert;
import org.xml.sax.SAXException;

public class ConfigUtil {

    /**
     * System property which may point to the nim config file location.
     */
    public static final String CONFIG_LOCATION_PROPERTY_KEY = "nim.config";

    public enum BinaryDataRetrieveMode { FILE, IN_MEMORY, THRESHOLD }

    private static final Log LOGGER = LogFactory.getLog(ConfigUtil.class);

    private static final String CONFIG_CONTEXT_PATH = "de.melledor.meditec.nim.config.generated";

    private static final String CONFIG_SCHEMA_PATH = "classpath:/de/melledor/meditec/nim/config/config.xsd";

    private static JAXBContext jaxbContext;
    /**
     * Null until initConfigSchema succeeds; it is read and written only inside synchronized static
     * methods, so all threads see the same instance.
     */
    private static Schema configSchema;

    // initialize nim configuration context
    static {
        try {
            jaxbContext = JAXBContext.newInstance(CONFIG_CONTEXT_PATH);
        } catch (JAXBException e) {
            LOGGER.fatal("unable to create nim config jaxb context", e);
            // Turns a JAXB setup failure into a class-loading failure, so the class cannot be used
            // at all afterwards and later access throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private ConfigUtil() {
        // hide constructor
    }

    /**
     * Creates the schema only once: later calls return at once, even when given another loader. A
     * failed call leaves the field null, so the next call tries again, and any exception is
     * wrapped in NIMException.
     */
    public static synchronized void initConfigSchema(ResourceLoader resourceLoader) throws NIMException {
        if (configSchema == null) {
            try {
                SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

                Resource configSchemaResource = resourceLoader.getResource(CONFIG_SCHEMA_PATH);
                configSchema = factory.newSchema(configSchemaResource.getURL());
            } catch (Exception ex) {
                throw new NIMException("unable to load config schema", ex);
            }
        }
    }

    /**
     * Builds a fresh Validator per call because a Validator is not thread-safe, while the Schema
     * it comes from can be shared. Throws NullPointerException if initConfigSchema has not run.
     */
    private static synchronized Validator createValidator() {
        if (configSchema == null) {
            throw new NullPointerException("configSchema is not initialized");
        }

        return configSchema.newValidator();
    }

    public static void validateConfig(String configXml) throws SAXException, IOException {
        Validator validator = createValidator();
        validator.validate(new StreamSource(new StringReader(configXml)));
    }

    public static void validateConfig(InputStream configXml) throws SAXException, IOException {
        Validator validator = createValidator();
        validator.validate(new StreamSource(configXml));
    }

    public static Config readConfig(InputStream source, boolean validate) throws NIMException {
        try {
            String configXml = null;

            // The system property wins over the parameter: when it is set, the given stream is not
            // read at all.
            String prop = System.getProperty(CONFIG_LOCATION_PROPERTY_KEY);
            if (prop == null) {
                LOGGER.info("using config file specified via method parameter");

                configXml = IOUtils.toString(source, "UTF-8");
            } else {
                LOGGER.info("using config file specified via system property: " + prop);

                // Locations are tried in this order: the path on the file system, then the same
                // text on the class path, then DefaultResourceLoader, which also accepts prefixed
                // locations such as classpath: or a URL. For example, nim.config=classpath:/a.xml
                // fails the first two checks and is found by the third.
                Resource res = new FileSystemResource(prop);
                if (!res.exists()) {
                    res = new ClassPathResource(prop);

                    if (!res.exists()) {
                        DefaultResourceLoader drl = new DefaultResourceLoader();
                        res = drl.getResource(prop);

                        // Throws IllegalArgumentException when nothing is found; the outer catch
                        // wraps it in NIMException.
                        Assert.isTrue(res.exists(), "cannot find config file specified via system property: " + prop);
                    }
                }

                LOGGER.info("found nim config: " + res.getDescription());

                InputStream io = res.getInputStream();
                try {
                    // Reading the whole file into a string first lets the same text be validated
                    // and then unmarshalled, since a stream could be consumed only once.
                    configXml = IOUtils.toString(io, "UTF-8");
                } finally {
                    try {
                        io.close();
                    } catch (IOException ex) {
                        LOGGER.warn("close input stream failed with message: " + ex.getMessage());
                    }
                }
            }

            if (validate) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("validating config xml");
                }

                validateConfig(configXml);
            }

            // An unmarshaller is created per call because it is not thread-safe; the cast assumes
            // the root element maps to Config.
            Unmarshaller u = jaxbContext.createUnmarshaller();
            Config config =  (Config) u.unmarshal(new StringReader(configXml));
            if (LOGGER.isDebugEnabled()) {
                // log config message
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Re-marshals the parsed object only for the debug log; a failure here is
                    // logged and does not stop the config from being returned.
                    writeConfig(out, config);

                    LOGGER.debug("configuration successfully read: " + out.toString());
                } catch (Exception ex) {
                    LOGGER.warn("log configuration failed with message: " + ex.getMessage());
                }
            }

            return config;
        } catch (Exception ex) {
            // Any failure surfaces as NIMException with the cause attached, including a missing
            // file, a validation error or an uninitialized schema.
            throw new NIMException("unable to read or validate nim config", ex);
        }
    }

    /**
     * Reads without validation, so this overload does not need initConfigSchema.
     */
    public static Config readConfig(InputStream source) throws NIMException {
        return readConfig(source, false);
    }

    public static void writeConfig(OutputStream destination, Config config) throws JAXBException, UnsupportedEncodingException {
        // Closing the writer also closes the destination stream, so callers cannot write to it
        // afterwards.
        OutputStreamWriter writer = new OutputStreamWriter(destination, "UTF-8");
        try {
            writeConfig(writer, config);
        } finally {
            try {
                writer.close();
            } catch (IOException ex) {
                LOGGER.warn("Close output stream failed with message: " + ex.getMessage());
            }
        }
    }

    public static void writeConfig(Writer destination, Config config) throws JAXBException {
        final Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(config, destination);
    }
}
