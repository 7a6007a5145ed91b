/*
 * Compares the objects of a source repository with those of a remote target repository and
 * presents the outcome as rows of CompareResult. generateResponseObjectRequest writes the XML
 * request, and getTargetRepositoryObjects sends it through the non-blocking client and returns the
 * raw reply as a string. getCompareRepositoryResult merges the source and target lists by path
 * plus name into one row per object, each with detail rows for name, size, path, modifier, date
 * and MD5. For a single XML file, getCompareRepositoryFileContentWindow loads the source text,
 * fetches the target inside a worker dialog and opens both in an XML diff panel.
 */
package com.velnonex.ibis.configuration.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.compare.helper.CompareInputHelper;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryObjectData;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.xmltree.XmlDiffPanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.Component;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;

/**
 * Holds no state of its own, and every member is static.
 */
public class CompareRepositoryUtil {

    private static final IBISTracer TRACER = IBISTracer.getTracer(CompareRepositoryUtil.class);
    /**
     * Action name sent with the request in getTargetRepositoryObjects.
     */
    private static final String GET_COMPARE_REPOSITORY_OBJECTS_ACTION = "compareRepositoryObjects";
    /**
     * Language key whose localized text replaces a DELETED_USER_STRING modificator before the rows
     * are built.
     */
    private static final String DELETED_USER = "DELETED_USER";
    /**
     * Raw modificator value that marks a removed user; it is matched exactly and case-sensitively
     * with equals.
     */
    private static final String DELETED_USER_STRING = "deleted_user";

    /**
     * Prevents instantiation, so the class is used only through its static methods.
     */
    private CompareRepositoryUtil() {
    }

    /**
     *
     * This method builds the XML message from the compare input data and the target repository path,
     * sends it to the server using IBISClient and returns the generated response from
     * the server as a String Object to be unmarshalled to the Respective POJO Object
     *
     * @param compareInputData
     * @param targetRepositoryPath
     * @return String
     * @throws VelnonexException
     */
    public static String getTargetRepositoryObjects(CompareInputData compareInputData, String targetRepositoryPath) throws VelnonexException {
        // Builds the request first, then sends it. With no non-blocking client the method returns
        // an empty string instead of failing, and getCompareRepositoryFileContentWindow treats an
        // empty reply as nothing to show.
        try {
            StringWriter repositoryObjectXmlRequest = generateResponseObjectRequest(compareInputData, targetRepositoryPath);
            I_IBISClientInterface iNonBlockingIBISClient = IBISClient.getNonBlockingInstance();
            return iNonBlockingIBISClient != null ? iNonBlockingIBISClient.getObject(CurrentUser.getName(), GET_COMPARE_REPOSITORY_OBJECTS_ACTION, repositoryObjectXmlRequest.toString()) : "";
        } catch (VelnonexException e) {
            TRACER.error("Unable to fetch target repository objects :" + e);
            // A failure whose message contains UserIsNotRegistered becomes that same text as the
            // return value, so the caller can stop quietly. Any other VelnonexException is traced
            // and rethrown.
            if (e.getMessage().contains("UserIsNotRegistered")) {
                return "UserIsNotRegistered";
            }
            throw e;
        }
    }

    /**
     * Method to Generate the Repository Objects request for sending to Server
     * @param compareInputData
     * @param targetRepositoryPath
     * @return */
    public static StringWriter generateResponseObjectRequest(CompareInputData compareInputData, String targetRepositoryPath) {
        // Writes a repositoryObjects element that holds the server details from
        // CompareInputHelper, then targetRepositoryPath, then serviceEndPoint, in that order.
        XMLOutputFactory xmlOutputFactory = new WstxOutputFactory();
        StringWriter xmlString = new StringWriter();
        try {
            XMLStreamWriter xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(xmlString);
            xmlStreamWriter.writeStartElement("repositoryObjects");
            new CompareInputHelper().addServerDetails(xmlStreamWriter, compareInputData);
            xmlStreamWriter.writeStartElement("targetRepositoryPath");
            xmlStreamWriter.writeCharacters(targetRepositoryPath);
            xmlStreamWriter.writeEndElement();
            xmlStreamWriter.writeStartElement("serviceEndPoint");
            xmlStreamWriter.writeCharacters(compareInputData.getServiceEndPoint());
            xmlStreamWriter.writeEndElement();
            xmlStreamWriter.writeEndElement();
            // Flushing pushes any buffered output into the StringWriter before it is returned.
            xmlStreamWriter.flush();
            xmlStreamWriter.close();
        } catch (Exception ex) {
            TRACER.debug("Exception while generating repository Object request", ex);
        }
        return xmlString;
    }

