/*
 * Renders each rule-tree row as a new MultiColorLabel whose text, icon and background come from
 * the dom4j node inside the XmlTreeNode. Two display modes exist: when the tree name is "igml"
 * (case-insensitive), the label and icon follow IGML element kinds; otherwise they follow
 * EDI-style names and attributes. In the second mode, suffixes are added only when the matching
 * key in displayProps holds "true". Rows are striped by row parity, and selection uses a darker
 * copy of the second background.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JTree;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Renderer of the tree in Rule Editor
 */
public class RuleTreeCellRenderer extends BaseTreeCellRenderer {

	static IBISTracer Tracer = IBISTracer.getTracer(RuleTreeCellRenderer.class);

	/**
	 * Added to each RGB channel of the second background to build the selection colour; a negative
	 * value darkens it.
	 */
	private static final int DELTA_BRIGHT_SELECTED_BACKGROUND = -40;

	private Icon _icon = ImageServer.getInstance().getImageIcon(
			"16x16/colored/xml_element-group_16.png");
	private Icon _leafIcon = ImageServer.getInstance().getImageIcon(
			"16x16/colored/xml_element_16.png");
	private Icon _attributeIcon = ImageServer.getInstance().getImageIcon(
			"16x16/colored/xml_attribute(2)_16.png");
	
	private Icon _iconM = ImageServer.getInstance().getScaledImageIcon(
			"16x16/xml_message_16.png",16,16);
	private Icon _iconS = ImageServer.getInstance().getScaledImageIcon(
			"16x16/xml_segment_16.png",16,16);
	private Icon _iconSG = ImageServer.getInstance().getScaledImageIcon(
			"16x16/xml_segment-group_16.png",16,16);
	private Icon _iconC = ImageServer.getInstance().getScaledImageIcon(
			"16x16/xml_composite-element_16.png",16,16);
	private Icon _iconE = ImageServer.getInstance().getScaledImageIcon(
			"16x16/xml_element_16.png",16,16);
	
	
	private Color _foreground;
	private Color _background;
	private Color _selectedBackground;
	private Color _secondBackground;
	/**
	 * Starts empty, so the renderer is in non-IGML mode until setTreeName("igml") is called.
	 */
	private String treeName="";
	/**
	 * Picks the non-IGML label source: 0 uses the node name, 1 uses the "id" attribute, 2 uses the
	 * "xmlTag" attribute. Any other value starts from an empty label.
	 */
	private int node_view_type = 1; 
	
	/**
	 * Returned live by getProperties, so callers switch label suffixes by putting the keys
	 * "required", "loop", "type" or "name" here with the value "true".
	 */
	private Properties displayProps = new Properties();
	public RuleTreeCellRenderer(Color foreground, Color background, Color secondBackground) {
		super();
		_foreground = (foreground != null) ? foreground : Color.black;
		_background = (background != null) ? background : Color.white;
		// If no second colour is given it equals the background, so odd and even rows look the
		// same.
		_secondBackground = (secondBackground != null) ? secondBackground :_background;
		// For example, a white second background (255,255,255) gives (215,215,215) when a row is
		// selected.
		_selectedBackground = changeBrightness(_secondBackground, DELTA_BRIGHT_SELECTED_BACKGROUND);
     }
	
	
	public void setLabelType(int label){
		node_view_type = label;
	}
	public int getLabelType(){
		return node_view_type;
	}
	public void setTreeName(String treeName){
		this.treeName = treeName;
	}
	
	public String getTreeName(){
		return this.treeName;
	}
	
	public Properties getProperties(){
		return this.displayProps;
	}
	
