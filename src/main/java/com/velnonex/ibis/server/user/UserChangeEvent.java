package com.velnonex.ibis.server.user;

import com.velnonex.ibis.utils.IBISUserEntity;

/**
 * A user change event represents a single distinct user-specific event also
 * informing about the old user values and the newly set values
 */
public class UserChangeEvent {
	
	/**
	 * Kinds of change; the two-argument constructor always uses GENERIC.
	 */
	public static enum EventType {
		GENERIC,
		USER_LOCKED_WRONG_PASSWORD,
		USER_LOCKED_INACTIVE,
		USER_DELETED_INACTIVE,
		USER_DELETED;
	};
	
	
	/**
	 * Either value may be null, since the constructors accept both as optional.
	 */
	private final IBISUserEntity oldValue;
	private final IBISUserEntity newValue;
	private final EventType type;

	/**
	 * Creates a new UserChangeEvent of type {@link EventType#GENERIC}. All values are optional.
	 * 
	 * @param oldValue the user object before this change occured
	 * @param newValue the new user object including the change
	 */
	public UserChangeEvent(IBISUserEntity oldValue, IBISUserEntity newValue){
		this.oldValue = oldValue;
		this.newValue = newValue;
		
		this.type = EventType.GENERIC;
	}
	

	/**
	 * Creates a new UserChangeEvent. All values are optional.
	 * 
	 * @param type the kind of change
	 * @param oldValue the user object before this change occured
	 * @param newValue the new user object including the change
	 */
	public UserChangeEvent(EventType type, IBISUserEntity oldValue, IBISUserEntity newValue){
		this.oldValue = oldValue;
		this.newValue = newValue;
		
		// The type is stored unchecked, so it can be null when passed as null.
		this.type = type;
	}

	/** {@link #type}
	 * 
	 * @return the kind of change
	 */
	public EventType getType() {
		return type;
	}
	
	/** {@link #oldValue}
	 * 
	 * @return the user object before the change
	 */
	public IBISUserEntity getOldValue() {
		return oldValue;
	}

	/** {@link #newValue}
	 * 
	 * @return the user object including the change
	 */
	public IBISUserEntity getNewValue() {
		return newValue;
	}
	
	@Override
	public String toString() {
		// The text includes the full string form of both user objects.
		return "UserChangeEvent{" +
				"newValue=" + newValue +
				", oldValue=" + oldValue +
				", type=" + type +
				'}';
	}
}
