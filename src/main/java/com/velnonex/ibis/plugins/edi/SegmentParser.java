/*
 * Converts segment-based EDI text into a dom4j XML tree by walking a Rule document in step with a
 * Tokenizer. parse() takes each segment token, finds its rule Segment node with getSegmentRule and
 * makes it the rule's current node. processNextSegment then handles repeated occurrences of that
 * segment, calls parseElements to build one D_ child per data element, and appends the segment
 * element through the DOMWriter. Element values go through validateElement, which checks length,
 * regex and numeric or decimal format. Errors go through proccesError, which rethrows them unless
 * the property continueParsingOnError is true. The rule's current node, the tokenizer position,
 * the f_element_ fields and segmentCount are shared state, so the Rule, Tokenizer, DOMWriter,
 * property handler and context must be set before parsing.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.edi.util.NumberFormatUtil;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.xerces.impl.xpath.regex.RegularExpression;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Node;

/**
 * Basic parser for segment based EDI data.
 */
public class SegmentParser {

	private final static IBISTracer TRACER = IBISTracer.getTracer(SegmentParser.class);
	
	private Delimiters delim = null;
	private Rule rule = null;
	private Tokenizer tokenizer = null;
	private DOMWriter dw = null;
	/**
	 * Set to the rule's current node after each matched segment occurrence in processNextSegment,
	 * so subclasses can see which rule segment was processed last.
	 */
	private Node lastProcessedRuleSegment = null;
	/**
	 * Names the rule attribute whose value becomes the output element name. The constructors that
	 * take a tokenizer set it to "xmlTag". When it is "id", createElementName adds a type prefix
	 * such as S_ or D_.
	 */
	private String XMLTagAttribute = null;
	private IBISPropertyHandler propHandler = null;
	/**
	 * Copied from the rule in setRule. processNextSegment uses it to tell a token that belongs to
	 * some other rule segment, which it returns unconsumed, from an unknown token, which it
	 * reports. It stays empty until setRule is called.
	 */
	private Set<String> segmentISD = new HashSet<String>();
	/**
	 * Scratch name of the most recently created element. parseElements and getFragmentElement both
	 * overwrite it.
	 */
	protected String _segmentName = null;
	public static char EOF = '\u001A';
	  
	/**
	 * The output element most recently created for each level by getFragmentElement.
	 * f_element_segment is the segment currently being filled, and processNextSegment attaches
	 * segment-level errors to it.
	 */
	protected Element f_element_group = null; 
	protected Element f_element_segment = null; 
	protected Element f_element_c_element = null;
	protected Element f_element_element = null;
	
	/**
	 * These type codes tell getFragmentElement which f_element_ field to replace and which name
	 * prefix to use.
	 */
	public static final int _ELEMENT = 0;
	public static final int _C_ELEMENT = 1;
	public static final int _SEGMENT = 2;
	public static final int _GROUP = 3;

	/** used for periodical printing to log file */
	protected int segmentCount = 0;
	
	/** used for periodical printing to log file */
	protected double leftParsingTime = 0.0; 
	
	private EDIFormat fRuleFormat = null;

	/** Context object */
	private EDIContext ctx = null;
	
	/**
	 * Leaves every collaborator null, so a subclass must set the rule, tokenizer, writer and
	 * delimiters before calling parse.
	 */
	protected SegmentParser(){		
	}
	
	/**
	 * No rule is set here, so setRule must be called before parse, or parse throws
	 * SegmentParserNoRulesToParseMessage. Unlike the four-argument constructors, this one does not
	 * pass the delimiters to the tokenizer.
	 */
	public SegmentParser(Delimiters delim, Tokenizer tokenizer){
		setDelimeters(delim);
		setTokenizer(tokenizer);
		setXMLTagAttribute("xmlTag");
	}

	
	/**
	 * The tokenizer must be set before setDelimetrs and setData, because both reach it through
	 * getTokenizer(). setRule needs a non-null rule because it reads the rule's segment ID set.
	 */
	public SegmentParser(String data, Rule rule, Delimiters delim, Tokenizer tokenizer){
		setDelimeters(delim);
		setRule(rule);
		setTokenizer(tokenizer);
		getTokenizer().setDelimetrs(delim);
		setData(data);
		setXMLTagAttribute("xmlTag");
	}
	
	/**
	 * Delimiters, rule and tokenizer come from the context. The XML tag attribute is not set here
	 * and stays null until setXMLTagAttribute is called, which must happen before parsing because
	 * createElementName dereferences it.
	 */
	public SegmentParser(EDIContext ctx){
		resetParserContext(ctx);
	}
	
	/**
	 * Reads the data file as UTF-8 and builds the rule from rulePath. Any failure in either step,
	 * I/O or rule construction, is wrapped as CannotConstructSegmentParser.
	 */
	public SegmentParser(String dataPath, String rulePath, Delimiters delim, Tokenizer tokenizer) throws VelnonexException{
		setDelimeters(delim);
		setTokenizer(tokenizer);
		getTokenizer().setDelimetrs(delim);
		
		setXMLTagAttribute("xmlTag");
		try{
			String data = IBISFileHandler.readFileAsStringUTF8(new File(dataPath).getAbsolutePath());
			setData(data);
			setRule(new Rule(new File(rulePath)));			
		}catch(Exception ex){
			throw new VelnonexException("CannotConstructSegmentParser", ex);
		}
	}
	
	/**
	 * Number of segment elements appended to the output since the latest parse() call started.
	 */
	public int getSegmentCount(){
		return this.segmentCount;
	}
	
	protected void resetSegmentCount(){
		this.segmentCount = 0;
	}
	
