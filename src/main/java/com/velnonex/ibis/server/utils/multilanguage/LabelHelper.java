/*
 * Turns report configurations and workflow XML into flat lists of label definitions, one per
 * translatable text, each with a default label and a locale-keyed map of translations.
 * createLabelsFromReportConfig reads the translatable texts of a ReportConfig, and
 * createLabelsFromBDWorkflowNode walks a Workflow DOM element. Both produce LabelDefinitionImpl
 * instances whose values are LabelValueImpl pairs. Every value built here fills only the old side
 * of the pair, and the new side stays null until a caller sets it. LabelDefinitionImpl compares
 * the old and new sides through string keys to detect edits.
 */
package com.velnonex.ibis.server.utils.multilanguage;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LabelHelper {


	/**
	 * Component types stamped on report labels. Series. is a prefix completed with the series'
	 * default-language text, so each series gets a type such as Series.Revenue.
	 */
	public static final String REPORT_LABEL_TYPE_NAME = "Name";
	public static final String REPORT_LABEL_TYPE_DESCRIPTION = "Description";
	public static final String REPORT_LABEL_TYPE_TITLE = "Title";
	public static final String REPORT_LABEL_TYPE_DATATITLE = "DataTitle";
	public static final String REPORT_LABEL_TYPE_GROUPTITLE = "GroupTitle";
	public static final String REPORT_LABEL_TYPE_TABLEFOOTER = "TableFooter";
	public static final String REPORT_LABEL_TYPE_SERIES = "Series.";

	private static final IBISTracer Tracer = IBISTracer.getTracer(LabelHelper.class);
	
	/**
	 * Mutable holder that identifies one label by owner, object key and component type, plus its
	 * default value and per-locale values; any of these may be null.
	 */
	public static class LabelDefinitionImpl implements LabelDefinition{
		
		private String _owner = null;
		private String _objectKey = null;
		private String _componentType = null;
		private LabelValue _defaultLabel = null;
		/**
		 * The TreeMap keeps locales sorted, so getValuesKey emits them in a stable order whatever
		 * the insertion order. Adding a value for an existing locale replaces the previous one.
		 */
		private Map<String, LabelValue> _multilanguageLabels = new TreeMap<String,LabelValue>();
		
		public LabelDefinitionImpl(String owner, String objectKey, String componetType, LabelValue defaultValue){
			this.setOwner(owner);
			this.setObjectKey(objectKey);
			this.setComponentType(componetType);
			this.setDefaultLabelValue(defaultValue);
		}

		public void setOwner(String owner) {
			this._owner = owner;
		}

		public String getOwner() {
			return this._owner;
		}

		public void setObjectKey(String objectKey) {
			this._objectKey = objectKey;
		}

		public String getObjectKey() {
			return this._objectKey;
		}

		public void setComponentType(String componentType) {
			this._componentType = componentType;
		}

		public String getComponentType() {
			return this._componentType;
		}

		public void setDefaultLabelValue(LabelValue labelValue) {
			this._defaultLabel = labelValue;			
		}

		public LabelValue getDefaultLabelValue() {
			return this._defaultLabel;
		}

		public LabelValue getLabelValue(String locale) {
			return this._multilanguageLabels.get(locale);
		}

		public void addLableValue(LabelValue lableValue, String locale) {
			this._multilanguageLabels.put(locale, lableValue);
		}

		public Map<String, LabelValue> getLableValues() {
			return this._multilanguageLabels;
		}

		/**
		 * Serialises the identity fields and either all old or all new texts into one string,
		 * trimming each text and ending parts with @.@#. For object key R1, owner u, type Name and
		 * an old default of 'Sales ', the old key is 'Object:R1@.@# Owner:u ComponentType:Name@.@#
		 * DefaultLabel==Sales@.@#'. A locale contributes only when its chosen side passes
		 * StringUtil.isSet, and the default only when that side is non-null.
		 */
		private String getValuesKey(boolean oldValues) {

			String key = "";
			if(this._objectKey!=null){
				key += "Object:"+this._objectKey+"@.@#";
			}
			if(this._owner!=null){
				key += " Owner:"+this._owner;
			}
			if(this._componentType!=null){
				key += " ComponentType:"+this._componentType+"@.@#";
			}
			if(oldValues && this._defaultLabel!=null && this._defaultLabel.getOldValue()!=null){
				key += " DefaultLabel=="+this._defaultLabel.getOldValue().trim()+"@.@#";
			}
			else if((! oldValues) && this._defaultLabel!=null && this._defaultLabel.getNewValue() != null){
				key += " DefaultLabel=="+this._defaultLabel.getNewValue().trim()+"@.@#";
			}
			for(String locale : this._multilanguageLabels.keySet()){
				if(oldValues && StringUtil.isSet(this._multilanguageLabels.get(locale).getOldValue())){
					key += " Label."+locale+"=="+this._multilanguageLabels.get(locale).getOldValue().trim()+"@.@#";	
				}
				else if((! oldValues) && StringUtil.isSet(this._multilanguageLabels.get(locale).getNewValue())){
					key += " Label."+locale+"=="+this._multilanguageLabels.get(locale).getNewValue().trim()+"@.@#";
				}
			}
			return key;
		}
		
		public String getOldValuesKey() {
			return this.getValuesKey(true);
		}
		
		public String getNewValuesKey() {
			return this.getValuesKey(false);
		}
				
		/**
		 * Test, if label information has any changes between <code>old</code> and <code>new</code>values.
		 */
		public boolean hasChanges() {
			// Both keys share the identity part, so only the label texts decide the result, and
			// trimming means whitespace-only edits do not count. For labels built by LabelHelper
			// the new side is null, so a non-null old default alone makes this return true until
			// new values are set.
			return ! this.getOldValuesKey().equals(this.getNewValuesKey());
		}
		

	}
	
	/**
	 * Plain pair of an old and a new text, either of which may be null; getValuesKey reads one
	 * side at a time.
	 */
	public static class LabelValueImpl implements LabelValue{
		
		private String oldValue = null;
		private String newValue = null;
		
		
		public LabelValueImpl(String oldValue, String newValue) {
			this.setOldValue(oldValue);
			this.setNewValue(newValue);
		}
		
		public void setOldValue(String value) {
			this.oldValue = value;
		}

		public String getOldValue() {
			return this.oldValue;
		}

		public void setNewValue(String value) {
			this.newValue = value;
		}

		public String getNewValue() {
			return this.newValue;
		}

	}
	static  String wfNode  = "<Workflow version=\"head\" workflowType=\"bpd\">\n" +
	"                <WorkflowName>vk-bpd</WorkflowName>\n" +
	"                <WorkflowUId>41004b19:11fa2b8aed0:-7fff</WorkflowUId>\n" +
	"                <Comment>&lt;p style=\"margin-top: 0\"&gt; &lt;/p&gt;</Comment>\n" +
	"                <IsActive>true</IsActive>\n" +
	"                <WorkflowModule moduleType=\"PoolHorizontal\" version=\"head\">\n" +
	"                    <ModuleId>1</ModuleId>\n" +
	"                    <ModuleName>Pool</ModuleName>\n" +
	"                    <StyleSheet xPos=\"140\" yPos=\"90\"/>\n" +
	"                    <Comment>&lt;p style=\"margin-top: 0\"&gt; &lt;/p&gt;</Comment>\n" +
	"                    <ModuleNames version=\"4.1\">\n" +
	"                        <Property name=\"lt\">vk pulas lt</Property>\n" +
	"                        <Property name=\"xh\">vk pulas ha</Property>\n" +
	"                    </ModuleNames>\n" +
	"                </WorkflowModule>\n" +
	"                <WorkflowModule moduleType=\"DataObject\" version=\"head\">\n" +
	"                    <ModuleId>2</ModuleId>\n" +
	"                    <ModuleName>Aktivitie</ModuleName>\n" +
	"                    <ParentModule moduleId=\"1\"/>\n" +
	"                    <StyleSheet xPos=\"235\" yPos=\"115\"/>\n" +
	"                    <Comment>&lt;p style=\"margin-top: 0\"&gt; Komment &lt;/p&gt;</Comment>\n" +
	"                    <Comments version=\"4.1\">\n" +
	"                        <Property name=\"lt\">&lt;p style=\"margin-top: 0\"&gt; komentaras &lt;/p&gt;</Property>\n" +
	"                        <Property name=\"xh\">&lt;p style=\"margin-top: 0\"&gt; cahosiskas komentaras &lt;/p&gt;</Property>\n" +
	"                    </Comments>\n" +
	"                    <ModuleNames version=\"4.1\">\n" +
	"                        <Property name=\"lt\">akvivumas lt</Property>\n" +
	"                        <Property name=\"xh\">aktyvumas chaosas</Property>\n" +
	"                    </ModuleNames>\n" +
	"                </WorkflowModule>\n" +
	"                <Variables xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"></Variables>\n" +
	"            </Workflow>"; 
	
	
	
	/**
	 * Builds the labels of one report in fixed order: Name, Description, Title, DataTitle,
	 * GroupTitle, then TableFooter for table reports only, then one label per shown value series.
	 * All of them share the report ID as object key and the given owner, and they differ by
	 * component type.
	 */
	public static List<LabelDefinition> createLabelsFromReportConfig(String owner, ReportConfig reportConfig) 
				throws VelnonexException{
				
		List<LabelDefinition> ll = new ArrayList<LabelDefinition>();
		
		//Name
		TranslatableText tText = reportConfig.getTranslatableName();
		LabelDefinition label = translatableText2LabelDefinition(tText, owner, reportConfig.getID(), REPORT_LABEL_TYPE_NAME);
		ll.add(label);
		
		//Description
		tText = reportConfig.getTranslatableDescription();
		label = translatableText2LabelDefinition(tText, owner, reportConfig.getID(), REPORT_LABEL_TYPE_DESCRIPTION);
		ll.add(label);
		
		//Title
		tText = reportConfig.getTranslatableTitle();
		label = translatableText2LabelDefinition(tText, owner, reportConfig.getID(), REPORT_LABEL_TYPE_TITLE);
		ll.add(label);
				  
		
		//DataTitle
		tText = reportConfig.getTranslatableDataTitle();
		label = translatableText2LabelDefinition(tText, owner, reportConfig.getID(), REPORT_LABEL_TYPE_DATATITLE);
		ll.add(label);
				  
		//GroupTitle
		tText = reportConfig.getTranslatableGroupTitle();
		label = translatableText2LabelDefinition(tText, owner, reportConfig.getID(), REPORT_LABEL_TYPE_GROUPTITLE);
		ll.add(label);
		
		// The footer text comes from the table style, so it is read only for reports whose major
		// type is TABLE.
		if(reportConfig.getMajorType().equals(ReportConfig.ReportMajorType.TABLE)){
			  //TableFooter
			  tText = reportConfig.getTableStyle().getTranslatableTableFooterDescription();
			  label = translatableText2LabelDefinition(tText, owner, reportConfig.getID(), REPORT_LABEL_TYPE_TABLEFOOTER);
			  ll.add(label);
		}
		
		 
		Vector<ShowValueElement>  series = reportConfig.getDataConfig().getShowValueElements();
			
		for(int i=0;i<series.size();i++){
			  ShowValueElement showValueElement = series.elementAt(i);
			  tText = showValueElement.getTranslatableViewName();
			  // The type embeds the series' default-language text, so two series with the same
			  // default text get labels with equal owner, key and type.
			  label = translatableText2LabelDefinition(tText, owner, reportConfig.getID(), REPORT_LABEL_TYPE_SERIES + tText.getDefaultLanguageText());			  
			  ll.add(label);
		  }
			
		return ll;
	}
	
	/**
	 * Expects the Workflow element itself; a null node, any other element name or a missing
	 * WorkflowName yields an empty list rather than an exception. For each WorkflowModule it emits
	 * a name label, a comment label and one label per named Connection, all keyed by workflow name
	 * and module name joined with @?@.
	 */
	public static List<LabelDefinition> createLabelsFromBDWorkflowNode(String owner, Node node) throws VelnonexException{
		//Workflow version="head" workflowType="bpd"
		List<LabelDefinition> labelList = new ArrayList<LabelDefinition>();
		if(node!= null){
			if(! node.getNodeName().equals("Workflow")){
				Tracer.debug("createLabelsFromBDWorkflowNode() invalid workflow element: "+node.getNodeName());
				return labelList;
			}
			Element wfNameE = XmlW3CUtil.getElementByName(node,"WorkflowName");
			
			if(wfNameE == null){
				Tracer.debug("createLabelsFromBDWorkflowNode() WorkflowName element not found: ");
				return labelList;
			}
			String wfName = wfNameE.getTextContent();
						
			//<WorkflowModule moduleType="PoolHorizontal" version="head">....
			List<Element> listM = XmlW3CUtil.getElementsByName(node, "WorkflowModule");
			for(int i =0; i< listM.size();i++){
				Element wfm = listM.get(i);
				// Missing ModuleName or Comment elements leave these empty, so such modules still
				// produce labels, with empty defaults and object keys ending in @?@.
				String moduleName = ""; 
				String moduleComment = ""; 
				String moduleType = "";
				
				//<ModuleName>
				Element mne = XmlW3CUtil.getElementByName(wfm, "ModuleName");
				if(mne != null){
					
					moduleName = mne.getTextContent();
				}
				//<Comment>
				Element mnc = XmlW3CUtil.getElementByName(wfm, "Comment");
				if(mnc != null){
					
					moduleComment = mnc.getTextContent();
				}
				//@moduleType
				moduleType = wfm.getAttribute("moduleType");
			
				//<ModuleName>
				LabelValue defaultValue = new LabelValueImpl(moduleName, null);
				// For workflow Order and module Pool of type PoolHorizontal this gives object key
				// Order@?@Pool and component type PoolHorizontal.Name, with translations from the
				// ModuleNames container.
				LabelDefinition label = new LabelDefinitionImpl(owner,wfName+"@?@"+moduleName,moduleType+".Name", defaultValue);
			    //multilanguage elements
				//<ModuleNames>
				LabelDefinition moduleLabel = addAdditionalLanguages(wfm, "ModuleNames", label);
				labelList.add(moduleLabel);
	             
				//<Comment>
				defaultValue = new LabelValueImpl(moduleComment, null);
				// Same object key as the name label; only the .Comment suffix of the type tells
				// them apart.
				label = new LabelDefinitionImpl(owner,wfName+"@?@"+moduleName,moduleType+".Comment", defaultValue);
			    //<Comments>
				LabelDefinition commentLabel = addAdditionalLanguages(wfm, "Comments", label);
				labelList.add(commentLabel);
			    
				//<Connection><ConnectionName>	
				List<Element> listConn = XmlW3CUtil.getElementsByName(wfm, "Connection");
				// Connections without a ConnectionName are skipped. The others are expected to
				// carry a ConnectionId, whose text is appended to the type so that several
				// connections in one module stay distinct, e.g. PoolHorizontal.ConnectionName3.
				for(Element conn:listConn)
				{ 	Element cne = XmlW3CUtil.getElementByName(conn, "ConnectionName");	
					if (cne == null) continue;
					String connectionName = cne.getTextContent();
					//<ConnectionId>
					Element connectionIdE = XmlW3CUtil.getElementByName(conn, "ConnectionId");
					String connectionId = connectionIdE.getTextContent();
				
				    //multilanguage elements
					defaultValue = new LabelValueImpl(connectionName, null);
					label = new LabelDefinitionImpl(owner,wfName+"@?@"+moduleName,moduleType+".ConnectionName"+connectionId, defaultValue);		    
					LabelDefinition connectionLabel = addAdditionalLanguages(conn, "ConnectionNames", label);	
					labelList.add(connectionLabel);
				}
			}
		}
		
		return labelList;
	}
	
	
	/**
	 * Finds the container element named by component under currentElement and adds each of its
	 * Property children as a translation, using the name attribute as the locale and the text as
	 * the old value. A repeated locale overwrites the earlier entry. The given label is mutated
	 * and returned, and it comes back unchanged if there is no container.
	 */
	private static LabelDefinition addAdditionalLanguages(Element currentElement, String component, LabelDefinition label) {
	
		Element additionalLangE = XmlW3CUtil.getElementByName(currentElement, component);
		
		if(additionalLangE != null){
	    	
	    	List<Element> listP = XmlW3CUtil.getElementsByName(additionalLangE, "Property");
	    	
	    	String locale;
	    	String value;
	    	LabelValue lValue;
	    	for(int j=0;j<listP.size();j++){
	    		Element localeLabelE = listP.get(j);
	    		locale = localeLabelE.getAttribute("name");// <Property name=\"xh\">vk pulas ha</Property>
	    		value = localeLabelE.getTextContent();
	    		lValue = new LabelValueImpl(value, null);
	    		label.addLableValue(lValue,locale);
	    	}
	    }
		return label;
	}

	/**
	 * The default-language text becomes the default old value, and each additional language
	 * becomes a locale entry keyed by its property name.
	 */
	protected static LabelDefinition translatableText2LabelDefinition(TranslatableText tText, String owner, String id, String type){
		
		LabelValue defaultValue = new LabelValueImpl(tText.getDefaultLanguageText(), null);		
		LabelDefinition label = new LabelDefinitionImpl(owner, id, type, defaultValue);		
		
		if(tText.hasAdditionalLanguages()){
			MapProperty languages = tText.getAdditionalLanguagesAsMapProperty();
			String languageKey;
			IBISProperty langProperty;
			LabelValue lValue;
			List<String> languageKeys = languages.getPropertyNames();
			// Indexes the name list up to the map's size, relying on getPropertyNames returning
			// exactly one name per property.
			for (int i = 0; i < languages.size() ; i ++) 
			{
				languageKey = languageKeys.get(i);					
				langProperty = languages.get(languageKey);
				lValue = new LabelValueImpl(langProperty.getStringValue(), null);
				label.addLableValue(lValue, languageKey);
			}
		}
		
		return label;
	}
	
}
