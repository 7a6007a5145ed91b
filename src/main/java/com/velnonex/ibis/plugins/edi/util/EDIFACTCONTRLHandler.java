/*
 * Builds an EDIFACT CONTRL syntax report for one received interchange by collecting errors while
 * another component walks the input, then rendering them as EDI text. EDIFACTCONTRLHandler
 * forwards each parsing event (new message, new segment, new element, reported error) to one
 * ControlInterchange, which keeps the running segment and element counters and passes errors to
 * the current ControlMessage. A ControlMessage holds ErrorSegment entries, and each of those holds
 * ErrorElement entries; together they become the UCM, UCS and UCD segments. The UNB and UNZ data
 * must be supplied before rendering, because getEDIFACTCONTRLMessage finalizes the counts and then
 * serialises the dom4j tree through XMLEDIHandler.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.plugins.edi.XMLEDIHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Formatter;
import com.velnonex.ibis.xsltext.Misc;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Facade the input parser calls while it reads one interchange. Every event method forwards to the
 * single ControlInterchange created in the constructor, so the calls must arrive in the order the
 * input is read.
 */
public class EDIFACTCONTRLHandler 
{

  //*****************************
  //      EDIFACT Error Codes
  //*****************************
  public static final String    ERROR_CODE_Invalid_value  =                                     "12"; 
  /**
   * Each ERROR_CODE value is copied as-is into a D_0085 syntax error element of a UCI, UCM, UCS or
   * UCD segment. There is no mapping table, so a caller may pass any of these constants, or any
   * other string, to the report methods.
   */
  public static final String      ERROR_CODE_Missing_mandatory       =              "13"; 
  public static final String      ERROR_CODE_Value_not_supported_in_this_position =        "14"; 
  public static final String    ERROR_CODE_Not_supported_in_this_position         =        "15"; 
  public static final String    ERROR_CODE_Too_many_constituents          =                "16";  
  public static final String    ERROR_CODE_Unknown_Interchange_sender        =             "23"; 
  public static final String    ERROR_CODE_References_do_not_match        =               "28"; 
  public static final String    ERROR_CODE_Control_count_does_not_match_number_of_instances_received = "29"; 
  public static final String    ERROR_CODE_Too_many_segment_repetitions      =            "35"; 
  public static final String    ERROR_CODE_Too_many_segment_group_repetitions          =  "36"; 
  public static final String    ERROR_CODE_Invalid_type_of_character     =                 "37"; 
  public static final String    ERROR_CODE_Data_element_too_long          =                "39"; 
  public static final String    ERROR_CODE_Data_element_too_short         =                "40"; 
  
	private static final IBISTracer Tracer = IBISTracer.getTracer(EDIFACTCONTRLHandler.class);
    
	/**
	 * Delimiters of the received data; ControlMessage.parseUNH uses index 0 to cut a segment,
	 * index 1 to split data elements and index 2 to split the components of S009.
	 */
	private Delimiters delimiter;
	/**
	 * Set once in the constructor through init; all event methods dereference it without a null
	 * check.
	 */
	private ControlInterchange controlInterchange = null;

	final Formatter formatter;

	
    /**
     * Convenience constructor that supplies a Formatter with the default clock and otherwise
     * behaves like the three-argument form.
     */
    public EDIFACTCONTRLHandler( Delimiters delim, String ediData ) throws VelnonexException{
    	this(delim,ediData, Formatter.withDefaultClock());
    }
    
    public EDIFACTCONTRLHandler( Delimiters delim, String ediData, final Formatter formatter ) throws VelnonexException{
    	// The delimiter must be stored before init runs, because init passes this field to the
    	// ControlInterchange constructor, which would otherwise receive null.
    	delimiter = delim;
        init(ediData);
        this.formatter = formatter;
    }
    
    /**
     * Creates the interchange state from raw EDI text using the delimiters stored by the
     * constructor.
     */
    protected void init(String ediData) throws VelnonexException{
    	controlInterchange = new ControlInterchange(ediData,delimiter);
    }
    
    /**
     * Builds the interchange state from an XML UNB element; parse(Element) throws
     * VelnonexException when the element is neither S_UNB nor InterchangeHeader.
     */
    protected void init(Element UNB) throws VelnonexException{
    	controlInterchange = new ControlInterchange(UNB);
    }

	public ControlInterchange getControlInterchange() {
		return controlInterchange;
	}
	
	/**
	 * Call once for each UNH found; the previous message is closed first, so its UNT segment count
	 * is checked against the segments counted so far.
	 */
	public void newControlMessage(String ediMessage) throws VelnonexException{
		getControlInterchange().newControlMessage(ediMessage,delimiter);
	}
	
	/**
	 * Call at the start of every segment of the current message; it advances the segment position
	 * used by later error reports and ends the current UCS group.
	 */
	public void newSegment(){
		getControlInterchange().newSegment();
	}
	
	/**
	 * Undoes the increment of the last newSegment call, so a segment that turned out to have no
	 * content is not counted against the UNT control count.
	 */
	public void reportSegmentWasEmpty(){
		getControlInterchange().reportSegmentWasEmpty();
	}
	
	/**
	 * Pass false for a new data element and true for each component inside a composite, so element
	 * errors record the right C_S011 position pair.
	 */
	public void newElement( boolean component){
		getControlInterchange().newElement(component);
	}
	
	/**
	 * reports an error at the current segment (eg. invalid/missing data)
	 * 
	 * @param errorCode
	 */
	public void reportSegmentError(String errorCode){
		// Records a UCS at the current segment position; it is dropped, with only a debug trace,
		// when no message has been started.
		getControlInterchange().reportSegmentError(errorCode);
	}
	
	/**
	 * reports an error at the current segment offset (eg. invalid/missing data)
	 * 
	 * @param errorCode
	 */
	public void reportSegmentError(String errorCode, int offset){
		// The offset is added to the current segment count, so -1 reports against the segment
		// before the current one.
		getControlInterchange().reportSegmentError(errorCode,offset);
	}
	
	/**
	 * reports an error in the acutall element
	 * @param errorCode
	 */
	public void reportElementError(String errorCode){
		// Records a UCD at the current element and component position, placed under the current
		// UCS or under a new one.
		getControlInterchange().reportElementError(errorCode);
	}
	
	/**
	 * reports an error at the current element offset (eg. invalid/missing data)
	 * 
	 * @param errorCode
	 */
	public void reportElementError(String errorCode, int offsetElement, int offsetComposite){
		// Both offsets are added to the current counters, so a caller can report an element error
		// before or after calling newElement for it.
		getControlInterchange().reportElementError(errorCode,offsetElement,offsetComposite);
	}
	
