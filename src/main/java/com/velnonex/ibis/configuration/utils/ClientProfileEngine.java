/*
 * Keeps the client's profiles in two name-keyed maps, one for process profiles and one for user
 * profiles, and gives the inherited profile logic access to them through the protected get, set
 * and clear hooks. The setters reject a profile of the wrong kind, so each map holds only its own
 * kind. setProfilesFromXMLString parses an XML string into a document, passes it to the inherited
 * readProfiles and hands that result to the inherited setProfiles.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * profile handling implementation for the ibis client.
 */
public class ClientProfileEngine extends AbstractProfileEngine {

  private static IBISTracer Tracer = IBISTracer.getTracer(ClientProfileEngine.class);

  /**
   * Keyed by Profile.getName(); storing a second profile under the same name replaces the first
   * one.
   */
  private Map<String,Profile> userProfilesMap;
  private Map<String,Profile> processProfilesMap;

  public ClientProfileEngine() {
    userProfilesMap = new HashMap<String, Profile>();
    processProfilesMap = new HashMap<String, Profile>();
  }

/**
 * Returns the live key view of the map, so later additions and removals show through it, and its
 * iteration order is not fixed.
 */
public Set<String> getProcessProfileNames() {
   return processProfilesMap.keySet();
  }

  protected Collection<Profile> getProcessProfiles() {
    return processProfilesMap.values();
  }

  protected Profile getProcessProfile(String profileName) {
    return processProfilesMap.get(profileName);
  }

  protected void setProcessProfile(Profile profile) {
    // A null profile fails here with NullPointerException before either map changes.
    if (profile.isProcessProfile() == false) {
      throw new IllegalArgumentException("not a process profile");
    }
    processProfilesMap.put(profile.getName(), profile);
  }

  /**
   * Removes the process profile with this name; an unknown name leaves the map unchanged.
   */
  public void removeProcessRight(String profileName) {
    processProfilesMap.remove(profileName);
  }

  protected void clearProcessProfiles() {
    processProfilesMap.clear();
  }

  protected Collection<Profile> getUserProfiles() {
    return userProfilesMap.values();
  }

  public Set<String> getUserProfileNames() {
    return userProfilesMap.keySet();
  }

  protected Profile getUserProfile(String profileName) {
    return userProfilesMap.get(profileName);
  }

  protected void setUserProfile(Profile profile) {
    // The mirror of the check in setProfileProcess: a process profile given here is rejected, so
    // it cannot land in the user map.
    if (profile.isProcessProfile()) {
      throw new IllegalArgumentException("not a user profile");
    }
    userProfilesMap.put(profile.getName(), profile);
  }

  public void removeUserProfile(String profileName) {
    Tracer.debug("removeUserProfile "+profileName);
    userProfilesMap.remove(profileName);
  }

  protected void clearUserProfiles() {
    userProfilesMap.clear();
  }

  public void setProfilesFromXMLString(String profilesXml) throws VelnonexException {
    Tracer.debug("readProfiles(setProfilesFromInputStream)");
    setProfiles(readProfiles(XmlUtil.getDocument(new StringReader(profilesXml))));
  }


}
