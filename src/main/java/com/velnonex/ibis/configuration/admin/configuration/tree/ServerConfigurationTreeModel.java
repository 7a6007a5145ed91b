/*
 * Holds the server configuration nodes under a "Root" category node and routes their property
 * changes to outside listeners. When a category is added, each of its direct children receives the
 * model's single shared PropertyChangeSupport and a single listener. That listener re-fires every
 * child event through the shared support, so listeners registered with addPropertyChangeListener
 * hear changes from all wired nodes. The nested action properties each run a SwingWorker that
 * sends one action string to the server through the client's getObject, some after a yes/no
 * question, and show a success message only when the call returns.
 */
package com.velnonex.ibis.configuration.admin.configuration.tree;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerConfigurationCategoryTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerConfigurationTreeNode;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.IBISPropertyChangeSupport;
import com.velnonex.ibis.utils.property.type.ClearActionProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import javax.swing.JOptionPane;

public class ServerConfigurationTreeModel extends AbstractBaseTreeModel<ServerConfigurationTreeNode> {
   
   /**
    * Computed in int arithmetic as 86,400,000, which fits in an int, then widened to long.
    */
   private static final long DAYINMILLISECONDS = 1000 * 60 * 60 * 24;
   
   
  /**
   * Tells the base model which node type it stores.
   */
  protected Class<ServerConfigurationTreeNode> getNodeClass() {
      return ServerConfigurationTreeNode.class;
  }

  public ServerConfigurationTreeModel() {
      super(new ServerConfigurationCategoryTreeNode("Root"), true);
   } 

   private static final IBISTracer Tracer = IBISTracer.getTracer(ServerConfigurationTreeModel.class);

   
   //*************************************************************************
   //common fields
   //*************************************************************************
   
   private PropertyChangeSupport myChangeSupport;
   private PropertyChangeListener myChangeListener;

   
   //*************************************************************************
   //common methods
   //*************************************************************************

   
  public PropertyChangeSupport getPropertyChangeSupport() {
      // Created lazily on first use and then reused, so every wired node and every outside
      // listener share this one instance.
      if (this.myChangeSupport == null) {
          this.myChangeSupport = new IBISPropertyChangeSupport(this);
      }
      return this.myChangeSupport;
  }

   private PropertyChangeListener getPropertyChangeListener() {
      // One listener instance is shared by all wired nodes.
      if (myChangeListener == null) {
         myChangeListener = new MyPropertyChangeListener();
      }
      return myChangeListener;
   }

