/*
 * Plugin entry point that runs one PDF operation for each call. It reads an XML document from the
 * first input stream and picks an action from the root's `action` attribute. It then calls that
 * action's `perform`, which writes to the first output stream, followed by `postPerform` with the
 * property streams. PDFBox logging is switched off first. Failures leave as `PDFToolboxException`,
 * with other `VelnonexException`s wrapped under `Error.General`. The plugin also declares the
 * single module variable it writes.
 */
package com.velnonex.ibis.plugins.pdftoolbox;

import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.pdftoolbox.embed.PDFEmbedder;
import com.velnonex.ibis.plugins.pdftoolbox.formfilling.PDFFormFiller;
import com.velnonex.ibis.plugins.pdftoolbox.formfilling.PDFFormFillingGenerator;
import com.velnonex.ibis.plugins.pdftoolbox.formreader.PDFFormReader;
import com.velnonex.ibis.plugins.pdftoolbox.merge.PDFMerger;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.spi.LoggerContext;
import org.apache.logging.log4j.web.WebLoggerContextUtils;
import org.dom4j.Document;

public class PDFToolbox implements I_IBISPluginInterface, I_IBIS_ModuleVariablesInfoProvider {

    private static final String ACTION = "action";

    private final IBISTracer logger = IBISTracer.getTracer(PDFToolbox.class);

    /**
     * Keys are the case-sensitive values accepted in the `action` attribute. Each action instance
     * is built once per `PDFToolbox` and reused by every `execute` call on it. `Map.of` throws on
     * a null lookup key, which is why the lookup below checks for null first.
     */
    private final Map<String, PDFToolboxAction> actionMap = Map.of(
            "merge", new PDFMerger(),
            "embed", new PDFEmbedder(),
            "form_filling", new PDFFormFiller(),
            "create_form_filling_mapping", new PDFFormFillingGenerator(),
            "read_pdf_form", new PDFFormReader()
    );

    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
                        OutputStream[] propertyOutputMessages) throws VelnonexException {
        logger.debug("execute(...)");
        // Runs before any PDF work so that PDFBox log output is already suppressed during the
        // action.
        deactivateApachePDFBoxLogger();

        try {
            logger.debug("Read input document");
            // Only the first input stream is read. Any further streams are ignored.
            Document document = XmlUtil.getDocument(inputMessages[0]);

            PDFToolboxAction pdfToolboxAction = getPdfToolboxAction(document);
            pdfToolboxAction.perform(document, outputMessages[0]);
            // Runs after `perform` has written the main output, and receives the same parsed input
            // document.
            pdfToolboxAction.postPerform(document, propertyMessages, propertyOutputMessages);
        } catch (PDFToolboxException e) {
            logger.error("Exception thrown during execution of PDFToolbox module.", e);
            throw e;
        } catch (VelnonexException e) {
            logger.error("Exception thrown during execution of PDFToolbox module.", e);
            throw new PDFToolboxException("Error.General", e);
        }
    }

    private PDFToolboxAction getPdfToolboxAction(Document document) throws PDFToolboxException {
        logger.debug("Identify action");
        String action = document.getRootElement().attributeValue(ACTION);
        // For example, `action="merge"` selects `PDFMerger`, while a missing attribute gives null
        // and goes straight to the error below.
        PDFToolboxAction pdfToolboxAction = action == null ? null : actionMap.get(action);

        logger.debug("Validate action: " + action);
        if (pdfToolboxAction == null) {
            Set<String> supportedActions = actionMap.keySet();
            // The message parameters are the requested action, which may be null, and the
            // comma-joined keys. `Map.of` has no fixed iteration order, so the order of that list
            // can vary.
            throw new PDFToolboxException("Error.UnsupportedAction", action, String.join(", ", supportedActions));
        }

        return pdfToolboxAction;
    }

    @Override
    public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
        List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();

        // This name must match the one returned by `getModuleVariableNames`.
        varDefs.add(new IBISModuleVariableInfo("PDFToolbox.fill_status", IBISModuleVariableInfo.UsageMode.WRITE));

        return varDefs;
    }

    @Override
    public Set<String> getModuleVariableNames() {
        Set<String> varNames = new HashSet<String>();
        varNames.add("PDFToolbox.fill_status");

        return varNames;
    }

    /**
     * Has no effect when the controller has no servlet context. Otherwise the change lasts for the
     * whole web logger context, not just this call.
     */
    private void deactivateApachePDFBoxLogger() {
        if (null != IBISController.getInstance().getServletContext()) {
            LoggerContext con = WebLoggerContextUtils.getWebLoggerContext(IBISController.getInstance().getServletContext());

            // The cast to the log4j core `Logger` is needed for `setLevel`. Turning additivity off
            // also keeps PDFBox events from reaching parent appenders.
            Logger log4jLogger = (Logger) con.getLogger("org.apache.pdfbox");
            log4jLogger.setLevel(Level.OFF);
            log4jLogger.setAdditive(false);
        }
    }

}
