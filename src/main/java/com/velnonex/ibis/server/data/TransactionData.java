/*
 * Holds the state of one running workflow process (ids, workflow and module names, start time,
 * invoking stacks, node, wait index and user-defined columns) and converts it between several
 * forms that share the same short keys such as p, g, w and cm. It can be built from constructor
 * arguments, from the children of a dom4j element, from a string map, or by parsing an is_trx/run
 * XML stream; the element, map and stream constructors all pass through fromMap. Output goes to a
 * StAX stream (writeTo), a hand-built XML string or file (toXMLString, writeToFileFlat), a map
 * (toHashMap), or a dom4j element. Once setAndFillElement attaches an element, several setters
 * mirror their changes into it.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.execution.LogTransactionData;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.xml.IBISXMLStreamReader;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.dom4j.Element;

/**
 * The element, map and both XML writers use one set of short keys, so a key added to any output
 * must also be read in fromMap to survive a round trip.
 */
public class TransactionData implements Serializable {

    static final IBISTracer Tracer = IBISTracer.getTracer(TransactionData.class);

    //transaction tags
    private static final String XML_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><is_trx version=\"1.0\"><run>";

    /**
     * The dom4j element this instance is mirrored into; it is null until setAndFillElement, and
     * while it is null the setters change only the fields.
     */
    private Element transactionDataElement;

    /**
     * Kept only in memory: no writer, map or reader includes it, so it is 0 after any
     * deserialization and in copies.
     */
    private long sectionId = 0l;
    private String processId;
    private String globalProcessId;
    private String workflowName;
    private String inputModuleName;
    private String tagName;
    private String logTAISInvokingWorkflowStack;
    private String logTAISInvokingModuleNameAndIdStack;
    private String logTAISInputFileNameStack;
    /**
     * These start as empty strings, but fromMap sets them to null when the keys cm, cf or ts are
     * missing.
     */
    private String currentModuleNameAndId = "";
    private String currentModuleInputFileName = "";
    private String timeProcessStart = "";
    private boolean isSynchronousMode;
    private boolean processStopped = false;
    private NodeName nodeName;

    /**
     * Written as k only when non-null, read back from k, and not carried over by copy().
     */
    private String key;

    /**
     * -1 means no wait index; getWaitTransactionDataIndexString turns it into an empty string, so
     * idx is left out of every output.
     */
    private int waitTransactionDataIndex = -1;

    /**
     * Serialized as the udc block by writeTo and toXMLString, but not by toHashMap or
     * setAndFillElement.
     */
    private IBISPropertyHandler userDefinedColumnPH = null;

    /**
     * The mode flag is matched case-insensitively here, while fromMap accepts only the exact text
     * true, so "TRUE" gives true here and false from a map. logTransactionData must not be null
     * because its three stacks are read directly; key and node name stay null.
     */
    public TransactionData(String processId, String workflowName, String inputModuleName, String isSynchronousMode,
                           String globalProcessId, LogTransactionData logTransactionData, String tagName) {
        this.processId = processId;
        this.workflowName = workflowName;
        this.inputModuleName = inputModuleName;
        this.isSynchronousMode = "true".equalsIgnoreCase(isSynchronousMode);
        this.globalProcessId = globalProcessId;
        this.logTAISInvokingWorkflowStack = logTransactionData.getInvokingWorkflowStack();
        this.logTAISInvokingModuleNameAndIdStack = logTransactionData.getInvokingModuleNameAndIdStack();
        this.logTAISInputFileNameStack = logTransactionData.getInputFileNameStack();
        this.tagName = tagName;
    }

    /**
     * Each direct child becomes a map entry keyed by its element name, so the element is expected
     * to use the short keys written by setAndFillElement.
     */
    public TransactionData(Element waitElement) {
        Tracer.debug("TransactionData: constructor with waitElement");
        this.fromMap(this.buildMap(waitElement));
    }

    /**
     * The map uses the keys produced by toHashMap; the handler is stored as given, whereas the
     * stream constructor turns an empty handler into null.
     */
    public TransactionData(HashMap<String, String> map, IBISPropertyHandler userDefinedColumnPH) {
        this.fromMap(map);
        this.userDefinedColumnPH = userDefinedColumnPH;
    }

    /**
     * The stream is consumed and closed by readData, and malformed XML arrives here as an
     * IOException.
     */
    public TransactionData(InputStream in) throws IOException {
        Tracer.debug("TransactionData: constructor with inputStream");
        MapBasedDataContainer dataContainer = this.readData(in);
        HashMap<String, String> stringValuesMap = dataContainer.getStringValuesMap();
        this.fromMap(stringValuesMap);
        this.userDefinedColumnPH = dataContainer.getPropertyHandlerWithUserDefinedColumns();
    }

