/*
 * Turns an XML Schema, or a WSDL first converted into schema form, into a dom4j form description.
 * The description is a Form/Request/Panel tree of Group, Label, TextField, ComboBox and CheckBox
 * elements, mixed with XSLT for-each, variable and value-of elements so that the form can be
 * filled from instance data. setProperties merges a user properties document with bundled defaults
 * and caches the element templates, so it must run before any conversion. convert() loads the
 * schema and policies, builds the panel and column skeleton, and then walks every root element
 * through doNode, processType, doContainer and generateRow. These methods share a mutable cursor
 * (_runner, _parentPath, _xsltGroupCounter, _workBackground, _labelDelta) that each call saves and
 * restores. Work that needs the whole tree runs after the walk: disabler scripts, position moves,
 * flattening of omitted layers and removal of omitted groups.
 */
package com.velnonex.ibis.configuration.form.convert;

import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.PolicyMessagePredicateParser;
import com.velnonex.ibis.configuration.utils.xsd.impl.WsdlToSoapSchema;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ReflectionUtils;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Color;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class XsdToForm {
	
	/**
	 * Shared by all instances; trace() writes only at debug level.
	 */
	public static IBISTracer Tracer = IBISTracer.getTracer(XsdToForm.class);
	public static void trace(String str) {
		Tracer.debug(str);
	}

	/**
	 * Qualifies the for-each, variable and value-of elements that are generated into the form, so
	 * that an XSLT stage can later tell them apart from UI elements.
	 */
	final private static Namespace __xsltNamespace = new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform");
	/**
	 * Root of the tree under construction; it is detached into its own Document at the end of
	 * doConvert.
	 */
	private Element _form;
	private Element _panel;
	/**
	 * Insertion point for new UI elements. It moves into panels, columns, groups and for-each
	 * loops, and every method that moves it puts the old value back before returning.
	 */
	private Element _runner;
	/**
	 * Parent of the first runner: the panel, the outer panel group or the column group. With
	 * several panels, count variables are copied here as well.
	 */
	private Element _top;
	private PrefsModel _prefsModel;
	/**
	 * Names of all visited nodes, compared without case, so "Name" and "name" share one entry.
	 */
	private TreeSet<String> _allElements = new TreeSet<String>(new Comparator<String>(){
		public int compare(String o1, String o2)
		{
			return o1.compareToIgnoreCase(o2);
		}
	});
	/**
	 * Local names of elements that are still generated but detached after the walk; they are saved
	 * to and loaded from the Omits section of the properties.
	 */
	private HashSet<String> _omitTypes = new HashSet<String>();
	private HashSet<String> _omitElements = new HashSet<String>();
	private HashSet<String> _allTypes = new HashSet<String>();
	private HashSet<String> _allFullNameElements = new HashSet<String>();
	/**
	 * Groups whose Group and variable children are moved up into the parent after the walk, after
	 * which the group itself is removed.
	 */
	private ArrayList<Element> _omitLayers = new ArrayList<Element>();
	/**
	 * Groups removed after the walk, together with their contents, because their node is omitted.
	 */
	private ArrayList<Element> _omitElementXulGroups = new ArrayList<Element>();
	
	private ArrayList<Element> _columnsGroups;
	/**
	 * One group per panel, named panelGC<i>, with the panel buttons in the same order; both are
	 * only filled when _panels is greater than 1.
	 */
	private ArrayList<Element> _panelsGroups;
	private ArrayList<Element> _panelButtons;
	/**
	 * Maps a node path to every group generated for it. There can be several, for example one per
	 * derived type when all inheritance types are shown.
	 */
	private HashMap<String, ArrayList> _positionsGroups = new HashMap<String, ArrayList>();
	/**
	 * Per parent path, the index n of the last count variable c<layer>_<n> created for a repeating
	 * child. getIndexedName reads it to offset later siblings.
	 */
	private HashMap<String, Integer> _countLoopCounters = new HashMap<String, Integer>();
	/**
	 * Maps each node to the form field generateRow made for it; doConvert uses it to find the
	 * element that receives disabler scripts.
	 */
	private HashMap<XsdNode, Element> _generatedForms = new HashMap<XsdNode, Element>();
	/**
	 * Pairs of [actor node, script] queued by xPathNineAndTen and attached to the actor's form
	 * field once the whole tree exists.
	 */
	private ArrayList<Object[]> _disableOnValue = new ArrayList<Object[]>();

	private Color _background = Color.white;
	/**
	 * Background of the current nesting level. It is derived from _background and each nested
	 * level shifts it once more by _backgroundDelta.
	 */
	private Color _workBackground;
	private int _uniqueGroupNamingCounter = 0;
	private int _scriptCounter = 0;
	/**
	 * Sum of the group borders of the enclosing groups; it is subtracted from _labelWidth so
	 * labels stay aligned as nesting grows.
	 */
	private int _labelDelta = 0;
	private int _labelWidth;
	private int _groupBorder;
	/**
	 * Count of complex-type groups currently open; raised in doContainer and lowered again when
	 * the group is finished.
	 */
	private int _level;
	private int _backgroundDelta;
	private String _labelPostfix;
	private String _labelMandatoryPostfix;
	private String _startElement;
	private String _startType;
	private String _valuePathTextField;
	private String _valuePathCheckBox;
	private String _valuePathList;
	private boolean _onlyMandatory;
	private boolean _mandatoryParentsVisible;
	private boolean _usePatterns;
	private boolean _annotationAsToolTip;
	private boolean _useMandatory;
	private boolean _optionalSwitch;
	private boolean _optionalSwitchVisible;

	/**
	 * Node path of the nearest enclosing for-each. Select and value paths are made relative to it.
	 */
	private String _parentPath = "";

	private int _columns;
	private int _panels;
	private String _uri;

	private XsdDocument _xsdDocument;
	private List _roots;

	/**
	 * While false, nodes are walked but nothing is emitted. The start setters clear it, and doNode
	 * sets it again on reaching the configured start.
	 */
	private boolean _isProcessing = true;
	/**
	 * Depth of nested for-each loops. It numbers the p<n> position variables and the c<n>_<m>
	 * count variables.
	 */
	private int _xsltGroupCounter = 0;

	/**
	 * Templates read from the properties document. Each is cloned with createCopy before use, so
	 * generated elements never share nodes with the properties.
	 */
	private Element _labelSettings;
	private Element _textFieldSettings;
	private Element _comboBoxSettings;
	private Element _panelSettings;
	private Element _checkboxSetting;
	private Element _groupSettings;
	private Element _groupLabelSettings;
	private Element _innerGroupSettings;
	private Element _outerGroupSettings;
	private Element _groupCheckBoxSettings;
	private Element _panelButtonGroupSetting;
	private Element _panelGroupSettings;
	private Element _panelButtonSettings;
	private Element _panelActiveButtonSettings;
	private Element _submitButtonSettings;
	private Element _dynAddButtonSettings;
	private Element _dynSubButtonSettings;
	private Element _dynButtonGroupSettings;

	private Element _nextPanelButton;

	/**
	 * Created by convert(); doNode queries it for every node, so layout() depends on an earlier
	 * convert().
	 */
	private PolicyMessagePredicateParser _policyParser;
	
    /**
     * Static, so every instance reads and replaces the same properties document.
     */
    private static Document _properties;

	/**
	 * Default properties loaded once from a class-path resource; they serve as the template and
	 * fallback in setProperties.
	 */
	private static Document __description = XmlUtilUI.getDocumentUI(XsdToForm.class.getResourceAsStream("XsdToFormProperties.xml"));

    /**
     * A null argument clones the defaults. Otherwise the given document is merged with the
     * defaults: missing panel templates are added by _xulid, panel children without _xulid are
     * dropped, Property entries are added or removed to match the defaults, and I18N and Format
     * are added if absent. Then every Property text is converted to its declared type and applied,
     * Omits are added to _omitElements without clearing earlier entries, and the templates are
     * cached.
     */
    public void setProperties(Document properties) {
    	if(properties == null) {
	        _properties = (Document)__description.clone();
    	}
    	else {
	        _properties = properties;
	        // check for new Elements in ResourceProperties
	        Element panel = _properties.getRootElement().element("Form").element("Request").element("Panel");
	        Element origPanel = __description.getRootElement().element("Form").element("Request").element("Panel");
	        for (Iterator origPanelIterator = origPanel.elementIterator(); origPanelIterator.hasNext();) {
	            Element e = (Element) origPanelIterator.next();
	            // Templates are matched by _xulid, so a customised template keeps its settings and
	            // only templates unknown to the user document are copied in.
	            if(panel.selectSingleNode("*[@_xulid='"+e.attributeValue("_xulid")+"']") == null) 
	            	panel.add(e.createCopy());
	        }
			// entferne Elemente ohne _xulid
	        for (Iterator panelIterator = panel.elementIterator(); panelIterator.hasNext();) {
	            Element e = (Element) panelIterator.next();
	            if(e.attribute("_xulid")==null)
	            	e.detach();
	        }
	         
	        // check for new Properties in ResourceProperties
	        for (Iterator descriptionPropertyIterator = __description.getRootElement().elementIterator("Property"); descriptionPropertyIterator.hasNext();) {
	            Element e = (Element) descriptionPropertyIterator.next();
	            // Properties are matched by name, and the default entry, including its default
	            // text, is copied in.
	            if(_properties.selectSingleNode("/Properties/Property[@name='"+e.attributeValue("name")+"']") == null) {
	            	_properties.getRootElement().add(e.createCopy());
	            }
	        }
	        
	        // entferne veraltete Propertyeigenschaften
	        for (Iterator currentPropertyIterator = _properties.getRootElement().elementIterator("Property"); currentPropertyIterator.hasNext();) {
	            Element e = (Element) currentPropertyIterator.next();
	            if(__description.selectSingleNode("/Properties/Property[@name='"+e.attributeValue("name")+"']") == null) {
	            	e.detach();
	            }
	        }
	        
	        // Wenn I18N oder Format nicht vorhanden: aus XsdToFormProperties.xml anhaengen
	        if (_properties.getRootElement().element("I18N") == null)
				_properties.getRootElement().add(__description.getRootElement().element("I18N").createCopy());
	        
	        if (_properties.getRootElement().element("Format") == null)
				_properties.getRootElement().add(__description.getRootElement().element("Format").createCopy());

    	}
        
        // fill all properties with the content of 'properties'
        for (Iterator propertyIterator = _properties.getRootElement().elementIterator("Property"); propertyIterator.hasNext();) {
            Element propertyElement = (Element) propertyIterator.next();
            // The element's text is converted into an instance of the class named in its type
            // attribute by ReflectionUtils.getObject, and the result is passed to setValue.
            XsdToFormProperty property = new XsdToFormProperty(this, propertyElement);
            try {
	            property.setValue(ReflectionUtils.getObject(Class.forName(propertyElement.attributeValue("type")), propertyElement.getText()));
            }
            catch(Throwable t) {
            	IBISMessage.getInstance().showErrorStackTrace(t);
		        // On the first failure the defaults replace the document and the loop stops;
		        // values applied before the failure stay set on this object.
		        _properties = (Document)__description.clone();
            	break;
            }
        }
        
        // fill omits with the content of 'properties'
        Element omits = _properties.getRootElement().element("Omits");
        if(omits != null) {
	        for (Iterator omitIterator = omits.elementIterator("Element"); omitIterator.hasNext();) {
	            Element element = (Element) omitIterator.next();
		        _omitElements.add(element.attributeValue("name"));
	        }
        }
        // The templates are read from _properties only here, so a new document has no effect until
        // this runs.
        reinitFromProperties();
    }

    /**
     * Writes the current value of each named property, read by reflection, back into its Property
     * text (null becomes empty), and rebuilds Omits from _omitElements. It returns the shared
     * document itself, so callers see later changes.
     */
    public Document getProperties() {
        for (Iterator propertyIterator = _properties.getRootElement().elementIterator("Property"); propertyIterator.hasNext();) {
            Element propertyElement = (Element) propertyIterator.next();
            String value = ReflectionUtils.getAttribute(this, propertyElement.attributeValue("name"));
            propertyElement.setText(value != null ? value : "");
        }
        Element omits = _properties.getRootElement().element("Omits");
        if(omits == null)
        	omits = _properties.getRootElement().addElement("Omits");
        else
        	omits.clearContent();
        for(String name : _omitElements) {
            Element element = omits.addElement("Element");
            element.addAttribute("name", name);        	
        }
        return _properties;
    }
    
    /**
     * Synchronises the document through getProperties first, so each wrapper starts from the
     * current values.
     */
    public List getPropertyList() {
    	List list = new ArrayList();
        for (Iterator propertyIterator = getProperties().getRootElement().elementIterator("Property"); propertyIterator.hasNext();) {
            Element propertyElement = (Element) propertyIterator.next();
            XsdToFormProperty property = new XsdToFormProperty(this, propertyElement);
            list.add(property);
        }
    	return list;
    }

	public PolicyMessagePredicateParser getPolicies() {
		return _policyParser;
	}
	
	public PrefsModel getPrefsModel() {
		return _prefsModel;
	}

	public Set getAllFullNameElements() {
		return _allFullNameElements;
	}

	public Set getAllElements() {
		return _allElements;
	}

	public Set getAllTypes() {
		return _allTypes;
	}

	/**
	 * Used by the position clamping in doConvert; a missing entry is created as an Element child
	 * of the properties root with only a name attribute.
	 */
	public Element getElementOrCreate(String name) {
		Element element = getElement(name);
		if(element == null) {
	        element = _properties.getRootElement().addElement("Element");
	        element.addAttribute("name", name);
		}
		return element;
	}

	public Element getElement(String name) {
		// The name is placed inside a quoted XPath literal, so the lookup expects a plain path
		// such as "/a/b".
		return (Element)_properties.selectSingleNode("/Properties/Element[@name='"+name+"']");
	}

	/**
	 * Looks up each template by element name and _xulid under Form/Request/Panel. The outer group
	 * template must exist, because its border attribute is parsed right away (default "0"), and a
	 * non-numeric border throws NumberFormatException.
	 */
	public void reinitFromProperties() {
        _panelSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel");
        _labelSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Label[@_xulid='label']");
        _groupLabelSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Label[@_xulid='groupLabel']");
        _groupCheckBoxSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/CheckBox[@_xulid='groupCheckBox']");
        _textFieldSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/TextField");
        _comboBoxSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/ComboBox");
        _checkboxSetting = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/CheckBox[@_xulid='checkBox']");
        _groupSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Group[@_xulid='formGroup']");
        _outerGroupSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Group[@_xulid='outerGroup']");
        _groupBorder = Integer.parseInt(_outerGroupSettings.attributeValue("border", "0"));
        _innerGroupSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Group[@_xulid='innerGroup']");
        _panelGroupSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Group[@_xulid='panelGroup']");
        _panelButtonGroupSetting = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Group[@_xulid='panelButtonGroup']");
        _panelButtonSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Button[@_xulid='panelButton']");
        _panelActiveButtonSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Button[@_xulid='panelActiveButton']");
        _nextPanelButton = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Button[@_xulid='nextPanelButton']");
        _submitButtonSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Button[@_xulid='submitButton']");
        _dynAddButtonSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Button[@_xulid='dynAddButton']");
        _dynSubButtonSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Button[@_xulid='dynSubButton']");
        _dynButtonGroupSettings = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Group[@_xulid='dynButtonGroup']");
	}

	public void addOmitElement(String elementName) {
		_omitElements.add(elementName);
	}

	public void removeOmitElement(String elementName) {
		_omitElements.remove(elementName);
	}

	public Set<String> getOmitElements() {
		return _omitElements;
	}

	public void addOmitType(String typeName) {
		_omitTypes.add(typeName);
	}

	public void removeOmitType(String typeName) {
		_omitTypes.remove(typeName);
	}

	public void setOptionalSwitch(boolean value) {
		_optionalSwitch = value;
	}

	public boolean isOptionalSwitch() {
		return _optionalSwitch;
	}

	public void setOptionalSwitchVisible(boolean value) {
		_optionalSwitchVisible = value;
	}

	public boolean isOptionalSwitchVisible() {
		return _optionalSwitchVisible;
	}

	public void setMandatoryParentsVisible(boolean value) {
		_mandatoryParentsVisible = value;
	}

	public boolean isMandatoryParentsVisible() {
		return _mandatoryParentsVisible;
	}

	public void setColumns(int value) {
		_columns = value;
	}

	public int getColumns() {
		return _columns;
	}

	public void setPanels(int value) {
		_panels = value;
	}

	public int getPanels() {
		return _panels;
	}

	public void setChangingLabelWidth(int value) {
		_labelWidth = value;
	}

	public int getChangingLabelWidth() {
		return _labelWidth;
	}

	/**
	 * Clears the start element and stops emitting, so output resumes only inside elements whose
	 * type has this name.
	 */
	public void setStartType(String name) {
		_startType = name;
		_startElement = null;
		if(name != null) {
			_isProcessing = false;
		}
	}

	public String getStartType() {
		return _startType;
	}

	/**
	 * Only a non-empty name replaces _startElement, but the start type is always cleared. For
	 * example, setStartElement("") keeps the previous start element and still turns processing
	 * off.
	 */
	public void setStartElement(String name) {
		if(name != null && name.length() > 0) {
			_startElement = name;
		}
		_startType = null;
		if(name != null) {
			_isProcessing = false;
		}
	}

	public String getStartElement() {
		return _startElement;
	}

	public void setBackground(Color background) {
		_background = background;
	}

	public Color getBackground() {
		return _background;
	}

	public void setBackgroundDelta(int delta) {
		_backgroundDelta = delta;
	}

	public int getBackgroundDelta() {
		return _backgroundDelta;
	}

	public void setOnlyMandatory(boolean value) {
		_onlyMandatory = value;
	}

	public boolean isOnlyMandatory() {
		return _onlyMandatory;
	}

	public void setLabelMandatoryPostfix(String prefix) {
		_labelMandatoryPostfix = prefix;
	}

	public String getLabelMandatoryPostfix() {
		return _labelMandatoryPostfix;
	}

	public void setLabelPostfix(String postfix) {
		_labelPostfix = postfix;
	}

	public String getLabelPostfix() {
		return _labelPostfix;
	}

	public void setUsePatterns(boolean value) {
		_usePatterns = value;
	}

	public boolean isUsePatterns() {
		return _usePatterns;
	}

	public void setUseMandatory(boolean value) {
		_useMandatory = value;
	}

	public boolean isUseMandatory() {
		return _useMandatory;
	}

	public void setAnnotationAsToolTip(boolean value) {
		_annotationAsToolTip = value;
	}

	public boolean isAnnotationAsToolTip() {
		return _annotationAsToolTip;
	}

	public void setURI(String uri) {
		_uri = uri;
	}

	public String getURI() {
		return _uri;
	}

	public void setValuePathTextField(String path) {
		_valuePathTextField = path;
	}

	public String getValuePathTextField() {
		return _valuePathTextField;
	}

	public void setValuePathList(String path) {
		_valuePathList = path;
	}

	public String getValuePathList() {
		return _valuePathList;
	}

	public void setValuePathCheckBox(String path) {
		_valuePathCheckBox = path;
	}

	public String getValuePathCheckBox() {
		return _valuePathCheckBox;
	}

	public Element getForm() {
		return _form;
	}

	public XsdDocument getSchema()
	{
		return _xsdDocument;
	}

	/**
	 * Re-runs the conversion on the schema already loaded, for example after preferences changed.
	 * It returns null when no schema has been loaded.
	 */
	public Document layout() {
		return convert(_xsdDocument);
	}

	/**
	 * Needs a non-empty URI. The document is read once to look at its root: a WSDL root named
	 * definitions is converted, and anything else is loaded again by XsdHelper from the URI. Any
	 * Throwable is shown to the user, with a stack trace only when debug tracing is on, and null
	 * is returned.
	 */
	public Document convert() {
		if(getURI().length() <= 0) {
			IBISMessage.getInstance().showWarning("URI is mandatory!");
			return null;
		}

		try {
			// convert wsdl to schema like xsd if it is a wsdl
			Document document = XmlUtil.getDocument(new URL(getURI()).openStream());
			if("definitions".equals(document.getRootElement().getName())) {
				_xsdDocument = new WsdlToSoapSchema(document).convert();
			}
			else {
				_xsdDocument = XsdHelper.createDocument(new URI(getURI()));
			}

			// load policies
			_policyParser = new PolicyMessagePredicateParser(_xsdDocument.getXmlDefinition());
			return convert(_xsdDocument);
		}
		catch(Throwable t) {
			if(Tracer.isDebugEnabled())
				IBISMessage.getInstance().showErrorStackTrace(t);
			else
				IBISMessage.getInstance().showError(t);
			return null;
		}
	}

	/**
	 * Builds the panel switcher. For _panels = 3 it creates buttons buttonGC0 to buttonGC2 and
	 * groups panelGC0 to panelGC2. Only panelGC0 is visible and uses the panelButton template; the
	 * others are hidden and use panelActiveButton. Every button calls the client script
	 * __GC_ChangePanelIS with itself.
	 */
	private Element getPanelButtons() {
		Element buttonGroup = _panelButtonGroupSetting.createCopy();
		_panelsGroups = new ArrayList<Element>(_panels);
		_panelButtons = new ArrayList<Element>(_panels);
		_panelButtonSettings.attributeValue("class");
		_panelActiveButtonSettings.attributeValue("class");
		for(int i=0; i<_panels; i++) {
			String buttonName = "buttonGC";
			String groupName = "panelGC";
			Element group = _panelGroupSettings.createCopy();
			group.addAttribute("name", groupName + i);
			_panelsGroups.add(group);

			Element button;
			if(i == 0) {
				button = _panelButtonSettings.createCopy(); 
				group.addAttribute("visible", "true");
			}
			else {
				button = _panelActiveButtonSettings.createCopy(); 
				group.addAttribute("visible", "false");
			}
			buttonGroup.add(button);
			_panelButtons.add(button);
			button.addAttribute("name", buttonName + i);
			button.addAttribute("label", buttonName + i);
			button.addAttribute("onclick", "__GC_ChangePanelIS(this)");
		}

		return buttonGroup;
	}

	/**
	 * Clears all per-run collections, then builds Form/Request and a copy of the panel template
	 * with its children removed. With several panels, an outer group holds the button bar followed
	 * by all panel groups, and the runner starts in the first panel. Columns are then nested
	 * inside that runner. After the walk, "next" buttons and the addToLastPanel template are added
	 * to the panel groups.
	 */
	private Document convert(XsdDocument xsdDocument) {
		if(xsdDocument == null)
			return null;

		// clearing all helper variables like all found elements
		_allElements.clear();
		_allTypes.clear();
		_allFullNameElements.clear();
		_positionsGroups.clear();
		_omitLayers.clear();
		_omitElementXulGroups.clear();
		_countLoopCounters.clear();
		_disableOnValue.clear();
		_generatedForms.clear();

		// prepare UI tree
		_xsdDocument = xsdDocument;
		_form = DocumentHelper.createElement("Form");
		_form.addNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
		Element request = _form.addElement("Request");
		_panel = _panelSettings.createCopy();
		// The panel template only provides attributes here; its children are the element templates
		// and must not be emitted.
		_panel.elements().clear();
		_panel.addAttribute("name", "main");
		_panel.addAttribute("start", "true");
		request.add(_panel);
		_runner = _panel;

		if(_panels > 1) {
			Element outerGroup = _panel.addElement("Group");
			outerGroup.add(getPanelButtons());
			Element innerPanelGroup = _panelsGroups.get(0);
			outerGroup.add(innerPanelGroup);
			_runner = innerPanelGroup;
			for(int i=1; i<_panels; i++) {
				innerPanelGroup = _panelsGroups.get(i);
				outerGroup.add(innerPanelGroup);
			}
		}

		if(_columns > 1) {
			Element group = _runner.addElement("Group");
			group.addAttribute("orientation", "horizontal");
			_columnsGroups = new ArrayList<Element>(_columns);
			// The loop runs i from 0 to _columns inclusive, so _columns = 2 creates three column
			// groups. doNode uses column numbers from the preferences directly as indices into
			// this list.
			for(int i=0; i<=_columns; i++) {
				Element e = group.addElement("Group");
				_columnsGroups.add(e);
			}
			_runner = _columnsGroups.get(0);
		}

		_top = _runner.getParent();
		// doConvert detaches _form into the result document. The panel groups changed below belong
		// to that tree, so the changes still reach the result.
		Document result = doConvert();
		// add the 'next' buttons to the panels
		if(_panels > 1) {
			for(int i=1; i<_panelsGroups.size(); i++) {
				// The button on panel i-1 clicks buttonGC<i>. For example, with 3 panels and
				// isNextButton(0) true, panelGC0 gets a button that switches to panelGC1.
				if(_prefsModel.isNextButton(i-1)) {
					Element panelGroup = _panelsGroups.get(i-1);
					Element nextButton = _nextPanelButton.createCopy();
					nextButton.addAttribute("onclick", "__GC_ChangePanelIS(document.getElementById(getPortletNsIS(this)+'buttonGC"+i+"'))");
					panelGroup.add(nextButton);
				}
			}
		}

		// When the properties contain this optional template, a copy is appended to the last panel
		// group.
		Element addToLastPanel = (Element)_properties.selectSingleNode("/Properties/Form/Request/Panel/Group[@_xulid='addToLastPanel']");
		if(addToLastPanel != null) {
			Element lastPanel = _panelsGroups.get(_panelsGroups.size()-1);
			lastPanel.add(addToLastPanel.createCopy());
		}
		return result;
	}

	/**
	 * A new PrefsModel is built from the current properties on every run, and all counters and the
	 * parent path are reset. Only roots of element category start a walk, each with index 0 and
	 * parent path "/". Disabler scripts, position changes, omitted layers and omitted groups are
	 * handled afterwards, in that order.
	 */
	private Document doConvert() {
		_prefsModel = new PrefsModel(_properties);
		_xsltGroupCounter = 0;
		_uniqueGroupNamingCounter = 0;
		_scriptCounter = 0;
		_allElements.clear();
		_allTypes.clear();
		// The top level already starts one brightness step away from the base background.
		_workBackground = GfxUtil.changeBrightness(_background, _backgroundDelta);
		_parentPath = "";
		_roots = _xsdDocument.getRoots();
		for (Iterator rootIterator = _roots.iterator(); rootIterator.hasNext();) {
			XsdBit root = (XsdBit) rootIterator.next();
			// category 1: element
			if(root.getCategory() == XsdBit.ELEMENT_NODE) {
				doNode((XsdElement)root, false, "/"+root.getQName(), "/"+getIndexedName(null, root, ""), "/");
			}
		}

		Document result = DocumentHelper.createDocument((Element)_form.detach());

		// These are attached only now, because an actor field may be generated after the field it
		// controls. _SOURCENODE_ becomes the actor's path. The script is appended to onchange for
		// a ComboBox and to onclick for a CheckBox, and in every case it runs once through onload.
		// Actors without a generated field, for example complex-type nodes, are skipped.
		for (Iterator iterator = _disableOnValue.iterator(); iterator.hasNext();) {
			Object[] entry = (Object[]) iterator.next();
			XsdNode disablerNode = (XsdNode) entry[0];
			String attributeValue = (String) entry[1];
			Element actorElement = _generatedForms.get(disablerNode);
			if(actorElement != null) {
				attributeValue = StringUtil.replace(attributeValue, "_SOURCENODE_", actorElement.attributeValue("path"));
				if(actorElement.getName().equals("ComboBox"))
					actorElement.addAttribute("onchange", actorElement.attributeValue("onchange", "")+attributeValue);
				if(actorElement.getName().equals("CheckBox"))
					actorElement.addAttribute("onclick", actorElement.attributeValue("onclick", "")+attributeValue);
				actorElement.addAttribute("onload", "executeIS(\""+attributeValue+"\");"+actorElement.attributeValue("onload", ""));
			}
		}

		// apply the PositionChanges to the '_positionsGroups's
		StringBuffer errorMessages = new StringBuffer();
		// Each recorded group is moved by its stored offset among its parent's children.
		for (Iterator iterator = _prefsModel.getPositionChanges().iterator(); iterator.hasNext();) {
			String path = (String) iterator.next();
			Integer positionChange = _prefsModel.getPositionChange(path);
			List positionChangeList = getPositionChange(path);
			if(positionChangeList != null) {
				// positionChangeList should contains one entry, more possible with for-each loops 
				for (Iterator iterator2 = positionChangeList.iterator(); iterator2.hasNext();) {
					Element group = (Element) iterator2.next();
					if(group != null) {
						Element parent;
						// Climbs out of for-each wrappers, so the outermost XSLT ancestor is moved
						// among real UI siblings rather than the group inside its loop.
						for(parent = group.getParent(); parent.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform"); parent = group.getParent()) {
							group = parent;
						}
						List childs = parent.elements();
						int i = childs.indexOf(group);
						i += positionChange.intValue();
						// The new index is clamped to [number of variable children, size - 1], so
						// declared variables stay first. For example, with children [variable, A,
						// B, C] and A moved by -2, index -1 becomes 1. The stored position is then
						// removed so the clamp is not applied again.
						int min = parent.elements("variable").size();
						if(i < min) {
							i = min;
							errorMessages.append("Der Index des Elements "+path+" ist kleiner als 0\n");
							getElementOrCreate(path).attribute("position").detach(); 
						}
						else if(i >= childs.size()) {
							i = childs.size()-1;
							errorMessages.append("Der Index des Elements "+path+" ist größer als erlaubt.\n");
							getElementOrCreate(path).attribute("position").detach(); 
						}
						childs.remove(group);
						childs.add(i, group);
					}
				}
			}
		}
		if(errorMessages.length() > 0) {
			errorMessages.insert(0, "Es gab Fehler bei der Positionierung der Element. Dies kann passieren, wenn sich das Schema oder die Policy verändert haben. Folgende Elemente wurden angepasst:\n\n");
			IBISMessage.getInstance().showWarning(errorMessages.toString());
		}
		// move the children of the '_omitLayer's up and detach the layer groups
		for (Iterator iterator = _omitLayers.iterator(); iterator.hasNext();) {
			Element omitLayerGroup = (Element) iterator.next();
			// Only Group and variable children are moved up, in their original order at the
			// layer's old index; any label or buttons go away with the layer.
			List childs = omitLayerGroup.selectNodes("*[local-name()='Group' or local-name()='variable']");
			Element parent = omitLayerGroup.getParent();
			int indexInParent = parent.elements().indexOf(omitLayerGroup);
			int size = childs.size();
			for(int i=0; i<size; i++) {
				Element child = (Element)childs.get(i);
				parent.elements().add(indexInParent++, (Element)child.detach());
			}
			omitLayerGroup.detach();
		}
		// detach Elements in '_omitElementXulGroups'
		for (Iterator iterator = _omitElementXulGroups.iterator(); iterator.hasNext();) {
			Element group = (Element) iterator.next();
			group.detach();
		}
	
		// return Root of UI-Tree
		return result;
	}

	private int countLayers(String path) {
		int counter = 0;
		for (char c : path.toCharArray()) {
			if(c == '/') {
				counter++;
			}
		}
		return counter;
	}

	private String getIndexedName(XsdContainer parent, XsdBit node, String parentPath)
	{
		StringBuilder result = new StringBuilder();
		String qName = node.getQName().toString();

		if(XsdHelper.isElement(node)) {
			XsdElement element = (XsdElement)node;
			int index = 0;
			if(parent != null) // required for top level element 
				index = parent.getChildren().indexOf(node);
			result.append(qName).append("|{").append(index);
			Integer countLoopCounter = _countLoopCounters.get(parentPath);
			int layer = _xsltGroupCounter;
			if(countLoopCounter != null) {
				result.append("+$c").append(layer+1).append("_").append(countLoopCounter);
			}
			if(element.getMaxOccurs() == -1 || element.getMaxOccurs() > 1) {
				result.append("+$p").append(layer+1);
			}
			result.append("}");
		}
		else {
			result.append('@').append(qName);
		}
		return result.toString();
	}
	
	int deep = 0;
	private void doContainer(XsdContainer container, XsdNode node, String nodePath, String indexedPath, String parentPath, boolean shouldOmit, boolean noMapping, int maxOccurs, PolicyMessagePredicateParser.MessagePredicateResult result) {
		boolean groupGenerated = false;
		deep ++;
		// Recursive containers and nodes are not descended into, which ends the walk on
		// self-referencing types before any state changes.
		if(container.isRecursive() || node.isRecursive())
			return;
		if(deep == 100)
			System.out.println("stop");

		Element oldRunner = _runner;
		Element generatedGroup = null;
		// An omitted layer keeps its children at the parent's indentation and background, and its
		// group is flattened after the walk.
		boolean omitLayer = _prefsModel.isOmitLayer(nodePath);
		// category 5: complex type
		if(_isProcessing && container.getCategory() == XsdBit.COMPLEX_TYPE) {
			generatedGroup = generateGroup(container, node, nodePath, indexedPath, maxOccurs);
			// The group's name may be set here as a disabler target, before any child is
			// generated.
			xPathNineAndTen(node, nodePath, indexedPath, result, generatedGroup);
			groupGenerated = true;
			_level ++;
			// remember possible omitTypes in process...
			if(container.getName() != null && !_allTypes.contains(container.getName())) {
				_allTypes.add(container.getName());
			}
			// The group is still built so the walk state stays consistent; it is queued for
			// removal and its children are skipped below.
			if(shouldOmit)
				_omitElementXulGroups.add(generatedGroup);
		}
		if (omitLayer && groupGenerated) {
			_omitLayers.add(generatedGroup);
		}

		if(!shouldOmit) { // must the element be omitted?
			for (Iterator childIterator = container.getChildren().iterator(); childIterator.hasNext();) {
				XsdBit bit = (XsdBit) childIterator.next();
	
				String bitPath = nodePath;
				String bitIndexedPath = indexedPath;
	
				if (XsdHelper.isNode(bit)) {
					bitPath += "/";
					if (XsdHelper.isAttribute(bit)) {
						bitPath += "@";
					}
					bitPath += bit.getQName();
					bitIndexedPath += "/" + getIndexedName(container, bit, parentPath);
				}
				if (XsdHelper.isNode(bit)) {
					if (_isProcessing) {
						// A copy of the colour is kept so it can be restored exactly after the
						// child, which makes each sibling start from the same shade.
						Color oldBackground = new Color(_workBackground.getRGB());
						int oldLabelDelta = _labelDelta;
						if (!omitLayer) {
							_labelDelta += _groupBorder;
							_workBackground = GfxUtil.changeBrightness(_workBackground, _backgroundDelta);
						}
						doNode((XsdNode) bit, noMapping, bitPath, bitIndexedPath, parentPath);
						if (!omitLayer) {
							_labelDelta = oldLabelDelta;
							_workBackground = oldBackground;
						}
					} else {
						doNode((XsdNode) bit, noMapping, bitPath, bitIndexedPath, parentPath);
					}
				} else if (bit instanceof XsdContainer) {
					// A nested container shares the enclosing element's node, occurrence limit and
					// policy result. Its path is not extended, because only node children add a
					// path step.
					doContainer((XsdContainer) bit, node, bitPath, bitIndexedPath, parentPath, false, noMapping, maxOccurs, result);
					if (container.getCategory() == XsdBit.COMPLEX_TYPE) {
						XsdComplexType complexType = (XsdComplexType) container;
						if (complexType.getDerivation() != null && !complexType.getDerivation().isParentComplexContent()) {
							if (complexType.isMixedContent()) {
								// A mixed complex type whose derivation is not from complex
								// content also gets an input row, marked mandatory, for the
								// element's own text.
								generateRow(node, bitPath, indexedPath, parentPath, (XsdType) container, true, shouldOmit, noMapping, maxOccurs, result);
							}
						}
					}
				}
			}
		}
		if (groupGenerated) {
			// Positions are recorded for the group only once it is complete, so the move in
			// doConvert carries all of its children.
			if (_prefsModel.getPositionChange(nodePath) != null) {
				addPositionChange(nodePath, generatedGroup);
			}
			_level--;
		}
		_runner = oldRunner;
	}

	private void addPositionChange(String nodePath, Element group)
	{
		// A path can collect several groups, for example one per derived type when all inheritance
		// types are shown.
		ArrayList list = _positionsGroups.get(nodePath);
		if(list == null) {
			list = new ArrayList();
			_positionsGroups.put(nodePath, list);
		}
		list.add(group);
		
	}

	private ArrayList getPositionChange(String nodePath)
	{
		return _positionsGroups.get(nodePath);
	}

	/**
	 * Emits the UI for one element or attribute. Elements with maxOccurs 0 and recursive nodes are
	 * skipped, and policies can skip a node or cap its repetitions. Repeating nodes are wrapped in
	 * a for-each with a zero-based position variable, and the type is handed to processType.
	 * Afterwards a count variable records how many items the loop produced, so that indices of
	 * later siblings can be offset.
	 */
	private void doNode(XsdNode node, boolean noMapping, String nodePath, String indexedPath, String parentPath) {
		if((XsdHelper.isElement(node))) {
			if(((XsdElement)node).getMaxOccurs() == 0)
				return;
		}

		boolean startStop = false;
		boolean mandatory = false;
		int maxOccurs = 1;

		if(node.isRecursive())
			return;

		// PolicyPredicate
		PolicyMessagePredicateParser.MessagePredicateResult result = _policyParser.getPredicateResult(node);
		if(result != null && result.isFitting()) {
			// A negated predicate without values leaves nothing to choose, so the node is dropped.
			if(result.isNegated() && result.getValues().size() == 0) {
				return; // wir brauchen keine Aktoren...
			}
			if(result.isOccurs()) {
				// Occurrence-limited policies count visits: once the limit is reached, further
				// visits of the same node are skipped.
				if(result.isMaxOccur()) {
					return; // haben wir diesen Zweig schon ausgeordnet, brauchen wir ihn nicht nochmal
				} else {
					result.iterateOccur();
				}
			}
		}

		if(!_allElements.contains(node.getName()))
			_allElements.add(node.getName());
		if(!_allFullNameElements.contains(nodePath))
			_allFullNameElements.add(nodePath);

		if (XsdHelper.isElement(node)) {
			// Processing switches on when the configured start element, or an element of the start
			// type, is reached, and off again after that node (see the end of this method). Only its
			// subtree is emitted.
			if (!_isProcessing && (_startElement != null && _startElement.equals(nodePath)
					|| _startType != null && _startType.equals(node.getType().getName()))) {
				startStop = true;
				_isProcessing = true;
			}
			XsdElement element = (XsdElement) node;
			// Only minOccurs exactly 1, a fitting non-negated policy, or a positive policy
			// occurrence count marks the node mandatory; minOccurs 2 alone does not.
			mandatory = (element.getMinOccurs() == 1)
					|| (result != null && ((result.isFitting() && !result.isNegated()) || result.getOccurs() > 0));
			maxOccurs = element.getMaxOccurs();
			// A policy occurrence count can only lower the schema limit, never raise it.
			if(result != null && result.isOccurs() && result.getOccurs() < maxOccurs)
				maxOccurs = result.getOccurs(); 
		}

		// With onlyMandatory set, optional nodes and their whole subtrees are skipped.
		if(!_onlyMandatory || (_onlyMandatory && mandatory)) {
			XsdType type = node.getType();
			int category = type.getCategory();
			int counter = 1;
			// Preferred occurrence count for the node; the default of 1 still pads the loop
			// through generateMinimal.
			Integer occurs = _prefsModel.getOccurs(nodePath);
			if(occurs != null) {
				counter = occurs;
			}
			String oldParentPath = _parentPath;
			Element oldRunner = _runner;
			boolean isForEach;

			// rechange Runner in panel, if user requests a new panel for this element
			PrefsModel.PanelChange change = _prefsModel.getPanelChange(nodePath);
			if(change != null) {
				Integer panelNumber = change.getPanel();
				if(panelNumber.intValue() != 0) {
					// A non-zero panel number moves this node and its subtree into that panel
					// group; the old runner is restored only when a loop was opened.
					_runner = _panelsGroups.get(panelNumber);
				}
			}

			// rechange Runner in column, if user requests a new column for this element
			Integer column = _prefsModel.getColumn(nodePath);
			if(column != null && column.intValue() != 0) {
				_runner = _columnsGroups.get(column);
			}

			boolean shouldOmit = _omitElements.contains(node.getName()) || _prefsModel.isOmitElement(nodePath);

			String selectPath = null;
			// The select is relative to the enclosing loop. With _parentPath "/a", nodePath
			// "/a/b/c" and counter 3 it becomes "b/c | i:createElementList('e',3-count(b/c))". A
			// counter of 0 leaves the plain "b/c". The p<n> variable holds position()-1, a
			// zero-based index for getIndexedName.
			if(_isProcessing && (maxOccurs == -1 || maxOccurs > 1)) {
				_runner = _runner.addElement(new QName("for-each", __xsltNamespace));
				String path = nodePath.substring(_parentPath.length());
				if(path.length() > 0 && path.charAt(0) == '/')
					path = path.substring(1);
				if(counter > 0)
					selectPath = generateMinimal(path, counter);
				else
					selectPath = path;
				_runner.addAttribute("select", selectPath);
				Element variable = _runner.addElement(new QName("variable", __xsltNamespace));
				variable.addAttribute("select", "position()-1");
				variable.addAttribute("name", "p"+ (++_xsltGroupCounter) );
				_parentPath = nodePath;
				isForEach = true;
			}
			else isForEach = false;

			processType(node, nodePath, indexedPath, _parentPath, type, category, mandatory, shouldOmit , noMapping, maxOccurs, result);

			// The count variable goes into the nearest ancestor for-each, or the element directly
			// under the Panel, after its existing variables. Its name is c<depth>_<n>, where n
			// counts repeating children of the same parent. It selects the counter, or
			// count(select), plus all earlier c<depth>_<i>. For example, a second loop at depth 1
			// gives c1_1 = "count(sel) + $c1_0".
			if(isForEach || counter > 1) {
				Element countVariable = DocumentHelper.createElement(new QName("variable", __xsltNamespace));
				Element p;
				for (p = _runner.getParent(); p.getName() != "for-each" && p.getParent().getName() != "Panel"; p = p.getParent()) {}
				List variables = p.elements("variable");
				int idx = 0;
				if(variables.size() > 0) {
					idx = p.elements().indexOf(variables.get(variables.size() - 1)) + 1;
				}
				p.elements().add(idx, countVariable);

				Integer loopCounter = _countLoopCounters.get(parentPath);
				if(loopCounter == null) {
					loopCounter = 0;
				}
				else {
					Integer previousLoopCounter = loopCounter;
					loopCounter = loopCounter + 1;
				}
				String variableName = "c"+_xsltGroupCounter+"_"+loopCounter;
				countVariable.addAttribute("name", variableName);

				String selectValue;
				if(counter > 1)
					selectValue = ""+counter;
				else
					selectValue = "count("+selectPath+")";
				if(loopCounter > 0) {
					for(int i=0; i<loopCounter; i++)
						selectValue += " + $c"+_xsltGroupCounter+"_"+i;
				}
				countVariable.addAttribute("select", selectValue);
				_countLoopCounters.put(parentPath, loopCounter);

				if(_panels > 1) {
					// With several panels, a copy is also placed at _top after its variables,
					// unless a variable of that name is already there.
					if(_top.selectSingleNode("xsl:variable[@name='"+variableName+"']") == null) {
						variables = _top.elements("variable");
						idx = 0;
						if(variables.size() > 0)
							idx = _top.elements().indexOf(variables.get(variables.size() - 1)) + 1;
						_top.elements().add(idx, countVariable.createCopy());
					}
				}
			}
			// The for-each depth, parent path and runner are restored only for loops opened here;
			// panel or column moves without a loop stay in effect for the caller, which restores
			// its own runner.
			if(isForEach) {
				_xsltGroupCounter --;
				_parentPath = oldParentPath;
				_runner = oldRunner;
			}
		}
		if (startStop) {
			_isProcessing = false;
		}
	}

	/**
	 * For path "b" and counter 2 it returns "b | i:createElementList('e',2-count(b))".
	 */
	private String generateMinimal(String path, int counter) {
		return path+" | i:createElementList('e',"+counter+"-count("+path+"))";
	}

	/**
	 * Categories 3 and 4 become a single input row, and category 5 is expanded as a container;
	 * other categories produce nothing. An inheritance type chosen in the preferences replaces the
	 * declared type. "[all]" expands the declared type and every derivation in turn, each with its
	 * own indexed path.
	 */
	private void processType(XsdNode node, String nodePath, String indexedPath, String parentPath, XsdType type,
			int category, boolean mandatory, boolean shouldOmit, boolean noMapping, int maxOccurs, PolicyMessagePredicateParser.MessagePredicateResult result) {
		if(category == 3 || category == 4) {
			trace("processType(row) - node: "+node+"  type: "+type);
			generateRow(node, nodePath, indexedPath, parentPath, type, mandatory, shouldOmit, noMapping, maxOccurs, result);
		} else if(category == 5) {
			trace("processType(container) - node: "+node+"  type: "+type);
			String inheritanceType = _prefsModel.getInheritanceType(nodePath);
			if(inheritanceType != null && !inheritanceType.equals(type.getQName().toString())) {
				if(inheritanceType.equals("[all]")) {
					ArrayList<XsdComplexType> allTypes = new ArrayList<XsdComplexType>();
					allTypes.add((XsdComplexType) type);
					allTypes.addAll(type.getSchema().getDerivations((XsdComplexType) type));
					// Each type gets a sibling path with a plain "|n" index. For example,
					// "/a|{0}/b|{1}" with node b gives "/a|{0}/b|0" and "/a|{0}/b|1".
					String indexedPathSub = indexedPath.substring(0, indexedPath.lastIndexOf('/'));
					int idx=0;
					for (Object obj:allTypes) {
						XsdComplexType complexType = (XsdComplexType)obj;
						String path = indexedPathSub+"/"+node.getQName()+"|"+idx++;
						Element textField = _runner.addElement("TextField");
						// The hidden field writes xsi:type, so the instance names the type whose
						// fields follow.
						textField.addAttribute("visible", "false");
						textField.addAttribute("path", path+"/@xsi:type");
						textField.setText(complexType.getQName().toString());
						doContainer(complexType, node, nodePath, path, parentPath, shouldOmit, noMapping, maxOccurs, result);
					}
					return;
				}
				else {
					// The preference value has the form "localName, uri"; the uri part is optional
					// and defaults to empty.
					String[] nameUriPair = inheritanceType.split(", ");
					String localName = XsdHelper.getLocaleName(nameUriPair[0]);
					String uri = nameUriPair.length > 1 ? nameUriPair[1] : "";
					XsdType inheritance = _xsdDocument.getNamedType(localName, uri);
					if(inheritance == null)
						throw new RuntimeException("derived type '"+inheritanceType+"' could not be found!");
					type = XsdHelper.createComplexTypeReference(node, (XsdComplexTypeTopLevel) inheritance);
					Element textField = _runner.addElement("TextField");
					textField.addAttribute("visible", "false");
					textField.addAttribute("path", indexedPath+"/@xsi:type");
					textField.setText(type.getQName().toString());
				}
			}
			doContainer(type, node, nodePath, indexedPath, parentPath, shouldOmit, noMapping, maxOccurs, result);
		}
	}

	/**
	 * Acts only for a policy disabler. The target id is the group's name, which is set to the
	 * indexed path if it is missing, or otherwise the indexed path itself. A negated policy builds
	 * a script that hides and disables the target when the actor's value equals the configured
	 * value and shows it again on later events. Otherwise the script swaps the target's pattern:
	 * non-empty required on a match, anything accepted otherwise.
	 */
	private void xPathNineAndTen(XsdNode node, String nodePath, String indexedPath, PolicyMessagePredicateParser.MessagePredicateResult result, Element element) {
		if(result != null && result.isDisabler()) {
			String uniqueNodePath;
			if(element.getName().equals("Group")){
				uniqueNodePath = element.attributeValue("name");
				if(uniqueNodePath == null) {
					uniqueNodePath = indexedPath;
					element.addAttribute("name", uniqueNodePath);
				}
			}
			else {
				uniqueNodePath = indexedPath;
			}

			String actorPath = result.getDisablerPath();
			String actorValue = result.getDisablerValue();
			// The actor is searched in all roots, not only the current one.
			XsdNode actorNode = XsdHelper.getNodeByPath(_roots, actorPath); // find on all roots
			String actorCode;
			// braces are doubled, the code is used inside attribute value templates
			if(result.isNegated()) {
				actorCode =
					"var srcEvent='ONLOAD';"+
					"try{{"+
					"srcEvent=event.type.toUpperCase()"+
					"}}catch(e){{ }}"+
					"var  source_id='_SOURCENODE_';"+
					"var  target_id='"+uniqueNodePath+"';"+
					"if (this!=null && hasAttributeIS(this,'id') && srcEvent!='ONLOAD'){{"+
					"target_id=__GC_adjust_kardinality(target_id,this.id);"+
					"source_id=__GC_adjust_kardinality(source_id,this.id);"+
					"}}"+
					"var target=componentIS(target_id);"+
					"if(null!=target){{"+
					"if(String(getDataIS(source_id))=='"+actorValue+"'){{";
				if(element.getName().equalsIgnoreCase("Group"))
					actorCode +=
					"target.style.display= 'none';";
				else
					actorCode +=
					"getParentIS(target,4).style.display='none';";
				actorCode +=
					"disableComponentWithChildsIS(target,true);"+
					"setAttributeWithChildsIS(target,'closed','true',false);"+
					"}}else if(srcEvent!='ONLOAD'){{";
				if(element.getName().equalsIgnoreCase("Group"))
					actorCode +=
					"target.style.display= 'block';";
				else
					actorCode +=
					"getParentIS(target,4).style.display='block';";
				actorCode +=
					"disableComponentWithChildsIS(target,false);"+
					"setAttributeWithChildsIS(target,'closed',undefined,true);"+
					"}}"+
					"}};";
			}
			// aktiver Aktor
			else {
				actorCode =
					"if(String(getDataIS(this.id))=='"+actorValue+"'){{"+
					"removePatternMatchIS('"+uniqueNodePath+"');"+
					"addPatternMatchIS(/^[^$]/,'"+uniqueNodePath+"','');"+
					"}} else {{"+
					"removePatternMatchIS('"+uniqueNodePath+"');"+
					"addPatternMatchIS(/.*/,'"+uniqueNodePath+"','');"+
					"}}";
			}
			// _SOURCENODE_ stays in the script until doConvert replaces it with the actor field's
			// path.
			_disableOnValue.add(new Object[] { actorNode, actorCode });
			trace("xpath 9/10 - node: "+node.hashCode() + "  actorNode: "+actorNode.hashCode() + " actorPath: " + actorPath);
		}
	}

	/**
	 * When the preferences have translations, each attribute replaces a same-named attribute on
	 * the element after being detached from its current owner. Otherwise the label is prefix +
	 * name + postfix; for example "", "street", ":" gives "street:".
	 */
	private void addTranslatedLabels(Element xulElement, String prefix, String name, String postfix) {
		List translationAttributes = _prefsModel.getTranslation(prefix, name, postfix);
		if(translationAttributes != null) {
			for (Iterator iterator = translationAttributes.iterator(); iterator .hasNext();) {
				Attribute attribute = (Attribute) iterator.next();
				Attribute old = xulElement.attribute(attribute.getName());
				if(old != null)
					old.detach();
				xulElement.add(attribute.detach());
			}
		}
		else {
			xulElement.addAttribute("label", prefix+name+postfix);
		}
	}

	/**
	 * Builds the outer group, an optional label or toggle checkbox, optional dynamic add and
	 * remove buttons and the inner group, then adds it to parent. The inner group becomes the
	 * runner, and doContainer restores the old one. Preference view changes are applied to the
	 * inner group, the outer group and the label.
	 */
	private Element createComplexTypeGroup(Element parent, String groupLabel, XsdNode node, String nodePath, String indexedPath, int maxOccurs) {
		Element group = _outerGroupSettings.createCopy();
		Element dynButtonGroup = null;
		PrefsModel.Dynamic dynamic = _prefsModel.getDynamic(nodePath);
		int minOccurs = XsdHelper.isElement(node) ? ((XsdElement)node).getMinOccurs() : 1;
		// Buttons exist only with a dynamic preference and when the node repeats or is an optional
		// single element.
		if((maxOccurs < 0 || maxOccurs > 1 || maxOccurs == 1 && minOccurs == 0) && dynamic != null) {
			String name = indexedPath;
			group.addAttribute("name", name);

			dynButtonGroup = _dynButtonGroupSettings.createCopy();

			// Kardinalitaet.... Script
			String kardinalitaet_init = "1";
			// The preferences override schema limits; unbounded shows up as "-1". For min 0 and
			// max -1 the button name starts "|init1|min0|max-1|".
			String kardinalitaet_min = (dynamic.getMin() != null) ? dynamic.getMin() : String.valueOf(((XsdElement)node).getMinOccurs());
			String kardinalitaet_max = (dynamic.getMax() != null) ? dynamic.getMax() : String.valueOf(((XsdElement)node).getMaxOccurs());
			String kardinalitaet_resetContent = "'"+dynamic.getClear()+"'";
			String kardinalitaet_showNewNode = "'"+dynamic.getMark()+"'";
			String kardinalitaet_scrollToNewNode = dynamic.getScroll();
			// With a maximum of exactly "1" there is nothing to add, so only the remove button is
			// created.
			if(!kardinalitaet_max.equals("1")) {
				Element dynAddButton = _dynAddButtonSettings.createCopy();
				dynAddButton.addAttribute("onclick", "__GC_addIS(this,"+kardinalitaet_min+","+kardinalitaet_max+","+_prefsModel.isOccursNumbers(nodePath)+","+kardinalitaet_resetContent+","+kardinalitaet_scrollToNewNode+","+kardinalitaet_showNewNode+")");
				dynAddButton.addAttribute("name", "|init"+kardinalitaet_init+"|min"+kardinalitaet_min+"|max"+kardinalitaet_max+"|resetContent"+kardinalitaet_resetContent+"|scrollToNewNode"+kardinalitaet_scrollToNewNode+"|hasNumeration"+_prefsModel.isOccursNumbers(nodePath)+"|showNewNode"+kardinalitaet_showNewNode+"|");
				dynAddButton.addAttribute("id", "gc_ab"+name);
				dynButtonGroup.add(dynAddButton);
			}

			Element dynSubButton = _dynSubButtonSettings.createCopy();
			dynSubButton.addAttribute("onclick", "__GC_delIS(this,"+kardinalitaet_min+","+kardinalitaet_max+","+_prefsModel.isOccursNumbers(nodePath)+")");
			dynSubButton.addAttribute("name", "|init"+kardinalitaet_init+"|min"+kardinalitaet_min+"|max"+kardinalitaet_max+"|resetContent"+kardinalitaet_resetContent+"|hasNumeration"+_prefsModel.isOccursNumbers(nodePath)+"|");
			dynSubButton.addAttribute("id", "gc_sb"+name);
			dynButtonGroup.add(dynSubButton);
		}
		Element notXsltRunner;
		// Skips XSLT wrappers to reach the UI element that will contain the group.
		for(notXsltRunner = _runner; notXsltRunner.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform"); notXsltRunner = notXsltRunner.getParent());

		// a group directly in a panel labels the panel button instead
		if(_panelsGroups != null && _panelsGroups.contains(notXsltRunner)) {
			Element panelButton = _panelButtons.get(_panelsGroups.indexOf(notXsltRunner));
			addTranslatedLabels(panelButton, "", groupLabel, "");
			groupLabel = "";
		}
		if(_backgroundDelta != 0)
			group.addAttribute("background", GfxUtil.getHtmlHex(_workBackground));
		Element innerGroup = _innerGroupSettings.createCopy();
		Element label;
		// add checkBox for optional group
		if(_optionalSwitch && _uniqueGroupNamingCounter > 0 && (!XsdHelper.isElement(node) || ((XsdElement)node).getMinOccurs() != 1)) {
			label = _groupCheckBoxSettings.createCopy();
			addTranslatedLabels(label, _prefsModel.isOccursNumbers(nodePath) ? "{position()}. " : "", groupLabel, "");
			// change naming of groups in case of for-each (else name is ever the same)
			String innerGroupName = "gc_i"+(_uniqueGroupNamingCounter);
			for(int i=_xsltGroupCounter; i>=1; i--) {	
				innerGroupName += "p{$p"+i+"}";
			}
			label.addAttribute("onclick", "setStyleIS('"+innerGroupName+"','display',(getStyleIS('"+innerGroupName+"','display')=='none')?'block':'none')");
			label.addAttribute("selected", Boolean.toString(_optionalSwitchVisible));
			group.add(label);
			innerGroup.addAttribute("name", innerGroupName);
			innerGroup.addAttribute("visible", Boolean.toString(_optionalSwitchVisible));

			if(_mandatoryParentsVisible) {
				// Walks up to the enclosing panel group, making every named ancestor group visible
				// and selecting its first CheckBox.
				for(Element gp = parent; gp != null && !gp.attributeValue("name", "").startsWith("panelGC"); gp = gp.getParent()) {
					if(gp.getName().equals("Group") && gp.attributeValue("name") != null) {
						gp.addAttribute("visible", "true");
						Element cb = gp.element("CheckBox");
						if(cb != null)
							cb.addAttribute("selected", "true");
					}
				}
			}
		}
		else {
			label = _groupLabelSettings.createCopy();
			addTranslatedLabels(label, _prefsModel.isOccursNumbers(nodePath) ? "{position()}. " : "", groupLabel, "");
			group.add(label);
		}
		_uniqueGroupNamingCounter ++;
		if(dynamic != null && dynamic.isButtonsAfter()) {
			group.add(innerGroup);
			if(dynButtonGroup != null) {
				group.add(dynButtonGroup);
			}
		}
		else {
			if(dynButtonGroup != null) {
				// The buttons go before the last child, which is the label just added, so by
				// default they precede the label and the inner group comes last.
				group.elements().add(group.elements().size() - 1, dynButtonGroup);
			}
			group.add(innerGroup);
		}

		// View Changes
		Element viewChange = _prefsModel.getViewChange(nodePath);
		if(viewChange != null) {
			addViewChanges(viewChange.element("InnerGroup"), innerGroup, node, nodePath, indexedPath);
			addViewChanges(viewChange.element("OuterGroup"), group, node, nodePath, indexedPath);
			addViewChanges(viewChange.element("Label"), label, node, nodePath, indexedPath);
		}

		// move on and back
		_runner = innerGroup;
		if(parent != null)
			parent.add(group);

		return group;
	}

	/**
	 * Uses the current runner as parent, so the group is attached where the walk currently is.
	 */
	private Element generateGroup(XsdContainer container, XsdNode node, String nodePath, String indexedPath, int maxOccurs) {
		// the group is labelled with the name of the container's parent, falling back to the node name;
		// a container without parent uses its own name
		String name;
		if(container.getParent() != null) {
			name = container.getParent().getName();
			if(name == null)
				name = node.getName();
		}
		else 
			name = container.getName();
		return createComplexTypeGroup(_runner, name, node, nodePath, indexedPath, maxOccurs);
	}

	/**
	 * Makes the node path relative to the enclosing loop and fills {name} and {path}. For example,
	 * "/a/b/c" under "/a" gives "b/c", and a path equal to the parent gives ".".
	 */
	private String getValueOfPath(String valuePath, XsdNode node, String nodePath, String parentPath) {
		String relativePath = nodePath.substring(parentPath.length()); 
		if(relativePath.length() == 0)
			relativePath = ".";
		else
			relativePath = relativePath.substring(1); // cut '/'
		String path = StringUtil.replace(valuePath, "{name}", node.getName());
		path = StringUtil.replace(path, "{path}", relativePath);
		return path;
	}

	/**
	 * Copies attributes (overwriting existing ones), child elements and text from a preference
	 * fragment onto the generated element.
	 */
	private void addViewChanges(Element from, Element to, XsdNode node, String nodePath, String indexedPath) {
		if(from != null) {
			for (Iterator attributeIterator = from.attributeIterator(); attributeIterator.hasNext();) {
				Attribute fromAttribute = (Attribute) attributeIterator.next();
				to.addAttribute(fromAttribute.getName(), fromAttribute.getValue());
			}
			for (Iterator elementIterator = from.elementIterator(); elementIterator.hasNext();) {
				to.add(((Element)elementIterator.next()).createCopy());
			}
			to.addText(from.getText());
			
			// replace the first '{uniquePath}' in each attribute with the indexed path
			for (Iterator selectedIterator = to.selectNodes(".//@*[contains(.,'{uniquePath}')]").iterator(); selectedIterator.hasNext();) {
				Attribute attribute = (Attribute) selectedIterator.next();
				String text = attribute.getText();
				int idx = text.indexOf("{uniquePath}");
				// 12 is the length of "{uniquePath}".
				text = text.substring(0, idx) + indexedPath + text.substring(idx+12);
				attribute.setText(text);
			}
		}		
	}
	
	/**
	 * Emits one row while processing: a group holding a label and a field chosen by type. Booleans
	 * become a CheckBox, enumerations a ComboBox, and anything else a TextField with an
	 * xsl:value-of. The field's path is the indexed path; defaults, patterns, tooltips, format and
	 * view changes come from the schema and preferences. The field is registered so it can receive
	 * disabler scripts.
	 */
	private void generateRow(XsdNode node, String nodePath, String indexedPath, String parentPath, XsdType type, boolean mandatory,
			boolean shouldOmit, boolean noMapping, int maxOccurs, PolicyMessagePredicateParser.MessagePredicateResult result) {
		if (_isProcessing) {
			Element group = _groupSettings.createCopy();
			if(shouldOmit)
				_omitElementXulGroups.add(group);
			// special attribute-group (category 2), if _runner is an Group which contains attributeGroups at beginning
			if(node.getCategory() == XsdBit.ATTRIBUTE_NODE) {
				_runner.elements("Group").add(0, group);
			}
			else {
				_runner.add(group);
			}
			Element label = _labelSettings.createCopy();
			group.add(label);
			addTranslatedLabels(label, "", node.getName(), _labelPostfix + (mandatory ? _labelMandatoryPostfix : ""));
			if(_labelWidth > 0) {
				// With label width 150 inside two groups of border 5, the label gets width 140.
				label.addAttribute("width", Integer.toString( _labelWidth - _labelDelta) );
			}

			// check for formatChange: models how the node is represented
			Element formatChangeElement = _prefsModel.getFormatChange(node.getType().getName());

			// choose a correct representation-form for each node, for example check for a boolean -> Checkbox repr instead of textfield
			Element formField = null;
			XsdRestriction restriction = type.getRestriction();
			// A complex type with simple content has no restriction of its own, so the facets of
			// its derivation base are used.
			if(restriction == null && type.getCategory() == XsdBit.COMPLEX_TYPE && !((XsdComplexType)type).getContent().isComplexContent()) {
				XsdDerivation derivation = ((XsdComplexType)type).getContent().getDerivation();
				type = derivation.getBase();
				restriction = type.getRestriction();
			}
			XsdType buildin = restriction != null ? restriction.getBase() : type;
			if("boolean".equals(buildin.getName())) {
				formField = _checkboxSetting.createCopy();
				group.add(formField);
				if(_valuePathCheckBox != null && !noMapping) {
					String path = getValueOfPath(_valuePathCheckBox, node, nodePath, parentPath);
					// The value path is wrapped in braces, making it an attribute value template
					// filled per instance.
					formField.addAttribute("selected", "{"+path+"}");
				}
			}
			else if(restriction != null && restriction.getEnumerations().size() > 0) {
				formField = _comboBoxSettings.createCopy();
				group.add(formField);
				for (Iterator iterator = restriction.getEnumerations().iterator(); iterator.hasNext();) {
					XsdFacet facet = (XsdFacet) iterator.next();
					String value = facet.getValue();

					Element item = DocumentHelper.createElement("Item");
					// Facets with documentation show that text and keep the real value in the
					// value attribute; otherwise the value is shown as is.
					if(facet.getDocumentation().length() > 0) {
						item.addAttribute("value", facet.getValue());
						item.addText(facet.getDocumentation());
					}
					else {
						item.addText(facet.getValue());
					}
					// check for wsdlPolicy
					if(result != null && result.isFitting() && result.isConstraint()) {
						if(!result.isNegated()) {
							if(result.getValues().contains(value))
								formField.add(item);
						}
						else {
							if(!result.getValues().contains(value))
								formField.add(item);
						}
					}
					else formField.add(item);
				}
				if(_valuePathList != null && !noMapping) {
					String path = getValueOfPath(_valuePathList, node, nodePath, parentPath);
					formField.addAttribute("select", "{"+path+"}");
				}
				// check wsdlPolicy: an empty value is allowed
				if(result != null && result.isFitting() && result.isConstraint() && result.getValues().contains("")) {
					// An empty Item becomes the first choice when the policy allows "".
					formField.elements().add(0, DocumentHelper.createElement("Item"));
				}
			}
			if(formField == null) {
				formField = _textFieldSettings.createCopy();
				group.add(formField);
				String path = getValueOfPath(_valuePathTextField, node, nodePath, parentPath);
				if(_valuePathTextField != null && !noMapping) {
					Element valueOf = formField.addElement(new QName("value-of", __xsltNamespace));
					if(formatChangeElement != null) {
						String formatChange = formatChangeElement.attributeValue("output")+"|"+formatChangeElement.attributeValue("input");  
						// The value is read through ifc:changeDateFormat with "output|input", the
						// reverse order of the formatChange attribute set further down.
						path = "ifc:changeDateFormat("+path+",\""+formatChange+"\")";
						valueOf.addNamespace("ifc", "com.velnonex.ibis.xsltext.Formatter");
					}
					valueOf.addAttribute("select", path);
				}
			}
			// Ties the field to its instance location; disabler scripts and view changes use the
			// same indexed path.
			formField.addAttribute("path", indexedPath);

			// handle 'default's
			String def = _prefsModel.getDefault(nodePath);
			if(def != null) {
				formField.addAttribute("default", def);
			}

			if(_prefsModel.getPositionChange(nodePath) != null) {
				addPositionChange(nodePath, group);
			}

			// build pattern and/or toolTip for all elements
			String tooltip = "";
			if(_annotationAsToolTip) {
				tooltip += node.getDocumentation();
			}
			// Only the first applicable rule builds a pattern: an explicit pattern, then
			// totalDigits, then length limits. Braces are doubled so the value survives attribute
			// value template evaluation.
			if(restriction != null && _usePatterns) {
				String patternAnnotation = "";
				// check for existing pattern: add pattern
				if(restriction.getPattern() != null) {
					XsdFacet facet = restriction.getPattern();
					String pattern = "/"+facet.getValue()+"/";
					pattern = StringUtil.replace(pattern, "{", "{{");
					pattern = StringUtil.replace(pattern, "}", "}}");
					formField.addAttribute("pattern", pattern);
					patternAnnotation += "\n"+facet.getDocumentation();
				}
				// no pattern? check for numbers as decimal
				else if(restriction.getTotalDigits() != null) {
					int fractionDigits = 0;
					XsdFacet fraction = restriction.getFractionDigits();
					if(fraction != null)
						fractionDigits = Integer.parseInt(fraction.getValue());
					XsdFacet facet = restriction.getTotalDigits();
					int digits = Integer.parseInt(facet.getValue());
					// With totalDigits 5 and fractionDigits 2 this gives
					// "/^0*[1-9]\d{{0,2}}([\.,\,]\d{{0,2}})?0*$/", allowing up to 3 integer
					// digits.
					String pattern = "/^0*[1-9]\\d{{0,"+(digits-1-fractionDigits) + "}}([\\.,\\,]\\d{{0,"+fractionDigits+"}})?0*$/";
					patternAnnotation += "\n"+facet.getDocumentation();
					formField.addAttribute("pattern", pattern);
			    }
				// also for strings: check for minLength and maxLength which is optinal!
				else if(restriction.getMinLength() != null && restriction.getMaxLength() != null) {
					int min = Integer.parseInt(restriction.getMinLength().getValue());
					// A minimum length of 0 is raised to 1 for mandatory fields when mandatory
					// checking is on.
					if(min==0 && mandatory && _useMandatory)
						min = 1;
					int max = Integer.parseInt(restriction.getMaxLength().getValue());
					String pattern = "/^[\\S\\ ]{{"+min+","+max+"}}$/";
					patternAnnotation += "\n"+restriction.getMinLength().getDocumentation() + "\n" + restriction.getMaxLength().getDocumentation();
					formField.addAttribute("pattern", pattern);
				} 
				else if(restriction.getMinLength() != null) {
					int min = Integer.parseInt(restriction.getMinLength().getValue());
					if(min==0 && mandatory && _useMandatory)
						min = 1;
					String pattern = "/^[\\S\\ ]{{"+min+",}}$/";
					patternAnnotation += "\n"+restriction.getMinLength().getDocumentation();
					formField.addAttribute("pattern", pattern);
				}
				else if(restriction.getMaxLength() != null) {
					int max = Integer.parseInt(restriction.getMaxLength().getValue());
					String pattern;
					if(mandatory && _useMandatory)
						pattern = "/^[\\S\\ ]{{1,"+max+"}}$/";
					else
						pattern = "/^[\\S\\ ]{{0,"+max+"}}$/";
					patternAnnotation += "\n"+restriction.getMaxLength().getDocumentation();
					formField.addAttribute("pattern", pattern);
				}
				// add tooltip
				if(_annotationAsToolTip) {
					// Facet documentation is appended only to an existing annotation tooltip; all
					// newlines become " | ".
					if(tooltip.length() > 0 && patternAnnotation.length() > 0)
						tooltip += patternAnnotation;
					tooltip = StringUtil.replace(tooltip, "\n", " | ");
				}
			}
			// ... else add mandatory
			else if(mandatory && _useMandatory) {
				formField.addAttribute("mandatory", "true");
			}
			if(_annotationAsToolTip && tooltip.length() > 0)
				formField.addAttribute("tooltip", tooltip);

			// get the policys for the current node and generates actor-code for the corresponding current node
			xPathNineAndTen(node, nodePath, indexedPath, result, formField);

			// look at the format change instructions and add the format change, pattern and tooltip to the element
			if(formatChangeElement != null) {
				// A format change overrides any pattern and tooltip built above when it has its
				// own.
				String formatChange = formatChangeElement.attributeValue("input")+"|"+formatChangeElement.attributeValue("output");
				formField.addAttribute("formatChange", formatChange);
				String pattern = formatChangeElement.attributeValue("pattern");
				if(pattern != null) {
					formField.addAttribute("pattern", pattern);
				}
				tooltip = formatChangeElement.attributeValue("tooltip");
				if(tooltip != null)
					formField.addAttribute("tooltip", tooltip);
			}

			// change viewChanges of Rows
			Element viewChange = _prefsModel.getViewChange(nodePath);
			if(viewChange != null) {
				addViewChanges(viewChange.element("Group"), group, node, nodePath, indexedPath);
			}
			if(viewChange != null) {
				addViewChanges(viewChange.element("Label"), label, node, nodePath, indexedPath);
			}
			if(viewChange != null) {
				addViewChanges(viewChange.element("Form"), formField, node, nodePath, indexedPath);
			}
			
			// Only rows are registered, so only simple-typed nodes can act as disabler actors.
			_generatedForms.put(node, formField);
		}
	}
}
