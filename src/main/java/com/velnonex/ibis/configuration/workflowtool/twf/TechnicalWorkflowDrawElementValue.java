/*
 * Holds the data behind one element drawn in a technical workflow diagram: the module it stands
 * for (key, tag, meta info), the kind of diagram it came from, and per-element workflow data such
 * as system property mappings, data assignments, variable definitions and link data. Module
 * lookups pick a registry by diagram type. BPD template diagrams use the pattern registry, local
 * diagrams try local modules first, remote diagrams search a supplied list by name, and the server
 * registry is the fallback. The overloaded setters can fill the workflow data from a workflow
 * object, and the collection getters create empty containers on first use. clone gives the copy
 * its own module key, link container and DeepCopy copies of the workflow data.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.module.BPDPatternModules;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter.DiagramType;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.ScopeWorkflowModule;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TechnicalWorkflowDrawElementValue
    extends DrawElementValue
    implements LinkDataSupport
{
  /**
   * Decides which module registry getModuleData and getModulePropertyHandler consult.
   */
  private DiagramType diagramType;

  private ModuleKey moduleKey;
  private String moduleTag;
  private String metaInfo;
  // module data searched by module name when the element belongs to a remote diagram
  private List<ModuleData> listRemoteModuleData;
  /**
   * Created on first use by getSystemPropertiesMapping; hasSystemPropertiesMapping treats null and
   * empty the same.
   */
  private Map<String, I_WorkflowSystemPropertyMapping> systemPropertiesMapping;
  private I_Assignments dataAssignments;
  private LinkDataContainer linkDataContainer;
  private VariableDefinitions variableDefinitions;
  
  /**
   * Delegates with a null id, so the element has no id until setId is called.
   */
  public TechnicalWorkflowDrawElementValue(DiagramType type)
  {
    this(type, null);
  }
  
  /**
   * The remote list is only searched when the diagram type is RemoteDiagram.
   */
  public TechnicalWorkflowDrawElementValue(DiagramType type, String drawElementId, List<ModuleData> remoteModuleData)
  {
    this(type, drawElementId);
    this.listRemoteModuleData = remoteModuleData;
  }
  
  public TechnicalWorkflowDrawElementValue(DiagramType type, String drawElementId)
  {
    this.diagramType = DiagramType.ServerDiagram;
    this.systemPropertiesMapping = null;
    this.dataAssignments = null;
    
    this.diagramType = type;
    setId(drawElementId);
    setModuleKey(null);
    setModuleTag(null);
    setMetaInfo(null);
    
    // Built eagerly, so getLinkDataContainer returns a container on a new element, unlike the
    // lazily created collections.
    this.linkDataContainer = new LinkDataContainer();

  }

  public boolean isFromLocalDiagram()
  {
    return diagramType == DiagramType.LocalDiagram;
  }
  
  public boolean isFromRemoteDiagram()
  {
    return diagramType == DiagramType.RemoteDiagram;
  }
  
  public void setDiagramType(DiagramType diagramType)
  {
    this.diagramType = diagramType;
  }
  
  public boolean isBPDTemplateDiagram()
  {
    return diagramType == DiagramType.BPDTemplateDiagram;
  }
  
  public void setModuleKey(ModuleKey moduleKey) 
  {
    this.moduleKey = moduleKey;
  }

  public ModuleKey getModuleKey() 
  {
    return moduleKey;
  }
  
  public String getModuleTag()
  {
    return this.moduleTag;
  }
  public void setModuleTag(String moduleTag)
  {
    this.moduleTag = moduleTag;
  }
  
  public String getMetaInfo()
  {
    return this.metaInfo;
  }
  public void setMetaInfo(String metaInfo)
  {
    this.metaInfo = metaInfo;
  }

  /**
   * Returns false when StringUtil.isSet rejects the name or no module data resolves; the plugin
   * name match is case-sensitive, unlike the module-name match in getModuleData.
   */
  public boolean isPlugin(String pluginName)
  {
    if (StringUtil.isSet(pluginName)) {
      ModuleData moduleData = getModuleData();
      if(moduleData != null) {
        return pluginName.equals(moduleData.getPluginName());
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }
  
  /**
   * Returns null without a module key. For example, a local diagram with a non-head key skips the
   * local registry and ends at the server registry, while a BPD template diagram asks only the
   * pattern registry and never falls back.
   */
  public ModuleData getModuleData()
  {
    ModuleData md = null;
    if(moduleKey != null)
    {
      if(!isBPDTemplateDiagram())
      {
        // Local module data is only used for the head version of a module.
        if(isFromLocalDiagram() && moduleKey.isHeadVersion())
        {
          md = LocalModules.getInstance().getModuleData(moduleKey);
        }
        
        if(diagramType.equals(DiagramType.RemoteDiagram)  && listRemoteModuleData != null)//check for the remote module
        {
          for (ModuleData remoteModuleData : listRemoteModuleData)
          {
            // The first entry whose name matches ignoring case wins, so keys named "MAIL" and
            // "Mail" resolve to the same entry.
            if (remoteModuleData.getModuleName().equalsIgnoreCase(moduleKey.getModuleName()))
            {
              md = remoteModuleData;
              break;
            }
          }
        }
        
        // Reached when no local or remote entry was found, including remote diagrams with no list
        // or no name match.
        if(md == null)
        {
          md = ServerModules.getInstance().getModuleData(moduleKey);
        }
      }
      else
      {
        md = BPDPatternModules.getInstance().getModuleData(moduleKey);
      }
    }
    return md;
  }
  
  /**
   * Differs from getModuleData: the local lookup is not limited to head versions, and remote
   * diagrams go straight to the server registry because no remote list is consulted here.
   */
  public ModulePropertyHandler getModulePropertyHandler()
  {
    ModulePropertyHandler mph = null;
    if(moduleKey != null)
    {
      if(!isBPDTemplateDiagram())
      {
        if(isFromLocalDiagram())
        {
          mph = LocalModules.getInstance().getModulePropertyHandler(moduleKey);
        }
        
        if(mph == null)
        {
          mph = ServerModules.getInstance().getModulePropertyHandler(moduleKey);
        }
      }
      else
      {
        mph = BPDPatternModules.getInstance().getModulePropertyHandler(moduleKey);
      }
    }
    return mph;
  }
  
  /**
   * With a module key, the comment comes from the module data rather than the element's own
   * comment; an unresolved module gives empty text.
   */
  public TranslatableText getComment()
  {
    if (moduleKey == null)
    {
      return super.getComment();
    }

    ModuleData moduleData = getModuleData();
    return new TranslatableText((moduleData == null) ? "" : moduleData.getComment());
  }
  
  public boolean hasSystemPropertiesMapping()
  {
    return systemPropertiesMapping != null && !systemPropertiesMapping.isEmpty();
  } 
  
  /**
   * Never returns null; callers may add entries directly to the returned map.
   */
  public Map<String, I_WorkflowSystemPropertyMapping> getSystemPropertiesMapping()
  {
    if (systemPropertiesMapping == null)
    {
      systemPropertiesMapping = new HashMap<String, I_WorkflowSystemPropertyMapping>();
    }
    return systemPropertiesMapping;
  }
  
  /**
   * Merges the module's mappings into the existing ones, so entries with the same key are replaced
   * and others stay; objects that are not workflow modules leave the map unchanged.
   */
  public void setSystemPropertiesMapping(I_WorkflowObject wfObj)
  {
    if ((wfObj instanceof I_WorkflowModule))
    {
      I_WorkflowModule wfModule = (I_WorkflowModule) wfObj;
      if (wfModule.hasSystemPropertiesMapping())
      {
        Map<String, I_WorkflowSystemPropertyMapping> wfModuleSystemProperties = wfModule.getSystemPropertiesMapping();
        getSystemPropertiesMapping().putAll(wfModuleSystemProperties);
      }
    }
  }
  
  /**
   * Empties the map but keeps the instance, so references obtained earlier see the cleared state.
   */
  public void clearSystemPropertiesMapping()
  {
    if (systemPropertiesMapping != null)
    {
      systemPropertiesMapping.clear();
    }
  }
  
  public boolean hasDataAssignments()
  {
    return dataAssignments != null && !dataAssignments.getAssignmentList().isEmpty();
  } 
  
  /**
   * Creates an empty assignments object through AssignmentsFactory on first access.
   */
  public I_Assignments getDataAssignments()
  {
    if (dataAssignments == null)
    {
      dataAssignments = AssignmentsFactory.newInstance();
    }
    return dataAssignments;
  }
  
  public void setDataAssignments(I_Assignments assignments)
  {
    this.dataAssignments = assignments;
  }
  
  /**
   * Replaces the current assignments with the module's own object instead of merging; when the
   * module has none, the current value is kept.
   */
  public void setDataAssignments(I_WorkflowObject wfObj)
  {
    if ((wfObj instanceof I_WorkflowModule))
    {
      I_WorkflowModule wfModule = (I_WorkflowModule) wfObj;
      if (wfModule.hasDataAssignments())
      {
        dataAssignments = wfModule.getDataAssignments();
      }
    }
  }
  
  public boolean hasVariableDefinitions()
  {
    return variableDefinitions != null && !variableDefinitions.isEmpty();
  } 
  
  /**
   * Defaults to an empty WorkflowVariableDefinitions on first access.
   */
  public VariableDefinitions getVariableDefinitions()
  {
    if (variableDefinitions == null)
    {
      variableDefinitions = new WorkflowVariableDefinitions();
    }
    return this.variableDefinitions;
  }
  
  public void setVariableDefinitions(VariableDefinitions vd)
  {
    this.variableDefinitions = vd;
  }
  
  /**
   * Only scope modules supply definitions; whatever they return, even null, replaces the current
   * value, and other objects leave it unchanged.
   */
  public void setVariableDefinitions(I_WorkflowObject wfObj)
  {
    if ((wfObj instanceof ScopeWorkflowModule))
    {
      ScopeWorkflowModule scopeWfModule = (ScopeWorkflowModule) wfObj;  
      this.variableDefinitions = scopeWfModule.getVariableDefinitions();
    }
  }

  public LinkDataContainer getLinkDataContainer()
  {
    return this.linkDataContainer;
  }
  
  
  /**
   * Any exception during copying is rethrown as InternalError carrying the exception's text.
   */
  public Object clone()
  {
    try
    {
      TechnicalWorkflowDrawElementValue r = (TechnicalWorkflowDrawElementValue)super.clone();
      
      r.diagramType = this.diagramType;
      // The key is cloned so that changing the copy's key cannot affect this element.
      r.moduleKey = ((this.moduleKey == null) ? null : (ModuleKey)this.moduleKey.clone());
      r.moduleTag = this.moduleTag;
      r.metaInfo = this.metaInfo;
      r.dataAssignments = ((this.dataAssignments == null) ? null : DeepCopy.copy(this.dataAssignments));
      r.systemPropertiesMapping = ((this.systemPropertiesMapping == null) ? null : 
          DeepCopy.copy(this.systemPropertiesMapping));
      
      r.linkDataContainer = ((this.linkDataContainer == null) ? null : (LinkDataContainer)this.linkDataContainer.clone());
      r.variableDefinitions = ((this.variableDefinitions == null) ? null : DeepCopy.copy(this.variableDefinitions));
      return r;
    }
    catch (Exception e)
    {
      throw new InternalError(e.toString());
    }
  }
  

  /**
   * Includes the module key and the two workflow data fields next to the inherited name, comment,
   * metadata and properties.
   */
  public String toString()
  {
    return "[id=" + getId() + ", name=" + this.name + ", comment=" + this.comment + ", metadata=" + this.metadata + ", properties=" + 
      this.properties + ", systemProperties=" + this.systemPropertiesMapping + ", variableAssignments=" + this.dataAssignments + ", moduleKey=" + this.moduleKey + "]";
  }


}
