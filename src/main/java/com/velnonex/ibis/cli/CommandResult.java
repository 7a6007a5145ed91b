/*
 * Outcome of one command: a type tag and an optional payload, which is either a message string or
 * a throwable. The constants name the usual tags, but the setter and constructors accept any
 * string. Commands return it from execute, and toString turns the payload into printable text.
 */
package com.velnonex.ibis.cli;

import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

public class CommandResult {

	public static final String TYPE_OK = "OK";
	public static final String TYPE_ERROR = "ERROR";
	public static final String TYPE_ILLEGAL_ARGUMENT = "ILLEGAL_ARGUMENT";

	private String type;
	private Object result;

	public CommandResult(String type, String msg) {
		this.type = type;
		this.result = msg;
	}

	/**
	 * Leaves the result null, so toString yields an empty string.
	 */
	public CommandResult(String type) {
		this.type = type;
	}

	/**
	 * Always marks the result as an error; the throwable is formatted later by toString.
	 */
	public CommandResult(Throwable e) {
		this.type = TYPE_ERROR;
		this.result = e;
	}

	public String getType() {
		return type;
	}

	public void setType(String string) {
		this.type = string;
	}

	public Object getResult() {
		return result;
	}

	/**
	 * VelnonexException becomes one localized line per parsed entry, other throwables become stack
	 * traces, and anything else uses its toString. A null result gives an empty string.
	 */
	public String toString() {
		StringBuilder strBuffer = new StringBuilder();

		if (result instanceof VelnonexException) {
			VelnonexException ex = (VelnonexException) result;
			// The exception message may carry several encoded entries, and each one is printed on
			// its own CRLF-terminated line.
			Vector<ExceptionInfoStruct> infoVector = VelnonexException.parseExceptionMessage(ex.getMessage());

			for (ExceptionInfoStruct struct : infoVector) {
				String in18nMessage = IBISUtilsHandler.getErrorLangString(struct.errorKey, struct.vars);
				// Falls back to the server's short message when there is no localized text for the
				// key or that text is empty.
				if (in18nMessage != null && !in18nMessage.isEmpty()) {
					strBuffer.append(in18nMessage);
				} else {
					strBuffer.append(struct.shortServerMessage);
				}
				strBuffer.append("\r\n");
			}
		} else if (result instanceof Throwable) {
			Throwable t = (Throwable) result;
			StringWriter writer = new StringWriter();
			PrintWriter pwriter = new PrintWriter(writer);
			// The stack trace goes into the buffer instead of standard error.
			t.printStackTrace(pwriter);
			strBuffer.append(writer.toString()).append("\r\n");
		} else if (result != null) {
			strBuffer.append(result.toString());
		}
		return strBuffer.toString();
	}
}
