/*
 * Produces the short text drawn on a connection line label in the technical workflow designer. The
 * text depends on the line's source and target. An inbound child of a While, RepeatUntil, Switch
 * or If block is replaced by that block. Demultiplexer and splitter source modules supply the
 * label from their own properties, while a multiplexer target reads a description keyed by the
 * source module. Property keys use the decorated module name of the other end, and formatProperty
 * picks among description, default output, splitting, demultiplexer and routing rule text in a
 * fixed order, each optionally prefixed by the processing order. A null result means no label is
 * shown.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConditionsComponent;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

public class TechnicalWorkflowConnectionLineLabelRenderer
                                                          extends
                                                         ConnectionLineLabelRenderer {

  @Override
  protected String getLabel() {

    // The rendered element must be a ConnectionLineLabel whose parent is a ConnectionLine; any
    // other type fails the casts.
    ConnectionLineLabel connectionLineLabel = (ConnectionLineLabel)getDrawElement();
    LabeledConnectionLine connectionLine = connectionLineLabel.getParent();
    String label = getConnectionLineLabel((ConnectionLine)connectionLine);
    
    // Labels longer than 15 characters are shortened to 14 characters plus "..."
    if (StringUtil.isSet(label) && label.length() > 15) {
      // Example: a 20 character label becomes its first 14 characters plus "...", 17 characters in
      // all; a label of exactly 15 characters is kept as is.
      label = label.substring(0, 14) + "...";
    }
    
    return label;
  }

  
  protected String getConnectionLineLabel(ConnectionLine connectionLine) {
    
    // Get the links source and target element
    DrawElement source = connectionLine.getSource();
    DrawElement target = connectionLine.getTarget();
    
    // Special handling for If, While, RepeatUntil and Switch
    if (While.isInboundChild(source)) {
      // For an inbound child of a block, the block itself acts as the source, because the label
      // properties below are read from the source while the target stays the line's own target.
      return getConnectionLineLabel(((ELChild)source).getParent(), target);
      
    } else if (RepeatUntil.isInboundChild(source)) {
      return getConnectionLineLabel(((ELChild)source).getParent(), target);
      
    } else if (Switch.isInboundChild(source)) {
      return getConnectionLineLabel(((ELChild)source).getParent(), target);
      
    } else if (If.isInboundChild(source)) {
        return getConnectionLineLabel(((ELChild)source).getParent(), target);
      
    } else if (source instanceof TechnicalWorkflowModule || target instanceof TechnicalWorkflowModule) {
      
      // Only Demultiplexer and Splitter plugin sources take labels from their own properties;
      // other module sources fall through to the target check.
      if (source instanceof TechnicalWorkflowModule) {
        
        // Check for Plugin/Demultiplexer and Plugin/Splitter
        TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue)source.getDrawElementValue();
        if (sourceValue != null) {
          
          ModuleData sourceModuleData = sourceValue.getModuleData(); 
          if (sourceModuleData != null) {
            if (sourceModuleData.isPlugin("Demultiplexer")) {
              return getConnectionLineLabel(source, target);
              
            } else if (sourceModuleData.isPlugin("Splitter")) {
              return getConnectionLineLabel(source, target);
            }
          }
        }
      }
      
      if (target instanceof TechnicalWorkflowModule) {
        
        // Check for Plugin/Multiplexer
        TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue)target.getDrawElementValue();
        if (targetValue != null) {
          
          ModuleData targetModuleData = targetValue.getModuleData(); 
          // A Multiplexer target stores one description per incoming module, keyed by the source's
          // decorated name plus "_Description"; a missing or empty description gives no label.
          if (targetModuleData != null && targetModuleData.isPlugin("Multiplexer") && targetValue.hasProperties()) {
            
            MapProperty properties = targetValue.getProperties();
            DrawElementValue sourceValue = source.getDrawElementValue();
            if (sourceValue != null) {
              
              String moduleKey = ModulePropertiesHelper.getDecoratedModuleName(sourceValue);
              IBISProperty conditionDescriptionProperty = properties.get(moduleKey + "_Description");
              if (conditionDescriptionProperty != null) {
                
                String conditionDescription = conditionDescriptionProperty.getStringValue();
                if (StringUtil.isSet(conditionDescription)) {
                  return conditionDescription;
                }
              }
            }
          }
        }
      }
    }
    
    // Label is empty
    return null;
  }
  
  
  /**
   * The target value selects which entries to look up and the source supplies the property map; a
   * missing value or an empty map gives null.
   */
  protected String getConnectionLineLabel(DrawElement source, DrawElement target) {

    // Get the children draw element value
    DrawElementValue targetValue = target.getDrawElementValue();
    if (targetValue != null) {
      
      // Check if the parent draw element value has properties
      DrawElementValue sourceValue = source.getDrawElementValue();
      if (sourceValue != null && sourceValue.hasProperties()) {
        
        // Analyze properties
        MapProperty properties = sourceValue.getProperties();
        if (properties != null && !properties.isEmpty()) {
          return formatProperty(source, properties, targetValue);
        }
      }
    }
    
    return null;
  }
  
  /**
   * Precedence runs as follows: a non-empty description wins, then a DefaultOutput match, then XML
   * splitting, demultiplexer input and routing rule text, each prefixed by the processing order
   * when one exists, and finally the processing order alone.
   */
  protected String formatProperty(DrawElement source, MapProperty properties, DrawElementValue targetValue) {
    
    // Check for a Plugin/Demultiplexer/Description property
    String moduleKey = ModulePropertiesHelper.getDecoratedModuleName(targetValue);
    // Keys combine the target's decorated module name with a suffix after "@@@", so each outgoing
    // target has its own set of entries in the source's map.
    IBISProperty conditionDescriptionProperty = properties.get(moduleKey + "@@@Description");
    if (conditionDescriptionProperty != null) {
      
      String conditionDescription = conditionDescriptionProperty.getStringValue();
      if (StringUtil.isSet(conditionDescription)) {
        return conditionDescription;
      }
    }
    
    // Check for a Plugin/If//DefaultOutput property
    IBISProperty otherwiseProperty = properties.get("DefaultOutput");
    // The branch whose target name equals DefaultOutput is the fallback branch: it is labelled
    // "else" for an If source and "otherwise" for any other source.
    if (otherwiseProperty != null && otherwiseProperty.getStringValue().equals(moduleKey)) {
      return (source instanceof If ? "else" : "otherwise");
    }
    
    // Check for the processing order defined from inside a If/Switch/While/RepeatUntil
    IBISProperty processingOrderProperty = properties.get(moduleKey + "@@@ProcessingOrder");
    // This is null when no order is stored, and then the branches below return their text without
    // a prefix.
    String formattedProcessingOrder = formatProcessingOrder(processingOrderProperty);
    
    // Check for a Plugin/Splitter/XMLSplitting property
    IBISProperty xmlSplittingProperty = properties.get(moduleKey + "@@@XMLSplitting");
    if (xmlSplittingProperty != null) {
      if (formattedProcessingOrder == null) {
        return xmlSplittingProperty.getStringValue();
      }
      // Example: a processing order of "3" and a splitting value of "Item" give "(#3) Item".
      return (formattedProcessingOrder + " " + xmlSplittingProperty.getStringValue());
    }

    // Check for a Plugin/Demultiplexer/DeMuxConfig property
    IBISProperty deMuxConfigProperty = properties.get(moduleKey + "@@@DeMuxInput");
    if (deMuxConfigProperty != null) {
      if (formattedProcessingOrder == null) {
        return formatDeMuxConfig(deMuxConfigProperty);
      }
      return (formattedProcessingOrder + " " + formatDeMuxConfig(deMuxConfigProperty));
    }
    
    // Check for a Forward/Conditional/RoutingRule property
    IBISProperty ruleUsageConfigProperty = properties.get(moduleKey + "@@@RoutingRule");
    if (ruleUsageConfigProperty != null) {      
      // Routing rules are looked up under the workflow tag of the draw surface's current workflow.
      String tagName = getDrawSurface().getCurrentWorkflowIdentifier().getWorkflowTag();
      if (formattedProcessingOrder == null) {
        return formatRoutingRuleConfig(ruleUsageConfigProperty, tagName);
      }
      return (formattedProcessingOrder + " " + formatRoutingRuleConfig(ruleUsageConfigProperty, tagName));
    }
    
    if (formattedProcessingOrder != null) {
      return formattedProcessingOrder;
    }
    
    return null;
  }
  
  
  /**
   * Example: a property value of "2" gives "(#2)", and a missing property gives null.
   */
  public static String formatProcessingOrder(IBISProperty processingOrderProperty) {
    
    return (processingOrderProperty == null ? null : "(#" + processingOrderProperty.getStringValue() + ")");
  }
  
  
  public static String formatDeMuxConfig(IBISProperty property) {
    
    // Turns the stored demultiplexer expression into readable text by replacing markers with
    // symbols or spaces; for example "a@@@AND@@@b" becomes "a & b".
    String resultValue = property.getStringValue();
    
    // Order matters: longer markers go before the shorter ones they contain. If "@@@WFSP" were
    // replaced first, it would consume the start of "@@@WFSPNotExists" and leave "NotExists"
    // behind, and the bare "@@@" must come last for the same reason.
    resultValue = StringUtil.replace(resultValue, "@@@AND@@@", " & ");
    resultValue = StringUtil.replace(resultValue, "@@@OR@@@", " | ");
    resultValue = StringUtil.replace(resultValue, "@@@WFSPNotExists", " [Not Exists]");
    resultValue = StringUtil.replace(resultValue, "@@@NotExists", " [Not Exists]");
    resultValue = StringUtil.replace(resultValue, "@@@WFSPExists", " [Exists]");
    resultValue = StringUtil.replace(resultValue, "@@@Exists", " [Exists]");
    resultValue = StringUtil.replace(resultValue, "@@@WFSPXPath", " [XPath]");
    resultValue = StringUtil.replace(resultValue, "@@@XPath", " [XPath]");
    resultValue = StringUtil.replace(resultValue, "@@@STATIC", " ");
    resultValue = StringUtil.replace(resultValue, "@@@EXPXPATH", " ");
    resultValue = StringUtil.replace(resultValue, "@@@WFSP", " ");
    resultValue = StringUtil.replace(resultValue, "DATA@@@", " ");
    resultValue = StringUtil.replace(resultValue, "WFSP@@@", " ");
    resultValue = StringUtil.replace(resultValue, "EXPXPATH@@@", " ");
    resultValue = StringUtil.replace(resultValue, "STATIC@@@", " ");
    // Any separator left after the specific markers collapses to a single space.
    resultValue = StringUtil.replace(resultValue, "@@@", " ");
    
    return resultValue;
  }
  
  
  public static String formatRoutingRuleConfig(IBISProperty property, String tagName) {
    
    // The result starts empty, so callers get "" rather than null when no rule is set or the rule
    // cannot be loaded; with a processing order, the label then reads "(#2) " with a trailing
    // space.
    String resultValue = "";
    
    // Get the property value
    String propertyValue = property.getStringValue();
    
    // Get the rule uuid and check if a rule is set
    String repositoryRuleUUID = ConditionsComponent.getRoutingRuleUUIDFromConfigPropertyValue(propertyValue);
    // A null UUID means the property references no rule.
    if (repositoryRuleUUID != null) {
      
      // Try to get the bpm rule for the given uuid
      try {
          BpmRule bpmRule = BpmRuleAccess.getInstance().get(repositoryRuleUUID, tagName);
          // The label is the rule's name as stored in the repository for the given tag.
          resultValue = bpmRule.getRuleData().getName();
      } catch (VelnonexException e) {
          // Rule could not be loaded, the label stays empty
      }
    }
    
    return resultValue;
  }
}
