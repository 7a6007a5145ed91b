package com.velnonex.ibis.configuration.workflowtool.pnsimulation.model;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.WorkProfile;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.engine.CostTimeCalculator;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

/**
 * Cumulate all simulation lane information
 *
 */
public class SimulationLaneSettings {
	/**
	 * Profile with work times.
	 */
	private WorkProfile workProfile = new WorkProfile(7);
	
	/**
	 * Static hourly rate of the lane.
	 */
	private double hourlyRate;
	
	/**
	 * HourlyRate XPath expression
	 */
	private String hourlyRateXPath;
	
	/**
	 * Initialization workflow file (name)
	 */
	private String initializationWorkflowIdentifier;
	
	/**
	 * Static number of simulated lane participants.
	 */
	private int numberOfEmployees;
	
	/**
	 * XPath expression with resoled number of lane participants.
	 */
	private String numberOfEmployeesXPath;
	
	
	/**
	 * Constructor which initializes an intialization of a simulation lane settings object.
	 * @param theHourlyRate				The intialization attributes all in one parameter. See the getter for a 
	 * 									detailed description of the attribute.
	 * @param theHourlyRateXPath		The intialization attributes all in one parameter. See the getter for a 
	 * 									detailed description of the attribute.
	 * @param theInitializationWorkflowIdentifier
	 * 									The intialization attributes all in one parameter. See the getter for a 
	 * 									detailed description of the attribute.
	 * @param theNumberOfEmployees		The intialization attributes all in one parameter. See the getter for a 
	 *									detailed description of the attribute.
	 * @param theNumberOfEmployeesXPath	The intialization attributes all in one parameter. See the getter for a 
	 *									detailed description of the attribute.
	 * @param theWorkProfile			The intialization attributes all in one parameter. See the getter for a 
	 *									detailed description of the attribute.
	 */
	public SimulationLaneSettings(double theHourlyRate, String theHourlyRateXPath, String theInitializationWorkflowIdentifier, 
			int theNumberOfEmployees, String theNumberOfEmployeesXPath,
			WorkProfile theWorkProfile) {
		// The work profile is stored by reference, so later changes to the passed object show up
		// in these settings.
		hourlyRate = theHourlyRate;
		hourlyRateXPath = theHourlyRateXPath;
		initializationWorkflowIdentifier = theInitializationWorkflowIdentifier;
		numberOfEmployees = theNumberOfEmployees;
		numberOfEmployeesXPath = theNumberOfEmployeesXPath;
		
		workProfile = theWorkProfile;
	}
	
	/**
	 * Constructor that takes a {@link MapProperty} and initializes it's settings with
	 * this one.
	 * @param mapProperty
	 */
	public SimulationLaneSettings(MapProperty mapProperty) {
		// don't forget to change the method setValuesToMapProperty() if you add 
		// a new field in the settings class
		setNumberOfEmployees(BPMNBaseElement.getIntegerPropertyValue("PNSimulation.MaxEmployees", mapProperty, 1));
		// These defaults (1 employee, rate 1.0, default profile, null XPaths and identifier) are
		// exactly the values setValuesToMapProperty leaves out. Saving and reloading therefore
		// gives the same settings back.
		setHourlyRate(BPMNBaseElement.getDoublePropertyValue("PNSimulation.CostRate", mapProperty, 1.0));
		// The working-hours entry must be a ListProperty or absent. An absent entry yields the
		// default profile.
		setWorkProfile(CostTimeCalculator.listPropertyToWorkProfile((ListProperty) mapProperty.get("PNSimulation.WorkingHours")));
		setNumberOfEmployeesXPath(BPMNBaseElement.getStringPropertyValue("PNSimulation.MaxEmployees.XPath", mapProperty, null));
		setHourlyRateXPath(BPMNBaseElement.getStringPropertyValue("PNSimulation.CostRate.XPath", mapProperty, null));
		setInitializationWorkflowIdentifier(BPMNBaseElement.getStringPropertyValue("PNSimulation.laneInitialization", mapProperty, null));
	}
	
	/**
	 * Hourly rate of the simulation lane (if set).
	 * @return The hourly rate.
	 */
	public final double getHourlyRate() {
		return hourlyRate;
	}
	
	/**
	 * HourlyRate x-path expression (if set).
	 * @return xPath as String.
	 */
	public final String getHourlyRateXPath() {
		return hourlyRateXPath;
	}
	
