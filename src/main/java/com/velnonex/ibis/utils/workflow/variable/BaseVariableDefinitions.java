package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.variable.RenameGlobalVariableAction;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * Default implementation of {@link VariableDefinitions}.
 * <p>
 * <strong>Note:</strong> this implementation is <i>not</i> thread-safe.
 */
public class BaseVariableDefinitions implements VariableDefinitions
{
  private static final long serialVersionUID = 1L;
  
  /*
   * Variables are stored in a map to allow fast lookup by variable name.
   */
  protected final Map<String, VariableDefinition> variableDefinitions;
  
  /**
   * Creates a new, empty set of variable definitions
   */
  public BaseVariableDefinitions()
  {
    this.variableDefinitions = new HashMap<>();
  }

  /**
   * Creates a new, empty set of variable definitions
   * 
   * @param size the initial size of this collection 
   */
  public BaseVariableDefinitions(int size)
  {
    // The size is the initial HashMap capacity, not a limit on the number of definitions.
    this.variableDefinitions = new HashMap<>(size);
  }
  
  @Override
  public void putAll(VariableDefinitions variables)
  {
    // Each definition goes through put, so message parts are generated for message variables that
    // are new to this collection.
    for(String variableName : variables.getVariableNames())
    {
      put(variables.getVariableDefinition(variableName));
    }
  }
  
  @Override
  public VariableDefinition put(VariableDefinition varDef)
  {
    // HashMap.put replaces any entry with the same name and returns it. Part variables are
    // generated only when the name was not present, so replacing an existing message variable
    // keeps its old part entries.
    VariableDefinition existingVar = variableDefinitions.put(varDef.getName(), varDef);

    if (existingVar == null && varDef.getVariableType().isOfMessageKind()
      && varDef.getVariableType().getMessageParts() != null)
    {
      // When a new message variable was added, we also need to add all of its message parts
      // as explicit variables 

      for (Part messagePart : varDef.getVariableType().getMessageParts().keySet())
      {
        VariableDefinition partVariable = WorkflowVariableDefinitionFactory.newMessagePartVariableDefinition(varDef,
            messagePart, varDef.getVariableType().getMessageParts().get(messagePart));
        
        put(partVariable);
      }
    }
    return existingVar;
  }
  
  @Override
  public void rename(String variableName, String newVariableName) 
  {
    VariableDefinition varDef = variableDefinitions.get(variableName);
    // A global variable that any workflow module uses is neither renamed globally nor in this map:
    // the warning is shown and the method returns early.
    if(varDef != null && varDef.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class))
    {
      /*
       * If variable is a global variable, display a warning if used inside wf modules and dont rename it.
       */
      if(((WorkflowVariableDefinition)varDef).getUsedInModulesNames().size() > 0 || 
          ((WorkflowVariableDefinition)varDef).getUsedWithInModules().size() > 0)
      {
        IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotRenameGlobalVariableWFModule"), BasePanel.getLangString("Hint"));
        return;
      }
      else
      {
        new RenameGlobalVariableAction().renameGlobalVariable(variableName, newVariableName);
      }
    }
  
    // Removing before putting keeps the entry when the new name equals the old one. An unrelated
    // entry already stored under newVariableName is overwritten.
    varDef = variableDefinitions.remove(variableName);
    if (varDef == null)
    {
      return;
    }

    varDef.setName(newVariableName);
    variableDefinitions.put(newVariableName, varDef);

