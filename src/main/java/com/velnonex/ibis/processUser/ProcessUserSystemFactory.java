/*
 * Builds and keeps the process user system implementation that the server uses, chosen from the
 * "ProcessUserServer" map in the server configuration. The singleton's newInterface validates the
 * map through checkProcessUserServerIsAvailable, collects URL, login, password and entity cache
 * settings in BasicConfiguration, then picks a built-in, LDAP, BPC, KeyCloak or plugin
 * implementation by the ProcessUserType string. It appends those settings to the chosen
 * SystemConfiguration before initializing the implementation, attaches PortalUtil and the tenant,
 * and stores the result so setProcessUserSystemInitialized can reset it later. Plugins are
 * discovered with ServiceLoader on the main class loader of the ServerComponentRegistry, and the
 * same lookup feeds the two listing methods.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.systems.systemConfiguration.ConfigElem;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.portal.bpc.PortalBpcProcessUser;
import com.velnonex.ibis.portal.bpc.ProcessUserSystemBpcAccessConfiguration;
import com.velnonex.ibis.processUser.keyCloak.PortalKeyCloakProcessUser;
import com.velnonex.ibis.processUser.keyCloak.ProcessUserSystemKeyCloakAccessConfiguration;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISClassPathManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Factory for Process User System Access.
 */

public class ProcessUserSystemFactory {		

	private static final IBISTracer TRACER = IBISTracer.getTracer(ProcessUserSystemFactory.class);

	/**
	 * Element names of the document built by getUploadedImplementationsAsXml: one root, then one
	 * impl element per provider holding name, fullname and class children.
	 */
	public static final String XML_UPLOADED_PROCESS_USER_IMPLS = "UploadedProcessUserImpls";

	public static final String XML_IMPL = "impl";

	public static final String XML_IMPL_NAME = "name";

	public static final String XML_IMPL_FULLNAME = "fullname";

	public static final String XML_IMPL_CLASS = "class";

	/**
	 * Nested Class as data holder for Process User System Access config
	 */
	private static class BasicConfiguration {			

			
			/**
			 * Stays null when ProcessUserType is none of BPC, KeyCloak or LDAP, for example
			 * "false" or a plugin type; newInterface only demands a URL for the other types.
			 */
			private String processUserURL = null;
			private String login = null;			
			private String password = null;
			/**
			 * Final and assigned on every path of the constructor, either from the map or from the
			 * server-wide defaults.
			 */
			private final Boolean entityCacheActive;
			private final Integer entityCacheTimeout;
					
