package com.velnonex.ibis.plugins.foconverter;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.xmlmind.fo.converter.Driver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.spi.LoggerContext;
import org.apache.logging.log4j.web.WebLoggerContextUtils;
import org.xml.sax.InputSource;

/**
 * description: velnonex generated FO Converter service
 * 
 * 
 */
public class IBISFoConverter implements I_IBISPluginInterface {

	// instance of the tracer
	static final IBISTracer Tracer = IBISTracer
			.getTracer(IBISFoConverter.class);

	/**
	 * Display names for the targets. Except for "PDF", which is matched exactly, they are matched
	 * case-insensitively against the lowercase constants in getFopWithDesiredOutputFormat.
	 */
	protected static final String[] FO_OUTPUTTARGETS_FOP = { "PDF", "PCL",
			"PostScript", "SVG", "TXT" };

	private static final String PDF_X_3_2003 = "PDF/X-3:2003";

	private static final String PDF_A_1B = "PDF/A-1b";

	protected static final String RTF_OPTION = "RTF";

	/**
	 * This list is offered only with the PDF/A feature. It is the only FOP list that includes RTF.
	 */
	protected static final String[] FO_OUTPUTTARGETS_FOP_PDFA = { "PDF",
			PDF_A_1B, PDF_X_3_2003, "PCL", "PostScript", "SVG", "TXT", RTF_OPTION };

	/**
	 * In runXMLMind, "RTF" matches the lowercase rtf constant. Any other value, including "WML",
	 * gives WML output.
	 */
	protected static final String[] FO_OUTPUTTARGETS_XMLMIND = { "RTF", "WML" };

	public static final String FO_PROCESSOR_FOP = "Apache FOP";

	public static final String FO_PROCESSOR_XMLMIND = "XMLmind XSL-FO";
	
	public static final String FO_PROCESSOR_FOP_0_20_5 = "Apache FOP 0.20.5";

	public static final String PROPERTY_OUTPUT_TARGET = "OutputTarget";

	public static final String PROPERTY_BASE_DIRECTORY = "BaseDirectory";

	public static final String PROPERTY_CONFIG_FILE = "ConfigFile";

	public static final String PROPERTY_FO_PROCESSOR = "FOProcessor";

	public static final String DEFAULT_OUTPUT_TARGET = "PDF";

	public static final String PDF_A_SUPPORT = "PDF/A Support";

	private static final String POSTSCRIPT = "postscript";

	private static final String PCL = "pcl";

	private static final String SVG = "svg";

	private static final String TXT = "txt";

	private static final String RTF = "rtf";

	private IBISPropertyHandler myPropertyHandler;

	private static final String FOP_LOGGER = "org.apache.fop";


	/**
	 * generic constructor
	 * 
	 * 
	 */
	public IBISFoConverter() {
	}

	/**
	 * Converts the single FO input message into outputMessages[0], using FOP or XMLmind as chosen
	 * by the FOProcessor property.
	 */
	@Override
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		Tracer.debug(" IBISFoConverter() execute: ");

		// silence the FOP logger
		LoggerContext con = WebLoggerContextUtils.getWebLoggerContext(IBISController.getInstance().getServletContext());
		// Turns the FOP logger off and makes it non-additive, so its messages do not reach parent
		// loggers. This is repeated on every call, for the whole web logger context.
		Logger log4jLogger = (Logger) con.getLogger(FOP_LOGGER);

		log4jLogger.setLevel(Level.OFF);
		// override additivity
		log4jLogger.setAdditive(false);

		// check arguments
		if (inputMessages == null || inputMessages.length == 0
				|| inputMessages[0] == null) {
			throw new VelnonexException("MissingInputMessage");
		}

		if (outputMessages == null || outputMessages.length == 0
				|| outputMessages[0] == null) {
			throw new VelnonexException("MissingOutputMessage");
		}

		// Reached only after the null and empty checks. Exactly one input message is accepted.
		if (inputMessages.length != 1) {
			// there are no more than one input message supported
			throw new VelnonexException("OnlyOneInputMessageSupported");
		}

		long startTime = 0;
		if (Tracer.isDebugEnabled()) {
			startTime = System.currentTimeMillis();
		}

		// create a property handler for easy handling of properties
		myPropertyHandler = new IBISPropertyHandler(propertyMessages[0]);

