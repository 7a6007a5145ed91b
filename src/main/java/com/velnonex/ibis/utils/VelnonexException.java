package com.velnonex.ibis.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Exception carrying an error key, its localized short message, message parameters and an optional nested exception.
 */
public class VelnonexException extends Exception {

	private static final IBISTracer Tracer = IBISTracer.getTracer(VelnonexException.class);

	/**
	 * maximum length of the message of a nested non-VelnonexException that is taken over into getMessage()
	 */
	public static final int MAX_MESSAGE_LENGTH = 800;

	public static final String START_PREFIX = "@Start@";

	public static final String END_SUFFIX = "@End@";

	public static final String PREFIX_THROW_MODULE = "Ignore exception as it is from throw";

	public static final String DELIMITER_FOR_LOG_MESSAGE = " : ";

	public static final String EMPTY_KEY = "";

	/**
	 * May hold an already encoded message, which getMessage() then returns unchanged.
	 */
	public String errorKey;

	protected final String shortServerMessage;

	protected final String[] params;

	/**
	 * Kept apart from the Throwable cause, so getCause() is not set by these constructors.
	 */
	private final Throwable nested;

	public VelnonexException() {
		this(EMPTY_KEY);
	}

	public VelnonexException(String errorKey) {
		this(errorKey, /*nested*/ null, /*params*/ null);
	}

    public VelnonexException(String errorKey, String... params) {
        this(errorKey, /*nested*/ null, params);
    }

    public VelnonexException(String errorKey, Throwable nested) {
        this(errorKey, nested, /*params*/ null);
    }

	/**
	 * This is the most generic constructor for this class.
	 * @param errorKey the key of the error; if you prefer to not specify an error key, use value EMPTY_KEY
	 * @param nested the nested exception; may be null
	 * @param params the params for the message pattern; may be null
	 */
    public VelnonexException(String errorKey, Throwable nested, String... params) {
        // The Throwable message stays empty; getMessage() builds the text.
        super("");
        this.errorKey = errorKey;

		// Without a language string for the key, the key itself is the short message.
		this.shortServerMessage = existsErrorLangString(errorKey) ? getErrorLangString(errorKey, params) : errorKey;

        this.nested = nested;
        this.params = params;
    }

	/**
	 * This constructor can be called via method newInstanceWithUnlocalizedMsg(String, String, Throwable).
	 */
	private VelnonexException(String errorKey, String shortServerMessage, Throwable nested, String... params) {
		this.errorKey = errorKey;

		// The given text is stored as is, never localized. An unset text becomes empty.
		this.shortServerMessage = StringUtil.isSet(shortServerMessage) ? shortServerMessage : EMPTY_KEY;

        this.nested = nested;
        this.params = params;
	}

	/**
	 * Creation of an VelnonexException where a given String shall be taken as (unlocalized) error message.
	 * If the caller has a nested exception as well, method newInstanceWithUnlocalizedMsg(String, String, Throwable) can be called.
	 * @param errorName the error name
	 * @param errorText the error message
	 * @param nested the nested exception; may be null
	 * @return the new exception
	 */
	public static VelnonexException newInstanceWithUnlocalizedMsg(String errorName, String errorText, Throwable nested) {
		// The cast makes params a one-element array holding null rather than a null array, so
		// getMessage() still appends a params section.
		return new VelnonexException(errorName, errorText, nested, (String) null);
	}

	public static VelnonexException newInstanceWithUnlocalizedMsg(String errorName, String errorText) {
		return newInstanceWithUnlocalizedMsg(errorName, errorText, null);
	}

	public static VelnonexException newInstanceWithUnlocalizedMsg(String errorName) {
		return newInstanceWithUnlocalizedMsg(errorName, null);
	}

