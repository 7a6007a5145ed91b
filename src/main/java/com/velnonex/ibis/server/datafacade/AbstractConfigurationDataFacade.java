/*
 * Leaves profile storage to subclasses and builds setProfiles on top: it clears both kinds, then
 * routes each given profile to the process or user setter.
 */
package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.data.Profile;

import java.util.Collection;

public abstract class AbstractConfigurationDataFacade implements ConfigurationDataFacade {

   @Override
   public abstract void clearUserProfiles();

   @Override
   public abstract void clearProcessProfiles();

   @Override
   public abstract void setProcessProfile(Profile processProfile);

   @Override
   public abstract void setUserProfile(Profile abstractProfile);

   @Override
   public void setProfiles(Collection<Profile> profiles) {
      // Clearing first makes the call a full replace; an empty collection leaves no profiles.
      clearUserProfiles();
      clearProcessProfiles();

      for (Profile profile : profiles) {
         if (profile.isProcessProfile()) {
            setProcessProfile(profile);
         } else {
            setUserProfile(profile);
         }
      }
   }
}
