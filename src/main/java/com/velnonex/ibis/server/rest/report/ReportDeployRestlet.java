/*
 * Exposes report deployment and report configuration lookup over REST. PUT takes a multipart form,
 * parses it into an XML document and hands it to ReportDeployHelper, returning the helper's text
 * as plain text. GET checks that the calling user has the system role and then returns report
 * configuration XML from CompareHelper, selected by query parameters. Failures in the PUT path
 * become a 500 with the exception message as body.
 */
package com.velnonex.ibis.server.rest.report;

import com.velnonex.ibis.plugins.rest.RESTConnectorHelper;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import org.dom4j.Document;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class ReportDeployRestlet extends AbstractVelnonexRestlet {
    private static final IBISTracer TRACER = IBISTracer.getTracer(ReportDeployRestlet.class);
    private static final String SUCCESS_OK = "Reports deployed successfully";

    @Override
    public void handle(Request request, Response response) {
        TRACER.info("handle report deploy request ");
        // Methods other than PUT and GET fall through with the response left as it is.
        if (request.getMethod().equals(Method.PUT)) {
            updateReportInfo(request, response);
        } else if (request.getMethod().equals(Method.GET)) {
            getReportInfo(request, response);
        }
    }

    private void updateReportInfo(Request request, Response response) {
        try {
            TRACER.debug("ReportDeployRestlet(...)");
            // A PUT with no entity gets no status or body set here.
            if (request.isEntityAvailable()) {
                MediaType requestMediaType = request.getEntity().getMediaType();
                // The second argument makes the comparison ignore media type parameters, so a
                // multipart/form-data type carrying a boundary still matches.
                if (requestMediaType != null && requestMediaType.equals(MediaType.MULTIPART_FORM_DATA, true)) {
                    Document document = RESTConnectorHelper.parseMultipartFormDataAsDocument(request.getEntity(), "UTF-8");
                    String user = request.getChallengeResponse().getIdentifier();
                    ReportDeployHelper reportDeployHelper = new ReportDeployHelper();
                    // deployReport throws when no zip is found or the upload fails with a
                    // non-ImportData error; the catch below turns that into a 500.
                    String reportInfo = String.valueOf(reportDeployHelper.deployReport(document, user));
                    response.setEntity(reportInfo, MediaType.TEXT_PLAIN);
                    response.setStatus(Status.SUCCESS_OK);
                    TRACER.info("Request executed sucessfully");
                } else {
                    TRACER.error("Issue in deploying reports: + "+ requestMediaType);
                    response.setStatus(Status.SERVER_ERROR_INTERNAL);
                    response.setEntity("Media type is not supported!", requestMediaType);
                }
            }
        } catch (Exception e) {
            TRACER.error("Issue in deploying reports: ", e);
            response.setStatus(Status.SERVER_ERROR_INTERNAL);
            response.setEntity(e.getMessage(), MediaType.TEXT_PLAIN);
        }
    }

    private void getReportInfo(Request request, Response response) {
        try {
            ProcessUserContext userContext = getProcessEngineUserContext(request);
            String userName = userContext.getUserName();
            CompareHelper compareServer = new CompareHelper();
            if (compareServer.isSystemRole(userName)) {
                getCompareReportData(request, response, userName);
            } else {
                response.setEntity(userName + " - do not have access to read Report config info", MediaType.TEXT_XML);
                response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            }
        } catch (XMLStreamException e) {
            TRACER.debug("Issue in fetching Report data: ", e);
        }
    }

    private void getCompareReportData(Request request, Response response, String userName) throws XMLStreamException {
        String reportName = "";
        String reportGroup = "";
        String reportUser = "";
        String reportScope = "";
        String query = request.getResourceRef().getQuery();
        // Parameters are read by position, not by name: first report name, second group, third
        // user, fourth scope, each taking only the text between the first and second equals sign.
        // E.g. name=R1&group=G1&user=U1 gives R1, G1, U1 and an empty scope. An empty query string
        // splits to one empty element, so it takes the first branch and all four stay empty.
        String[] queryParamArray = query == null ? new String[0] : query.split("&");
        if (queryParamArray.length > 0) {
            if (queryParamArray.length > 2 && queryParamArray[2].split("=").length > 1) {
                reportUser = queryParamArray[2].split("=")[1];
            }
            if (queryParamArray.length > 1 && queryParamArray[1].split("=").length > 1) {
                reportGroup = queryParamArray[1].split("=")[1];
            }
            if (queryParamArray[0].split("=").length > 1) {
                reportName = queryParamArray[0].split("=")[1];
            }
            if (queryParamArray.length > 3 && queryParamArray[3].split("=").length > 1) {
                reportScope = queryParamArray[3].split("=")[1];
            }
        } else {
            // With no query at all, user and scope default to the caller's name while name and
            // group stay empty.
            reportUser = userName;
            reportScope = userName;
        }
        CompareHelper compareHelper = new CompareHelper();
        // Only name and group are URL-decoded; user and scope are passed on as received.
        String reportConfigInfo = compareHelper.getReportConfigData(userName, decode(reportName), decode(reportGroup), reportUser, reportScope, false);
        response.setEntity(reportConfigInfo, MediaType.TEXT_XML);
        response.setStatus(Status.SUCCESS_OK);
    }

    private String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
