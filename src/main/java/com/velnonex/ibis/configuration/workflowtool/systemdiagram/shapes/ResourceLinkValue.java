package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataContainer;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class contains the information of a ResourceLink.
 * A pool can be linked to resources.
 *
 */
public class ResourceLinkValue extends DrawElementValue
{
   
   private String resourceType = null;
   
   /**
    * Null until the first setLinkedResources. existLinkedResources treats null and empty alike.
    */
   private ArrayList<String> resourcesLinked = null;
   
   private LinkDataContainer linkedPools = null;
   
   private Map<String, List<ProcessingRule>> processingRuleList;

   /**
    * Default Constructor of the DrawElementValue of the RessourceLink.
    */
   public ResourceLinkValue()
   {
      // No other code in this class assigns linkedPools, so getPoolLinksContainer never returns
      // null.
      linkedPools = new LinkDataContainer();
   }
   
   /**
    * @return The LinkedPools of this DrawElementValue
    */
   public LinkDataContainer getPoolLinksContainer(){
      return linkedPools;
   }

   /**
    * @return The ressource type of the resource 
   * the pool is linked to.
    */
   public String getResourceType()
   {
      return resourceType;
   }


   /**
    * @param resourceType the ressource type of the resource 
   * the pool is linked to.
    */
   public void setResourceType( String resourceType )
   {
      this.resourceType = resourceType;
   }
   
   /**
    * Checks, if this pool is linked to a resource.
    * @return True, if it is linked to resources.
    */
   public boolean existLinkedResources(){
      return resourcesLinked != null && !resourcesLinked.isEmpty();
   }
   
   /**
    * Sets the list of resource keys this pool is linked to.
    * @param linkedResources resource keys this pool is linked to
    */
   public void setLinkedResources(ArrayList<String> linkedResources){
      // The entries are copied into a list owned by this value, and that list is reused on later
      // calls. A null argument makes addAll throw NullPointerException after the old entries have
      // already been cleared.
      if(this.resourcesLinked == null){
         resourcesLinked = new ArrayList<String>();
      } else if(resourcesLinked == linkedResources){
         return;
      } else {
         resourcesLinked.clear();
      }
      resourcesLinked.addAll( linkedResources );
   }
   
   /**
    * @return the list of resource keys this pool is
    * linked to
    */
   public ArrayList<String> getResourcesLinked(){
      // A non-empty result is the internal list itself, so callers' changes affect this value. An
      // empty result is a fresh list, so changes to it are lost.
      return  (existLinkedResources() ? resourcesLinked : new ArrayList<String>());
   }

   /**
    * Sets a MapProperties that contains the specific
    * parameters of this resource link.
    * @param resourceProperties the specific parameters of this 
    * resource link.
    */
   public void setProperties( MapProperty resourceProperties )
   {
      // Stored in the properties field inherited from DrawElementValue.
      this.properties = resourceProperties;
   }


   /**
    * @return the processingRuleList
    */
   public Map<String, List<ProcessingRule>> getProcessingRuleList()
   {
      // Null until set. The map is kept as given, not copied.
      return processingRuleList;
   }


   /**
    * @param processingRuleList the processingRuleList to set
    */
   public void setProcessingRuleList(
         Map<String, List<ProcessingRule>> processingRuleList )
   {
      this.processingRuleList = processingRuleList;
   }
   
}
