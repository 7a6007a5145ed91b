/*
 * Keeps the list of marker intervals for a chart and saves it as one XML string in the
 * MarkerConfig property of an IBISPropertyHandler. The document holds a MarkerConfig root with a
 * MarkerIntervalsConfig child, which has one MarkerInterval element per interval. MarkerInterval
 * itself writes and reads each of these elements.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class MarkerConfig{
	
    static IBISTracer Tracer = IBISTracer.getTracer(MarkerConfig.class);

    private static final String PROPERTY_MARKER_INTERVALS_CONFIG = "MarkerIntervalsConfig";
    private static final String PROPERTY_MARKER_INTERVAL = "MarkerInterval";
    private static final String PROPERTY_MARKER_CONFIG = "MarkerConfig";

    private Vector<MarkerInterval> intervals = new Vector<MarkerInterval>();

	public MarkerConfig()
	{

	}
	
	/**
	 * Copies each interval through MarkerInterval's copy constructor, so the two configurations do
	 * not share interval objects.
	 */
	public MarkerConfig(MarkerConfig config)
    {

        Vector<MarkerInterval> in = config.getIntervals();
        
        for(int i = 0; i < in.size(); i++)
        {
            MarkerInterval markerInterval = in.elementAt(i);
            intervals.add(new MarkerInterval(markerInterval));
        }
       
    }
	
	public MarkerConfig(IBISPropertyHandler config)
	{
	    String markerConfigStr = config.getProperty(PROPERTY_MARKER_CONFIG);
	    // Without the property the interval list simply stays empty.
	    if(markerConfigStr==null)
	        return;
	      
	    try
        {
            Document xml = XmlUtil.getDocument(new StringReader(markerConfigStr));
            
            
            Element root = xml.getRootElement();
           
            List<? extends Node> intervalsElements = root.selectNodes(PROPERTY_MARKER_INTERVALS_CONFIG+"/"+PROPERTY_MARKER_INTERVAL);
            Tracer.debug("Number of Markerintervals: " + intervalsElements.size());
            for (Node intervalNode : intervalsElements)
            {
                MarkerInterval interval = new MarkerInterval((Element)intervalNode);
                intervals.add(interval);
            }
           
        }
        catch (Exception ex)
        {
            // A parse or read failure is only logged, leaving whatever intervals were added before
            // the failure.
            Tracer.error(ex);
        }
	}
	
	public void store(IBISPropertyHandler handler)
	{
	    Document doc = DocumentFactory.getInstance().createDocument();
        Element root = doc.addElement(PROPERTY_MARKER_CONFIG);
        
        Element elem = root.addElement(PROPERTY_MARKER_INTERVALS_CONFIG);
        
        for(int i = 0; i < intervals.size(); i++)
        {
            MarkerInterval interval = intervals.elementAt(i);
            Element intervalElement = elem.addElement(PROPERTY_MARKER_INTERVAL);
            interval.store(intervalElement);
        }
        
        // Replaces the whole stored property each time, so an empty list is saved as a document
        // with no MarkerInterval elements.
        handler.setProperty(PROPERTY_MARKER_CONFIG, XmlUtil.serializeUTF8(doc));
	}
	
	public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Returns the live vector, so changes through it alter this configuration directly.
     */
    public Vector<MarkerInterval> getIntervals()
    {
        return intervals;
    }

    public void setIntervals(Vector<MarkerInterval> intervals)
    {
        this.intervals = intervals;
    }
	
}