	/**
     * Reconstructs an exception from an error key and a formatted log message by matching the message
     * against the message pattern of the error key.
     * @param errorKey the error key
     * @param messageForLog the formatted message
     * @return the reconstructed exception, or an exception with the unlocalized message if the pattern does not match
     */
    public VelnonexException createFromKeyAndMessageForLog(String errorKey, String messageForLog){
    	// Reverses getFormattedMessageForLog() for one key. Without a language string, or on no
    	// match, the text becomes an unlocalized message.
    	if( ! existsErrorLangString(errorKey) ){
        	return newInstanceWithUnlocalizedMsg(errorKey, messageForLog);
        }
        String errorKeyPattern = getErrorLangString(errorKey);
        if( errorKeyPattern.equals(messageForLog) ){
            return new VelnonexException(errorKey);
        }
        ReverseMessageFormatResult result = new ReverseMessageFormatResult(errorKeyPattern, messageForLog, DELIMITER_FOR_LOG_MESSAGE);
        if( ! result.isFormattedStringMatched() ){
        	return newInstanceWithUnlocalizedMsg(errorKey, messageForLog);
        }
        Exception nestedException = null;
        // Text after DELIMITER_FOR_LOG_MESSAGE was the nested part, so it is restored as a plain
        // nested Exception.
        if(StringUtil.isSet(result.getSuffix())){
            nestedException = new Exception(result.getSuffix());
        }
        return new VelnonexException(errorKey, nestedException, result.getArguments());
    }

    public static VelnonexException createFromEncodedMessage(String message) {
    	// Unencoded text becomes the error key, and is localized if it names a language string.
    	if (!isEncodedMessage(message)) {
    		return new VelnonexException(message);
    	}
    	Vector<ExceptionInfoStruct> parsedExceptionMessage = parseExceptionMessage(message);
    	if (parsedExceptionMessage.isEmpty()) {
    		return new VelnonexException(message);
    	}
    	return createFromParsedExceptionMessage(parsedExceptionMessage);
    }

    public static boolean isEncodedMessage(String msg) {
        return StringUtil.isSet(msg) && msg.contains(START_PREFIX);
    }

	public String[] getParams() {
		return params;
	}

    public String getErrorKey() {
        return errorKey;
    }

	/**
	 * This method is deprecated as the error key of an VelnonexException should not be modified anymore.
	 */
	@Deprecated
    public void setErrorKey(String errorKey) {
    	this.errorKey = errorKey;
    }

	public Throwable getNestedException() {
		return nested;
	}

	/**
	 * The returned string is identical to the shortServerMessage of this object,
	 * but a given nested exception is appended.
	 * @return the short message for this exception including its nested parts
	 */
	public String getShortMessage(){
		return getShortMessage(true);
	}

	/**
	 * Returns the shortServerMessage of this exception, followed by the short messages of nested VelnonexExceptions
	 * if includeNested is true.
	 * @param includeNested if false, only this exception's message is returned
	 * @return the short message for this exception including its nested parts
	 */
	public String getShortMessage(boolean includeNested) {
		return getShortMessage(includeNested, "\n\n", /*includeNestedNonVelnonexExceptionMsg*/false);
    }

	public String getShortMessage(boolean includeNested, String nestedExceptionDelimiter, boolean includeNestedNonVelnonexExceptionMsg) {
		StringBuilder localizedErrorMsgBuilder = new StringBuilder(shortServerMessage);
        if (includeNested && (nested != null)) {
            if ((nested instanceof VelnonexException)) {
                VelnonexException nestedVelnonexException = (VelnonexException) nested;
                localizedErrorMsgBuilder.append(nestedExceptionDelimiter);
                localizedErrorMsgBuilder.append(nestedVelnonexException.getShortMessage(includeNested, nestedExceptionDelimiter, includeNestedNonVelnonexExceptionMsg));
            } else if( includeNestedNonVelnonexExceptionMsg ) {
                String nestedMessage = nested.getMessage();
                /* In case the cause of the nested exception is an VelnonexException,
                 * remove its duplicate from the nested message.
                 */
                if (nested.getCause() instanceof VelnonexException) {
                    // Cuts the nested text at "<runtime class name of this>: " because the cause's
                    // message is appended separately below. The name differs for subclasses.
                    int index = nestedMessage.indexOf(this.getClass().getName()+": ");
                    if (index != -1) {
                        nestedMessage = nestedMessage.substring(0, index).trim();
                    }
                }
                localizedErrorMsgBuilder.append(nestedExceptionDelimiter);
                localizedErrorMsgBuilder.append(nestedMessage);

                if (nested.getCause() instanceof VelnonexException) {
                    VelnonexException nestedCauseVelnonexEx = (VelnonexException) nested.getCause();

                    localizedErrorMsgBuilder.append(nestedExceptionDelimiter);
                    localizedErrorMsgBuilder.append(nestedCauseVelnonexEx.getShortMessage(includeNested, nestedExceptionDelimiter, includeNestedNonVelnonexExceptionMsg));
                }
            }
        }
		return localizedErrorMsgBuilder.toString();
	}

