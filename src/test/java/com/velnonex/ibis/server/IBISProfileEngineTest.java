/*
 * Checks that the profile engine, when it uses an external identity provider, removes a role
 * missing from an uploaded profile file and publishes a deletion event for it. The test writes a
 * profile file with an extra role, fills an in-memory provider with both roles, and injects the
 * provider and the external flag into the engine by reflection. It then swaps the registry's event
 * manager for one that records events and runs the upload. Afterwards it restores the event
 * manager and deletes the file, and only then checks the roles and events.
 */
package com.velnonex.ibis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.user.UserRoleIdentityProvider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IBISProfileEngineTest {

  /**
   * The fixed System Administrator profile is always present. %s takes further profiles, so
   * formatting with "" yields only the administrator.
   */
  private static final String PROFILES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><IBISProfile version=\"3.0\">"
      + "<Profile><Name>System Administrator</Name><Use>Designer</Use></Profile>%s</IBISProfile>";

  /**
   * With an external identity provider (an in-memory one in place of Keycloak), a profile upload that
   * leaves out an existing role, with the error check and events on as the user profile upload calls it,
   * removes the role and announces its deletion.
   */
  @Test
  void uploadWithoutARoleAnnouncesItsDeletionWithAnExternalProvider() throws Exception {
    // profile_idp.xml goes into the conf folder under the path start returns.
    Path conf = BehindLicenceCheck.start().resolve("conf");
    Files.writeString(conf.resolve("profile_idp.xml"),
        String.format(PROFILES, "<Profile><Name>Auditor</Name><Use>Monitoring</Use></Profile>"));
    // A mutable set that the provider's methods change and that the final assertion reads.
    Set<String> roles = new HashSet<>(List.of("System Administrator", "Auditor"));
    UserRoleIdentityProvider provider = new UserRoleIdentityProvider() {
      public void setUserProfile(String profile) { roles.add(profile); }
      public void removeUserProfile(String name) { roles.remove(name); }
      // Returns a copy, so removals through removeUserProfile never change a set the caller
      // already holds.
      public Set<String> getProfileNames() { return new HashSet<>(roles); }
      public Profile getProfile(String profileName) { return null; }
      public Collection<Profile> getProfiles() { return List.of(); }
    };
    ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
    DataFacade dataFacade = registry.getDataFacade();
    IBISProfileEngine engine = new IBISProfileEngine(dataFacade.getConfigurationDataFacade());
    set(engine, "isExternalIdentityProvider", true);
    set(engine, "identityProvider", provider);
    // Each published event is recorded as its event info, a space, then its object name.
    List<String> events = new ArrayList<>();
    // The original manager is kept so the finally block can put it back.
    IBISEventManager eventManager = registry.getEventManager();
    set(registry, "eventManager", new IBISEventManager(dataFacade.getEventDataFacade()) {
      @Override
      public void publishEvent(EventData event) {
        events.add(event.getEventInfo() + " " + event.getObjectName());
      }
    });
    try {
      // The uploaded content holds only System Administrator, which makes Auditor the role to
      // remove.
      engine.setProfilesFromInputStream(new ByteArrayInputStream(String.format(PROFILES, "").getBytes(StandardCharsets.UTF_8)),
          true, true, null);
    } finally {
      set(registry, "eventManager", eventManager);
      // The file is deleted even if the upload fails, so later tests under the same root don't
      // load it.
      Files.delete(conf.resolve("profile_idp.xml"));
    }
    assertEquals(Set.of("System Administrator"), roles);
    // Exactly one event is expected, the deletion of Auditor. The kept administrator produces
    // none.
    assertEquals(List.of("ObjectDeletion Auditor"), events);
  }

  /**
   * getDeclaredField searches only the object's own runtime class, not its superclasses, so that
   * class must declare the field. setAccessible opens private fields.
   */
  private static void set(Object target, String field, Object value) throws Exception {
    Field f = target.getClass().getDeclaredField(field);
    f.setAccessible(true);
    f.set(target, value);
  }
}