	/**
	 * The writer must already be set, because the root fragment is taken from it before anything
	 * else. Each loop pass handles one top-level segment, and processNextSegment returns the token
	 * that the next pass starts from.
	 */
	public void parse() throws Exception{
		
		resetSegmentCount();
		
		Element fragment = getWriter().getRoot();
		String token = null;
		 
		Node segment = null;
		  
		if(getRule() == null){
		  	throw new VelnonexException("SegmentParserNoRulesToParseMessage", getTokenizerDebugInfo());
		}
		  
		// With no segments at all, token stays null, the loop never runs, and the root stays
		// empty.
		if (getTokenizer().hasMoreSegments())
			token = getTokenizer().getNextSegment();
		String dataElement;
		  	  	  	  
	    while(token != null)
	    {  
		  // After getNextSegment, the first element is the segment tag, which is used below as the
		  // rule id to look up. A missing tag is thrown directly and is not caught by the handler
		  // below.
		  if ((dataElement = getTokenizer().getNextElement()) == null)
		      throw new VelnonexException("NoDataElementInCurrentSegment", getTokenizerDebugInfo() );
		  
		  TRACER.debug("parse() try to match token |" + token + "|");
		  try
		  {
		    // The search starts from the previously matched rule segment, so lookups move forward
		    // through the rule. If the lookup throws, segment keeps its old value and the next
		    // lookup still starts from the last match.
		    segment = getSegmentRule(segment, dataElement);
		  }
		  catch(VelnonexException e)
		  {
		    // Reaching the lines after proccesError means continueParsingOnError is on, because
		    // otherwise the error is rethrown. An UnexpectedSegment placeholder is left under the
		    // root, and parsing moves to the next token.
		    Element parsedElm = getWriter().createElement("UnexpectedSegment");
		    getWriter().appendToFragment(fragment, parsedElm);		    
		    proccesError(parsedElm, null, e, token, "" + getTokenizer().getCurrentSegmentPosition(), null);
		    if(getTokenizer().hasMoreSegments()){
		    	token = getTokenizer().getNextSegment();
		    	continue;
		    }
		    else
		      break;
		  }
		  if(segment == null){
		    break;
		  }
		  TRACER.debug("parse() rule segment for this token |" + ((org.w3c.dom.Element)segment).getAttribute("id") + "|");
		  // processNextSegment reads the loop and id attributes through the rule's current node,
		  // so the node must be set first.
		  getRule().setCurrentNode(segment);
		  
		  // Passes the token that processNextSegment did not consume, or null when input ended or
		  // a break condition matched.
		  token = processNextSegment(rule, token, fragment, true);
	    }
	    
	    // Frees memory once the whole input is parsed, unless the server configuration disables
	    // explicit GC.
	    if(!ServerConfiguration.getDisableExplicitGC()){
	    	IBISUtilsHandler.freeMemory(0L);
	    }
	
	}
	  