    /**
     *
     * This method accepts the Client Local Repository Objects and Server
     * Repository Objects along with the source tag and returns the list of
     * CompareResult object with respect to each of the Objects from both the repositories
     *
     * @param sourceRepositoryObjectList
     * @param targetRepositoryObjectList
     * @param sourceTag
     * @return
     */
    public static List<CompareResult> getCompareRepositoryResult(List<RepositoryObject> sourceRepositoryObjectList, List<RepositoryObject> targetRepositoryObjectList, String sourceTag) {
        // Merge walk over two lists sorted by the same key, path followed by name. Example: the
        // source holds /a/x and /b/y, and the target holds /b/y and /c/z. /a/x sorts before /b/y,
        // so it becomes a source-only row. /b/y then matches and becomes a paired row. The target
        // list still holds /c/z, which the last drain loop adds as a target-only row.
        List<CompareResult> compareResultList = new ArrayList<>();
        // Sorts the caller's lists in place. The sort key must match the full path built below, or
        // the ordered walk would pair the wrong objects.
        sourceRepositoryObjectList.sort(Comparator.comparing((RepositoryObject o) -> o.getPath() + o.getName()));
        targetRepositoryObjectList.sort(Comparator.comparing((RepositoryObject o) -> o.getPath() + o.getName()));
        int sIndex = 0;
        int tIndex = 0;
        while (sIndex < sourceRepositoryObjectList.size() && tIndex < targetRepositoryObjectList.size()) {
            RepositoryObject sourceRepositoryObject = sourceRepositoryObjectList.get(sIndex);
            RepositoryObject targetRepositoryObject = targetRepositoryObjectList.get(tIndex);
            if (sourceRepositoryObject != null && targetRepositoryObject != null) {
                String sourceFileName = sourceRepositoryObject.getName();
                String targetFileName = targetRepositoryObject.getName();
                String sourceFullPath = sourceRepositoryObject.getPath() + sourceFileName;
                String targetFullPath = targetRepositoryObject.getPath() + targetFileName;
                // Equal keys pair the two objects. The similarity flag is evaluated as an argument
                // before populateCompareObject runs, so it sees the raw modificator values, not
                // the localized deleted-user text.
                if (sourceFullPath.compareTo(targetFullPath) == 0) {
                    compareResultList.add(populateCompareObject(sourceRepositoryObject, targetRepositoryObject, isRepositoryObjectsSame(sourceRepositoryObject, targetRepositoryObject), sourceTag));
                    sIndex++;
                    tIndex++;
                } else if (sourceFullPath.compareTo(targetFullPath) < 0) {
                    compareResultList.add(populateCompareSourceOrTargetObject(sourceRepositoryObject, true));
                    sIndex++;
                } else if (sourceFullPath.compareTo(targetFullPath) > 0) {
                    compareResultList.add(populateCompareSourceOrTargetObject(targetRepositoryObject, false));
                    tIndex++;
                }
            }
        }

        // Once one list is used up, whatever remains in the other list has no partner and is added
        // as one-sided rows.
        while (sIndex < sourceRepositoryObjectList.size()) {
            RepositoryObject sourceRepositoryObject = sourceRepositoryObjectList.get(sIndex);
            if (sourceRepositoryObject != null) {
                compareResultList.add(populateCompareSourceOrTargetObject(sourceRepositoryObject, true));
                sIndex++;
            }
        }

        while (tIndex < targetRepositoryObjectList.size()) {
            RepositoryObject targetRepositoryObject = targetRepositoryObjectList.get(tIndex);
            if (targetRepositoryObject != null) {
                compareResultList.add(populateCompareSourceOrTargetObject(targetRepositoryObject, false));
                tIndex++;
            }
        }
        // The final order of the rows is left to CompareResultUtil.sortEmptyValueLast.
        return CompareResultUtil.sortEmptyValueLast(compareResultList);
    }

