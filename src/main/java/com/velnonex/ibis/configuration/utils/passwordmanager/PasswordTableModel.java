package com.velnonex.ibis.configuration.utils.passwordmanager;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

/**
 * The table model used for the password manager.
 */
public class PasswordTableModel extends AbstractBaseTableModel<PasswordTableModel.PasswordRow> {

	/**
	 * Must equal the number of header strings passed in the constructor (three).
	 */
	private static final int COLUMN_HEADER_LENGTH = 3;

	/**
	 * Constructor.
	 */
	public PasswordTableModel() {
		super(new String[] {
                BasePanel.getLangString("PasswordManagerTable.Header.AliasName"),
                BasePanel.getLangString("PasswordManagerTable.Header.Username"),
                BasePanel.getLangString("PasswordManagerTable.Header.Password")
            });
	}

	@Override
	public Class<PasswordRow> getRowClass() {
		return PasswordRow.class;
	}

	@Override
    public Object getValueAt(final PasswordRow row, final int columnIndex) {
        switch (columnIndex) {
            case 0:
                return row.getAlias();
            case 1:
                return row.getUserName();
            // Column 2 and any other index fall through to the password.
            default:
                return row.getPassword();
        }
	}

	@Override
	public int getColumnCount() {
		return COLUMN_HEADER_LENGTH;
	}

	@Override
    public void setValueAt(final Object value, final int rowIndex, final int columnIndex) {
        // value must be a whole PasswordRow, otherwise ClassCastException; the column index is
        // ignored.
        this.rows.set(rowIndex, (PasswordRow) value);
    }

	@Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        // No cell is edited in place; changes go through EditPasswordDialog.
        return false;
    }

	/**
	 * An immutable representation of a table row.
	 */
	public static final class PasswordRow {

    /**
     * The alias name.
     */
    private String alias = null;

    /**
     * The username.
     */
    private String username = null;

    /**
     * The password.
     */
    private String password = null;

    /**
     * Constructor.
     *
     * @param aliasParam
     *            the alias to display.
     * @param user
     *            the username.
     * @param pw
     *            the password.
     */
    public PasswordRow(final String aliasParam, final String user, final String pw) {
        super();
        // Alias and user name are required; the password may be null or empty.
        if (StringUtil.isNotSet(aliasParam)) {
            throw new IllegalArgumentException("Parameter 'alias' is not set");
        }
        if (StringUtil.isNotSet(user)) {
            throw new IllegalArgumentException("Parameter 'username' is not set");
        }
        this.alias = aliasParam;
        this.username = user;
        this.password = pw;
    }

    /**
     * Getter for the alias.
     *
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Getter for the username.
     *
     * @return the username
     */
    public String getUserName() {
        return username;
    }

    /**
     * Getter for the password.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

}

}