	/**
	 * generates CONTRL message in EDI format
	 * @return
	 */
	public String getEDIFACTCONTRLMessage(){
		// The whole CONTRL text is built in memory and returned as a String; nothing is written to
		// an external stream.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try{
			OutputStream  [] streams = new OutputStream[1];
			streams[0] = outStream;
			// getFormatedDOMElement finalizes the interchange as a side effect and resets the
			// per-message counters. Calling this method a second time would compare the last
			// message's UNT count against zero.
			Document doc = DocumentHelper.createDocument(controlInterchange.getFormatedDOMElement());
			// XMLEDIHandler writes its EDI output into each stream of the array; here there is
			// one, the in-memory buffer.
			XMLEDIHandler handler = new XMLEDIHandler(doc,streams);
		    IBISPropertyHandler pHandler = new IBISPropertyHandler();
	        // These properties turn off validation and rule caching and select the EDIFACT
	        // standard with the CONTRL 3.2 rule file. With write.EDIFACT.UNA set, the output
	        // starts with a UNA service string advice.
	        pHandler.setProperty("shortXMLOutputTags", true);
	        pHandler.setProperty("data.validate", false);
	        pHandler.setProperty("data.validate.generateSchema", false);
	        pHandler.setProperty("data.validate.error2errorBranch", false);
	        pHandler.setProperty("data.ruleFile.cache", false);
	        pHandler.setProperty("characterEncoding", "ISO-8859-1");
	        pHandler.setProperty("continueParsingOnError", false);
	        pHandler.setProperty("omittElements", false);
	        pHandler.setProperty("skipEmptyXmlTags", false);
	        pHandler.setProperty("data.delimiter.autoDetect", true);
	        pHandler.setProperty("write.EDIFACT.UNA", true );
	        pHandler.setProperty("data.standard", "EDIFACT");
	        pHandler.setProperty("data.layout", "hwed");
	        pHandler.setProperty("data.ruleFile.name", "EDIFACT-CONTRL-3.2.xml");
			handler.setPropertiesHandler(pHandler);
			handler.setRulePath(pHandler.getProperty("rulePath"));
			handler.setXmlTagAttribute("id");
			// The rule stream is keyed by the rule file name the handler's model reports, so the
			// handler finds the CONTRL rules under the name it looks up itself.
			Map map = new HashMap();
			String name = handler.getModel().getRuleFileName();
			map.put(name, EDIUtils.getRuleMetaFileFromRepository("EDIFACT-CONTRL-3.2.xml"));
			handler.setRuleStream(map);
			// The enveloper rules describe the UNB and UNZ wrapping added around the generated
			// message.
			handler.setRuleEnveloperStream(EDIUtils.getRuleMetaFileFromRepository("EDIFACT-ENVELOPER.xml"));
			handler.handle();
		}catch (Exception ex){
			// Any failure, including a missing rule file, is only logged. The method then returns
			// whatever bytes were written before the failure, which may be an empty string.
			Tracer.error("getEDIFACTCONTRLMessage()", ex) ;
		} finally {
			// Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
			// returns the written data.
			IOUtils.closeQuietly(outStream) ;
		}
		return new String(outStream.toByteArray());
	}
	
	/**
	 * Returns the number-th token (1-based) of str, read from startPos and split on any character
	 * of delimiter. Example: for "UNH+1+ORDERS:D:96A:UN'" with "'" and 1 it returns
	 * "UNH+1+ORDERS:D:96A:UN"; splitting that on "+" with 2 gives "1", and with 3 gives
	 * "ORDERS:D:96A:UN". It returns null when there are fewer tokens than number.
	 */
	protected static String getValueBetween(String str, int startPos, String delimiter, int number){	
	    int startIdx = startPos;
		// A negative start is clamped to 0; a start beyond the string length makes substring throw
		// StringIndexOutOfBoundsException.
		if (startPos < 0){
			startIdx = 0;
		}
		
		String stringToTokenize = null != str ? str.substring(startIdx) : "";
		// A null input, or a remainder that StringUtil.isSet rejects, yields null rather than an
		// empty token.
		if (!StringUtil.isSet(stringToTokenize)){
			return null;
		}
	    // StringTokenizer treats each character of delimiter as a separator and skips empty
	    // tokens, so "UNT++1" split on "+" gives token 2 as "1", not the empty element.
	    StringTokenizer tokenizer = new StringTokenizer(stringToTokenize,delimiter);
	    // When number is 0 the loop does not run and "" is returned.
	    if (tokenizer.countTokens() >= number){
	       String token = "";	
	       for(int i = 0 ; i < number; i++){
    	      token = tokenizer.nextToken();    		   
	       }
	       return token;
	    }else{
	       return null;
	    }
	}
	
	//*****************************
	//
	//       Inner classes
	//
	//*****************************
	
	public class ControlInterchange{
		
		/**
		 * Values written to D_0083 of the UCI: 4 when getRejectedMessagesCount is above zero,
		 * otherwise 7.
		 */
		public static final int REJECTED_CODE = 4;
		public static final int ACKNOWLEDGED_CODE = 7;
		
		/**
		 * Header values taken from the received UNB. They start as "", stay "" when the element is
		 * absent, and are echoed in the UCI and swapped into the reply UNB.
		 */
		private String referenceInterchangeId = "";
		private String referenceInterchangeIdInUNZ = "";
		/**
		 * Trailer values from setTrailerSegment. If that method is never called, the "" count
		 * fails Integer.parseInt in finalizeInterchange and an invalid-value error is recorded on
		 * UNZ.
		 */
		private String referenceMessageCountInUNZ = "";
		private String interchangeSenderIdentification = "";
		private String senderIdentificationQualifier = "";
		private String interchangeRecipientIdentification = "";
		private String recipientIdentificationQualifier = "";
		/**
		 * One interchange-level error slot used for the UCI. Each setter overwrites it, so when
		 * several UNB or UNZ problems occur, only the last one written is reported.
		 */
		private String errorServiceSegmentName = "";
		private String serviceSegmentErrorCode  = "";
		private int errorDataElementPositionInSegment = 0;
		private int errorComponentDataElementPosition = 0;
		
		/**
		 * Running counters driven by newControlMessage, newSegment and newElement. finalizeMessage
		 * resets the segment and element counters, while currentMessagesCount keeps growing for
		 * the UNZ check.
		 */
		private int currentMessagesCount = 0;
		private int currentSegmentCount = 0;
		private int currentElementCount = 0;
		private int currentElementCountInComponent = 0;
		
		
		/**
		 * Every started message is kept here in input order, whether or not it has errors; the
		 * list is rendered only when at least one rejection exists.
		 */
		private List<ControlMessage> controlMessages = new ArrayList<ControlMessage>();
		private ControlMessage currentMsg = null;
		
		
		public ControlInterchange(String UNB_segment,Delimiters delim) throws VelnonexException{
			parse(UNB_segment,delim);
		}
		
		public ControlInterchange(Element UNB_segment) throws VelnonexException{
			parse(UNB_segment);
		}
		
		/**
		 * The counters are shared by all messages, so the previous message must be checked against
		 * its UNT before they are reset for the new one.
		 */
		protected void newControlMessage(String UNH, Delimiters delim) throws VelnonexException{
			//we finalize previous one and start new..
			finalizeMessage();
			currentMsg = new ControlMessage(UNH,delim);
			currentMessagesCount++;
			addControlMessage(currentMsg);
			if (Tracer.isDebugEnabled()){
				Tracer.debug("newControlMessage() current count: "+currentMessagesCount);
			}

		}
		
		/**
		 * Both element counters restart with each segment. Clearing the message's current error
		 * segment makes the next element error open a new UCS for this segment instead of joining
		 * the previous one.
		 */
		protected void newSegment(){
			currentSegmentCount++;
			currentElementCount = 0 ;
			currentElementCountInComponent = 0;
			if (currentMsg != null){
				currentMsg.resetErrorSegment();
			}
			if (Tracer.isDebugEnabled()){
				Tracer.debug("newSegment() current count: "+currentSegmentCount);
			}
		}
		
		/**
		 * Called after newSegment for a segment that turned out to be empty. If it were called
		 * without a matching newSegment, the count would fall below the real number of segments.
		 */
		protected void reportSegmentWasEmpty(){
			//if segment was empty we need to decrease the segment count :)
			currentSegmentCount--;
			if (Tracer.isDebugEnabled()){
				Tracer.debug("reportSegmentWasEmpty() current count: "+currentSegmentCount);
			}
		}
		
		/**
		 * Example: newElement(false) twice, then newElement(true) once, gives element 2, component
		 * 1; a further newElement(false) moves to element 3 and component 0.
		 */
		protected void newElement( boolean component){
			if (component){
				currentElementCountInComponent++;
				if (Tracer.isDebugEnabled()){
					Tracer.debug("newElement() composite current element count: "+currentElementCount+" composite: "+currentElementCountInComponent);
				}
			}else{
				currentElementCount++;
				currentElementCountInComponent = 0;
				if (Tracer.isDebugEnabled()){
					Tracer.debug("newElement() current element count: "+currentElementCount);
				}
			}
		}
		
		/**
		 * Errors reported before the first newControlMessage have no message to hold them and are
		 * discarded.
		 */
		protected void reportSegmentError(String errorCode){
			if (currentMsg != null){
				if (Tracer.isDebugEnabled()){
					Tracer.debug(" reportSegmentError() - errorCode: "+errorCode+" segment possition: "+currentSegmentCount);
				}
				currentMsg.reportSegmentError(errorCode,currentSegmentCount);
			}else{
				if (Tracer.isDebugEnabled()){
					Tracer.debug(" reportSegmentError() - Can not report Segment error cuurent Message is not Initiliazed")	;
				}		
			}
		}
		
		/**
		 * Example: with currentSegmentCount 7 and offset -1, the UCS is recorded at segment
		 * position 6.
		 */
		protected void reportSegmentError(String errorCode, int offset){
			if (currentMsg != null){
				if (Tracer.isDebugEnabled()){
					Tracer.debug(" reportSegmentError() - errorCode: "+errorCode+" segment possition: "+currentSegmentCount+" offset: "+offset);
				}
				currentMsg.reportSegmentError(errorCode,currentSegmentCount+offset);
			}else{
				if (Tracer.isDebugEnabled()){
					Tracer.debug(" reportSegmentError() - Can not report Segment error cuurent Message is not Initiliazed")	;
				}		
			}
		}
		
		/**
		 * Uses the live counters, so the error is placed at whatever element and component the
		 * last newElement calls reached.
		 */
		protected void reportElementError(String errorCode){
			if (currentMsg != null){
				if (Tracer.isDebugEnabled()){
					Tracer.debug(" reportElementError() - errorCode: "+errorCode+" segment possition: "+currentSegmentCount+" element position: "+currentElementCount+" composite position: "+currentElementCountInComponent);
				}
				currentMsg.reportElementError(errorCode,currentSegmentCount, currentElementCount, currentElementCountInComponent);
			}else{
				if (Tracer.isDebugEnabled()){
					Tracer.debug(" reportElementError() - Can not report Segment error cuurent Message is not Initiliazed")	;
				}		
			}
		}
				
		/**
		 * Example: element 3, component 0, with offsets 1 and 2, is recorded as element 4,
		 * component 2.
		 */
		protected void reportElementError(String errorCode, int offsetElement, int offsetComposite){
			if (currentMsg != null){
				if (Tracer.isDebugEnabled()){
					Tracer.debug(" reportElementError() - errorCode: "+errorCode+" segment possition: "+currentSegmentCount+" element position: "+currentElementCount+" composite position: "+currentElementCountInComponent+"composite offset" );
				}
				currentMsg.reportElementError(errorCode,currentSegmentCount, currentElementCount + offsetElement, currentElementCountInComponent+offsetComposite);
			}else{
				if (Tracer.isDebugEnabled()){
					Tracer.debug(" reportElementError() - Can not report Segment error cuurent Message is not Initiliazed")	;
				}		
			}
		}
		
		/**
		 * Compares the UNT segment control count of the current message with the segments counted
		 * since newControlMessage. Any mismatch or unreadable value is written to the message's
		 * error slot on UNT, element 1.
		 */
		protected void finalizeMessage(){
			if (currentMsg != null ){
				String referenceSegmentCount = currentMsg.getControlSegmentCountInMessage();
				int rsc = -1;
				boolean parseError = false;
				try{
					// The default "-1" parses successfully, so a message whose UNT was not found
					// goes on to the mismatch check instead of the parse-error branch.
					rsc = Integer.parseInt(referenceSegmentCount);
				}catch (NumberFormatException ne){
					if (Tracer.isDebugEnabled()){
						Tracer.debug("finalizeMessage() can not parse reference segment count",ne);
					}
					parseError = true;
				}
				// A non-numeric count, such as an empty token, is reported as an invalid value,
				// not as a count mismatch.
				if (parseError){
					currentMsg.setErrorServiceSegmentName("UNT");
					currentMsg.setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
					currentMsg.setElementPosition(1);
				}else if (rsc != currentSegmentCount){
					if (Tracer.isDebugEnabled()){
						Tracer.debug("finalizeMessage() invalid segment count - reference: "+referenceSegmentCount+" real found: "+currentSegmentCount);
					}
					currentMsg.setErrorServiceSegmentName("UNT");
					currentMsg.setServiceSegmenterrorCode(ERROR_CODE_Control_count_does_not_match_number_of_instances_received);
					currentMsg.setElementPosition(1);
				}
				//and reset
				currentSegmentCount = 0;
				currentElementCount = 0;
				currentElementCountInComponent = 0;
			}
		}
		
		/**
		 * Closes the last message, then checks the UNZ message count and control reference. These
		 * errors are written to the last message's UCM, or to the UCI when no message was started.
		 */
		public void finalizeInterchange(){
			if (Tracer.isDebugEnabled()){
				Tracer.debug("finalizeInterchange() is rejected: "+isInterchangeRejected());
			}
			// The last message is closed first, so any UNT error on it is set before the trailer
			// checks below, which may overwrite the same slot.
			finalizeMessage();
			int rsc = -1;
			boolean parseError = false;
			try{
				// An empty or non-numeric UNZ count lands in the parse-error branch and is
				// reported as invalid at UNZ element 1.
				rsc = Integer.parseInt(referenceMessageCountInUNZ);
			}catch (NumberFormatException ne){
				if (Tracer.isDebugEnabled()){
					Tracer.debug("finalizeInterchange() can not parse reference segment count",ne);
				}
				parseError = true;
			}
			if (parseError){
				setTrailerError(ERROR_CODE_Invalid_value, 1);
			}else if (rsc != currentMessagesCount){
				if (Tracer.isDebugEnabled()){
					Tracer.debug("finalizeInterchange() invalid segment count - reference: "+referenceMessageCountInUNZ+" real found: "+currentMessagesCount);
				}
				setTrailerError(ERROR_CODE_Control_count_does_not_match_number_of_instances_received, 1);
			}
			//validate interchange id.
			if (StringUtil.isSet(referenceInterchangeIdInUNZ)){
				// The reference check runs only when UNZ carried a reference. It runs after the
				// count check, so a reference mismatch at element 2 replaces a count error in the
				// same slot.
				if (!referenceInterchangeIdInUNZ.equals(referenceInterchangeId)){
					if (Tracer.isDebugEnabled()){
						Tracer.debug("finalizeInterchange() invalid itercahnge reference id: "+referenceInterchangeIdInUNZ+" real found: "+referenceInterchangeId);
					}
					setTrailerError(ERROR_CODE_References_do_not_match, 2);
				}

			}
		}
		
		/**
		 * Trailer errors go into the last message's UCM when a message exists, and into the UCI
		 * only when no UNH was ever seen.
		 */
		private void setTrailerError(String errorCode, int position){
			if (currentMsg != null){
				currentMsg.setErrorServiceSegmentName("UNZ");
				currentMsg.setServiceSegmenterrorCode(errorCode);
				currentMsg.setElementPosition(position);
			}else{
				setErrorServiceSegmentName("UNZ");
				setServiceSegmenterrorCode(errorCode);
				setElementPosition(position);
				// Clears any component position left by an earlier UNB error, so the UCI's C_S011
				// carries only the UNZ element position.
				setCompositeElementPosition(0);
			}
		}
		
		public ControlMessage getCurrentMessage(){
			return currentMsg;
		}
		
		/**
		 * Reads sender, recipient and control reference from an XML UNB in either short (S_UNB,
		 * C_/D_ names) or long (InterchangeHeader) tag form. Problems are written to the
		 * interchange error slot with their UNB element and component positions.
		 */
		protected void parse(Element UNB_segment) throws VelnonexException{
			if (Tracer.isDebugEnabled()){
				Tracer.debug("parse UNB: "+UNB_segment.asXML());
			}
			// The element name alone selects the tag vocabulary; any other name stops construction
			// with an exception instead of producing an empty report.
			boolean shortTags = true;
			if (UNB_segment.getName().equals("S_UNB")){
				shortTags = true;
			}else if (UNB_segment.getName().equals("InterchangeHeader")){
				shortTags = false;
			}else{
				throw new VelnonexException("Can not init EDIFACT CONTRL Handler - invalid Interchange Header element:"+UNB_segment.getName());
			}
			// The checks run in the order sender, recipient, reference, and each writes the same
			// slot. Example: a missing sender and a missing reference leave only the reference
			// error at element 5.
			if (shortTags){
				//validate sender id
				//S002 interchange sender!
				Element S002 = UNB_segment.element("C_S002");
				if (S002 != null){
					Element S004 = S002.element("D_0004");
					if (S004 != null){
						interchangeSenderIdentification = S004.getText();
						if (Tracer.isDebugEnabled()){
							Tracer.debug("parse UNB sender id: "+interchangeSenderIdentification);
						}
						// A present but empty element is an invalid value (12), while an absent
						// one is a missing mandatory element (13), both at UNB element 2,
						// component 1.
						if (interchangeSenderIdentification.equals("")){
							setErrorServiceSegmentName("UNB");
							setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
							setElementPosition(2);
							setCompositeElementPosition(1);
						}
					}else{
						setErrorServiceSegmentName("UNB");
						setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
						setElementPosition(2);
						setCompositeElementPosition(1);
					}
					// The qualifier is optional here: its absence records no error and leaves the
					// field "".
					Element S007 = S002.element("D_0007");
					if (S007 != null){
						senderIdentificationQualifier = S007.getText();
						if (Tracer.isDebugEnabled()){
							Tracer.debug("parse UNB sender qualifier: "+senderIdentificationQualifier);
						}
					}
				}else{
					setErrorServiceSegmentName("UNB");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(2);
					setCompositeElementPosition(1);
				}

				//S003 interchange recipient
				Element S003 = UNB_segment.element("C_S003");
				if (S003 != null){
					Element S010 = S003.element("D_0010");
					if (S010 != null){
						interchangeRecipientIdentification = S010.getText();
						if (Tracer.isDebugEnabled()){
							Tracer.debug("parse UNB recipient id: "+interchangeRecipientIdentification);
						}
						if (interchangeRecipientIdentification.equals("")){
							setErrorServiceSegmentName("UNB");
							setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
							setElementPosition(3);
							setCompositeElementPosition(1);
						}
					}else{
						setErrorServiceSegmentName("UNB");
						setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
						setElementPosition(3);
						setCompositeElementPosition(1);
					}
					Element S007 = S003.element("D_0007");
					if (S007 != null){
						recipientIdentificationQualifier = S007.getText();
						if (Tracer.isDebugEnabled()){
							Tracer.debug("parse UNB recipient qualifier: "+recipientIdentificationQualifier);
						}
					}
				}else{
					setErrorServiceSegmentName("UNB");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(3);
					setCompositeElementPosition(1);
				}

				//D_0020 interchange control reference
				Element _0020 = UNB_segment.element("D_0020");
				// The control reference is a simple element of UNB, so its errors carry element
				// position 5 and no component position.
				if (_0020 != null){
					referenceInterchangeId = _0020.getText();
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parse UNB interchange reference Id: "+referenceInterchangeId);
					}
					if (referenceInterchangeId.equals("")){
						setErrorServiceSegmentName("UNB");
						setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
						setElementPosition(5);
					}
				}else{
					setErrorServiceSegmentName("UNB");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(5);
				}
			}else{
				//long xml tags
				//validate sender id
				//S002 interchange sender!
				Element S002 = UNB_segment.element("InterchangeSenderCE");
				// Same checks as the short-tag branch, using the long descriptive names for the
				// sender composite and its components.
				if (S002 != null){
					Element S004 = S002.element("InterchangeSenderIdentification");
					if (S004 != null){
						interchangeSenderIdentification = S004.getText();
						if (Tracer.isDebugEnabled()){
							Tracer.debug("parse UNB sender id: "+interchangeSenderIdentification);
						}
						if (interchangeSenderIdentification.equals("")){
							setErrorServiceSegmentName("UNB");
							setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
							setElementPosition(2);
							setCompositeElementPosition(1);
						}
					}else{
						setErrorServiceSegmentName("UNB");
						setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
						setElementPosition(2);
						setCompositeElementPosition(1);
					}
					Element S007 = S002.element("IdentificationCodeQualifier");
					if (S007 != null){
						senderIdentificationQualifier = S007.getText();
						if (Tracer.isDebugEnabled()){
							Tracer.debug("parse UNB sender qualifier: "+senderIdentificationQualifier);
						}
					}
				}else{
					setErrorServiceSegmentName("UNB");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(2);
					setCompositeElementPosition(1);
				}

				//S003 interchange recipient
				Element S003 = UNB_segment.element("InterchangeRecipient");
				if (S003 != null){
					Element S010 = S003.element("InterchangeRecipientIdentification");
					if (S010 != null){
						interchangeRecipientIdentification = S010.getText();
						if (Tracer.isDebugEnabled()){
							Tracer.debug("parse UNB recipient id: "+interchangeRecipientIdentification);
						}
						if (interchangeRecipientIdentification.equals("")){
							setErrorServiceSegmentName("UNB");
							setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
							setElementPosition(3);
							setCompositeElementPosition(1);
						}
					}else{
						setErrorServiceSegmentName("UNB");
						setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
						setElementPosition(3);
						setCompositeElementPosition(1);
					}
					Element S007 = S003.element("IdentificationCodeQualifier");
					if (S007 != null){
						recipientIdentificationQualifier = S007.getText();
						if (Tracer.isDebugEnabled()){
							Tracer.debug("parse UNB recipient qualifier: "+recipientIdentificationQualifier);
						}
					}
				}else{
					setErrorServiceSegmentName("UNB");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(3);
					setCompositeElementPosition(1);
				}

				//D_0020 interchange control reference
				Element _0020 = UNB_segment.element("InterchangeControlReference");
				if (_0020 != null){
					referenceInterchangeId = _0020.getText();
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parse UNB interchange reference Id: "+referenceInterchangeId);
					}
				}else{
					setErrorServiceSegmentName("UNB");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(5);
				}
			}

		}
		
		protected void parse(String UNB_segment, Delimiters delim) throws VelnonexException{
		}
		
		/**
		 * Parses a UNB that arrives after construction. Errors from an earlier parse remain in the
		 * slot unless the new parse overwrites them.
		 */
		public void setHeaderSegment(Element UNB) throws VelnonexException{
			if (Tracer.isDebugEnabled()){
				Tracer.debug("parse UNB "+UNB.asXML());
			}
			parse(UNB);
		}
		
		/**
		 * Reads the UNZ message count and control reference for finalizeInterchange. It must be
		 * called before rendering, or the empty count is reported as invalid.
		 */
		public void setTrailerSegment(Element UNZ) throws VelnonexException{
			if (Tracer.isDebugEnabled()){
				Tracer.debug("parse UNZ: "+UNZ.asXML());
			}
			//TODO add offsets!!
			boolean shortTags = true;
			// As in parse(Element), the element name selects short or long tags, and any other
			// name throws.
			if (UNZ.getName().equals("S_UNZ")){
				shortTags = true;
			}else if (UNZ.getName().equals("InterchangeTrailer")){
				shortTags = false;
			}else{
				throw new VelnonexException("Can not init EDIFACT CONTRL Handler - invalid Interchange Trailer element:"+UNZ.getName());
			}
			// Errors are written in order: count at UNZ element 1, then reference at element 2, so
			// a reference problem replaces a count problem in the slot.
			if (shortTags){
				//D_0036
				Element _0036 = UNZ.element("D_0036");
				if (_0036 != null){
					referenceMessageCountInUNZ = _0036.getText();
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parse UNZ message count: "+referenceMessageCountInUNZ);
					}
					// An empty count is flagged here, and finalizeInterchange later overwrites
					// that with its own invalid-value error at the same position.
					if (referenceMessageCountInUNZ.equals("")){
						setErrorServiceSegmentName("UNZ");
						setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
						setElementPosition(1);
					}
				}else{
					setErrorServiceSegmentName("UNZ");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(1);
				}
				//D_0020
				Element _0020 = UNZ.element("D_0020");
				if (_0020 != null){
					referenceInterchangeIdInUNZ = _0020.getText();
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parse UNZ intercahnge reference: "+referenceInterchangeIdInUNZ);
					}
					if (referenceInterchangeIdInUNZ.equals("")){
						setErrorServiceSegmentName("UNZ");
						setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
						setElementPosition(2);
					}
				}else{
					setErrorServiceSegmentName("UNZ");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(2);
				}
			}else{
				//D_0036
				Element _0036 = UNZ.element("InterchangeControlCount");
				if (_0036 != null){
					referenceMessageCountInUNZ = _0036.getText();
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parse UNZ message count: "+referenceMessageCountInUNZ);
					}
					if (referenceMessageCountInUNZ.equals("")){
						setErrorServiceSegmentName("UNZ");
						setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
						setElementPosition(1);
					}
				}else{
					setErrorServiceSegmentName("UNZ");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(1);
				}
				//D_0020
				Element _0020 = UNZ.element("InterchangeControlReference");
				if (_0020 != null){
					referenceInterchangeIdInUNZ = _0020.getText();
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parse UNZ intercahnge reference: "+referenceInterchangeIdInUNZ);
					}
					if (referenceInterchangeIdInUNZ.equals("")){
						setErrorServiceSegmentName("UNZ");
						setServiceSegmenterrorCode(ERROR_CODE_Invalid_value);
						setElementPosition(2);
					}
				}else{
					setErrorServiceSegmentName("UNZ");
					setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
					setElementPosition(2);
				}
			}

		}
		
		/**
		 * These four setters each write one part of the UCI error slot; callers set the segment
		 * name, code and positions together so the parts describe the same error.
		 */
		public void setErrorServiceSegmentName(String segmentName){
			errorServiceSegmentName = segmentName;
		}
		
		public void setServiceSegmenterrorCode(String errorCode){
			serviceSegmentErrorCode = errorCode;
		}
		
		public void setElementPosition(int position){
			errorDataElementPositionInSegment = position;
		}
		
		public void setCompositeElementPosition(int position){
			errorComponentDataElementPosition = position;
		}
		
		
		/**
		 * Messages are appended in the order they are started, which is the order of their UCM
		 * groups in the output.
		 */
		public void addControlMessage(ControlMessage msg){
			controlMessages.add(msg);
		}
		
		/**
		 * Counts segments from UNH to UNT: 3 for UNH, UCI and UNT, plus the UCM, UCS and UCD
		 * segments of each message when any rejection is reported. Example: one message with one error segment holding two
		 * element errors gives 3 + 1 + 1 + 2 = 7.
		 */
		public int getSegmentCount(){
			int count = 3;
			// Message groups are counted only under the same condition that getFormatedDOMElement
			// uses to add them, so D_0074 matches the segments actually written.
			if (getRejectedMessagesCount() > 0){
				for (int i = 0 ; i < controlMessages.size(); i++){
					count+=controlMessages.get(i).getSegmentCount();
				}
			}
			return count;
		}
		
		/**
		 * Builds the reply interchange: UNB, then one CONTRL message with UNH, UCI, the message
		 * groups when any rejection exists, and UNT, then UNZ. The error state is read after
		 * finalizeInterchange, so UNT and UNZ checks are reflected in D_0083.
		 */
		public Element getFormatedDOMElement() throws VelnonexException{
			// Must run before anything reads the error slots, because it adds the UNT and UNZ
			// errors that decide between codes 4 and 7.
			finalizeInterchange();
			Element edifactInterchange = DocumentHelper.createElement("Interchange");
			edifactInterchange.addAttribute("format", "EDIFACT");
						
			String interchangeId = null;
			try{
			   // The reply's own control reference comes from Misc.getNextIdForEDIMsg for the
			   // original recipient; a VelnonexException is logged and leaves the id null.
			   interchangeId = Misc.getNextIdForEDIMsg(".","CONTRL",interchangeRecipientIdentification);	
			}catch (VelnonexException e){
				Tracer.error("Can not generate Intercahnge reference id: ",e); 
			}
			// If no id was produced, the current time in milliseconds is used, so UNB and UNZ
			// still carry a matching reference.
			if (interchangeId == null){
				interchangeId = ""+System.currentTimeMillis();
			}
			//Interchange header
			Element _UNB = DocumentHelper.createElement("S_UNB");
			// The reply declares syntax identifier UNOC, version 3, regardless of the syntax of
			// the received interchange.
			Element _C_S001 = DocumentHelper.createElement("C_S001");
			Element _D_0001 = DocumentHelper.createElement("D_0001");
				_D_0001.setText("UNOC");
			_C_S001.add(_D_0001);
			Element _D_0002 = DocumentHelper.createElement("D_0002");
				_D_0002.setText("3");
			_C_S001.add(_D_0002);
			_UNB.add(_C_S001);
			// Sender and recipient are swapped: the original recipient becomes the reply's sender,
			// so the report goes back to whoever sent the interchange.
			Element _C_S002 = DocumentHelper.createElement("C_S002");
				Element _D_0004 = DocumentHelper.createElement("D_0004");
					_D_0004.setText(interchangeRecipientIdentification);
				_C_S002.add(_D_0004);
				Element _D_0007 = DocumentHelper.createElement("D_0007");
					_D_0007.setText(recipientIdentificationQualifier);
				_C_S002.add(_D_0007);
			_UNB.add(_C_S002);
			Element _C_S003 = DocumentHelper.createElement("C_S003");
				Element _D_0010 = DocumentHelper.createElement("D_0010");
					_D_0010.setText(interchangeSenderIdentification);
				_C_S003.add(_D_0010);
				Element _D_0007_3 = DocumentHelper.createElement("D_0007");
					_D_0007_3.setText(senderIdentificationQualifier);
				_C_S003.add(_D_0007_3);
			_UNB.add(_C_S003);
			// Preparation date and time come from two separate Formatter.getDateTime calls, in
			// yyMMdd and HHmm form.
			Element _C_S004 = DocumentHelper.createElement("C_S004");
				Element _D_0017 = DocumentHelper.createElement("D_0017");
					_D_0017.setText(Formatter.getDateTime("yyMMdd"));
				_C_S004.add(_D_0017);
				Element _D_0019 = DocumentHelper.createElement("D_0019");
					_D_0019.setText(Formatter.getDateTime("HHmm"));
				_C_S004.add(_D_0019);
			_UNB.add(_C_S004);
			Element _D_0020 = DocumentHelper.createElement("D_0020");
				_D_0020.setText(interchangeId);
			_UNB.add(_D_0020);
			edifactInterchange.add(_UNB);// end of header!
			
			//A message!			
			Element edifactMessage = DocumentHelper.createElement("Message");
			// These attributes match the UNH S009 values written below: type CONTRL, version D,
			// release 3.
			edifactMessage.addAttribute("type", "CONTRL");
			edifactMessage.addAttribute("release", "3");
			edifactMessage.addAttribute("version", "D");
			edifactInterchange.add(edifactMessage);
			
			// The message reference is fixed at "1" because the reply has exactly one message, and
			// the UNT below repeats the same value.
			Element _UNH = DocumentHelper.createElement("S_UNH");
			Element _D_0062 = DocumentHelper.createElement("D_0062");
				_D_0062.setText("1");
			_UNH.add(_D_0062);
			Element _C_S009 = DocumentHelper.createElement("C_S009");
				Element _D_0065 = DocumentHelper.createElement("D_0065");
					_D_0065.setText("CONTRL");
				_C_S009.add(_D_0065);
				Element _D_0052 = DocumentHelper.createElement("D_0052");
				   _D_0052.setText("D");
				_C_S009.add(_D_0052);
				Element _D_0054 = DocumentHelper.createElement("D_0054");
				   _D_0054.setText("3");
				_C_S009.add(_D_0054);
				Element _D_0051 = DocumentHelper.createElement("D_0051");
				_D_0051.setText("UN");
				_C_S009.add(_D_0051);
			_UNH.add(_C_S009);
			edifactMessage.add(_UNH);
			
			//SEGMENT UCI
			Element _UCI = DocumentHelper.createElement("S_UCI");
			// Unlike the reply UNB, the UCI repeats the original control reference and the parties
			// unswapped, so it identifies the interchange being reported on.
			_D_0020 = DocumentHelper.createElement("D_0020");
			_D_0020.setText(referenceInterchangeId);
			_UCI.add(_D_0020);
			_C_S002 = DocumentHelper.createElement("C_S002");
				_D_0004 = DocumentHelper.createElement("D_0004");
				_D_0004.setText(interchangeSenderIdentification);
				_C_S002.add(_D_0004);
				_D_0007 = DocumentHelper.createElement("D_0007");
				_D_0007.setText(senderIdentificationQualifier);
				_C_S002.add(_D_0007);
			_UCI.add(_C_S002);
			_C_S003 = DocumentHelper.createElement("C_S003");
				_D_0010 = DocumentHelper.createElement("D_0010");
				_D_0010.setText(interchangeRecipientIdentification);
				_C_S003.add(_D_0010);
				_D_0007_3 = DocumentHelper.createElement("D_0007");
				_D_0007_3.setText(recipientIdentificationQualifier);
				_C_S003.add(_D_0007_3);
			_UCI.add(_C_S003);
			Element _D_0083 = DocumentHelper.createElement("D_0083");
            // Any rejection, at message or interchange level, marks the whole interchange as
            // rejected (4); otherwise it is acknowledged (7).
            if (isInterchangeRejected()){
	           _D_0083.setText(""+REJECTED_CODE);
            }else{
               _D_0083.setText(""+ACKNOWLEDGED_CODE); 
            }
			_UCI.add(_D_0083);
			if (serviceSegmentErrorCode != null){
				Element _D_0085 = DocumentHelper.createElement("D_0085");
				_D_0085.setText(serviceSegmentErrorCode);
				_UCI.add(_D_0085);
			}
			if (errorServiceSegmentName != null){
				Element _D_0135 = DocumentHelper.createElement("D_0135");
				_D_0135.setText(errorServiceSegmentName);
				_UCI.add(_D_0135);
			}
			// C_S011 is written only for a positive element position, and D_0104 only for a
			// positive component position, so 0 means "no position".
			if (errorDataElementPositionInSegment > 0){
				Element _C_S011 = DocumentHelper.createElement("C_S011");
					Element _D_0098 = DocumentHelper.createElement("D_0098");
					_D_0098.setText(""+errorDataElementPositionInSegment);
					_C_S011.add(_D_0098);
					if (errorComponentDataElementPosition > 0){
						Element _D_0104 = DocumentHelper.createElement("D_0104");
						_D_0104.setText(""+errorComponentDataElementPosition);
						_C_S011.add(_D_0104);
					}
				_UCI.add(_C_S011);
			}
		    edifactMessage.add(_UCI);
		    //SEGMENT UCI end !
		    
		    // there are some rejected messages - let's add them!!
		    if (getRejectedMessagesCount() > 0){
		    	for (int i = 0 ; i < controlMessages.size();i++){
		    	   edifactMessage.add(controlMessages.get(i).getFormatedDOMElement());	
		    	}
		    }
			
			//SEGMENT UNT
			Element _UNT = DocumentHelper.createElement("S_UNT");
			     Element _D_0074 = DocumentHelper.createElement("D_0074");
			     // Example: one message with a UCM, one UCS and two UCDs gives 3 + 1 + 1 + 2 = 7.
			     _D_0074.setText(""+getSegmentCount()); //end has added segment UNT
			 _UNT.add(_D_0074);
			 _D_0062 = DocumentHelper.createElement("D_0062");
			 _D_0062.setText("1");
			 _UNT.add(_D_0062);
		    edifactMessage.add(_UNT);
		    // end SEGMENT UNT
		    	
			//SEGMENT UNZ
			Element _UNZ = DocumentHelper.createElement("S_UNZ");
			// The reply interchange holds one message, so its UNZ count is fixed at 1.
			Element _D_0036 = DocumentHelper.createElement("D_0036");
			_D_0036.setText("1");
			_UNZ.add(_D_0036);
			_D_0020 = DocumentHelper.createElement("D_0020");
			// Repeats the reply's own control reference from UNB, as the UNZ must match it.
			_D_0020.setText(interchangeId);
			_UNZ.add(_D_0020);
			edifactInterchange.add(_UNZ);
			//SEGMENT UNZ - END
			return edifactInterchange;
		}
		
		/**
		 * Counts each message that is not acknowledged, plus one when the interchange slot holds
		 * an error code. Example: 3 messages, one with a UCS, and a UNB error give 2.
		 */
		public int getRejectedMessagesCount(){
			int errorCount = 0;
			if (Tracer.isDebugEnabled()){
				Tracer.debug("controlMessages sizes: "+controlMessages.size());
			}
			for (int i = 0 ; i < controlMessages.size() ; i++){
			   if (!controlMessages.get(i).isMessageAcknowledged()){
				   errorCount++;
			   }
			}
			if (Tracer.isDebugEnabled()){
				Tracer.debug("serviceSegmentErrorCode : "+serviceSegmentErrorCode);
			}
			// The slot starts as "", so this uses StringUtil.isSet rather than a null check to
			// decide whether an interchange-level error exists.
			if (StringUtil.isSet(serviceSegmentErrorCode)){
				errorCount++;
			}
			if (Tracer.isDebugEnabled()){
				Tracer.debug("Error count: "+errorCount);
			}
			return errorCount;
		}
		
		public boolean isInterchangeRejected(){
			int errorCount = getRejectedMessagesCount(); 
			if (errorCount > 0){
				return true;
			}else{
				return false;
			}		
		}
		
	}
	
	/**
	 * State for one received message, reported as a UCM group: header data parsed from the UNH/UNT
	 * text, one service-segment error slot, and the list of UCS groups.
	 */
	public class ControlMessage{
		
		/**
		 * Written to the UCM's D_0083: 7 when the message has no error segments and no
		 * service-segment error code, otherwise 4.
		 */
		public static final int LEVEL_REJECTED_CODE = 4;
		public static final int LEVEL_ACKNOWLEDGED_CODE = 7;
		
		
		//UNH
		private String messageRefNumber = null;
		/**
		 * "-1" marks a UNT that was not found or lacked the field; finalizeMessage parses it and
		 * compares it with the counted segments.
		 */
		private String segmentCountInUNT = "-1";
		private String messageRefNumberInUNT = "-1";
		private String MessageType = null;
		private String MessageVersionNumber = null;
		private String MessageReleaseNumber = null;
		private String ControllingAgency = null;
		private String AssociationAssignedCode = null;
		
		//other data holders!
		private String errorServiceSegmentName    = null;
		/**
		 * Unlike the interchange slot, these start as null, so a message without an error writes
		 * no D_0085 or D_0135 in its UCM.
		 */
		private String serviceSegmentErrorCode    = null;
		private int    errorDataElementPositionInSegment = 0;
		private int    errorComponentDataElementPosition = 0;
		
		
		/**
		 * The UCS that element errors attach to. newSegment clears it through resetErrorSegment,
		 * so errors in different segments land in different UCS groups.
		 */
		private ErrorSegment currentErrorSegment = null;
		private List<ErrorSegment> errorSegments = new ArrayList<ErrorSegment>();
		
		/**
		 * Parses the UNH and UNT from the given text at once, so a reference mismatch or missing
		 * UNT is recorded before any segment event arrives.
		 */
		public ControlMessage(String UNH_segment, Delimiters delim) throws VelnonexException{
			parseUNH(UNH_segment,delim);
		}
		
		/**
		 * Reads the message reference and S009 components from the first UNH in the fragment, and
		 * the control count and reference from the last UNT, using getValueBetween with the stored
		 * delimiters.
		 */
		protected void parseUNH(String fragment, Delimiters delim) throws VelnonexException{
			//parse message reference
			int start = fragment.indexOf("UNH");
			if (start > -1){
				String delimiter = delim.getDelimeter(0); //segment delimiter
				// Token 1 after cutting on delimiter index 0 is the whole UNH segment up to its
				// terminator.
				String unhSegment = EDIFACTCONTRLHandler.getValueBetween(fragment, start, delimiter, 1);
				delimiter = delim.getDelimeter(1);// data element delimiter
				// Token 1 is the tag "UNH" itself, so token 2 is the message reference and token 3
				// is the S009 composite.
				String messageRef = EDIFACTCONTRLHandler.getValueBetween(unhSegment, 0, delimiter, 2);
				if (Tracer.isDebugEnabled()){
					Tracer.debug("parseUNH() got message reference - "+messageRef);
				}
				if (messageRef != null){
					messageRefNumber = messageRef;
				}
				//S009
				String elementS009_0057 = EDIFACTCONTRLHandler.getValueBetween(unhSegment, 0, delimiter, 3);
				if (Tracer.isDebugEnabled()){
					Tracer.debug("parseUNH() got composite element S009 - "+elementS009_0057);
				}
				// A missing S009 leaves type, version, release and agency null;
				// getFormatedDOMElement then writes those elements with null text.
				if (null != elementS009_0057){
				 if (elementS009_0057.length() > 0){
					delimiter = delim.getDelimeter(2);
					//D_0065
					String type = EDIFACTCONTRLHandler.getValueBetween(elementS009_0057, 0, delimiter, 1);
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parseUNH() type:  - "+type);
					}
					if (type != null){
						MessageType = type;
					}
					//D_0052
					String version = EDIFACTCONTRLHandler.getValueBetween(elementS009_0057, 0, delimiter, 2);
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parseUNH() version:  - "+version);
					}
					if (version != null){
						MessageVersionNumber = version;
					}
					//D_0054
					String release = EDIFACTCONTRLHandler.getValueBetween(elementS009_0057, 0, delimiter, 3);
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parseUNH() version:  - "+release);
					}
					if (release != null){
						MessageReleaseNumber = release;
					}
					//D_0051
					String agency = EDIFACTCONTRLHandler.getValueBetween(elementS009_0057, 0, delimiter, 4);
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parseUNH() agency:  - "+agency);
					}
					if (agency != null){
						ControllingAgency = agency;
					}
					//D_0057
					String code = EDIFACTCONTRLHandler.getValueBetween(elementS009_0057, 0, delimiter, 5);
					if (Tracer.isDebugEnabled()){
						Tracer.debug("parseUNH() assigned code:  - "+code);
					}
					if (code != null){
						AssociationAssignedCode = code;
					}
				 }
				}
			}
			//parse segment count!
			start = fragment.lastIndexOf("UNT");
			// The last UNT is taken, so a fragment holding several messages is checked against its
			// final trailer.
			if (start > -1){
				String delimiter = delim.getDelimeter(0); //segment delimiter
				String untSegment = EDIFACTCONTRLHandler.getValueBetween(fragment, start, delimiter, 1);
				if (Tracer.isDebugEnabled()){
					Tracer.debug("parseUNT() got  - "+untSegment);
				}
				delimiter = delim.getDelimeter(1);// data element delimiter
				// Example: "UNT+12+1" split on "+" gives token 2 as "12" and token 3 as "1".
				String segmentCount = EDIFACTCONTRLHandler.getValueBetween(untSegment, 0, delimiter, 2);
				if (Tracer.isDebugEnabled()){
					Tracer.debug("parseUNT() got segment control count - "+segmentCount);
				}
				if (segmentCount != null){
					segmentCountInUNT = segmentCount;
				}
				String messageRef = EDIFACTCONTRLHandler.getValueBetween(untSegment, 0, delimiter, 3);
				if (Tracer.isDebugEnabled()){
					Tracer.debug("parseUNT() got message reference - "+messageRef);
				}
				if (messageRef != null){
					messageRefNumberInUNT = messageRef;
				}
			}else{
				if (Tracer.isDebugEnabled()){
					Tracer.debug("parseUNH():  - UNT segment not found");
				}
			}
			//and add some errors..
			if ((null != messageRefNumber) && (!messageRefNumberInUNT.equals("-1")) && (!messageRefNumber.equals(messageRefNumberInUNT))){
				// A differing reference is reported only when both sides were found; the default
				// "-1" in messageRefNumberInUNT means the UNT reference was not read.
				setErrorServiceSegmentName("UNT");
				setServiceSegmenterrorCode(ERROR_CODE_References_do_not_match);
				setElementPosition(2);
			}else if (messageRefNumberInUNT.equals("-1")){
				//missing UNT!
				setErrorServiceSegmentName("UNT");
				// Also taken when UNT exists but has no third data element, since the reference
				// stays "-1". No element position is set for this error.
				setServiceSegmenterrorCode(ERROR_CODE_Missing_mandatory);
			}
		}
		
		/**
		 * Returns the raw text, or "-1"; parsing and comparison happen in
		 * ControlInterchange.finalizeMessage.
		 */
		public String getControlSegmentCountInMessage(){
			return segmentCountInUNT;
		}
		
		/**
		 * Each call adds a new UCS, even for a segment that already has one, and makes it the
		 * target of later element errors in this segment.
		 */
		protected void reportSegmentError(String errorCode, int segmentPosition){
			currentErrorSegment = new ErrorSegment(segmentPosition,errorCode);
			addErrorSegment(currentErrorSegment);
		}
		
		/**
		 * Element errors need a parent UCS: they join the current one, or a new UCS without its
		 * own error code is created at the given segment position.
		 */
		protected void reportElementError(String errorCode, int _segmentPosition, int _elementPosition, int _compositeElementPosition){
			// elements are always nested to segments!
			if (currentErrorSegment != null){
				ErrorElement ee =  new ErrorElement(errorCode,_elementPosition,_compositeElementPosition);
				currentErrorSegment.addErrorElement(ee);
			}else{
				currentErrorSegment = new ErrorSegment(_segmentPosition);
				addErrorSegment(currentErrorSegment);
				ErrorElement ee =  new ErrorElement(errorCode,_elementPosition,_compositeElementPosition);
				currentErrorSegment.addErrorElement(ee);
			}
		}
		
		/**
		 * Called from ControlInterchange.newSegment so that element errors in the next segment
		 * start their own UCS.
		 */
		protected void resetErrorSegment(){
			currentErrorSegment = null;
		}
		
		/**
		 * Package-private check used for the rejected count and for the UCM's D_0083 value.
		 */
		boolean isMessageAcknowledged(){
			if (Tracer.isDebugEnabled()){
				Tracer.debug("isMessageAcknowledged segment error: "+serviceSegmentErrorCode);
			}
			return (errorSegments.size() == 0) && (StringUtil.isNotSet(serviceSegmentErrorCode));
		}
		
		public void setErrorServiceSegmentName(String segmentName){
				errorServiceSegmentName = segmentName;
		}
			
		public void setServiceSegmenterrorCode(String errorCode){
				serviceSegmentErrorCode = errorCode;
		}
			
		public void setElementPosition(int position){
				errorDataElementPositionInSegment = position;
		}
			
		public void setCompositeElementPosition(int position){
				errorComponentDataElementPosition = position;
		}
			
		public void addErrorSegment(ErrorSegment errorSegment){
			errorSegments.add(errorSegment);
		}
			
		/**
		 * Starts at 1 for the UCM and adds each UCS group's own count. Example: two UCS groups
		 * with 0 and 3 UCDs give 1 + 1 + 4 = 6.
		 */
		public int getSegmentCount(){
			int count = 1;
			for (int i = 0 ; i < errorSegments.size(); i++){
				count+=errorSegments.get(i).getSegmentCount();
			}
			return count;
		}
			

		/**
		 * Renders G_Group_1: the UCM with the message identity, action code and optional error
		 * details, followed by one G_Group_2 for each error segment, in the order they were
		 * reported.
		 */
		public Element getFormatedDOMElement(){
			Element _Group_1 = DocumentHelper.createElement("G_Group_1");
			Element _UCM = DocumentHelper.createElement("S_UCM");
			_Group_1.add(_UCM);
			Element _D_0062 = DocumentHelper.createElement("D_0062");
				_D_0062.setText(messageRefNumber);
			_UCM.add(_D_0062);
			Element _C_S009 = DocumentHelper.createElement("C_S009");
				Element _D_0065 = DocumentHelper.createElement("D_0065");
					_D_0065.setText(MessageType);
				_C_S009.add(_D_0065);
				Element _D_0052 = DocumentHelper.createElement("D_0052");
					_D_0052.setText(MessageVersionNumber);
				_C_S009.add(_D_0052);
				Element _D_0054 = DocumentHelper.createElement("D_0054");
					_D_0054.setText(MessageReleaseNumber);
				_C_S009.add(_D_0054);
				Element _D_0051 = DocumentHelper.createElement("D_0051");
					_D_0051.setText(ControllingAgency);
				_C_S009.add(_D_0051);
				// Only the association code is optional here; the other S009 components are always
				// written, even when their text is null.
				if (AssociationAssignedCode != null){
					Element _D_0057 = DocumentHelper.createElement("D_0057");
					_D_0057.setText(AssociationAssignedCode);
					_C_S009.add(_D_0057);
				}
			_UCM.add(_C_S009);
			Element _D_0083 = DocumentHelper.createElement("D_0083");
			// Uses the same test as the rejected count, so the UCM code agrees with the UCI's
			// decision.
			if (isMessageAcknowledged()){
				_D_0083.setText(""+LEVEL_ACKNOWLEDGED_CODE);
			}else{
				_D_0083.setText(""+LEVEL_REJECTED_CODE);
			}
			_UCM.add(_D_0083);
			if (serviceSegmentErrorCode != null){
				Element _D_0085 = DocumentHelper.createElement("D_0085");
				_D_0085.setText(serviceSegmentErrorCode);
				_UCM.add(_D_0085);
			}
			if (errorServiceSegmentName != null){
				Element _D_0135 = DocumentHelper.createElement("D_0135");
				_D_0135.setText(errorServiceSegmentName);
				_UCM.add(_D_0135);
			}
			if (errorDataElementPositionInSegment > 0){
			   Element _C_S011 = DocumentHelper.createElement("C_S011");
			   Element _D_0098 = DocumentHelper.createElement("D_0098");
			   _D_0098.setText(""+errorDataElementPositionInSegment);
			   _C_S011.add(_D_0098);
			   if (errorComponentDataElementPosition > 0){
			   	Element _D_0104 = DocumentHelper.createElement("D_0104");
			   	_D_0104.setText(""+errorComponentDataElementPosition);
			   	_C_S011.add(_D_0104);
			   }
			  _UCM.add(_C_S011);
			}
			//add error segments!
			for (int i = 0 ; i < errorSegments.size(); i++){
				// Each error segment becomes its own G_Group_2 holding its UCS and UCDs.
				_Group_1.add(errorSegments.get(i).getFormatedDOMElement());
			}
			return _Group_1;
		}
	}
	
	/**
	 * One UCS group: the position of a faulty segment in the message, an optional segment-level
	 * error code, and the element errors found in it.
	 */
	public class ErrorSegment{
		private String errorCode = null;
		private int segmentPosition = 0;
		private List<ErrorElement> errorElements = new ArrayList<ErrorElement>();
		
		/**
		 * Used when an element error arrives before any segment error; the resulting UCS has no
		 * D_0085 of its own.
		 */
		public ErrorSegment(int position){
			segmentPosition = position;
		}
		
		public ErrorSegment(int position, String errorCode){
			this(position);
			setErrorCode(errorCode);
		}
		
		public void setErrorCode(String _errorCode){
			errorCode = _errorCode;
		}
		
		public void addErrorElement(ErrorElement errorElement){
			errorElements.add(errorElement);
		}
		
		public int getSegmentCount(){
			return errorElements.size() + 1; //each error element had a UCD segment
		}
		
		/**
		 * The UCS comes first in G_Group_2, followed by one UCD for each recorded element error,
		 * in report order.
		 */
		public Element getFormatedDOMElement(){
			Element _Group_2 = DocumentHelper.createElement("G_Group_2");
			Element _UCS = DocumentHelper.createElement("S_UCS");
			_Group_2.add(_UCS);
			Element _D_0096 = DocumentHelper.createElement("D_0096");
			   _D_0096.setText(""+segmentPosition);
			_UCS.add(_D_0096);
			// D_0085 is omitted for a segment created only to hold element errors.
			if (errorCode != null){
				Element _D_0085 = DocumentHelper.createElement("D_0085");
				_D_0085.setText(errorCode);
				_UCS.add(_D_0085);
			}
			//add element errors
			for (int i = 0 ; i < errorElements.size(); i++){
				_Group_2.add(errorElements.get(i).getFormatedDOMElement());
			}
			
			return _Group_2;
		}
	}
	
	/**
	 * One UCD: an error code plus the element and component position within the segment; 0 in
	 * either position means that position is not written.
	 */
	public class ErrorElement{
		private String errorCode = null;
		private int elementPosition = 0;
		private int compositeElementPosition = 0;
		
		public ErrorElement(String syntaxErrorCoded){
			errorCode = syntaxErrorCoded;
		}
		
		public ErrorElement(String syntaxErrorCoded, int _elementPosition, int _compositeElementPosition){
			this(syntaxErrorCoded);
			setElementPosition(_elementPosition);
			setCompositeElementPosition(_compositeElementPosition);
		}
		
		public void setElementPosition(int position){
			elementPosition = position;
		}
		
		public void setCompositeElementPosition(int position){
			compositeElementPosition = position;
		}
		
		/**
		 * Builds the UCD with its D_0085 code and, when a position is known, a C_S011 locating the
		 * faulty element.
		 */
		public Element getFormatedDOMElement(){
	        Element _UCD = DocumentHelper.createElement("S_UCD");
	        Element _D_0085 = DocumentHelper.createElement("D_0085");
	           _D_0085.setText(errorCode);
	        _UCD.add(_D_0085);
	        // Example: element 2, component 1 gives C_S011 with D_0098 "2" and D_0104 "1"; element
	        // 2, component 0 gives D_0098 only.
	        if (elementPosition > 0){
	        	Element _C_S011 = DocumentHelper.createElement("C_S011");
	        	Element _D_0098 = DocumentHelper.createElement("D_0098");
	        		_D_0098.setText(""+elementPosition);
	        	_C_S011.add(_D_0098);
	        	if (compositeElementPosition > 0){
	        	  Element _D_0104 = DocumentHelper.createElement("D_0104");
	        	   _D_0104.setText(""+compositeElementPosition);
	        	 _C_S011.add(_D_0104);	
	        	}
	        _UCD.add(_C_S011);
	        }
	        return _UCD;
		}
	}
	
}
