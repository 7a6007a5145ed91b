/*
 * Swing panel that edits the settings of a database connection pool and turns them into a
 * DBConnectionPoolingModel. The constructor builds the controls through the create methods, which
 * fill the component fields, and then applies defaults. setModel copies a model's string values
 * into the controls, and savePanel reads them back through the public getters into a new model.
 * Paired checkboxes encode "unlimited" or "disabled" as -1. The four test checkboxes decide,
 * through setValidationQueryEnabled, whether the validation query, its test button, the interval
 * and the timeout can be edited.
 */
package com.velnonex.ibis.plugins.db.dialogs.connectionpool;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.db.cache.DBManagerCache;
import com.velnonex.ibis.configuration.utils.property.editor.HourToMilliSecondTimePeriodDialog;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionPoolingModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

/**
 * Panel whose setters and getters share one convention: a negative value selects the paired
 * "unlimited" or "disable" checkbox and puts zero in the field, and a selected checkbox is read
 * back as "-1".
 */
public class DBConnectionPoolPanel extends IBISJPanel
{

	private static final long serialVersionUID = 4849652485287581711L;

	/**
	 * Passed as the filter pattern, with the error text below, to each of the five millisecond
	 * text fields.
	 */
	private static final String PATTERN_NUMBER_ONLY = "/[0-9]+/";

	private static final IBISTracer Tracer = IBISTracer.getTracer(DBConnectionPoolPanel.class);

	/**
	 * Resource key of the error text shown by the millisecond fields' filters.
	 */
	public static final String DB_CONNECTION_POOLING_PANEL_ERROR_NO_TIME_MS = "DBConnectionPoolingPanelErrorNoTimeMS";

	/**
	 * Resource key of the title used by each browse action that opens the time period dialog.
	 */
	public static final String PROPERTY_EDITOR_TIME_PERIOD_TITLE = "PropertyEditorTimePeriodTitle";

	/** Spinner for maxActive */
	private IBISJSpinner fSpinnerMaxActive = null;

	/** Spinner for maxIdle */
	private IBISJSpinner fSpinnerMaxIdle = null;
	
	/** Spinner for minIdle */
	private IBISJSpinner fSpinnerMinIdle = null;
	
	/** Spinner for validationQueryTimeout */
	private IBISJSpinner fSpinnerValidationQueryTimeout = null;
	
	/** Spinner for removeAbandonedTimeout */
	private IBISJSpinner fSpinnerRemoveAbandonedTimeout = null;

	/** TextField for maxWait */
	private IBISJTextField fTxtMaxWait = null;

	/** TextField for maxAge */
	private IBISJTextField fTxtMaxAge = null;

	/** TextField for minEvictableIdleTimeMillis */
	private IBISJTextField fTxtMinEvictableIdleTimeMillis = null;

	/** TextField for timeBetweenEvictionRunsMillis */
	private IBISJTextField fTxtTimeBetweenEvictionRunsMillis = null;
	
	/** TextField for validationInterval */
	private IBISJTextField fTxtValidationInterval = null;

	/** TextArea for validateQuery */
	private IBISJTextArea fTxtValidateQuery = null;
	
	/** Checkbox for maxActiveUnlimited */
	private IBISJCheckBox fCkbMaxActiveUnlimited = null;
	
	/** Checkbox for maxIdleUnlimited */
	private IBISJCheckBox fCkbMaxIdleUnlimited = null;
	
	/** Checkbox for maxWaitUnlimited */
	private IBISJCheckBox fCkbMaxWaitUnlimited = null;
	
	/** Checkbox for maxAgeUnlimited */
	private IBISJCheckBox fCkbMaxAgeUnlimited = null;
	
	/** Checkbox for timeBetweenEvictionRunsMillis */
	private IBISJCheckBox fCkbTimeBetweenEvictionRunDisable = null;

	/** Checkbox for minEvictableIdleTimeMillis */
	private IBISJCheckBox fCkbTimeEvictionIdleDisable = null;
	
	/** Checkbox for jmxEnabled */
	private IBISJCheckBox fCkbJmxEnabled = null;
	
	/** Checkbox for removed abandoned */
	private IBISJCheckBox fCkRmvAbandoned = null;

	/** Checkbox for testOnBorrow */
	private IBISJCheckBox fCkbTestOnBorrow = null;

	/** Checkbox for testOnReturn */
	private IBISJCheckBox fCkbTestOnReturn = null;

	/** Checkbox for testWhileIdle */
	private IBISJCheckBox fCkbTestWhileIdle = null;

	/** Checkbox for testOnConnect */
	private IBISJCheckBox fCkbTestOnConnect = null;
	
	/** Button set the default values */
	private IBISJButton fBtnSetDefaults = null;

	/**
	 * Icon button that runs the validation query on the server. It is enabled only while a test
	 * checkbox is selected, and it is disabled while its own run is in progress.
	 */
	private IBISJButton fBtnValidateQuery;

	/**
	 * Connection model set by setModel. The validation test builds its DBManagerCache from this
	 * model's property handler, so setModel or setPropertyHandler must run before the test button
	 * is used.
	 */
	private DBConnectionModel fModel;

	/**
	 * Pooling model returned by getModel. setModel takes it from the connection model, each
	 * savePanel replaces it with a fresh one, and getModel builds it when it is still null.
	 */
	private DBConnectionPoolingModel fPoolModel;

	/**
	 * Standard constructor
	 */
	public DBConnectionPoolPanel()
	{
		super();
		setLayout(new BorderLayout(5, 5));
		// init must run first, because setDefaults reads and writes the fields that the create
		// methods assign.
		init();
		prepareComponents();
	}

	/**
	 * Puts the form in the CENTER region when the layout is a BorderLayout, as the constructor
	 * sets it, and otherwise uses a plain add.
	 */
	private void addCentered(JPanel panel)
	{
		if (getLayout() instanceof BorderLayout)
		{
			add(panel, BorderLayout.CENTER);
		}
		else
		{
			add(panel);
		}
	}

	/**
	 * Reads the trimmed query and shows an error dialog for each failing case. For example,
	 * "SELECT 1" passes, an empty text fails, "update t" fails, and "select 1 ;" fails because
	 * trimming leaves the semicolon at the end.
	 */
	private boolean checkValidationQuery()
	{
		String sql = getValidationQuery();
		if (StringUtil.isNotSet(sql))
		{
			IBISMessage.getInstance().showError(this, BasePanel.getLangString("DBConnectionPoolingPanelErrorNoValidationQuery"));
			return false;
		}
		// The prefix check lowercases the text first, so "Select" and "SELECT" are both accepted.
		if (sql.toLowerCase().startsWith("select") == false || sql.endsWith(";"))
		{
			IBISMessage.getInstance().showError(this, BasePanel.getLangString("DBConnectionPoolingPanelErrorNoSqlSelect"));
			return false;
		}
		return true;
	}

