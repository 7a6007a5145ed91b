package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;

/**
 * Object with information needed for the reuse of EL parts and to set the position of 
 * the processed EL items in the diagram.
 * 
 */
public class ELProcessingData implements Serializable {
	
	/**
	 * The tracer for logging.
	 */
	static IBISTracer Tracer = IBISTracer.getTracer(ELProcessingData.class);					
	
	private String type;
	private long startId;
	private long endId;
	private long moduleIdCounter;
	
	private int startPosX;
	private int endPosX;
	private int startPosY;
	private int endPosY;

	/**
	 * Constructor of the ELProcessingData object. 
	 * @param type the entity type
	 * @param startId the entity start id
	 * @param endId the entity end id
	 * @param startPosX the start x position on the diagram canvas
	 * @param endPosX the end x position on the diagram canvas
	 * @param startPosY the start y position on the diagram canvas
	 * @param endPosY the end y position on the diagram canvas
	 * @param moduleIdCounter the module id counter
	 */
	public ELProcessingData(String type, 
						long startId, 
						long endId,
						int startPosX, 
						int endPosX,
						int startPosY, 
						int endPosY,
						long moduleIdCounter) {
		this.type = type;
		this.startId = startId;
		this.endId = endId;
		this.startPosX = startPosX;
		this.endPosX = endPosX;
		this.startPosY = startPosY;
		this.endPosY = endPosY;
		this.moduleIdCounter = moduleIdCounter;
	}

	/**
	 * Get the type.
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get the startId.
	 * @return the startId
	 */
	public long getStartId() {
		return startId;
	}

	/**
	 * Get the endId.
	 * @return the endId
	 */
	public long getEndId() {
		return endId;
	}

	/**
	 * Get the startPosX.
	 * @return the startPosX
	 */
	public int getStartPosX() {
		return startPosX;
	}

	/**
	 * Get the endPosX.
	 * @return the endPosX
	 */
	public int getEndPosX() {
		return endPosX;
	}

	/**
	 * Get the startPosY.
	 * @return the startPosY
	 */
	public int getStartPosY() {
		return startPosY;
	}

	/**
	 * Get the endPosY.
	 * @return the endPosY
	 */
	public int getEndPosY() {
		return endPosY;
	}

	/**
	 * Get the moduleIdCounter.
	 * @return the moduleIdCounter
	 */
	public long getModuleIdCounter() {
		return moduleIdCounter;
	}
	
	/**
	 * Increase the X start position of the new EL item on the canvas.
	 * @return the increased startPosX
	 */
	public int increaseStartPosX() {
		// The first step from 0 lands at 50 and later steps add 100, giving 0 → 50 → 150 → 250.
		// endPosX always follows startPosX.
		if(startPosX==0) {
			startPosX = 50;
		} else {
			startPosX = startPosX+100;
		}
		endPosX = startPosX;
		return startPosX;
	}
	
	/**
	 * Decrease the X start position of the new EL item on the canvas.
	 * @return the decreased startPosX
	 */
	public int decreaseStartPosX() {
		// The value only drops when it is above 100: 150 becomes 50, while 100 and 50 stay
		// unchanged. A positive position therefore never drops to 0 or below.
		if(startPosX>100) {
			startPosX = startPosX-100;
		} 
		endPosX = startPosX;
		return startPosX;
	}
	
	/**
	 * Set the X start position of the new EL item on the canvas.
	 * @param startPosX the start X position
	 */
	public void setStartPosX(int startPosX) {
		// This also overwrites endPosX. Call setEndPosX afterwards if the end must differ.
		this.startPosX = startPosX;
		this.endPosX = startPosX;
	}
	
	/**
	 * Set the X end position of the new EL item on the canvas.
	 * @param endPosX the end X position
	 */
	public void setEndPosX(int endPosX) {
		this.endPosX = endPosX;
	}

	/**
	 * Set the Y end position of the new EL item on the canvas.
	 * @param endPosY the end Y position
	 */
	public void setEndPosY(int endPosY) {
		this.endPosY = endPosY;
	}
	
	/**
	 * Increase the Y end position of the new EL item on the canvas.
	 * @return the increased endPosY
	 */
	public int increaseEndPosY() {
		// This has no lower bound or counterpart. For example, 0 becomes 100.
		endPosY = endPosY+100;
		return endPosY;
	}

	/**
	 * Set the moduleIdCounter.
	 * @param moduleIdCounter the moduleIdCounter to set
	 */
	public void setModuleIdCounter(long moduleIdCounter) {
		this.moduleIdCounter = moduleIdCounter;
	}
	
	/**
	 * Increase the moduleIdCounter by 1.
	 * @return the moduleIdCounter increased
	 */
	public long increaseModuleIdCounter() {
		this.moduleIdCounter++;
		return this.moduleIdCounter;
	}
	
	/**
	 * Decrease the moduleIdCounter by 1.
	 * @return the moduleIdCounter decreased
	 */
	public long decreaseModuleIdCounter() {
		this.moduleIdCounter--;
		return this.moduleIdCounter;
	}		
	
	/**
	 * Get the moduleIdCounter increased by 1 and as String.
	 * @return the moduleIdCounter increased as String
	 */
	public String increaseModuleIdCounterAsString() {
		// The counter is incremented before conversion: with a counter of 5 this returns "6" and
		// the counter is 6.
		return String.valueOf(increaseModuleIdCounter());
	}
	
	
    /**
     * Create new ELProcessingData instance with new type, startId, endId; the start positions are taken from
     * the end positions of the given data. The endPosX and endPosY are set to 0!
     * @return the new ELProcessingData object
     */
	public static ELProcessingData newInstance(String type,
											  long startId,
											  long endId,
											  ELProcessingData procData) {
		// The new item starts where procData ended, and its end positions start at 0. The counter
		// is copied as a primitive, so later increments on either object do not affect the other.
		return new ELProcessingData(type, 
															startId,
															endId,
															procData.getEndPosX(), 
															0,
															procData.getEndPosY(),
															0,
															procData.getModuleIdCounter());
	}		
    
	/**
	 * Get the entity data as string.
	 * @return the entity data as string
	 */
	public String toString() {
		return "type=" + this.type + ", " +
							   "startId=" + this.startId + ", " +
							   "endId=" + endId + ", " +
							   "startPosX=" + startPosX + ", " +
							   "endPosX=" + endPosX + ", " +
							   "startPosY=" + startPosY + ", " +
							   "endPosY=" + endPosY + ", " +
							   "moduleIdCounter=" + moduleIdCounter;
	}	
	
}
