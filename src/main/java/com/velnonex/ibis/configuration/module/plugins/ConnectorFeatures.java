package com.velnonex.ibis.configuration.module.plugins;

import com.velnonex.ibis.utils.StringUtil;

/**
 * ConnectorFeatures
 */
public class ConnectorFeatures {

	/**
	 * Option levels for the scheduler and listener options, not bit flags. YES has the same value
	 * 3 as INPUT_LISTENER, so keep the two sets apart.
	 */
	public static final int NO = 0;
	public static final int MANDATORY = 1;
    public static final int OPTIONAL = 2;
    public static final int YES = 3;
    /**
     * Connector kinds are powers of two so they combine with OR. The listener variants add bit 1,
     * e.g. INPUT_LISTENER = 2|1 = 3, MEDIUM_LISTENER = 5, OUTPUT_LISTENER = 9.
     */
    private static final int LISTENER = 1;
    public static final int INPUT_CONNECTOR = 2;
    public static final int MEDIUM_CONNECTOR = 4;
    public static final int OUTPUT_CONNECTOR = 8;
    public static final int INPUT_LISTENER = INPUT_CONNECTOR | LISTENER;
    public static final int MEDIUM_LISTENER = MEDIUM_CONNECTOR | LISTENER;
    public static final int OUTPUT_LISTENER = OUTPUT_CONNECTOR | LISTENER;

	private boolean isRemoteConnector = false;
	/**
	 * Neither scheduler nor listener is offered until a plugin sets them.
	 */
	private int schedulerOption = NO;
	private int listenerOption = NO;

    /**
     * By default a connector is input only. Medium and output must be switched on explicitly.
     */
    private boolean isInputConnector 	= true;
    private boolean isOutputConnector 	= false;
    private boolean isMediumConnector 	= false;

    /**
     * All descriptions stay null until set, and null counts as unset in
     * isAtLeastOneDescriptionSet.
     */
    private String inputListenerDescription	= null;
    private String inputConnectorDescription	= null;
    private String mediumListenerDescription	= null;
    private String mediumConnectorDescription	= null;
    private String outputListenerDescription	= null;
    private String outputConnectorDescription	= null;

	public ConnectorFeatures() {
		super();
	}

    public boolean isMediumConnector() {
        return this.isMediumConnector;
    }

    public void setMediumConnector( boolean isMediumConnector ) {
        this.isMediumConnector = isMediumConnector;
    }

    public boolean isOutputConnector() {
        return isOutputConnector;
    }

    public void setOutputConnector( boolean isOutputConnector ) {
        this.isOutputConnector = isOutputConnector;
    }

    public boolean isInputConnector() {
        return isInputConnector;
    }

    public void setInputConnector( boolean isInputConnector ) {
        this.isInputConnector = isInputConnector;
    }

	/**
	 * Returns the listener option of the Connector (NO, MANDATORY, OPTIONAL or YES).
	 */
	public int getListenerOption() {
		return listenerOption;
	}

	/**
	 * Sets the listener option of the Connector (NO, MANDATORY, OPTIONAL or YES).
	 */
	public void setListenerOption( int listenerOption ) {
		// Stored unchecked. Any int is accepted, not only the four option levels.
		this.listenerOption = listenerOption;
	}

	/**
	 * Description: Returns if the Connector should be started on a Remote Host.
	 * @return boolean isRemoteConnector
	 * 		   true	 - if the defined connector will be started on a remote host. <br>
	 * 		   false - otherwise.
	 */
	public boolean isRemoteConnectorSupported() {
		return isRemoteConnector;
	}

	/**
	 * Description: Sets if the defined Connector will be started on a Remote Host.
	 * @param isRemoteConnector boolean
	 * 	true - if the defined connector will be started on a remote host. <br>
	 * 	false - otherwise.
	 * 	<b>Default: false</b>
	 */
	public void setRemoteConnectorSupported( boolean isRemoteConnector ) {
		this.isRemoteConnector = isRemoteConnector;
	}

	/**
	 * Description: Returns the scheduler option of the Connector (NO, MANDATORY, OPTIONAL or YES).
	 *
	 * @return int scheduler-option
	 */
	public int getSchedulerOption() {
		return schedulerOption;
	}

	/**
	 * Description: Sets the scheduler option of the Connector (NO, MANDATORY, OPTIONAL or YES).
	 *
	 * @param schedulerOption the scheduler option
	 * 	<b>Default: NO</b>
	 */
	public void setSchedulerOption( int schedulerOption ) {
		// Stored unchecked, like the listener option.
		this.schedulerOption = schedulerOption;
	}

	/**
	 * True as soon as any one of the six descriptions passes StringUtil.isSet. If all are null,
	 * the result is false.
	 */
	public boolean isAtLeastOneDescriptionSet() {
		return	StringUtil.isSet( inputConnectorDescription ) || StringUtil.isSet( inputListenerDescription ) ||
				StringUtil.isSet( mediumConnectorDescription ) || StringUtil.isSet( mediumListenerDescription ) ||
				StringUtil.isSet( outputConnectorDescription ) || StringUtil.isSet( outputListenerDescription );
	}

    /**
     * @return the inputListenerDescription
     */
    public String getInputListenerDescription() {
        return this.inputListenerDescription;
    }

    /**
     * @param inputListenerDescription the inputListenerDescription to set
     */
    public void setInputListenerDescription( String inputListenerDescription ) {
        this.inputListenerDescription = inputListenerDescription;
    }

    /**
     * @return the inputConnectorDescription
     */
    public String getInputConnectorDescription() {
        return this.inputConnectorDescription;
    }

    /**
     * @param inputConnectorDescription the inputConnectorDescription to set
     */
    public void setInputConnectorDescription( String inputConnectorDescription ) {
        this.inputConnectorDescription = inputConnectorDescription;
    }

    /**
     * @return the mediumListenerDescription
     */
    public String getMediumListenerDescription() {
        return this.mediumListenerDescription;
    }

    /**
     * @param mediumListenerDescription the mediumListenerDescription to set
     */
    public void setMediumListenerDescription( String mediumListenerDescription ) {
        this.mediumListenerDescription = mediumListenerDescription;
    }

    /**
     * @return the mediumConnectorDescription
     */
    public String getMediumConnectorDescription() {
        return this.mediumConnectorDescription;
    }

    /**
     * @param mediumConnectorDescription the mediumConnectorDescription to set
     */
    public void setMediumConnectorDescription( String mediumConnectorDescription ) {
        this.mediumConnectorDescription = mediumConnectorDescription;
    }

    /**
     * Set medium and output connector description with one parameter.
     *
     * @param centralDescription description for medium and output connector
     */
    public void setMediumAndOutputConnectorDescription( String centralDescription ) {
        // One value goes to both fields, later changes to either need their own setter, and
        // listener descriptions are left untouched.
        this.mediumConnectorDescription = centralDescription;
        this.outputConnectorDescription = centralDescription;
    }

    /**
     * @return the outputListenerDescription
     */
    public String getOutputListenerDescription() {
        return this.outputListenerDescription;
    }

    /**
     * @param outputListenerDescription the outputListenerDescription to set
     */
    public void setOutputListenerDescription( String outputListenerDescription ) {
        this.outputListenerDescription = outputListenerDescription;
    }

    /**
     * @return the outputConnectorDescription
     */
    public String getOutputConnectorDescription() {
        return this.outputConnectorDescription;
    }

    /**
     * @param outputConnectorDescription the outputConnectorDescription to set
     */
    public void setOutputConnectorDescription( String outputConnectorDescription ) {
        this.outputConnectorDescription = outputConnectorDescription;
    }
}
