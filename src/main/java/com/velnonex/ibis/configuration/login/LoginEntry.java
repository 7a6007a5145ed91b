package com.velnonex.ibis.configuration.login;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.utils.StringUtil;

/**
 * 
 * a login entry form the saved connections
 */
public class LoginEntry implements Comparable<Object> {
    
    /**
     * Shared by all entries: new entries take the next value and loaded entries raise it to their
     * id, so a new entry's id is above every id given out by either constructor.
     */
    private static int maxCounter = 0;
    
    private final ResourceManager bundle =
            ResourceManager.getInstance(LoginEntry.class, "login");
    
    /**
     * a self generated id identifying the entry
     */
    private int id;
    
    /**
     * the user provided name of the connection
     */
    private String connectionName;
    
    /**
     * the user provided comment to the connection
     */
    private String connectionComment;
    
    /**
     * if <code>true</code> the password is stored in the login data
     */
    private boolean savePassword;
    
    /**
     * if <code>true</code> saving the password is possible in the current config
     */
    private boolean savingPasswordPossible;
    
    /**
     * initialized to a new connection data 
     */
    private ConnectionData connectionData = new ConnectionData();

    /**
     * the language of this login entry
     */
    private String language;

    /**
     * creates a new login entry with the given name.
     * 
     * @param name
     *      the name of the connection
     */
    public LoginEntry(String name) {
        // Pre-increment, so the first new entry in a fresh process gets id 1.
        id = ++maxCounter;
        connectionName = name;
        connectionComment = null;
        savePassword = false;
        savingPasswordPossible = false;
        language = "";
    }
    
    /**
     * create a <code>LoginEntry</code> from the given <code>LoginData</code> and <code>ConnectionData</code>.
     * @param loginData
     *            the login data to create the instance of
     * @param connectionData
     *            the connection data of the entry
     */
    public LoginEntry(LoginData loginData, ConnectionData connectionData) {
        id = loginData.getId();
        connectionName = loginData.getName();
        connectionComment = loginData.getComment();
        savePassword = loginData.isSavePassword();
        savingPasswordPossible = loginData.isSavingPasswordPossible();
        this.connectionData = connectionData;
        language = loginData.getLanguage();
        // Loaded ids push the counter up so that entries created later do not reuse them.
        maxCounter = Math.max(maxCounter, id);
    }
    
    /**
     * gets the identifier of this connections data.
     * 
     * @return the stored id.
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        // Changing the id changes equals and hashCode and does not update the shared counter.
        this.id = id;
    }

    /**
     * gets the user provided (entered inside the AdvancedLoginDialog ) name of the connection
     * 
     * @return the stored name.
     */
    public String getConnectionName() {
        return connectionName;
    }

    /**
     * sets the name of the given connection
     * 
     * @param connectionName the name to set
     */
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * Gets the comment for the given entry. 
     * 
     * @see #setConnectionComment(String)
     * @return the stored comment. 
     */
    public String getConnectionComment() {
        return connectionComment;
    }

    /**
     * Sets the comment for the connection.
     * 
     * @param connectionComment the comment to set
     */
    public void setConnectionComment(String connectionComment) {
        this.connectionComment = connectionComment;
    }    
    
    /**
     * gets the connection data for the given entry.
     * 
     * @return the connection data
     */
    public ConnectionData getConnectionData() {
        return connectionData;
    }
    
    /**
     * sets the connection data for the given entry.
     * 
     * @see ConnectionData
     * @param connectionData from to set
     */
    public void setConnectionData(ConnectionData connectionData) {
        // Rejects null here; the constructor taking LoginData stores its connection data without
        // this check.
        if (connectionData == null) {
            throw new NullPointerException("connection data must not be null");
        }
        this.connectionData = connectionData;
    }

    /**
     * Gets the flag that indicates if the password should be
     * saved inside the login entry
     *
     * @return <code>true</code> if the password should be saved
     *          other wise <code>false</code>
     */
     public boolean isSavePassword() {
        return savePassword;
    }

    /**
     * sets the flag that indicates if the password is 
     * saved in the login entry.
     * 
     * @param savePassword the indicator to be set.
     */
    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    /**
     * Gets the flag that indicates if the password could
     * be saved in the currently set configuration of the
     * workbench.
     * 
     * 
     * @return <code>true</code> if the password can be saved
     *          otherwise <code>false</code>.
     */
    public boolean isSavingPasswordPossible() {
        return savingPasswordPossible;
    }

    /**
     * set if the password can be saved or not
     * @param savingPasswordPossible the value to set
     */
    public void setSavingPasswordPossible(boolean savingPasswordPossible) {
        this.savingPasswordPossible = savingPasswordPossible;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    
    
    /**
     * returns the name.  If the user provided name is not set
     * the localized "no connection name" text is returned. 
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Falls back to localized text when the user has set no name.
        if (StringUtil.isSet(connectionName)) {
            return connectionName;
        }
        return getLangString("login.dialog.noConnectionName");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and hash code depend only on the id; name, comment and connection data are
        // ignored. Two entries with the same id count as the same entry, for example when a list
        // selects by value.
        if (this == obj) {
            return true;
        }
        if (obj instanceof LoginEntry) {
            LoginEntry that = (LoginEntry) obj;
            return this.id == that.id;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return this.id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Object o) {
        // Orders by name ignoring case, then by id, so entries with equal names still get a fixed
        // order; for example "prod" (id 3) sorts after "Prod" (id 2). Any other type is rejected.
        if (o instanceof LoginEntry) {
            LoginEntry that = (LoginEntry) o;
            int stringCompareResult = String.CASE_INSENSITIVE_ORDER.compare(
                    this.connectionName == null ? "" : this.connectionName,
                    that.connectionName == null ? "" : that.connectionName);
            if (stringCompareResult == 0) {
                if (this.id == that.id) {
                    return 0;
                }
                return (this.id < that.id) ? -1 : 1;
            }
            return stringCompareResult;
        }
        throw new IllegalArgumentException("Must be " + LoginEntry.class.getName());
    }
    
    private String getLangString(String key) {
        return bundle.getString(key);
    }

}
