/*
 * Gathers the properties of its child tree nodes into one list, stamping each with the child's
 * label as category unless the child is itself a folder node. getViewRepresentation returns 1 so
 * callers treat this node as a folder.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Represents a category for some serverconfiguration entries.   
 * 
 * @see ServerConfigurationTreeNode
 * 
 */
public class ServerConfigurationCategoryTreeNode extends ServerConfigurationTreeNode {
   
   

   public ServerConfigurationCategoryTreeNode(String categoryName) {
      super(categoryName);
      // Turns children back on after the base constructor switched them off; without this, child
      // nodes could not be added.
      this.setAllowsChildren(true);
   }
   
   @Override
   public List<IBISProperty> getProperties() {
      List<IBISProperty> props = new ArrayList<IBISProperty>();
      ServerConfigurationTreeNode currentNode;
      List<IBISProperty> currentNodeProperties;
      for(int i = 0; i < getChildCount(); i++){
         // Every child must be a ServerConfigurationTreeNode, or the cast throws a
         // ClassCastException.
         currentNode = (ServerConfigurationTreeNode)getChildAt(i);
         currentNodeProperties = currentNode.getProperties();
         for(IBISProperty currentProperty: currentNodeProperties){
            // Null entries from a child are dropped rather than passed on.
            if(currentProperty != null)
            {             
               // folder nodes (view representation 1) keep their own categories
               if(1 != currentNode.getViewRepresentation())
                  currentProperty.setCategory(currentNode.getUserObject().toString());
               
               props.add(currentProperty);
            }
         }
         
      }
      // Example: two flat children labelled A and B with two properties each give four entries,
      // with categories A, A, B, B in child order.
      return props;
   }
   
   @Override
   public int getViewRepresentation() {
      return 1;
   }
}