   /**
    * Non-static inner class so it can reach the model's shared support. The event source must be
    * an IBISProperty, or the cast throws ClassCastException.
    */
   class MyPropertyChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent evt) {
    	  // The re-fired event uses the source property's name as its name, a marker as old value
    	  // and the property object as new value. For example, an event named "PortalServerType"
    	  // from a property named P is re-fired as (P, "PortalServerType", property), so receivers
    	  // tell the type changes apart by the old value.
    	  if(PROCESS_USER_TYPE.equals(evt.getPropertyName())){
    		  Tracer.debug("Handle ProcessUser Server type change");
    		//handle change in process user server type
    		  getPropertyChangeSupport().firePropertyChange(((IBISProperty) evt.getSource()).getName(), PROCESS_USER_TYPE,
    	              evt.getSource());
    	  }else if(PORTAL_SERVER_TYPE.equals(evt.getPropertyName())){
    		  Tracer.debug("Handle Portal Server type change");
    		//handle change in portal server type
    		  getPropertyChangeSupport().firePropertyChange(((IBISProperty) evt.getSource()).getName(), PORTAL_SERVER_TYPE,
  	              evt.getSource());
    	  }
    	  else{
    		  // Old value null means no type change; with a null old value the support does not
    		  // suppress the event as unchanged.
    		  getPropertyChangeSupport().firePropertyChange(((IBISProperty) evt.getSource()).getName(), null,
  	              evt.getSource());
    	  }        
      }
   }

   
   /**
    * Null is ignored. Listeners are wired before the category is appended, and only into the
    * children it has right now.
    */
   public void addServerConfigurationTreeNode(ServerConfigurationCategoryTreeNode childNode) {
      if (childNode == null) {
         return;
      }

      // The category node itself gets no support or listener; only its direct children do.
      addPropertyChangeListener(childNode);
      
      this.appendNode(getRootNode(), childNode);
   }

   
   /**
    * Appends the child, then passes the parent to the one-argument overload. That call wires all
    * of the parent's current children, the new one included, and appends the parent under the
    * root.
    */
   public void addServerConfigurationTreeNode(ServerConfigurationCategoryTreeNode parentTreeNode, 
                                              ServerConfigurationTreeNode childNode) {
      if (parentTreeNode == null || childNode == null) {
         return;
      }

      this.appendNode(parentTreeNode, childNode);
      addServerConfigurationTreeNode(parentTreeNode);
   }

   
   private void addPropertyChangeListener(ServerConfigurationCategoryTreeNode treeNode) {
      if (treeNode == null) {
         return;
      }

      // Walks a single level only; grandchildren of the category are not wired.
      for (int i = 0; i < treeNode.getChildCount(); i++) {
         // Assumes every child of a category is a ServerConfigurationTreeNode; any other child
         // type throws ClassCastException.
         ServerConfigurationTreeNode childNode = (ServerConfigurationTreeNode) treeNode.getChildAt(i);
         addPropertyChangeListener(childNode);
      }
   }

   private void addPropertyChangeListener(ServerConfigurationTreeNode treeNode) {
      if (treeNode == null) {
         return;
      }

      treeNode.setPropertyChangeSupport(getPropertyChangeSupport());
      treeNode.setPropertyChangeListener(getPropertyChangeListener());
   }

   /**
    * Outside listeners receive the re-fired events described in MyPropertyChangeListener.
    */
   public void addPropertyChangeListener(PropertyChangeListener listener) {
      getPropertyChangeSupport().addPropertyChangeListener(listener);
   }

   
   /**
    * A null node yields an empty array. Otherwise node.getProperties() must return a non-null
    * list, and its elements are copied into a new array.
    */
   public IBISProperty[] getProperties(ServerConfigurationTreeNode node) {
      if (node == null) {
         return new IBISProperty[0];
      }

      List<IBISProperty> props = node.getProperties();
      return props.toArray(new IBISProperty[props.size()]);
   }

   //*************************************************************************
   //common properties
   //*************************************************************************
   
  
   private static final String PROCESS_USER_TYPE = "ProcessUserType";
   /**
    * Used both as incoming event names and as marker old values on re-fired events.
    */
   private static final String PORTAL_SERVER_TYPE = "PortalServerType";
   
   /**
    * Action to clear the schema pool
    */
   public static class ClearSchemaPoolActionProperty extends ClearActionProperty {
      public ClearSchemaPoolActionProperty() {
         super("ClearSchemaPool", "ServerConfigurationSchemaPoolClear", "ServerConfigurationSchemaPoolClearDesc");
      }
      //Overriding the actionPerformed method of ClearActionProperty
      public void actionPerformed() {
         // No confirmation is asked here, unlike the SAP, stale-data, CRL and certificate actions.
         // The server call is made inside construct.
         new SwingWorker(true) {
            public Object construct() {
               I_IBISClientInterface client = IBISClient.getInstance();
               // Without a client nothing is sent and no message appears.
               if (client != null) {
                  try {
                     String response;
                     //Calling Server with action "ClearSchemaPoolAction"
                     response = client.getObject(CurrentUser.getName(), "", "ClearSchemaPoolAction");
                     IBISMessage.getInstance().showSuccess(BasePanel.getLangString("ClearSchemaPoolSuccess"));
                     return response;
                  } catch (VelnonexException e) {
                     // Failures are only traced at debug level; the user sees no error message.
                     Tracer.debug("ClearSchemaPoolActionProperty error: ", e);
                     return null;
                  }
               }
               return null;
            }
         }.start();
      }
   }

   /**
    * Action to clear the DBMetaData caches
    */
   public static class ClearDBMetaDataCachesActionProperty extends ClearActionProperty {
      public ClearDBMetaDataCachesActionProperty() {
         super("ClearDBMetaDataCaches", "ServerConfigurationDBMetaDataCachesClear",
               "ServerConfigurationDBMetaDataCachesClearDesc");
      }

      public void actionPerformed() {
         new SwingWorker(true) {
            public Object construct() {
               I_IBISClientInterface client = IBISClient.getInstance();
               if (client != null) {
                  try {
                     String response;
                     //Calling Server with action "DBMetaCaches"
                     response = client.getObject(CurrentUser.getName(), "", "DBMetaCaches");
                     IBISMessage.getInstance().showSuccess(BasePanel.getLangString("ClearDBMetadataCacheSuccess"));
                     return response;
                  } catch (VelnonexException e) {
                     Tracer.debug("ClearDBMetaDataCachesActionProperty error: ", e);
                     return null;
                  }
               }
               return null;
            }
         }.start();
      }
   }

   /**
    * Action to clear the SAP MetaData caches
    */
   public static class ClearSAPMetaDataCachesActionProperty extends ClearActionProperty {
      public ClearSAPMetaDataCachesActionProperty() {
         super("ClearSAPMetaDataCaches", "ServerConfigurationSAPMetaDataCachesClear",
               "ServerConfigurationSAPMetaDataCachesClearDesc");
      }
      
      public void actionPerformed() {
         // Any answer other than YES leaves the caches untouched.
         if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("ClearSAPCacheQuestion"),
                          BasePanel.getLangString("ClearSAPCacheDialogTitle")) == JOptionPane.YES_OPTION) {
            new SwingWorker(true) {
               public Object construct() {
                  I_IBISClientInterface client = IBISClient.getInstance();
                  if (client != null) {
                     try {
                        String response;
                        //Calling Server with action "clearAllSapCaches"
                        response = client.getObject(CurrentUser.getName(), "", "clearAllSapCaches");
                        IBISMessage.getInstance().showSuccess(BasePanel.getLangString("ClearSAPMetadataCacheSuccess"));
                        return response;
                     } catch (VelnonexException e) {
                        // Unlike the schema pool and DB metadata actions, a failure here is traced
                        // at error level.
                        Tracer.error("ClearSAPMetaDataCachesActionProperty error: ", e);
                        return null;
                     }
                  }
                  return null;
               }
            }.start();
         }
      }
   }

   /**
    * Action to clear the StaleData
    */
   public static class ClearStaleDataActionProperty extends ClearActionProperty {
      public ClearStaleDataActionProperty() {
         super("ClearStaleData", "DeleteStaleData", "DeleteStaleDataDesc");
      }
      
      public void actionPerformed() {
         // Confirmation uses the single-argument question, without a dialog title.
         if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("ClearStaleDataQuestion")) == JOptionPane.YES_OPTION) {
            new SwingWorker(true) {
               public Object construct() {
                  I_IBISClientInterface client = IBISClient.getInstance();
                  if (client != null) {
                     try {
                        MapProperty staleData;
                        
                        // Falls back to the default stale-data property when none is configured.
                        if (ServerConfiguration.getProperty("DeleteStaleData") == null) {
                           staleData = ServerConfiguration.getStaleDataPropertyDefault();
                        } else {
                           staleData = (MapProperty) ServerConfiguration.getProperty("DeleteStaleData").copy();
                        }
                        // The first element of the property array is read as a day count, and
                        // Long.valueOf makes the multiplication run in long. For example, 30 days
                        // gives 2,592,000,000 ms, and the server receives
                        // "ClearStaleDataAction@@@" followed by the current epoch milliseconds
                        // minus that amount.
                        long milliSeconds;
                        String response;
                        long currentTime;
                        String actionValue;
                        
                        //convert the "days" from the GUI into milliseconds 
                        milliSeconds = Long.valueOf((Integer)staleData.getPropertyArray()[0].getValue()) * DAYINMILLISECONDS;
                        //get the current time in milliseconds
                        currentTime = System.currentTimeMillis();
                        //create a parameter for the ClearStaleDataAction consisting of action name plus timeinterval
                        actionValue = "ClearStaleDataAction@@@"+(currentTime - milliSeconds);
                        //Calling Server with action "ClearStaleDataAction@@@"+(currentTime - milliSeconds)
                        response = client.getObject(CurrentUser.getName(), "", actionValue);
                        // Shown only when getObject returns without throwing.
                        IBISMessage.getInstance().showSuccess(BasePanel.getLangString("ClearStaleDataSuccess"));
                        return response;
                     } catch (VelnonexException e) {
                        // Only VelnonexException is caught here. A missing or non-Integer day value
                        // throws out of construct instead.
                        Tracer.info("ClearStaleDataActionProperty: ", e);                       
                        // The three checks are independent ifs matched on message text, and each
                        // assumes the exception carries a message. If no phrase matches, the user
                        // sees nothing beyond the info-level trace.
                        if (e.getMessage().contains("There is no stale data in IBIS_RT_OTHER_DATA_PERSIST table")  ) {
                           IBISMessage.getInstance().showInformation(BasePanel.getLangString("NoStaleDataMessage"));
                        }
                        if (e.getMessage().contains("There is no data in IBIS_RT_OTHER_DATA_PERSIST table") ) {
                           IBISMessage.getInstance().showInformation(BasePanel.getLangString("NoDataInTable"));
                        }
                        // Only this case shows the exception itself as an error dialog; the two
                        // above show fixed informational texts.
                        if (e.getMessage().contains("StaleDataDeletionError")) {
                           IBISMessage.getInstance().showError(e);
                        }
                        return null;
                     }
                  }
                  return null;
               }
            }.start();
         }
      }
   }

   /**
    * Action to clear CRL caches
    */
   public static class ClearCrlCachesActionProperty extends ClearActionProperty {
	   
	   public ClearCrlCachesActionProperty() {
	         super("ClearCrlCache", "ClearCrlCacheTitle", "ClearCrlCacheDescription");
		}
	   /**
	    * Asks first with a titled yes/no question, then sends "ClearCrlCacheAction". Failures are
	    * traced at debug level with no user message.
	    */
	   public void actionPerformed() {
	         if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("ClearCrlCacheQuestion"),
	                          BasePanel.getLangString("ClearCrlCacheDialogTitle")) == JOptionPane.YES_OPTION) {
	            new SwingWorker(true) {
	               public Object construct() {
	                  I_IBISClientInterface client = IBISClient.getInstance();
	                  if (client != null) {
	                     try {
	                        String response;
	                        //Calling Server with action "ClearCrlCacheAction"
	                        response = client.getObject(CurrentUser.getName(), "", "ClearCrlCacheAction");
	                        IBISMessage.getInstance().showSuccess(BasePanel.getLangString("ClearCrlCacheSuccess"));
	                        return response;
	                     } catch (VelnonexException e) {
	                        Tracer.debug("ClearCrlCachesActionProperty error: ", e);
	                        return null;
	                     }
	                  }
	                  return null;
	               }
	            }.start();
	         }
	      }
	}

	
	/**
	 * Action to refresh certificate caches
	 */
	public static class RefreshCertificateCacheActionProperty extends
	ClearActionProperty {
		
		public RefreshCertificateCacheActionProperty() {
		super("RefreshCertificateCache", "RefreshCertificateCacheTitle", "RefreshCertificateCacheDescription");
		}
		
		/**
		 * Same pattern as the CRL action. The user must confirm before
		 * "RefreshCertificateCacheAction" is sent, and a success message appears only when the
		 * server call returns.
		 */
		public void actionPerformed() {
			if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("RefreshCertificateCacheQuestion"),
				BasePanel.getLangString("RefreshCertificateCacheDialogTitle")) == JOptionPane.YES_OPTION) {
			     new SwingWorker(true) {
			     public Object construct() {
			     I_IBISClientInterface client = IBISClient.getInstance();
			     if (client != null) {
			     try {
			     String response;
			     //Calling Server with action "RefreshCertificateCacheAction"
			     response = client.getObject(CurrentUser.getName(), "", "RefreshCertificateCacheAction");
			       IBISMessage.getInstance().showSuccess(BasePanel.getLangString("RefreshCertificateCacheSuccess"));
			         return response;
			     } catch (VelnonexException e) {
			     Tracer.debug("RefreshCertificateCacheActionProperty error: ", e);
			     return null;
				}
				}
				return null;
				}
			}.start();
			}
			}
		
	}
}
