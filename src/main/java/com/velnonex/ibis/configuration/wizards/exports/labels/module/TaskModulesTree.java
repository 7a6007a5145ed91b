/*
 * A module tree restricted to Task Generator modules, with a checkbox on each node. The
 * constructor wires up single selection, a checkbox mouse listener and the matching renderer, then
 * opens the server modules for the current user, group and super group. Two selectors narrow what
 * is shown: modules by type and plugin, and plugins by exact name.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeMouseListener;
import com.velnonex.ibis.utils.StringUtil;

/**
 * {@link TaskModulesTree} for selecting Task Generator modules.
 */
public class TaskModulesTree extends BaseModuleTree
{
  public TaskModulesTree()
  {
    // Row selection is single, while ticking is handled separately by the checkbox listener.
    setSingleSelection();
    addMouseListener(new CheckBoxTreeMouseListener(this));
    setCellRenderer(new TaskModulesTreeNodeRenderer());

    openServerModules(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
  }

  @Override
  protected ModuleDataSelector getModuleDataSelector()
  {
    return new ModuleDataSelector() {
      @Override
      public boolean accepts(ModuleData moduleData)
      {
        // Accepts only modules whose type is unset or "technical" in any case and that use the
        // "Task Generator" plugin. A null module is rejected.
        if (moduleData != null) {
          String moduleType = moduleData.getType();
          return ((StringUtil.isNotSet(moduleType) || "technical".equalsIgnoreCase(moduleType))
              && moduleData.isPlugin("Task Generator"));
        } else {
          return false;
        }
      }
    };
  }

  @Override
  protected PluginSelector getPluginSelector()
  {
    return new PluginSelector() {
      @Override
      public boolean select(String pluginName)
      {
        // The match is exact and case-sensitive.
        return "Task Generator".equals(pluginName);
      }
    };
  }

  @Override
  public String getComponentName()
  {
    return "TaskModules";
  }
}
