/*
 * Migrates stored credentials in one pass: an entry with no type gets "Username/Password" and is
 * saved. An entry of that type with a password other than the empty-string cipher is deciphered as
 * many times as possible and saved re-enciphered once. restorePassword needs at least two
 * successful deciphers and otherwise returns the SKIP_PASSWORD marker, which leaves the entry
 * unchanged.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.cipherdecipher.CipherDecipherConstants;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.util.Collection;

public class CredentialsDataUpdater {

    private static final IBISTracer TRACER = IBISTracer.getTracer(CredentialsDataUpdater.class);

    private static final String CREDENTIALS_TYPE = "Username/Password";

    /**
     * Marker returned by restorePassword when the stored value cannot be deciphered twice.
     */
    private static final String SKIP_PASSWORD = "SKIP_PASSWORD";

    protected void setDefaultCredentialTypeAndRestorePassword(DataFacade dataFacade, Collection<PasswordManagerData> credentialsList) {
        // An empty collection returns at once; a null collection fails here before the try block.
        if(credentialsList.isEmpty()){
            return;
        }
        try {

            // An entry that only receives a default type is not checked for password restoration
            // in the same pass, because the branches are exclusive.
            credentialsList.forEach( pwdManagerData -> {
                    // set the default type if type is null or not set
                    if(StringUtil.isNotSet(pwdManagerData.getType())){
                        TRACER.debug("Before: Credential type =" + pwdManagerData.getType() + " for alias =" + pwdManagerData.getAlias());
                        pwdManagerData.setType(CREDENTIALS_TYPE);
                        dataFacade.getConfigurationDataFacade().setPasswordData(pwdManagerData);
                        TRACER.debug("After: Credential type =" + pwdManagerData.getType() + " for alias =" + pwdManagerData.getAlias());
                    }else if(CREDENTIALS_TYPE.equalsIgnoreCase(pwdManagerData.getType())
                            && StringUtil.isSet(pwdManagerData.getPassword())
                            //skip the encrypted empty string value
                            && !CipherDecipherConstants.EMPTY_STRING_CIPHER.getValue().equals(pwdManagerData.getPassword())
                    ){
                        //if cipherPassword -> decipher and re encipher
                        String decryptedValue = restorePassword(pwdManagerData.getPassword());
                        if(!SKIP_PASSWORD.equals(decryptedValue)){
                            TRACER.debug("Before: Restored the password for alias =" + pwdManagerData.getAlias());
                            pwdManagerData.setPassword(PropertyHelper.cipherPassword(decryptedValue));
                            dataFacade.getConfigurationDataFacade().setPasswordData(pwdManagerData);
                            TRACER.debug("After: Restored the password for alias =" + pwdManagerData.getAlias());
                        }
                    }
                }
            );

        } catch (Exception ex){
            TRACER.warn("Setting alias type or restoration of password was not successful");
        }

    }

    private String restorePassword(String passwordString) {
        String decryptedFirstValue;
        String decryptedSecondValue;
        try {
            // Example: a password enciphered three times is deciphered twice here and once more in
            // the recursion, where the fourth attempt throws and the plain value is returned. A
            // value enciphered only once fails the second decipher and yields SKIP_PASSWORD.
            decryptedFirstValue = PropertyHelper.decipherPassword(passwordString);
            decryptedSecondValue = PropertyHelper.decipherPassword(decryptedFirstValue);
        } catch (RuntimeException ex) {
            return SKIP_PASSWORD;
        }

        return recursiveRestoreMultiEncryptedPassword(decryptedSecondValue);
    }

    /**
     * Deciphers until decipherPassword throws a RuntimeException and returns the last value that
     * was deciphered successfully; each successful layer adds one stack frame.
     */
    private String recursiveRestoreMultiEncryptedPassword(String passwordString) {
        try {
            String decryptedValue = PropertyHelper.decipherPassword(passwordString);
            return recursiveRestoreMultiEncryptedPassword(decryptedValue);
        } catch (RuntimeException ex) {
            return passwordString;
        }
    }


}
