/*
 * Turns a preferences XML document into lookup tables keyed by an element's full path, which the
 * form conversion queries one setting at a time. set rebuilds every table from scratch, so calling
 * it again discards earlier settings and any groups added through addPositionChangeGroup. Position
 * offsets are kept three ways: per path, in read order, and grouped under the parent path.
 * GCXsdTreeNode uses the parent grouping to find which children to move. The nested Dynamic and
 * PanelChange classes hold the settings that span several attributes.
 */
package com.velnonex.ibis.configuration.form.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PrefsModel {

	private HashSet<String> _omitElementsFullPath;
	private HashSet<String> _omitLayerElementsFullPath;
	private HashSet<String> _occursNumbers;
	private ArrayList<String> _positionChangeList;
	private HashMap<String, Integer> _occursElements;
	private HashMap<String, Integer> _columnChangeElements;
	private HashMap<String, PanelChange> _panelChangeElements;
	private HashMap<String, Dynamic> _dynamicElements;
	private HashMap<String, String> _defaults; 
	private HashMap<String, String> _inheritanceTypes;
	private HashMap<String, Integer> _positionChangeElements;
	private HashMap<String, ArrayList<String>> _positionChangeElementsParents;
	private HashMap<String, ArrayList> _positionChangeXulElements;
	private HashMap<String, Element> _xulAdditions;
	private HashMap<String, Element> _translations;
	private HashMap<String, Element> _formatChanges;

	public PrefsModel(Document properties) {
		set(properties);
	}
	
	/**
	 * Expects a root with Element children, each with a name attribute, plus I18N and Format
	 * children that hold Entry lists. A repeated name overwrites the earlier value in each map.
	 */
	public void set(Document properties) {
		_omitElementsFullPath = new HashSet<String>();
		_omitLayerElementsFullPath = new HashSet<String>();
		_occursElements = new HashMap<String, Integer>();
		_occursNumbers = new HashSet<String>();
		_positionChangeElements = new HashMap<String, Integer>();
		_positionChangeElementsParents = new HashMap<String, ArrayList<String>>();
		_positionChangeList = new ArrayList<String>();
		_positionChangeXulElements = new HashMap<String, ArrayList>();
		_columnChangeElements = new HashMap<String, Integer>();
		_panelChangeElements = new HashMap<String, PanelChange>();
		_translations = new HashMap<String, Element>();
		_formatChanges = new HashMap<String, Element>();
		_xulAdditions = new HashMap<String, Element>();
		_dynamicElements = new HashMap<String, Dynamic>();
		_defaults = new HashMap<String, String>();
		_inheritanceTypes = new HashMap<String, String>();
		
		// Elements
		Iterator it = properties.getRootElement().elementIterator("Element");
		while (it.hasNext()) {
			Element element = (Element)it.next();
			String fullPathName = element.attributeValue("name");
			// Flags count only when the attribute is exactly "true"; an absent attribute falls
			// back to "false".
			if (element.attributeValue("omit", "false").equals("true")) {
				_omitElementsFullPath.add(fullPathName);
			}
			String occurs = element.attributeValue("occurs", "");
			if (occurs.length() > 0) {
				// An occurs value that is not an integer makes parseInt throw out of set, unlike
				// position, column and panel, which go through parseNumber.
				_occursElements.put(fullPathName, Integer.parseInt(occurs));
			}
			String defaultValue = element.attributeValue("default", "");
			if (defaultValue.length() > 0) {
				_defaults.put(fullPathName, defaultValue);
			}
			String inheritanceType = element.attributeValue("inheritanceType", "");
			if (inheritanceType.length() > 0) {
				_inheritanceTypes.put(fullPathName, inheritanceType);
			}
			
			if (element.attributeValue("occursNumbers", "false").equals("true")) {
				_occursNumbers.add(fullPathName);
			}
			if (element.attributeValue("omitLayer", "false").equals("true")) {
				_omitLayerElementsFullPath.add(fullPathName);
			}
			if (element.attributeValue("dynamic", "false").equals("true")) {
				Dynamic dynamic = new Dynamic(element.attributeValue("dynamicMin"),
											  element.attributeValue("dynamicMax"),
											  element.attributeValue("dynamicClear"),
											  element.attributeValue("dynamicMark"),
											  element.attributeValue("dynamicScroll"),
											  element.attributeValue("dynamicButtonsAfter"));
				_dynamicElements.put(fullPathName, dynamic);
			}
			// An absent position reads as an empty string, which parseNumber turns into null, so
			// only elements with a numeric position are recorded.
			Integer position = parseNumber(element.attributeValue("position", ""));
			if (position != null) {
				_positionChangeElements.put(fullPathName, position);
				_positionChangeList.add(fullPathName);
				// The parent key is the name up to its last slash, so "/a/b/c" is listed under
				// "/a/b".
				String parentPath = fullPathName.substring(0, fullPathName.lastIndexOf('/'));
				ArrayList<String> childs = _positionChangeElementsParents.get(parentPath);
				if (childs == null) {
					childs = new ArrayList<String>();
					_positionChangeElementsParents.put(parentPath, childs);
				}
				childs.add(fullPathName);
			}
			// Because the default is "0", every element without a column attribute still gets
			// column 0; only an unparsable value leaves it unset.
			Integer column = parseNumber(element.attributeValue("column", "0"));
			if (column != null) {
				_columnChangeElements.put(fullPathName, column);
			}
			// There is no default here: a missing panel attribute passes null to parseInt, whose
			// exception parseNumber turns into null, so no PanelChange is made.
			Integer panelNumber = parseNumber(element.attributeValue("panel"));
			if (panelNumber != null) {
				_panelChangeElements.put(fullPathName, new PanelChange(panelNumber, "true".equals(element.attributeValue("panelNextButton", "false"))));
			}
			Element view = element.element("View");
			if (view != null) {
				_xulAdditions.put(fullPathName, view);
			}
		}
		// translation keys
		Iterator translationIterator = properties.getRootElement().element("I18N").elementIterator("Entry");
		while(translationIterator.hasNext()) {
			Element entry = (Element)translationIterator.next();
			_translations.put(entry.attributeValue("name"), entry);
		}
		// format entries
		Iterator formatIterator = properties.getRootElement().element("Format").elementIterator("Entry");
		while(formatIterator.hasNext()) {
			Element entry = (Element)formatIterator.next();
			_formatChanges.put(entry.attributeValue("name"), entry);
		}

	}	

	/**
	 * Scans every PanelChange. If several entries share the panel, the one visited last decides,
	 * and HashMap iteration order is not defined. Returns false when no entry has the panel.
	 */
	public boolean isNextButton(int panel) {
		boolean result = false;
		Iterator it = _panelChangeElements.values().iterator();
		while (it.hasNext()) {
			PanelChange panelChange = (PanelChange)it.next();
			if (panelChange.getPanel() == panel) {
				result = panelChange.isNextButton();
			}
		}
		return result;
	}

	public Element getViewChange(String name) {
		return _xulAdditions.get(name);
	}
	
	public Element getFormatChange(String name) {
		return _formatChanges.get(name);
	}


	/**
	 * Copies each attribute of the named entry whose name starts with "label" into a new attribute
	 * wrapped in the prefix and postfix. For example, label="Name" with "[" and "]" gives
	 * "[Name]". Returns null when no entry has the name, and an empty list when the entry has no
	 * label attributes.
	 */
	public List<Attribute> getTranslation(String prefix, String name, String postfix) {
		Element entry = _translations.get(name);
		if (entry != null) {
			List<Attribute> result = new ArrayList<Attribute>();
			int size = entry.attributeCount();
			for (int i=0; i<size; i++) {
				Attribute attribute = entry.attribute(i);
				if (attribute.getName().startsWith("label")) {
					result.add(DocumentHelper.createAttribute(null, attribute.getName(), prefix + attribute.getValue() + postfix));
				}
			}
			return result;
		}
		return null;
	}
	
	public ArrayList<String> getPositionChangeChilds(String name) {
		return _positionChangeElementsParents.get(name);
	}

	public Integer getPositionChange(String name) {
		return _positionChangeElements.get(name);
	}
	
	/**
	 * Groups are kept only for names that carry a position offset; groups for other names are
	 * ignored.
	 */
	public void addPositionChangeGroup(String name, Element group) {
		if (getPositionChange(name) != null) {
			ArrayList<Element> groups = _positionChangeXulElements.get(name);
			if (groups == null) {
				groups = new ArrayList<Element>();
				_positionChangeXulElements.put(name, groups);
			}
			groups.add(group);
		}
	}
	
	public List getPositionChangeGroups(String name) {
		return _positionChangeXulElements.get(name);
	}

	public boolean isOmitLayer(String name) {
		return _omitLayerElementsFullPath.contains(name);
	}
	
	public boolean isOmitElement(String name) {
		return _omitElementsFullPath.contains(name);
	}
	
	public boolean isOccursNumbers(String name) {
		return _occursNumbers.contains(name);
	}

	public Dynamic getDynamic(String name) {
		return _dynamicElements.get(name);
	}

	public Integer getOccurs(String name) {
		return _occursElements.get(name);
	}
	
	public String getDefault(String name) {
		return _defaults.get(name);
	}
	
	public String getInheritanceType(String name) {
		return _inheritanceTypes.get(name);
	}
	
	public PanelChange getPanelChange(String name) {
		return _panelChangeElements.get(name);
	}

	public Integer getColumn(String name) {
		return _columnChangeElements.get(name);
	}

	/**
	 * Catching Throwable turns a null or non-numeric value into null instead of an exception.
	 */
	private Integer parseNumber(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Throwable t) {
			return null;
		}
	}
	
	public List getPositionChanges() {
    	return _positionChangeList;
    }

	/**
	 * Holds the dynamic* attributes as strings. Attributes left out keep the defaults "No" for
	 * clear and mark and "false" for scroll and buttons-after, while min and max stay null.
	 */
	class Dynamic {
		
		public final static String NO = "No";
		public final static String RESET = "Clear";
		public final static String RESTORE = "Restore";

		public final static String SELECT = "Select";
		public final static String HIGHLIGHT = "HighLight";
		
		private String _min;
		private String _max;
		private String _clear = NO;
		private String _mark = NO;
		private String _scroll = "false";
		private String _buttonsAfter = "false";

		public Dynamic(String min, String max, String clear, String mark, String scroll, String buttonsAfter) {
			_min = min;
			_max = max;
			if (clear != null) {
				_clear = clear;
			}
			if (mark != null) {
				_mark = mark;
			}
			if (scroll != null) {
				_scroll = scroll;
			}
			if (buttonsAfter != null) {
				_buttonsAfter = buttonsAfter;
			}
		}
		
		public String getMin() {
			return _min;
		}
		
		public String getMax() {
			return _max;
		}
		
		public String getClear() {
			return _clear;
		}

		public String getMark() {
			return _mark;
		}
		
		public String getScroll() {
			return _scroll;
		}
		
		public boolean isButtonsAfter() {
			// Boolean.parseBoolean is true only for "true" in any letter case, so any other value
			// counts as false.
			return Boolean.parseBoolean(_buttonsAfter);
		}
		
	}
	
	class PanelChange {
		private Integer _panel;
		private boolean _isNextButton = false;
		
		/**
		 * A null panel becomes 0, and a null nextButton keeps the default of false.
		 */
		public PanelChange(Integer panel, Boolean nextButton) {
			_panel = panel != null ? panel.intValue() : 0;
			if (nextButton != null) {
				_isNextButton = nextButton.booleanValue();
			}
		}
		
		public int getPanel() {
			return _panel;
		}
		
		public boolean isNextButton() {
			return _isNextButton;
		}
		
	}
}
