package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.Vector;

import org.apache.commons.cli.Option;

public final class CommandUtils {

	private static final IBISTracer Tracer = IBISTracer.getTracer(CommandUtils.class);
	
	private CommandUtils() {
	
	}
	
	/**
	 * Always appends exactly sizeOfFieldLength characters. Values at or above the width are cut
	 * with "..", e.g. width 10, "abcdefghijk" becomes "abcdefg.." plus one space. When a value
	 * reaches the width, the width must be at least 3.
	 */
	public static void formatStringValue(StringBuilder buf, String value, int sizeOfFieldLength) {
		if (value == null) {
			value = "";
		}
		int valueLength = value.length();
		if (valueLength >= sizeOfFieldLength) {
			value = value.substring(0, sizeOfFieldLength - 3);
			value = value + "..";
		}
		buf.append(value);
		valueLength = value.length();
		int size = sizeOfFieldLength - valueLength;
		for (int i = 0; i < size; i++) {
			buf.append(" ");
		}
	}

	/**
	 * Useful method which prints out available options for command
	 * to the tracer.
	 * @param options
	 */
	public static void debugLineOptions(Option... options) {
		if (options == null) {
			return;
		}
		for (Option option : options) {
			Tracer.debug("Option '" + option.getOpt() + "'");
		}
	}
	
	/**
	 * True only for an VelnonexException whose joined short server messages parse as an XML
	 * document. Any parse failure gives false.
	 */
	static boolean isPayloadException(Exception ex) {
		if (!(ex instanceof VelnonexException)) {
			return false;
		}
		Vector<ExceptionInfoStruct> infoVector = VelnonexException.parseExceptionMessage(ex.getMessage());
		StringBuilder sb = new StringBuilder();
		for (ExceptionInfoStruct struct : infoVector) {
			sb.append(struct.shortServerMessage);
		}
		try {
			XmlUtil.getDocument(new StringReader(sb.toString()));
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

}
