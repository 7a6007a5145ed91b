/*
 * Compares the local installation's license and libraries with a remote one, and builds and sends
 * the XML request that asks for that comparison. generateCompareRequest streams a CompareRequest
 * document from CompareInputData, and compareAndGetResults sends it through the non-blocking
 * client. getResultFromResponseByType extracts one typed body from the reply, which
 * licenseCompareResult or libraryCompareResult turn into CompareResult rows that carry nested
 * detail rows. Detail lists are built by deduplicating and sorting both sides and then either
 * pairing values by index (addCompleteResultDetail) or merging them by value
 * (detailedCompareResult with addPendingResult). sortEmptyValueLast orders the rows, and
 * setColorCoding picks a display colour for a row list; the class keeps no mutable state.
 */
package com.velnonex.ibis.configuration.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.client.LibrariesIbisSoapClient;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.compare.helper.CompareInputHelper;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.licensing.VelnonexLicenseReader;
import com.velnonex.ibis.licensing.License;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.awt.Color;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompareResultUtil {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(CompareResultUtil.class);
    
    /**
     * Attribute name shared by the report, diagrams and modules request elements.
     */
    public static final String GROUP = "group";
    
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private CompareResultUtil(){
        
    }
    
    /**
     * Pairs local and remote values by position after each list is deduplicated and sorted, and
     * replaces the child results of compareIps with one row per index. Example: local [b,a,a] and
     * remote [a] become [a,b] and [a], giving a/a similar and b/"" not similar. Because pairing is
     * by index rather than by value, a value missing on one side shifts every later pairing;
     * detailedCompareResult is the value-matching alternative.
     */
    public static void addCompleteResultDetail(List<String> remoteList, List<String> localList, CompareResult compareIps) {
        
        List<CompareResult> listCompareResult = new ArrayList<>();
        
        List<String> sortedLocalList = removeDuplicateAndSort(localList);
        List<String> sortedRemoteList = removeDuplicateAndSort(remoteList);
        
        // Runs to the length of the longer list, so the shorter side is padded with "" in the
        // branches below.
        for(int i =0; i < Math.max(sortedLocalList.size(), sortedRemoteList.size()); i++){
            CompareResult compareResult = new CompareResult();
            
            if(i < sortedLocalList.size() && i < sortedRemoteList.size()) {
                compareResult.setLocalResult(sortedLocalList.get(i));
                compareResult.setRemoteResult(sortedRemoteList.get(i));
                
                boolean result = sortedLocalList.get(i).equals(sortedRemoteList.get(i));
                compareResult.setSimilar(result);
            }
            else {
                // Reaching this branch means at least one list has ended; if the local one still
                // has items, the remote list has ended, otherwise only the remote list has items
                // left.
                if(i < sortedLocalList.size()) {
                    compareResult.setLocalResult(sortedLocalList.get(i));
                    compareResult.setRemoteResult("");
                    compareResult.setSimilar(false);
                }
                else {
                    compareResult.setLocalResult("");
                    compareResult.setRemoteResult(sortedRemoteList.get(i));
                    compareResult.setSimilar(false);
                }
            }
            listCompareResult.add(compareResult);
        }
        compareIps.setCompareResults(listCompareResult);
    }

    /**
     * Parses the remote license text and compares it with the local License singleton, producing
     * six rows: validity, threads, IPs, MACs, connectors and concurrent portal users. Each row has
     * top-level local and remote values, a similar flag and a detail list, and the finished list
     * is reordered by sortEmptyValueLast. VelnonexException is not caught here, so it reaches the
     * caller.
     */
    public static List<CompareResult> licenseCompareResult(String remoteResult) throws VelnonexException {
        
        VelnonexLicenseReader licenseReader = new VelnonexLicenseReader();
        // getBytes() without a charset encodes with the platform default charset before the reader
        // parses the bytes.
        VelnonexLicense targetVelnonexLicense = licenseReader.readLicense(new FastByteArrayInputStream(remoteResult.getBytes()));
        
        License licenseReadLocal = License.getInstance();
        
        CompareResult compareResultValidity = new CompareResult();
        CompareResult compareResultThreads = new CompareResult();
        CompareResult compareIps = new CompareResult();
        List<CompareResult> listCompareResult = new ArrayList<>();
        
        String localValidity = licenseReadLocal.getExpirationDateString();
        // The remote expiration date is formatted as an ISO local date (year-month-day) so it can
        // be compared as text with the local string.
        String remoteValidity = targetVelnonexLicense.getExpirationDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
        
        compareResultValidity.setLocalResult(localValidity);
        compareResultValidity.setRemoteResult(remoteValidity);
        // Drops the last character of the localized label; a 9-character label, for example, keeps
        // its first 8.
        compareResultValidity.setCompareName(BasePanel.getLangString("ASValidity").substring(0, BasePanel.getLangString("ASValidity").length()-1));
        
        // getListResult sets the similar flag, attaches a one-row detail and appends the row to
        // listCompareResult, so no separate add is needed here.
        getListResult(remoteValidity, compareResultValidity, listCompareResult,localValidity, remoteValidity);
        
        String localThreads = licenseReadLocal.getThreads();
        String remoteThreads = String.valueOf(targetVelnonexLicense.getThreadCount());
        
        compareResultThreads.setLocalResult(localThreads);
        compareResultThreads.setRemoteResult(remoteThreads);
        compareResultThreads.setCompareName(BasePanel.getLangString("MaxThreads").substring(0, BasePanel.getLangString("MaxThreads").length()-1));
        // getListResult recomputes this same flag from the same two strings.
        compareResultThreads.setSimilar(localThreads.equals(remoteThreads));
        
        getListResult(remoteResult, compareResultThreads, listCompareResult, localThreads, remoteThreads);
        
        compareIps.setCompareName("IPs");
        // The top-level values are counts, so the row is similar whenever the counts match even if
        // the contents differ. For example, local [x,y] against remote [z,w] is similar at this
        // level, while the detail built on the next call shows four unmatched rows.
        compareIps.setLocalResult(String.valueOf(licenseReadLocal.getIpNumber().size()));
        compareIps.setRemoteResult(String.valueOf(targetVelnonexLicense.getIp().size()));
        compareIps.setSimilar(String.valueOf(licenseReadLocal.getIpNumber().size()).equals(String.valueOf(targetVelnonexLicense.getIp().size())));
        
        // Argument order is remote then local, matching the signature of detailedCompareResult.
        detailedCompareResult(targetVelnonexLicense.getIp(), licenseReadLocal.getIpNumber(), compareIps);
        
        listCompareResult.add(compareIps);
        
        CompareResult compareMacs = new CompareResult();
        compareMacs.setCompareName("MACs");
        compareMacs.setLocalResult(String.valueOf(licenseReadLocal.getMacs().size()));
        compareMacs.setRemoteResult(String.valueOf(targetVelnonexLicense.getMac().size()));
        compareMacs.setSimilar(String.valueOf(licenseReadLocal.getMacs().size()).equals(String.valueOf(targetVelnonexLicense.getMac().size())));
        
        detailedCompareResult(targetVelnonexLicense.getMac(), licenseReadLocal.getMacs(), compareMacs);
        
        listCompareResult.add(compareMacs);
        
        CompareResult compareConnectors =  new CompareResult();
        compareConnectors.setCompareName(BasePanel.getLangString("HelpAboutPlugins3").substring(0, BasePanel.getLangString("HelpAboutPlugins3").length()-1));
        compareConnectors.setLocalResult(Integer.toString(licenseReadLocal.getPluginList().size()));
        compareConnectors.setRemoteResult(Integer.toString(targetVelnonexLicense.getPlugins().size()));
        // Compares the sizes as ints, which gives the same result as the string comparison used
        // for IPs and MACs.
        compareConnectors.setSimilar(licenseReadLocal.getPluginList().size() == targetVelnonexLicense.getPlugins().size());
        
        detailedCompareResult(targetVelnonexLicense.getPlugins(), licenseReadLocal.getPluginList(), compareConnectors);
        
        listCompareResult.add(compareConnectors);
        
        CompareResult conPortalUser = new CompareResult();
        conPortalUser.setCompareName(BasePanel.getLangString("ConcurrentPortalUser"));
        conPortalUser.setLocalResult(licenseReadLocal.getConcurrentPortalUser());
        conPortalUser.setRemoteResult(String.valueOf(targetVelnonexLicense.getConcurrentPortalUser()));
        conPortalUser.setSimilar(licenseReadLocal.getConcurrentPortalUser().equals(String.valueOf(targetVelnonexLicense.getConcurrentPortalUser())));
        
        // Single-element lists make addCompleteResultDetail produce exactly one detail row that
        // pairs the two values.
        List<String> concurrentUserLocalCompleteResult = new ArrayList<>();
        concurrentUserLocalCompleteResult.add(licenseReadLocal.getConcurrentPortalUser());
        
        List<String> concurrentUserRemoteCompleteResult = new ArrayList<>();
        concurrentUserRemoteCompleteResult.add(String.valueOf(targetVelnonexLicense.getConcurrentPortalUser()));
        
        addCompleteResultDetail(concurrentUserRemoteCompleteResult, concurrentUserLocalCompleteResult, conPortalUser);
        
        listCompareResult.add(conPortalUser);
        
        // Sorts in place with EmptyValueLastComparator and returns the same list object.
        return sortEmptyValueLast(listCompareResult);
    }

    /**
     * Keeps the first occurrence of each value, using a linear contains check that is quadratic in
     * the list size, then sorts in natural String order. Elements must be non-null, because the
     * natural-order sort would throw on null. An empty input gives an empty list.
     */
    public static List<String> removeDuplicateAndSort(List<String> list) {
        
        List<String> sortedList = new ArrayList<>();
        
        for(String item : list){
            if(!sortedList.contains(item)){
                sortedList.add(item);
            }
        }
        Collections.sort(sortedList);
        
        return sortedList;
    }

    /**
     * Appends one unmatched row for each element from index iterated to the end, with the other
     * side set to "". If iterated is already at or past the size, nothing is added.
     */
    public static void addPendingResult(List<String> list, int iterated, List<CompareResult> listCompareResult, boolean isLocal) {
        
        for (int i = iterated; i < list.size(); i++) {
            CompareResult compareResult = new CompareResult();
            if(isLocal){
                compareResult.setLocalResult(list.get(i));
                compareResult.setRemoteResult("");
            }
            else {
                compareResult.setRemoteResult(list.get(i));
                compareResult.setLocalResult("");
            }
            compareResult.setSimilar(false);
            listCompareResult.add(compareResult);
        }
    }

    /**
     * Merges two deduplicated, sorted lists by value, as in a sorted-merge walk, and replaces the
     * detail list of the given result. Example: local [a,c] and remote [b,c] give a as local-only
     * (a<b), then b as remote-only (c>b), then c/c similar. Rows come out in ascending value
     * order, apart from the tail rows appended at the end.
     */
    public static void detailedCompareResult(List<String> remoteList, List<String> localList, CompareResult detailedCompareResult) {
        
        List<CompareResult> listCompareResult = new ArrayList<>();
        
        List<String> sortedLocalList = removeDuplicateAndSort(localList);
        List<String> sortedRemoteList = removeDuplicateAndSort(remoteList);
        
        int lIterated = 0;
        int rIterated = 0;
        
        int l = 0; 
        int r = 0;
        
        // Stops as soon as either list is exhausted; the two addPendingResult calls then append
        // whatever remains.
        while( l < sortedLocalList.size() && r < sortedRemoteList.size()){
            
            CompareResult compareResult = new CompareResult();
            
            String localItem = sortedLocalList.get(l);
            String remoteItem = sortedRemoteList.get(r);
            
            // compareTo of zero is equal text here, so both cursors advance together.
            if(localItem.compareTo(remoteItem) == 0){
                compareResult.setLocalResult(localItem);
                compareResult.setRemoteResult(remoteItem);
                compareResult.setSimilar(true);
                l++;
                r++;
                
            }
            else {
                // A positive result means the remote item sorts first, so it has no local partner
                // and only r advances.
                if(localItem.compareTo(remoteItem) > 0){
                    compareResult.setRemoteResult(remoteItem);
                    compareResult.setLocalResult("");
                    compareResult.setSimilar(false);
                    r++;
                }
                else {
                    compareResult.setLocalResult(localItem);
                    compareResult.setRemoteResult("");
                    compareResult.setSimilar(false);
                    l++;
                }
            }
            listCompareResult.add(compareResult);
            
            // Records the cursors for the tail step. If either list is empty the loop never runs,
            // both stay 0, and every element of the other list becomes a pending row.
            lIterated = l;
            rIterated = r;
            
        }
        
        // At most one of these two calls adds rows, because the loop ends only when one side has
        // no items left.
        addPendingResult(sortedLocalList, lIterated, listCompareResult, true);
        addPendingResult(sortedRemoteList, rIterated, listCompareResult, false);
        
        detailedCompareResult.setCompareResults(listCompareResult);
    }

    /**
     * Sets the given row's similar flag from an equality check of the two strings, gives it a
     * one-row detail through addCompleteResultDetail, and appends it to listCompareResult. It is
     * used for the validity and thread rows.
     */
    private static void getListResult(String remoteResult, CompareResult compareResultThreads, List<CompareResult> listCompareResult, String localThreads, String remoteThreads) {
        
        compareResultThreads.setSimilar(localThreads.equals(remoteThreads));
        
        List<String> threadsLocalCompleteResult = new ArrayList<>();
        List<String> threadsRemoteCompleteResult = new ArrayList<>();
        
        CompareResult compareResult = new CompareResult();
        compareResult.setLocalResult(localThreads);
        compareResult.setRemoteResult(remoteResult);
        
        threadsLocalCompleteResult.add(localThreads);
        threadsRemoteCompleteResult.add(remoteThreads);
        
        addCompleteResultDetail(threadsRemoteCompleteResult, threadsLocalCompleteResult, compareResultThreads);
        
        listCompareResult.add(compareResultThreads);
    }

    /**
     * Returns an empty string when building or sending the request throws VelnonexException, and
     * null when no non-blocking client is available. Callers must handle both.
     */
    public static String compareAndGetResults(CompareInputData compareInputData) {
        
        String response = "";
        try {
            String requestXML = generateCompareRequest(compareInputData);
            I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
            // Sends the current user name, a fixed operation name and the generated XML; the call
            // may throw VelnonexException, which the catch below turns into the empty-string
            // result.
            response = client!=null ? client.getObject(CurrentUser.getName(), "compare_information", requestXML) : null;
        } catch (VelnonexException ex) {
            Tracer.error("compareAndGetResults()", ex);
        }
        return response;
    }
    
    /**
     * Streams a CompareRequest document: server details come from CompareInputHelper, then a
     * comparisons element holds one compare element per usable entry. For report, diagramsinfo and
     * modulesinfo entries, an extra element is written after that compare element. Any exception
     * is logged at debug level and swallowed, so the returned text can be partial or empty.
     */
    public static String generateCompareRequest(CompareInputData compareInputData)  {
        
        XMLOutputFactory outputFactory = new WstxOutputFactory();
        StringWriter writer = new StringWriter();
        
        try {
            XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
            xmlWriter.writeStartDocument("UTF-8", "1.0");
            xmlWriter.writeStartElement("CompareRequest");
            
            new CompareInputHelper().addServerDetails(xmlWriter, compareInputData);

            xmlWriter.writeStartElement("comparisons");
            for(String req : compareInputData.getCompareRequestList()) {
                // Entries for which StringUtil.isSet is false produce nothing at all, neither a
                // compare element nor an extra element.
                if(StringUtil.isSet(req)){
                    xmlWriter.writeStartElement("compare");
                    xmlWriter.writeCharacters(req);
                    xmlWriter.writeEndElement();
                    
                    // The extra element is a sibling written after the compare element, inside
                    // comparisons; any other value gets only the compare element.
                    switch (req) {
                        case "report":
                            createReportRequest(compareInputData, xmlWriter);
                            break;
                        case "diagramsinfo":
                            getDiagramCompareRequest(xmlWriter, compareInputData);
                            break;
                        case "modulesinfo":
                            getModuleCompareRequest(xmlWriter, compareInputData);
                            break;
                        default:
                            break;
                    }
                }
                
            }
            // End calls must mirror the start calls in reverse: this one closes comparisons, and
            // the next closes CompareRequest.
            xmlWriter.writeEndElement();
            //end CompareRequest element
            xmlWriter.writeEndElement();
            //end document
            xmlWriter.writeEndDocument();
            // Flushing before close ensures the StringWriter holds the complete document when
            // toString runs.
            xmlWriter.flush();
            xmlWriter.close();
        } catch (Exception ex) {
            Tracer.debug("Exception while generating compare request", ex);
        }

        return writer.toString();
    }
    
    /**
     * Writes a report element with a user attribute ("" when null), a group attribute only when a
     * group is set, a scope attribute, and the compare name as text ("" when null).
     */
    private static void createReportRequest(CompareInputData compareInputData, XMLStreamWriter xmlWriter) throws XMLStreamException{
        xmlWriter.writeStartElement("report");
            xmlWriter.writeAttribute("user", compareInputData.getCompareUser()==null?"":compareInputData.getCompareUser());
            if(compareInputData.getCompareGroup() != null){
                xmlWriter.writeAttribute(GROUP, compareInputData.getCompareGroup());
            }
            
            String userScope = compareInputData.getCompareScope();
            // Keeps the text after the first colon and removes spaces, so "Group: My Team" becomes
            // "MyTeam". Without a colon, indexOf returns -1 and substring(0) keeps the whole
            // string; a null scope writes "".
            xmlWriter.writeAttribute("scope", userScope!=null?userScope.substring(userScope.indexOf(":")+1).replace(" ", ""):"");
            xmlWriter.writeCharacters(compareInputData.getCompareName()!=null?compareInputData.getCompareName():"");
        xmlWriter.writeEndElement();
    }
    
    /**
     * Writes a diagrams element in which every attribute is always present, with null values
     * replaced by "".
     */
    private static void getDiagramCompareRequest(XMLStreamWriter xmlWriter, CompareInputData compareInputData ) throws XMLStreamException {
        
        xmlWriter.writeStartElement("diagrams");
        xmlWriter.writeAttribute("user", returnEmptyStringIfNULL(compareInputData.getCompareUser()));
        xmlWriter.writeAttribute("name", returnEmptyStringIfNULL(compareInputData.getCompareName()));
        xmlWriter.writeAttribute("type", returnEmptyStringIfNULL(compareInputData.getModelType()));
        xmlWriter.writeAttribute(GROUP, returnEmptyStringIfNULL(compareInputData.getCompareGroup()));
        xmlWriter.writeAttribute("userscope", returnEmptyStringIfNULL(compareInputData.getCompareScope()));
        xmlWriter.writeAttribute("version", returnEmptyStringIfNULL(compareInputData.getModelVersion()));
        xmlWriter.writeAttribute("tag", returnEmptyStringIfNULL(compareInputData.getSelectedTagName()));
        // The four text calls run together with no separator; for example user "u1", name "n",
        // type "t" and an empty group give the text "u1nt".
        xmlWriter.writeCharacters(returnEmptyStringIfNULL(compareInputData.getCompareUser()));
        xmlWriter.writeCharacters(returnEmptyStringIfNULL(compareInputData.getCompareName()));
        xmlWriter.writeCharacters(returnEmptyStringIfNULL(compareInputData.getModelType()));
        xmlWriter.writeCharacters(returnEmptyStringIfNULL(compareInputData.getCompareGroup()));
        xmlWriter.writeEndElement();
    }
    
    /**
     * Maps null to "" so XMLStreamWriter always receives a string for attributes and text.
     */
    private static String returnEmptyStringIfNULL(String value){
        if (null != value) {
            return value;
         }
        return "";
    }
    
    /**
     * Same attributes and text layout as getDiagramCompareRequest; only the element name differs.
     */
    private static void getModuleCompareRequest(XMLStreamWriter xmlWriter, CompareInputData compareInputData) throws XMLStreamException {

        xmlWriter.writeStartElement("modules");
        xmlWriter.writeAttribute("user", returnEmptyStringIfNULL(compareInputData.getCompareUser()));
        xmlWriter.writeAttribute("name", returnEmptyStringIfNULL(compareInputData.getCompareName()));
        xmlWriter.writeAttribute("type", returnEmptyStringIfNULL(compareInputData.getModelType()));
        xmlWriter.writeAttribute(GROUP, returnEmptyStringIfNULL(compareInputData.getCompareGroup()));
        xmlWriter.writeAttribute("userscope", returnEmptyStringIfNULL(compareInputData.getCompareScope()));
        xmlWriter.writeAttribute("version", returnEmptyStringIfNULL(compareInputData.getModelVersion()));
        xmlWriter.writeAttribute("tag", returnEmptyStringIfNULL(compareInputData.getSelectedTagName()));
        xmlWriter.writeCharacters(returnEmptyStringIfNULL(compareInputData.getCompareUser()));
        xmlWriter.writeCharacters(returnEmptyStringIfNULL(compareInputData.getCompareName()));
        xmlWriter.writeCharacters(returnEmptyStringIfNULL(compareInputData.getModelType()));
        xmlWriter.writeCharacters(returnEmptyStringIfNULL(compareInputData.getCompareGroup()));
        xmlWriter.writeEndElement();
    }

    /**
     * Parses the response with dom4j and walks the children of the root's Responses element. It
     * returns the Body text of the first child whose Type text equals type, or "" when none
     * matches. Each child is expected to have Type and Body elements, because dom4j's
     * element(name) returns null when the element is absent.
     */
    public static String getResultFromResponseByType(String response, String type) throws VelnonexException {
        String result = "";
        Element requestElement = XmlUtil.getDocument(new StringReader(response)).getRootElement();
        Iterator<Element> iterator = requestElement.element("Responses").elementIterator();

        while (iterator.hasNext()) {
            Element element = iterator.next();
            String tempType = element.element("Type").getText();
            if(tempType.equals(type)){
                if(type.equals("edirules")){
                    return element.element("Body").getText();
                }
                else {
                    return element.element("Body").getText();
                }
            }
        }
        return result;
    }

    /**
     * Fetches local library details through LibrariesIbisSoapClient, parses both XML strings into
     * LibraryInfo lists and sorts them. It then matches them with
     * compareLocalAndRemoteLibraryResults, localizes each row name and recomputes the similar
     * flags.
     */
    public static List<CompareResult> libraryCompareResult(String remoteResult) throws VelnonexException {
        
        
        I_IBISClientInterface ibisClientInterface = IBISClient.getNonBlockingInstance();
        LibrariesIbisSoapClient client = new LibrariesIbisSoapClient(ibisClientInterface, CurrentUser.getName());
                
        List<LibraryInfo> libraryInfoResultsRemote = readLibraryInformationFromInputXml(remoteResult);
        Set<String> localResultSet = client.getLibraryDetails();
        
        // Only the first element of the returned set is parsed; an empty set makes next() throw
        // NoSuchElementException.
        List<LibraryInfo> libraryInfoResultsLocal = readLibraryInformationFromInputXml(localResultSet.iterator().next());
        
        // Sorting uses LibraryInfo's natural ordering, which fixes the order of rows within the
        // local and remote groups before the final sort.
        Collections.sort(libraryInfoResultsRemote);
        Collections.sort(libraryInfoResultsLocal);
        
        List<CompareResult> compareResults = compareLocalAndRemoteLibraryResults(libraryInfoResultsRemote, libraryInfoResultsLocal);
        
        for(Iterator<CompareResult> iCompareResult = compareResults.iterator();iCompareResult.hasNext(); ){
            CompareResult compareResult = iCompareResult.next();
            // The row name holds the library type and is replaced with the localized string that
            // uses the type as its key.
            compareResult.setCompareName(BasePanel.getLangString(compareResult.getCompareName()));
            List<CompareResult> compareResultDetail = compareResult.getCompareResults();
            
            for(Iterator<CompareResult> iCommareResultDetail = compareResultDetail.iterator();iCommareResultDetail.hasNext();){
                CompareResult compareResult1 = iCommareResultDetail.next();
                
                // Recomputes each detail flag with plain string equality, overwriting the flags
                // set during matching.
                compareResult1.setSimilar(compareResult1.getLocalResult().equals(compareResult1.getRemoteResult()));
            }
            // The parent row is similar only if detail rows 0 to 2 (name, size and MD5) match; row
            // 3, last modified, does not affect it.
            compareResult.setSimilar(isLibraryObjectSame(compareResultDetail));
        }
        
        return sortEmptyValueLast(compareResults);
        
    }
    
    /**
     * Requires at least three detail rows; getCompareLibraryDetailedList always creates four.
     */
    private static boolean isLibraryObjectSame(List<CompareResult> compareResultDetail) {
        return compareResultDetail.get(0).isSimilar() && compareResultDetail.get(1).isSimilar() && compareResultDetail.get(2).isSimilar();
    }
    
    /**
     * Parses the XML into a W3C DOM and builds one LibraryInfo per child node of the root. Any
     * exception is logged, and the libraries parsed so far are returned; a null document gives an
     * empty list.
     */
    private static List<LibraryInfo> readLibraryInformationFromInputXml(String libraryXml){
        
        List<LibraryInfo> libraryInfoResults = new ArrayList<>();
        
        Tracer.debug("readLibraryInformationFromInputXml()");
        try{
            //get the XML Document to parse
            Document xmlDocument = XmlW3CUtil.convertFrom(libraryXml); 

            if (xmlDocument != null){
                
                NodeList rootList = xmlDocument.getDocumentElement().getChildNodes();

                for (int x=0; x < rootList.getLength(); x++){
                  //each child of the root element describes one library
                  Node logNode = rootList.item(x);

                  //the library fields are the children in order: name, type, size, MD5, last modified
                  NodeList list = logNode.getChildNodes();
                  // The positions count child nodes, not only elements, so whitespace text between
                  // the field elements would shift every field; the input must have no such
                  // whitespace.
                  LibraryInfo libInfo = new LibraryInfo();
                  libInfo.setLibraryName(list.item(0).getTextContent());
                  libInfo.setLibraryType(list.item(1).getTextContent());
                  
                  libInfo.setLibrarySize(list.item(2).getTextContent());
                  libInfo.setLibraryMD5(list.item(3).getTextContent());
                  libInfo.setLibraryLastModified(list.item(4).getTextContent());

                  libraryInfoResults.add(libInfo);
                  if (Tracer.isDebugEnabled()) Tracer.debug(x+".) logNodeName="+logNode.getNodeName());
                }
            }
        }  catch (Exception ex) {
         Tracer.error("Throwable caught ..."+ ex.getMessage(), ex);
        }
        Tracer.debug("readLibraryInformation -> return OK");
        return libraryInfoResults;
    }

    /**
     * Works in two passes. First it creates a row for every local library, with remote "" and
     * details compared against an empty LibraryInfo. Then it matches each remote library to a
     * local row by type and name, filling the remote side on a match; unmatched remote libraries
     * get local-only-empty rows appended after all local rows. Example: local [A] and remote [A,B]
     * give row A matched and similar, then row B with local "".
     */
    public static List<CompareResult> compareLocalAndRemoteLibraryResults(List<LibraryInfo> remoteList, List<LibraryInfo> localList) {

        List<CompareResult> listFinalCompareResult = new ArrayList<>();
        

        for(Iterator<LibraryInfo> iLocalList = localList.iterator(); iLocalList.hasNext();){
            
            CompareResult compareResult = new CompareResult();
            LibraryInfo localItem = iLocalList.next();
            compareResult.setCompareName(localItem.getLibraryType());
            compareResult.setLocalResult(localItem.getLibraryName());
            compareResult.setRemoteResult("");
            compareResult.setSimilar(false);

            List<CompareResult> compareDetailList = new ArrayList<>();
            getCompareLibraryDetailedList(localItem, new LibraryInfo(), compareDetailList);
            
            compareResult.setCompareResults(compareDetailList);
            listFinalCompareResult.add(compareResult);
        }
        
        List<CompareResult> listRemoteCompareResult = new ArrayList<>();
        
        for(Iterator<LibraryInfo> iRemoteList = remoteList.iterator(); iRemoteList.hasNext();){
            
            boolean itemFound = false;
            LibraryInfo remoteItem = iRemoteList.next();
            
            // Linear search that stops at the first matching local row; a later duplicate local
            // row with the same type and name is never filled.
            for(Iterator<CompareResult> it = listFinalCompareResult.iterator();it.hasNext();){
                CompareResult compareResult = it.next();
                // A match needs only type and name to be equal; size, MD5 and last-modified
                // differences appear only in the detail rows.
                if(compareResult.getCompareName().equals(remoteItem.getLibraryType()) && compareResult.getLocalResult().equals(remoteItem.getLibraryName())){
                    compareResult.setRemoteResult(remoteItem.getLibraryName());
                    compareResult.setSimilar(true);

                    List<CompareResult> compareDetailList = compareResult.getCompareResults();
                    // The detail list is non-empty here, so getCompareLibraryDetailedList takes
                    // its update branch and reads only remoteItem.
                    getCompareLibraryDetailedList(new LibraryInfo(), remoteItem, compareDetailList);
                    compareResult.setCompareResults(compareDetailList);

                    itemFound = true;
                    break;
                }
                else {
                    itemFound = false;
                }
            }
            
            // Set by the last comparison of the search, and true only when the loop broke on a
            // match.
            if(!itemFound){
                
                CompareResult compareResultRemote = new CompareResult();
                compareResultRemote.setCompareName(remoteItem.getLibraryType());
                compareResultRemote.setLocalResult("");
                compareResultRemote.setRemoteResult(remoteItem.getLibraryName());
                compareResultRemote.setSimilar(false);
                
                List<CompareResult> compareDetailList = new ArrayList<>();
                getCompareLibraryDetailedList(new LibraryInfo(), remoteItem, compareDetailList);
            
                compareResultRemote.setCompareResults(compareDetailList);
                listRemoteCompareResult.add(compareResultRemote);
            }
        }
        listFinalCompareResult.addAll(listRemoteCompareResult);
        return listFinalCompareResult;
    }
    
    /**
     * Works in two modes. With an empty list it creates four rows (name, size, MD5, last modified)
     * from both items. With a non-empty list it fills the remote side of those four rows by index
     * and recomputes their flags. The update mode depends on that exact order and on the first row
     * being a CompareLibraryResult.
     */
    private static void getCompareLibraryDetailedList(LibraryInfo localItem, LibraryInfo remoteItem, List<CompareResult> compareDetailList){
        
        if (!compareDetailList.isEmpty()){
            
            // The cast holds for lists made by the create branch, which always adds a
            // CompareLibraryResult first.
            CompareLibraryResult compareDetailResult1 = (CompareLibraryResult) compareDetailList.get(0);
            compareDetailResult1.setRemoteResult(remoteItem.getLibraryName());
            compareDetailResult1.setSimilar(compareDetailResult1.getLocalResult().equals(remoteItem.getLibraryName()));
            
            CompareResult compareDetailResult2 = compareDetailList.get(1);
            compareDetailResult2.setRemoteResult(remoteItem.getLibrarySize());
            compareDetailResult2.setSimilar(compareDetailResult2.getLocalResult().equals(remoteItem.getLibrarySize()));
            
            CompareResult compareDetailResult3 = compareDetailList.get(2);
            compareDetailResult3.setRemoteResult(remoteItem.getLibraryMD5());
            compareDetailResult3.setSimilar(compareDetailResult3.getLocalResult().equals(remoteItem.getLibraryMD5()));
            
            CompareResult compareDetailResult4 = compareDetailList.get(3);
            compareDetailResult4.setRemoteResult(remoteItem.getLibraryLastModified());
            compareDetailResult4.setSimilar(compareDetailResult4.getLocalResult().equals(remoteItem.getLibraryLastModified()));

        }
        else {
            
            CompareLibraryResult compareDetailResult1 = new CompareLibraryResult();
            // The name label is a literal, while the other three labels come from language
            // resources.
            compareDetailResult1.setCompareName("Name");
            compareDetailResult1.setLocalResult(localItem.getLibraryName());
            compareDetailResult1.setRemoteResult(remoteItem.getLibraryName());
            compareDetailResult1.setSimilar(localItem.getLibraryName().equals(remoteItem.getLibraryName()));
            compareDetailList.add(compareDetailResult1);

            CompareResult compareDetailResult2 = new CompareLibraryResult();
            compareDetailResult2.setCompareName(BasePanel.getLangString("CompareProcessEngine.detaildialog.library.size"));
            compareDetailResult2.setLocalResult(localItem.getLibrarySize());
            compareDetailResult2.setRemoteResult(remoteItem.getLibrarySize());
            compareDetailResult2.setSimilar(localItem.getLibrarySize().equals(remoteItem.getLibrarySize()));
            compareDetailList.add(compareDetailResult2);

            CompareResult compareDetailResult3 = new CompareLibraryResult();
            compareDetailResult3.setCompareName(BasePanel.getLangString("CompareProcessEngine.detaildialog.library.MD5"));
            compareDetailResult3.setLocalResult(localItem.getLibraryMD5());
            compareDetailResult3.setRemoteResult(remoteItem.getLibraryMD5());
            compareDetailResult3.setSimilar(localItem.getLibraryMD5().equals(remoteItem.getLibraryMD5()));
            compareDetailList.add(compareDetailResult3);

            CompareResult compareDetailResult4 = new CompareLibraryResult();
            compareDetailResult4.setCompareName(BasePanel.getLangString("CompareProcessEngine.detaildialog.library.modified"));
            compareDetailResult4.setLocalResult(localItem.getLibraryLastModified());
            compareDetailResult4.setRemoteResult(remoteItem.getLibraryLastModified());
            compareDetailResult4.setSimilar(localItem.getLibraryLastModified().equals(remoteItem.getLibraryLastModified()));
            compareDetailList.add(compareDetailResult4);
        }
    }
    
    /**
     * Sorts the given list in place and returns it, so callers and the input share one list.
     */
    public static List<CompareResult> sortEmptyValueLast(List<CompareResult> result) {
        Collections.sort(result, new EmptyValueLastComparator());
        return result;
    }
    
    /**
     * Chooses the colour from the first row: red when only the remote side has a value,
     * CUSTOM_GREEN when only the local side has one, and otherwise blue if any row differs with
     * both sides filled. It returns black in all other cases, including a null or empty list.
     * Example: rows a/a (similar) and b/c (different) give blue.
     */
    public static Color setColorCoding(List<CompareResult> compareResultList){
        
        if(null != compareResultList && !compareResultList.isEmpty()){
            if(null != compareResultList.get(0).getRemoteResult() && !compareResultList.get(0).getRemoteResult().isEmpty() && (compareResultList.get(0).getLocalResult() == null || compareResultList.get(0).getLocalResult().isEmpty())){
                return Color.RED;
            }
            else {
                if(null != compareResultList.get(0).getLocalResult() && !compareResultList.get(0).getLocalResult().isEmpty() && (compareResultList.get(0).getRemoteResult() == null || compareResultList.get(0).getRemoteResult().isEmpty())){
                    return CompareConstants.CUSTOM_GREEN;
                }
                else {
                    if(getCompareResultDifferenceColor(compareResultList)){
                        return Color.BLUE;
                    }
                }
            }
        }
        return Color.BLACK;
    }

    /**
     * Returns true only for a row that is not similar and has non-empty values on both sides;
     * one-sided differences do not count.
     */
    private static boolean getCompareResultDifferenceColor(List<CompareResult> compareResultList) {
        
        for(CompareResult results: compareResultList){
            if(!results.isSimilar()){
                if(null != results.getRemoteResult() && !results.getRemoteResult().isEmpty() && null != results.getLocalResult() && !results.getLocalResult().isEmpty()){
                    return true;
                }
            }
        }
        return false;
    }
}
