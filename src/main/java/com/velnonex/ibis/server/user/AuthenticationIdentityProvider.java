/*
 * Contract for checking a basic credential, signalling rejection through
 * VelnonexWrongUserOrPasswordException.
 */
package com.velnonex.ibis.server.user;

import com.velnonex.ibis.utils.VelnonexWrongUserOrPasswordException;

public interface AuthenticationIdentityProvider {

  void authenticate(BasicCredential credential) throws VelnonexWrongUserOrPasswordException;

}
