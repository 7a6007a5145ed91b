/*
 * Pairs owner and other permission digits, built either as owner read-write with nothing for
 * others, or from a three-character string.
 */
package com.velnonex.ibis.plugins.vfs.api;

public class VFSFilePermission {
	
	private final VFSFileModeBits ownerPermissions;
	private final VFSFileModeBits otherPermissions;
	
	public VFSFilePermission() {
		ownerPermissions = new VFSFileModeBits(VFSFileModeBits.FLAG.WRITABLE, VFSFileModeBits.FLAG.READABLE);
		otherPermissions = new VFSFileModeBits();
	}
	
	/**
	 * Reads the first character as the owner digit and the third as the other digit. A non-digit
	 * fails in Integer.valueOf, and a digit above 7 fails in VFSFileModeBits.
	 */
	public VFSFilePermission(String symbolic) {
		
		if(symbolic == null){
			throw new NullPointerException("symbolic");
		}
		if(symbolic.length() != 3){
			throw new IllegalArgumentException("Invalid length of symbolic notation " +symbolic);
		}

		this.ownerPermissions = new VFSFileModeBits(Integer.valueOf(String.valueOf(symbolic.charAt(0))));
		this.otherPermissions = new VFSFileModeBits(Integer.valueOf(String.valueOf(symbolic.charAt(2))));
	}
		
	public VFSFileModeBits getOwnerPermissions() {
		return ownerPermissions;
	}
	public VFSFileModeBits getOtherPermissions() {
		return otherPermissions;
	}

	@Override
	public String toString() {
		// Writes the owner digit followed by the other digit twice, so the default prints as 600.
		return ownerPermissions.toString() + otherPermissions.toString() + otherPermissions.toString();
	}
}
