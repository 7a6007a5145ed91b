/*
 * Collects the error-mail SMTP settings from the map returned by copying the default SMTP
 * properties. It then wires change listeners so that basic authentication and OAuth lock each
 * other out, the active and aggregate switches exclude each other, TLS follows the protocol
 * choice, and the root-user switch follows the active switch. Every listener and the test action
 * capture that one map, so they read the values being edited. The test action, appended last,
 * turns the map into a plugin property handler and asks the server client to test a mail
 * connection in a background worker, showing any failure as an error message.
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
import com.velnonex.ibis.utils.property.type.OAuthProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Configuration for Process Error-E-Mail
 *
 */
public class ProcessErrorEMailTreeNode extends ServerConfigurationTreeNode{

	
	public ProcessErrorEMailTreeNode() {
		super(BasePanel.getLangString("ServerConfigurationNodeErrorSMTP"));
	}

	@Override
	public List<IBISProperty> getProperties() {
		List<IBISProperty> props = new ArrayList<IBISProperty>();
		
		
		// This single map is captured by the listeners below and by createTestSMTP, so all of them
		// read the same current values.
		final MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault).copy();
        // Each applyMapSetting result is cast to the concrete type used below. If the map holds
        // another type for a key, the cast throws ClassCastException and getProperties fails.
        BooleanProperty smtpActiveProperty = (BooleanProperty)applyMapSetting(map, props,
		ServerConfiguration.SMTPActive);
        BooleanProperty smtpAggregateErrorMailActiveProperty = (BooleanProperty) applyMapSetting(map, props, ServerConfiguration.SMTP_AGGREGATE_ERROR_MAIL_ACTIVE);
        StringProperty smtpAggrigateErrorMailCount = (StringProperty) applyMapSetting(map, props, ServerConfiguration.SMTP_AGGREGATE_ERROR_COUNT);

        applyMapSetting(map, props, ServerConfiguration.ProcessErrorEmailAddress);
        applyMapSetting(map, props, ServerConfiguration.SMTPHost);
        applyMapSetting(map, props, ServerConfiguration.SMTPPort);
        applyMapSetting(map, props, ServerConfiguration.SMTPTimeout);
        BooleanProperty errorOauthCheck = (BooleanProperty) applyMapSetting(map, props, ServerConfiguration.OAuthPropertyCheck);
		OAuthProperty authPopertyError = (OAuthProperty) applyMapSetting(map, props,ServerConfiguration.OAuthProperty);
        // disableOauth is bound to ServerConfiguration.SMTPAuth, and the blocks below treat true
        // as the user-and-password mode.
        BooleanProperty disableOauth = (BooleanProperty) applyMapSetting(map, props, ServerConfiguration.SMTPAuth);
        final StringProperty smtpUserProperty = (StringProperty)applyMapSetting(map, props, ServerConfiguration.SMTPUser);
        final PasswordProperty smtpPasswordProperty = (PasswordProperty)applyMapSetting(map, props, ServerConfiguration.SMTPPassword);
        applyMapSetting(map, props, ServerConfiguration.SMTPFrom);
        IBISProperty protcolProperty = applyMapSetting(map, props, ServerConfiguration.SMTPPROTOCOLSelection);
        IBISProperty tlsProperty = applyMapSetting(map, props, ServerConfiguration.SMTPTLSEnabled);
        final BooleanProperty sendEmailToRoot = (BooleanProperty)applyMapSetting(map, props, ServerConfiguration.SMTPEmailRootUser);
        final PlaceHolderProperty smtpEmailCustomTitle = (PlaceHolderProperty)applyMapSetting(map, props, ServerConfiguration.SMTPCustomEmailTitle);
        final PlaceHolderProperty smtpEmailCustomContent = (PlaceHolderProperty)applyMapSetting(map, props, ServerConfiguration.SMTPCustomEmailContent);



		// Sets the starting lock state from the loaded values, checking SMTPAuth first. If it is
		// true, user and password open while the OAuth switch and settings lock, even when
		// OAuthPropertyCheck is also true. If only OAuthPropertyCheck is true, the reverse
		// applies. If neither is true, user, password and OAuth settings all lock while both
		// switches stay editable.
		if(disableOauth.booleanValue()) {
			authPopertyError.setEditable(false);
			smtpUserProperty.setEditable(true);
			smtpPasswordProperty.setEditable(true);
			errorOauthCheck.setEditable(false);
		}else if(errorOauthCheck.booleanValue()){
			authPopertyError.setEditable(true);
			smtpUserProperty.setEditable(false);
			smtpPasswordProperty.setEditable(false);
			disableOauth.setEditable(false);
		}else{
			smtpUserProperty.setEditable(false);
			authPopertyError.setEditable(false);
			smtpPasswordProperty.setEditable(false);
		}