	/**
	 * Any value other than "true" in any letter case, including a missing key, counts as off.
	 */
	public boolean isSetProperty(String name){
		boolean result = false;
		
		if(getProperties() != null){
			String val = getProperties().getProperty(name);
			
			if(val != null && val.equalsIgnoreCase("true"))
				result = true;
		}
		
		return result;
	}
	/**
	 * Assumes every value is an XmlTreeNode and builds a new label on each call; expanded and
	 * focus are not used.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
			boolean expanded, boolean isLeaf, int row, boolean focus) {
		
		 Node node = ((XmlTreeNode)value).getXmlNode();
		 MultiColorLabel renderer = new MultiColorLabel(getLabelText(node));

	     renderer.setFont(tree.getFont());

	     renderer.setIcon(getRendererIcon(node,isLeaf));
	     renderer.setForeground(_foreground);
	     renderer.setBackground(getRendererBackground(row, isSelected));

	     renderer.doLayout();
	     return renderer;
	}
	
	
	private Color getRendererBackground(int row, boolean isSelected) {
		if (isSelected)
			return _selectedBackground;
		else {
			// Even rows, starting with row 0, get the second background, so the two colours
			// alternate down the tree.
			if (row%2==0)
				return _secondBackground;
			else 
				return _background;
		}
	}

	/**
	 * In IGML mode attributes come first, then leaves, then everything else gets the group icon.
	 * Otherwise only elements named Segment, Message, SegmentGroup, CompositeElement or Element
	 * get their own icon, and all other nodes fall back to the group icon.
	 */
	private Icon getRendererIcon(Node node, boolean isLeaf) {
		
		 if(isIGMLTree()){
			 if (node.getNodeType() == Element.ATTRIBUTE_NODE)
				 return _attributeIcon;
			 else if (isLeaf)
				 return _leafIcon;
			 else 
				 return _icon;
		 }else{
			 if (node.getNodeType() == Element.ELEMENT_NODE) {
				 if(node.getName().equals("Segment")){
					 return _iconS;
				 }else if(node.getName().equals("Message")){
					 return _iconM;
				 }else if(node.getName().equals("SegmentGroup")){
					 return _iconSG;
				 } else if(node.getName().equals("CompositeElement")){
					 return _iconC;
				 } else if(node.getName().equals("Element")){
					 return _iconE;
				 } 
				
			 }
			 return _icon;
		 }
	}
	
	
	/**
	 * Nodes with a null name start from "". In IGML mode, "Msg" and "Messages" are cast to Element
	 * for their attributes. In the other mode, the base label gets suffixes in a fixed order:
	 * nummer/version/sparte, required, the loop range, the type block and then name.
	 */
	private String getLabelText(Node node){
		String nodeName="";
		if(node.getName() != null)
			nodeName = node.getName();
		
		 if(isIGMLTree()){
			 if(nodeName.equals("Msg")){
				 return ((Element)node).attributeValue("ID", "");
			 }else if(nodeName.equals("Messages")){
				 	// Version and Release are joined with no separator, so a Messages element with
				 	// Version "D" and Release "96A" shows "Version - D96A".
				 	return "Version - "+((Element)node).attributeValue("Version", "")+((Element)node).attributeValue("Release", "");
			 }else 
				 return nodeName;
					 
		 }else{
			 String labelText = "";
			 
			 if(node_view_type == 0) // nodename
				 labelText = nodeName;
			 else if(node_view_type == 1){ //segment id
				 labelText = nodeName;
				 // Non-element nodes keep their name, and an element without a non-empty id also
				 // keeps its name.
				 if (node.getNodeType() == Node.ELEMENT_NODE) {
					String att = ((Element)node).attributeValue("id", "");
					if(StringUtil.isSet(att))
						labelText = att;
				 } 
			 }else if(node_view_type == 2){ //xml Tag
				 labelText = nodeName;
				 if (node.getNodeType() == Node.ELEMENT_NODE) {
					String att = ((Element)node).attributeValue("xmlTag", "");
					if(StringUtil.isSet(att))
						labelText = att;
				 } 
			 }
			 
			 if (node.getNodeType() == Node.ELEMENT_NODE) {
			
				 String sparte = ((Element)node).attributeValue("sparte", "");
				 
				 // These parts are appended only when sparte is set, and each is uppercased; for
				 // example, nummer "a1", version "v2" and sparte "kfz" give "label A1 V2 KFZ".
				 if(StringUtil.isSet(sparte)){
					 String part = ((Element)node).attributeValue("nummer", "");
					 
					 if(StringUtil.isSet(part))
					 	labelText = labelText+" "+part.toUpperCase();
					 
					 String version = ((Element)node).attributeValue("version", "");
					 
					 if(StringUtil.isSet(version))
					 	labelText = labelText+" "+version.toUpperCase();
					 
					 labelText = labelText+" "+sparte.toUpperCase();
				 }
			 } 
			 
			 //set the "Mandatory / Conditional" from the attribute "required"...
			 if(isSetProperty("required") && node.getNodeType() == Node.ELEMENT_NODE){
				 String cond = ((Element)node).attributeValue("required", "");
				 if(StringUtil.isSet(cond))
					 labelText = labelText+" "+cond.toUpperCase();
					 
			 }			 
			 //set "Min-Max" from the attributes "loop"...
			 if(isSetProperty("loop") && node.getNodeType() == Node.ELEMENT_NODE){
				 
				 String att_req = ((Element)node).attributeValue("required", "");
				 String att_loop = ((Element)node).attributeValue("loop", "");
				 // The minimum is 1 only when required is exactly "M", and 0 otherwise. Since
				 // min_loop is always set, the range depends only on loop: required "M" with loop
				 // "99" appends " [1...99]".
				 String min_loop = "0";
				 
				 if(StringUtil.isSet(att_req) && att_req.equals("M"))
					 min_loop="1";
				 
				 if(StringUtil.isSet(min_loop) && StringUtil.isSet(att_loop))
					 labelText = labelText+" ["+min_loop+"..."+att_loop+"]";
			 }	
			 
			 
			 // Only Element and CompositeElement nodes get this block. Type "AN", maxLength "35",
			 // posStart "1" and posEnd "5" give " {an..35 1-5}". The braces appear only when type
			 // is set, but the length and positions are still appended without it.
			 if(isSetProperty("type") && node.getNodeType() == Node.ELEMENT_NODE &&  
					 (node.getName().equals("Element") || node.getName().equals("CompositeElement")) ){
				 
				 String att_type = ((Element)node).attributeValue("type", "");
				 if(StringUtil.isSet(att_type))
					 labelText = labelText+" {"+att_type.toLowerCase();
				 
				 String att_max = ((Element)node).attributeValue("maxLength", "");
				 if(StringUtil.isSet(att_max))
					 labelText = labelText+".."+att_max;
				 
				 String att_pos_start = ((Element)node).attributeValue("posStart", "");
				 String att_pos_end = ((Element)node).attributeValue("posEnd", "");
				 
				 if(StringUtil.isSet(att_pos_start) && StringUtil.isSet(att_pos_end) )
					 labelText = labelText+" "+att_pos_start+"-"+att_pos_end;
				 
				 if(StringUtil.isSet(att_type))
					 labelText = labelText+"}";
				 
			 }
			 
			 if (isSetProperty("name") && node.getNodeType() == Node.ELEMENT_NODE) {
				 String des = ((Element)node).attributeValue("name", "");
				 if(StringUtil.isSet(des))
					 labelText = labelText+" "+des;
			 } 
			 
			 return labelText;
		 }
	}
	
	private boolean isIGMLTree(){
		
		// The tree name is compared ignoring case, so "IGML" and "igml" both select IGML mode.
		return (getTreeName().equalsIgnoreCase("igml"));
	}
	
	   /**
     * Method changeBrightness.
     * @param color 
     * @param value
     * @return Color
     */
    private Color changeBrightness(Color color, int value) {
        // The same delta goes to all three channels, and each result is clamped to 0..255 so the
        // Color constructor gets a valid value.
        return new Color(shortize(color.getRed()+value), shortize(color.getGreen()+value), shortize(color.getBlue()+value));
    }
	
	/**
     * Method shortize.
     * @param val 
     * @return short
     */
    private short shortize(int val) {
        // Clamps to the 0..255 channel range: 300 becomes 255 and -15 becomes 0.
        if (val > 255)
            return 255;
        else 
        if (val < 0)
            return 0;
        else
        return (short)val;
    }
}
