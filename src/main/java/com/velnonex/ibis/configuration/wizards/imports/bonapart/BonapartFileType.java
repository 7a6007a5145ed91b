/*
 * Packs one Bonapart server import into a single delimited string and rebuilds it from one.
 * ImportBonapartWizard fills a new instance with the file, client UID, user or group and validate
 * flag, then sends toString() as the file type. parse() reads the fields back by position, so the
 * field order in toString() and the indexes in parse() must change together.
 */
package com.velnonex.ibis.configuration.wizards.imports.bonapart;

import com.velnonex.ibis.server.data.ClientUID;

import java.io.File;

public class BonapartFileType {
	
	/**
	 * split() treats this separator as a regular expression, and none of its three characters has
	 * a special meaning there.
	 */
	private static final String OBJECT_TYPE_DELIMITER = "#@#";
	public static final String IDENTIFIER = "bonapart_import";
	
	private final File bonapartFile;
	private final ClientUID clientUID;
	private String userOrGroupName;
	private boolean validate;
	
	/**
	 * Needs at least four fields because split[3] is always read. For
	 * "bonapart_import#@#admins#@#<uid>#@#proc.xml#@#true" the user or group is "admins", the file
	 * is "proc.xml" and validate is true. Without a fifth field, validate stays false.
	 */
	public static BonapartFileType parse(String objectType) {
		String[] split = objectType.split(OBJECT_TYPE_DELIMITER);
		File file = new File(split[3]);
		ClientUID uid = ClientUID.clientUIDFromObjectNameOrType(objectType);
		BonapartFileType type = new BonapartFileType(file, uid);
		type.setUserOrGroupName(split[1]);
		if (split.length == 5) {
			type.setValidate(Boolean.parseBoolean(split[4]));
		}
		return type;
	}
	
	public BonapartFileType(File bonapartFile, ClientUID clientUID) {
		this.bonapartFile = bonapartFile;
		this.clientUID = clientUID;
	}
	
	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public void setUserOrGroupName(String userOrGroupName) {
		this.userOrGroupName = userOrGroupName;
	}

	public boolean isValidate() {
		return validate;
	}
	
	public ClientUID getClientUID() {
		return clientUID;
	}
	
	public String getUserOrGroupName() {
		return userOrGroupName;
	}
	
	public File getBonapartFile() {
		return bonapartFile;
	}

	/**
	 * Joins the parts with "###" rather than the field delimiter, so parse() cannot read this
	 * value.
	 */
	public String getImportType() {
		return IDENTIFIER + "###" + getUserOrGroupName();
	}
	
	@Override
	public String toString() {
		//"type#@#username#@#clientUid#@#name#@#validate"
		String fileName = getBonapartFile().getName();
		// Only the file's name goes into the string, so after a round trip through parse() the
		// File has no directory.
		String uid = getClientUID().getUID();
		return IDENTIFIER + OBJECT_TYPE_DELIMITER + getUserOrGroupName() +
			   OBJECT_TYPE_DELIMITER + uid + 
			   OBJECT_TYPE_DELIMITER + fileName +
			   OBJECT_TYPE_DELIMITER + isValidate();
	}
}
