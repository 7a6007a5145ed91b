package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUserTags;

import java.io.IOException;

import org.dom4j.Document;

/**
 * the UserTagsFacade provides methods to access the
 * users tags document which will be used for example
 * to store tasks and plugins for this
 * specific used (Tags include anything that needs to be
 * persisted per user and will not be loaded in bulk
 *
 */
public interface UserTagsFacade {

   /**
    * implement DataFacade access here
    *
    * @param user
    * @return
    * @throws IOException
    */
   public IBISUserTags getUserTags(IBISUserEntity user) throws IOException;

   /**
    * implement deletion of user tags
    * mainly needed for user deletion
    *
    * @param user
    */
   public void removeUserTags(IBISUserEntity user);

   /**
    * set up an empty tags store for the given user
    * this will be called for user creation as well
    * as for updating old (and now mandatory) tags
    *
    * @param user
    */
   public void initializeUserTagsIfNeeded(IBISUserEntity user);

   /**
    * implement storing of a given document into the users tags data source
    * this should be used for the modification of users tags only
    *
    * @param document
    * @param entity
    */
   public void saveUserTagsDocument(Document document, IBISUserEntity entity);

   /**
    * check if there are tags document available for the given user entity
    *
    * @param user
    * @return
    */
   public boolean userTagsDataExists(IBISUserEntity user);

   /**
    * gives a clue to the actual state of the user
    * objects (after loading, before persisting)
    *
    * @param event
    */
   public void userChanged(UserChangeEvent event);

   /**
    * clear all user tags
    */
   public void clear();
}
