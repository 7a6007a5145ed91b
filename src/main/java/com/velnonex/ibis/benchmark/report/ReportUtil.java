/*
 * Static helpers for the benchmark report: reading the title of an HTML report, padding table
 * cells, averaging CPU, memory and run-time samples, deriving calls per minute, reading numbers
 * from dom4j attributes and element text, and cutting decimals off number strings. The attribute
 * readers come in two kinds. The Throwing variants raise VelnonexException for a missing, empty or
 * non-numeric value, while the others return 0. Figures meant for display are returned as strings
 * with the fractional part dropped, through the truncateDecimal overloads.
 */
package com.velnonex.ibis.benchmark.report;

import com.velnonex.ibis.benchmark.execution.model.BenchmarkThreadTestCaseInfo;
import com.velnonex.ibis.benchmark.execution.model.SystemInfo;
import com.velnonex.ibis.benchmark.report.output.DisplayValue;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Provides helper methods for the benchmark reporting functionality.
 */
public final class ReportUtil {

	public static final String TITLE_ELEMENT = "<title>";
	public static final String TITLE_END_ELEMENT = "</title>";
	public static final int SECOND_TO_MINUTE = 60;

	private ReportUtil() {
	}

	/**
	 * Reads the whole file as UTF-8. A read failure yields an empty title, the same as a file that
	 * has none.
	 */
	public static String getTitleStringFromHTMLFile(File htmlFile) {
		try {
			String html = FileUtils.readFileToString(htmlFile, StandardCharsets.UTF_8);
			return getTitleStringFromHTMLContent(html);
		} catch (IOException e) {
			
		}
		return "";
	}

	/**
	 * Matches the lowercase tags exactly and uses the first occurrence of each, e.g.
	 * "<html><title>Run</title>" gives "Run". Uppercase tags, a missing tag, or a closing tag
	 * before the opening one all give "".
	 */
	public static String getTitleStringFromHTMLContent(String htmlContent) {
		if (existsTitleElementAndHasContent(htmlContent)) {
			int titleStartIdx = htmlContent.indexOf(TITLE_ELEMENT);
			int titleEndIdx = htmlContent.indexOf(TITLE_END_ELEMENT);
			return htmlContent.substring(titleStartIdx + TITLE_ELEMENT.length(), titleEndIdx);
		}
		return "";
	}

	private static boolean existsTitleElementAndHasContent(String htmlContent) {
		if (StringUtils.isNotEmpty(htmlContent)) {
			return (existsTitleElement(htmlContent) && hasTitleContent(htmlContent));
		}
		return false;
	}

	private static boolean hasTitleContent(String htmlContent) {
		// Guards the substring call, which would throw if the end index came before the begin
		// index.
		return htmlContent.indexOf(TITLE_ELEMENT) < htmlContent.indexOf(TITLE_END_ELEMENT);
	}

	private static boolean existsTitleElement(String htmlContent) {
		return (htmlContent.contains(TITLE_ELEMENT) && htmlContent.contains(TITLE_END_ELEMENT));
	}

	/**
	 * Pads with spaces up to maxLen and never shortens, so a value of that length or longer comes
	 * back unchanged. For example, "42" with maxLen 5 at position 3 becomes "   42".
	 */
	public static String layoutValue(DisplayValue dv, int maxLen) {
		if (maxLen > dv.getValue().length()) {
			StringBuilder sb = new StringBuilder(dv.getValue());
			int fillLength = maxLen - dv.getValue().length();

			// positions 0 and 1 are padded on the right, all others on the left
			if (dv.getPosition() != 0 && dv.getPosition() != 1) {
				for (int i = 0; i < fillLength; i++) {
					sb.insert(0, " ");
				}
			} else {
				for (int i = 0; i < fillLength; i++) {
					sb.append(" ");
				}
			}
			return sb.toString();
		}
		return dv.getValue();
	}