			/**
			 * Compares the display value of "ProcessUserType"; the map must contain that entry or
			 * get() returns null and this throws. newInterface only calls this after
			 * checkProcessUserServerIsAvailable has confirmed a type.
			 */
			public BasicConfiguration(MapProperty processUserServerMap) {
				PasswordProperty passwordProperty = null;
				if(processUserServerMap.get("ProcessUserType").getDisplayValue().
			       equals("ProcessUserBPC")){
					// BPC resolves only the URL, so login and password stay null and are written
					// as null config values.
					processUserURL = getPropertyValue(processUserServerMap, ServerConfiguration.BPCProcessUserServerUrl);
					login = null;
					passwordProperty =  null;
				}
				else if(processUserServerMap.get("ProcessUserType").getDisplayValue().
					       equals("ProcessUserKeyCloak")){
					// No password property is read for KeyCloak, so password stays null here.
					processUserURL = getPropertyValue(processUserServerMap, ServerConfiguration.KeycloakProcessUserServerUrl);
					login = getPropertyValue(processUserServerMap, ServerConfiguration.KeyCloakLogin);
				}
				else if(processUserServerMap.get("ProcessUserType").getDisplayValue().
					       equals("ProcessUserLDAP")){
					processUserURL = getPropertyValue(processUserServerMap, ServerConfiguration.LDAPProcessUserServerUrl);
					login = getPropertyValue(processUserServerMap, ServerConfiguration.LDAPProcessUserServerLogin);
					// The cast throws ClassCastException if the entry is not a PasswordProperty; a
					// missing entry leaves password null, because unlike URL and login it has no
					// default fallback.
					passwordProperty = (PasswordProperty)processUserServerMap.get(ServerConfiguration.LDAPProcessUserServerPwd);
				}
																					
				if (passwordProperty != null) {
					password = passwordProperty.getStringValue();
				}
				// A missing per-map entry falls back to the server-wide default property, so the
				// flag and the timeout are always taken from some property.
				BooleanProperty cacheActiveProperty = (BooleanProperty) processUserServerMap.get("ProcessUserEntityCacheEnabled");
				if (cacheActiveProperty == null)
				{
					cacheActiveProperty = ServerConfiguration.ProcessUserSystemEntityCacheEnabled;
				}
				entityCacheActive = cacheActiveProperty.getBoolean();
				
				IntegerProperty cacheTimeoutProperty = (IntegerProperty) processUserServerMap.get("ProcessUserEntityCacheTimeout");
				if (cacheTimeoutProperty == null)
				{
					cacheTimeoutProperty = ServerConfiguration.ProcessUserSystemEntityCacheTimeout;
				}
				entityCacheTimeout = cacheTimeoutProperty.getIntegerValue();
				
				// The password is left out of the trace output.
				TRACER.debug("newPortal: processUserURL=" + processUserURL + ", login="
						+ login + ", cacheActive=" + entityCacheActive +",entityCacheTimeout="+entityCacheTimeout);
			}
			
			/**
			 * Appends five entries in fixed order: accessEndpoint, accessUser, accessPassword,
			 * ecActive, ecTimeout. The first three may carry null values; with the cache on and a
			 * timeout of e.g. 300 the last two become "true" and "300".
			 */
			private void addConfigElems(List<ConfigElem> configElems) {
				
	    		ConfigElem ceEndpoint = new ConfigElem();
	    		ceEndpoint.setKey("accessEndpoint");
	    		ceEndpoint.setValue(processUserURL);
	    		configElems.add(ceEndpoint);
	    		
	    		ConfigElem ceUser = new ConfigElem();
	    		ceUser.setKey("accessUser");
	    		ceUser.setValue(login);
	    		configElems.add(ceUser);
	    		
	    		ConfigElem cePassword = new ConfigElem();
	    		cePassword.setKey("accessPassword");
	    		cePassword.setValue(password);
	    		configElems.add(cePassword);
	    		
	    		ConfigElem ceEntityCacheActive = new ConfigElem();
	    		ceEntityCacheActive.setKey("ecActive");
	    		ceEntityCacheActive.setValue(entityCacheActive.toString());
	    		configElems.add(ceEntityCacheActive);
	    		
	    		ConfigElem ceEntityCacheTimeout = new ConfigElem();
	    		ceEntityCacheTimeout.setKey("ecTimeout");
	    		ceEntityCacheTimeout.setValue(entityCacheTimeout.toString());
	    		configElems.add(ceEntityCacheTimeout);
			}
	}

	/**
	 * Created lazily by getInstance; never reset to null.
	 */
	private static ProcessUserSystemFactory c_processUserSystemFactory = null;	
	/**
	 * Last implementation built and stored by newInterface; null until then. The workbench plugin
	 * path does not update it.
	 */
	private ProcessUserSystemInterface processUserSystem = null;

	/**
	 * private constructor ensures singleton behavior
	 */
	private ProcessUserSystemFactory(){
		TRACER.debug("New ProcessUserSystemFactory instance created");
	}

	/**
	 * returns singleton instance of ProcessUserSystemFactory
	 */
	public static synchronized ProcessUserSystemFactory getInstance(){
		// getInstance is synchronized, so concurrent first calls cannot create two factories.
		if(c_processUserSystemFactory == null){		  
			c_processUserSystemFactory = new ProcessUserSystemFactory();			
		}
		return c_processUserSystemFactory;
	}