	/**
	 * Consumes consecutive occurrences of the segment at the rule's current node, up to its loop
	 * limit, and returns the first token it did not consume. It relies on getParserContext() being
	 * set, because it reads the context's EDI model for every matched occurrence.
	 */
	public String processNextSegment(Rule ruleDocument, String token, Element parent, boolean validateSegment) throws VelnonexException
	{ 
	    String value;
	    boolean result;
	    int loop = -1;
	    int counter = 0;
	    // The name is computed once and used for every repeated occurrence of this segment.
	    String name = createElementName(getRule().getCurrentNode(), getXMLTagAttribute(), "S_");
	    
	    try{
	      // A loop of "n" means unbounded, and loop stays -1. A value that cannot be parsed is
	      // logged and is also treated as unbounded. For example, loop="3" allows three
	      // occurrences.
	      value = getRule().getAttribute("loop");
	      if(!value.equals("n"))
	        loop = Integer.parseInt(value);
	    }
	    catch(Exception ex){
	    	TRACER.error(new VelnonexException("CannnotInitSegmentRepeatLoop", ex).getFormattedMessageForLog());
	    }
	      
	    TRACER.debug("Tokenizer:" + getTokenizer());
	    TRACER.debug("first token: " +  getTokenizer().getFirstElement(token) + "  rule id: " + getRule().getAttribute("id"));
	    
	    do{
	      try
	      {
	        // A match means the token's first element, the segment tag, equals the rule id. A
	        // tokenizer failure is passed to proccesError and counted as a non-match.
	        result = getTokenizer().getFirstElement(token).equals(getRule().getAttribute("id"));
	      }
	      catch(VelnonexException e)
	      {
	    	  proccesError(f_element_segment, getRule().getCurrentNode(), e, token, "" + getTokenizer().getCurrentSegmentPosition(), null);
	    	  result = false;
	      }
	      
	      if(result){
		        
	          // Rewinds to the start of the segment and skips the tag, so parseElements starts at
	          // the first data element.
	          getTokenizer().resetElementPosition();
	          getTokenizer().getNextElement();
	          // Each occurrence gets a fresh segment element, which replaces f_element_segment.
	          f_element_segment = getFragmentElement( f_element_segment, name, _SEGMENT);
	          
	          if((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())){
		    		getParserContext().getCONTRLHandler().newSegment();
		      }
	          
	          TRACER.debug("before elment parse: " +  getTokenizer().getFirstElement(token) + "  rule id: " + getRule().getAttribute("id"));
	          parseElements(token, f_element_segment);
	          TRACER.debug("Context: " + getParserContext());
	          TRACER.debug("Model: " + getParserContext().getEDIModel());
	          // With insertOptionalElements, the segment is always appended after its children are
	          // normalized. Otherwise an empty segment is dropped and reported to the CONTRL
	          // handler instead of being appended.
	          if(getParserContext().getEDIModel().isInsertOptionalElements()){
	        	  DOMWriter.normalizeList(f_element_segment.elements());
	        	  parent = getWriter().appendToFragment(parent, f_element_segment);
	        	  segmentCount++;
	          }
	          else{
	        	  if(!DOMWriter.isEmpty(f_element_segment)){
	        		  parent = getWriter().appendToFragment(parent, f_element_segment);
	        		  segmentCount++;
	        	  }
	        	  else{
	        		  // empty segment, report it
	        		  if((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())){
	        	    		getParserContext().getCONTRLHandler().reportSegmentWasEmpty();
	        	      }
	        	  }
	          }
	          
	          printProgressInfo();
	          
				/*
				 * Special segment trishold functionality. If the BreakOnXPathCondition is set,
				 * try to match the current breakOnXPathCondition expression. If there is a match
				 * return null as token and the parsing is done. If there is not match, the parser
				 * continues with the next segment
				 */
				if ((getParserContext() != null) && (getParserContext().isBreakOnXPathCondition())) {					
					// The condition is evaluated relative to parent. For example, with parent
					// named Root and condition /Root/S_X, parentPath is /Root and the test is
					// ./S_X. A hit returns null, which ends the loop in parse().
					String parentPath = "/" + parent.getName();
					if (getParserContext().getBreakOnXPathCondition().startsWith(parentPath)) {
						String testXpath = ".";
						testXpath += getParserContext().getBreakOnXPathCondition().substring(parentPath.length());
						org.dom4j.Node node = parent.selectSingleNode(testXpath);
						if (node != null) {
							token = null;
							getParserContext().setBreakOnXPathConditionFound(true);
							return token;
						}
					}
				}

	          setLastProcessedRuleSegment(getRule().getCurrentNode());
	          // When the limit is reached, the counter check decides whether to stop. With loop=2,
	          // the second occurrence makes counter 2 and enters this block.
	          if((loop > -1) && (++counter >= loop)){
	        	  TRACER.debug("processNextSegment() counter - " + counter + "; loop - " + loop);
	        	  
	            // These flags tell whether this segment opens a SegmentGroup. In that case
	            // reaching the limit returns control so the caller can start a new group
	            // iteration.
	            boolean isFirstSegment = (IBISXMLBase.getPreviousSiblingElement(getRule().getCurrentNode()) == null) ? true : false;
	            boolean isGroupSegment = getRule().getCurrentNode().getParentNode().getNodeName().equals("SegmentGroup");
	            
	            // For a segment that opens a group, the next token is read and the loop ends. A
	            // segment that does not open a group falls through. With loop=1, the first
	            // occurrence gives counter 1 with no error. If the next token repeats the segment,
	            // counter becomes 2 > 1 and a TooManySegments error is raised.
	            if(token != null){
	              if (token.startsWith(getRule().getAttribute("id"))) {
	                if(isGroupSegment && isFirstSegment){
	                  token = getTokenizer().getNextSegment();
	                  break;
	                }
	              }
	              else{
	                // A token that does not start with the rule id also stops repetition after
	                // being consumed.
	                token = getTokenizer().getNextSegment();
	                break;
	              }
	            }
	            else{
	                token = getTokenizer().getNextSegment();
	                break;
	            }

	            if(counter > loop) {
	            	/*
	            	 * Set the CONTRL error for too many occurances of segments.
	            	 */
					if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
						// Reports code 35 to the CONTRL handler for the extra occurrence.
						getParserContext().getCONTRLHandler().reportSegmentError("35");
					}	            	
					
	              VelnonexException iex = new VelnonexException("TooManySegmentsInMessage", 
	                    new String[] {getRule().getAttribute("id"), 
	                              getRule().getAttribute("loop"),
	                              getTokenizerDebugInfo()});
	                        
	              // Inside a group, for a segment that does not open it, the message names the
	              // group id instead of the message-level wording.
	              if(isGroupSegment){
	                if(!isFirstSegment){
	                  String[] par = new String[] {getRule().getAttribute("id"), 
	                              ((org.w3c.dom.Element)getRule().getCurrentNode().getParentNode()).getAttribute("id"), 
	                              getRule().getAttribute("loop"),
	                              getTokenizerDebugInfo()};
	                  iex = new VelnonexException("TooManySegmentsInGroup", par);
	                }
	              }
	                // The error is attached to the segment element that has already been appended,
	                // so the extra occurrence still stays in the output.
	                proccesError(f_element_segment, getRule().getCurrentNode(), iex, token, "" + getTokenizer().getCurrentSegmentPosition(), null);
	            }
	          }
	          
	          // Advances past the consumed segment. Null means end of input and ends the loop.
	          token = getTokenizer().getNextSegment();
	          if(token == null){
	        	  break;
	          }
	      }
	      else{
	    	  boolean errorOccurred = false;
	    	  boolean exitLoop = false;
	        try{
	            // A token whose tag is a known segment id belongs to another rule segment. It ends
	            // the loop without being consumed.
	            exitLoop = getSegmentIDSSet().contains(getTokenizer().getFirstElement(token));
	            if(!exitLoop){
	            	// fixed format: the segment id may only be a prefix of the token
		            Iterator<String> it = getSegmentIDSSet().iterator();
		            while(it.hasNext()){
		            	String segmentId = it.next();
		            	// Only FixedFormatParser does this. It switches the rule's current node to
		            	// the segment whose id is a prefix of the token and recomputes element
		            	// positions, then tests the tag again. This changes rule state as a side
		            	// effect.
		            	if((token != null) && token.startsWith(segmentId) && (this instanceof FixedFormatParser)){
		            		Rule rule = getRule();
		            		org.w3c.dom.Node segment = rule.getNodeByID(segmentId);
		            		rule.setCurrentNode(segment);
		            		((FixedFormatParser)this).setFirstElementPositions(rule);
		            		exitLoop = getSegmentIDSSet().contains(getTokenizer().getFirstElement(token));
		            		break;
		            	}		            	
		            }	            	
	            }
	        }catch(Exception ex){
	        	// Any failure here makes the method return null, which stops the caller's parsing.
	        	errorOccurred = true;
	        	TRACER.error("Unexpected error: " + ex);
	        }
	        
	        // An unknown token is reported with CONTRL code 15 and kept as an UnexpectedSegment.
	        // Its raw text is an ErrorText element serialized into CDATA. If more segments follow,
	        // matching is retried with the next token against the same rule.
	        if(validateSegment && !exitLoop){
	        	
				if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
					getParserContext().getCONTRLHandler().newSegment();						
					getParserContext().getCONTRLHandler().reportSegmentError("15");
				}	        	

	          VelnonexException iex = new VelnonexException("Unexpected data segment - " + token + 
	                    getTokenizerDebugInfo()); 
	          
	          Element parsedElm = getWriter().createElement("UnexpectedSegment");
	          Element tmp = DocumentHelper.createElement("ErrorText");
	          tmp.setText(token);
	          parsedElm.add(DocumentHelper.createCDATA(tmp.asXML()));
	          getWriter().appendToFragment(parent, parsedElm);
	          proccesError(parsedElm, null, iex, token, "" + getTokenizer().getCurrentSegmentPosition(), null);
	          
	          if (getTokenizer().hasMoreSegments()){
	        	  token = getTokenizer().getNextSegment();
	        	  continue;
	          }
	          else{
		        // With no segments left, the method returns null.
		        token = null;
	          }
	           
	        }
	        else{
	          if(errorOccurred){ 
	            token = null;
	          } 
	        }
	        // Any other non-matching token ends the loop and goes back to the caller unconsumed.
	        // It becomes null when an exception occurred above or an unknown last segment was
	        // reported.
	        break;
	      }
	    }while(true);

	    return token;
 	}

	/**
	 * Logs only when segmentCount is a multiple of 1000. The first time it records the tokenizer's
	 * remaining time. After that it logs when remaining time has dropped by more than 60000 since
	 * the last log. For example, 430000 + 60000 < 500000 logs and stores 430000.
	 */
	protected void printProgressInfo() {
		if (segmentCount % 1000 == 0) {
			if (leftParsingTime == 0.0) {
				leftParsingTime = getTokenizer().getDebug().getLeftTime();
			} else {
				double currentLeftTime = getTokenizer().getDebug().getLeftTime();
				if (currentLeftTime + 60000.0 < leftParsingTime){
					leftParsingTime = currentLeftTime;
					TRACER.warn("EDI segment count: " + segmentCount);
					TRACER.warn(getTokenizerDebugInfo());
				}
			}
		}
	}
	
	/**
	 * Walks the rule's element nodes for the current segment in step with the tokenizer's data
	 * elements. The caller has already skipped the segment tag. It continues while the rule
	 * element still belongs to the current segment.
	 */
	protected void parseElements(String token, Element elementFragment) 
	    throws VelnonexException
	{
	  Node element = getRule().getNextElementNode(getRule().getCurrentNode());
	  Element parsedElm;
	  String dataElement = getTokenizer().getNextElement();

      if((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())){
	    	getParserContext().getCONTRLHandler().newElement(false);
	  }
	  
	  boolean errorExist = false;
	  
	  do{
	    // An empty value for a mandatory element goes through proccesErrorCreateElement, and both
	    // the data and the rule advance one step.
	    if((getRule().isMandatory(element) && (dataElement.equals("")))){
		  errorExist = true;
	      String[] par = new String[] {getRule().getAttribute((org.w3c.dom.Element)element, "id"), 
	                            getRule().getAttribute((org.w3c.dom.Element)getRule().getCurrentNode(), "id"),
	                            getTokenizerDebugInfo()};
	      VelnonexException iex = new VelnonexException("MissingMandatoryElementInSegment", par);
	      
	      proccesErrorCreateElement(element, iex, null, null, "" + getTokenizer().getCurrentElementPosition());

	      
	      dataElement = getTokenizer().getNextElement();
	      element = getRule().getNextSiblingElement(element);
	    }
	    else{
	      if(!dataElement.equals("")){
	        // Escapes are removed before naming and validation, so length checks measure the
	        // unescaped text.
	        dataElement = getTokenizer().removeEscapes(dataElement);
	        _segmentName = createElementName(element, getXMLTagAttribute(), "D_");
	        parsedElm = getWriter().createElement(_segmentName);
	        
	        try{
	          // If validation fails, dataElement keeps the unescaped input, and the element is
	          // still appended, carrying error attributes when parsing continues.
	          dataElement = validateElement((org.w3c.dom.Element)element, dataElement);
	        }catch(VelnonexException e){
	        	errorExist = true;
	        	proccesError(parsedElm, element, e, null, null, "" + getTokenizer().getCurrentElementPosition());
	        }

	        parsedElm.setText(dataElement);
	        
	        elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
	      }
	      else if(dataElement.equals("") && (getParserContext().getEDIModel().isInsertOptionalElements())){
	    	    _segmentName = createElementName(element, getXMLTagAttribute(), "D_");
		        parsedElm = getWriter().createElement(_segmentName);
		        elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);  
		  }
	      
	      element = getRule().getNextSiblingElement(element);
	      
	      // The rule's elements have run out. Any leftover data is joined with delimiter 1 into
	      // one UnexpectedElement. For example, three rule elements and five values give d4 +
	      // delimiter + d5.
	      if(element == null){
	        if (getTokenizer().hasMoreElements()){
	        	errorExist = true;
	          String data = getTokenizer().getNextElement();
	          String[] par = new String[] {getRule().getAttribute((org.w3c.dom.Element)getRule().getCurrentNode(), "id"), 
	                                    data,
	                                    getTokenizerDebugInfo()};
	          VelnonexException iex = new VelnonexException("TooManyDataElementInCurrentSegment", par);
	          
	          parsedElm = getWriter().createElement("UnexpectedElement");
	          
	          // The position is captured before the leftover elements are joined, so the error
	          // points at the first surplus element.
	          int pos = getTokenizer().getCurrentElementPosition();
	          
	          while (getTokenizer().hasMoreElements())
	            data += getDelimeters().getDelimeter(1) + getTokenizer().getNextElement();
	          
	          if(element != null){
	          try{
		          data = validateElement((org.w3c.dom.Element)element, data);
	          }catch(VelnonexException e){
	        	  errorExist = true;
	        	  proccesError(parsedElm, element, e, null, null, "" + getTokenizer().getCurrentElementPosition());
	          }
	          }
	                    
	          parsedElm.setText(data);
	          
	          elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);

	          
	          proccesError(parsedElm, null, iex, null, null, "" + pos);
	          
	          
	        }
	        break;
	      }
	      else if(!getTokenizer().hasMoreElements() && 
	            ((getRule().isMandatory(element)) || 
	              (getRule().getNextMandatoryElement(element)!= null))){
	    	errorExist = true;
	    	Node mandatory = element;
	    	if(!getRule().isMandatory(element)){
	    		mandatory = getRule().getNextMandatoryElement(element);
	    	}

	        String[] par = new String[] {getRule().getAttribute((org.w3c.dom.Element)mandatory, "id"), 
	                             getRule().getAttribute((org.w3c.dom.Element)getRule().getCurrentNode(), "id"),
	                             getTokenizerDebugInfo()};
			VelnonexException iex = new VelnonexException("MissingMandatoryElementInSegment", par);
			
			proccesErrorCreateElement(mandatory, iex, null, null, "" + getTokenizer().getCurrentElementPosition());

			break;
		}
	      else if(!getTokenizer().hasMoreElements()){
	    	// no more data and no mandatory element left
	    	break;
	      }

	      dataElement = getTokenizer().getNextElement();
	      
	      if((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())){
		    	getParserContext().getCONTRLHandler().newElement(false);
		  }
	    }
	    
	  }while(getRule().isElementInSegment(getRule().getCurrentNode(), element));
	  
	  // With appendErrorInfo, the segment element also records the original token and the segment
	  // position.
	  if(errorExist){
		  if(getProperty("appendErrorInfo", "false").equalsIgnoreCase("true")){
			  appendErrorInfo(elementFragment, null, token , null, "" + getTokenizer().getCurrentSegmentPosition(), null);
		  }	    
	  }
	}
	
	/**
	 * The length check always runs, even for empty data. Non-empty data is then handled by type:
	 * "B" is encoded with Misc.encode, "RX" is checked against the regex, and every other type
	 * goes to validateNumberDecimal, which acts only on N and D.
	 */
	protected String validateElement(org.w3c.dom.Element element, String data)
		throws VelnonexException
	{
		TRACER.debug("validateElement()");
		validateMinMaxLength(element, data);
		if (StringUtil.isSet(data)) {
			String type = element.getAttribute("type");
			TRACER.debug("validateElement(): type="+type);
			if (type.equals("B")) {
				return Misc.encode(data);
			}
			else if (type.equals("RX")) {
				return validateRegularExpression(element, data);
			}
			else {
				return validateNumberDecimal(element, data);
			}
		}
		// empty string
		return data;
	}

	protected void validateMinMaxLength(org.w3c.dom.Element element, String data)
		throws VelnonexException
	{
		validateMinLength(element, data);
		validateMaxLength(element, data);
	}
	
	/**
	 * The catch also wraps the too-short exception, so callers see
	 * CannotParseMINAttributeFromElement with TheElementIsNotValid as its cause. A missing or
	 * non-integer minLength gives the same outcome.
	 */
	protected void validateMinLength(org.w3c.dom.Element element, String data)
	    	throws VelnonexException
	{
	  try{
	    int minLength = Integer.parseInt(element.getAttribute("minLength"));
	    if(data.length() < minLength){
			TRACER.debug("too short - (MIN is " + minLength + " real is " + data.length() + "); element id - " + element.getAttribute("id") + 
					"; value - |" + data + "|");
	      throw new VelnonexException("TheElementIsNotValid", data, getTokenizerDebugInfo());
	    }
	  }
	  catch(Exception ex){
	    throw new VelnonexException("CannotParseMINAttributeFromElement", ex);
	  }
	}
	
	/**
	 * A maxLength of "n" means no upper bound. As in validateMinLength, a too-long value is
	 * rethrown wrapped as CannotParseMAXAttributeFromElement.
	 */
	protected void validateMaxLength(org.w3c.dom.Element element, String data)
	    	throws VelnonexException
	{
	  try{
	    boolean infinite = false;
	    int maxLength = 0;
	    if(element.getAttribute("maxLength").equals("n"))
	      infinite = true;
	    else
	      maxLength = Integer.parseInt(element.getAttribute("maxLength"));
	    if(!infinite){
	      if(data.length() > maxLength){
				TRACER.debug("too long - (MAX is " + maxLength + " real is " + data.length() + "); element id - " + element.getAttribute("id") + 
						"; value - |" + data + "|");          
	        throw new VelnonexException("TheElementIsNotValid", data, getTokenizerDebugInfo());
	      }
	    }
	  }
	  catch(Exception ex){
	    throw new VelnonexException("CannotParseMAXAttributeFromElement", ex);
	  }
	}
	
	/**
	 * The regex attribute is compiled on every call. A match returns the data unchanged.
	 */
	private String validateRegularExpression(org.w3c.dom.Element element, String data)
		throws VelnonexException
	{
		String regEx = element.getAttribute("regex");
		TRACER.debug("validateRegularExpression(): "+data+"="+regEx);
		RegularExpression regularExpression = EDIUtils.compileRegularExpression(regEx);
		if (!EDIUtils.isMatchingRegularExpression(data, regularExpression)) {
			TRACER.debug("validateRegularExpression(): regex does not matches");
			throw new VelnonexException("TheElementIsNotValid", data, getTokenizerDebugInfo());
		}
		TRACER.debug("validateRegularExpression(): regex matches");
		return data;
	}

	String getTokenizerDebugInfo(){
		return getTokenizer().getDebug().getInfo();
	}

	public Delimiters getDelimeters(){
	  return delim;
	}
	
	public Rule getRule(){
	  return rule;
	}
	  
	public Tokenizer getTokenizer(){
	  return tokenizer;
	}
	
	public DOMWriter getWriter(){
	  return dw;
	}
	  
	public String getXMLTagAttribute(){
	  return XMLTagAttribute;
	}
	  
	/**
	 * The tokenizer must be set first, because the data is handed straight to it.
	 */
	public void setData(String data){  
	  getTokenizer().setEDIData(data);
	}
	
	public EDIContext getParserContext(){
		return ctx;
	}
	
	/**
	 * A null context keeps the current collaborators but clears the stored context.
	 */
	public void resetParserContext(EDIContext ctx){
		if(ctx != null){
			this.setDelimeters(ctx.getDelimiters());
			this.setRule(ctx.getRule());
			this.setTokenizer(ctx.getTokenizer());
		}
		this.ctx = ctx;
	}
	
	public void setParserContext(EDIContext ctx){
		this.ctx = ctx;
	}
	
	public void setDelimeters(Delimiters delim){
	  this.delim = delim;
	}
	  
	/**
	 * The rule must be non-null. Each call refreshes the cached segment ID set.
	 */
	public void setRule(Rule rule){
	  this.rule = rule;
	  this.segmentISD = rule.getSegmentIDSSet();
	}
	  
	public void setTokenizer(Tokenizer tokenizer){
	  this.tokenizer = tokenizer;
	}
	  
	public void setWriter(DOMWriter writer){
	  this.dw = writer;
	}
	  
	public void setXMLTagAttribute(String tag){
	  XMLTagAttribute = tag;
	}
	
	/**
	 * The prefix depends on the rule node name only when attribute is "id". For example, a Segment
	 * with id BGM becomes S_BGM. Unknown node names and other attributes get no prefix.
	 */
	public static String createElementName(Node node, String attribute){
		  String pref = "";
	      
		  if(attribute.equals("id")){
			  if(node.getNodeName().equals("Element"))
				  pref = "D_";
			  else if(node.getNodeName().equals("CompositeElement"))
			      pref = "C_";
			  else if(node.getNodeName().equals("Segment"))
			      pref = "S_";
			  else if(node.getNodeName().equals("SegmentGroup"))
			      pref = "G_";
			  else if(node.getNodeName().equals("SubElement"))
			      pref = "B_";
		  }
		  
	  return createElementName(node, attribute, pref);
	}
	
	/**
	 * The node must be an org.w3c.dom.Element. The prefix is used only for "id". For any other
	 * attribute, the name is that attribute's raw value.
	 */
	public static String createElementName(Node node, String attribute, String prefix){
	  if(attribute.equals("id")){
		  TRACER.debug("createElement() element to create - " + prefix + ((org.w3c.dom.Element)node).getAttribute(attribute));
		  return prefix + ((org.w3c.dom.Element)node).getAttribute(attribute);
	  }
	  else{
		  TRACER.debug("createElement() element to create - " + ((org.w3c.dom.Element)node).getAttribute(attribute));
		  return ((org.w3c.dom.Element)node).getAttribute(attribute);
	  }
	}
	
	/**
	 * Maps the type to its prefix and delegates. An unknown type leaves _segmentName as the
	 * previous name.
	 */
	public Element getFragmentElement(Element element, Node ruleNode, int type){
		switch(type){
		  case SegmentParser._ELEMENT:
			  _segmentName = createElementName(ruleNode, getXMLTagAttribute(), "D_");
		      break;
		  case SegmentParser._C_ELEMENT:
			  _segmentName = createElementName(ruleNode, getXMLTagAttribute(), "C_");
		      break;
		  case SegmentParser._SEGMENT:
			  _segmentName = createElementName(ruleNode, getXMLTagAttribute(), "S_");
		      break;
		  case SegmentParser._GROUP:
			  _segmentName = createElementName(ruleNode, getXMLTagAttribute(), "G_");
		      break;
		}
	    return getFragmentElement(element, _segmentName, type); 
	}

	/**
	 * Creates a new element of the given type and stores it in the matching f_element_ field. The
	 * element argument is returned only for an unknown type.
	 */
	public Element getFragmentElement(Element element, String name, int type){
		Element fragment = element;
		switch(type){
		case SegmentParser._ELEMENT:
			f_element_element = getWriter().createElement(name);
			fragment = f_element_element;
			break;
		case SegmentParser._C_ELEMENT:
			f_element_c_element = getWriter().createElement(name);
			fragment = f_element_c_element;
			break;
		case SegmentParser._SEGMENT:
			f_element_segment = getWriter().createElement(name);
			fragment = f_element_segment;
			break;
		case SegmentParser._GROUP:
			f_element_group = getWriter().createElement(name);
			fragment = f_element_group;
			break;
		}
		
		return fragment;
	}

	/**
	 * Returns the set cached by setRule.
	 */
	public Set<String> getSegmentIDSSet(){
	  return segmentISD;
	}
	protected Node getLastProcessedRuleSegment(){
	  return lastProcessedRuleSegment;
	}

	protected void setLastProcessedRuleSegment(Node segment){
	  lastProcessedRuleSegment = segment;
	}
	  
	/**
	 * First scans node and its following siblings for an exact id match. If that fails, it
	 * restarts from the first element after the rule root and accepts the first rule id that is a
	 * prefix of id, so BGMX can match BGM. Every failure, including NoRulesForSegment, is wrapped
	 * as CannotGetSegmentRule.
	 */
	protected Node getSegmentRule(Node node, String id) throws VelnonexException
	{ 
	    try{
	      if(node != null)
	    	  TRACER.debug("getSegmetRule() current rule node - " + node.getNodeName() + "; id - " + ((org.w3c.dom.Element)node).getAttribute("id"));
	      else
	    	  TRACER.debug("getSegmetRule() current rule node - null");

	      while(node != null){
	    	  if((((org.w3c.dom.Element)node).getAttribute("id").equals(id))){
	    		  break;	    		  
	    	  }
	    	  node = IBISXMLBase.getNextSiblingElement(node);
	      }

	      if(node == null){
	    	  node = getRule().getRootElement();
	    	  node = IBISXMLBase.getNextElementNode(node);
	          while(node != null){
	        	  if(id.startsWith(((org.w3c.dom.Element)node).getAttribute("id"))){
	        		  break;	    		  
	        	  }
	        	  node = IBISXMLBase.getNextSiblingElement(node);
	          }
	    	  if(node == null){
		    	  throw new VelnonexException("NoRulesForSegment", id, getTokenizerDebugInfo());
	    	  }
		  }
	      return node;
	    }
	    catch(Exception e){
	      throw new VelnonexException("CannotGetSegmentRule", e);
	    }
	}
	
	/**
	 * Adds only the attributes whose values are non-null, and does nothing for a null element.
	 */
	protected void appendErrorInfo(Element element, String description, String ediText, String elmDecription, String posSegment, String posElement){
		if(element != null){
			if(description != null)
				element.addAttribute("errorDescription", description);
			if(elmDecription != null)
				element.addAttribute("errorElementDescription", elmDecription);
			if(ediText != null)
				element.addAttribute("errorOriginalData", ediText);
			if(posSegment != null)
				element.addAttribute("errorPosition", posSegment);
			if(posElement != null)
				element.addAttribute("errorPositionElement", posElement);
		}
	}
	  
	/**
	 * Uses the two-argument createElementName, so a type prefix is added when the tag attribute is
	 * "id".
	 */
	protected void proccesErrorCreateElement(Node ruleElement, VelnonexException e, String ediText, String posSegment, String posElement) throws VelnonexException{
		// create element name
	    String segmentName = createElementName(ruleElement, getXMLTagAttribute());
	    Element errorElm = getWriter().createElement(segmentName);			
		proccesError(errorElm, ruleElement, e, ediText, posSegment, posElement);
	}
	
	/**
	 * Rethrows e unless continueParsingOnError is "true", ignoring case. Otherwise it counts the
	 * error and either writes error attributes, when appendErrorInfo is on, or logs a warning.
	 */
	public void proccesError(Element element, Node ruleElement, VelnonexException e, String ediText, String posSegment, String posElement) throws VelnonexException{
		// check property continueParsingOnError
		if(getProperty( "continueParsingOnError", "false" ).equalsIgnoreCase("true")){
			// register error in the tokenizer debug info
			getTokenizer().getDebug().registerError();	
			
			if(getProperty( "appendErrorInfo", "false" ).equalsIgnoreCase("true")){
				String elementDescription = null;
				if (ruleElement != null){
			    	elementDescription = ((org.w3c.dom.Element)ruleElement).getAttribute("name");
			    }
				
				appendErrorInfo(element, e.getFormattedMessageForLog(), ediText, elementDescription, posSegment, posElement);
				// Reaching this line means appendErrorInfo returned "true", so propHandler is
				// non-null here.
				propHandler.setProperty("appendErrorMessageData", "true");				
			}
			else{
				// Warnings are logged for the first 99 errors and then for every 100th: 100, 200
				// and so on.
				if((getTokenizer().getDebug().getErrorCount() < 100) || (getTokenizer().getDebug().getErrorCount() % 100 == 0)){
					TRACER.warn("parseElements() skipping validation !!!");
				    TRACER.warn("parseElements() error occured:  " + e.getFormattedMessageForLog());
				}
			}
			
			if(getTokenizer().getDebug().getErrorCount() % 10000 == 0){
				  TRACER.error("EDI Parser counted more than 10000 errors !!!");
				  TRACER.error("parseElements() error occured:  " + e.getFormattedMessageForLog());
			      TRACER.error(getTokenizerDebugInfo());
			}
			
		}
		else{
			throw e;
		}
	}
	
	public void setPropertyHandler(IBISPropertyHandler handler){
		this.propHandler = handler;
	}
	
	public IBISPropertyHandler getPropertyHandler(){
		return propHandler;
	}
	
	/**
	 * The default is used when no handler is set or the property is absent.
	 */
	public String getProperty(String prop, String defaultValue){
		String value = getProperty(prop);
		return (value != null) ? value : defaultValue;
	}
	
	/**
	 * Without a handler, every lookup logs a warning and returns null.
	 */
	public String getProperty(String prop){
		if(propHandler == null){
			TRACER.warn("getProperty(): IBISPropertyHandler is not set, returning null");
			return null;			
		}
		return propHandler.getProperty(prop);
	}
	
	/**
	 * Types other than N and D pass through unchanged.
	 */
	protected String validateNumberDecimal(org.w3c.dom.Element ruleElement, String messageData) throws VelnonexException{
		TRACER.debug("validateNumberDecimal()");
		String type = ruleElement.getAttribute("type");
		if (type.equals("N")) {
			return validateNumber(ruleElement, messageData);
		} 
		else if (type.equals("D")) {
			return validateDecimal(ruleElement, messageData);
		} else {
			// neither N nor D, ignore this
			return messageData;
		}
	}
	
	/**
	 * Uses delimiter 4 as the input decimal delimiter and delimiter 7 as the output one. If both
	 * are empty, the value is returned unchanged. A dPlaces that is not an integer is logged and
	 * treated as 0.
	 */
	private String validateDecimal(org.w3c.dom.Element ruleElement, String messageData) throws VelnonexException {
		TRACER.debug("validateDecimal(): ["+messageData+"]");

		String decimalPlacesAttribute = ruleElement.getAttribute("dPlaces");
		String decimalDelim = getDelimeters().getDelimeter(4);
		String decimalDelimOut = getDelimeters().getDelimeter(7);
		
		//without input and output decimal delimiter the value is returned unchanged
		if ((decimalDelim.equals("")) && (decimalDelimOut.equals("")))
			return messageData;
		
		int decimalPlaces;
		
		try {
			decimalPlaces = Integer.parseInt(decimalPlacesAttribute);
		}catch (Exception e) {
			TRACER.error("validateDecimal()", e);
			decimalPlaces = 0;
		}
		
		return formatNumberDecimal(ruleElement, messageData, decimalDelim, decimalDelimOut,
				decimalPlaces);
	}

	/**
	 * Trims the value, removes leading zeros as NumberFormatUtil does for the given decimal
	 * places, then reformats the fractional part. A failure reports CONTRL code 37 and throws with
	 * the partly formatted value.
	 */
	private String formatNumberDecimal(org.w3c.dom.Element ruleElement,
			String messageData, String decimalDelim, String decimalDelimOut,
			int decimalPlaces) throws VelnonexException {
		
		String data = NumberFormatUtil.removeLeadingZeros(messageData.trim(), decimalPlaces);
		TRACER.debug("validateDecimal() decimal after removing leading zeros: |" + data + "|");
		
		try {
			data = NumberFormatUtil.formatFractionalPortion(data, decimalPlaces, decimalDelim, decimalDelimOut);
		}
		catch (VelnonexException e) {
			if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
				getParserContext().getCONTRLHandler().reportElementError("37");
			}	            			
			String[] par = new String[] {ruleElement.getAttribute("id"), data, getTokenizerDebugInfo()};
			throw new VelnonexException("NotNumberElementIDValue", par);
		}
		return data;
	}

	/**
	 * Finds the decimal separator, reconciles it with delimiter 4 and the optional unique
	 * separator, pads a bare leading or trailing separator with 0, and allows only one separator.
	 * It then test-parses the value as a double. Values without a separator get their leading
	 * zeros removed.
	 */
	private String validateNumber(org.w3c.dom.Element ruleElement, String msgData) throws VelnonexException {
		TRACER.debug("validateNumber(): msg data ["+msgData+"]");
		
		boolean uniqueDecimalSeparator = false;
		if(getParserContext() != null){
			uniqueDecimalSeparator = getParserContext().getEDIModel().isDecimalSeparatorInNumeric();
		}
		
		String data = msgData;
		//cannot be real number without separator
		String separator = "";		
		
		//both separators found
		if((data.indexOf(".")) > 0 && (data.indexOf(",") > 0)){
			//report contrl error
			if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
				getParserContext().getCONTRLHandler().reportElementError("37");
			}				
			String[] par = new String[] {ruleElement.getAttribute("id"),  data, getTokenizerDebugInfo()};
			throw new VelnonexException("NotNumberElementIDValue", par);
		}
		
		if(data.indexOf(".") > 0){
			separator = ".";
		}
		if(data.indexOf(",") > 0){
			separator = ",";
		}
		
		String foundSeparator = separator;
		
		TRACER.debug("delims: " + getDelimeters());
		
		// A separator that differs from delimiter 4 is reported with code 37 here without
		// throwing. The checks below decide whether it also fails.
		if((!foundSeparator.equals("")) && (!foundSeparator.equals(getDelimeters().getDelimeter(4)))) {
			if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
				getParserContext().getCONTRLHandler().reportElementError("37");
			}			
		}
		
		//the configured decimal delimiter always replaces the found separator
		if(!getDelimeters().getDelimeter(4).equals("")){
			separator = getDelimeters().getDelimeter(4);
		}
		
		TRACER.debug("validateNumber(): separator=["+separator+"]");
		
		boolean separatorReplaced = false;
		
		// In unique-separator mode, "UNADefined" maps to delimiter 4 and an unset value maps to
		// ".". The first found separator is replaced, and separatorReplaced blocks the later
		// rewrite to delimiter 7.
		if (uniqueDecimalSeparator) {
			String uniqueSep = getParserContext().getEDIModel().getUniqueDecimalSeparator();
			TRACER.debug("validateNumber(): unique separator=["+uniqueSep+"]");
			if( uniqueSep.equals("UNADefined"))
				uniqueSep = getDelimeters().getDelimeter(4);
			if (StringUtil.isNotSet(uniqueSep))
				uniqueSep = ".";
			if(!foundSeparator.equals(uniqueSep) && (foundSeparator.length() > 0)){
				//replace found separator with unique separator
				StringBuilder sb = new StringBuilder(data);
				int pos = data.indexOf(foundSeparator);
				sb.replace(pos, pos+1, uniqueSep);
				data = sb.toString();
				separatorReplaced = true;
				separator = uniqueSep;
			}
		}
		else{
			// Throws only when delimiter 4 is set and differs from the found separator. With
			// delimiter 4 empty, separator still equals foundSeparator.
			if(((foundSeparator.length()>0) && !foundSeparator.equals(separator))){
				//Zpracovat chybu
				if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
					getParserContext().getCONTRLHandler().reportElementError("37");
				}
				String[] par = new String[] {ruleElement.getAttribute("id"), data, getTokenizerDebugInfo()};
				throw new VelnonexException("NotNumberElementIDValue", par);
			}
		}
		
		// Pads a bare separator with a zero. With separator ",", ",5" becomes "0,5" and "5,"
		// becomes "5,0". A space separator is never padded.
		if(!separator.equals(" ") && (separator.length()>0)){
			if(data.startsWith(separator))
				data = "0" + data;
		}
			
		if(!separator.equals(" ") && (separator.length()>0)){
			if(data.endsWith(separator))
		   		data = data + "0";
		}
			
		if(separator.length()>0){
			// The separator is escaped for String.split. For example, "1.2.3" splits into three
			// parts and is rejected. Padding above keeps trailing separators from being dropped
			// from the count.
			if (data.split("\\" + separator).length > 2) {
				//Zpracovat chybu
				if ((getParserContext() != null)
						&& (getParserContext().isSetCONTRLHandler())) {
					getParserContext().getCONTRLHandler().reportElementError(
							"37");
				}				
				String[] par = new String[] { ruleElement.getAttribute("id"), data, getTokenizerDebugInfo() };
				TRACER.debug("sep: "+separator+"   sep leng: "+separator.length()+"  split len: "+data.split("\\" + separator).length);
				throw new VelnonexException("NotNumberElementIDValue", par);
			}
		}
		
		if(!separator.equals("") && (data.indexOf(separator)) > 0){
			// With default delimiters, a separator other than "." is swapped to "." only for the
			// parse test. For example, "12,5" is tested as 12.5 but returned as "12,5".
			if(getDelimeters().isDefaultDelimitersUsed()){
				if(!separator.equals(".")){
					//replace separator in data
		   			StringBuilder sb = new StringBuilder(data);
		   			int pos = data.indexOf(separator);
		   			sb.replace(pos, pos+1, ".");
		   			//try parse
		   			try{
		   	        	Double.parseDouble(sb.toString());
		   	        }catch(NumberFormatException e){
						//Zpracovat chybu		    	        	
						if ((getParserContext() != null)
								&& (getParserContext().isSetCONTRLHandler())) {
							getParserContext().getCONTRLHandler()
									.reportElementError("37");
						}
						String[] par = new String[] {
								ruleElement.getAttribute("id"), data,
								getTokenizerDebugInfo() };
						throw new VelnonexException("NotNumberElementIDValue",
								par);		    	        
		   	        }
				}
				else{
					try{
			        	Double.parseDouble(data);
					}catch(NumberFormatException e){
						//Zpracovat chybu		    	        	
						if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
							getParserContext().getCONTRLHandler().reportElementError("37");
						}			
						String[] par = new String[] {ruleElement.getAttribute("id"),  data, getTokenizerDebugInfo()};
						throw new VelnonexException("NotNumberElementIDValue", par);
				    }
				}
				//else OK
			}
			else{ //not default delimeters
				// With custom delimiters, a separator that differs from a non-empty delimiter 4 is
				// rejected unless unique-separator mode is on. Accepted values are test-parsed and
				// then rewritten to delimiter 7. For example, with delimiter 4 "," and delimiter 7
				// ".", "3,14" becomes "3.14".
				String decimalDelim = getDelimeters().getDelimeter(4);
				String decimalDelimOut = getDelimeters().getDelimeter(7); 
				//the decimal delimiter has to be same as found separator
				if(!decimalDelim.equals(separator) && !decimalDelim.equals("") && !uniqueDecimalSeparator){
					//Zpracovat chybu
					if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
						getParserContext().getCONTRLHandler().reportElementError("37");
					}
					String[] par = new String[] {ruleElement.getAttribute("id"), data, getTokenizerDebugInfo()};
					throw new VelnonexException("NotNumberElementIDValue", par);
				}
				else{
					if(!separator.equals(".")){
						//replace separator in data
			   			StringBuilder sb = new StringBuilder(data);
			   			int pos = data.indexOf(separator);
			   			sb.replace(pos, pos+1, ".");
			   			//try parse
			   			try{
			   	        	Double.parseDouble(sb.toString());
			   	        }catch(NumberFormatException e){
							//Zpracovat chybu		    	        	
							if ((getParserContext() != null)
									&& (getParserContext().isSetCONTRLHandler())) {
								getParserContext().getCONTRLHandler()
										.reportElementError("37");
							}
							String[] par = new String[] {
									ruleElement.getAttribute("id"), data,
									getTokenizerDebugInfo() };
							throw new VelnonexException("NotNumberElementIDValue",
									par);		    	        
			   	        }
					}				
					//replace separator with the output decimal delimiter
					if(!separator.equals(decimalDelimOut) && !decimalDelimOut.equals("") && !separatorReplaced ){
						StringBuilder sb = new StringBuilder(data);
			   			int pos = data.indexOf(separator);
			   			sb.replace(pos, pos+1, decimalDelimOut);
			   			data = sb.toString();
					}
				}
			
			}
			
		}
		else{ //no separator found
			// Without a separator, leading zeros are stripped after trimming, so "0042" becomes
			// "42". An all-zero value such as "000" is returned as given. If data.format.numeric
			// is not "true", the original text is returned after it passes the checks.
			String formatNumeric = getProperty("data.format.numeric","true");
			String tmpData = data; 
			if(data.trim().startsWith("0")){
				StringBuilder sb = new StringBuilder(data.trim());
				while((sb.length() > 0) && (sb.toString().startsWith("0"))){
					sb.deleteCharAt(0);
				}
				data = sb.toString();				
			}
			if(data.length() == 0){
				return tmpData;
			}
			
			double testValue;
			try{
				testValue = Double.parseDouble(data);		    	        
			}catch(NumberFormatException e){
				//Zpracovat chybu
				if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
					getParserContext().getCONTRLHandler().reportElementError("37");
				}			
				String[] par = new String[] {ruleElement.getAttribute("id"), data, getTokenizerDebugInfo()};
				throw new VelnonexException("NotNumberElementIDValue", par);
			}
			// Double.parseDouble accepts the text "NaN", so it is rejected separately here.
			if(Double.isNaN(testValue)){
				//Zpracovat chybu
				if ((getParserContext() != null) && (getParserContext().isSetCONTRLHandler())) {
					getParserContext().getCONTRLHandler().reportElementError("37");
				}			
				String[] par = new String[] {ruleElement.getAttribute("id"), data, getTokenizerDebugInfo()};
				throw new VelnonexException("NotNumberElementIDValue", par);
			}
			if(!formatNumeric.equalsIgnoreCase("true")){
				data = tmpData; //NO FORMATING, use original data
			}
		}
		return data;		
	}
	
	public void setFormat(EDIFormat ruleFormat){
		this.fRuleFormat = ruleFormat;
	}	
}
