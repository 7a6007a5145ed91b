package com.velnonex.ibis.plugins.db.dialogs.connectionpool;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionPoolingModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dialog for editing the connection pooling properties of a database connection.
 */
public class DBConnectionPoolDialog extends AbstractDialog{
	
    private static final long serialVersionUID = -6752739967560718951L;
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(DBConnectionPoolDialog.class);
    
    
    /**
     * Preset queries, keyed by database type. hasUserDefinedQuery treats any value here as a
     * default, even one belonging to another driver, so adding an entry changes which queries
     * count as user defined.
     */
    private static final HashMap<String,String> validationQueries = new HashMap<String,String>();
    
    static {
    	validationQueries.put("DB2", "SELECT  1  FROM  SYSIBM.SYSDUMMY1");
    	validationQueries.put("INFORMIX", "SELECT  1  FROM \"informix\".SysTables WHERE TabID = 1");
    	validationQueries.put("ORACLE", "SELECT  1  FROM  DUAL");
    	validationQueries.put("MSSQL", "SELECT  1");
    	validationQueries.put("MYSQL", "SELECT  1");
    	validationQueries.put("POSTGRE", "SELECT  1");
    	validationQueries.put("H2", "SELECT  1  FROM  DUAL");
    }
    
    /**
     * panel for the connection pooling properties
     */
    public DBConnectionPoolPanel fConnectorPoolPanel = null;
    
    
	/**
	 * 
	 * @param parentComponent
	 */
	public DBConnectionPoolDialog(Component parentComponent) {
		super(parentComponent);
		// fConnectorPoolPanel stays null until createInputPane runs. Every delegating method below
		// relies on that having happened.
		init();
	}
	
	
	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout(5,5));
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		fConnectorPoolPanel = new DBConnectionPoolPanel();
		panel.add(fConnectorPoolPanel,BorderLayout.CENTER);
	
		return panel;
	}

    @Override
    protected void doOkAction() {
    	//save the panel
    	fConnectorPoolPanel.savePanel();
    	// The panel is saved before the base OK handling, so its values are stored by the time
    	// that handling runs.
    	super.doOkAction();
    }
    
    public DBConnectionPoolingModel getDefaultModel(){
    	return fConnectorPoolPanel.getDefaultModel();
    }
    
	
	@Override
	protected String getDialogDescription() {
		return getLangString("DBConnectionPoolingDialogDescription");
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("DBConnectionPoolingDialogTitle");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}
	
	public DBConnectionPoolingModel getModel() {
		return fConnectorPoolPanel.getModel();
	}

	
	private void init(){
	    buildDialog();
	    setSize(650, 600);
	    setTitle(getDialogTitle());
	    
	}
	
	/**
	 * 
	 * @return the validation query from the text field; can be empty
	 */
	public String getValidationQuery(){
		return fConnectorPoolPanel.getValidationQuery();
	}
	
    /**
     * if driver has a known default validation query, and this query is used, set this as default
     * otherwise, use the user defined query
     * @param driverName - the driver name
     */
	public void setValidationQuery(String driverName){
		Tracer.debug("setValidationQuery - driverName:" + driverName);
		// A user-defined query is kept. Otherwise the field is overwritten, with an empty string
		// when the driver is unknown.
		if(! hasUserDefinedQuery(driverName)){
			fConnectorPoolPanel.setValidationQuery(getValidationQueryByDriver(driverName));
		}
	}
	
	/**
	 * check if the validation query is user defined - this is the case if the current validation query is different than every default value of the query map
	 * @param driverName 
	 * @return true if a query which is not one of the preset queries has been set by the user
	 */
	public boolean hasUserDefinedQuery(String driverName){
		boolean userDefined = false;
		// This reads the query from the model, not the text field that getValidationQuery returns.
		String currentQuery = this.fConnectorPoolPanel.getModel().getValidationQuery();
		// check if a query is set
		if (StringUtil.isSet(currentQuery)){
            boolean presetQueryFound = false;
            for (String value : validationQueries.values()) {
				// Only leading and trailing blanks are ignored. Case and inner spacing must match
				// exactly, so "SELECT 1" with a single space counts as user defined.
				if (currentQuery.trim().equals(value.trim())){
					presetQueryFound = true;
				}
			}
            if (presetQueryFound == false){
            	userDefined = true;
            }
		}
		return userDefined;
	}
	
    /**
     * returns a default validation query, based on the driver name (case insensitive)
     * 
     * @param driverName - the driver name e.g. "com.mysql.jdbc.Driver", "DB2", ...
     * @return The validation query for this driver name. If no < b >known< /b > driver name is set, an empty string is returned.
     */
    public static String getValidationQueryByDriver( String driverName ){
    	// Empty is returned for a null, empty or unrecognised driver name.
    	String query = "";
     
        if (StringUtil.isNotSet(driverName)){
            Tracer.warn("getValidationQuery: empty driverName given");
            return query;
        }
        
        Tracer.debug("getValidationQuery - driverName: " + driverName);
        
        // The first matching substring wins, so order matters. The short "H2" is tested last so
        // that more specific names match first.
        if (driverName.toUpperCase().contains("DB2")){
            query = validationQueries.get("DB2");
        } else if (driverName.toUpperCase().contains("INFORMIX")){
            query = validationQueries.get("INFORMIX");
        } else if (driverName.toUpperCase().contains("ORACLE")){
            query = validationQueries.get("ORACLE");
        } else if (driverName.toUpperCase().contains("MSSQL")  ||
        		   driverName.toUpperCase().contains("SQL SERVER") ||
        		   driverName.toUpperCase().contains("SQLSERVER") ||
        		   driverName.toUpperCase().contains("JTDS")) {
            query = validationQueries.get("MSSQL");
        } else if (driverName.toUpperCase().contains("MYSQL")){
            query = validationQueries.get("MYSQL");
        } else if (driverName.toUpperCase().contains("POSTGRE")){
           query = validationQueries.get("POSTGRE");
        } else if (driverName.toUpperCase().contains("H2")){
           query = validationQueries.get("H2");
        }  else {
            Tracer.warn("No validation query found for driver '"+driverName+"'");
        }
        
        return query;
     }

	/**
	 * initialize the panel with a connectionmodel
	 * @param model
	 */
	public void setModel(DBConnectionModel model) {
		fConnectorPoolPanel.setModel(model);
	}
    


	/**
	 * validates the connection pooling panel
	 */
	@Override
	protected boolean validateDialog() {
    	return fConnectorPoolPanel.validatePanel();
	}
	
	public void setViewMode(boolean fViewMode){
		// This only disables. Passing false does not re-enable the components.
		if (fViewMode){
			ComponentUtils.setEnableComponents(fConnectorPoolPanel, false);
			}
	}

	/**
	 * 
	 * @param testOnBorrow
	 * @see method with the same name in DBConnectionPoolPanel
	 */
	public void setTestOnBorrow(boolean testOnBorrow) {
		fConnectorPoolPanel.setTestOnBorrow(testOnBorrow);
	}
	
	@Override
	public String getComponentName() {
		return "DBConnectionPool";
	}
	
	@Override
	public String getHelpIdentifier() {
		return "Plugin.Database Connector.Connection Pooling Properties";
	}
}
