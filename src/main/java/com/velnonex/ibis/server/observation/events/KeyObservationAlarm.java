/*
 * Alarm event built from key manager database rows: the row count gives the number of expiring
 * keys, and the rows are rendered as a localized text block with CRLF line ends. Each row is read
 * by fixed column positions, so the caller's row layout must match those indices.
 */
package com.velnonex.ibis.server.observation.events;

import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 *         Event for the key observation alarm.
 * 
 */
public class KeyObservationAlarm extends ObservationEvent {

	Vector<Object[]> keyManagerDbRows;

	public KeyObservationAlarm(Object aSource, Vector<Object[]> aKeyManagerDbRows) {
		super(aSource);
		this.keyManagerDbRows = aKeyManagerDbRows;
	}

	public int getExpiringKeysCount() {
		return keyManagerDbRows.size();
	}

	public String getExpiringKeysFormatted() {
		SimpleDateFormat xDatePattern = new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.getDefault());
		StringBuilder xResultString = new StringBuilder();
		xResultString.append("  \r\n");
		xResultString.append("  \r\n");
		int xListIndex = 0;
		// Columns 0 to 4, 6 and 7 are read and column 5 is skipped. Index 6 must hold a
		// java.util.Date and index 3 a String, or the casts below throw ClassCastException.
		for (Object[] xRow : this.keyManagerDbRows) {
			xListIndex++;
			Object xName = xRow[0];
			Object xPropertyName = xRow[1];
			Object xDescription = xRow[2];
			Object xTag = xRow[3];
			Object xType = xRow[4];
			Object xValidity = xRow[6];
			Object xOwner = xRow[7];
			String xModuleHeadline = "  " + xListIndex + ". "
					+ IBISUtilsHandler.getLangString("AlarmWorkflowShortlyExpiringKeysAlarm.Module") + " " + xName + " ("
					+ xType + ")\r\n";
			xResultString.append(xModuleHeadline);
			// The underline length counts the headline's two leading spaces and its trailing CRLF.
			// A headline of 20 visible characters therefore gets 22 dashes.
			xResultString.append("  ").append(StringUtils.repeat("-", xModuleHeadline.length())).append("\r\n");
			xResultString.append("  Property: ").append(xPropertyName).append(" (")
					.append(IBISUtilsHandler.getLangString("Monitor" + xDescription)).append(") \r\n");
			xResultString.append("  ")
					.append(IBISUtilsHandler.getLangString("AlarmWorkflowShortlyExpiringKeysAlarm.ExpireDate")).append(" ")
					.append(xDatePattern.format((Date) xValidity)).append("\r\n");
			xResultString.append("  ")
					.append(IBISUtilsHandler.getLangString("AlarmWorkflowShortlyExpiringKeysAlarm.ModuleUserOrGroup"))
					.append(" ").append(xOwner).append("\r\n");
			if (StringUtil.isSet((String) xTag)) {
				xResultString.append("  Tag: ").append(xTag).append("\r\n");
			}
			xResultString.append("  \r\n");
			xResultString.append("\r\n");
		}
		return xResultString.toString();
	}

}
