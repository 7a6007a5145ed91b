/*
 * Builds a Swing rule tree for a rule module from the compressed rule XML in its module
 * properties. The tree is fully expanded, shows name, required, loop and type, and is sized for
 * painting without a window. It returns null when the module has no rule data.
 */
package com.velnonex.ibis.plugins.reportdatacollector.imagerender;

import com.velnonex.ibis.configuration.ruleeditor.RuleEditorPanel;
import com.velnonex.ibis.configuration.ruleeditor.RuleTree;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;

import org.dom4j.Document;

/**
 * Image renderer for rule modules.
 * These renderers renders the module rules
 */
public class RuleTreeImageRenderer implements ModuleImageRenderer
{
   static final IBISTracer Tracer = IBISTracer.getTracer(RuleTreeImageRenderer.class);

   /**
    * 
    * @param moduleProperties
    * @param workflowData
    * @param moduleData
    * @return the rule tree, or null if the module has no rule data
    */
   @Override
   public JComponent render(IBISPropertyHandler moduleProperties, WorkflowData workflowData, WorkflowModuleData moduleData) throws Exception
   {
      Tracer.log("enter generateRuleTreePicture");
            
      // With an empty default, a missing property and an empty value are both treated as no rule
      // data.
      String ruleData = moduleProperties.getProperty("data.ruleFile", "");
      if(ruleData.equals(""))
      {
         Tracer.log("no data.ruleFile found, skip ruletree generation:"+ moduleData.getModuleName());
         return null;
      }
      Document doc = null;
      // If decompression fails the failure is only logged and doc stays null, and the tree is
      // still built from that null document.
      try
      {
         doc = XmlUtil.decompressXML(ruleData);
         
      } catch (Throwable t)
      {
         //can't decompress
         Tracer.log("Can not decompresse rule data");
      }
      
      RuleTree ruleTree = new RuleTree("rt", doc, RuleEditorPanel.TARGET_TREE_COLOR, Color.white, RuleEditorPanel.TARGET_SECOND_BACKGROUND);      
      // The tree is never added to a container, so addNotify makes it displayable before the
      // expansion and row layout calls below.
      ruleTree.addNotify();
      ruleTree.setViewType(1);
      ruleTree.getRendererProperties().setProperty("name", "true");
      ruleTree.getRendererProperties().setProperty("required", "true");
      ruleTree.getRendererProperties().setProperty("loop", "true");      
      ruleTree.getRendererProperties().setProperty("type", "true");
      ruleTree.expandAll();

      // Each visible row after expandAll is given 16 pixels, so 25 rows give a height of 400 and a
      // tree size of 800x400.
      final int ruleTreeHeight = ruleTree.getRowCount() * 16;
      Tracer.log("ruleTreeRowCount:" + ruleTree.getRowCount());

      Tracer.log("ruleTreeHeight" + ruleTreeHeight);
      ruleTree.setSize(new Dimension(800, ruleTreeHeight));

      return ruleTree;
   }

}
