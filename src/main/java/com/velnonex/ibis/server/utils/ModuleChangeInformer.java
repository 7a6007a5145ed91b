package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnClusterExecutor;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds different {@link ModuleChangeListener}s and notifies them whenever a module is created, modified or deleted.
 * 
 * ModuleChangeListeners may be connected with a specific module name or with ALL modules (no name is given)
 */
public class ModuleChangeInformer {
   
   /**
    * the tracer used by this class
    */
   static final IBISTracer Tracer = IBISTracer.getTracer(ModuleChangeInformer.class);
      
   /**
    * holds all global listeners. These listener are called when any module is changed
    */
   private final Set<ModuleChangeListener> globalListeners = 
      Collections.synchronizedSet(new LinkedHashSet<ModuleChangeListener>());

   /**
    * holds module specific listeners. These listeners are called only when a named module has changed.
    * the lower-case module name is used as key for the map
    */
   private final Map<String, Set<ModuleChangeListener>> specificListenersByNameMap =
      Collections.synchronizedMap(new HashMap<String, Set<ModuleChangeListener>>());

   /**
    * adds a ModuleChangeListener for ALL modules. This listener is called when any module has changed
    * (created, modified or deleted)
    * @param moduleChangeListener
    */
   public void addModuleChangeListener(final ModuleChangeListener moduleChangeListener) {
      // Set semantics: adding an equal listener again has no effect; notification follows
      // insertion order.
      globalListeners.add(moduleChangeListener);
   }

   /**
    * removes a global ModuleChangeListener
    * @param moduleChangeListener
    */
   public void removeModuleChangeListener(final ModuleChangeListener moduleChangeListener) {
      globalListeners.remove(moduleChangeListener);
   }
   
   /**
    * adds a ModuleChangeListener for one module specified by it's name. This listener is called when this certain
    * module is created, modified or deleted
    * @param moduleName
    * @param moduleChangeListener
    */
   public void addModuleChangeListenerByName(final String moduleName, final ModuleChangeListener moduleChangeListener) {
      // Names are lower-cased on add, remove and fire, so matching ignores case; a null name
      // throws NullPointerException.
      addSpecificListener(specificListenersByNameMap, moduleName.toLowerCase(), moduleChangeListener);
   }
   
   /**
    * removes a specific ModuleChangeListener from the registry
    * @param moduleName
    * @param moduleChangeListener
    */
   public void removeModuleChangeListenerByName(final String moduleName, final ModuleChangeListener moduleChangeListener) {
      removeSpecificListener(specificListenersByNameMap, moduleName.toLowerCase(), moduleChangeListener);
   }
   
   /**
    * normalized adding ModuleChangeListener for specific (by name) modules
    * @param map
    * @param id the name of the module
    * @param moduleChangeListener
    */
   private void addSpecificListener(final Map<String, Set<ModuleChangeListener>> map,
                                    final String id,
                                    final ModuleChangeListener moduleChangeListener) {
      // The new set is put into the map only after the listener is in it.
      boolean isListCreated = false;
      Set<ModuleChangeListener> listWithThisId = map.get(id);
      if (listWithThisId == null) {
         isListCreated = true;
         listWithThisId = Collections.synchronizedSet(new LinkedHashSet<ModuleChangeListener>());
      }
      listWithThisId.add(moduleChangeListener);
      if (isListCreated) {
         map.put(id, listWithThisId);
      }
   }

   /**
    * normalized removing ModuleChangeListener from specific (by name) modules
    * @param map
    * @param id
    * @param moduleChangeListener
    */
   private void removeSpecificListener(final Map<String, Set<ModuleChangeListener>> map,
                                       final String id,
                                       final ModuleChangeListener moduleChangeListener) {
      // Unknown names or listeners are a no-op; the key stays in the map even when its set becomes
      // empty.
      final Set<ModuleChangeListener> listWithThisId = map.get(id);
      if (listWithThisId != null) {
         listWithThisId.remove(moduleChangeListener);
      }
   }
   
   /**
    * Calls notifyModuleChange() for each registered global listener and for each listener registered for the certain
    * module name
    * @param moduleName the name of the module which has been changed
    * @param type the type of change (CREATE, MODIFY, DELETE)
    */
   public void fireModuleChanged(final String moduleName, int type) {
      // Global listeners run before name-specific ones; a listener registered both ways is
      // notified twice.
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("fireModuleChanged(moduleName=" + moduleName + ", type=" + type + ")");
      }
      // global listeners
      for (ModuleChangeListener listener : globalListeners.toArray(new ModuleChangeListener[0])) {
         invokeModuleChangeListener(listener, moduleName, type);
      }
      // certain module listeners
      Set<ModuleChangeListener> listWithThisId = specificListenersByNameMap.get(moduleName.toLowerCase());
      if (listWithThisId != null) {
         for (ModuleChangeListener listener : listWithThisId.toArray(new ModuleChangeListener[0])) {
            invokeModuleChangeListener(listener, moduleName, type);
         }
      }
   }
   
   private void invokeModuleChangeListener(final ModuleChangeListener listener, final String moduleName, final int type) {
      // Local listeners run on the calling thread, and an exception from one ends this
      // fireModuleChanged call before the remaining listeners.
      if (listener.isExecuteOnAllNodes()) {
         invokeModuleChangeListenerOnAllNodes(listener, moduleName, type);
      } else {
         listener.notifyModuleChange(moduleName, type);
      }
   }
   
   /**
    * Invoke on all cluster nodes
    * @param listener
    * @param moduleName
    * @param type
    */
   private void invokeModuleChangeListenerOnAllNodes(final ModuleChangeListener listener, final String moduleName, final int type) {
      Tracer.debug("invokeModuleChangeListenerOnAllNodes:");
      CacheCallable<Void> callable = new ModuleChangedEventCallable(listener, moduleName, type);
      OnClusterExecutor<Void> onClusterExecutor =
            new OnClusterExecutor<Void>(callable, ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade())
                  .getCacheManager());
      // These strings form the failure message, which is why listener.toString() should describe
      // the listener.
      onClusterExecutor.executeEverywhereIgnoreErrors("Failed: invokeModuleChangeListenerOnAllNodes(listener=", listener.toString(),
                                                                 "', moduleName='", moduleName, "', type=", String.valueOf(type),
                                                                 "): ");
      Tracer.debug("invokeModuleChangeListenerOnAllNodes:end");
   }
   
   /**
    * The listener is a field and is invoked inside call, so it travels with the callable; this is
    * why ModuleChangeListener extends Serializable.
    */
   private static class ModuleChangedEventCallable implements CacheCallable<Void> {
      private final ModuleChangeListener listener;
      private final String moduleName; 
      private final int type;
      public ModuleChangedEventCallable(final ModuleChangeListener listener, final String moduleName, final int type) {
         this.listener = listener;
         this.moduleName = moduleName; 
         this.type = type;
      }
      @Override
      public Void call(final CacheManager cm) throws Exception {
         listener.notifyModuleChange(moduleName, type);
         return null;
      }
   }

}