    if (varDef.getVariableType().isOfMessageKind() && varDef.getVariableType().getMessageParts() != null)
    {
      // Should we rename the message variable, we have to rename
      // all of its message parts as well. 
      for (Part messagePart : varDef.getVariableType().getMessageParts().keySet())
      {
        // Part entries are looked up by the "message.part" naming. For example, renaming "order"
        // to "po" moves "order.body" to "po.body". Parts with no entry in the map are skipped.
        VariableDefinition msgPartVarDef = variableDefinitions.remove(variableName + "." + messagePart.getName());

        if (msgPartVarDef != null)
        {
          String newMsgPartVarName = newVariableName + "." + messagePart.getName();
          msgPartVarDef.setName(newMsgPartVarName);
          variableDefinitions.put(newMsgPartVarName, msgPartVarDef);
        }
      }
    }
  }

  @Override
  public void rename(String variableName, String newVariableName, String workflowName) 
  {
    VariableDefinition varDef = variableDefinitions.get(variableName);
    WorkflowVariableDefinition wdef = (WorkflowVariableDefinition) varDef;

    //global variables with no module calls can always be renamed
    if(varDef != null && varDef.isGlobalVariable() == true && wdef.getUsedInModulesNames().size() == 0 && wdef.getUsedWithInModules().size() == 0 &&
        BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowName) == null &&
        BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(workflowName) == null )
    {
      new RenameGlobalVariableAction().renameGlobalVariable(variableName, newVariableName);
    }
    //global variables used within a module must not be renamed.
    else if(varDef != null && varDef.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class))
    {
      /*
       * If variable is a global variable, display a warning if used inside wf modules and dont rename it.
       */
      if(((WorkflowVariableDefinition)varDef).getUsedInModulesNames().size() > 0 || 
          ((WorkflowVariableDefinition)varDef).getUsedWithInModules().size() > 0)
      {
        IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotRenameGlobalVariableWFModule"), BasePanel.getLangString("Hint"));
        return;
      }
      else
      {
        // The server tree is checked before the local tree. The global rename is refused as soon
        // as one module of the workflow uses the old name.
        if(BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowName) != null)
        {
          I_Workflow workflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowName).getWorkflow();

          for(I_WorkflowModule module : workflow.getModules())
          {
            if(module.getUsedVariableNames().contains(variableName))
            {
              IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotRenameGlobalVariableHeadVersion", workflowName), BasePanel.getLangString("Hint"));
              return;
            }
          }
          new RenameGlobalVariableAction().renameGlobalVariable(variableName, newVariableName);
        }
        else if(BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(workflowName) != null)
        {
          I_Workflow workflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(workflowName).getWorkflow();
         
          for(I_WorkflowModule module : workflow.getModules())
          {
            if(module.getUsedVariableNames().contains(variableName))
            {
              IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotRenameGlobalVariableWFModule", workflowName), BasePanel.getLangString("Hint"));
              return;
            }
          }
          new RenameGlobalVariableAction().renameGlobalVariable(variableName, newVariableName);
        }
        else
        {
          new RenameGlobalVariableAction().renameGlobalVariable(variableName, newVariableName);
        }
      }
    }

    
    // Every path that does not return above, including non-global variables, falls through to this
    // rename in the map.
    varDef = variableDefinitions.remove(variableName);
    if (varDef == null)
    {
      return;
    }

    varDef.setName(newVariableName);
    variableDefinitions.put(newVariableName, varDef);

    if (varDef.getVariableType().isOfMessageKind() && varDef.getVariableType().getMessageParts() != null)
    {
      // Should we rename the message variable, we have to rename
      // all of its message parts as well. 
      for (Part messagePart : varDef.getVariableType().getMessageParts().keySet())
      {
        VariableDefinition msgPartVarDef = variableDefinitions.remove(variableName + "." + messagePart.getName());

        if (msgPartVarDef != null)
        {
          String newMsgPartVarName = newVariableName + "." + messagePart.getName();
          msgPartVarDef.setName(newMsgPartVarName);
          variableDefinitions.put(newMsgPartVarName, msgPartVarDef);
        }
      }
    }
  }
  
  @Override
  public void clear()
  {
    variableDefinitions.clear();
  }
  
  @Override
  public boolean containsVariableDefinition(String variableName)
  {
    return variableDefinitions.containsKey(variableName);
  }
  
  public boolean containsVariableDefinitionIgnoreCase(String variableName)
  {
    Set<String> keys = variableDefinitions.keySet();
    for(String key : keys)
    {
      // The first key that matches ignoring case decides the result, and this containsKey call is
      // then always true. A null name throws once the map is non-empty.
      if(key.toLowerCase().equals(variableName.toLowerCase()))
        return variableDefinitions.containsKey(key);
    }
    return false;
  }
  
  @Override
  public VariableDefinition getVariableDefinition(String variableName)
  {
    return variableDefinitions.get(variableName);
  }
  
  @Override
  public boolean isEmpty()
  {
    return variableDefinitions.isEmpty();
  }
  
  @Override
  public List<String> getVariableNames()
  {
    if(isEmpty())
    {
      // The empty list returned here is immutable. The non-empty case returns a mutable copy, so
      // callers must not rely on being able to add to the result.
      return Collections.emptyList();
    }
    else
    {
      return new ArrayList<>(variableDefinitions.keySet());
    }
  }

  @Override
  public VariableDefinition removeVariableDefinition(String variableName)
  {
    VariableDefinition removedVar = variableDefinitions.remove(variableName);

    if ((removedVar != null) && removedVar.getVariableType().isOfMessageKind())
    {
      // When removing a message variable, we also need to remove all of its message parts as explicit variables 
      List<String> toBeRemoved = new ArrayList<>();

      // Names are collected first and removed afterwards, because removing from the map while
      // iterating its values would throw ConcurrentModificationException.
      for (VariableDefinition var : variableDefinitions.values())
      {
        // The trailing "." keeps "orders.x" from being treated as a part of "order". Only entries
        // of MessagePartType are removed.
        if (var.getVariableType() instanceof MessagePartType && var.getName().startsWith(removedVar.getName() + "."))
        {
          toBeRemoved.add(var.getName());
        }
      }

      for (String varName : toBeRemoved)
      {
        removeVariableDefinition(varName);
      }
    }

    return removedVar;
  }

  @Override
  public int size()
  {
    return variableDefinitions.size();
  }
   
  @Override
  public boolean isValidNewVariableName(String variableName, boolean isOfMessageKind)
  {
    // An exact-case duplicate is rejected here. Names differing only in case pass this check.
    if(containsVariableDefinition(variableName))
    {
      return false;
    }
    
    if(!XmlUtil.isNCName(variableName))
    {
      return false;
    }
    
    /*
     * Check 1: It's not allowed to introduce a new message part variable when a message
     * variable exists with name X, and we'd introduce a new variable named X.Y
     */
    int dotPosition = variableName.lastIndexOf('.');
    // lastIndexOf checks only the nearest parent. For "a.b.c" only "a.b" is tested against
    // existing message variables.
    if (dotPosition != -1)
    {
      String potentialExistingMsgVarName = variableName.substring(0, dotPosition);
      if (variableDefinitions.containsKey(potentialExistingMsgVarName) && variableDefinitions.get(potentialExistingMsgVarName).getVariableType().isOfMessageKind())
      {
        return false;
      }
    }

    /*
     * Check 2: It's not allowed to introduce a new message variable with a name that conflicts
     * with already existing message part variables.
     * I.e. it is not allowed to add a new variable called X if variables with name X.Y already exist.
     */
    if (isOfMessageKind)
    {
      // Any existing "X.something" name blocks a new message variable X, not only entries of
      // MessagePartType.
      for (String existingName : getVariableNames())
      {
        if (existingName.startsWith(variableName + "."))
        {
          return false;
        }
      }
    }
    
    return true;
  }

  @Override
  public List<VariableDefinition> getVariableDefinitionsList()
  {
    return new ArrayList<>(variableDefinitions.values());
  }

  @Override
  public Element asDom4JElement()
  {
    // FIXME: implement
    return null;
  }

  @Override
  public org.w3c.dom.Element asW3cDomElement(Document document)
  {
    // FIXME: implement
    return null;
  }

  @Override
  public Map<String, String> getNormalizedNamespaces()
  {
    return VariableUtil.getNormalizedNamespaces(getVariableDefinitionsList(), null);
  }

  @Override
  public BaseVariableDefinitions copy()
  {
    BaseVariableDefinitions clone = new BaseVariableDefinitions(variableDefinitions.size());
    for (String variableName : getVariableNames())
    {
      VariableDefinition var = getVariableDefinition(variableName);
      // Part variables are left out because clone.put regenerates them from each copied message
      // variable's message parts.
      if (!(var.getVariableType() instanceof MessagePartType))
      {
        clone.put(var.copy());
      }
    }
    return clone;
  }

  @Override
  public List<VariableValue> getVariableValues(IBISPropertyHandler values, boolean includeVarsWithNoValue, boolean includeUndefinedValues)
  {
    return VariableUtil.getVariableValues(this, values, includeVarsWithNoValue, includeUndefinedValues);
  }

  @Override
  public Map<String, VariableValue> getVariableValuesMap(IBISPropertyHandler values, boolean includeVarsWithNoValue, boolean includeUndefinedValues)
  {
    return VariableUtil.getVariableValuesMap(this, values, includeVarsWithNoValue, includeUndefinedValues);
  }

  @Override
  public Iterator<VariableDefinition> iterator()
  {
    // The iterator walks the live map in HashMap order. Calling put, rename or remove during
    // iteration makes it throw ConcurrentModificationException.
    return variableDefinitions.values().iterator();
  }

  @Override
  public String toString()
  {
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("[VariableDefinitions: ");
    // Each definition is followed by "; ", so a non-empty result ends in "; ]". The order follows
    // the HashMap.
    for (VariableDefinition varDef : variableDefinitions.values())
    {
      strBuilder.append(varDef.toString() + "; ");
    }
    strBuilder.append("]");
    return strBuilder.toString();
  }
}
