/*
 * Runs a namespace migration over repository files rather than a search that returns results.
 * doSearch returns nothing. doSearchRepo logs into the workspace with the caller-supplied user
 * context. It then asks the workspace handler to search the readable owner roots for the search
 * texts and update the matches with the java prefix. The search operator is derived from
 * searchType with the same mapping as RepositorySearch.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.repository.IBISRequestProcessor;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 *This Class searches repository files for namespaces and updates them with the java prefix
 */
public class RepositorySearchForNamespace extends AbstractGlobalSearch 
{
   /** TRACER for this class **/
   private static final IBISTracer Tracer = IBISTracer.getTracer(RepositorySearchForNamespace.class);

   public RepositorySearchForNamespace(String[] searchTexts, short searchtType)
   {
      super(searchTexts, searchtType);
   }

   @Override
   public List<? extends GlobalSearchResult> doSearch()
   {
      return Collections.emptyList();
   }

   /**
    * Does the java namespace migration update via the IBISWorkspaceHandler.
    */
   @Override
   public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID, String switchUserGroup) throws VelnonexException
   {
      // The trace uses the inherited this.user, while the login below uses the user parameter,
      // which shadows it.
      Tracer.debugf(" Start search for repository files for user : %s ", this.user);     
      try
      {
         IBISWorkspaceHandler wsh = ServerComponentRegistry.getInstance().getRepositoryHandler()
         .loginIBIS(user, suParentUserName, clientUID, switchUserGroup);
         // Both the search and the update run inside the workspace handler. This class only
         // supplies the roots, texts and operator.
         wsh.searchNameSpaceAndUpdateWithJavaPrefix(IBISRequestProcessor.getReadableOwnerRoots(wsh), searchTexts, this.getJCRQueryStringForSearchType());                       
      }
      catch (RepositoryException | IOException | XPathExpressionException | SAXException | ClassNotFoundException reExp)
      {
         Tracer.error(" Error while performing migrating repository file. ");
      }
	  Tracer.debugf(" End search for repository for user : %s ", this.user);
      // return a empty list (not required, but return needs to be stated)
      return Collections.emptyList();
   }

   @Override
   public String getGlobalSearchArea()
   {
      return "Repository";
   }
   
   /**
    * Uses the same extension rule as RepositorySearch.getType: the text after the last dot,
    * upper-cased, or empty when there is no dot.
    */
   public String getType(String repositoryObjectName)
   {
      int idx = repositoryObjectName.lastIndexOf('.');
      if (idx == -1)
      {
         return "";
      }
      return repositoryObjectName.substring(idx + 1).toUpperCase();
   }
   private String getJCRQueryStringForSearchType() 
   {
      String searchOperator = "";
      // Codes 1 to 5 give or, and, not, % and Exact. Any other value gives an empty operator.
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
