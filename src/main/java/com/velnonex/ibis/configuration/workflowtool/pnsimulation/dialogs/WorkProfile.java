package com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs;

/**
 * 
 * Simple data container for a predefined work profile.
 * Each working hour of each working day of each working week 
 * is represented as a boolean value (TRUE for work, otherwise FALSE). 
 *
 */
public class WorkProfile
{
	/**
	 * Indexed [hour][day], not [day][hour]. Every accessor takes the hour first.
	 */
	protected boolean[][] data;

	/**
	 * @param hourOfDayLength length of the hour of the day array
	 * @param dayOfWeekLength length of the day of week array
	 */
	public WorkProfile(int hourOfDayLength, int dayOfWeekLength) {
		this.data = new boolean[hourOfDayLength][dayOfWeekLength];
	}
	
	/**
	 * only day of week array length value needs to be set, 
	 * hour of day array length default value will be set by construct call 
	 * @param dayOfWeekLength length of the day of week array
	 */
	public WorkProfile(int dayOfWeekLength) {
		this.data = new boolean[24][dayOfWeekLength];
	}
	
	/**
	 * @param hourOfDayValue value of the hour
	 * @param dayOfWeekValue value of the day of week
	 */
	public final void setTrue(int hourOfDayValue, int dayOfWeekValue) {
		this.data[hourOfDayValue][dayOfWeekValue] = true;
	}
	
	/**
	 * @param hourOfDayValue value of the hour
	 * @param dayOfWeekValue value of the day of week
	 */
	public final void setFalse(int hourOfDayValue, int dayOfWeekValue) {
		this.data[hourOfDayValue][dayOfWeekValue] = false;	
	}

	/**
	 * @param hourOfDayValue value of the hour
	 * @param dayOfWeekValue value of the day of week
	 * @return value of data array at given position
	 */
	public boolean  getDataAt(int hourOfDayValue, int dayOfWeekValue) {
		return this.data[hourOfDayValue][dayOfWeekValue];
	}
	
	/**
	 * set default work time profile
	 */
	public final void toDefaultWorkProfile() {
		// This is fixed to 7 days and 24 hours, so a profile built with fewer of either throws
		// ArrayIndexOutOfBoundsException. Days 0-4 and hours 8-17 are working, which is 10 hours ×
		// 5 days = 50 true slots.
		for( int i = 0; i < 7; i++ ) {
			for( int j = 0; j < 24; j++ ) {
				if( i < 5 && j > 7 && j < 18 ) {
					setTrue(j, i);
				} else {
					setFalse(j, i);
				}
			}
		}
	}
	
	/**
	 * @return true if the current work profile is equal to the default work profile
	 */
	public final boolean isDefaultWorkProfile() {
		// This must test the same condition as toDefaultWorkProfile. Change both together or a
		// freshly defaulted profile will not compare as default.
		for( int i = 0; i < 7; i++ ) {
			for( int j = 0; j < 24; j++ ) {
				if( i < 5 && j > 7 && j < 18 ) {
					if( this.getDataAt(j, i) == false ) {
						return false;
					}
				} else {
					if( this.getDataAt(j, i) == true ) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