    /**
     * Returns a String with the format {@value #START_PREFIX}errorKey@@@shortServerMessage[@@@params]{@value #END_SUFFIX},
     * followed by the message of the nested exception.
     *
     * @return the message for this exception
     */
    @Override
    public String getMessage() {
    	if (errorKey == null) {
    		Tracer.debug("enter getMessage:errorKey==NULL!");
    		return EMPTY_KEY ;
    	}
    	/*
    	 * The error key may already be an encoded message;
    	 * in that case it is returned as it is.
    	 */
    	if (errorKey.contains(START_PREFIX)) {
    		return errorKey;
    	}
        StringBuilder messageBuilder = new StringBuilder();

		// An empty key produces no encoded block, so the result holds only the nested message.
		if( ! errorKey.equals(EMPTY_KEY) ){
			// Example: key "E1", message "File x missing", params {"x","y"} give "@Start@E1@@@File
			// x missing@@@x##y@End@".
			messageBuilder.append(START_PREFIX).append(errorKey).append("@@@")
					.append(shortServerMessage);
            if (params != null) {
                messageBuilder.append("@@@").append(StringUtil.implode("##", params));
            }
			messageBuilder.append(END_SUFFIX);
		}

        Throwable nestedEx = getNestedException();
        if( nestedEx != null ){
            String nestedExMessageOrString = nestedEx.getMessage() != null ? nestedEx.getMessage() : nestedEx.toString();
            // A nested VelnonexException message is kept whole so its end markers survive for
            // parsing. Other messages are cut to MAX_MESSAGE_LENGTH characters.
            if (nestedEx instanceof VelnonexException) {
            	/*
            	 * do not cut the inner VelnonexException
            	 */
            	messageBuilder.append(nestedExMessageOrString);
            } else {
            	String text = nestedExMessageOrString;
            	if (text.length() > MAX_MESSAGE_LENGTH) {
            		text = text.substring(0, MAX_MESSAGE_LENGTH);
            	}
            	messageBuilder.append(text);
            }
    	}

    	String text = messageBuilder.toString();
    	// Applies to the whole text, nested part included.
    	text = StringUtil.encodeNonPrintableCharacters(text);
    	return text;
    }

