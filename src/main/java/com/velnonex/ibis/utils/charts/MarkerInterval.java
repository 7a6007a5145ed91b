package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Color;
import java.util.Vector;

import org.dom4j.Element;

/**
 * a labelled interval with a background color, used to mark value ranges in charts
 * 
 */
public class MarkerInterval {

	static IBISTracer Tracer = IBISTracer.getTracer(MarkerInterval.class);
	/**
	 * the start of the interval;
	 */
	private double start;
	/**
	 * the end of the interval
	 */
	private double end;
	/**
	 * the color of the interval background
	 */
	private Color backgroundColor;

	/**
	 * 
	 * @param intervals
	 * @return the maximum of the end values for all intervals in the given vector.
	 */
	public static double getMaxValue(Vector<MarkerInterval> intervals){
		// Throws on an empty vector, since the first element seeds the maximum. Only end values
		// count: for [0,10] and [5,20] the result is 20.
		double maxRangeValue = intervals.elementAt(0).getEnd();
		for(int i=0;i<intervals.size();i++){
			MarkerInterval markerInterval = intervals.elementAt(i);
			if(markerInterval.getEnd() > maxRangeValue){
				maxRangeValue = markerInterval.getEnd();
			}
		}
		return maxRangeValue;
	}
	
	/**
	 * 
	 * @param intervals
	 * @return the minimum of the start values for all intervals in the given vector.
	 */
	public static double getMinValue(Vector<MarkerInterval> intervals){
		// Throws on an empty vector, since the first element seeds the minimum. Only start values
		// count: for [0,10] and [5,20] the result is 0.
		double minRangeValue = intervals.elementAt(0).getStart();
		for(int i=0;i<intervals.size();i++){
			MarkerInterval markerInterval = intervals.elementAt(i);
			if(markerInterval.getStart() < minRangeValue){
				minRangeValue = markerInterval.getStart();
			}
		}
		return minRangeValue;
	}
	
	/**
	 * create a new interval
	 * 
	 * @param start
	 *            start value of interval
	 * @param end
	 *            end value of interval
	 * @param label
	 *            name of interval
	 * @param backgroundColor
	 *            background color of interval
	 */
	public MarkerInterval(double start, double end, TranslatableText label, Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		this.end = end;
		this.label = label;
		this.start = start;
	}
	
	public MarkerInterval(MarkerInterval interval) {
		// The copy is always fully opaque, because Color(int) ignores the alpha bits. The source
		// needs a non-null color and label.
		this.backgroundColor = new Color(interval.getBackgroundColor().getRGB());
		this.end = interval.getEnd();
		this.start = interval.getStart();
		this.label = new TranslatableText(interval.getLabel());
	}

	/**
	 * create a new interval from XML
	 * 
	 * @param root
	 *            root XML-element
	 */
	public MarkerInterval(Element root) {
		// Expects the layout written by store; a missing child node gives a null and then a
		// NullPointerException.
		String str = root.selectSingleNode("Start").getText();
		start = Double.parseDouble(str);
		str = root.selectSingleNode("End").getText();
		end = Double.parseDouble(str);
		str = root.selectSingleNode("BackgroundColor").getText();
		// Color.decode takes decimal, octal or hex with a "#" or "0x" prefix. It never yields
		// alpha, so the color read back is opaque.
		this.backgroundColor = Color.decode(str);
		Element labelElement = (Element) root.selectSingleNode("Label");
		// The label must hold a Property element that parses to a MapProperty, or the cast fails.
		MapProperty map = (MapProperty) PropertyHelper.fromElement((Element)labelElement.selectSingleNode("Property"));
		this.label = new TranslatableText(map);
	}

	/**
	 * store the interval as XML
	 * 
	 * @param root
	 *            the parent XML-element
	 */
	public void store(Element root) {
		Element elem = root.addElement("Start");
		// String.valueOf keeps every digit of the double, so the Double.parseDouble in the XML
		// constructor reads back the same value.
		elem.setText(String.valueOf(this.start));
		elem = root.addElement("End");
		elem.setText(String.valueOf(this.end));
		elem = root.addElement("BackgroundColor");
		elem.setText(Colors.toHexString(this.backgroundColor));
		MapProperty map = this.label.asMapProperty("Label");
		elem = root.addElement("Label");
		Element elem2 = PropertyHelper.toElement(map);
		elem.add(elem2);
	}

	/**
	 * 
	 * @return the color of the interval background
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * set the background color of this interval
	 * 
	 * @param backgroundColor
	 *            interval background
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * 
	 * @return the end value of the interval
	 */
	public double getEnd() {
		return end;
	}

	/**
	 * set the end value of the interval
	 * 
	 * @param end
	 *            the end value of the interval
	 */
	public void setEnd(double end) {
		this.end = end;
	}

	/**
	 * label
	 */
	private TranslatableText label;

	/**
	 * get the intervals label
	 * @return the label of the interval
	 */
	public TranslatableText getLabel() {
		return this.label;
	}

	/**
	 * set the name of the interval
	 * 
	 * @param label
	 *            name of the interval
	 */
	public void setLabel(TranslatableText label) {
		this.label = label;
	}

	/**
	 * 
	 * @return the start value of the interval
	 */
	public double getStart() {
		return start;
	}

	/**
	 * set the start value of the interval
	 * 
	 * @param start
	 *            the start value of the interval
	 */
	public void setStart(double start) {
		this.start = start;
	}
}
