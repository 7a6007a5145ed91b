/*
 * Holds the data-source settings of a report: the source type and reference, plus the lists of
 * group-by, show-value, condition and drill-down-condition elements. The property-handler
 * constructor reads each list from an XML string property. store writes the lists back under the
 * same property keys with one child element per entry, so reading back what store wrote restores
 * the same lists. Each GroupByElement, ShowValueElement and ConditionElement reads and writes its
 * own details inside its child element.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class ReportDataConfig implements Cloneable {

    static final IBISTracer Tracer = IBISTracer
            .getTracer(ReportDataConfig.class);

    public static final String DATA_SOURCE_TYPE_DB_CONNECTOR = "DBConnector";
    public static final String TYPE_VELNONEX_LOG = "VelnonexLog";
    public static final String TYPE_SYSTEM_LOG = "SystemLog";

    /**
     * Used both as the property key and as the root element name of the optional drill-down
     * condition list.
     */
    public static final String PROPERTY_DRILL_DOWN_CONDITION_CONFIG = "DrillDownConditionConfig";
    private String myDataSourceType;

    /**
     * Starts as the empty string; the property-handler constructor overwrites it with whatever the
     * property lookup returns.
     */
    private String myDataSourceReference = "";

    private Vector<GroupByElement> myGroupByElements;
    private Vector<ShowValueElement> myShowValueElements;
    private Vector<ConditionElement> myConditionElements;
    private Vector<ConditionElement> myDrillDownConditionElements;

    /**
     * Defaults to the VelnonexLog source type with all four lists empty.
     */
    public ReportDataConfig() {
        myDataSourceType = TYPE_VELNONEX_LOG;
        myGroupByElements = new Vector<GroupByElement>();
        myShowValueElements = new Vector<ShowValueElement>();
        myConditionElements = new Vector<ConditionElement>();
        myDrillDownConditionElements = new Vector<ConditionElement>();
    }

    /**
     * DataSourceType defaults to VelnonexLog. GroupByConfig, ShowValueConfig and ConditionConfig
     * must be present and well-formed; otherwise the exception is logged and the later sections
     * stay empty. The drill-down section is optional.
     */
    public ReportDataConfig(IBISPropertyHandler config) {
        // The lists are created before the try block, so they are never null, even when parsing
        // fails early.
        myGroupByElements = new Vector<GroupByElement>();
        myShowValueElements = new Vector<ShowValueElement>();
        myConditionElements = new Vector<ConditionElement>();
        myDrillDownConditionElements = new Vector<ConditionElement>();
        try {
            // Only DataSourceType gets a default; the reference is taken as the lookup returns it.
            myDataSourceType = config.getProperty("DataSourceType",
                    ReportDataConfig.TYPE_VELNONEX_LOG);
            myDataSourceReference = config.getProperty("DataSourceReference");

            String groupStr = config.getProperty("GroupByConfig");
            // The root element's name is not checked; only its direct GroupBy children are read,
            // in document order, which is the order store wrote them.
            Document xml = XmlUtil.getDocument(new StringReader(groupStr));
            Element root = xml.getRootElement();
            // Every GroupBy written by store is read back.
            List groupNodes = root.selectNodes("GroupBy");
            for (Iterator iterator = groupNodes.iterator(); iterator.hasNext();) {
                Element elem = (Element) iterator.next();
                GroupByElement groupByElement = new GroupByElement(elem);
                myGroupByElements.add(groupByElement);
            }

            String showValueConfigStr = config.getProperty("ShowValueConfig");

            xml = XmlUtil.getDocument(new StringReader(showValueConfigStr));
            root = xml.getRootElement();
            List nodes = root.selectNodes("ShowValue");
            for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
                Node node = (Node) iterator.next();
                ShowValueElement showValueElement = new ShowValueElement(
                        (Element) node);
                myShowValueElements.add(showValueElement);
            }

            String conditionConfigStr = config.getProperty("ConditionConfig");
            xml = XmlUtil.getDocument(new StringReader(conditionConfigStr));
            root = xml.getRootElement();
            nodes = root.selectNodes("Condition");
            for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
                Node node = (Node) iterator.next();
                ConditionElement conditionElement = new ConditionElement(
                        (Element) node);
                myConditionElements.add(conditionElement);
            }
            String drillDownConditionConfigStr = config
                    .getProperty(PROPERTY_DRILL_DOWN_CONDITION_CONFIG);
            // A missing drill-down property leaves the list empty, matching store, which skips the
            // property when the list is empty.
            if (drillDownConditionConfigStr != null) {
                xml = XmlUtil.getDocument(new StringReader(
                        drillDownConditionConfigStr));
                root = xml.getRootElement();
                nodes = root.selectNodes("Condition");
                for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
                    Node node = (Node) iterator.next();
                    ConditionElement conditionElement = new ConditionElement(
                            (Element) node);
                    myDrillDownConditionElements.add(conditionElement);
                }
            }

        } catch (Exception ex) {
            Tracer.log(ex);
        }
    }

    /**
     * Shallow copy: the clone shares the four vectors and their elements with the original, so
     * editing a list through either object changes both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Writes the two plain properties, then one UTF-8 XML document per list, each with its own
     * root. E.g. two group-by entries give a GroupByConfig root with two GroupBy children, each
     * filled by that entry's own store.
     */
    public void store(IBISPropertyHandler handler) {
        handler.setProperty("DataSourceType", myDataSourceType);
        handler.setProperty("DataSourceReference", myDataSourceReference);

        Document doc = DocumentFactory.getInstance().createDocument();
        Element root = doc.addElement("GroupByConfig");

        for (int i = 0; i < myGroupByElements.size(); i++) {
            GroupByElement groupByElement = myGroupByElements
                    .elementAt(i);
            Element groupBy = root.addElement("GroupBy");
            groupByElement.store(groupBy);
        }
        handler.setProperty("GroupByConfig", XmlUtil.serializeUTF8(doc));

        doc = DocumentFactory.getInstance().createDocument();
        root = doc.addElement("ShowValueConfig");
        for (int i = 0; i < myShowValueElements.size(); i++) {
            ShowValueElement showValueElement = myShowValueElements
                    .elementAt(i);
            Element showValue = root.addElement("ShowValue");
            showValueElement.store(showValue);
        }
        handler.setProperty("ShowValueConfig", XmlUtil.serializeUTF8(doc));

        doc = DocumentFactory.getInstance().createDocument();
        root = doc.addElement("ConditionConfig");
        for (int i = 0; i < myConditionElements.size(); i++) {
            ConditionElement conditionElement = myConditionElements
                    .elementAt(i);
            Element condition = root.addElement("Condition");
            conditionElement.store(condition);
        }
        handler.setProperty("ConditionConfig", XmlUtil.serializeUTF8(doc));

        // An empty drill-down list makes this method leave that property key untouched.
        if (!myDrillDownConditionElements.isEmpty()) {
            doc = DocumentFactory.getInstance().createDocument();
            root = doc.addElement(PROPERTY_DRILL_DOWN_CONDITION_CONFIG);
            for (int i = 0; i < myDrillDownConditionElements.size(); i++) {
                ConditionElement conditionElement = myDrillDownConditionElements
                        .elementAt(i);
                Element condition = root.addElement("Condition");
                conditionElement.store(condition);
            }
            handler.setProperty(PROPERTY_DRILL_DOWN_CONDITION_CONFIG, XmlUtil
                    .serializeUTF8(doc));
        }
    }

    /**
     * Getters return the stored vectors themselves, and setters keep the given reference, so
     * callers share the list with this config.
     */
    public Vector<ConditionElement> getConditionElements() {
        return myConditionElements;
    }

    public void setConditionElements(Vector<ConditionElement> conditionElements) {
        this.myConditionElements = conditionElements;
    }

    public String getDataSourceReference() {
        return myDataSourceReference;
    }

    public void setDataSourceReference(String dataResourceReference) {
        this.myDataSourceReference = dataResourceReference;
    }

    public String getDataSourceType() {
        return myDataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.myDataSourceType = dataSourceType;
    }

    public Vector<GroupByElement> getGroupByElements() {
        return myGroupByElements;
    }

    public void setGroupByElements(Vector<GroupByElement> groupByElements) {
        this.myGroupByElements = groupByElements;
    }

    public Vector<ShowValueElement> getShowValueElements() {
        return myShowValueElements;
    }

    public void setShowValueElements(
            Vector<ShowValueElement> showValueElements) {
        this.myShowValueElements = showValueElements;
    }

    public Vector<ConditionElement> getDrillDownConditionElements() {
        return myDrillDownConditionElements;
    }

    public void setDrillDownConditionElements(
            Vector<ConditionElement> drillDownConditionElements) {
        myDrillDownConditionElements = drillDownConditionElements;
    }

}