    /**
     * Builds a paired row whose local and remote values are the two names and whose children are
     * the detail rows. A deleted_user modificator is rewritten on the passed objects themselves,
     * so the change stays for any later use of those objects.
     */
    public static CompareResult populateCompareObject(RepositoryObject sourceRepositoryObject, RepositoryObject targetRepositoryObject, boolean isSimilar, String sourceTag) {
        if (sourceRepositoryObject.getModificator().equals(DELETED_USER_STRING)) {
            sourceRepositoryObject.setModificator(BasePanel.getLangString(DELETED_USER));
        }
        if (targetRepositoryObject.getModificator().equals(DELETED_USER_STRING)) {
            targetRepositoryObject.setModificator(BasePanel.getLangString(DELETED_USER));
        }
        CompareResult compareResult = populateCompareElement(sourceRepositoryObject.getName(), targetRepositoryObject.getName(), isSimilar);
        compareResult.setCompareResults(populateDetailCompareElement(sourceRepositoryObject, targetRepositoryObject, sourceTag));
        return compareResult;
    }

    /**
     * Builds a row for an object found on one side only. isSource decides whether the name goes in
     * the local or the remote column; the other column stays empty, and the row is always marked
     * not similar.
     */
    public static CompareResult populateCompareSourceOrTargetObject(RepositoryObject repositoryObject, boolean isSource) {
        if (repositoryObject.getModificator().equals(DELETED_USER_STRING)) {
            repositoryObject.setModificator(BasePanel.getLangString(DELETED_USER));
        }
        CompareResult compareResult;
        if (isSource) {
            compareResult = populateCompareElement(repositoryObject.getName(), "", false);
        } else {
            compareResult = populateCompareElement("", repositoryObject.getName(), false);
        }
        compareResult.setCompareResults(populateDetailCompareSourceOrTargetElement(repositoryObject, isSource));
        return compareResult;
    }

    /**
     * Top-level row: a plain CompareResult with no compare name set.
     */
    private static CompareResult populateCompareElement(String sourceElement, String targetElement, boolean isSimilar) {
        CompareResult compareResult = new CompareResult();
        compareResult.setLocalResult(sourceElement);
        compareResult.setRemoteResult(targetElement);
        compareResult.setSimilar(isSimilar);
        return compareResult;
    }

    /**
     * Detail row: a CompareLibraryResult that carries a localized label in compareName beside the
     * two values.
     */
    private static CompareResult populateCompareDetailElement(String sourceElement, String targetElement, String compareName, boolean isSimilar) {

        CompareResult compareResult = new CompareLibraryResult();
        compareResult.setLocalResult(sourceElement);
        compareResult.setRemoteResult(targetElement);
        compareResult.setCompareName(compareName);
        compareResult.setSimilar(isSimilar);
        return compareResult;
    }

    /**
     * True only if name, size, path, modificator and MD5 all match. The modified date is not part
     * of this test, so a paired row can be similar while its date detail row differs.
     */
    public static boolean isRepositoryObjectsSame(RepositoryObject sourceRepositoryObject, RepositoryObject targetRepositoryObject) {
        return sourceRepositoryObject.getName().equals(targetRepositoryObject.getName()) && sourceRepositoryObject.getContentSize() == targetRepositoryObject.getContentSize() && sourceRepositoryObject.getPath().equals(targetRepositoryObject.getPath()) && sourceRepositoryObject.getModificator().equals(targetRepositoryObject.getModificator()) && sourceRepositoryObject.getContentMD5().equals(targetRepositoryObject.getContentMD5());
    }

