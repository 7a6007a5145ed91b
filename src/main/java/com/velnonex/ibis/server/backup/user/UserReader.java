/*
 * Declares a class with no members, so it adds nothing beyond what Object provides.
 */
package com.velnonex.ibis.server.backup.user;

public class UserReader {

}
