/*
 * Collects the monitoring e-mail SMTP settings from the map returned by copying the default
 * monitoring SMTP properties. It wires listeners so that basic authentication and OAuth lock each
 * other out, TLS follows the protocol choice, and the root-user switch follows the active switch.
 * Every listener and the test action capture that one map, so they see the values being edited.
 * The test action, appended last, converts the map into a plugin property handler marked as a
 * monitoring request and asks the server client to test a mail connection in a background worker,
 * reporting any failure as an error message.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.MonitoringOAuthProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Configuration for Process Monitoring-E-Mail
 *
 */
public class ProcessMonitoringEMailTreeNode extends ServerConfigurationTreeNode {

	public ProcessMonitoringEMailTreeNode() {
		super(BasePanel.getLangString("ServerConfigurationNodeMonitoringSMTP"));
	}

	@Override
	public List<IBISProperty> getProperties() {
		List<IBISProperty> props = new ArrayList<IBISProperty>();

		// This single map is read by every listener and by the test action below.
		final MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault)
				.copy();
		// Each result is cast to the type used below; a differently typed entry throws
		// ClassCastException from getProperties.
		BooleanProperty smtpActiveProperty = (BooleanProperty) applyMapSetting(map, props,
				ServerConfiguration.MonitoringSMTPActive);

		applyMapSetting(map, props, ServerConfiguration.MonitoringSMTPEmailAddress);
		applyMapSetting(map, props, ServerConfiguration.MonitoringSMTPHost);
		applyMapSetting(map, props, ServerConfiguration.MonitoringSMTPPort);
		applyMapSetting(map, props, ServerConfiguration.MonitoringSMTPTimeout);
		BooleanProperty monitoringOauthCheck = (BooleanProperty) applyMapSetting(map, props,
				ServerConfiguration.OAuthSMTPPropertyCheck);
		MonitoringOAuthProperty authPopertyError = (MonitoringOAuthProperty) applyMapSetting(map, props,
				ServerConfiguration.OAuthSMTPProperty);

		// disableOauth is bound to MonitoringSMTPAuth, and true means the user-and-password mode.
		BooleanProperty disableOauth = (BooleanProperty) applyMapSetting(map, props,
				ServerConfiguration.MonitoringSMTPAuth);
		final StringProperty smtpUserProperty = (StringProperty) applyMapSetting(map, props,
				ServerConfiguration.MonitoringSMTPUser);
		final PasswordProperty smtpPasswordProperty = (PasswordProperty) applyMapSetting(map, props,
				ServerConfiguration.MonitoringSMTPPassword);
		applyMapSetting(map, props, ServerConfiguration.MonitoringSMTPFrom);
		IBISProperty protcolProperty = applyMapSetting(map, props,
				ServerConfiguration.MonitoringSMTPPROTOCOLSelection);
		IBISProperty tlsProperty = applyMapSetting(map, props, ServerConfiguration.MonitoringSMTPTLSEnabled);
		final BooleanProperty sendEmailToRoot = (BooleanProperty) applyMapSetting(map, props,
				ServerConfiguration.MonitoringSMTPEmailRootUser);
		final PlaceHolderProperty monitoringEmailCustomTitle = (PlaceHolderProperty) applyMapSetting(map, props,
				ServerConfiguration.MonitoringCustomEmailTitle);
		final PlaceHolderProperty monitoringEmailCustomContent = (PlaceHolderProperty) applyMapSetting(map, props,
				ServerConfiguration.MonitoringCustomEmailContent);

		// Sets the starting lock state, checking MonitoringSMTPAuth first. Example:
		// MonitoringSMTPAuth false and OAuthSMTPPropertyCheck true opens the OAuth settings and
		// locks user, password and the MonitoringSMTPAuth switch. With both false, user, password
		// and OAuth settings lock while both switches stay editable.
		if (disableOauth.booleanValue()) {
			authPopertyError.setEditable(false);
			smtpUserProperty.setEditable(true);
			smtpPasswordProperty.setEditable(true);
			monitoringOauthCheck.setEditable(false);
		} else if (monitoringOauthCheck.booleanValue()) {
			authPopertyError.setEditable(true);
			smtpUserProperty.setEditable(false);
			smtpPasswordProperty.setEditable(false);
			disableOauth.setEditable(false);
		} else {
			smtpUserProperty.setEditable(false);
			smtpPasswordProperty.setEditable(false);
			authPopertyError.setEditable(false);
		}