	/**
	 * Sums the samples in a long and divides by the sample count with truncation, e.g. 10 and 11
	 * give 10. A null list gives -1.
	 */
	public static int getAverageCPUUsage(List<SystemInfo> systemInfos) {
		if (systemInfos != null) {
			long size = systemInfos.size();
			long count = 0;
			for (SystemInfo a_systemInfo : systemInfos) {
				count += (long) a_systemInfo.getAverageCPUUsage();
			}
			return (int) (count / size);
		}
		return -1;
	}

	/**
	 * Mean thread run time with integer division. A null list gives 0, not the -1 used by the
	 * usage averages.
	 */
	public static int getRunAverage(List<BenchmarkThreadTestCaseInfo> detailsList) {
		if (detailsList != null) {
			long sum = 0;
			for (BenchmarkThreadTestCaseInfo info : detailsList) {
				sum += info.getRunTime();
			}
			return (int) ((sum) / detailsList.size());
		}
		return 0;
	}

	/**
	 * Same long sum and truncating division as the CPU average, applied to memory used; a null
	 * list gives -1.
	 */
	public static int getAverageMemoryUsage(List<SystemInfo> systemInfos) {
		if (systemInfos != null) {
			long size = systemInfos.size();
			long count = 0;
			for (SystemInfo a_systemInfo : systemInfos) {
				count += (long) a_systemInfo.getMemoryUsed();
			}
			return (int) (count / size);
		}
		return -1;
	}

	public static int getAverageMemoryUsagePercent(List<SystemInfo> systemInfos) {
		if (systemInfos != null) {
			long size = systemInfos.size();
			long count = 0;
			for (SystemInfo a_systemInfo : systemInfos) {
				count += (long) a_systemInfo.getMemoryUsedPercent();
			}
			return (int) (count / size);
		}
		return -1;
	}

	/**
	 * Scales runs over seconds to runs per minute and rounds to the nearest whole number, e.g. 100
	 * runs in 45.0 seconds is 133.33, returned as "133". A non-positive count or time gives "0".
	 */
	public static String getAverageRunCountPerMinute(int totalRunCount, double runTimeSec) {
		if (totalRunCount > 0 && runTimeSec > 0) {
			double value = (totalRunCount * SECOND_TO_MINUTE) / runTimeSec;
			return truncateDecimal(Math.round(value));
		}
		return "0";
	}

	public static String getAsynchronousAverageFWRunTime(int totalRunCount, long runTimeMs) {
		if (totalRunCount > 0 && runTimeMs > 0) {
			// Integer division drops the remainder, e.g. 1000 ms over 3 runs gives "333".
			long value = runTimeMs / totalRunCount;
			return truncateDecimal(Math.round(value));
		}
		return "0";
	}

	/**
	 * dom4j returns the "" default for a missing attribute, so absent and empty attributes both
	 * raise the not-set exception. Non-numeric text raises the invalid-value exception.
	 */
	public static long getLongValueFromAttributeThrowing(Element element, String attributeName) throws VelnonexException {
		String attributeValue = element.attributeValue(attributeName, "");
		if (attributeValue.equals("")) {
			throw new VelnonexException("Attribute '" + attributeName + "' in element '" + element.getName() + "' is not set!");
		} else {

			long value = 0;
			try {
				value = Long.parseLong(attributeValue);
			} catch (NumberFormatException e) {
				throw new VelnonexException("Invalid attribute '" + attributeName + "' value '" + attributeValue + "' in element '" + element.getName()
						+ "' is not set!");
			}
			return value;
		}
	}

	/**
	 * Same contract as the long reader, but the value is parsed as an int, so a value beyond int
	 * range also counts as invalid.
	 */
	public static int getIntValueFromAttributeThrowing(Element element, String attributeName) throws VelnonexException {
		String attributeValue = element.attributeValue(attributeName, "");
		if (attributeValue.equals("")) {
			throw new VelnonexException("Attribute '" + attributeName + "' in element '" + element.getName() + "' is not set!");
		} else {

			int value = 0;
			try {
				value = Integer.parseInt(attributeValue);
			} catch (NumberFormatException e) {
				throw new VelnonexException("Invalid attribute '" + attributeName + "' value '" + attributeValue + "' in element '" + element.getName()
						+ "' is not set!");
			}
			return value;
		}
	}