		// Turning OAuth on opens the OAuth settings and locks the SMTPAuth switch. Turning it off
		// locks the OAuth settings and reopens the SMTPAuth switch. User and password stay locked
		// either way.
		errorOauthCheck.addPropertyChangeListener(evt->{
			final boolean oAuthCheck = errorOauthCheck.booleanValue();
			if(!oAuthCheck){	
				authPopertyError.setEditable(false);	
				smtpUserProperty.setEditable(false);
				smtpPasswordProperty.setEditable(false);
				disableOauth.setEditable(true);
			}else{
				authPopertyError.setEditable(true);
				smtpUserProperty.setEditable(false);
				smtpPasswordProperty.setEditable(false);
				disableOauth.setEditable(false);
			}
		});


		// Mirrors the OAuth listener. With SMTPAuth on, user and password open and the OAuth
		// switch and settings lock; with it off, only the OAuth switch reopens. Because each
		// switch locks the other while it is on, the UI offers no way to turn the second one on
		// while the first is on.
		disableOauth.addPropertyChangeListener(evt->{
			final boolean basicOAuthCheck = disableOauth.booleanValue();
			if(basicOAuthCheck){
				authPopertyError.setEditable(false);
				smtpUserProperty.setEditable(true);
				smtpPasswordProperty.setEditable(true);
				errorOauthCheck.setEditable(false);
			}else{

				authPopertyError.setEditable(false);
				smtpUserProperty.setEditable(false);
				smtpPasswordProperty.setEditable(false);
				errorOauthCheck.setEditable(true);
			}
		});


        // The root-user switch starts editable only when SMTP is active.
        sendEmailToRoot.setEditable(smtpActiveProperty.getBoolean());
        // Keeps the active and aggregate switches exclusive. If active is on, aggregate is forced
        // off and locked along with the count. Otherwise, if aggregate is on, active is forced off
        // and locked and the count stays editable. If both are off, all three reopen. Example:
        // active turns true while aggregate is true, so aggregate becomes false and locks.
        smtpActiveProperty.addPropertyChangeListener(evt ->{
            if(map.get(smtpActiveProperty).booleanValue()){
                smtpAggregateErrorMailActiveProperty.setValue(false);
                smtpAggregateErrorMailActiveProperty.setEditable(false);
                smtpAggrigateErrorMailCount.setEditable(false);
               }else if(map.get(smtpAggregateErrorMailActiveProperty).booleanValue()) {
                smtpActiveProperty.setValue(false);
                smtpActiveProperty.setEditable(false);
                smtpAggrigateErrorMailCount.setEditable(true);
            }
            else{
                smtpAggregateErrorMailActiveProperty.setEditable(true);
                smtpActiveProperty.setEditable(true);
                smtpAggrigateErrorMailCount.setEditable(true);
            }
        });

        // When aggregate turns on, active is forced off and locked while the count stays editable.
        // When aggregate turns off, both switches and the count reopen.
        smtpAggregateErrorMailActiveProperty.addPropertyChangeListener(evt ->{
            if(map.get(smtpAggregateErrorMailActiveProperty).booleanValue()){
                smtpActiveProperty.setValue(false);
                smtpActiveProperty.setEditable(false);
                smtpAggrigateErrorMailCount.setEditable(true);
            } else{
                smtpAggregateErrorMailActiveProperty.setEditable(true);
                smtpActiveProperty.setEditable(true);
                smtpAggrigateErrorMailCount.setEditable(true);
            }
        });



        // The custom title and content stay editable in every authentication and activation mode.
        smtpEmailCustomTitle.setEditable(true);
        smtpEmailCustomContent.setEditable(true);


        // Runs only when the protocol changes. Any value equal to SMTP ignoring case, such as
        // smtp, leaves TLS editable. Any other value forces TLS to false and locks it. The loaded
        // protocol value does not pass through this listener.
        protcolProperty.addPropertyChangeListener(evt -> {
            String protocol = protcolProperty.getStringValue();
            if(protocol.equalsIgnoreCase("SMTP")){
                tlsProperty.setEditable(true);
            }else{
                tlsProperty.setValue(Boolean.FALSE);
                tlsProperty.setEditable(false);
            }
        });


        // A second listener on the active switch, separate from the one above, keeps the root-user
        // switch editable only while SMTP is active.
        smtpActiveProperty.addPropertyChangeListener(evt -> sendEmailToRoot.setEditable(smtpActiveProperty.getBoolean()));

		// The test action is added after all settings, so it is the last entry of the returned
		// list.
		props.add(createTestSMTP(map));

