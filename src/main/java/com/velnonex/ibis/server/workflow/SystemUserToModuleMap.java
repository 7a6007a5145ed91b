/*
 * Maps system user names to module names in a static Hashtable that all instances share. A user
 * can belong to only one module: re-adding the same pair is accepted, while a different module
 * throws. The reverse lookup from module to user scans every entry.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Hashtable;
import java.util.Set;

public class SystemUserToModuleMap
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(SystemUserToModuleMap.class);

    private static final Hashtable<String, String> systemUserToModuleMap = new Hashtable<String, String>();

    public SystemUserToModuleMap() {}

    public String getModuleForSystemUser(String userName) {
      return systemUserToModuleMap.get(userName);
    }

    /**
     * Returns the first user whose module matches ignoring case, in Hashtable iteration order, or
     * null when none matches. moduleName must not be null, because equalsIgnoreCase is called on
     * it.
     */
    public String getSystemUserForModule(String moduleName) {
      String result = null;
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getSystemUserForModule: moduleName = "+ moduleName);
      }
      for (Object element : systemUserToModuleMap.keySet()) {
        String userName = (String)element;
        if (moduleName.equalsIgnoreCase(systemUserToModuleMap.get(userName))) {
          result = userName;
          break;
        }
      }
      return (result);
    }

    /**
     * Throws UserAlreadyRegistered when the user is already mapped to a different module. The
     * comparison is case-sensitive, unlike the case-insensitive reverse lookup, so a name
     * differing only in case also throws.
     */
    public void addNewSystemUserWithModule(String userName, String moduleName)  throws VelnonexException {
      String oldModuleName = systemUserToModuleMap.get(userName);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("addNewSystemUserWithModule(userName=" + userName + ", moduleName=" + moduleName + ", oldModuleName=" + oldModuleName + ")");
      }
      if (oldModuleName != null && !oldModuleName.equals(moduleName)) {
        throw new VelnonexException("UserAlreadyRegistered", userName);
      }
      systemUserToModuleMap.put(userName, moduleName);
    }

    /**
     * Returns the table's live key set view, which reflects later additions and removals.
     */
    public Set<String> getSystemUsers() {
      return systemUserToModuleMap.keySet();
    }

    public void removeSystemUser( String loginString )
    {
        systemUserToModuleMap.remove( loginString );
    }
}