	/**
	 * Only false has an effect, calling resetInitialization on the stored implementation; true, or
	 * no stored implementation, does nothing.
	 */
	public void setProcessUserSystemInitialized(boolean value){
		if(processUserSystem != null){
			if(value == false){
				processUserSystem.resetInitialization();
			}
		}
	}

	/**
	 * creates and returns a new instance of a ProcessUserSystemAccess
	 * @param tenant
	 * @throws VelnonexException 
	 */
	public ProcessUserSystemInterface newInterface(String tenant) throws VelnonexException{


		// Resolves the configured type into an implementation, or throws MissingPortalConfig when
		// no type is configured or a required URL is absent. Returns null when no implementation
		// could be chosen.
		TRACER.debug("newInterface()");

		
		// Starts from the previously stored implementation, so a plugin type whose name matches no
		// provider keeps the earlier instance rather than leaving the variable null.
		ProcessUserSystemInterface theProcessUserImpl = this.processUserSystem;


		TRACER.info("Checking valid Basic Configuration.");
		// A null result here ends at the MissingPortalConfig throw after this block.
		MapProperty processUserServerMap = checkProcessUserServerIsAvailable();
		SystemConfiguration systemConfiguration = null;
		List<ConfigElem> configElems = null;
		if (processUserServerMap != null){
			BasicConfiguration basicConfig = new BasicConfiguration(processUserServerMap);
			String processUserServerType = determineProcessUserServerTypeFromMap(processUserServerMap);

		    // Every type except "false", the built-in default, and plugin types must have
		    // resolved a URL in BasicConfiguration; otherwise MissingPortalConfig is thrown
		    // before any implementation is created.
		    if(StringUtil.isSet(processUserServerType) && !processUserServerType.equals("false")
		    		&& !processUserServerType.startsWith("ProcessUserPlugin")){
			    if(basicConfig.processUserURL == null){
				   TRACER.warn("Missing Process User Configuration. Please check Process User Server Configuration and retry.");
				   throw new VelnonexException("MissingPortalConfig");
				}
		    }


			if(processUserServerType == null){
				return null;
			}		
			else if(processUserServerType.equals("false")){
				// The built-in type gets no SystemConfiguration and no config element list, so
				// addConfigElems is skipped and init receives null.
				theProcessUserImpl = new VelnonexProcessUser();
			}
			else if(processUserServerType.equals("ProcessUserBPC")){
				// The configuration's element list is taken now and receives the basic settings at
				// addConfigElems, before the implementation is initialized.
				theProcessUserImpl = new PortalBpcProcessUser();
				systemConfiguration = new ProcessUserSystemBpcAccessConfiguration();
				configElems = systemConfiguration.getConfigElem();

			}
			else if(processUserServerType.equals("ProcessUserKeyCloak")){
				theProcessUserImpl = new PortalKeyCloakProcessUser();
				systemConfiguration = new ProcessUserSystemKeyCloakAccessConfiguration();
				configElems = systemConfiguration.getConfigElem();
			}
			else if(processUserServerType.equals("ProcessUserLDAP")){
			       theProcessUserImpl = new ProcessUserLdapImpl();
			       // LDAP first maps the whole server map into its configuration; the basic
			       // elements are appended after that.
			       systemConfiguration = new ProcessUserSystemLdapAccessConfiguration();
			       ((ProcessUserSystemLdapAccessConfiguration) systemConfiguration).mapLDAPConfiguration(processUserServerMap);
			       configElems = systemConfiguration.getConfigElem();
			}
			else if (processUserServerType.startsWith("ProcessUserPlugin")) {
            	// Uploaded Interface
				
				if(ServerConfiguration.isInitializedFromWorkbench()) {
					
					//new wb upload plugin process user
	            	try {
	            		// The plugin configuration arrives as XML from the client and is
	            		// unmarshalled with JAXB. Any failure is only traced, leaving
	            		// systemConfiguration null, and the template is still initialized with it.
	            		I_IBISClientInterface client = IBISClient.getInstance();
	            		String xmlRepresentation = client.getObject(CurrentUser.getName(),
	            				processUserServerType, "getUploadedInterfaceConfig");
	           		
	            		StringReader sr = new StringReader(xmlRepresentation);
	            		JAXBContext jc = JAXBContext.newInstance(SystemConfiguration.class);
	        			Unmarshaller marsh = jc.createUnmarshaller();
	        			
	        			systemConfiguration = (SystemConfiguration) marsh.unmarshal(sr);
	            	} catch (Exception ex) {
	            		TRACER.debug(ex);
	            	}
	            	

	        		
	            	// Returned directly, so this path skips the basic config elements, PortalUtil,
	            	// the tenant and storing the instance.
	            	ProcessUserSystemPluginTemplate pluginTemplate = new ProcessUserSystemPluginTemplate();
	            	pluginTemplate.initProcessUserSystemAccess(systemConfiguration);

					return pluginTemplate;
				}
				
				// plugin via config file
				String processUserServerClass = null;
				String processUserServerName = null;
				// The type has the form "ProcessUserPlugin@@@<class>@@@<name>"; for example
				// "ProcessUserPlugin@@@a.B@@@Foo" yields class "a.B" and name "Foo". Without any
				// separator both stay null and the next check throws; with only one separator
				// substring(0, -1) throws StringIndexOutOfBoundsException.
				int indexClass = processUserServerType.indexOf("@@@");
				if (indexClass != -1){
					String processUserServerClassAndName = processUserServerType.substring(indexClass+3);
					int indexName = processUserServerClassAndName.indexOf("@@@");
					processUserServerClass = processUserServerClassAndName.substring(0, indexName);
					processUserServerName = processUserServerClassAndName.substring(indexName+3);
					TRACER.debug("processUserServerClass ="+processUserServerClass);
					TRACER.debug("processUserServerName ="+processUserServerName);
				}

				if(processUserServerClass == null || processUserServerName == null){
					throw new VelnonexException("Plugin Class processUserServer or processUserServerName is null");
				}

				// Providers are matched by comparing getName() with the name part; the first match
				// wins and gets a new empty SystemConfiguration to receive the basic elements.
				ServiceLoader<ProcessUserSystemInterface> slPu = 
                        ServiceLoader.load(ProcessUserSystemInterface.class, ServerComponentRegistry.getInstance().getClassPathManager().getMainClassLoader());
				            if(slPu!=null) {
				                for (ProcessUserSystemInterface pi : slPu) {
				                    if(pi!=null && processUserServerName.equals(pi.getName())){
				                    	theProcessUserImpl = pi;                             
					                	systemConfiguration = new SystemConfiguration();
										configElems = systemConfiguration.getConfigElem();
				                        break;
				                    }
				                }
				            }

			}

			// Null only when no earlier call stored an instance and no branch assigned one, e.g. a
			// plugin name that matches no provider on the first call.
			if(theProcessUserImpl == null){
				return null;
			}
			if (configElems != null)
			{
				basicConfig.addConfigElems(configElems);
			}
			// Order matters: the elements are appended before init so the implementation sees
			// them, and the utilities and tenant are applied to the initialized instance.
			theProcessUserImpl.initProcessUserSystemAccess(systemConfiguration);								
			
		    final PortalUtil pu = new PortalUtil();

		    theProcessUserImpl.setExternalSystemUtils(pu);
			

			try {
				// The tenant is set only when server multitenancy is on; an
				// VelnonexExternalException is rethrown as VelnonexException with an empty message.
				boolean isMultiTenancyActive = ServerConfiguration.getBoolProperty(ServerConfiguration.ServerTasksMultitenancy);					
 				TRACER.info("isMultiTenancyActive="+isMultiTenancyActive);
				if(isMultiTenancyActive){
                   theProcessUserImpl.setTenant(tenant);
				}
			} catch (VelnonexExternalException e) {
				TRACER.debug(e);
				throw new VelnonexException("",e);
			}
			// Stored so setProcessUserSystemInitialized can reset it; it also becomes the starting
			// value of the next call.
			this.processUserSystem = theProcessUserImpl; // store instance anyway 
			return theProcessUserImpl;
		}
		
		// Reached only when checkProcessUserServerIsAvailable returned null, meaning no
		// ProcessUserType could be read.
		TRACER.warn("Missing Process User Configuration. Please check Process User Server Configuration and retry.");
		throw new VelnonexException("MissingPortalConfig");
	} 
	
