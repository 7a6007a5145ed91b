/*
 * Holds the parameters of a log monitoring query and converts them to and from a small XML form.
 * The public constructor copies them from a QueryData. writeTo serialises them as an "mq" root
 * element with attributes and repeated child elements. Factory.createFromXMLInputStream parses
 * such a stream back through the protected constructor. Optional values are written only when set
 * and read back as null, false or an empty collection when absent, so a round trip keeps what
 * writeTo emits.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.log.QueryData;
import com.velnonex.ibis.server.log.QueryDataQueueLog;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MonitoringQuery {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(MonitoringQuery.class);
    
    private final String toolsetId;
    private final String logType;
    
    private final String restrict;
    private final boolean isAllData;
    /**
     * Maps a sort level to the column it orders by; writeTo emits entries in this map's own
     * iteration order, while the Factory always rebuilds it as a TreeMap, so parsed levels come
     * back in ascending order.
     */
    private final Map<Integer, String> sortOrder;
    private final String filter;
    /**
     * Each array is used as a pair, index 0 holding the filter value and index 1 the column name.
     */
    private final List<String[]> filterValues;
    
    /**
     * Not final because the QueryData constructor sets these two only for queue log queries; for
     * any other QueryData they keep the default false.
     */
    private boolean isFilter;
    private boolean isFirstTime;
    
    /**
     * XML element and attribute names shared by writeTo and Factory.create, so changing one
     * changes the format in both directions.
     */
    private static final String MQ = "mq";
    private static final String TOOLSET_ID = "tId";
    private static final String LOG_TYPE = "logType";
    
    private static final String RESTRICT = "restrict";
    private static final String IS_ALL_DATA = "isAllData";
    private static final String FILTER = "filter";
    
    private static final String FILTER_VALUE = "filterValue";
    private static final String IS_FILTER = "isFilter";
    private static final String IS_FIRST_TIME = "isFirstTime";
    private static final String VALUE = "value";
    private static final String COLUMN_NAME = "columnName";
    
    private static final String COLUMN = "column";
    
    private static final String SORT_ORDER = "sortOrder";
    private static final String SORT_LEVEL = "level";
    private static final String ORDER_BY = "orderBy";
    
        
    /**
     * Copies the query settings from queryData, but takes logType from the separate argument;
     * isFilter and isFirstTime are read only when queryData is a QueryDataQueueLog.
     */
    @SuppressWarnings("unchecked")
    public MonitoringQuery(QueryData queryData, String logType) {        
        
        this.toolsetId = queryData.toolset_ID;
        this.logType = logType;
        this.restrict = queryData.getRestrict();
        this.isAllData = queryData.isAllData();
        this.sortOrder = queryData.getSortOrder();
        this.filter = queryData.getFilter();
        this.filterValues = queryData.getFilterValues();
        
        if(queryData instanceof QueryDataQueueLog){
            QueryDataQueueLog qdql = (QueryDataQueueLog) queryData;
            
            this.isFilter = qdql.isFilter();
            this.isFirstTime = qdql.isFirstTime();
        }	
    }
    
    /**
     * Used by the Factory after parsing; stores the given references as they are.
     */
    protected MonitoringQuery(String toolsetId, String logType, String restrict, 
            boolean isAllData, Map<Integer, String> sortOrder, String filter,
            List<String[]> filterValues, boolean isFilter, boolean isFirstTime) {
        
        this.toolsetId = toolsetId;
        this.logType = logType;
        this.restrict = restrict;
        this.isAllData = isAllData;
        this.sortOrder = sortOrder;
        this.filter = filter;
        this.filterValues = filterValues;
        this.isFilter = isFilter;
        this.isFirstTime = isFirstTime;
    }
    
    public String getToolsetId() {
        return this.toolsetId;
    }
    
    public String getLogType() {
        return this.logType;
    }
    
    public String getRestrict() {
        return this.restrict;
    }
    
    public boolean getIsAllData() {
        return this.isAllData;
    }
    
    public Map<Integer, String> getSortOrder() {
        return this.sortOrder;
    }
    
    public String getFilter() {
        return this.filter;
    }
    
    public List<String[]> getFilterValues() {
        return this.filterValues;
    }
    
    public boolean getIsFilter() {
        return this.isFilter;
    }
    
    public boolean getIsFirstTime() {
        return this.isFirstTime;
    }
    
    /**
     * Builds the whole XML document in memory and writes it to os in one call at the end, so
     * nothing is written if building fails. Any exception, including one from the final write, is
     * logged and not rethrown, so the caller gets no indication of failure.
     */
    public void writeTo(OutputStream os) {
        
        if(Tracer.isDebugEnabled()){
            Tracer.debug("writeTo(...)");
        }
        
        try { 
            Document document = DocumentHelper.createDocument();
            
            Element rootElem = document.addElement(MonitoringQuery.MQ);
            rootElem.addAttribute(MonitoringQuery.TOOLSET_ID, this.toolsetId);
            rootElem.addAttribute(MonitoringQuery.LOG_TYPE, this.logType);
            
            // restrict and filter are added only when StringUtil.isSet accepts them; when left
            // out, the Factory reads them back as null.
            if(StringUtil.isSet(this.restrict)){
                rootElem.addAttribute(MonitoringQuery.RESTRICT, this.restrict);
            }
            rootElem.addAttribute(MonitoringQuery.IS_ALL_DATA, Boolean.toString(this.isAllData));
            
            // One sortOrder child per entry; for example a map with 1 to name and 2 to date yields
            // two children, level 1 orderBy name, then level 2 orderBy date.
            if(this.sortOrder != null && !this.sortOrder.isEmpty()){
                Iterator<?> soIter = this.sortOrder.entrySet().iterator();
                while(soIter.hasNext()){
                    Map.Entry entry = (Map.Entry) soIter.next();
                    
                    Element sortOrderElem = rootElem.addElement(MonitoringQuery.SORT_ORDER);
                    sortOrderElem.addAttribute(MonitoringQuery.SORT_LEVEL, entry.getKey().toString());
                    sortOrderElem.addAttribute(MonitoringQuery.ORDER_BY, entry.getValue().toString());
                }
            }
            
            if(StringUtil.isSet(this.filter)){
                rootElem.addAttribute(MonitoringQuery.FILTER, this.filter);
            }
            
            if(this.filterValues != null && !this.filterValues.isEmpty()) {
            	for (int i = 0; i < filterValues.size(); i++) {
                    String[] filterValue = filterValues.get(i);
                    
                    Element filterValueElem = rootElem.addElement(MonitoringQuery.FILTER_VALUE);
                    // Reads indexes 0 and 1 of every array, so a shorter array throws, is caught
                    // below, and aborts the whole write.
                    filterValueElem.addAttribute(MonitoringQuery.VALUE, filterValue[0]);
                    filterValueElem.addAttribute(MonitoringQuery.COLUMN_NAME, filterValue[1]);
				}
            }
            
            // Both flags are written only when true, since Factory.create reads a missing flag
            // attribute as false.
            if(this.isFilter){
                rootElem.addAttribute(MonitoringQuery.IS_FILTER, Boolean.TRUE.toString());
            }
            
            if(this.isFirstTime){
                rootElem.addAttribute(MonitoringQuery.IS_FIRST_TIME, Boolean.TRUE.toString());
            }
            
            IBISFileHandler.writeXMLToOutputStream(document, os, false);
        } catch (Exception ex) {
            Tracer.error("writeTo", ex);
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Lists the instance fields by reflection, one per line, so added fields appear without
        // changing this method.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
    
    /**
     * Rebuilds a MonitoringQuery from the XML that writeTo produces.
     */
    public static class Factory {
        
        /**
         * Reads every value from rootElem's attributes and direct children; absent string
         * attributes become null.
         */
        private static MonitoringQuery create(Element rootElem) {
            
            if(Tracer.isDebugEnabled()){
                Tracer.debug("convert from XML to Java");
            }
            
            String toolsetId = rootElem.attributeValue(MonitoringQuery.TOOLSET_ID);
            String logType = rootElem.attributeValue(MonitoringQuery.LOG_TYPE);
            
            String restrict = rootElem.attributeValue(MonitoringQuery.RESTRICT);
            boolean isAllData = Boolean.valueOf(rootElem.attributeValue(MonitoringQuery.IS_ALL_DATA));
            List<?> columnElems = rootElem.elements(MonitoringQuery.COLUMN);
            String[] columns = null;
            if(columnElems != null){
                columns = new String[columnElems.size()];
                int i = 0;
                for (Iterator<?> colIter = columnElems.iterator(); colIter.hasNext(); i++) {
                    Element column = (Element) colIter.next();
                    columns[i] = column.getText();
                }
            }
            List<?> sortOrderElems = rootElem.elements(MonitoringQuery.SORT_ORDER);
            // The TreeMap orders entries by level, so levels written as 2 then 1 come back as 1
            // then 2, and a repeated level keeps the last orderBy read. A missing or non-numeric
            // level makes Integer.valueOf throw NumberFormatException, which is not caught here.
            Map<Integer, String> sortOrder = new TreeMap<Integer, String>();
            if(sortOrderElems != null && !sortOrderElems.isEmpty()){
                for (Iterator<?> soIter = sortOrderElems.iterator(); soIter.hasNext();) {
                    Element sortOrderElem = (Element) soIter.next();
                    
                    Integer level = Integer.valueOf(sortOrderElem.attributeValue(MonitoringQuery.SORT_LEVEL));
                    String orderBy = sortOrderElem.attributeValue(MonitoringQuery.ORDER_BY);
                    sortOrder.put(level, orderBy);
                }
            }
                
            String filter = rootElem.attributeValue(MonitoringQuery.FILTER);
            
            List<?> filterValueElems = rootElem.elements(MonitoringQuery.FILTER_VALUE);
            // Always non-null, so a query with no filterValue children comes back with an empty
            // list.
            List<String[]> filterValues = new ArrayList<String[]>();
            if(filterValueElems != null){
                for (Iterator<?> fvIter = filterValueElems.iterator(); fvIter.hasNext();) {
                    Element filterValueElem = (Element) fvIter.next();
                    
                    String value = filterValueElem.attributeValue(MonitoringQuery.VALUE);
                    String columnName = filterValueElem.attributeValue(MonitoringQuery.COLUMN_NAME);
                    // Rebuilds the pair in the index order writeTo reads, value first and column
                    // name second; a missing attribute leaves null in its slot.
                    String[] filterValue = new String[]{value,columnName};
                    filterValues.add(filterValue);
                }
            }
            
            // Boolean.valueOf yields true only for the text true, ignoring case, and false for a
            // missing attribute.
            boolean isFilter = Boolean.valueOf(rootElem.attributeValue(MonitoringQuery.IS_FILTER));
            boolean isFirstTime = Boolean.valueOf(rootElem.attributeValue(MonitoringQuery.IS_FIRST_TIME));
            
            return new MonitoringQuery(toolsetId, logType, restrict, 
                    isAllData, sortOrder, filter, 
                    filterValues, isFilter, isFirstTime);
        }

        /**
         * Parses the whole stream as one document and converts its root element without checking
         * the root's name.
         */
        public static MonitoringQuery createFromXMLInputStream(InputStream inputStream) throws IOException {


            Document xmlDocument;
            try {
                xmlDocument = XmlUtil.getDocument(inputStream);
            } catch (VelnonexException e) {
                // Parse failures reach the caller only as IOException: an underlying IOException
                // is rethrown unchanged, and any other cause is wrapped using the exception's
                // short message.
                if(e.getCause() instanceof IOException){
                    throw (IOException)e.getCause();
                }
                throw new IOException(e.getShortMessage());
            }

            return create(xmlDocument.getRootElement());

        }
    }
    
}