		return props;
	}
	
	
	/**
	 * The action builds the mail connector settings from the captured map inside the SwingWorker's
	 * construct. The values sent are therefore those in the map when the button is used, not when
	 * the node was built.
	 */
	private IBISProperty createTestSMTP(final MapProperty map) {
		return new ActionProperty("testsmtp", "ServerConfigurationPropertySMTPTest", "ServerConfigurationPropertySMTPTestInfo"){
			
			@Override
			public void actionPerformed() {
				new SwingWorker(true) {
					
					@Override
					public Object construct() {
						try {
							
							
							// The sender falls back to the current user's e-mail unless SMTPFrom
							// exists and holds a value.
							String sender = CurrentUser.getEmail();
							IBISProperty from = map.get(ServerConfiguration.SMTPFrom);
							if (from != null && !StringUtil.isNotSet(from.getStringValue())) {
								sender = from.getStringValue(); 
							}
							
							// The receiver falls back the same way unless ProcessErrorEmailAddress
							// is set. With neither set, the test mail goes from and to the current
							// user.
							String receiver = CurrentUser.getEmail();
							IBISProperty to = map.get(ServerConfiguration.ProcessErrorEmailAddress);
							if (to != null && StringUtil.isSet(to.getStringValue())){
								receiver = to.getStringValue();
							}
							
							// A new handler is created per click, so no entries from an earlier
							// test carry over.
							IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler();
							ph.setProperty("OutputConnector", true);
							ph.setProperty("receiverEmailAddress", receiver);
							ph.setProperty("senderEmailAddress", sender);
							// These lookups are not null-checked; a key absent from the map raises
							// NullPointerException, which the catch below reports.
							ph.setProperty("useTLS", map.get(ServerConfiguration.SMTPTLSEnabled).getStringValue());
							ph.setProperty("EmailProtocol",map.get(ServerConfiguration.SMTPPROTOCOLSelection).getStringValue());
							ph.setProperty("SMTPServerHost", map.get(ServerConfiguration.SMTPHost).getStringValue());
							ph.setProperty("SMTPServerPort", map.get(ServerConfiguration.SMTPPort).getStringValue());
                            ph.setProperty("authCheckBoxSelected", map.get(ServerConfiguration.SMTPAuth).getStringValue());
                            // The OAuth entries are copied only when SMTPAuth is false. Each key
                            // and value is cast to String, so a non-String entry throws
                            // ClassCastException into the catch.
                            if(!map.get(ServerConfiguration.SMTPAuth).booleanValue()) {
                            	IBISProperty oauthProperty = map.get(ServerConfiguration.OAuthProperty);
                            	if(oauthProperty != null){
                            		Map propertyMap = (Map)oauthProperty.getValue();
                            		if(propertyMap != null) {
                            			propertyMap.forEach((k, v) -> ph.setProperty((String)k,(String)v));
									}
								}

								ph.setProperty("isOAuth2Selected",map.get(ServerConfiguration.OAuthPropertyCheck).booleanValue());
								ph.setProperty("oauthCheckBoxSelected", map.get(ServerConfiguration.OAuthProperty).getStringValue());
                            }
							ph.setProperty("SMTPServerUser", map.get(ServerConfiguration.SMTPUser).getStringValue());
							// Timeout is always enabled for the test, with the interval taken from
							// SMTPTimeout.
							ph.setProperty("Timeout", true);
							ph.setProperty("TimeoutInterval", map.get(ServerConfiguration.SMTPTimeout).getStringValue());

                            // Adds the Password entry, ciphered when a password is set.
                            setErrorSMTPPassword(map,ph);
							ph.setProperty("sendRootEmail", map.get("ErrorEmailRootUser").getStringValue());
                            // monitor false with error true marks this request as the error-mail
                            // test; the monitoring node sends the opposite pair.
                            ph.setProperty("monitor",false);
                            ph.setProperty("error", true);
                            ph.setProperty("emailWorkflowTitle", map.get(ServerConfiguration.SMTPCustomEmailTitle).getStringValue());
                            ph.setProperty("emailWorkflowContent", map.get(ServerConfiguration.SMTPCustomEmailContent).getStringValue());

							// The client is obtained while ignoring connection errors. The test
							// runs under the current user's name for the Mail Connector, with the
							// handler serialized by saveToString.
							I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
							client.testConnection(CurrentUser.getName(), "Mail Connector", ph.saveToString());
							
						}	catch (Exception e) {					
							// Any exception from collecting or sending, including the casts and
							// lookups above, is shown as an error message instead of leaving
							// construct, which then returns null.
							IBISMessage.getInstance().showError(e);
						}
						return null;
					}
				}.start();
				
				
				
			}
		};
	}

    /**
     * Always sets Password: the cipherPassword result when StringUtil.isSet accepts the
     * SMTPPassword value, otherwise an empty string, so the key is never missing. Example: a
     * password abc gives cipherPassword(abc), and an unset password gives "".
     */
    private void setErrorSMTPPassword(final MapProperty map,final IBISPluginPropertyHandler ph) {
        if (StringUtil.isSet(map.get(ServerConfiguration.SMTPPassword).getStringValue())) {
            ph.setProperty("Password",PropertyHelper.cipherPassword(map.get(ServerConfiguration.SMTPPassword).getStringValue()));
        }
        else{
            ph.setProperty("Password", "");
        }
    }


}