	/**
	 * creates and returns a new simple instance of a ProcessUserSystemAccess
	 */
	public static ProcessUserSystemInterface simpleBasicInterface(MapProperty processUserServerMap, String processUserType){
	       // Unlike newInterface, this performs no URL check, adds no basic config elements and
	       // sets no tenant or utilities. Only the LDAP instance is initialized; an unknown type
	       // returns null and a null type throws NullPointerException.
	       ProcessUserSystemInterface pi = null;
	       if(processUserType.equals("ProcessUserBPC")){
		       pi = new PortalBpcProcessUser();
	       }
	       else if(processUserType.equals("ProcessUserKeyCloak")){
	           pi = new PortalKeyCloakProcessUser();
	       }
	       else if(processUserType.equals("ProcessUserLDAP")){
	           pi = new ProcessUserLdapImpl();
	           SystemConfiguration systemConfiguration = new ProcessUserSystemLdapAccessConfiguration();
	           ((ProcessUserSystemLdapAccessConfiguration) systemConfiguration).mapLDAPConfiguration(processUserServerMap);
	           pi.initProcessUserSystemAccess(systemConfiguration);	       
			}
	       else if(processUserType.equals("false")){
	    	   pi = new VelnonexProcessUser();
	       }
	       
	       
	       return pi;
		}
		