    /**
     * Six detail rows in a fixed order: file name, size, path, modifier, modified date and MD5.
     * Each row is flagged by its own equality test, and dates are compared through their toString
     * text.
     */
    private static List<CompareResult> populateDetailCompareElement(RepositoryObject sourceRepositoryObject, RepositoryObject targetRepositoryObject, String sourceTag) {

        List<CompareResult> compareResultList = new ArrayList<>();
        compareResultList.add(populateCompareDetailElement(sourceRepositoryObject.getName(), targetRepositoryObject.getName(), BasePanel.getLangString("RepositoryContentTabDetailsViewFilenameRow"), sourceRepositoryObject.getName().equals(targetRepositoryObject.getName())));
        compareResultList.add(populateCompareDetailElement(Long.toString(sourceRepositoryObject.getContentSize()), Long.toString(targetRepositoryObject.getContentSize()), BasePanel.getLangString("RepositoryContentTabDetailsViewSizeRow"), sourceRepositoryObject.getContentSize() == targetRepositoryObject.getContentSize()));
        compareResultList.add(populateCompareDetailElement(sourceRepositoryObject.getPath(), targetRepositoryObject.getPath(), BasePanel.getLangString("RepositoryContentTabDetailsViewPathRow"), sourceRepositoryObject.getPath().equals(targetRepositoryObject.getPath())));
        compareResultList.add(populateCompareDetailElement(sourceRepositoryObject.getModificator(), targetRepositoryObject.getModificator(), BasePanel.getLangString("RepositoryContentTabDetailsViewModifierRow"), sourceRepositoryObject.getModificator().equals(targetRepositoryObject.getModificator())));
        compareResultList.add(populateCompareDetailElement(sourceRepositoryObject.getModified().toString(), targetRepositoryObject.getModified().toString(), BasePanel.getLangString("RepositoryContentTabDetailsViewModifiedDateRow"), sourceRepositoryObject.getModified().toString().equals(targetRepositoryObject.getModified().toString())));
        compareResultList.add(populateCompareDetailElement(sourceRepositoryObject.getContentMD5(), targetRepositoryObject.getContentMD5(), BasePanel.getLangString("RepositoryContentTabDetailsViewMD5SumRow"), sourceRepositoryObject.getContentMD5().equals(targetRepositoryObject.getContentMD5())));
        // A seventh row is added only when the MD5 sums differ and both sides have content type
        // application/xml. It carries the two paths, an empty label, the create-button flag and
        // the source tag, which lets the table offer a content diff for that file.
        if (!sourceRepositoryObject.getContentMD5().equals(targetRepositoryObject.getContentMD5())
                && sourceRepositoryObject.getContentType().equals("application/xml")
                && targetRepositoryObject.getContentType().equals("application/xml")) {
            CompareResult compareResult = populateCompareDetailElement(sourceRepositoryObject.getPath(), targetRepositoryObject.getPath(), "", true);
            compareResult.setCreateButton(true);
            compareResult.setSourceTag(sourceTag);
            compareResultList.add(compareResult);
        }

        return compareResultList;
    }

    /**
     * One-sided detail rows use the same six labels in the same order as the paired version. The
     * object's values go in the column chosen by isSource, every row is marked not similar, and no
     * diff-button row is added.
     */
    private static List<CompareResult> populateDetailCompareSourceOrTargetElement(RepositoryObject repositoryObject, boolean isSource) {
        List<CompareResult> compareResultList = new ArrayList<>();
        if (isSource) {
            compareResultList.add(populateCompareDetailElement(repositoryObject.getName(), "", BasePanel.getLangString("RepositoryContentTabDetailsViewFilenameRow"), false));
            compareResultList.add(populateCompareDetailElement(Long.toString(repositoryObject.getContentSize()), "", BasePanel.getLangString("RepositoryContentTabDetailsViewSizeRow"), false));
            compareResultList.add(populateCompareDetailElement(repositoryObject.getPath(), "", BasePanel.getLangString("RepositoryContentTabDetailsViewPathRow"), false));
            compareResultList.add(populateCompareDetailElement(repositoryObject.getModificator(), "", BasePanel.getLangString("RepositoryContentTabDetailsViewModifierRow"), false));
            compareResultList.add(populateCompareDetailElement(repositoryObject.getModified().toString(), "", BasePanel.getLangString("RepositoryContentTabDetailsViewModifiedDateRow"), false));
            compareResultList.add(populateCompareDetailElement(repositoryObject.getContentMD5(), "", BasePanel.getLangString("RepositoryContentTabDetailsViewMD5SumRow"), false));
        } else {
            compareResultList.add(populateCompareDetailElement("", repositoryObject.getName(), BasePanel.getLangString("RepositoryContentTabDetailsViewFilenameRow"), false));
            compareResultList.add(populateCompareDetailElement("", Long.toString(repositoryObject.getContentSize()), BasePanel.getLangString("RepositoryContentTabDetailsViewSizeRow"), false));
            compareResultList.add(populateCompareDetailElement("", repositoryObject.getPath(), BasePanel.getLangString("RepositoryContentTabDetailsViewPathRow"), false));
            compareResultList.add(populateCompareDetailElement("", repositoryObject.getModificator(), BasePanel.getLangString("RepositoryContentTabDetailsViewModifierRow"), false));
            compareResultList.add(populateCompareDetailElement("", repositoryObject.getModified().toString(), BasePanel.getLangString("RepositoryContentTabDetailsViewModifiedDateRow"), false));
            compareResultList.add(populateCompareDetailElement("", repositoryObject.getContentMD5(), BasePanel.getLangString("RepositoryContentTabDetailsViewMD5SumRow"), false));
        }
        return compareResultList;
    }