	/**
	 * Spinner from 0 to 100 that starts at 20. While the unlimited checkbox is selected the
	 * spinner is disabled, and getMaxActive returns "-1" instead of the spinner value.
	 */
	private JPanel createMaxActivePanel()
	{
		int minValue = 0;
		int maxValue = 100;
		int stepSize = 1;
		SpinnerModel model = new SpinnerNumberModel(20, minValue, maxValue, stepSize);
		fSpinnerMaxActive = IBISComponentFactory.createSpinner(model).withName("MaxActive");
		fCkbMaxActiveUnlimited = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectionPoolingPanelUnlimited")).withName("UnlimitedMaxActive");
		fCkbMaxActiveUnlimited.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				fSpinnerMaxActive.setEnabled(!fCkbMaxActiveUnlimited.isSelected());
			}
		});

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(fSpinnerMaxActive, BorderLayout.CENTER);
		panel.add(fCkbMaxActiveUnlimited, BorderLayout.EAST);
		return panel;
	}

	/**
	 * Same pattern as maxActive: a spinner from 0 to 100 starting at 20, which setDefaults then
	 * lowers to 4. The unlimited checkbox disables the spinner and makes getMaxIdle return "-1".
	 */
	private JPanel createMaxIdlePanel()
	{
		int minValue = 0;
		int maxValue = 100;
		int stepSize = 1;
		SpinnerModel model = new SpinnerNumberModel(20, minValue, maxValue, stepSize);
		fSpinnerMaxIdle = IBISComponentFactory.createSpinner(model).withName("MaxIdle");

		fCkbMaxIdleUnlimited = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectionPoolingPanelUnlimited")).withName("UnlimitedMaxIdle");
		fCkbMaxIdleUnlimited.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				fSpinnerMaxIdle.setEnabled(!fCkbMaxIdleUnlimited.isSelected());
			}
		});

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(fSpinnerMaxIdle, BorderLayout.CENTER);
		panel.add(fCkbMaxIdleUnlimited, BorderLayout.EAST);
		return panel;
	}

	/**
	 * Shows the time period dialog preset with the given milliseconds. If the dialog reports it
	 * was canceled, the passed value comes back unchanged, so the caller's field text is rewritten
	 * with the same number.
	 */
	private Long openTimeDialog(Long value)
	{
		HourToMilliSecondTimePeriodDialog myDialog = new HourToMilliSecondTimePeriodDialog(this);
		myDialog.setValue(value);
		myDialog.pack();
		myDialog.setLocationRelativeTo(this);
		myDialog.setVisible(true);
		if (myDialog.isCanceled())
		{
			return value;
		}
		else
		{
			return myDialog.getValue();
		}
	}

	/**
	 * Text field that starts at 10000, wrapped in a browse component. Its action parses the
	 * current text as a long, hands it to openTimeDialog and writes the result back. The
	 * "indefinitely" checkbox disables the field, and getMaxWait then yields "-1".
	 */
	private JPanel createMaxWaitPanel()
	{
		fTxtMaxWait = IBISComponentFactory.createTextField(String.valueOf(10000L)).withName("DefaultMaximumWait");
		BrowsableTextComponent comp = new BrowsableTextComponent(fTxtMaxWait, BasePanel.getLangString(PROPERTY_EDITOR_TIME_PERIOD_TITLE),
				new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						String time = fTxtMaxWait.getText();
						Long oldTime = Long.valueOf(time);
						Long newTime = openTimeDialog(oldTime);
						fTxtMaxWait.setText(String.valueOf(newTime));
					}
				}
		);
		// Whitespace is refused and the number-only filter is attached with its error text; the
		// last argument is passed as true.
		fTxtMaxWait.setAllowWhitespaces(false);
		fTxtMaxWait.setFilter(PATTERN_NUMBER_ONLY, BasePanel.getLangString(DB_CONNECTION_POOLING_PANEL_ERROR_NO_TIME_MS), true);
		fCkbMaxWaitUnlimited = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectionPoolingPanelIndefinitely")).withName("UnlimitedMaxWait");
		fCkbMaxWaitUnlimited.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				fTxtMaxWait.setEnabled(!fCkbMaxWaitUnlimited.isSelected());
			}
		});

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(comp, BorderLayout.CENTER);
		panel.add(fCkbMaxWaitUnlimited, BorderLayout.EAST);
		return panel;
	}

	/**
	 * Same as the maxWait panel, but the field starts at 3600000 milliseconds and the checkbox
	 * controls maxAge.
	 */
	private JPanel createMaxAgePanel()
	{
		fTxtMaxAge = IBISComponentFactory.createTextField(String.valueOf(3600000L), 6).withName("DefaultMaximumAge");
		BrowsableTextComponent comp = new BrowsableTextComponent(fTxtMaxAge, BasePanel.getLangString(PROPERTY_EDITOR_TIME_PERIOD_TITLE),
				new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						String time = fTxtMaxAge.getText();
						Long oldTime = Long.valueOf(time);
						Long newTime = openTimeDialog(oldTime);
						fTxtMaxAge.setText(String.valueOf(newTime));
					}
				}
		);
		fTxtMaxAge.setAllowWhitespaces(false);
		fTxtMaxAge.setFilter(PATTERN_NUMBER_ONLY, BasePanel.getLangString(DB_CONNECTION_POOLING_PANEL_ERROR_NO_TIME_MS), true);
		fCkbMaxAgeUnlimited = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectionPoolingPanelIndefinitely")).withName("UnlimitedMaxAge");
		fCkbMaxAgeUnlimited.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				fTxtMaxAge.setEnabled(!fCkbMaxAgeUnlimited.isSelected());
			}
		});

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(comp, BorderLayout.CENTER);
		panel.add(fCkbMaxAgeUnlimited, BorderLayout.EAST);
		return panel;
	}

	/**
	 * Unlabelled checkbox; its row label comes from the addAsRow key in init.
	 */
	private JPanel createJMXEnabledPanel()
	{
		fCkbJmxEnabled = IBISComponentFactory.createCheckBox().withName("JmxEnabled");

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(fCkbJmxEnabled, BorderLayout.WEST);
		return panel;
	}

	/**
	 * Spinner from 0 to 100 that starts at 0. There is no unlimited checkbox here, so getMinIdle
	 * always returns the spinner value.
	 */
	private JPanel createMinIdlePanel()
	{
		int minValue = 0;
		int maxValue = 100;
		int stepSize = 1;
		SpinnerModel model = new SpinnerNumberModel(0, minValue, maxValue, stepSize);
		fSpinnerMinIdle = IBISComponentFactory.createSpinner(model).withName("MinIdle");
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(fSpinnerMinIdle, BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * Spinner from 3 to 3000 that starts at 3. Its enabled state follows the test checkboxes
	 * through setValidationQueryEnabled.
	 */
	private JPanel createValidationQueryTimeoutPanel()
	{
		int minValue = 3;
		int maxValue = 3000;
		int stepSize = 1;
		SpinnerModel model = new SpinnerNumberModel(3, minValue, maxValue, stepSize);
		fSpinnerValidationQueryTimeout = IBISComponentFactory.createSpinner(model).withName("ValidationQueryTimeout");
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(fSpinnerValidationQueryTimeout, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Field that starts empty. setDefaults later passes -1, which the setter turns into "0" with
	 * the disable checkbox selected. The browse action and the checkbox work like those of the
	 * maxWait panel.
	 */
	private JPanel createTimeBetweenEvictionRunsPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		fTxtTimeBetweenEvictionRunsMillis = IBISComponentFactory.createTextField("").withName("TimeBetweenEvictionRunInMilliSeconds");
		fTxtTimeBetweenEvictionRunsMillis.setAllowWhitespaces(false);
		fTxtTimeBetweenEvictionRunsMillis.setFilter(PATTERN_NUMBER_ONLY, BasePanel.getLangString(DB_CONNECTION_POOLING_PANEL_ERROR_NO_TIME_MS), true);
		BrowsableTextComponent comp = new BrowsableTextComponent(fTxtTimeBetweenEvictionRunsMillis, BasePanel.getLangString(PROPERTY_EDITOR_TIME_PERIOD_TITLE),
				new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						String time = fTxtTimeBetweenEvictionRunsMillis.getText();
						Long oldTime = Long.valueOf(time);
						Long newTime = openTimeDialog(oldTime);
						fTxtTimeBetweenEvictionRunsMillis.setText(String.valueOf(newTime));
					}
				}
		);
		fCkbTimeBetweenEvictionRunDisable = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectionPoolingPanelDisable")).withName("DisableTimeBetweenEvitionRun");
		fCkbTimeBetweenEvictionRunDisable.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				fTxtTimeBetweenEvictionRunsMillis.setEnabled(!fCkbTimeBetweenEvictionRunDisable.isSelected());
			}
		});

		panel.add(comp, BorderLayout.CENTER);
		panel.add(fCkbTimeBetweenEvictionRunDisable, BorderLayout.EAST);
		return panel;
	}
	
	/**
	 * Minimum evictable idle time field, built like the eviction run panel. It starts empty and is
	 * filled by setDefaults with 1800000.
	 */
	private JPanel createTimeEvictionIdlePanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		fTxtMinEvictableIdleTimeMillis = IBISComponentFactory.createTextField("").withName("MinimumEvictableIdleTimeInMilliSeconds");
		fTxtMinEvictableIdleTimeMillis.setAllowWhitespaces(false);
		fTxtMinEvictableIdleTimeMillis.setFilter(PATTERN_NUMBER_ONLY, BasePanel.getLangString(DB_CONNECTION_POOLING_PANEL_ERROR_NO_TIME_MS), true);
		BrowsableTextComponent comp = new BrowsableTextComponent(fTxtMinEvictableIdleTimeMillis, BasePanel.getLangString(PROPERTY_EDITOR_TIME_PERIOD_TITLE),
				new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						String time = fTxtMinEvictableIdleTimeMillis.getText();
						Long oldTime = Long.valueOf(time);
						Long newTime = openTimeDialog(oldTime);
						fTxtMinEvictableIdleTimeMillis.setText(String.valueOf(newTime));
					}
				}
		);
		fCkbTimeEvictionIdleDisable = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectionPoolingPanelDisable")).withName("DisableTimeEvictionIdle");
		fCkbTimeEvictionIdleDisable.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				fTxtMinEvictableIdleTimeMillis.setEnabled(!fCkbTimeEvictionIdleDisable.isSelected());
			}
		});

		panel.add(comp, BorderLayout.CENTER);
		panel.add(fCkbTimeEvictionIdleDisable,	 BorderLayout.EAST);
		return panel;
	}

	/**
	 * Interval field without a checkbox; setValidationQueryEnabled switches it on and off with the
	 * test checkboxes. getValidationInterval ignores its text and returns "-1" while no test
	 * checkbox is selected.
	 */
	private JPanel createValidationIntervalPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		fTxtValidationInterval = IBISComponentFactory.createTextField("").withName("ValidationInterval");
		fTxtValidationInterval.setAllowWhitespaces(false);
		fTxtValidationInterval.setFilter(PATTERN_NUMBER_ONLY, BasePanel.getLangString(DB_CONNECTION_POOLING_PANEL_ERROR_NO_TIME_MS), true);
		BrowsableTextComponent comp = new BrowsableTextComponent(fTxtValidationInterval, BasePanel.getLangString(PROPERTY_EDITOR_TIME_PERIOD_TITLE),
				new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						String time = fTxtValidationInterval.getText();
						Long oldTime = Long.valueOf(time);
						Long newTime = openTimeDialog(oldTime);
						fTxtValidationInterval.setText(String.valueOf(newTime));
					}
				}
		);
		panel.add(comp, BorderLayout.CENTER);
		return panel;
	}

	private JPanel createValidationPanel()
	{
		// The action has empty text and only an icon, so the tooltip set below is the button's
		// only text.
		fBtnValidateQuery = IBISComponentFactory.createButton(new AbstractAction("",
				ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_host_16.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The button stays disabled during the run, and the finally block re-enables
					// it on every path, including the early return when the query check fails.
					fBtnValidateQuery.setEnabled(false);
					if (checkValidationQuery() == false)
					{
						return;
					}

					// Runs the trimmed query through a cache built on the connection model's
					// property handler and commits it to the server. A VelnonexException is traced
					// and shown as an error dialog instead of the success message.
					DBManagerCache manager = new DBManagerCache(fModel.getPropertyHandler());
					manager.addSqlStatement(getValidationQuery());
					manager.commitChangesToServer();
					IBISMessage.getInstance().showSuccess(DBConnectionPoolPanel.this,
							BasePanel.getLangString("DBConnectionPoolingPanel.Success.ValidationQuery"));
				}
				catch (VelnonexException ex)
				{
					Tracer.error("Execute query: ", ex);
					IBISMessage.getInstance().showError(DBConnectionPoolPanel.this, ex);
				}
				finally
				{
					fBtnValidateQuery.setEnabled(true);
				}
			}
		}).withName("ValidateQuery");
		fBtnValidateQuery.setPreferredSize(new Dimension(20, 20));
		fBtnValidateQuery.setMargin(new Insets(2, 2, 2, 2));
		fBtnValidateQuery.setToolTipText(BasePanel.getLangString("DBConnectionPoolingPanel.Tooltip.TestQuery"));

		fTxtValidateQuery = IBISComponentFactory.createTabTextArea(5).withName("ValidateQuery");
		// Starts disabled because no test checkbox is selected yet; setValidationQueryEnabled
		// enables it later.
		fTxtValidateQuery.setEnabled(false);

		// The scrolled text area sits in column 0 with the only horizontal weight and fills its
		// cell. The button sits in column 1, at its preferred size, anchored to the top, with a 5
		// pixel gap on the left.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(ScrollPaneFactory.createScrollPane(fTxtValidateQuery),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		panel.add(fBtnValidateQuery,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.PAGE_START, GridBagConstraints.NONE,
						new Insets(0, 5, 0, 0), 0, 0));
		return panel;
	}

	/**
	 * Enables or disables the panel's controls. A field paired with a selected unlimited or
	 * disable checkbox stays disabled even when enabled is true. The abandoned timeout spinner is
	 * the reverse: it is enabled only while its checkbox is selected.
	 */
	private void enableFields(boolean enabled)
	{
		fBtnSetDefaults.setEnabled(enabled);
		fCkbTestOnBorrow.setEnabled(enabled);
		fCkbTestOnReturn.setEnabled(enabled);
		fCkbTestWhileIdle.setEnabled(enabled);
		fCkbTestOnConnect.setEnabled(enabled);

		fCkbMaxActiveUnlimited.setEnabled(enabled);
		if (fCkbMaxActiveUnlimited.isSelected())
		{
			fSpinnerMaxActive.setEnabled(false);
		}
		else
		{
			fSpinnerMaxActive.setEnabled(enabled);
		}

		fCkbMaxIdleUnlimited.setEnabled(enabled);
		if (fCkbMaxIdleUnlimited.isSelected())
		{
			fSpinnerMaxIdle.setEnabled(false);
		}
		else
		{
			fSpinnerMaxIdle.setEnabled(enabled);
		}

		fCkbMaxWaitUnlimited.setEnabled(enabled);
		if (fCkbMaxWaitUnlimited.isSelected())
		{
			fTxtMaxWait.setEnabled(false);
		}
		else
		{
			fTxtMaxWait.setEnabled(enabled);
		}

		fCkbMaxAgeUnlimited.setEnabled(enabled);
		if (fCkbMaxAgeUnlimited.isSelected())
		{
			fTxtMaxAge.setEnabled(false);
		}
		else
		{
			fTxtMaxAge.setEnabled(enabled);
		}
		fSpinnerMinIdle.setEnabled(enabled);
		
		fCkbTimeEvictionIdleDisable.setEnabled(enabled);
		if (fCkbTimeEvictionIdleDisable.isSelected())
		{
			fTxtMinEvictableIdleTimeMillis.setEnabled(false);
		}
		else
		{
			fTxtMinEvictableIdleTimeMillis.setEnabled(enabled);
		}
		

		fSpinnerValidationQueryTimeout.setEnabled(enabled);

		fCkbTimeBetweenEvictionRunDisable.setEnabled(enabled);
		if (fCkbTimeBetweenEvictionRunDisable.isSelected())
		{
			fTxtTimeBetweenEvictionRunsMillis.setEnabled(false);
		}
		else
		{
			fTxtTimeBetweenEvictionRunsMillis.setEnabled(enabled);
		}
		
		fCkRmvAbandoned.setEnabled(enabled);
		// Unlike the other pairs, here a selected checkbox is what allows the spinner to be
		// enabled.
		if (fCkRmvAbandoned.isSelected())
		{
			fSpinnerRemoveAbandonedTimeout.setEnabled(enabled);
		}
		else
		{
			fSpinnerRemoveAbandonedTimeout.setEnabled(false);
		}
		
		// This last call sets the query area, its button, the interval field and the timeout
		// spinner from the test checkboxes alone, replacing the timeout spinner state set above.
		setValidationQueryEnabled();
	}

	public DBConnectionPoolingModel getDefaultModel()
	{
		// Delegates to the static default model of DBConnectionPoolingModel; no field of this
		// panel is read.
		return DBConnectionPoolingModel.getDefaultModel();
	}

	/**
	 * @return the maxActive parameter of the configured DB Pool
	 */
	public String getMaxActive()
	{
		// A selected unlimited checkbox yields "-1" whatever the spinner shows.
		if (fCkbMaxActiveUnlimited.isSelected())
		{
			return String.valueOf(-1);
		}
		return String.valueOf(fSpinnerMaxActive.getValue());
	}

	/**
	 * @return the maxIdle parameter of the configured DB Pool
	 */
	public String getMaxIdle()
	{
		if (fCkbMaxIdleUnlimited.isSelected())
		{
			return String.valueOf(-1);
		}
		return String.valueOf(fSpinnerMaxIdle.getValue());
	}

	/**
	 * @return the maxWait parameter of the configured DB Pool
	 */
	public String getMaxWait()
	{
		// Returns "-1" while "indefinitely" is selected; otherwise returns the raw field text,
		// without trimming.
		if (fCkbMaxWaitUnlimited.isSelected())
		{
			return String.valueOf(-1);
		}
		return fTxtMaxWait.getText();
	}

	/**
	 * @return the maxAge parameter of the configured DB Pool
	 */
	public String getMaxAge()
	{
		if (fCkbMaxAgeUnlimited.isSelected())
		{
			return String.valueOf(-1);
		}
		return fTxtMaxAge.getText();
	}

	/**
	 * @return the minEvictableIdleTimeMillis parameter of the configured DB Pool
	 */
	public String getMinEvictableIdleTimeMillis()
	{
		// -1 encodes "disabled" while the disable box is selected; otherwise the trimmed field
		// text is returned.
		if (fCkbTimeEvictionIdleDisable.isSelected())
		{
			return String.valueOf(-1);
		}
		return fTxtMinEvictableIdleTimeMillis.getText().trim();
	}

	/**
	 * @return the minIdle parameter of the configured DB Pool
	 */
	public String getMinIdle()
	{
		// There is no unlimited state here, so the spinner value is always returned as a string.
		return String.valueOf(fSpinnerMinIdle.getValue());
	}
	
	/**
	 * @return the validationInterval parameter of the configured DB Pool
	 */
	public String getValidationInterval()
	{
		// Uses the same four-checkbox condition as setValidationQueryEnabled. With no test
		// selected, the result is "-1" even if the field holds a number.
		boolean enable = fCkbTestOnBorrow.isSelected()
				|| fCkbTestOnReturn.isSelected()
				|| fCkbTestWhileIdle.isSelected()
				|| fCkbTestOnConnect.isSelected();
		if (enable == false)
		{
			return String.valueOf(-1);
		}
		return fTxtValidationInterval.getText();
	}
	
	/**
	 * @return the validationQueryTimeout parameter of the configured DB Pool
	 */
	public String getValidationQueryTimeout()
	{
		return String.valueOf(fSpinnerValidationQueryTimeout.getValue());
	}

	/**
	 * @return the DBPoolingModel
	 */
	public DBConnectionPoolingModel getModel()
	{
		// Builds the model from the current controls only when none exists. After setModel, this
		// returns the connection model's pooling model, not the edited values, until savePanel is
		// called.
		if (fPoolModel == null)
		{
			savePanel();
		}
		return fPoolModel;
	}

	/**
	 * @return whether JMX Tracking is activated
	 */
	public boolean getJMXEnabled()
	{
		return fCkbJmxEnabled.isSelected();
	}
	
	public boolean getTestOnBorrow()
	{
		return fCkbTestOnBorrow.isSelected();
	}

	public boolean getTestOnReturn()
	{
		return fCkbTestOnReturn.isSelected();
	}
	
	public boolean getTestWhileIdle()
	{
		return fCkbTestWhileIdle.isSelected();
	}

	public boolean getTestOnConnect()
	{
		return fCkbTestOnConnect.isSelected();
	}

	public String getTimeBetweenEvictionRunsMillis()
	{
		// A selected disable checkbox yields "-1"; otherwise the trimmed field text is returned.
		if (fCkbTimeBetweenEvictionRunDisable.isSelected())
		{
			return String.valueOf(-1);
		}
		return fTxtTimeBetweenEvictionRunsMillis.getText().trim();
	}
	
	/**
	 * Trimmed text is used by both checkValidationQuery and the test button, so leading or
	 * trailing spaces never reach the check.
	 */
	public String getValidationQuery()
	{
		return fTxtValidateQuery.getText().trim();
	}
	
	public boolean getRemoveAbandonedEnabled(){
		return fCkRmvAbandoned.isSelected();
	}
	
	/**
	 * Returns the spinner value even while the spinner is disabled because remove abandoned is
	 * off.
	 */
	public String getRemoveAbandonedTimeout()
	{
		return String.valueOf(fSpinnerRemoveAbandonedTimeout.getValue());
	}

	/**
	 * The order of the create calls matters: createAbandonedTimeoutCheckbox runs before
	 * createAbandonedTimeout, because the latter registers a listener on the checkbox it creates.
	 */
	private void init()
	{
		JPanel panelMaxActive = createMaxActivePanel();
		JPanel panelMaxIdle = createMaxIdlePanel();
		JPanel panelMinIdle = createMinIdlePanel();
		JPanel panelMaxWait = createMaxWaitPanel();
		JPanel panelMaxAge = createMaxAgePanel();
		JPanel paneljmxEnabled = createJMXEnabledPanel();
		JPanel panelRemoveAbandoned = createAbandonedTimeoutCheckbox();
		
		JPanel panelTimeEvictionIdle = createTimeEvictionIdlePanel();
		JPanel panelValidationInterval = createValidationIntervalPanel();
		JPanel panelValidationQueryTimeout = createValidationQueryTimeoutPanel();
		JPanel panelTimeEvictionRuns = createTimeBetweenEvictionRunsPanel();
		JPanel panelRemoveAbandonedTimeout = createAbandonedTimeout();

		// Each test checkbox refreshes the validation controls when its selection changes.
		fCkbTestOnBorrow = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectorTestOnBorrow")).withName("TestOnBorrow");
		fCkbTestOnBorrow.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				setValidationQueryEnabled();
			}
		});
		fCkbTestOnReturn = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectorTestOnReturn")).withName("TestOnReturn");
		fCkbTestOnReturn.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				setValidationQueryEnabled();
			}
		});
		fCkbTestWhileIdle = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectorTestWhileIdle")).withName("TestWhileIdle");
		fCkbTestWhileIdle.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				setValidationQueryEnabled();
			}
		});
		fCkbTestOnConnect = IBISComponentFactory.createCheckBox(BasePanel.getLangString("DBConnectorTestOnConnect")).withName("TestOnConnect");
		fCkbTestOnConnect.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				setValidationQueryEnabled();
			}
		});

		JLabel lblValidateQuery = new JLabel(BasePanel.getLangString("DBConnectionPoolingPanelValidationQuery") + ":");
		JPanel panelValidateQuery = createValidationPanel();


		// Resets every control, including the flags, by calling setDefaults with overwrite set to
		// true.
		fBtnSetDefaults = IBISComponentFactory.createButton(BasePanel.getLangString("DBConnectorSetDefaults")).withName("SetDefaultValues");
		fBtnSetDefaults.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setDefaults(true);
			}
		});
		JPanel setDefaultPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		setDefaultPanel.add(fBtnSetDefaults);

		// Rows are added by resource key. Pool sizes come first, then the eviction times, waits,
		// JMX and abandoned settings, then the validation group, and finally the defaults button
		// aligned to the right.
		DialogGroupPanel settingsPanel = new DialogGroupPanel(BasePanel.getLangString("DBConnectorPoolingAttributes"));
		settingsPanel.addAsRow("DBConnectorMaxActive", panelMaxActive);
		settingsPanel.addAsRow("DBConnectorMaxIdle", panelMaxIdle);
		settingsPanel.addAsRow("DBConnectorMinIdle", panelMinIdle);
		
		settingsPanel.addAsRow("DBConnectorMinEvictableIdleTimeMillis", panelTimeEvictionIdle);
		settingsPanel.addAsRow("DBConnectorTimeBetweenEvictionRunsMillis", panelTimeEvictionRuns);
		settingsPanel.addAsRow("DBConnectorMaxWait", panelMaxWait);
		settingsPanel.addAsRow("DBConnectorMaxAge", panelMaxAge);
		settingsPanel.addAsRow("DBConnectorJMXEnabled", paneljmxEnabled);
		settingsPanel.addAsRow("DBConnectorRemoveAbandoned", panelRemoveAbandoned);
		settingsPanel.addAsRow("DBConnectorRemoveAbandonedTimeout", panelRemoveAbandonedTimeout);		

		DialogGroupPanel validatePanel = new DialogGroupPanel(BasePanel.getLangString("DBConnectionPoolingPanelValidation"));
		// The checkbox carries its own text, so an empty label fills the other column of the row.
		validatePanel.addAsRow(fCkbTestOnBorrow, new JLabel(""));
		validatePanel.addAsRow(fCkbTestOnReturn, new JLabel(""));
		validatePanel.addAsRow(fCkbTestWhileIdle, new JLabel(""));
		validatePanel.addAsRow(fCkbTestOnConnect, new JLabel(""));
		validatePanel.addAsRow("DBConnectorValidationInterval", panelValidationInterval);
		validatePanel.addAsRow("DBConnectorValidationQueryTimeout", panelValidationQueryTimeout);
		validatePanel.addAsRow(lblValidateQuery);
		validatePanel.addAsRow(panelValidateQuery);

		DialogPanel panel = new DialogPanel();
		panel.addAsRow(settingsPanel);
		panel.addAsRow(validatePanel);

		panel.addAsRow(setDefaultPanel);

		addCentered(panel);
	}

	private void prepareComponents()
	{
		// Fills the controls, which the create methods leave partly empty, with the full default
		// set.
		setDefaults(true);
	}

	/**
	 * Method to set default values, if the overwriteExisting flag is set to true, the default values will be written, independent from
	 * the current value
	 * @param overwriteExisting indicates, if existing values shall be overwritten
	 */
	public void setDefaults(boolean overwriteExisting)
	{
		// With overwriteExisting set to false, only spinners reading 0 and empty text fields are
		// filled, and the boolean flags are kept. For example, a maxIdle spinner at 0 becomes 4,
		// while a maxWait field holding "500" stays as it is.
		if (overwriteExisting || (Integer) fSpinnerMaxActive.getValue() == 0)
		{
			setMaxActive(String.valueOf(20));
		}
		if (overwriteExisting || (Integer) fSpinnerMaxIdle.getValue() == 0)
		{
			setMaxIdle(String.valueOf(4));
		}
		if (overwriteExisting || fTxtMaxWait.getText().length() == 0)
		{
			setMaxWait(String.valueOf(10000L));
		}
		if (overwriteExisting || fTxtMaxAge.getText().length() == 0)
		{
			setMaxAge(String.valueOf(3600000L));
		}
		if (overwriteExisting || fTxtMinEvictableIdleTimeMillis.getText().length() == 0)
		{
			// 1800000 milliseconds is written through the setter, which clears the disable
			// checkbox.
			setMinEvictableIdleTimeMillis(Long.toString(1800000L));
		}
		if (overwriteExisting ||(Integer) fSpinnerMinIdle.getValue() == 0)
		{
			setMinIdle(String.valueOf(0));
		}
		if (overwriteExisting || fTxtValidationInterval.getText().length() == 0)
		{
			setValidationInterval(String.valueOf(30000L));
		}
		if (overwriteExisting || (Integer) fSpinnerValidationQueryTimeout.getValue() == 0)
		{
			setValidationQueryTimeout(Integer.toString(3));
		}
		// JMX is switched on, and the four test flags below are switched off, only when
		// overwriting.
		if (overwriteExisting)
		{
			setJMXEnabled(true);
		}
		if (overwriteExisting)
		{
			setTestOnBorrow(false);
		}
		if (overwriteExisting)
		{
			setTestOnReturn(false);
		}
		if (overwriteExisting)
		{
			setTestWhileIdle(false);
		}
		if (overwriteExisting)
		{
			setTestOnConnect(false);
		}
		if (overwriteExisting|| fTxtValidateQuery.getText().length() == 0)
		{
			setValidationQuery("");
		}
		if (overwriteExisting || fTxtTimeBetweenEvictionRunsMillis.getText().length() == 0)
		{
			// The default of -1 leaves the field at "0" and selects the disable checkbox, so the
			// getter reports "-1".
			setTimeBetweenEvictionRunsMillis(Long.toString(-1L));
		}
		if (overwriteExisting)
		{
			setRemoveAbandonedEnabled(false);
		}
		if ((Integer) fSpinnerRemoveAbandonedTimeout.getValue() == 0)
		{
			setRemoveAbandonedTimeoutInMilliseconds(getRemoveAbandonedTimeout());
		}
	}
	
	private void setRemoveAbandonedTimeoutInMilliseconds(String abandonedTimeout)
	{
		// Parses the string with Integer.valueOf, so non-numeric text throws NumberFormatException
		// before the spinner changes.
		fSpinnerRemoveAbandonedTimeout.setValue(Integer.valueOf(abandonedTimeout));
	}

	public void savePanel()
	{
		// A new model is built on each call. Every getter's result, including the "-1" encodings,
		// is copied into it, and it replaces any model taken from setModel.
		fPoolModel = new DBConnectionPoolingModel();
		fPoolModel.setMaxActiveConnections(getMaxActive());
		fPoolModel.setMaxIdleConnections(getMaxIdle());
		fPoolModel.setMaxWaitingConnections(getMaxWait());
		fPoolModel.setMaxAgeConnections(getMaxAge());
		fPoolModel.setMinEvictableIdleTimeInMilliseconds(getMinEvictableIdleTimeMillis());
		fPoolModel.setJMXEnabledConnections(getJMXEnabled());
		fPoolModel.setMinIdleConnections(getMinIdle());
		fPoolModel.setValidationInterval(getValidationInterval());
		fPoolModel.setValidationQueryTimeout(getValidationQueryTimeout());
		fPoolModel.setTestOnBorrow(getTestOnBorrow());
		fPoolModel.setTestOnReturn(getTestOnReturn());
		fPoolModel.setTestWhileIdle(getTestWhileIdle());
		fPoolModel.setTestOnConnect(getTestOnConnect());
		fPoolModel.setTimeBetweenEvictionRunsInMilliseconds(getTimeBetweenEvictionRunsMillis());
		fPoolModel.setValidationQuery(getValidationQuery());
		fPoolModel.setDefaultAbandonedTimeoutEnabled(getRemoveAbandonedEnabled());
		// The spinner's value string is parsed back to an int for the model.
		fPoolModel.setRemoveAbandonedTimeoutInSeconds(Integer.parseInt(getRemoveAbandonedTimeout()));
	}

	/**
	 * Set the maxActive parameter
	 * @param maxActive the value that shall be set
	 */
	public void setMaxActive(String maxActive)
	{
		// A negative value selects unlimited and resets the spinner to 0; any other value is shown
		// and unlimited is cleared. For example, "-1" gives spinner 0 with the checkbox selected,
		// and getMaxActive then returns "-1" again.
		Integer maxActiveValue = Integer.valueOf(maxActive);
		if (maxActiveValue < 0)
		{
			fSpinnerMaxActive.setValue(Integer.valueOf(0));
			fCkbMaxActiveUnlimited.setSelected(true);
		}
		else
		{
			fSpinnerMaxActive.setValue(maxActiveValue);
			fCkbMaxActiveUnlimited.setSelected(false);
		}
	}

	/**
	 * Set the maxIdle parameter
	 * @param maxIdle the value that shall be set
	 */
	public void setMaxIdle(String maxIdle)
	{
		Integer maxIdleValue = Integer.valueOf(maxIdle);
		if (maxIdleValue < 0)
		{
			fSpinnerMaxIdle.setValue(Integer.valueOf(0));
			fCkbMaxIdleUnlimited.setSelected(true);
		}
		else
		{
			fSpinnerMaxIdle.setValue(maxIdleValue);
			fCkbMaxIdleUnlimited.setSelected(false);
		}
	}

	/**
	 * Set the maxWait parameter
	 * @param maxWait the value that shall be set
	 */
	public void setMaxWait(String maxWait)
	{
		// The value is parsed with Integer.parseInt only to test its sign; a non-negative value is
		// written to the field exactly as given.
		if (Integer.parseInt(maxWait) < 0)
		{
			fTxtMaxWait.setText("0");
			fCkbMaxWaitUnlimited.setSelected(true);
		}
		else
		{
			fTxtMaxWait.setText(maxWait);
			fCkbMaxWaitUnlimited.setSelected(false);
		}
	}

	/**
	 * Set the maxAge parameter
	 * @param maxAge the value that shall be set
	 */
	public void setMaxAge(String maxAge)
	{
		// Same rule as setMaxWait: a negative value shows "0" with "indefinitely" selected.
		if (Integer.parseInt(maxAge) < 0)
		{
			fTxtMaxAge.setText("0");
			fCkbMaxAgeUnlimited.setSelected(true);
		}
		else
		{
			fTxtMaxAge.setText(maxAge);
			fCkbMaxAgeUnlimited.setSelected(false);
		}
	}

	/**
	 * Set the minEvictableIdleTimeMillis parameter
	 * @param minEvictableIdleTimeMillis the value that shall be set
	 */
	public void setMinEvictableIdleTimeMillis(String minEvictableIdleTimeMillis)
	{
		// A negative value shows "0" with the disable checkbox selected, and
		// getMinEvictableIdleTimeMillis then returns "-1".
		if (Integer.parseInt(minEvictableIdleTimeMillis) < 0)
		{
			fTxtMinEvictableIdleTimeMillis.setText("0");
			fCkbTimeEvictionIdleDisable.setSelected(true);
		}
		else
		{
			fTxtMinEvictableIdleTimeMillis.setText(minEvictableIdleTimeMillis);
			fCkbTimeEvictionIdleDisable.setSelected(false);
		}
	}

	/**
	 * Set the minIdle parameter
	 * @param minIdle the value that shall be set
	 */
	public void setMinIdle(String minIdle)
	{
		fSpinnerMinIdle.setValue(Integer.valueOf(minIdle));
	}
	
	/**
	 * Set the validationInterval parameter
	 * @param maxValidationInterval the value that shall be set
	 */
	public void setValidationInterval(String maxValidationInterval)
	{
		// There is no checkbox to select here, so a negative value simply becomes "0". Whether
		// "-1" is read back depends only on the test checkboxes.
		if (Integer.parseInt(maxValidationInterval) < 0)
		{
			fTxtValidationInterval.setText("0");
		}
		else
		{
			fTxtValidationInterval.setText(maxValidationInterval);
		}
	}

	/**
	 * Set the validationQueryTimeout parameter 
	 * @param validationQueryTimeout the value that shall be set
	 */
	public void setValidationQueryTimeout(String validationQueryTimeout)
	{
		// Parsed with Integer.valueOf and set directly on the spinner, whose model bounds are 3 to
		// 3000.
		fSpinnerValidationQueryTimeout.setValue(Integer.valueOf(validationQueryTimeout));
	}

	/**
	 * En-/Disables the complete panel
	 * @param enable should the panel be en- or disabled
	 */
	public void setPoolingEnabled(boolean enable)
	{
		enableFields(enable);
	}
	
	/**
	 * Fills all Fields with a set of database pooling settings
	 * null-safety is included
	 * @param model the settings that should be set
	 */
	private void setPropertiesToFields(DBConnectionPoolingModel model)
	{
		// A null model leaves every control unchanged.
		if (model == null)
		{
			return;
		}

		setMaxActive(model.getMaxActiveConnections());
		setMaxIdle(model.getMaxIdleConnections());
		setMinIdle(model.getMinIdleConnections());
		setMaxWait(model.getMaxWaitingConnections());
		setMaxAge(model.getMaxAgeConnections());
		setJMXEnabled(model.getJMXEnabledConnections());
		setValidationInterval(model.getValidationInterval());
		setValidationQueryTimeout(model.getValidationQueryTimeout());

		// The test flags are set before setValidationQuery, because an empty query is written only
		// while one of these flags is selected.
		setTestOnBorrow(model.getTestOnBorrow());
		setTestOnReturn(model.getTestOnReturn());
		setTestWhileIdle(model.getTestWhileIdle());
		setTestOnConnect(model.getTestOnConnect());
		setValidationQuery(model.getValidationQuery());
		setTimeBetweenEvictionRunsMillis(model.getTimeBetweenEvictionRunsInMilliseconds());
		setMinEvictableIdleTimeMillis(model.getMinEvictableIdleTimeInMilliseconds());
		setRemoveAbandonedEnabled(model.getRemoveAbandonedEnabled());
		setRemoveAbandonedTimeoutInMilliseconds(model.getRemoveAbandonedTimeout());
	}

	public void setPropertyHandler(IBISPropertyHandler pHandler)
	{
		// Wraps the handler in a new connection model and loads it through setModel.
		setModel(new DBConnectionModel(pHandler));
	}

	/**
	 * Set the DBconnection model
	 * @param model the connection model to show
	 */
	public void setModel(DBConnectionModel model)
	{
		// fModel is replaced even by null. In that case fPoolModel keeps its previous value and no
		// control changes.
		fModel = model;
		if (model != null)
		{
			fPoolModel = model.getConnectionPoolingModel();
		}
		setPropertiesToFields(model);
	}

	/**
	 * Set the JMXEnabled Flag
	 * @param jmxEnabled should JMX Tracking be enabled
	 */
	public void setJMXEnabled(boolean jmxEnabled)
	{
		fCkbJmxEnabled.setSelected(jmxEnabled);
	}
	
	/**
	 * Set the TestOnBorrow Flag
	 * @param testOnBorrow should TestOnBorrow be enabled
	 */
	public void setTestOnBorrow(boolean testOnBorrow)
	{
		// The explicit refresh is needed because setSelected fires no item event when the
		// selection does not change, so the listener alone would not run.
		fCkbTestOnBorrow.setSelected(testOnBorrow);
		setValidationQueryEnabled();
	}
	
	/**
	 * Set the TestOnReturn Flag
	 * @param testOnReturn should TestOnReturn be enabled
	 */
	public void setTestOnReturn(boolean testOnReturn)
	{
		fCkbTestOnReturn.setSelected(testOnReturn);
		setValidationQueryEnabled();
	}
	
	/**
	 * Set the TestWhileIdle Flag
	 * @param testWhileIdle should TestWhileIdle be enabled
	 */
	public void setTestWhileIdle(boolean testWhileIdle)
	{
		fCkbTestWhileIdle.setSelected(testWhileIdle);
		setValidationQueryEnabled();
	}
	
	/**
	 * Set the TestOnConnect Flag
	 * @param testOnConnect should TestOnConnect be enabled
	 */
	public void setTestOnConnect(boolean testOnConnect)
	{
		fCkbTestOnConnect.setSelected(testOnConnect);
		setValidationQueryEnabled();
	}

	
	public void setTimeBetweenEvictionRunsMillis(String timeBetweenEvictionRunsMillis)
	{
		// A negative value shows "0" with the disable checkbox selected. A non-negative value is
		// written as given, and the checkbox is cleared.
		if (Integer.parseInt(timeBetweenEvictionRunsMillis) < 0)
		{
			fTxtTimeBetweenEvictionRunsMillis.setText("0");
			fCkbTimeBetweenEvictionRunDisable.setSelected(true);
		}
		else
		{
			fTxtTimeBetweenEvictionRunsMillis.setText(timeBetweenEvictionRunsMillis);
			fCkbTimeBetweenEvictionRunDisable.setSelected(false);
		}
	}
	
	public void setRemoveAbandonedEnabled(boolean removeAbandonedEnabled)
	{
		// The checkbox listener added in createAbandonedTimeout updates the timeout spinner when
		// this selection changes.
		fCkRmvAbandoned.setSelected(removeAbandonedEnabled);
	}

	/**
	 * Set the validationQuery parameter
	 * @param validationQuery the value that should be set
	 */
	public void setValidationQuery(String validationQuery)
	{
		// A non-empty query is always written and traced.
		if (StringUtil.isSet(validationQuery))
		{
			Tracer.debug("setValidationQuery:" + validationQuery);
			fTxtValidateQuery.setText(validationQuery);
		}
		else
		{
			// an empty query is only written while a validation test is selected
			boolean testCheckSelected = fCkbTestOnBorrow.isSelected()
									|| fCkbTestOnReturn.isSelected()
									|| fCkbTestWhileIdle.isSelected()
									|| fCkbTestOnConnect.isSelected();
			if(testCheckSelected)
			{
				Tracer.debug("Validate and setValidationQuery:" + validationQuery);
				fTxtValidateQuery.setText(validationQuery);
			}
		}
		
	}
	
	private void setValidationQueryEnabled()
	{
		// Any one of the four tests being selected enables the validation controls. For example,
		// selecting only TestWhileIdle enables and marks mandatory the query area, and enables its
		// button, the interval field and the timeout spinner.
		boolean enable = fCkbTestOnBorrow.isSelected()
		|| fCkbTestOnReturn.isSelected()
		|| fCkbTestWhileIdle.isSelected()
		|| fCkbTestOnConnect.isSelected();

		fTxtValidateQuery.setEnabled(enable);
		fTxtValidateQuery.setMandatory(enable);
		fBtnValidateQuery.setEnabled(enable);
		fTxtValidationInterval.setEnabled(enable);
		fSpinnerValidationQueryTimeout.setEnabled(enable);
	}

	public boolean validatePanel()
	{
		// The query is checked only while its area is enabled and opaque. On failure the area
		// takes focus, and the error dialog has already been shown by checkValidationQuery.
		if (fTxtValidateQuery.isEnabled() && fTxtValidateQuery.isOpaque())
		{
			if (checkValidationQuery() == false)
			{
				fTxtValidateQuery.requestFocus();
				return false;
			}
		}
		return true;
	}

	public String getComponentName()
	{
		// Fixed identifier returned for this panel.
		return "DBConnectionPooling";
	}
	
	private JPanel createAbandonedTimeoutCheckbox()
	{
		// Unlabelled checkbox that createAbandonedTimeout later wires to the timeout spinner.
		fCkRmvAbandoned = IBISComponentFactory.createCheckBox().withName("RemovedAbandoned");

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(fCkRmvAbandoned, BorderLayout.WEST);
		return panel;
	}
	
	private JPanel createAbandonedTimeout()
	{
		// Spinner from 1 to 36000 that starts at 60. It begins disabled and then follows the
		// remove abandoned checkbox, which therefore must already exist.
		int minValue = 1;
		int maxValue = 36000;
		int stepSize = 1;
		SpinnerModel model = new SpinnerNumberModel(60, minValue, maxValue, stepSize);
		fSpinnerRemoveAbandonedTimeout = IBISComponentFactory.createSpinner(model).withName("RemoveAbandonedTimeout");
		fSpinnerRemoveAbandonedTimeout.setEnabled(false);
		fCkRmvAbandoned.addItemListener(event -> fSpinnerRemoveAbandonedTimeout.setEnabled(fCkRmvAbandoned.isSelected()));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(fSpinnerRemoveAbandonedTimeout, BorderLayout.CENTER);
		return panel;
	}

}
