/*
 * Maps an IGUASUConnectorModel to a fresh IBISPropertyHandler of connector settings, and removes
 * those settings from a module's property handler. getPropertyHandler always writes the flow key,
 * name, description and URL. It adds the server SSL settings only when server auth is on, and the
 * client SSL settings only when client auth is on. Within each branch, the auth option chooses
 * between one alias property and a store path with its password. removeProperties clears the same
 * fourteen keys that getPropertyHandler can write, so the two methods must be kept in step when a
 * key is added.
 */
package com.velnonex.ibis.plugins.iguasu.ui;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

public class IGUASUPropertyHandler {

    /**
     * Removes every connector key whether or not it was set; the auth flags need not be checked
     * first.
     */
    public void removeProperties(ModulePropertyHandler propertyHandler) {
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.IGUASU_CALLABLE_FLOW_KEY);
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.IGUASU_CALLABLE_FLOW_NAME);
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.IGUASU_CALLABLE_FLOW_DESCRIPTION);
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.IGUASU_URL_KEY);
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.OPTION_SSL_AUTH_SERVER);
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.OPTION_SSL_TRUSTSTORE);
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.OPTION_SSL_AUTH_CLIENT);
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.OPTION_SSL_KEYSTORE);
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.OPTION_SSL_KEYSTORE_PASS);
        propertyHandler.removeProperty(IGUASUConnectorUIConstants.OPTION_SSL_TRUSTSTORE_PASS);
        // These four keys have no constant and are written as literals in getPropertyHandler too,
        // so a rename has to change both places.
        propertyHandler.removeProperty("SSLServerAuthOption");
        propertyHandler.removeProperty("SSLTruststoreAlias");
        propertyHandler.removeProperty("SSLClientAuthOption");
        propertyHandler.removeProperty("SSLKeystoreAlias");
    }

    /**
     * Builds a new handler on each call, so keys of a disabled auth branch are simply absent
     * rather than cleared.
     */
    public IBISPropertyHandler getPropertyHandler(IGUASUConnectorModel model) {

        IBISPropertyHandler propertyHandler = new IBISPropertyHandler();

        propertyHandler.setProperty(IGUASUConnectorUIConstants.IGUASU_CALLABLE_FLOW_KEY,
                model.getIguasuCallableFlowKey());
        propertyHandler.setProperty(
                IGUASUConnectorUIConstants.IGUASU_CALLABLE_FLOW_NAME,
                model.getIguasuCallableFlowName());
        propertyHandler.setProperty(IGUASUConnectorUIConstants.IGUASU_CALLABLE_FLOW_DESCRIPTION,
                model.getIguasuCallableFlowDescription());
        // A null URL is stored as an empty string, so the URL key is present in every returned
        // handler.
        propertyHandler.setProperty(
                IGUASUConnectorUIConstants.IGUASU_URL_KEY,
                model.getIguasuURL() == null ? "" : model
                        .getIguasuURL().toString());


        // With server auth off, none of the server auth flag, its option, the truststore alias,
        // the truststore or its password is written.
        if (model.isServerAuth()) {
            propertyHandler
                    .setProperty(
                            IGUASUConnectorUIConstants.OPTION_SSL_AUTH_SERVER,
                            model.isServerAuth());
            propertyHandler.setProperty(
                    "SSLServerAuthOption",
                    model.getServerAuthOption());
            // The constant is on the left, so a null option does not throw and falls to the
            // truststore branch.
            if (IGUASUConnectorUIConstants.ALIAS_TEXT.equals(model.getServerAuthOption()))
                propertyHandler.setProperty(
                        "SSLTruststoreAlias",
                        model.getTrustStoreAlias());
            else {
                propertyHandler
                        .setProperty(
                                IGUASUConnectorUIConstants.OPTION_SSL_TRUSTSTORE,
                                model.getTruststore());
                // The truststore password is written as a PasswordProperty, not a plain string
                // value like the other settings.
                propertyHandler.setProperty(new PasswordProperty(
                        IGUASUConnectorUIConstants.OPTION_SSL_TRUSTSTORE_PASS, model
                                .getTrustStorePassword()));
            }
        }
        // Mirrors the server branch for the keystore side: flag, option, then either the alias or
        // the keystore path and password.
        if (model.isClientAuth()) {
            propertyHandler.setProperty(
                    IGUASUConnectorUIConstants.OPTION_SSL_AUTH_CLIENT,
                    model.isClientAuth());
            propertyHandler.setProperty(
                    "SSLClientAuthOption",
                    model.getClientAuthOption());
            // As above, a null client option selects the keystore path and password.
            if (IGUASUConnectorUIConstants.ALIAS_TEXT.equals(model.getClientAuthOption()))
                propertyHandler.setProperty(
                        "SSLKeystoreAlias",
                        model.getKeystoreAlias());
            else {
                propertyHandler.setProperty(
                        IGUASUConnectorUIConstants.OPTION_SSL_KEYSTORE,
                        model.getKeystore());
                propertyHandler.setProperty(new PasswordProperty(
                        IGUASUConnectorUIConstants.OPTION_SSL_KEYSTORE_PASS, model
                                .getKeyStorePassword()));
            }
        }

        return propertyHandler;
    }

}