		// Turning OAuth on opens its settings and locks the MonitoringSMTPAuth switch. Turning it
		// off locks the settings and reopens that switch. User and password stay locked either
		// way.
		monitoringOauthCheck.addPropertyChangeListener(evt -> {
			final boolean basicOAuthCheck = monitoringOauthCheck.booleanValue();
			if (!basicOAuthCheck) {
				authPopertyError.setEditable(false);
				smtpUserProperty.setEditable(false);
				smtpPasswordProperty.setEditable(false);
				disableOauth.setEditable(true);
			} else {
				authPopertyError.setEditable(true);
				smtpUserProperty.setEditable(false);
				smtpPasswordProperty.setEditable(false);
				disableOauth.setEditable(false);
			}
		});

		// With MonitoringSMTPAuth on, user and password open and the OAuth switch and settings
		// lock; with it off, only the OAuth switch reopens. Each switch locks the other while it
		// is on.
		disableOauth.addPropertyChangeListener(evt -> {
			final boolean basicOAuthCheck = disableOauth.booleanValue();
			if (basicOAuthCheck) {
				authPopertyError.setEditable(false);
				smtpUserProperty.setEditable(true);
				smtpPasswordProperty.setEditable(true);
				monitoringOauthCheck.setEditable(false);
			} else {

				authPopertyError.setEditable(false);
				smtpUserProperty.setEditable(false);
				smtpPasswordProperty.setEditable(false);
				monitoringOauthCheck.setEditable(true);
			}
		});

		// The root-user switch starts editable only when monitoring SMTP is active.
		sendEmailToRoot.setEditable(smtpActiveProperty.getBoolean());
		monitoringEmailCustomTitle.setEditable(true);
		monitoringEmailCustomContent.setEditable(true);

		// Runs only on a protocol change. SMTP in any letter case keeps TLS editable, and any
		// other value forces TLS to false and locks it.
		protcolProperty.addPropertyChangeListener(evt -> {
			String protocol = protcolProperty.getStringValue();
			if (protocol.equalsIgnoreCase("SMTP")) {
				tlsProperty.setEditable(true);
			} else {
				tlsProperty.setValue(Boolean.FALSE);
				tlsProperty.setEditable(false);
			}
		});

		// Keeps the root-user switch editable only while monitoring SMTP is active.
		smtpActiveProperty.addPropertyChangeListener(evt -> sendEmailToRoot.setEditable(smtpActiveProperty.getBoolean()));

