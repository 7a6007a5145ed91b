package com.velnonex.ibis.plugins.rosettanet;

/**
 * 
 * Exception that is thrown if there are validation errors 
 * from the rosettaNet service header or any other error on 
 * the rosettaNet level.
 * 
 */
public class RosettaNetFailureException extends RosettaNetGeneralException {
	
	/**
	 * The name of the remote host where the exception occurred  
	 */
	private String remoteHost;


	/**
	 * @param type
	 * @param message
	 * @param remoteHost
	 */
	public RosettaNetFailureException(String type, String message, String remoteHost) {
		// The type is passed on to the superclass and also used as a prefix by getMessage.
		super(type, message);

		this.remoteHost = remoteHost;
	}

	/**
	 * @return Returns the remoteHost.
	 */
	public String getRemoteHost() {
		return remoteHost;
	}
	

	@Override
	public String getMessage() {
		// With type UNP.MESG.GENERR, host h1 and superclass message x, this gives "UNP.MESG.GENERR
		// (h1) x". A null host prints as "(null)".
		return getType() + " (" + remoteHost + ") " + super.getMessage();
	}

}
