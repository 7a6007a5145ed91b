/*
 * Searches the content repository for objects matching the search text and, separately, for unit
 * test files whose declared name matches. doSearch logs into the workspace with the inherited user
 * context and runs a JCR search over the readable owner roots, using an operator derived from
 * searchType. It keeps every hit except .unittest files. It then scans each user entity's
 * repository objects, reads the root name attribute of each .unittest XML file and adds the files
 * whose name matches. Each result's type is the upper-cased file extension, or UNITTEST for unit
 * tests.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.RepositoryResult;
import com.velnonex.ibis.server.repository.IBISRequestProcessor;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;

/**
 *To search the specific repository objects in the Repository based on the search string
 *
 */
public class RepositorySearch extends AbstractGlobalSearch 
{
   /** TRACER for this class **/
   private static final IBISTracer Tracer = IBISTracer.getTracer(RepositorySearch.class);
   
   /**
    * Instantiates a new Repository search.
    *
    * @param searchTexts the search texts
    * @param searchType the search type
    */
   public RepositorySearch(String[] searchTexts, short searchType)
   {
      super(searchTexts, searchType);
   }

   /**
    * @see com.velnonex.ibis.server.globalsearch.AbstractGlobalSearch#doSearch()
    */
   @Override
   public List<? extends GlobalSearchResult> doSearch() throws VelnonexException
   {
      Tracer.debugf(" Start global search for repository for user : %s ", user);
      List<GlobalSearchResult> repositoryResultList = new ArrayList<GlobalSearchResult>();
      try
      {
         IBISWorkspaceHandler wsh = ServerComponentRegistry.getInstance().getRepositoryHandler()
         .loginIBIS(user, suParentUserName, clientUID, switchUserGroup);
         // The operator comes from getJCRQueryStringForSearchType. An unrecognised searchType
         // passes an empty operator.
         List<RepositoryObject> repositoryObjectList = wsh.searchObjects(IBISRequestProcessor.getReadableOwnerRoots(wsh), searchTexts, getJCRQueryStringForSearchType());
         // Unit test files found by the query are dropped here. Their match must be decided on the
         // XML name attribute, not on the file name, which the loop below does.
         checkForUnitTestInRepositoryObject(repositoryObjectList, repositoryResultList);
         for (String userEntity : userAndUserGroups)
         {
            // Objects are fetched per entity through GenericRepositoryAccess with null arguments.
            // Unit test files are picked out by the .unittest substring in their name, not by the
            // query.
            List<RepositoryObject> allRepositoryObjects = GenericRepositoryAccess.getInstance(userEntity).getAllRepositoryObjects(null,null);
            for (RepositoryObject repositoryObject : allRepositoryObjects)
            {
               //Check for unit test files
               if(repositoryObject.getName().contains(".unittest"))
               {
                  String unitTestName = repositorySearchForUnitTestFiles(userEntity,repositoryObject);

                 // repositorySearchForUnitTestFiles returns an empty string on IOException or when
                 // the attribute is missing. The isSet check keeps that value from being matched.
                 if(StringUtil.isSet(unitTestName) && globalSearchMatcher.match(unitTestName)) 
                 {
                     repositoryResultList.add(this.createRepositoryResult(repositoryObject, unitTestName));
                  }
               }
            }
         }
      }
      catch (RepositoryException reExp)
      {
         Tracer.error(" Error while performing repository search. ");
      }
      Tracer.debugf(" End global search for repository for user : %s ", user);
      return repositoryResultList;
   }
   /**
    * Adds a result for each query hit whose name lacks .unittest. The isEmpty check only skips the
    * loop.
    */
   private void checkForUnitTestInRepositoryObject(List<RepositoryObject> repositoryObjectList,List<GlobalSearchResult> repositoryResultList)
   {
      if(!repositoryObjectList.isEmpty())
      {
         for (RepositoryObject repositoryObject : repositoryObjectList)
         {
            // Don't Consider unittest now (additional search for unitttests done later)
            if(!repositoryObject.getName().contains(".unittest"))
            {
               repositoryResultList.add(this.createRepositoryResult(repositoryObject));
            } 
         }
      }     
   }
  
   /**
    * Parses the object's stream as XML and returns the root element's name attribute, defaulting
    * to empty. An IOException is logged and yields the empty string, while a VelnonexException
    * propagates.
    */
   private String repositorySearchForUnitTestFiles (String userEntity,RepositoryObject repositoryObject ) throws VelnonexException
   {
      String unitTestName = "";
      try
      {
         unitTestName =  XmlUtil.getDocument(GenericRepositoryAccess.getInstance(userEntity).getInputStream(repositoryObject.getPath(), null)).getRootElement().attributeValue("name", "").intern();
      }
      catch (IOException e)
      {
         Tracer.error(" Error while performing repository search for unit test files. ");
      }    
      return unitTestName;
   }
  
   @Override
   public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID, String switchUserGroup) throws VelnonexException
   {
      return Collections.emptyList();
   }

   /**
    * Gets the global search area.
    *
    * @return the global search area
    */
   @Override
   public String getGlobalSearchArea()
   {
      return "Repository";
   }
   /**
    * Create an object of RepositoryResult and set its values
    */
   private RepositoryResult createRepositoryResult(RepositoryObject repositoryObject)
   {
      // Passing null selects the plain-object branch of the two-argument overload.
      return createRepositoryResult(repositoryObject, null);
   }
  
   /**
    * create an object of RepositoryResult with unit test results and set its properties
    */
   private RepositoryResult createRepositoryResult(RepositoryObject repositoryObject, String unitTestName)
   {
      Tracer.debug("createRepositoryResult");
      RepositoryResult repositoryResult = new RepositoryResult();
      // A set unitTestName takes precedence. For example, a.unittest with name attribute MyTest
      // gives name MyTest and type UNITTEST, while order.xml gives name order.xml and type XML.
      String repositoryObjectName = StringUtil.isSet(unitTestName) ? unitTestName : repositoryObject.getName();
      String repositoryObjectType = StringUtil.isSet(unitTestName) ? "UNITTEST" : getType(repositoryObjectName);
      repositoryResult.setName(repositoryObjectName);
      repositoryResult.setType(repositoryObjectType);
      // The owner is set to the object's parent path rather than to a user name.
      repositoryResult.setOwner(repositoryObject.getParentPath());
      repositoryResult.setPath(repositoryObject.getPath()); 
      return repositoryResult;
   }
  
   /**
    * to get the extension of repository object.
    *
    * @param repositoryObjectName the repository object name
    * @return the extension of repository object
    */
   public String getType(String repositoryObjectName)
   {
      // The type is the text after the last dot, upper-cased. For example, report.v2.xsd gives
      // XSD. A name without a dot, or ending in a dot, gives an empty type.
      int idx = repositoryObjectName.lastIndexOf(".");
      if (idx == -1)
      {
         return "";
      }
      return repositoryObjectName.substring(idx + 1).toUpperCase();
   }

   private String getJCRQueryStringForSearchType() 
   {
      String searchOperator = "";
      // Maps searchType codes 1 to 5 to the operator strings or, and, not, % and Exact for the
      // workspace search. Any other value leaves the empty string.
      switch (this.searchType) {
            case 1:
            {
                searchOperator = "or";
                break;
            }
            case 2:
            {
               searchOperator = "and";
               break;
            }
            case 3:
         {
            searchOperator = "not";
            break;
         }
            case 4:
         {
            searchOperator = "%";
            break;
         }
            case 5:
         {
            searchOperator = "Exact";
            break;
         }
        }
      return searchOperator;
   }
}
