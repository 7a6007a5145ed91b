/*
 * Holds the fixed names of the three XML files that make up a user's data, and cannot be
 * instantiated.
 */
package com.velnonex.ibis.server.backup.user;

public class UserFileConstants {
	public static final String USER_XML_FILE_NAME = "user.xml";
	public static final String USERTAGS_XML_FILE_NAME = "usertags.xml";
	public static final String USERMD_XML_FILE_NAME = "usermd.xml";
	
	private UserFileConstants() {
		//private constructor to remove instantiation
	}
}