    /**
     * Reads the source file content through the repository client, then fetches the target file
     * content from the server and shows both as an XML diff.
     */
    public static void getCompareRepositoryFileContentWindow(Component parent, String localRepositoryFilePath, String targetRepositoryPath, CompareInputData compareInputData) throws VelnonexException {
        // A one-element array lets the anonymous worker hand its result back, since a local
        // variable it captures must be effectively final.
        final String[] response = new String[1];
        RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
        String sourceText;
        String sourceTag = compareInputData.getSelectedTagName();
        // A set tag other than HEAD, in any letter case, loads that tagged version; an unset tag
        // or HEAD loads the current object.
        if (StringUtil.isSet(sourceTag) && !"HEAD".equalsIgnoreCase(sourceTag)) {
            RepositoryObject repositoryObject = repositoryClient.getObject(localRepositoryFilePath, sourceTag);
            RepositoryObjectData repositoryObjectData = new RepositoryObjectData(repositoryObject);
            sourceText = repositoryObjectData.getStringContent(sourceTag);
        } else {
            RepositoryObject repositoryObject = repositoryClient.getObject(localRepositoryFilePath);
            RepositoryObjectData repositoryObjectData = new RepositoryObjectData(repositoryObject);
            sourceText = repositoryObjectData.getStringContent();
        }
        IBISWorkerThread worker = new IBISWorkerThread() {
            @Override
            public void run() {
                try {
                    // Sets the endpoint on the shared compareInputData before the request is
                    // built, so the request names the single-file endpoint. The change stays on
                    // that object after this call.
                    compareInputData.setServiceEndPoint("/repository/files/file");
                    response[0] = CompareRepositoryUtil.getTargetRepositoryObjects(compareInputData, targetRepositoryPath);
                } catch (VelnonexException e) {
                    TRACER.error("getCompareRepositoryFileContentWindow()", e);
                }
            }

        };
        WorkerDialog d = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), worker);
        d.setWorkerName(BasePanel.getLangString("CompareProcessEngine.fetch.info"));
        d.setWorkerInfo(null);
        // The dialog can be cancelled so the user can abandon a slow fetch; the cancel branch
        // below interrupts the worker.
        d.setCancelable(true);
        d.setDisplayError(true);
        d.show();
        // After the dialog, a cancel interrupts the worker and ends here. The steps below run only
        // with a usable response[0].
        if (d.isCancelButtonPressed()) {
            worker.interrupt();
            return;
        }
        // Stops without a diff for an unset reply or for the UserIsNotRegistered reply from
        // getTargetRepositoryObjects.
        if (!StringUtil.isSet(response[0]) || "UserIsNotRegistered".equals(response[0])) {
            return;
        }
        Document document = XmlUtil.getDocument(new StringReader(response[0]));
        // The target file content is the text of the reply's root element, which is parsed again
        // as its own XML document below.
        String targetText = document.getRootElement().getText();
        XmlDiffPanel xmlDiffPanel = new XmlDiffPanel();
        // The local source text is passed as the first document and the fetched target text as the
        // second.
        xmlDiffPanel.setDocuments(XmlUtil.getDocument(new StringReader(sourceText)), XmlUtil.getDocument(new StringReader(targetText)));
        xmlDiffPanel.showDialog(parent);

    }
}
