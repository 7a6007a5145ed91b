/*
 * Returns the repository object list for a user or user group, optionally filtered by a tag.
 * doProcess resolves the owner name and the tag from the operation content. It creates a new
 * repository implementation for each call and adds the document that the repository returns
 * straight to the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.repository;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.configuration.repository.IBISConfigurationRepository;
import com.velnonex.ibis.plugins.configuration.repository.IBISConfigurationRepositoryImpl;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public class GetRepositoryObjectListProcessor extends AbstractISConfigurationProcessor {

   public static final String OPERATION_GET_REPOSITORY_OBJECT_LIST = "getRepositoryObjectList";

   @Override
   protected void doProcess() throws Exception {
      String repositoryUserName = getRepositoryUserOrGroupName();
      String tagName = getTagName();
      IBISConfigurationRepository repository = new IBISConfigurationRepositoryImpl();
      Document document = repository.getRepositoryObjectListAsDocument(repositoryUserName, tagName);
      getResponse().addResponseContent(document);
   }

   @Override
   protected String getOperationName() {
      return OPERATION_GET_REPOSITORY_OBJECT_LIST;
   }

   String getTagName() {
      // An empty TagName is turned into null, so the repository receives null rather than "".
      // Whitespace-only text is not empty and is passed on unchanged.
      String tagName = getTextFromChildElement("TagName");
      if (StringUtils.isNotEmpty(tagName)) {
         return tagName;
      }
      return null;
   }

   /**
    * UserName takes precedence over UserGroupName. For example, UserName " " with UserGroupName
    * "ops" yields "ops". When both are blank the result is null.
    */
   String getRepositoryUserOrGroupName() {
      String userName = getRepositoryUserName();
      if (StringUtils.isNotBlank(userName)) {
         return userName;
      } else {
         String userGroupName = getUserGroupName();
         if (StringUtils.isNotBlank(userGroupName)) {
            return userGroupName;
         } else {
            return null;
         }
      }
   }

   String getUserGroupName() {
      return getTextFromChildElement("UserGroupName");
   }

   String getRepositoryUserName() {
      return getTextFromChildElement("UserName");
   }
}
