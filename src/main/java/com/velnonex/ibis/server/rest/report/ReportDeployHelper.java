/*
 * Deploys a report archive sent as a parsed XML document: the root's children are scanned for a
 * Base64 zip and an optional deploy user, the decoded bytes go to the server's file manager as
 * report.zip, and a text result is returned. The result lives in the resultMessage field, so each
 * new helper starts from its default text and appends to or replaces it.
 */
package com.velnonex.ibis.server.rest.report;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Base64;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class ReportDeployHelper {
    private static final IBISTracer TRACER = IBISTracer.getTracer(ReportDeployHelper.class);
    private StringBuilder resultMessage = new StringBuilder("Report is not deployed.");
    public StringBuilder deployReport(Document document, String user) throws VelnonexException {
        Element rootElement = document.getRootElement();
        // iterate through child elements of root
        Iterator<Element> iterator = rootElement.elementIterator();
        // The upload's file type is this prefix plus the deploy user, e.g. module_import@@@u1 when
        // the deploy user is u1.
        String fileType = "module_import" + "@@@";
        String deployUser = user; byte[] decode = null;
        while (iterator.hasNext()) {
            Element moduleNameElement = iterator.next();

            String attribute = moduleNameElement.attribute("name").getValue();
            // If several children are named reportzip, the last one wins, and only its first
            // content node is decoded.
            if ("reportzip".equalsIgnoreCase(attribute)) {
                String doc = moduleNameElement.content().get(0).getText();
               decode = Base64.getDecoder().decode(doc);
            }
            // An empty deployuser element keeps the caller's name; the upload's user argument
            // stays the caller either way.
            if ("deployuser".equalsIgnoreCase(attribute) && !moduleNameElement.getText().isEmpty()) {
                deployUser =  moduleNameElement.getText();
            }
        }
        if (decode != null) {
            try {
                ServerComponentRegistry.getInstance().getFileManager().uploadFile(user,
                    null, null, "report.zip", fileType + deployUser, decode);
            } catch (VelnonexException e) {
                // An ImportData error is not rethrown: its short message replaces the result and
                // the method returns normally, possibly after a restart notification.
                if ("ImportData".equals(e.getErrorKey())) {
                    resultMessage = new StringBuilder(e.getShortMessage());
                    notifyTheDeployment(e);
                } else  {
                    TRACER.error("Issue in deploying reports: + "+ e);
                    resultMessage.append("Issue in deploying reports");
                    throw e;
                }
            }
        } else {
            TRACER.error("The attached file to be deployed is not proper.");
            resultMessage.append("The attached file to be deployed is not proper");
            throw new VelnonexException("Please attach valid zip format");
        }
        return resultMessage;
    }
    private void notifyTheDeployment(VelnonexException e) {
        // Only a message containing ImportReport.Module.Info.Created triggers the synchronous
        // TOOLSET_RESTART notification.
        if (e.getMessage().contains("ImportReport.Module.Info.Created")) {
            ObservationManager.notifySync(
                    "TOOLSET_RESTART",
                    StatistikPanel.class);
        }
    }
}