		/**
		 * Lists each provider found on the main class loader. For example, a provider named "Ldap"
		 * with version 2.1 gets fullname "Ldap:2.1". A ServiceConfigurationError ends the loop,
		 * and the document keeps the elements added so far.
		 */
		public Document getUploadedImplementationsAsXml() {
			Document document = DocumentHelper.createDocument();
			final Element root = document.addElement(XML_UPLOADED_PROCESS_USER_IMPLS);
			

			
			ServiceLoader<ProcessUserSystemInterface> slPu = 
	                             ServiceLoader.load(ProcessUserSystemInterface.class, ServerComponentRegistry.getInstance().getClassPathManager().getMainClassLoader());
	           try {
                  for (ProcessUserSystemInterface pi : slPu) {
                       final Element implElem = root.addElement(XML_IMPL);
                       final Element nameElem = implElem.addElement(XML_IMPL_NAME);
                       nameElem.setText(pi.getName());
                       final Element fullNameElem = implElem.addElement(XML_IMPL_FULLNAME);
                       fullNameElem.setText(pi.getName() + ":" + pi.getMajorVersion() + "." + pi.getMinorVersion());
                       final Element classElem = implElem.addElement(XML_IMPL_CLASS);
                       classElem.setText(pi.getClass().getCanonicalName());
                    
                  }
           } catch (ServiceConfigurationError sce) {
               TRACER.error("Could not load impl for process user system implementation : " + sce.getMessage());
               TRACER.error("Ignoring.");
           }
			return document;
		}

		
		/**
		 * Produces two entries per provider, fullname then canonical class name, e.g. "Ldap:2.1"
		 * followed by its class. Without a class path manager the list is empty; an error ends the
		 * loop and returns the entries gathered so far.
		 */
		public List<String> getUploadedImplementations() {
			List<String> ret = new ArrayList<String>();
			
			try {
				IBISClassPathManager icm = ServerComponentRegistry.getInstance().getClassPathManager();
				if(icm == null){
					return ret;
				}

				ServiceLoader<ProcessUserSystemInterface> slPu=ServiceLoader.load(ProcessUserSystemInterface.class, icm.getMainClassLoader());
			    for (ProcessUserSystemInterface pi : slPu) {
					ret.add(pi.getName() + ":" + pi.getMajorVersion() + "." + pi.getMinorVersion());
					ret.add(pi.getClass().getCanonicalName());
			    }
			} catch (NullPointerException npe) {
				// ignored, the list gathered so far is returned
			} catch (ServiceConfigurationError sce) {
				TRACER.error("Could not load impl for process user system implementation : " + sce.getMessage());
				TRACER.error("Ignoring.");
			} catch(NoClassDefFoundError nc){
			    TRACER.error("Could not load impl for process user system implementation : " + nc.getMessage());
			    TRACER.error("Ignoring.");
			}

			return ret;
		}
		