		// get all user defined preferences
		String outputTarget = myPropertyHandler.getProperty(
				PROPERTY_OUTPUT_TARGET, DEFAULT_OUTPUT_TARGET);
		// May be null when the property is not set. Both converters check for null and empty.
		String baseDir = myPropertyHandler.getProperty(PROPERTY_BASE_DIRECTORY);
		String foProcessor = myPropertyHandler.getProperty(
				PROPERTY_FO_PROCESSOR, FO_PROCESSOR_FOP);

		try {
			// Processor names are compared case-insensitively. Any other value, such as
			// FO_PROCESSOR_FOP_0_20_5, runs neither converter and writes nothing, without raising
			// an error.
			if (foProcessor.equalsIgnoreCase(FO_PROCESSOR_FOP)) {
				runFOP(outputTarget, baseDir, inputMessages, outputMessages);
			}
			if (foProcessor.equalsIgnoreCase(FO_PROCESSOR_XMLMIND)) {
				runXMLMind(outputTarget, baseDir, inputMessages, outputMessages);
			}
		} catch (VelnonexException ex) {
			// Plugin exceptions pass through unchanged. All other exceptions are wrapped as
			// InternalPluginError.
			throw ex;
		} catch (Exception ex) {
			Tracer.error("execute: ", ex);
			throw new VelnonexException("InternalPluginError", ex, "Fo Converter");
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("execute: Time for execute "
					+ (System.currentTimeMillis() - startTime)
					+ " milliseconds");
		}
	}

	/**
	 * this method applies the conversion using Apache FOP
	 * 
	 * @param outputTarget
	 *            the desired output format
	 * @param baseDir
	 *            the base directory, only traced
	 * @param inputMessages
	 *            the FO input message
	 * @param outputMessages
	 *            the target document
	 * @exception VelnonexException
	 *            if the FOP configuration file cannot be read or loaded
	 */
	private void runFOP(String outputTarget,String baseDir,
			InputStream[] inputMessages, OutputStream[] outputMessages)
			throws VelnonexException, FOPException,
			TransformerException, IOException {
		// Step 1: Construct a FopFactory
		Tracer.log("runFOP");

		// fop factory is initialized
		FopFactory fopFactory = null;
		// get the configuration file that is given by the user through the UI
		String configFileName = myPropertyHandler
				.getProperty(PROPERTY_CONFIG_FILE);
		
		// Without the ConfigFile property, the repository default is copied to the temp directory
		// on each run.
		File configFile = getConfigFile(configFileName);

		Tracer.debug("configFile=" + configFileName);
		// get FopFactory instance by your configuration file
		try {
			fopFactory = getFopFactoryInstance(configFileName, configFile);
		} finally {
			// the copy of the default configuration is this run's own
			if (configFileName == null) {
				configFile.delete();
			}
		}

		Tracer.debug("Getting fopFactory instance having validate Strictly : "
				+ fopFactory.validateStrictly());

		// Step 3: Construct fop with desired output format.
		FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

		// step 4 : to check pdf settings for pdf-x produce or pdf-a conversion
		if (outputTarget.equalsIgnoreCase(PDF_X_3_2003)) {
			// For PDF/X-3:2003 and PDF/A-1b, the PDF renderer is chosen in
			// getFopWithDesiredOutputFormat.
			foUserAgent.getRendererOptions().put(
					"pdf-x-mode", PDF_X_3_2003);
			Tracer.debug("pdf PDF_X_3_2003 activated");

		} else if (outputTarget.equalsIgnoreCase(PDF_A_1B)) {
			foUserAgent.getRendererOptions().put(
					"pdf-a-mode", PDF_A_1B);
			// Accessibility is enabled only for PDF/A-1b.
			foUserAgent.setAccessibility(true);
			Tracer.debug("pdf PDF_A_1B activated");
		}
		// step 5
		if (baseDir != null && !baseDir.equalsIgnoreCase("")) {
			Tracer.log("baseDir=" + baseDir);
		}

		// step 6 : get fop instance with desired output format
		Fop fop = getFopWithDesiredOutputFormat(outputTarget, outputMessages,
				fopFactory, foUserAgent);
		Tracer.debug("Selected fop format = " + outputTarget);

		// step7

		Transformer transformer = XMLProcessorUtil.getTransformer();

		// Setup input for XSLT transformation
		Source src = new StreamSource(inputMessages[0]);

		// Resulting SAX events (the generated FO) must be piped through to FOP
		Result res = null;
		if (null != fop) {
			res = new SAXResult(fop.getDefaultHandler());
		}

		// The transformer output reaches FOP as SAX events. FOP renders them into
		// outputMessages[0].
		transformer.transform(src, res);

	}

	/**
	 * this method return the FOP instance according to the outputTarget
	 * 
	 * @param outputTarget
	 *            (output target is existing in FO_OUTPUTTARGETS_FOP)
	 * @return FopInstance, or null for an unknown output target
	 * @exception FOPException
	 */
	private static Fop getFopWithDesiredOutputFormat(String outputTarget,
			OutputStream[] outputMessages, FopFactory fopFactory,
			FOUserAgent foUserAgent) throws FOPException {

		Fop fop = null;
		// "PDF" is compared case-sensitively, all other targets case-insensitively. For example,
		// the UI value "PostScript" matches "postscript".
		if ("PDF".equals(outputTarget) || PDF_A_1B.equalsIgnoreCase(outputTarget)
				|| PDF_X_3_2003.equalsIgnoreCase(outputTarget)) {
			fop = fopFactory.newFop("application/pdf", foUserAgent,
					outputMessages[0]);
		} else if (POSTSCRIPT.equalsIgnoreCase(outputTarget)) {
			fop = fopFactory.newFop("application/postscript", foUserAgent,
					outputMessages[0]);
		} else if (PCL.equalsIgnoreCase(outputTarget)) {
			fop = fopFactory.newFop("application/x-pcl", foUserAgent,
					outputMessages[0]);
		} else if (SVG.equalsIgnoreCase(outputTarget)) {
			fop = fopFactory.newFop("image/svg+xml", foUserAgent,
					outputMessages[0]);
		} else if (TXT.equalsIgnoreCase(outputTarget)) {
			fop = fopFactory.newFop("text/plain", foUserAgent,
					outputMessages[0]);
		} else if (RTF.equalsIgnoreCase(outputTarget)) {
			fop = fopFactory.newFop("application/rtf", foUserAgent,
					outputMessages[0]);
		}

		return fop;
	}

	private static FopFactory getFopFactoryInstance(String configFileName,
			File configFile) throws VelnonexException {

		// Checked before parsing, so a missing or unreadable file reports
		// FOPConfigFileCouldNotRead rather than a load error.
		if (!configFile.isFile() || !configFile.canRead()) {
			String errMsg = IBISUtilsHandler.getLangString(
					"FOPConfigFileCouldNotRead", configFileName);
			Tracer.error(errMsg);
			throw new VelnonexException(errMsg);
		} else {
			try {

				FopConfParser parser = new FopConfParser(configFile);
				FopFactoryBuilder builder = parser.getFopFactoryBuilder();
				// Strict FO validation is turned off after parsing, which overrides the setting in
				// the configuration file.
				builder.setStrictFOValidation(false);
				return builder.build();
			} catch (Exception e) {
				// Any parse or build failure is reported as ProblemLoadingTheFOPConfigFile, and
				// the cause is not attached.
				String errMsg = IBISUtilsHandler.getLangString(
						"ProblemLoadingTheFOPConfigFile", configFileName);
				Tracer.error(errMsg);
				throw new VelnonexException(errMsg);
			}
		}

	}

	private static File getConfigFile(String configFileName) throws IOException {
		// if no configuration file was provided by the user, the default
		// configuration is taken.
		File configFile;
		// Only null falls back to the default. An empty name becomes File(""), which then fails
		// the isFile check.
		if (configFileName == null) {
			configFile = FOConfigUtils.getDefaultConfigFile();
		} else {
			configFile = new File(configFileName);

		}

		return configFile;
	}

	private void runXMLMind(String outputTarget,String baseDir,
			InputStream[] inputMessages, OutputStream[] outputMessages)
			throws Exception {

		Tracer.log("runXMLMind");
		// Create a driver with the default options.
		Driver driver = new Driver();

		// User wants RTF or WML
		if (outputTarget.equalsIgnoreCase(RTF)) {
			driver.setProperty("outputFormat", RTF);
		} else {
			driver.setProperty("outputFormat", "wml");
		}
		
		if (baseDir != null && !baseDir.equalsIgnoreCase("")) {
			// baseURL is passed only when the value is non-empty. The FOP path only traces the
			// base directory.
			driver.setProperty("baseURL", baseDir);

			Tracer.log("baseDir=" + baseDir);
		}

		// Set the things to convert and where to write the results.
		driver.setInput(new InputSource(inputMessages[0]));
		driver.setOutput(outputMessages[0]);

		// Convert! A possibly long wait...
		driver.convert();

	}

}
