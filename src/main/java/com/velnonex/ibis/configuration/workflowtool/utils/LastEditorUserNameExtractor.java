package com.velnonex.ibis.configuration.workflowtool.utils;

import com.velnonex.ibis.utils.StringUtil;

/**
 * Contains logic for extracting the user name from a checkout user string.
 *
 * The received string may wrap the user name in a CheckoutUser element and
 * may append further data (e.g. client IP and timestamp) after a delimiter,
 * both of which are cut off.
 *
 */
public class LastEditorUserNameExtractor {

    private static final String CHECKOUT_USER_OPEN_ELEMENT = "<CheckoutUser>";
    private static final String CHECKOUT_USER_CLOSE_ELEMENT = "</CheckoutUser>";
    private static final String USER_NAME_DELIMITER = "@@@";

    private String userName;

    public LastEditorUserNameExtractor (String userNameString) {
        userName = extractUserName(userNameString);
    }

    public String getExtractedUserName() {
        return userName;
    }

    private String extractUserName(String response) {
        // Unset input gives an empty string, which the caller takes as "nothing extracted".
        if (StringUtil.isSet(response)) {
            String checkoutUser = cutOffStartToOpeningElement(response);
            // Presence of the closing tag is tested on the full response, but its position is
            // taken in the string already cut after the opening tag.
            checkoutUser = cutOffClosingElementToEnd(response, checkoutUser);
            return cutOffClientIPAndTimestamp(checkoutUser);
        }
        return "";
    }

    private String cutOffClosingElementToEnd(String response, String checkoutUser) {
        int end = checkoutUser.length();
        if (response.contains(CHECKOUT_USER_CLOSE_ELEMENT)) {
            end = checkoutUser.indexOf(CHECKOUT_USER_CLOSE_ELEMENT);
        }
        return checkoutUser.substring(0, end);
    }

    private String cutOffStartToOpeningElement(String response) {
        int idxToStart = 0;
        if (response.contains(CHECKOUT_USER_OPEN_ELEMENT)) {
            // Starts right after the first opening tag. Without that tag, the whole string is
            // kept.
            idxToStart = response.indexOf(CHECKOUT_USER_OPEN_ELEMENT) + CHECKOUT_USER_OPEN_ELEMENT.length();
        }
        return response.substring(idxToStart);
    }

    private String cutOffClientIPAndTimestamp(String checkoutUser) {
        int end = checkoutUser.length();
        // Cuts at the first delimiter, so everything after it is dropped, including any further
        // delimiters.
        if (checkoutUser.contains(USER_NAME_DELIMITER)) {
            end = checkoutUser.indexOf(USER_NAME_DELIMITER);
        }
        return checkoutUser.substring(0, end);
    }

}
