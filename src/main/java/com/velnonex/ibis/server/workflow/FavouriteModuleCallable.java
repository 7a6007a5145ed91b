/*
 * Sets or clears the favourite flag of one existing module as a cluster-locked task. call()
 * fetches the workflow engine from the component registry and then runs favouriteModule(). That
 * method validates the module name, reads the flag from the XML payload through getIsFavourite(),
 * updates the module's data and hands it to ModuleUpdater for storage on behalf of the parent
 * user. The constructor values can be replaced through setters until call() runs, while
 * workflowEngine is only assigned inside call().
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class FavouriteModuleCallable extends AbstractClusterLockCallable<Void> {
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(FavouriteModuleCallable.class);
  
  private String parentUserName;
  
  private String objectName;
  
  private ModelChangeContext context;
  
  private String dataXMLString;
  
  private IBISWorkflowEngine workflowEngine;

  public FavouriteModuleCallable(String parentUserName, String objectName, ModelChangeContext context, String dataXMLString) {
    super();
    this.parentUserName = parentUserName;
    this.objectName = objectName;
    this.context = context;
    this.dataXMLString = dataXMLString;
  }
  

  public String getParentUserName() {
    return parentUserName;
  }
  
  public void setParentUserName(String parentUserName) {
    this.parentUserName = parentUserName;
  }
  
  public String getObjectName() {
    return objectName;
  }

  public void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  public ModelChangeContext getContext() {
    return context;
  }

  public void setContext(ModelChangeContext context) {
    this.context = context;
  }

  public String getDataXMLString() {
    return dataXMLString;
  }

  public void setDataXMLString(String dataXMLString) {
    this.dataXMLString = dataXMLString;
  }

  @Override
  protected Void call() throws Exception {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("FavouriteModuleCallable.call:begin");
    }
    // Resolved here rather than in the constructor, so favouriteModule() relies on call() having
    // run first to find a workflow engine.
    workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
    favouriteModule();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("FavouriteModuleCallable.call:end");
    }
    return null;
  }

  private void favouriteModule() throws VelnonexException {
    if (StringUtil.isNotSet(objectName)) {
      throw new VelnonexException("ModuleNameNotSet");
    } else {
      // The instance is discarded, so only the effect of the ModuleName constructor on this name
      // matters; an exception from it stops the method before the module lookup.
      new ModuleName(objectName);
      
      // check that the module exists
      if (workflowEngine.getModuleData(objectName) == null) {
         throw new VelnonexException("ModuleNameDoesNotExist", objectName);
      }
      
      GlobalModuleData moduleData = workflowEngine.getModuleData(objectName);

      // favourite variable
      boolean isFavourite = getIsFavourite();

      moduleData.setFavourite(isFavourite);
      
      moduleData.setCheckoutUser("");
      
      Hashtable<String, GlobalModuleData> moduleTable = new Hashtable<String, GlobalModuleData>();
      // ModuleUpdater receives a single-entry table keyed by the lower-cased module name, for
      // example a module named "Billing" is stored under "billing".
      moduleTable.put(moduleData.getModuleName().toLowerCase(), moduleData);
      
      // The owner recorded on the module, not the calling user, decides which user entity is
      // passed to the update.
      IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(moduleData.getUser());
      // store it
      ModuleUpdater moduleUpdater = new ModuleUpdater();
      moduleUpdater.updateModulesNoDelete(parentUserName, userEntity, moduleTable, true, true, false, context, true, "");
    }
  }

  private boolean getIsFavourite() throws VelnonexException {
    // reads the dataXMLString to determine the value of isFavourite
    Reader xmlReader = new StringReader(dataXMLString);
    // The whole payload is parsed, and the flag is taken from the first child element of the root,
    // which is expected to carry an isFavourite attribute.
    Element sourceXmlRootElement = XmlUtil.getDocument(xmlReader).getRootElement();
    
    if (sourceXmlRootElement != null) {
    
      Element moduleElement = sourceXmlRootElement.elements().get(0);

      Attribute isFavouriteStr = moduleElement.attribute("isFavourite");
      
      // Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" gives true while
      // "yes" or "1" gives false.
      return Boolean.valueOf(isFavouriteStr.getText()).booleanValue();
      
    }
    
    // Reached only when the parsed document has no root element, and then the module is stored as
    // not favourite.
    return false;
  }
  
 
}
