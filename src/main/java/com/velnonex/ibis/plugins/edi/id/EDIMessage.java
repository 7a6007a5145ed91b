/*
 * Holds one EDI message's path, which toString returns for display in the list, and its last ID as
 * a string, which is empty until set.
 */
package com.velnonex.ibis.plugins.edi.id;

public class EDIMessage{
	private String EDIId;
	private String EDIMessage;
	
	public EDIMessage(String EDIMessage){
		EDIId = "";
		this.EDIMessage = EDIMessage;
	}
	
	public String getEDIId(){
		return EDIId;
	}
	
	public void setEDIId(String ediId){
		this.EDIId = ediId;
	}
	
	public String getEDIMessage()
	{
		return EDIMessage;
	}
	
	public void setEDIMessage(String ediMessage){
		this.EDIMessage = ediMessage;
	}
	
	public String toString(){
		return this.getEDIMessage();
	}


	
}