		// Added after all settings, so the test action is the last entry returned.
		props.add(createTestSMTP(map));
		return props;
	}

	/**
	 * Reads the captured map when the button is used and runs the connection test inside the
	 * SwingWorker's construct.
	 */
	private IBISProperty createTestSMTP(final MapProperty map) {
		return new ActionProperty("testsmtp", "ServerConfigurationPropertySMTPTest",
				"ServerConfigurationPropertySMTPTestInfo") {

			@Override
			public void actionPerformed() {
				new SwingWorker(true) {

					@Override
					public Object construct() {
						try {

							// The sender falls back to the current user's e-mail unless
							// MonitoringSMTPFrom is set.
							String sender = CurrentUser.getEmail();
							IBISProperty from = map.get(ServerConfiguration.MonitoringSMTPFrom);
							if (from != null && StringUtil.isSet(from.getStringValue())) {
								sender = from.getStringValue();
							}

							// The receiver falls back the same way unless
							// MonitoringSMTPEmailAddress is set.
							String receiver = CurrentUser.getEmail();
							IBISProperty to = map.get(ServerConfiguration.MonitoringSMTPEmailAddress);
							if (to != null && !StringUtil.isNotSet(to.getStringValue())) {
								receiver = to.getStringValue();
							}

							// A new handler per click, so nothing from an earlier test carries
							// over.
							IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler();

							ph.setProperty("OutputConnector", true);
							ph.setProperty("receiverEmailAddress", receiver);
							ph.setProperty("senderEmailAddress", sender);
							ph.setProperty("useTLS", map.get(ServerConfiguration.MonitoringSMTPTLSEnabled).getStringValue());
							ph.setProperty("EmailProtocol",
									map.get(ServerConfiguration.MonitoringSMTPPROTOCOLSelection).getStringValue());
							ph.setProperty("SMTPServerHost", map.get(ServerConfiguration.MonitoringSMTPHost).getStringValue());
							ph.setProperty("SMTPServerPort", map.get(ServerConfiguration.MonitoringSMTPPort).getStringValue());
							ph.setProperty("authCheckBoxSelected",
									map.get(ServerConfiguration.MonitoringSMTPAuth).getStringValue());
							// Only the exact, case-sensitive string true counts as basic
							// authentication here. Any other value takes the OAuth path, copying
							// each OAuth entry with its key and value cast to String.
							if (!map.get(ServerConfiguration.MonitoringSMTPAuth).getStringValue().equals("true")) {
								IBISProperty oauthProperty = map.get(ServerConfiguration.OAuthSMTPProperty);
								if (oauthProperty != null) {
									Map propertyMap = (Map) oauthProperty.getValue();
									if (propertyMap != null) {
										propertyMap.forEach((k, v) -> ph.setProperty((String) k, (String) v));
									}
								}

								ph.setProperty("isOAuth2Selected",
										map.get(ServerConfiguration.OAuthSMTPPropertyCheck).booleanValue());
								ph.setProperty("oauthCheckBoxSelected",
										map.get(ServerConfiguration.OAuthSMTPProperty).getStringValue());
							}
							ph.setProperty("SMTPServerUser",
									map.get(ServerConfiguration.MonitoringSMTPUser).getStringValue());
							// Timeout is always enabled, with the interval from
							// MonitoringSMTPTimeout.
							ph.setProperty("Timeout", true);
							ph.setProperty("TimeoutInterval",
									map.get(ServerConfiguration.MonitoringSMTPTimeout).getStringValue());

							// Adds the Password entry, ciphered when set, or empty otherwise.
							setMonitoringSMTPPassword(map, ph);
							ph.setProperty("sendRootEmail", map.get("MonitoringEmailRootUser").getStringValue());
							// monitor true with error false marks this as the monitoring test, the
							// reverse of the error-mail node.
							ph.setProperty("monitor", true);
							ph.setProperty("error", false);
							// The title and content go under the emailMonitoring keys, not the
							// emailWorkflow keys the error node uses.
							ph.setProperty("emailMonitoringTitle",
									map.get(ServerConfiguration.MonitoringCustomEmailTitle).getStringValue());
							ph.setProperty("emailMonitoringContent",
									map.get(ServerConfiguration.MonitoringCustomEmailContent).getStringValue());

							// The client is obtained while ignoring connection errors, and the
							// handler is sent serialized for the Mail Connector.
							I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
							client.testConnection(CurrentUser.getName(), "Mail Connector", ph.saveToString());

						} catch (Exception e) {
							// Any failure, including a missing map entry or a failed String cast,
							// is shown as an error message, and construct returns null.
							IBISMessage.getInstance().showError(e);
						}
						return null;
					}
				}.start();
			}
		};
	}

	/**
	 * Always sets Password: the cipherPassword result when StringUtil.isSet accepts
	 * MonitoringSMTPPassword, otherwise an empty string.
	 */
	private void setMonitoringSMTPPassword(final MapProperty map, final IBISPluginPropertyHandler ph) {
		if (StringUtil.isSet(map.get(ServerConfiguration.MonitoringSMTPPassword).getStringValue())) {
			ph.setProperty("Password",
					PropertyHelper.cipherPassword(map.get(ServerConfiguration.MonitoringSMTPPassword).getStringValue()));
		} else {
			ph.setProperty("Password", "");
		}
	}
}
