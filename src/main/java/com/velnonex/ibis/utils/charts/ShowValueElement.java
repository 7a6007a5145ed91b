/*
 * Describes one value column of a report. It holds the aggregation to apply, whether values are
 * shown absolute or as a percentage of a base value, a scaling factor, a display name with
 * translations, a table-footer flag and column styles, on top of the table and column held by the
 * base class. Instances are built in code, copied, cloned, or read from a dom4j element. store
 * writes them back under the same child names the Element constructor reads. getSeriesNames turns
 * a list of these into translated series labels.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.List;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Node;

public class ShowValueElement extends ReportDataConfigElement implements Cloneable {
	
	static final IBISTracer Tracer = IBISTracer.getTracer(ShowValueElement.class);
	
	public static final String CALCULATE_COUNT = "Count";
	public static final String CALCULATE_SUM = "Sum";
	public static final String CALCULATE_AVERAGE = "Average";
	public static final String CALCULATE_MIN_VALUE = "MinValue";
	public static final String CALCULATE_MAX_VALUE = "MaxValue";
	public static final String CALCULATE_ORIGINAL = "Original";
	
	public static final String SHOWMODE_ABSOLUTE = "Absolute";
	public static final String SHOWMODE_PROCENT = "Procent";
	
	private String myCalculateMode = CALCULATE_AVERAGE;
	private String myShowMode = SHOWMODE_ABSOLUTE;
	
	private double myFactor = 1.0;
	
	//absolute value that corresponds to 100 percent
	private double myBaseValue = 1000;
	
	private String myViewName = "";
	private TranslatableText myTranslatableViewName = new TranslatableText("");
	
	private boolean myShowInTableFooter = false;
	
	private Vector<ColumnStyle> columnStyles = new Vector<ColumnStyle>();
	
	private boolean myDoGroupingOnEqualValues = true;
	
	/**
	 * The calculate mode keeps its Average default and the view name stays empty.
	 */
	public ShowValueElement(String tableName, String columnName) {
		super(tableName, columnName);
		this.myShowMode = ShowValueElement.SHOWMODE_ABSOLUTE;
		this.myFactor = 1;
	}
	
	/**
	 * Column styles are deep-copied one by one, while the TranslatableText is shared by reference
	 * with the source element.
	 */
	public ShowValueElement(ShowValueElement elem) {
		super(elem);
		myShowMode = elem.getShowMode();
		myCalculateMode = elem.getCalculateMode();
		myFactor = elem.getFactor();
		myBaseValue = elem.getBaseValue();
		myViewName = elem.getViewName();
		myTranslatableViewName = elem.getTranslatableViewName();
		myShowInTableFooter = elem.isShowInTableFooter();
		Vector<ColumnStyle> styles = elem.getColumnStyles();
		for (int i=0; i<styles.size(); i++) {
			ColumnStyle columnStyle = styles.elementAt(i);
			columnStyles.add(new ColumnStyle(columnStyle));
		}
	}
	
	/**
	 * The view name starts as the column name.
	 */
	public ShowValueElement(String tableName, String columnName, String calculateMode) {
		super(tableName, columnName);
		this.myCalculateMode = calculateMode;
		this.myShowMode = ShowValueElement.SHOWMODE_ABSOLUTE;
		this.myFactor = 1.0;
		this.myViewName = columnName;
	}
	
	/**
	 * CalculateMode, ShowMode, Factor, BaseValue and ViewName must be present; dom4j returns null
	 * for a missing node, which makes getText throw. Factor and BaseValue must parse as doubles.
	 * ShowInTableFooter, TranslatableViewName and ColumnStyles are optional.
	 */
	public ShowValueElement(Element elem) {
		super(elem);
		Node node = elem.selectSingleNode("CalculateMode");
		myCalculateMode = node.getText();
		
		node = elem.selectSingleNode("ShowMode");
		myShowMode = node.getText();
		
		node = elem.selectSingleNode("Factor");
		myFactor = Double.parseDouble(node.getText());
		
		node = elem.selectSingleNode("BaseValue");
		myBaseValue = Double.parseDouble(node.getText());
		
		node = elem.selectSingleNode("ViewName");
		myViewName = node.getText();
		
		node = elem.selectSingleNode("TranslatableViewName");
		// A missing node is not an instance of Element, so a missing node falls back to a plain
		// text built from ViewName.
		if (node instanceof Element) {
			MapProperty map = (MapProperty) PropertyHelper.fromElement((Element) node.selectSingleNode("Property"));
			myTranslatableViewName = new TranslatableText(map);
		}
		else {
			myTranslatableViewName = new TranslatableText(myViewName);
		}
		// This runs after either branch, so ViewName always overrides the default-language entry
		// read from the map.
		myTranslatableViewName.setDefaultLanguageText(myViewName);
		
		node = elem.selectSingleNode("ShowInTableFooter");
		if (node != null) {
			// Any text other than exactly "true" gives false; a missing node keeps the false
			// default.
			myShowInTableFooter = node.getText().equals("true");
		}
		
		List<? extends Node> styles = elem.selectNodes("ColumnStyles/ColumnStyle");
		
		Tracer.log("Number of ColumnStyles: " + styles.size());
		
		for (Node styleNode : styles) {
			ColumnStyle style = new ColumnStyle((Element) styleNode);
			columnStyles.add(style);
		}
	}

	/**
	 * Returns one label per element in list order, each resolved for the given language.
	 */
	public static Vector<String> getSeriesNames(Vector<ShowValueElement> showValueElements, String language) {
		Vector<String> seriesNames = new Vector<String>();
		for (int i=0; i<showValueElements.size(); i++) {
			ShowValueElement showValueElement = showValueElements.elementAt(i);
			seriesNames.add(showValueElement.getTranslatableViewName().getText(language));
		}
		return seriesNames;
	}

	public Vector<ColumnStyle> getColumnStyles() {
		return columnStyles;
	}


	public void setColumnStyles(Vector<ColumnStyle> columnStyles) {
		this.columnStyles = columnStyles;
	}


	@Override
	public void store(Element root) {
		Tracer.log("store()");
		super.store(root);
		
		Element elem = root.addElement("CalculateMode");
		elem.setText(myCalculateMode);
		
		elem = root.addElement("ShowMode");
		elem.setText(myShowMode);

		elem = root.addElement("Factor");
		elem.setText(String.valueOf(myFactor));
		
		elem = root.addElement("BaseValue");
		elem.setText(String.valueOf(myBaseValue));		
		
		//set always the own default language
		if (myTranslatableViewName.hasDefaultLanguageText()) {
			// store changes this object: myViewName is overwritten before it is written, so
			// ViewName and the translations agree when they are read back.
			myViewName = myTranslatableViewName.getDefaultLanguageText();					
		} 
		elem = root.addElement("ViewName");
		elem.setText(myViewName);					
		
		
		// new map property
		MapProperty map = myTranslatableViewName.asMapProperty("TranslatableViewName");
		elem = root.addElement("TranslatableViewName");
		Element elem2 = PropertyHelper.toElement(map);
		elem.add(elem2);
	
		elem = root.addElement("ShowInTableFooter");
		if (myShowInTableFooter) {
			elem.setText("true");
		}
		else {
			elem.setText("false");
		}
		
		// The ColumnStyles node is omitted when the list is empty; reading it back then yields an
		// empty list as well.
		if (!columnStyles.isEmpty()) {
			Element columnStylesElement = root.addElement("ColumnStyles");
			for (int i=0; i<columnStyles.size(); i++) {
				ColumnStyle columnStyle = columnStyles.elementAt(i);
				Element styleElement = columnStylesElement.addElement("ColumnStyle");
				columnStyle.store(styleElement);
			}
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the style list is replaced with copies to keep
		// the clone's styles independent. The TranslatableText stays shared between both objects.
		ShowValueElement element = (ShowValueElement) super.clone();
		element.columnStyles = new Vector<ColumnStyle>();
		for (int i=0; i<columnStyles.size(); i++) {
			ColumnStyle columnStyle = new ColumnStyle(columnStyles.elementAt(i));
			element.columnStyles.add(columnStyle);
		}
		return element;
	}

	public boolean isShowInTableFooter() {
		return myShowInTableFooter;
	}

	public void setShowInTableFooter(boolean showInTableFooter) {
		Tracer.log("setShowInTableFooter(" + showInTableFooter + ")");
		myShowInTableFooter = showInTableFooter;
	}

	public String getViewName() {
		return myViewName;
	}

	public void setViewName(String viewName) {
		myViewName = viewName;
	}
	
	public TranslatableText getTranslatableViewName() {
		return myTranslatableViewName;
	}
		
	public void setTranslatableViewName(TranslatableText translateableViewName){
		myTranslatableViewName = translateableViewName;
	}
	
	public String getCalculateMode() {
		return myCalculateMode;
	}





	public void setCalculateMode(String calculateMode) {
		myCalculateMode = calculateMode;
	}





	public String getShowMode() {
		return myShowMode;
	}





	public void setShowMode(String showMode) {
		myShowMode = showMode;
	}



	public double getBaseValue() {
		return myBaseValue;
	}



	public void setBaseValue(double absoluteValue100Procent) {
		myBaseValue = absoluteValue100Procent;
	}



	public double getFactor() {
		return myFactor;
	}



	public void setFactor(double factor) {
		myFactor = factor;
	}

	public boolean isDoGroupingOnEqualValues() {
		return myDoGroupingOnEqualValues;
	}

	public void setDoGroupingOnEqualValues(boolean doGroupingOnEqualValues) {
		myDoGroupingOnEqualValues = doGroupingOnEqualValues;
	}
}
