/*
 * Holds only property-name constants in the nested Options class. These are the names under which
 * details of a received MDN are kept: its signature and signed flag, the MIC, error, warning and
 * failure values with their messages, and the original message id. It also holds MDN-prefixed
 * names for the addresses, date and id of an MDN message.
 */
package com.velnonex.ibis.plugins.as;

public class ASMDNReport {

	public static final class Options {
		public static final String Signature = "MDNSignature";
		public static final String IsSigned = "MDNIsSigned";
		public static final String MIC = "MIC";
		public static final String Error = "Error";
		public static final String ErrorMessage = "ErrorMessage";
		public static final String Warning = "Warning";
		public static final String WarningMessage = "WarningMessage";
		public static final String Failure = "Failure";
		public static final String FailureMessage = "FailureMessage";
		public static final String OriginalMessageID = "Original-Message-ID";
		//for building a MDN_Message
		public static final String MDNAs2_To = "MDN-To";
		public static final String MDNAs2_From = "MDN-From";
		public static final String MDNMessage_Date = "MDN-Message-Date";
		public static final String MDNMessage_ID = "MDN-Message-ID";
	}
}
