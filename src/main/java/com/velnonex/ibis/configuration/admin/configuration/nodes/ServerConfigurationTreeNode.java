package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 
 * Represents a category for some serverconfiguration entries.   
 * 
 */
public abstract class ServerConfigurationTreeNode extends DefaultMutableTreeNode{

   /**
    * Attached to the properties built by getProperties. If it is unset at that moment, they get no
    * listener.
    */
   private PropertyChangeListener fPropertyChangeListener;
   /**
    * Receives the "Save" event from saveProperties. While unset, saving does nothing.
    */
   private PropertyChangeSupport fChangeSupport;

   /**
    * Always check {@link #getViewRepresentation()} first, depending on this call you can cast
    * the resulting {@link ServerConfigurationTreeNode} to {@link ServerConfigurationCategoryTreeNode}
    * or {@link ServerConfigurationTreeNode}.
    * 
    * Note, {@link #getProperties()} returns all properties included in {@link ServerConfigurationTreeNode}
    * also in {@link ServerConfigurationCategoryTreeNode}!! 
    * 
    * @param categoryName
    */
   public ServerConfigurationTreeNode(String categoryName){
      // Nodes are leaves by default; ServerConfigurationCategoryTreeNode re-enables children.
      super(categoryName);
      this.setAllowsChildren(false);
   }

   /**
    * List of properties for this category
    * @return List of properties for this category
    */
   public abstract List<IBISProperty> getProperties();

   /**
    * Special method used for getting an IBISProperty from a given {@link MapProperty} (adding a copy of the
    * default property if it is missing) and adding it to a given proplist, like created in {@link #getProperties()}.
    * Use this method for {@link MapProperty} entries and {@link #addProperty(List, IBISProperty)} if it is not
    * a {@link MapProperty}.
    * 
    * @param mapProperty
    *           - {@link MapProperty} containing the IBISProperty.
    * @param props
    *           - the complete list of properties where the given {@link IBISProperty} parameter should be
    *           added to.
    * @param defaultProperty
    *           - default property used as key
    * @return The actual/current value of the given {@link IBISProperty}.
    */
   public IBISProperty applyMapSetting(MapProperty mapProperty, List<IBISProperty> props, IBISProperty defaultProperty) {
      // The listener is removed before it is added again, so calling this repeatedly on one map,
      // as the LDAP node does for each key, keeps a single registration.
      mapProperty.renewInternalListeners();
      mapProperty.removePropertyChangeListener(getPropertyChangeListener());
      if(mapProperty.get(defaultProperty.getName()) == null){
         // A missing key is filled with a copy, so the shared default object itself is not put
         // into the map.
         mapProperty.setProperty(defaultProperty.copy());
      }
      mapProperty.addPropertyChangeListener(getPropertyChangeListener());
      IBISProperty p = mapProperty.get(defaultProperty);
      // The entry gets no listener of its own; only the map carries one.
      addProperty(props, p, false);
      return p;
   }

   /**
    * Default-implementation for {@link #getProperties()}, uses a given {@link List} of properties and
    * adds an existing property.
    * 
    * @param propertyList
    *           - the complete list of properties where the given {@link IBISProperty} parameter should be
    *           added to.
    * @param propertyToAdd
    *           - {@link IBISProperty} which should be added to a proplist.
    */
   public void addProperty(List<IBISProperty> propertyList, IBISProperty propertyToAdd){
      addProperty(propertyList, propertyToAdd, true);
   }

   /**
    * Default-implementation for {@link #getProperties()}, uses a given {@link List} of properties and
    * adds an existing property.
    * 
    * @param propertyList
    *           - the complete list of properties where the given {@link IBISProperty} parameter should be
    *           added to.
    * @param propertyToAdd
    *           - {@link IBISProperty} which should be added to a proplist.
    * @param addPropertyChangeListener
    *           - If true, the current property change listener {@link #getPropertyChangeListener()} will
    *           be added.
    */
   private void addProperty(List<IBISProperty> propertyList, IBISProperty propertyToAdd, boolean addPropertyChangeListener) {
      // A null list or a null property is silently ignored.
      if(propertyList != null && propertyToAdd != null){
         if(addPropertyChangeListener){
            addPropertyChangeListener(propertyToAdd);
         }
         propertyList.add(propertyToAdd);
      }
   }

   /**
    * Add a property-change-listener {@link #getPropertyChangeListener()} to the given property if
    * available (listener & property != null).
    * 
    * @param propertyToAdd
    *           - the given property the listener should be added if possible.
    */
   protected void addPropertyChangeListener(IBISProperty propertyToAdd){
      // Without a listener set via setPropertyChangeListener, properties are added unobserved.
      if(propertyToAdd != null && getPropertyChangeListener() != null){
         propertyToAdd.addPropertyChangeListener(getPropertyChangeListener());
      }
   }

   /**
    * Set the {@link PropertyChangeListener} for this TN
    * 
    * @param listener
    */
   public void setPropertyChangeListener(PropertyChangeListener listener){
      this.fPropertyChangeListener = listener;
   }

   /**
    * Get the {@link PropertyChangeListener} for this TN
    * 
    * @return current listener
    */
   private PropertyChangeListener getPropertyChangeListener() {
      return this.fPropertyChangeListener;
   }

   /**
    * Fire property change listener on PropertyChangeSupport if constructed with
    * {@link #setPropertyChangeSupport(PropertyChangeSupport)}
    */
   public void saveProperties(){
      if(getChangeSupport() != null){         
         // The new value is null, so PropertyChangeSupport always fires this event; old and new
         // are never equal.
         this.getChangeSupport().firePropertyChange("Save", Boolean.TRUE, null);
      }
   }

   /**
    * Set the current property-change-support for this tn
    * 
    * @param support
    */
   public void setPropertyChangeSupport(PropertyChangeSupport support){
      this.fChangeSupport = support;
   }

   /**
    * Get the current property-change-support for this tn
    * 
    * @return the current property-change-support
    */
   private PropertyChangeSupport getChangeSupport() {
      return this.fChangeSupport;
   }

   /**
    * Most of the {@link ServerConfigurationTreeNode}-implementations handle each {@link IBISProperty}
    * retrieved by {@link #getProperties()} as separate property in the same tree-node, some in
    * {@link ServerConfigurationCategoryTreeNode}-implementations list supports an additional folder-container
    * for handling sub-level-properties, see {@link ServerConfigurationCategoryTreeNode} for implementing
    * this method.
    * 
    * @return 0 for a flat representation or 1 for a folder representation
    */
   public int getViewRepresentation(){
      // 0 means flat: each property is shown directly under this node.
      return 0;
   }
}