	 /*
	  * checks if ProcessUserServer is available  
	  */
	 public MapProperty checkProcessUserServerIsAvailable(){
		   // A missing "ProcessUserServer" property falls back to ProcessUserServerConfigDefault.
		   // The map is returned only when it has a "ProcessUserType" value; "false" denotes the
		   // velnonex default.
		   MapProperty processUserServerMap = (MapProperty) ServerConfiguration
            .getProperty("ProcessUserServer");
       	   
       	// The default map is used only when the configured property is absent.
       	if(processUserServerMap == null) {
       	    TRACER.warn("checkProcessUserServerIsAvailable found null map, changing to default");
            processUserServerMap = ServerConfiguration.ProcessUserServerConfigDefault;
       	}

	  
    	   if(processUserServerMap != null){
    		   String processUserServerType = determineProcessUserServerTypeFromMap(processUserServerMap);    		   
    		   // Written as "false".equals(...) so a null type does not throw here; null is
    		   // handled just below.
    		   if("false".equals(processUserServerType)){
    			   TRACER.debug("checkProcessUserServerIsAvailable: Process User Server = velnonex (default)");
    			   TRACER.info("Default Process User Server velnonex detected.");
    		   }
    		   else {
    			     TRACER.debug("checkProcessUserServerIsAvailable: processUserServerType = " + processUserServerType);
    		   }
    		   
    		   if(processUserServerType != null){
    			 return processUserServerMap;
    		   }
    		   else {
        		     TRACER.debug("checkProcessUserServerIsAvailable: processUserServer is not available ...");
        		     TRACER.info("Process User Server is not available. Please check Configuration and retry.");   
        	        }

    	   }
    	   TRACER.debug("checkProcessUserServerIsAvailable: processUserServerMap = null");
    	   return null;
     }


     /*
      * tries to get the ProcessUserServerType from the ProcessUserServerConfigMap from serverConfiguration
      */
     private String determineProcessUserServerTypeFromMap(MapProperty portalServerMap){
    	 // Throws ClassCastException if the "ProcessUserType" entry is not a SelectProperty; a
    	 // missing entry or a null map yields null.
    	 if(portalServerMap != null){
         	SelectProperty selectProperty = (SelectProperty)portalServerMap.get("ProcessUserType");
         	if (selectProperty != null) {
         		return selectProperty.getStringValue();
         	}
     	 }       
         return null;
     }
	
	
	
  /**
   * Looks up the entry under the default property's name and falls back to the default itself. For
   * example, a map without an LDAP login entry yields the value of
   * ServerConfiguration.LDAPProcessUserServerLogin.
   */
  public static String getPropertyValue(MapProperty mapProperty, IBISProperty defaultProperty) {
      IBISProperty resultProperty = mapProperty.get(defaultProperty.getName());
      if (resultProperty == null) {
         resultProperty = defaultProperty;
      }

      return resultProperty.getStringValue();
   }

}