    /**
     * Only direct children are read, with trimmed text; if a name repeats, the last child's value
     * wins.
     */
    private HashMap<String, String> buildMap(Element parentElement) {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator i = parentElement.elementIterator();
        while (i.hasNext()) {
            Element element = (Element) i.next();
            map.put(element.getName(), element.getTextTrim());
        }
        return map;
    }

    /**
     * Walks every start element of the document. Wrapper elements (is_trx, run, the
     * running-transaction roots, udc and wait) are not stored, udc is handed to
     * readUserDefinedColumnsElement, and every other element's text is stored under its name.
     * Example: <is_trx><run><p>7</p><w>wf</w></run></is_trx> gives {p=7, w=wf}.
     */
    private MapBasedDataContainer readData(InputStream in) throws IOException {

        HashMap<String, String> map = new HashMap<String, String>();
        IBISPropertyHandler propertyHandlerWithUserDefinedColumns = null;

        IBISXMLStreamReader reader = null;

        try {
            reader = new IBISXMLStreamReader(in);

            // Turns on at RUNNING_PROCESS and stays on for the rest of the document, so only
            // elements after that marker are translated from the long names.
            boolean oldNamingStyle = false;

            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    String name = reader.getLocalName();
                    if (name.equals("RUNNING_PROCESS")) {
                        oldNamingStyle = true;
                    }

                    if (!name.equals("is_trx") && !name.equals("run") && !name.equals("VELNONEX_IS_RUNNING_TRANSACTION") && !name.equals("RUNNING_PROCESS")
                        && !name.equals("udc") && !name.equals("wait")) {

                        // With old naming, a name outside the translation table throws
                        // IllegalArgumentException, which the XMLStreamException handler below
                        // does not catch.
                        String mapKey = oldNamingStyle ? this.translateOldToNewElementName(name) : name;
                        map.put(mapKey, reader.getElementText());

                    }
                    // udc is excluded from the map step above, and the helper advances the reader
                    // past its col children, so they never reach the outer loop as map entries.
                    if (name.equals("udc")) {
                        propertyHandlerWithUserDefinedColumns = this.readUserDefinedColumnsElement(reader);
                    }
                }
            }

        } catch (XMLStreamException ex) {
            Tracer.error("TransactionData:", ex);
            throw new IOException("given inputStream contains corrupted TransactionData", ex);
        } finally {
            // Both the reader and the caller's stream are closed here, on success and on failure
            // alike.
            StAXUtils.closeReaderQuietly(reader);
            IOUtils.closeQuietly(in);
        }

        return new MapBasedDataContainer(map, propertyHandlerWithUserDefinedColumns);
    }

    /**
     * Reads forward from the udc start tag. Each start element is taken as a column: its name
     * attribute becomes the property name and its text the value. The first end element returned
     * by next() ends the loop. Example: <udc><col name='a'>1</col></udc> yields property a=1.
     */
    private IBISPropertyHandler readUserDefinedColumnsElement(IBISXMLStreamReader reader) throws XMLStreamException {
        IBISPropertyHandler propertyHandlerToBeFilled = new IBISPropertyHandler();
        while (reader.hasNext()) {
            reader.next();
            if(reader.isStartElement()) {
                String columnName = reader.getAttributeValue(null, "name");
                propertyHandlerToBeFilled.setProperty(columnName, StAXUtils.readElementText(reader));
                continue;
            }
            if(reader.isEndElement()) break;
        }

        return propertyHandlerToBeFilled;
    }

    /**
     * Maps the long element names of the old format onto the short keys fromMap expects, e.g.
     * WorkflowName to w. Key, tag, stacks, node and idx have no old form, so those names are
     * rejected.
     */
    private String translateOldToNewElementName(String name) {
        String newStyleTag = null;
        switch (name) {
            case "ProcessId":
                newStyleTag = "p";
                break;
            case "GlobalProcessId":
                newStyleTag = "g";
                break;
            case "WorkflowName":
                newStyleTag = "w";
                break;
            case "InputModuleName":
                newStyleTag = "m";
                break;
            case "TimeProcessStart":
                newStyleTag = "ts";
                break;
            case "IsSynchronMode":
                newStyleTag = "sm";
                break;
            case "ProcessStopped":
                newStyleTag = "ps";
                break;
            case "CurrentModuleNameAndId":
                newStyleTag = "cm";
                break;
            case "CurrentModuleInputFileName":
                newStyleTag = "cf";
                break;
            default:
                throw new IllegalArgumentException("Source xml element name is invalid: " + name);
        }
        return newStyleTag;
    }

    /**
     * p, g, w, m, ts, cm, cf and k are always overwritten and become null when their key is
     * absent, while t, iw, im, if, n and idx are set only when present, so constructor values
     * survive. sm and ps are true only for the exact text true, and a non-numeric idx throws
     * NumberFormatException.
     */
    private void fromMap(HashMap<String, String> map) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("fromMap: map = " + map);
        }

        this.processId = map.get("p");
        this.globalProcessId = map.get("g");
        this.workflowName = map.get("w");
        this.inputModuleName = map.get("m");
        this.timeProcessStart = map.get("ts");
        this.isSynchronousMode = "true".equals(map.get("sm"));
        this.processStopped = "true".equals(map.get("ps"));
        this.currentModuleNameAndId = map.get("cm");
        this.currentModuleInputFileName = map.get("cf");
        this.key = map.get("k");

        if (map.containsKey("t")) {
            this.tagName = map.get("t");
        }

        if (map.containsKey("iw")) {
            this.logTAISInvokingWorkflowStack = map.get("iw");
        }

        if (map.containsKey("im")) {
            this.logTAISInvokingModuleNameAndIdStack = map.get("im");
        }

        if (map.containsKey("if")) {
            this.logTAISInputFileNameStack = map.get("if");
        }

        if (map.containsKey("n")) {
            this.nodeName = NodeName.nodeName(map.get("n"));
        }

        if (map.containsKey("idx")) {
            this.waitTransactionDataIndex = Integer.parseInt(map.get("idx"));
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Getter & setter section">
    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getGlobalProcessId() {
        return globalProcessId;
    }

    public void setGlobalProcessId(String globalProcessId) {
        this.globalProcessId = globalProcessId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getInputModuleName() {
        return inputModuleName;
    }

    public String getCurrentModuleNameAndId() {
        return currentModuleNameAndId;
    }

    public void setCurrentModuleNameAndId(String currentModuleNameAndId) {
        this.currentModuleNameAndId = currentModuleNameAndId;
    }

    public void setCurrentModuleInputFileName(String currentModuleInputFileName) {
        this.currentModuleInputFileName = currentModuleInputFileName;
    }

    public String getCurrentModuleInputFileName() {
        return currentModuleInputFileName;
    }

    /**
     * Used wherever cf is written, so a null file name is emitted as an empty element instead of
     * being skipped.
     */
    private String getCurrentModuleInputFileNameOrEmptyString() {
        return currentModuleInputFileName == null ? "" : currentModuleInputFileName;
    }

    public String getTimeProcessStart() {
        return timeProcessStart;
    }

    /**
     * Builds a new LogTransactionData from the three stack strings on each call.
     */
    public LogTransactionData getLogTransactionData() {
        return new LogTransactionData(logTAISInvokingWorkflowStack, logTAISInvokingModuleNameAndIdStack, logTAISInputFileNameStack);
    }

    /**
     * Goes through the individual setters, so an attached element is updated, or has its iw, im
     * and if children removed when a stack is empty.
     */
    public void setLogTransactionData(LogTransactionData logTransactionData) {
        this.setLogTAISInvokingWorkflowStack(logTransactionData.getInvokingWorkflowStack());
        this.setLogTAISInvokingModuleNameAndIdStack(logTransactionData.getInvokingModuleNameAndIdStack());
        this.setLogTAISInputFileNameStack(logTransactionData.getInputFileNameStack());
    }

    public String getLogTAISInvokingWorkflowStack() {
        return logTAISInvokingWorkflowStack;
    }

    public void setLogTAISInvokingWorkflowStack(String logTAISInvokingWorkflowStack) {
        this.logTAISInvokingWorkflowStack = logTAISInvokingWorkflowStack;

        // An empty or null stack removes the iw child rather than leaving an empty one, which
        // matches setAndFillElement never adding empty stacks.
        if (transactionDataElement != null) {
            setElementTextOrRemoveElementIfValueEmpty("iw", this.logTAISInvokingWorkflowStack);
        }
    }

    public String getLogTAISInvokingModuleNameAndIdStack() {
        return logTAISInvokingModuleNameAndIdStack;
    }

    public void setLogTAISInvokingModuleNameAndIdStack(String logTAISInvokingModuleNameAndIdStack) {
        this.logTAISInvokingModuleNameAndIdStack = logTAISInvokingModuleNameAndIdStack;

        if (transactionDataElement != null) {
            setElementTextOrRemoveElementIfValueEmpty("im", this.logTAISInvokingModuleNameAndIdStack);
        }
    }

    public String getLogTAISInputFileNameStack() {
        return logTAISInputFileNameStack;
    }

    public void setLogTAISInputFileNameStack(String logTAISInputFileNameStack) {
        this.logTAISInputFileNameStack = logTAISInputFileNameStack;

        if (transactionDataElement != null) {
            setElementTextOrRemoveElementIfValueEmpty("if", this.logTAISInputFileNameStack);
        }
    }

    /**
     * Throws NumberFormatException when processId is null or not a decimal long.
     */
    public long getProcessIdAsLong() {
        return Long.parseLong(processId);
    }

    /**
     * Strips the trailing id in parentheses, cutting at the last '(', so 'Split(a)(4)' gives
     * 'Split(a)'. Without a '(' it returns the input module name instead.
     */
    public String getModuleName() {
        if (currentModuleNameAndId != null && currentModuleNameAndId.contains("(")) {
            return currentModuleNameAndId.substring(0, currentModuleNameAndId.lastIndexOf("("));
        }
        return inputModuleName;
    }

    public String getModuleNameAndId() {
        return currentModuleNameAndId;
    }

    /**
     * Asks the execution data facade for the stored size of the current input. An IOException is
     * only traced and 0 is returned, so 0 can also mean the size is unknown.
     */
    public long getFileSize() {
        long fileSize = 0L;
        try {
            fileSize = IBISCore
                    .getAACExecutionDataFacade()
                    .getWFExecutionStreamSize(currentModuleInputFileName);
        } catch (IOException e) {
            Tracer.debug("getFileSize(): ", e);
        }

        return fileSize;
    }

    /**
     * Returns only the last path segment, e.g. 'in/order.xml' gives 'order.xml'.
     */
    public String getFileName() {
        return new File(currentModuleInputFileName).getName();
    }

    /**
     * Parses the digits after the last underscore of timeProcessStart, e.g. 'node1_12345' gives
     * 12345. Without an underscore lastIndexOf yields -1, so the whole string is parsed.
     */
    public long getStartTime() {
        return Long.parseLong(timeProcessStart.substring(timeProcessStart.lastIndexOf("_") + 1));
    }

    /**
     * Returns the flag as the text true or false, the same form written under ps.
     */
    public String getProcessStopped() {
        return Boolean.toString(processStopped);
    }

    /**
     * Does not touch an attached element; the ps child is refreshed only by the next
     * updateCurrentModule.
     */
    public void setProcessStopped(boolean isProcessStopped) {
        this.processStopped = isProcessStopped;
    }

    public IBISPropertyHandler getUserDefinedColumnPH() {
        return this.userDefinedColumnPH;
    }

    /**
     * An attached element must already hold cm, w and cf children, because element(...) is
     * dereferenced directly; setAndFillElement creates them. The start time and user-defined
     * columns go only into the fields, and ps is rewritten from the current processStopped flag.
     */
    public void updateCurrentModule(String currentModuleNameAndId, String currentModuleInputFileName, String timeProcessStart, String workflowName, IBISPropertyHandler userDefinedColumnPH) {
        this.currentModuleNameAndId = currentModuleNameAndId;
        this.currentModuleInputFileName = currentModuleInputFileName;
        this.timeProcessStart = timeProcessStart;
        this.workflowName = workflowName;
        this.userDefinedColumnPH = userDefinedColumnPH;

        if (transactionDataElement != null) {
            transactionDataElement.element("cm").setText(currentModuleNameAndId);
            transactionDataElement.element("w").setText(workflowName);
            transactionDataElement.element("cf").setText(this.getCurrentModuleInputFileNameOrEmptyString());
            setElementText("ps", this.getProcessStopped());
        }
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="convenience methods for string manipulation">
    public Vector<String> getLogTAISInvokingWorkflowStackAsList() {
        return splitLogTAISString(this.getLogTAISInvokingWorkflowStack());
    }

    public Vector<String> getLogTAISInvokingModuleNameAndIdStackAsList() {
        return splitLogTAISString(this.getLogTAISInvokingModuleNameAndIdStack());
    }

    public Vector<String> getLogTAISInputFileNameStackAsList() {
        return splitLogTAISString(this.getLogTAISInputFileNameStack());
    }

    /**
     * StringTokenizer treats each '#' as a separate delimiter rather than the three-character
     * '###'. As a result, empty parts vanish and a '#' inside a part splits it: 'A###B' gives [A,
     * B] and 'A#1###B' gives [A, 1, B]. An unset string gives an empty vector.
     */
    private Vector<String> splitLogTAISString(String logTAISString) {
        if (!StringUtil.isNotSet(logTAISString)) {
            Vector<String> returnVector = new Vector<>();
            StringTokenizer st = new StringTokenizer(logTAISString, "###");
            while (st.hasMoreTokens()) {
                returnVector.add(st.nextToken());
            }
            return returnVector;
        } else {
            return new Vector<>(0);
        }
    }

    public void setLogTAISInvokingWorkflows(Vector<String> invokingWorkflowList) {
        this.setLogTAISInvokingWorkflowStack(joinLogTAISParts(invokingWorkflowList));
    }

    public void setLogTAISInvokingModules(Vector<String> invokingModuleList) {
        this.setLogTAISInvokingModuleNameAndIdStack(joinLogTAISParts(invokingModuleList));
    }

    public void setLogTAISInputFileNames(Vector<String> invokingFileList) {
        this.setLogTAISInputFileNameStack(joinLogTAISParts(invokingFileList));
    }

    /**
     * The inverse of splitLogTAISString: parts are joined with ### and no leading or trailing
     * separator, so [A, B] gives 'A###B'. An empty vector gives an empty string, which the setters
     * treat as removing the element child.
     */
    private String joinLogTAISParts(Vector<String> parts) {
        StringBuilder logListBuilder = new StringBuilder();
        for (int cnt = 0; cnt < parts.size(); cnt++) {
            if (cnt > 0) {
                logListBuilder.append("###");
            }
            logListBuilder.append(parts.get(cnt));
        }
        return logListBuilder.toString();
    }
    // </editor-fold>

    public long getSectionId() {
        return sectionId;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * A null or empty tag removes the t child from an attached element.
     */
    public void setTagName(String tagName) {
        this.tagName = tagName;
        if (transactionDataElement != null) {
            setElementTextOrRemoveElementIfValueEmpty("t", this.tagName);
        }
    }

    /**
     * Replaces any node name read from n with the node configured on this server.
     */
    public void setCurrentNodeName() {
        nodeName = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeName();
    }

    public NodeName getNodeName() {
        return nodeName;
    }

    /**
     * Fills the node name from the local configuration on first use, so later writers include this
     * server's n value.
     */
    public NodeName getNodeNameNotEmpty() {
        if (nodeName == null) {
            setCurrentNodeName();
        }
        return nodeName;
    }

    /**
     * A negative index removes the idx child from an attached element, because
     * getWaitTransactionDataIndexString returns an empty string for it.
     */
    public void setWaitTransactionDataIndex(int waitTransactionDataIndex) {
        this.waitTransactionDataIndex = waitTransactionDataIndex;
        if (transactionDataElement != null) {
            setElementTextOrRemoveElementIfValueEmpty("idx", getWaitTransactionDataIndexString());
        }
    }

    public int getWaitTransactionDataIndex() {
        return waitTransactionDataIndex;
    }

    /**
     * Any negative index counts as unset: -1 gives an empty string and 3 gives '3'.
     */
    private String getWaitTransactionDataIndexString() {
        return waitTransactionDataIndex > -1 ? String.valueOf(waitTransactionDataIndex) : "";
    }

    public String getKey() {
        return key;
    }

    /**
     * Unlike the mirrored fields, the key is not pushed into an attached element after
     * setAndFillElement.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public boolean isSynchronousMode() {
        return isSynchronousMode;
    }

    public boolean isProcessStopped() {
        return processStopped;
    }

    //<editor-fold defaultstate="collapsed" desc="Element to Stream methods">
    public Element getElement() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getElement: element = " + transactionDataElement);
        }
        return transactionDataElement;
    }

    /**
     * Attaches the element and appends one child per field under the short keys; because
     * addElement always appends, the element should not already hold these children. k and t are
     * added when non-null, the stacks, n and idx only when non-empty, and user-defined columns are
     * not written.
     */
    public void setAndFillElement(Element element) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("fillElement:");
        }

        this.transactionDataElement = element;

        transactionDataElement.addElement("p").addText(processId);
        transactionDataElement.addElement("g").addText(globalProcessId);
        transactionDataElement.addElement("w").addText(workflowName);
        transactionDataElement.addElement("m").addText(inputModuleName);
        transactionDataElement.addElement("ts").addText(timeProcessStart);
        transactionDataElement.addElement("sm").addText(String.valueOf(this.isSynchronousMode()));
        transactionDataElement.addElement("ps").addText(this.getProcessStopped());
        transactionDataElement.addElement("cm").addText(currentModuleNameAndId);
        transactionDataElement.addElement("cf").addText(this.getCurrentModuleInputFileNameOrEmptyString());
        setElementTextIfValueNotNull("k", this.key);
        setElementTextIfValueNotNull("t", this.tagName);
        setElementTextIfValueNotEmpty("iw", logTAISInvokingWorkflowStack);
        setElementTextIfValueNotEmpty("im", logTAISInvokingModuleNameAndIdStack);
        setElementTextIfValueNotEmpty("if", logTAISInputFileNameStack);
        setElementTextIfValueNotEmpty("n", nodeName != null ? nodeName.getName() : "");
        setElementTextIfValueNotEmpty("idx", this.getWaitTransactionDataIndexString());
    }

    /**
     * Writes the is_trx/run document through a byte-counting wrapper and returns the count as read
     * at return time, narrowed to int, before the finally block closes the writer. Element order
     * and presence match toXMLString, except that n is skipped here when empty.
     */
    public int writeTo(OutputStream os) throws IOException {
        boolean writeSuccessful = true;
        CountingOutputStream cos;
        IBISXMLStreamWriter writer = null;
        try {
            cos = new CountingOutputStream(os);

            writer = new IBISXMLStreamWriter(new OutputStreamWriter(cos, "UTF-8"));
            writer.writeStartDocument();
            writer.writeStartElement("is_trx"); //Root-Element
            writer.writeAttribute("version", "1.0");
            writer.writeStartElement("run");

            writer.writeElement("p", this.processId);
            writer.writeElement("g", globalProcessId);
            writer.writeElement("w", workflowName);
            writer.writeElement("m", inputModuleName);
            writer.writeElement("ts", timeProcessStart);
            writer.writeElement("sm", isSynchronousMode ? "true" : "false");
            writer.writeElement("ps", processStopped ? "true" : "false");
            writer.writeElement("cm", currentModuleNameAndId);
            writer.writeElement("cf", this.getCurrentModuleInputFileNameOrEmptyString());
            writeElementIfNotNull(writer, "k", key);
            writeElementIfNotNull(writer, "t", tagName);
            writeElementIfNotEmpty(writer, "iw", logTAISInvokingWorkflowStack);
            writeElementIfNotEmpty(writer, "im", logTAISInvokingModuleNameAndIdStack);
            writeElementIfNotEmpty(writer, "if", logTAISInputFileNameStack);
            writeElementIfNotEmpty(writer, "n", nodeName != null ? nodeName.getName() : null);
            writeElementIfNotEmpty(writer, "idx", getWaitTransactionDataIndexString());
            writeElementForUserDefinedColumnsIfSet(writer);
            writer.writeEndDocument();
            return (int) cos.getByteCount();
        } catch (XMLStreamException e) {
            writeSuccessful = false;
            throw new IOException(e);
        } finally {
            // On the success path a failing close is reported as an IOException; after an
            // XMLStreamException the close is quiet, so the original exception is the one thrown.
            if (writeSuccessful) {
                StAXUtils.closeWriterThrowingIOEx(writer);
            } else {
                StAXUtils.closeWriterQuietly(writer);        //rethrowing XMLStreamEx throws ex of this block
            }
        }
    }

    /**
     * Emits <udc> with one <col name=...> per property only when columns exist;
     * readUserDefinedColumnsElement reads this shape back.
     */
    private void writeElementForUserDefinedColumnsIfSet(IBISXMLStreamWriter writer) throws XMLStreamException {

        if (this.userDefinedColumnPH == null || userDefinedColumnPH.isEmpty()) {
            return;
        }

        writer.writeStartElement("udc");
        for (IBISProperty ibisProperty : userDefinedColumnPH.getPropertyArray()) {
            writer.writeStartElement("col");
            writer.writeAttribute("name", ibisProperty.getName());
            writer.writeCharacters(ibisProperty.getStringValue());
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Used for k and t, where an empty string is still written.
     */
    private static void writeElementIfNotNull(IBISXMLStreamWriter writer, String elementName, String value) throws XMLStreamException {
        if (value == null) {
            return;
        }
        writer.writeElement(elementName, value);
    }

    /**
     * Used for the stacks, n and idx, where an unset value is left out.
     */
    private static void writeElementIfNotEmpty(IBISXMLStreamWriter writer, String elementName, String value) throws XMLStreamException {
        if (StringUtil.isNotSet(value)) {
            return;
        }
        writer.writeElement(elementName, value);
    }

    /**
     * Carries the same keys fromMap reads, so the map constructor can rebuild the instance from
     * it. sectionId and the user-defined columns are not included and must be passed separately.
     */
    public HashMap<String, String> toHashMap() {
        Tracer.debug("writeToHasMap:");

        HashMap<String, String> map = new HashMap<String, String>();

        map.put("p", processId);
        map.put("g", globalProcessId);
        map.put("w", workflowName);
        map.put("m", inputModuleName);
        map.put("ts", timeProcessStart);
        map.put("sm", isSynchronousMode ? "true" : "false");
        map.put("ps", processStopped ? "true" : "false");
        map.put("cm", currentModuleNameAndId);
        map.put("cf", this.getCurrentModuleInputFileNameOrEmptyString());
        putIfNotNull(map, "t", tagName);
        putIfNotNull(map, "k", key);
        putIfNotEmpty(map, "iw", logTAISInvokingWorkflowStack);
        putIfNotEmpty(map, "im", logTAISInvokingModuleNameAndIdStack);
        putIfNotEmpty(map, "if", logTAISInputFileNameStack);
        putIfNotEmpty(map, "n", nodeName != null ? nodeName.getName() : null);
        putIfNotEmpty(map, "idx", getWaitTransactionDataIndexString());

        return map;
    }

    private static void putIfNotNull(Map<String, String> map, String key, String value) {
        if (value == null) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Skips null and empty values, so fromMap's containsKey checks leave defaults such as the -1
     * index in place.
     */
    private static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Builds the flat document by string concatenation from XML_PREFIX, escaping each value with
     * escapeXml; the udc block uses single-quoted attributes, which escapeXml also covers. Unlike
     * writeTo, n is written even when empty as long as it is not null.
     */
    public String toXMLString() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("toXMLString:");
        }

        StringBuilder sb = new StringBuilder(XML_PREFIX);

        appendElementLine(sb, "p", this.processId);
        appendElementLine(sb, "g", globalProcessId);
        appendElementLine(sb, "w", workflowName);
        appendElementLine(sb, "m", inputModuleName);
        appendElementLine(sb, "ts", timeProcessStart);
        appendElementLine(sb, "sm", isSynchronousMode ? "true" : "false");
        appendElementLine(sb, "ps", processStopped ? "true" : "false");
        appendElementLine(sb, "cm", currentModuleNameAndId);
        appendElementLine(sb, "cf", this.getCurrentModuleInputFileNameOrEmptyString());
        appendElementLineIfValueNotNull(sb, "k", key);
        appendElementLineIfValueNotNull(sb, "t", tagName);
        appendElementLineIfValueNotEmpty(sb, "iw", logTAISInvokingWorkflowStack);
        appendElementLineIfValueNotEmpty(sb, "im", logTAISInvokingModuleNameAndIdStack);
        appendElementLineIfValueNotEmpty(sb, "if", logTAISInputFileNameStack);
        appendElementLineIfValueNotNull(sb, "n", nodeName != null ? nodeName.getName() : null);
        appendElementLineIfValueNotEmpty(sb, "idx", getWaitTransactionDataIndexString());
        updateUserDefinedColumnDetails(sb);
        sb.append("</run></is_trx>");
        return sb.toString();
    }

    /**
     * Opens the file through the IO factory, delegates to the stream overload and always closes
     * the stream. A null file or any failure is only traced and never thrown.
     */
    public void writeToFileFlat(File file) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeToFileFlat: file = " + file);
        }

        if (file == null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("writeToFileFlat: file == null, return without write");
            }
            return;
        }

        OutputStream fo = null;
        try {
            fo = IOFactory.createIoExecution().openOutputStream(file);

            this.writeToFileFlat(fo);
        } catch (Exception ex) {
            Tracer.error("writeToFileFlat:", ex);
        } finally {
            IOUtils.closeQuietly(fo);
        }
    }

    /**
     * Appends <udc><col name='...'>value</col>...</udc> with names and values escaped. Each value
     * is cast to String, so every property value must be a String here.
     */
    private void updateUserDefinedColumnDetails(StringBuilder sb) {
        Tracer.debug("updateUserDefinedColumnDetails()......");
        if (this.userDefinedColumnPH == null
            || this.userDefinedColumnPH.getPropertyList() == null
            || this.userDefinedColumnPH.getPropertyList().isEmpty()) {
            return;
        }
        List<IBISProperty> ibisProperties = userDefinedColumnPH.getPropertyList();
        sb.append("<").append("udc").append(">");
        for (IBISProperty ibisProperty : ibisProperties) {
            sb.append("<col ").append("name='").append(escapeXml(ibisProperty.getName())).append("'>").append(escapeXml((String) ibisProperty.getValue())).append("</col>");
        }
        sb.append("<").append("/udc").append(">");
    }

    /**
     * Encodes toXMLString as UTF-8, writes it in one call, and logs the size and the write time in
     * milliseconds when the transaction logger is at info level. Sizes above 1024 bytes are shown
     * in whole kilobytes by integer division: 1024 bytes gives '1024B' and 3000 bytes gives '2KB'.
     * The stream is flushed but not closed, and write and flush errors are not passed to the
     * caller.
     */
    public void writeToFileFlat(OutputStream fo) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeToFileFlat:");
        }

        try {

            byte[] bytes = StringUtil.getBytesUTF8(this.toXMLString());
            int transactionFileSize = bytes.length;
            long writeTime = System.currentTimeMillis();
            fo.write(bytes);

            writeTime = System
                    .currentTimeMillis() - writeTime;
            IBISTracer myTracer = IBISTracer.getTracer("com.velnonex.logger.Transaction");

            if (myTracer.isInfoEnabled()) {
                String fileSize = transactionFileSize + "B";
                if (transactionFileSize > 1024) {
                    fileSize = transactionFileSize / 1024 + "KB";
                }

                myTracer.info("trFileSize=" + fileSize + ", writeTime=" + writeTime);
            }

        } catch (Exception ex) {
            Tracer.error("writeToFileFlat:", ex);
        } finally {
            try {
                fo.flush();
            } catch (IOException ex) {
            }
        }

    }

    //</editor-fold>

    private static void appendElementLine(StringBuilder sb, String elementName, String value) {
        // Writes <name>escaped value</name> with no separator, so the whole document stays on one
        // line.
        sb.append("<").append(elementName).append(">").append(escapeXml(value)).append("</").append(elementName).append(">");
    }

    // escapes XML markup characters; null is passed through unchanged
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the ampersands of the entities added afterwards
        // would be escaped again ("<" would become "&amp;lt;").
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static void appendElementLineIfValueNotNull(StringBuilder sb, String elementName, String value) {
        if (value != null) {
            appendElementLine(sb, elementName, value);
        }
    }

    private static void appendElementLineIfValueNotEmpty(StringBuilder sb, String elementName, String value) {
        if (value != null && !value.isEmpty()) {
            appendElementLine(sb, elementName, value);
        }
    }

    private void setElementTextIfValueNotNull(String elementName, String value) {
        if (value != null) {
            setElementText(elementName, value);
        }
    }

    private void setElementTextIfValueNotEmpty(String elementName, String value) {
        if (value != null && !value.isEmpty()) {
            setElementText(elementName, value);
        }
    }

    /**
     * Requires an attached element, which callers check first. An empty value removes the child,
     * so the element never carries empty stacks, tag or idx.
     */
    private void setElementTextOrRemoveElementIfValueEmpty(String elementName, String value) {
        if (value != null && !value.isEmpty()) {
            setElementText(elementName, value);
        } else {
            Element element = transactionDataElement.element(elementName);
            if (element != null) {
                transactionDataElement.remove(element);
            }
        }
    }

    /**
     * Replaces the text of the first child with this name, or appends a new child when none
     * exists, so repeated calls never create duplicates.
     */
    private void setElementText(String elementName, String value) {
        if (transactionDataElement.element(elementName) != null) {
            transactionDataElement.element(elementName).setText(value);
        } else {
            transactionDataElement.addElement(elementName).addText(value);
        }
    }

    /**
     * Creates a copy of the TransactionData with the current ModulName and
     * FileName set.
     */
    public TransactionData copy() {
        // The copy has no attached element, so the calls below change only fields. Key, node name,
        // processStopped and sectionId are not carried over.
        TransactionData copyData = new TransactionData(this.getProcessId(), this.getWorkflowName(), this.getInputModuleName(),
                                                       String.valueOf(this.isSynchronousMode()), this.getGlobalProcessId(),
                                                       new LogTransactionData(this.getLogTAISInvokingWorkflowStack(), this.getLogTAISInvokingModuleNameAndIdStack(), this.getLogTAISInputFileNameStack()), this.getTagName());
        // The user-defined column handler is passed by reference, so the copy and the original
        // share one handler.
        copyData.updateCurrentModule(this.getCurrentModuleNameAndId(),
                                     this.getCurrentModuleInputFileName(),
                                     this.getTimeProcessStart(),
                                     this.getWorkflowName(),
                                     this.getUserDefinedColumnPH());

        copyData.setWaitTransactionDataIndex(this.getWaitTransactionDataIndex());
        return copyData;
    }

    @Override
    public String toString() {
        // Lists only ids, names, current module, file and key; stacks, node and user-defined
        // columns are left out.
        return "{Tx}:ProcessID=" + processId + ", WorkflowName=" + workflowName + ", InputModuleName=" + inputModuleName
               + ", CurrentModuleNameAndId=" + currentModuleNameAndId + ", CurrentModuleInputFileName=" + currentModuleInputFileName
               + ", key=" + key;
    }

    /**
     * Orders ascending by wait index, so entries without an index (-1) come before indexed ones.
     */
    public static class ByWaitTransactionDataIndexComparator implements Comparator<TransactionData> {

        @Override
        public int compare(TransactionData o1, TransactionData o2) {
            return Integer.compare(o1.getWaitTransactionDataIndex(), o2.getWaitTransactionDataIndex());
        }

    }

    /**
     * Carries the two results of readData. Its constructor turns an empty handler into null, so
     * getUserDefinedColumnPH returns null both when udc is missing and when it is empty.
     */
    private static class MapBasedDataContainer {

        private final HashMap<String, String> stringValuesMap;
        private final IBISPropertyHandler propertyHandlerWithUserDefinedColumns;

        public MapBasedDataContainer(HashMap<String, String> stringValuesMap, IBISPropertyHandler propertyHandlerWithUserDefinedColumns) {
            this.stringValuesMap = stringValuesMap;
            this.propertyHandlerWithUserDefinedColumns = propertyHandlerWithUserDefinedColumns != null && !propertyHandlerWithUserDefinedColumns.isEmpty()
                                                         ? propertyHandlerWithUserDefinedColumns : null;
        }

        public HashMap<String, String> getStringValuesMap() {
            return stringValuesMap;
        }

        public IBISPropertyHandler getPropertyHandlerWithUserDefinedColumns() {
            return propertyHandlerWithUserDefinedColumns;
        }

    }
}