	/**
	 * Initialization workflow identifier (if set).
	 * @return Initialization workflow identifier.
	 */
	public final String getInitializationWorkflowIdentifier() {
		return initializationWorkflowIdentifier;
	}
	
	/**
	 * Simulation lane capacity (if set).
	 * @return NumberOfEmployees
	 */
	public final int getNumberOfEmployees() {
		return numberOfEmployees;
	}
	
	/**
	 * XPath expression to resolve the capacity of the lane (if set).
	 * @return The XPath String descriptor.
	 */
	public final String getNumberOfEmployeesXPath() {
		return numberOfEmployeesXPath;
	}
	
	/**
	 * Working plan of the lane (workhours per day).
	 * @return The currently active {@link WorkProfile}.
	 */
	public final WorkProfile getWorkProfile() {
		// This returns the live profile object, so changes made through it alter these settings.
		return workProfile;
	}
	
	/**
	 * Sets the simulation lanes hourly rate.
	 * @param theHourlyRate the hourlyRate to set
	 */
	public final void setHourlyRate(double theHourlyRate) {
		hourlyRate = theHourlyRate;
	}
	
	/**
	 * Sets the XPath expression for the hourly rate.
	 * @param theHourlyRateXPath the hourlyRateXPath to set
	 */
	public final void setHourlyRateXPath(String theHourlyRateXPath) {
		hourlyRateXPath = theHourlyRateXPath;
	}

	/**
	 * Sets the name of the process that should be used to initialize the lane.
	 * @param theInitializationWorkflowIdentifier the initializationWorkflowIdentifier to set
	 */
	public final void setInitializationWorkflowIdentifier(String theInitializationWorkflowIdentifier) {
		initializationWorkflowIdentifier = theInitializationWorkflowIdentifier;
	}

	/**
	 * Sets the static number of lane participants.
	 * @param theNumberOfEmployees the numberOfEmployees to set
	 */
	public final void setNumberOfEmployees(int theNumberOfEmployees) {
		numberOfEmployees = theNumberOfEmployees;
	}

	
	/**
	 * Sets the XPath expression for lane capacities.
	 * @param theNumberOfEmployeesXPath the numberOfEmployeesXPath to set
	 */
	public final void setNumberOfEmployeesXPath(String theNumberOfEmployeesXPath) {
		numberOfEmployeesXPath = theNumberOfEmployeesXPath;
	}
	
	/**
	 * Sets the currently active {@link WorkProfile}.
	 * @param theWorkProfile the workProfile to set
	 */
	public final void setWorkProfile(WorkProfile theWorkProfile) {
		workProfile = theWorkProfile;
	}
	
	/**
	 * Stores currently set settings to the parameter {@link MapProperty}
	 * @param mapProperty The map property, where the settings should be saved.
	 */
	public void setValuesToMapProperty(MapProperty mapProperty){
		
		// A value equal to its constructor default is not written. This method only sets keys and
		// never removes them from the map.
		if(getHourlyRate() != 1.0) {
			mapProperty.setProperty(new DoubleProperty("PNSimulation.CostRate", getHourlyRate()));
		}
		
		if (getNumberOfEmployees() != 1) {
			mapProperty.setProperty(new IntegerProperty("PNSimulation.MaxEmployees", getNumberOfEmployees()));
		}
		
		// Only a profile that differs from the default is stored. It is stored as a list named
		// "PNSimulation.WorkingHours", the only name listPropertyToWorkProfile accepts.
		if(!workProfile.isDefaultWorkProfile()) {
			mapProperty.setProperty(CostTimeCalculator.workProfileToListProperty(workProfile));
		}
		
		// Null and empty strings both count as unset and are not written, so both are read back
		// with the default null.
		if ((getHourlyRateXPath() != null) && !getHourlyRateXPath().equals("")){
			mapProperty.setProperty(new StringProperty("PNSimulation.CostRate.XPath", getHourlyRateXPath()));
		}
		
		if ((getNumberOfEmployeesXPath() != null) && !getNumberOfEmployeesXPath().equals("")){
			mapProperty.setProperty(new StringProperty("PNSimulation.MaxEmployees.XPath", getNumberOfEmployeesXPath()));
		}
		
		if ((getInitializationWorkflowIdentifier() != null) && !getInitializationWorkflowIdentifier().equals("")){
			mapProperty.setProperty(new StringProperty("PNSimulation.laneInitialization", getInitializationWorkflowIdentifier()));
		}
		
	}
}