	public String getDetailedMessage() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(bo);
		pw.println(getMessage());
		pw.println("stack:");
		printStackTrace(pw);
		// The writer buffers, so it is flushed before the bytes are read.
		pw.flush();
		pw.close();
		try {
			return bo.toString(ServerConfiguration.getServerEncoding());
		} catch (UnsupportedEncodingException ex) {
			Tracer.log(ex);
			return EMPTY_KEY;
		}
	}

	public String getFormattedMessageForLog() {
		// An encoded key is parsed and each of its parts formatted, instead of formatting the key
		// as one message.
		if (errorKey.contains(START_PREFIX)) {
			return parseAndFormatMessageForLog(errorKey, true);
		}
		ExceptionInfoStruct exceptionInfoStruct = new ExceptionInfoStruct(errorKey, shortServerMessage, params);
		StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append(formatExceptionMessageForLog(exceptionInfoStruct, /*assumeShortServerMessageIsInCurrentLanguage*/ true));

		final Throwable nestedEx = getNestedException();
		if (nestedEx != null) {
			if (nestedEx instanceof VelnonexException) {
				appendLogMsgDelimiterIfNeeded(msgBuilder);
				msgBuilder.append(((VelnonexException) nestedEx).getFormattedMessageForLog());
			} else {
				String nestedExMessageOrString = nestedEx.getMessage() != null ? nestedEx.getMessage() : nestedEx.toString();
				// A plain exception may carry an encoded message, for example one rebuilt from an
				// VelnonexException text. Its parts are formatted one by one.
				if( nestedExMessageOrString.contains(START_PREFIX) && nestedExMessageOrString.contains(END_SUFFIX) ){
					for (ExceptionInfoStruct nestedExInfoStruct : parseExceptionMessage(nestedExMessageOrString)) {
						appendLogMsgDelimiterIfNeeded(msgBuilder);
						msgBuilder.append(formatExceptionMessageForLog(nestedExInfoStruct, /*assumeShortServerMessageIsInCurrentLanguage*/ true));
					}
				} else {
					appendLogMsgDelimiterIfNeeded(msgBuilder);
					msgBuilder.append(nestedExMessageOrString);
				}
			}
		}
		return msgBuilder.toString();
	}

	/**
	 * Puts the delimiter only between parts, never before the first non-empty one.
	 */
	private static void appendLogMsgDelimiterIfNeeded(StringBuilder msgBuilder) {
		if (msgBuilder.length() > 0) {
			msgBuilder.append(DELIMITER_FOR_LOG_MESSAGE);
		}
	}

	public String parseAndFormatMessageForLog(final String velnonexExceptionMessage) {
		return parseAndFormatMessageForLog(velnonexExceptionMessage, /*assumeShortServerMessageIsInCurrentLanguage*/ false);
	}

	private String parseAndFormatMessageForLog(final String velnonexExceptionMessage, boolean assumeShortServerMessageIsInCurrentLanguage) {
		if (velnonexExceptionMessage == null) {
			return null;
		}
		StringBuilder msgBuilder = new StringBuilder();
		for (ExceptionInfoStruct info : parseExceptionMessage(velnonexExceptionMessage)) {
			appendLogMsgDelimiterIfNeeded(msgBuilder);
			msgBuilder.append(formatExceptionMessageForLog(info, assumeShortServerMessageIsInCurrentLanguage));
		}
		return msgBuilder.toString();
	}

	public String formatExceptionMessageForLog(final ExceptionInfoStruct info) {
		return formatExceptionMessageForLog(info, /*assumeShortServerMessageIsInCurrentLanguage*/ false);
	}

	/**
	 * If the stored message is empty, the key is returned. If it equals the key, no language
	 * string existed at creation, so localization is tried again now. Otherwise a stored text that
	 * matches the default or the secondary language rendering is replaced by the default language
	 * text.
	 */
	private String formatExceptionMessageForLog(final ExceptionInfoStruct info, final boolean assumeShortServerMessageIsInCurrentLanguage) {
		if( StringUtil.isNotSet(info.shortServerMessage) ){
			return info.errorKey;
		}
		if (info.shortServerMessage.equals(info.errorKey)) {
			return existsErrorLangString(info.errorKey) ? getErrorLangString(info.errorKey, info.vars) : info.errorKey;
		}
		if( ! assumeShortServerMessageIsInCurrentLanguage && existsErrorLangString(info.errorKey) ){
			String defaultLanguageText = getErrorLangString(info.errorKey, info.vars);
			if( defaultLanguageText.equals(info.shortServerMessage) ) {
				return defaultLanguageText;
			}
			if( getErrorStringForLanguage(info.errorKey, IBISUtilsHandler.getSecondaryLanguage(), info.vars).equals(info.shortServerMessage) ){
				return defaultLanguageText;
			}
		}
		return info.shortServerMessage;
	}

	/**
	 * The nested exception is not the Throwable cause, so its trace is printed here explicitly.
	 * The same holds for the overloads below.
	 */
	@Override
	public void printStackTrace() {
		super.printStackTrace();
		if( nested != null ){
			nested.printStackTrace();
		}
	}

	@Override
	public void printStackTrace(PrintStream ps) {
		super.printStackTrace(ps);
		if( nested != null ){
			nested.printStackTrace(ps);
		}
	}

	@Override
	public void printStackTrace(PrintWriter pw) {
		super.printStackTrace(pw);
		if( nested != null ){
			nested.printStackTrace(pw);
		}
	}

    protected boolean existsErrorLangString(String errorKey) {
        return IBISUtilsHandler.existsErrorLangString(errorKey);
    }

    protected String getErrorLangString(String errorKey) {
        return IBISUtilsHandler.getErrorLangString(errorKey);
    }

    protected String getErrorLangString(String errorKey, String[] params) {
        return IBISUtilsHandler.getErrorLangString(errorKey, params);
    }

	private String getErrorStringForLanguage(String errorKey, String lang, String[] params) {
		return IBISUtilsHandler.getErrorStringForLanguage(errorKey, lang, params);
	}

	public VelnonexException getExceptionFromEncodedMessage() {
		// Only a key holding an encoded message is rebuilt. In that case getMessage() returns the
		// key itself.
		if (!isEncodedMessage(this.errorKey)) {
			return this;
		}
		Vector<ExceptionInfoStruct> parsedExceptionMessage = parseExceptionMessage(this.getMessage());
		if (parsedExceptionMessage.isEmpty()) {
			return this;
		}
		VelnonexException parsedException = createFromParsedExceptionMessage(parsedExceptionMessage);
		if (parsedException == null) {
			return this;
		}
		// The rebuilt exception takes this one's stack trace.
		parsedException.setStackTrace(this.getStackTrace());
		return parsedException;
	}

	/**
	 * Like getExceptionFromEncodedMessage(), but the encoded message is parsed with parseExceptionMessageRC(String).
	 * @return an VelnonexException reconstructed from this VelnonexException
	 * @see #parseExceptionMessageRC(String)
	 */
	public VelnonexException getExceptionFromEncodedMessageRestCon() {
		if (!isEncodedMessage(this.errorKey)) {
			return this;
		}
		Vector<ExceptionInfoStruct> parsedExceptionMessage = parseExceptionMessageRC(this.getMessage());
		if (parsedExceptionMessage.isEmpty()) {
			return this;
		}
		VelnonexException parsedException = createFromParsedExceptionMessage(parsedExceptionMessage);
		if (parsedException == null) {
			return this;
		}
		parsedException.setStackTrace(this.getStackTrace());
		return parsedException;
	}

	/**
	 * Parts are ordered outermost first, so the chain is built from the last part backwards, each
	 * new exception wrapping the previous one. Example: parts [A, B, C] give A wrapping B wrapping
	 * C, and A is returned. Returns null for an empty list.
	 */
	private static VelnonexException createFromParsedExceptionMessage(Vector<ExceptionInfoStruct> parsedExceptionMessage) {
		if (parsedExceptionMessage.isEmpty()) {
			return null;
		}
		Exception innerMostException = parsedExceptionMessage.get(parsedExceptionMessage.size() - 1).createException();
		if (parsedExceptionMessage.size() == 1) {
			if( innerMostException instanceof VelnonexException ){
				return (VelnonexException) innerMostException;
			}
			return new VelnonexException(innerMostException.getMessage());
		}
		VelnonexException outerException = null;
		for (int i = parsedExceptionMessage.size() - 2; i >= 0; i--) {
			Exception innerException = outerException != null ? outerException : innerMostException;
			Exception createdException = parsedExceptionMessage.get(i).createException(innerException);
			if( createdException instanceof VelnonexException ){
				outerException = (VelnonexException) createdException;
			} else {
				// A part that does not yield an VelnonexException is wrapped, with its message used
				// as the error key.
				outerException = new VelnonexException(createdException.getMessage(), innerException);
			}	
		}
		return outerException;
	}

	public static Vector<ExceptionInfoStruct> parseExceptionMessage(String message) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("parseExceptionMessage("+message+")");
		}
		Vector<ExceptionInfoStruct> infoVector = new Vector<ExceptionInfoStruct>();
		// A null message yields an empty vector, which callers treat as "nothing parsed".
		if( message == null ){
			return infoVector;
		}
		// Text without markers becomes a single part with no key.
		if( ! message.contains(START_PREFIX)){
			ExceptionInfoStruct info = new ExceptionInfoStruct(null, message, null);
			infoVector.add(info);
			return infoVector;
		}
		for (String subMessage : extractExceptionSubMessages(message)) {
			infoVector.add(parseExceptionSubMessage(subMessage));
		}
		return infoVector;
	}

	private static List<String> extractExceptionSubMessages(String message) {
		// Splits an encoded message into parts, outermost first. Example: "@Start@E1@@@msg@End@x"
		// gives ["E1@@@msg", "x"]. Text between an end marker and the next start marker becomes
		// its own part, with a trailing "<VelnonexException class name>: " removed, the form
		// Throwable.toString() produces.
		List<String> msgList = new ArrayList<String>();
		int start = 0;
		while(message.indexOf(START_PREFIX, start) != -1) {
			int foundStart = message.indexOf(START_PREFIX, start);
			if (foundStart > start) {
				String intermediateExceptionText = message.substring(start, foundStart);
				intermediateExceptionText = StringUtils.removeEnd(intermediateExceptionText, VelnonexException.class.getName() + ": ").trim();
				msgList.add(intermediateExceptionText);
			}
			start = foundStart;
			int end = message.indexOf(END_SUFFIX, start);
			String errorMessage = end == -1 ? "" : message.substring(start + START_PREFIX.length(), end);
			// If the span up to the first end marker contains another start marker, the end moves
			// on to later end markers until the text between two end markers has no start marker,
			// so a nested block stays inside one part. Example: "@Start@A@Start@B@End@C@End@"
			// yields the single part "A@Start@B@End@C".
			while (errorMessage.contains(START_PREFIX)) {
				int startOfNestedMessage = end + END_SUFFIX.length();
				end = message.indexOf(END_SUFFIX, startOfNestedMessage);
				errorMessage = end == -1 ? "" : message.substring(startOfNestedMessage, end);
			}
			if (start == -1 || end == -1) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("extractExceptionSubMessages: invalid Start-End-sequence; message: "+message);
				}
				break;
			}
			msgList.add(message.substring(start + START_PREFIX.length(), end));
			start = end + END_SUFFIX.length();
		}
		// Text after the last end marker, such as a non-Velnonex nested message appended by
		// getMessage(), becomes the final part.
		int end = message.lastIndexOf(END_SUFFIX);
		if (end + END_SUFFIX.length() != message.length()) {
			msgList.add(message.substring(end + END_SUFFIX.length(), message.length()));
		}
		return msgList;
	}

	private static ExceptionInfoStruct parseExceptionSubMessage(String subMessage) {
		if( subMessage == null ){
			Tracer.log("subMessage==null");
			return ExceptionInfoStruct.emptyInfoStruct();
		}
		// Without "@@@" the part is plain text, kept as the message with no key.
		if( ! subMessage.contains("@@@") ){
			return new ExceptionInfoStruct(null, subMessage, null);
		}
		List<String> list = StringUtil.explode("@@@", subMessage);
		ExceptionInfoStruct info = null;
		int listCount = list.size();
		// Up to three fields: key, short message and optional params joined with "##".
		if( listCount <= 3 ){
			String[] vars = null;
			if( listCount == 3 ){
                List<String> varList = StringUtil.explode("##", list.get(2));
                vars = varList.toArray( new String[varList.size()]);
			}
			info = new ExceptionInfoStruct(list.get(0), list.get(1), vars);
		} else {
			StringBuilder shortServerMessageBuilder = new StringBuilder();
			for( int i = 1; i < listCount; i++ ){
				shortServerMessageBuilder.append(list.get(i));
			}
			info = new ExceptionInfoStruct(list.get(0), shortServerMessageBuilder.toString(), null);
		}
		return info;
	}

	private static final String START_PREFIX_REMOTE_CONNECTOR = "@Start@";
	private static final String END_SUFFIX_REMOTE_CONNECTOR = "@End@";

	public static VelnonexException createFromEncodedMessageRemoteConnector(String message) {
		if (!isEncodedMessage(message)) {
			return new VelnonexException(message);
		}
		Vector<ExceptionInfoStruct> parsedExceptionMessage = parseExceptionMessageRC(message);
		if (parsedExceptionMessage.isEmpty()) {
			return new VelnonexException(message);
		}
		return createFromParsedExceptionMessage(parsedExceptionMessage);
	}

	public static Vector<ExceptionInfoStruct> parseExceptionMessageRC(String message) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("parseExceptionMessage("+message+")");
		}
		Vector<ExceptionInfoStruct> infoVector = new Vector<ExceptionInfoStruct>();
		if( message == null ){
			return infoVector;
		}
		if( ! message.contains(START_PREFIX_REMOTE_CONNECTOR)){
			ExceptionInfoStruct info = new ExceptionInfoStruct(null, message, null);
			infoVector.add(info);
			return infoVector;
		}
		for (String subMessage : extractExceptionSubMessagesRC(message)) {
			infoVector.add(parseExceptionSubMessageRC(subMessage));
		}
		return infoVector;
	}

	/**
	 * Same as extractExceptionSubMessages, except that text between an end marker and the next
	 * start marker is not kept. Only text after the last end marker is kept.
	 */
	private static List<String> extractExceptionSubMessagesRC(String message) {
		List<String> msgList = new ArrayList<String>();
		int start = 0;
		while(message.indexOf(START_PREFIX_REMOTE_CONNECTOR, start) != -1) {
			start = message.indexOf(START_PREFIX_REMOTE_CONNECTOR, start);
			int end = message.indexOf(END_SUFFIX_REMOTE_CONNECTOR, start);
			// 7 and 5 are the lengths of "@Start@" and "@End@".
			String errorMessage = end == -1 ? "" : message.substring(start + 7, end);
			while(errorMessage.contains(START_PREFIX_REMOTE_CONNECTOR)) {
				int startOfNestedMessage = end + 5;
				end = message.indexOf(END_SUFFIX_REMOTE_CONNECTOR, startOfNestedMessage);
				errorMessage = end == -1 ? "" : message.substring(startOfNestedMessage, end);
			}
			if (start == -1 || end == -1) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("extractExceptionSubMessages: invalid Start-End-sequence; message: "+message);
				}
				break;
			}
			msgList.add(message.substring(start + 7, end));
			// The search resumes at the end marker itself. Only start markers are searched for, so
			// that marker is skipped.
			start = end;
		}
		int end = message.lastIndexOf(END_SUFFIX_REMOTE_CONNECTOR);
		if (end + 5 != message.length()) {
			msgList.add(message.substring(end + 5, message.length()));
		}
		return msgList;
	}

	private static ExceptionInfoStruct parseExceptionSubMessageRC(String subMessage) {
		if( subMessage == null ){
			Tracer.log("subMessage==null");
			return ExceptionInfoStruct.emptyInfoStruct();
		}
		if( ! subMessage.contains("@@@") ){
			return new ExceptionInfoStruct(null, subMessage, null);
		}
		List<String> list = StringUtil.explode("@@@", subMessage);
		ExceptionInfoStruct info = null;
		int listCount = list.size();
		if( listCount <= 3 ){
			String[] vars = null;
			if( listCount == 3 ){
                List<String> varList = StringUtil.explode("##", list.get(2));
                vars = varList.toArray( new String[varList.size()]);
			}
			info = new ExceptionInfoStruct(list.get(0), list.get(1), vars);
		} else {
			StringBuilder shortServerMessageBuilder = new StringBuilder();
			for( int i = 1; i < listCount; i++ ){
				shortServerMessageBuilder.append(list.get(i));
			}
			info = new ExceptionInfoStruct(list.get(0), shortServerMessageBuilder.toString(), null);
		}
		return info;
	}

}