	/**
	 * Missing, empty or non-integer attributes all yield 0, so a stored 0 cannot be told apart
	 * from an absent value.
	 */
	public static int getIntValueFromAttribute(Element element, String attributeName) {
		int value = 0;
		String attributeValue = element.attributeValue(attributeName, "");
		if (!attributeValue.equals("")) {
			try {
				value = Integer.parseInt(attributeValue);
			} catch (NumberFormatException e) {
				value = 0;
			}
		}
		return value;
	}

	/**
	 * Parse failures are swallowed and 0 is returned; the long reader below follows the same rule.
	 */
	public static double getDoubleValueFromAttribute(Element element, String attributeName) {
		double value = 0;
		String attValue = element.attributeValue(attributeName, "");
		if (StringUtils.isNotEmpty(attValue)) {
			try {
				value = Double.parseDouble(attValue);
			} catch (NumberFormatException e) {
			}
		}
		return value;
	}

	public static long getLongValueFromAttribute(Element element, String attributeName) {
		long value = 0;
		String attValue = element.attributeValue(attributeName, "");
		if (StringUtils.isNotEmpty(attValue)) {
			try {
				value = Long.parseLong(attValue);
			} catch (NumberFormatException e) {
			}
		}
		return value;
	}

	/**
	 * Parses the element's whole text as an int. Empty or non-numeric text, including text with
	 * surrounding whitespace, yields 0.
	 */
	public static int getIntValueFromElementText(Element element) {
		int value = 0;
		String textValue = element.getText();
		if (StringUtils.isNotEmpty(textValue)) {
			try {
				value = Integer.parseInt(textValue);
			} catch (NumberFormatException e) {
			}
		}
		return value;
	}

	/**
	 * Reads the first child with the given name; a missing child gives "" rather than null.
	 */
	public static String elementText(Element parentElement, String elementName) {
		String text = "";
		Element elm = parentElement.element(elementName);
		if (elm != null) {
			text = elm.getText();
		}
		return text;
	}

	/**
	 * retrieves the percentage of the first value relative to the second one
	 * @param v1 the value to be compared
	 * @param v2 the 100%
	 * @return the truncated percentage, or "0" if a value is not positive or not a number
	 */
	public static String calculatePercent(String v1, String v2) {
		double v1Int = 0;
		double v2Int = 0;
		try {
			v1Int = Double.parseDouble(v1);
			v2Int = Double.parseDouble(v2);
		} catch (NumberFormatException e) {

		}
		// If either string fails to parse, its value stays 0 and the result is "0". Example: "25"
		// of "200" is 12.5 percent, truncated to "12".
		if (v1Int > 0 && v2Int > 0) {
			double per = ((v1Int / v2Int) * 100);
			return truncateDecimal(per);
		}
		return "0";
	}

	/**
	 * Goes through the string overload; the text of an int has no separator, so it comes back as
	 * is.
	 */
	public static String truncateDecimal(int percentage) {
		return truncateDecimal(String.valueOf(percentage));
	}

	/**
	 * The cast truncates toward zero, e.g. 12.9 gives "12" and -2.7 gives "-2"; NaN gives "0".
	 */
	public static String truncateDecimal(double percentage) {
		return String.valueOf((int) percentage);
	}

	/**
	 * Cuts at the first dot when it lies past position 0, otherwise at the first comma under the
	 * same condition. For example, "12.75" gives "12" and "3,5" gives "3". A leading separator, as
	 * in ".5", is kept, and null or empty input is returned unchanged.
	 */
	public static String truncateDecimal(String decimal) {
		String per = decimal;
		if (StringUtils.isNotEmpty(per)) {
			if (per.indexOf(".") > 0) {
				per = per.substring(0, per.indexOf("."));
			} else if (per.indexOf(",") > 0) {
				per = per.substring(0, per.indexOf(","));
			}
		}
		return per;
	}
}
