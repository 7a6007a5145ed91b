package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Vector;

/**
 * Builds a user message and a detail text from an error key, from the exception's layered message,
 * or from both.
 */
public class VelnonexExceptionParser {

    private final String errorKey;
    private final String[] params;
    private final Throwable ex;

    private String msg;
    private String detailedMessage;

    public VelnonexExceptionParser(Throwable t) {
        // An empty key means the message comes from the first exception layer.
        this("", null, t);
    }

    public VelnonexExceptionParser(String errorKey, String[] params, Throwable ex) {
        this.errorKey = errorKey;
        this.params = params;
        this.ex = ex;
        parse();
    }

    private static String getFormattedErrorDetailMessage(ExceptionInfoStruct info) {
        return IBISUtilsHandler.getErrorDetailLangString(info.errorKey, info.vars);
    }

    static String getFormattedErrorMessage(ExceptionInfoStruct info) {
        return new VelnonexException().formatExceptionMessageForLog(info);
    }

    public String getMsg() {
        return msg;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    /**
     * An explicit error key sets msg. The first exception layer replaces it only when no key is
     * set. Every other layer is appended to the details as a sub-error.
     */
    private VelnonexExceptionParser parse() {
        msg = null;
        detailedMessage = null;

        if (StringUtil.isSet(errorKey)) {
            // Use resource message as message text
            msg = IBISUtilsHandler.getErrorLangString(errorKey, params);
            if (msg.isEmpty()) {
                // Falls back to the raw key when the resource has no text for it.
                msg = errorKey;
            }
            detailedMessage = IBISUtilsHandler.getErrorDetailLangString(errorKey);
        }

        // evaluate the messages thrown by the exception
        if (ex != null) {
            // With no exception and no key, both msg and detailedMessage stay null.
            Vector<ExceptionInfoStruct> infoVector = VelnonexException.parseExceptionMessage(ex.getMessage());
            for (int i = 0; i < infoVector.size(); i++) {
                ExceptionInfoStruct info = infoVector.get(i);
                if (i == 0 && StringUtil.isNotSet(errorKey)) { // only use the top layer of exception messages
                    msg = getFormattedErrorMessage(info);
                    detailedMessage = getFormattedErrorDetailMessage(info);
                } else {
                    // the details of the following exceptions have to be displayed
                    if (detailedMessage != null) {
                        // Each further layer is separated from the previous details by a blank
                        // line.
                        detailedMessage = detailedMessage + "\n\n<<<" + BasePanel.getLangString("SubError") + ">>>\n" + getFormattedErrorMessage(info);
                    } else {
                        detailedMessage = "<<<" + BasePanel.getLangString("SubError") + ">>>\n" + getFormattedErrorMessage(info);
                    }
                }
            }
        }
        return this;
    }
}
