/*
 * Builds an XML tree from fixed-position data by walking an XML rule document in step with the
 * tokenizer's segments. parse() moves a cursor over the rule's top-level nodes and hands each data
 * segment with a known leading identifier to parseGroup() for SegmentGroup nodes or to the
 * inherited processNextSegment() for Segment nodes. A returned token equal to the one passed in
 * means nothing was consumed. parseGroup() recurses into nested groups, tracks the next mandatory
 * child and the repetition count, and records errors as elements. parseElements() cuts a segment
 * by posStart/posEnd, which the position setters pass to the FixedFormatTokenizer before each
 * read.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.flat.model.FlatModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;
import org.w3c.dom.Node;

public class FixedFormatParser extends SegmentParser {

    @SuppressWarnings("hiding")
    private static final IBISTracer TRACER = IBISTracer.getTracer(FixedFormatParser.class);

    /**
     * Error key used by parseGroup() when a mandatory rule node inside a group got no data; the
     * Segment-specific key below replaces it when the node is a Segment.
     */
    public static final String MISSING_MANDATORY_GROUP = "MissingMandatoryGroup";

    public static final String MISSING_MANDATORY_SEGMENT_IN_GROUP = "MissingMandatorySegmentInGroup";

    public static final String TOKEN = "; token: ";

    protected FixedFormatParser(){
        super( );
    }


    public FixedFormatParser( Delimiters delim, Tokenizer tokenizer){
        super(delim, tokenizer);

    }

    public FixedFormatParser(String data, Rule rule , Delimiters del, Tokenizer tkn) {
        super( data, rule, del, tkn);
    }

    public FixedFormatParser(String dataPath, String rulePath, Delimiters del, Tokenizer tkn) throws VelnonexException {
        super( dataPath, rulePath, del, tkn);
    }

    /**
     * Top-level driver: keeps one rule node and one data token, and moves the rule cursor on after
     * every matched attempt. Errors are written into the output tree, so the method returns
     * normally unless the rule is absent or malformed.
     */
    @Override
    public void parse() throws Exception {

        Element parentElement = getWriter().getRoot();
        String token = null;
        VelnonexException iex = null;


        // Without a rule document nothing can be matched, so this is the only early failure.
        if (getRule() == null) {
            throw new VelnonexException("FixedFormatParserNoRulesToParseMessage", getTokenizer().getDebug().getInfo());
        }


        // With no segments the token stays null, the loop never runs and only the writer's root
        // remains.
        if ( getTokenizer().hasMoreSegments() ){
            token = getTokenizer().getNextSegment();
        }

        // The loop starts at the element node that follows the rule's root element, and the rule's
        // current node must point at it because setFirstElementPositions() reads that node.
        Node segment = getRule().getRootElement();
		getRule().setCurrentNode(segment);
		segment = getRule().getNextElementNode();
		getRule().setCurrentNode(segment);

TRACER.debug( "current sg: "  + getRule().getAttribute("id"));

        while (token != null && segment != null) {

            // Kept to detect whether the handler consumed the token: an equal string afterwards
            // means the rule node matched nothing.
            String tempStr = token;

            // get first element of the token
            setFirstElementPositions(getRule());

            // Uses the first-element positions set just above, so the identifier is cut from the
            // right columns of the current rule node.
            String tokenSegment = getTokenizer().getFirstElement(token);
TRACER.debug( "parse(): check if token segment [" +  tokenSegment + "] exist in rule segment set.");

            // Only identifiers known to the rule are handed to a handler; any other segment
            // becomes an UnexpectedSegment element below.
            if ( getSegmentIDSSet().contains( tokenSegment ) ) {


                if ( segment.getNodeName().equals("SegmentGroup") ) {
TRACER.debug( "parse() try to match token |" + token + "| in group: " + getRule().getAttribute("id"));
                    token = parseGroup(getRule(), token, segment, parentElement);
                } else if ( segment.getNodeName().equals("Segment") ) {
TRACER.debug( "parse() try to match token |" + token + "| in segment: " + getRule().getAttribute("id"));
                    token = processNextSegment(getRule(), token, parentElement, true);
                } else {
                    // Error in the rule file;
                    throw new VelnonexException( "UnsupportedNodeFoundInRuleDocumentTopLevel", segment.getNodeName(), getTokenizer().getDebug().getInfo());
                }

                //error:
                if ( token != null && getRule().isMandatory(segment) && token.equals( tempStr)) {
                	// The token is still the same one, so this mandatory top-level node saw no
                	// data; the error is recorded at the current segment position and parsing
                	// continues.
                	VelnonexException iexFull = new VelnonexException("MissingMandatorySegmentInRootDataTree", getRule().getAttribute((org.w3c.dom.Element)segment, "id"), getTokenizer().getDebug().getInfo());
                	proccesErrorCreateElement(segment, iexFull, null, ""+getTokenizer().getCurrentSegmentPosition(), null);
                }

                // The cursor advances whether or not the node matched, so an optional node that
                // was skipped is never revisited at top level.
                segment = getRule().getNextSiblingElement(segment);
				getRule().setCurrentNode(segment);

            }
            else{


                // The identifier is unknown to the rule, so the whole token is kept as text under
                // an UnexpectedSegment element and reported.
                iex = new VelnonexException( "Unexpected data segment - " + token + getTokenizer().getDebug().getInfo() );
				Element parsedElm = getWriter().createElement("UnexpectedSegment");
				parsedElm.setText(token);

				getWriter().appendToFragment(parentElement, parsedElm);

				proccesError( parsedElm, null, iex, token, ""+getTokenizer().getCurrentSegmentPosition(), null);

				// After reading the next token, the rule cursor steps back one sibling. When no
				// segments remain, the null token ends the loop.
				if ( getTokenizer().hasMoreSegments() ) {
                    token = getTokenizer().getNextSegment();
                    segment = getRule().getPreviousSiblingElement(segment);
					getRule().setCurrentNode(segment);
                } else {
                    token = null;
                }

            }

        }

    }

    /**
     * Matches tokens against one SegmentGroup and returns the first token it did not consume, or
     * null when data runs out. Each pass of the outer loop is one repetition of the group. The
     * inner loop walks the group's children in rule order, and mandatorySegment holds the next
     * child that must see data.
     */
    private  String parseGroup(Rule rule, String token, Node group, Element parentElement) throws VelnonexException {

        Element currentGroupElement = null;
		boolean skipMandatoryCheck = false;
		// A value of -1 disables the repetition limit. It stays -1 for "n" and also when the
		// attribute cannot be parsed, because that failure is only logged.
		int loop =  - 1;
        int counter = 1;

        // if group mandatory condition is false, we must check the n sub-nodes
		Node mandatorySegment = null;

        Node segment = getRule().getNextElementNode( group);
        boolean segIn;

        String lastTokenMatch = "";
        getRule().setCurrentNode(segment);


		// "n" means unlimited
        try{
            String value = getRule().getAttribute((org.w3c.dom.Element) group, "loop");
            if (!value.equals("n")) loop = Integer.parseInt(value);
        }catch(Exception ex){
				TRACER.error( new VelnonexException("CannnotInitSegmentRepeatLoop", ex));
		}

    TRACER.debug( "parseGroup() current group - " + ((org.w3c.dom.Element) group).getAttribute("id"));

        // Leaves through the break statements: data exhausted, token not in this group, or no data
        // left after a repetition.
        while ( token != null ) {


            // An optional group never reports its missing mandatory children when the data leaves
            // it.
            if ( ! getRule().isMandatory(group) ) {
                skipMandatoryCheck = true;
            }

            segIn = getRule().isInGroup(group, getTokenizer().getFirstElement(token) );


            if ( segIn  ) {


                // If the current child is mandatory it becomes the tracked one; otherwise the next
                // mandatory sibling is tracked, which may be null when none follows.
                if ( getRule().isMandatory() ) {
                    mandatorySegment = getRule().getCurrentNode();
                } else {
                    mandatorySegment = getRule().getNextMandatoryElement(getRule().getCurrentNode());
                }

                // An empty group element left by an earlier pass is renamed and reused, so a
                // repetition that produced nothing leaves no empty element behind.
                _segmentName = createElementName(group, getXMLTagAttribute(), "G_" );
                if( currentGroupElement != null && DOMWriter.isEmpty(currentGroupElement) ){
                	currentGroupElement.setName(_segmentName);
                }
                else {
                	currentGroupElement = getWriter().createElement(_segmentName);
                }


TRACER.debug( "parseGroup() group repeat count - " + counter);

                // Walks the group's children from the current rule node. It stops when the data
                // runs out or when the last child has been tried.
                while (true) {

                    boolean canBeSameGroup = false;

                    // Snapshot of the token before this child runs, compared afterwards to see
                    // whether the child consumed data.
                    String tempStr = token;
                    setFirstElementPositions(rule);

                    if ( segment.getNodeName().equals("Segment") ) {

TRACER.debug( "parseGroup() before process segment - rule id: " + ((org.w3c.dom.Element) segment).getAttribute("id") + "; token: " + token );

                    		// rule, data, parentElement, createName
                        token = processNextSegment(rule, token, currentGroupElement, true);

                        // A Segment that consumed nothing leaves the token in place for the
                        // following children or for another repetition of the group.
                        if ( token != null && token.equals( tempStr) ) {
							canBeSameGroup = true;
						}

TRACER.debug( "parseGroup() after process segment - rule id: " + ((org.w3c.dom.Element) segment).getAttribute("id") + "; token: " + token );

                    } else if ( segment.getNodeName().equals("SegmentGroup") ) {

TRACER.debug("parseGroup() before process nested group - rule id: " + ((org.w3c.dom.Element) segment).getAttribute("id") + "; token: " + token );

                    	//Call group again - this approach is specific to fixed tree or flat structure
                        token = parseGroup(rule, token, segment, currentGroupElement);
TRACER.debug( "parseGroup() after process nested group - token: " + token );
                    } else {
                        // Error in the rule file;
                        throw new VelnonexException("UnsupportedNodeFoundInRuleDocumentGroupBranch", segment.getNodeName(), getTokenizer().getDebug().getInfo());
                    }

                    // Data was consumed by this child.
                    if( ! tempStr.equals(token) ) {

                        // A mandatory child consumed data but is not the tracked one, so it is
                        // reported against this node. Either way the tracked node then moves past
                        // it.
                        if ( getRule().isMandatory( segment )) {
        					if ( segment != mandatorySegment) {
        						VelnonexException iexFull = new VelnonexException(MISSING_MANDATORY_GROUP, ((org.w3c.dom.Element) segment).getAttribute("id"), getTokenizer().getDebug().getInfo());
        						if ( segment.getNodeName().equals("Segment")) {
        							iexFull = new VelnonexException(MISSING_MANDATORY_SEGMENT_IN_GROUP, getRule().getAttribute((org.w3c.dom.Element) segment,"id"), ((org.w3c.dom.Element) group).getAttribute("id"), getTokenizer().getDebug().getInfo());
        						}
    							proccesErrorCreateElement(segment, iexFull, null, ""+getTokenizer().getCurrentSegmentPosition(), null);
	                		}
                            // lastTokenMatch records what satisfied the last mandatory child: the
                            // group id for a nested group, or the consumed token for a segment.
                            // The exit check below tests it with startsWith against a rule id.
                            if ( segment.getNodeName().equals("SegmentGroup")) {
								lastTokenMatch = ((org.w3c.dom.Element) segment).getAttribute("id");
							}
							else {
								lastTokenMatch = tempStr;
							}
                            mandatorySegment = getRule().getNextMandatoryElement(segment);

                        } else {
TRACER.debug( "parseGroup() check mandatory - last mandatory: "  + mandatorySegment );
                        	// An optional child consumed data. If the tracked mandatory node is
                        	// the mandatory one just before it, that mandatory node was passed
                        	// without data, because consuming it would have moved the tracked node
                        	// on.
                        	if ( mandatorySegment != null) {
                        		// check if it is the segment after the last mandatory segment; if so issue error
								if ( getRule().getPreviousMandatoryElement(segment) == mandatorySegment) {
		    						VelnonexException iexFull = new VelnonexException(MISSING_MANDATORY_GROUP, ((org.w3c.dom.Element) segment).getAttribute("id"), getTokenizer().getDebug().getInfo());
		    						if ( segment.getNodeName().equals("Segment")) {
		    							iexFull = new VelnonexException(MISSING_MANDATORY_SEGMENT_IN_GROUP, getRule().getAttribute((org.w3c.dom.Element) segment, "id"), ((org.w3c.dom.Element) group).getAttribute("id"), getTokenizer().getDebug().getInfo());
		    						}
									proccesErrorCreateElement(segment, iexFull, null, ""+getTokenizer().getCurrentSegmentPosition(), null);
								}
							}
                        }
                    } else { //no change in token means no lead into this and the next elements in the data, need to make some extra checks
						// Nothing was consumed and this is the tracked mandatory node. A Segment
						// that left the token unchanged always sets canBeSameGroup, so only nested
						// SegmentGroup nodes are reported here.
						if ( segment == mandatorySegment && ! canBeSameGroup && ! lastTokenMatch.startsWith(((org.w3c.dom.Element) mandatorySegment).getAttribute("id")) ) { // last is mandatory must be present
    						VelnonexException iexFull = new VelnonexException(MISSING_MANDATORY_GROUP, ((org.w3c.dom.Element) segment).getAttribute("id"), getTokenizer().getDebug().getInfo());
    						if ( segment.getNodeName().equals("Segment")) {
    							iexFull = new VelnonexException(MISSING_MANDATORY_SEGMENT_IN_GROUP, getRule().getAttribute((org.w3c.dom.Element) segment, "id"), ((org.w3c.dom.Element) group).getAttribute("id"), getTokenizer().getDebug().getInfo());
    						}
							proccesErrorCreateElement(segment, iexFull, null, ""+getTokenizer().getCurrentSegmentPosition(), null);
        				}
					}

                    // Data is exhausted, so later children cannot match anything.
                    if ( token == null ) {
                        break;
                    }

                    // Moves on to the next child. Past the last child the repetition ends and the
                    // group element is attached below.
                    segment = IBISXMLBase.getNextSiblingElement(segment);
					getRule().setCurrentNode(segment);

                    if ( segment == null ) {
                        break;
                    }
                }

                // Only a group element that received content is attached to the parent.
                if( currentGroupElement != null && ! DOMWriter.isEmpty(currentGroupElement) ) {
                	parentElement = getWriter().appendToFragment(parentElement, currentGroupElement );
                }

                // With loop = 2, the third repetition finds counter 3 > 2 and records the error.
                // The repetition is still kept in the output.
                if ( loop > - 1) {
                    if (counter > loop) {
                        VelnonexException iexFull = new VelnonexException("TooManyRepetitionOfGroupMAXAllowedRepetition", ((org.w3c.dom.Element) group).getAttribute("id"), String.valueOf(loop), getTokenizer().getDebug().getInfo());
                        proccesError(currentGroupElement, getRule().getCurrentNode(), iexFull, lastTokenMatch, ""+getTokenizer().getCurrentSegmentPosition(), null);
                    }
                    counter++;
                }

                if ( token == null ) {
					break;
				}


                // The next token belongs to this group again, so the cursor goes back to the
                // group's first child for another repetition. Otherwise the next outer pass takes
                // the exit branch.
                if (getRule().isInGroup(group, getTokenizer().getFirstElement( token)) ) {
TRACER.debug( "parseGroup() token in the same group; continue parsing this group - token: " + token);
                     segment = getRule().getNextElementNode( group);
					 getRule().setCurrentNode(segment);
                 }

            } else {
                //Exit from group
TRACER.debug( "parseGroup() token in not in this group !");
                // On leaving a mandatory group, the tracked mandatory node counts as satisfied
                // only when the last recorded match begins with its id.
                if ( !skipMandatoryCheck && mandatorySegment != null && ! lastTokenMatch.startsWith( ((org.w3c.dom.Element) mandatorySegment).getAttribute("id") )) {

                	VelnonexException iexFull = new VelnonexException(MISSING_MANDATORY_GROUP, ((org.w3c.dom.Element) mandatorySegment).getAttribute("id"), getTokenizer().getDebug().getInfo());
					proccesErrorCreateElement(mandatorySegment, iexFull, null, ""+getTokenizer().getCurrentSegmentPosition(), null);

                }
                break;


            }
        }


TRACER.debug("parseGroup() returning from group - " + ((org.w3c.dom.Element) group).getAttribute("id"));


        return token;
    }


    /**
     * Splits one segment token into element children of elementFragment. It reads the positions of
     * each Element rule in turn, starting at the node after the current Segment rule node. It must
     * run with the tokenizer's current segment equal to token, since getNextElement() cuts
     * currentSegment.
     */
    @Override
    protected void parseElements(String token, Element elementFragment) throws VelnonexException {

        boolean errorExist = false;

		 // The do-while expects the segment rule to have at least one child node.
		 Node element = getRule().getNextElementNode(getRule().getCurrentNode());

        do {

            // Composite elements are not split here; the cursor only moves on.
            if ( element.getNodeName().equals("CompositeElement")) {
                //TODO - parse Composite element
            	element = getRule().getNextElementNode(element);
			} else {
                setElementPositions(element);
                
                // Returns "" when the positions fall outside the segment, so a short segment looks
                // like empty trailing elements.
                String dataElement = getTokenizer().getNextElement();
                // A blank mandatory element is reported and produces no data element.
                if (getRule().isMandatory(element) && dataElement.equals("")) {

                	errorExist = true;
        			VelnonexException iexFull = new VelnonexException("MissingMandatoryElementInSegment", getRule().getAttribute((org.w3c.dom.Element) element, "id"), getRule().getAttribute((org.w3c.dom.Element)getRule().getCurrentNode(),"id"), getTokenizer().getDebug().getInfo());
					proccesErrorCreateElement(element, iexFull, null, null, ""+getTokenizer().getCurrentElementPosition());
					
					element = getRule().getNextSiblingElement(element);

                } 
                else {

                	// An empty optional element produces no output at all.
                	if ( ! dataElement.equals("")) {
                        _segmentName = createElementName(element, getXMLTagAttribute(), "D_" );
    					Element parsedElm = getWriter().createElement(_segmentName);

    					try {
                            // The validated value replaces the raw one. If validation throws, the
                            // raw text is kept and the error is attached to the element.
                            dataElement = validateElement((org.w3c.dom.Element) element, dataElement);
						} catch (VelnonexException e) {
							errorExist = true;
							proccesError( parsedElm, element, e, null, null, ""+getTokenizer().getCurrentElementPosition());
						}

    					// With skipping on, whitespace-only values are also dropped. Without it,
    					// they are kept as text.
    					boolean skipEmptyElements = 
    							new FlatModel(getPropertyHandler()).isSkipEmptyElements();
    					
    					if (skipEmptyElements) {
    						if (dataElement != null && !dataElement.equals("") && !dataElement.trim().equals("")) {
    	    					parsedElm.setText(dataElement);
    	    					elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
    						}
    					}
    					else {
    						parsedElm.setText(dataElement);
    						elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
    					}
    				}

                    element = getRule().getNextSiblingElement(element);
                }

            }

		} while (element != null);
        
        // End of the last element read. With posEnd 8 and token "ABC12345XY", the trailing "XY"
        // becomes an UnexpectedElement reported at position 8.
        int end = ((FixedFormatTokenizer) getTokenizer()).getEndPosition();
        
        if(end != token.length()){
        errorExist = true;
				VelnonexException iexFull =null;
				if (token.length() > end) {
				iexFull = new VelnonexException("FixedFormatWriterSegmentTooLong", String.valueOf(end), String.valueOf(token.length()),  getTokenizer().getDebug().getInfo());
				Element parsedElm = getWriter().createElement("UnexpectedElement");
				parsedElm.setText(token.substring(end));
				elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
        		proccesError(parsedElm, null, iexFull, null, null, ""+end);
				}
				else{errorExist = false;}
		}

        // Error context is appended only when the appendErrorInfo property is "true", in any case.
        if ( errorExist && getProperty("appendErrorInfo", "false").equalsIgnoreCase("true") ) {
			appendErrorInfo(elementFragment, null, token, null, ""+getTokenizer().getCurrentSegmentPosition(), null);
		}

    }

    /**
     * The empty override means any call through this hook has no effect for this format.
     */
    @Override
	protected void validateMinMaxLength(org.w3c.dom.Element element,
			String data) {
	}



    /**
     * Sets the tokenizer's element window from a rule node. posStart is 1-based and inclusive, and
     * posEnd serves as the exclusive end. For example, posStart 4 and posEnd 6 give start 3 and
     * end 6, so the element is characters 4 to 6.
     */
    protected void setElementPositions( Node ruleElement ) throws VelnonexException {

    	// For a Segment the window of its first child node is used. Element nodes are used as they
    	// are, and any other node type is rejected.
    	if (ruleElement.getNodeName().equals("Segment")) {
            ruleElement = IBISXMLBase.getNextElementNode(ruleElement);
        }
        else if ((ruleElement.getNodeName().equals("Element"))) {

        }
        else{
            throw new VelnonexException("ElementPositionsCanBeSetOnlyFromElementTypeRule", getTokenizer().getDebug().getInfo());
        }


        int start;
		int end;

        if (ruleElement != null) {

            try {
                // A missing or non-numeric attribute makes parseInt throw, and that is rethrown as
                // IError.
                start = Integer.parseInt(((org.w3c.dom.Element)ruleElement).getAttribute("posStart")) - 1;
                end = Integer.parseInt(((org.w3c.dom.Element)ruleElement).getAttribute("posEnd"));
            } catch (Exception e) {
                throw new VelnonexException("IError", e);

            }

             ( (FixedFormatTokenizer) getTokenizer() ).setPositions(start, end);
        } else {
            throw new VelnonexException("ElementPositionsCannotBeSetElementRuleNull", getTokenizer().getDebug().getInfo());
        }

    }

    /**
     * Sets the window from which getFirstElement() cuts the segment identifier, using the rule's
     * current node. It must run before every getFirstElement() call, because the tokenizer rejects
     * an unset end.
     */
    protected void setFirstElementPositions( Rule rule ) throws VelnonexException {

        if ( rule == null){
            throw new VelnonexException("CannotSetFirstElementPosition", getTokenizer().getDebug().getInfo());
        }

        Node ruleElement = rule.getCurrentNode();
TRACER.debug( "node: " + ruleElement.getNodeName());

        // For a Segment node, the first child node holds the identifier's columns.
        if (ruleElement.getNodeName().equals("Segment")) {
            ruleElement = IBISXMLBase.getNextElementNode(ruleElement);
        }
        else if ((ruleElement.getNodeName().equals("Element"))) {
            //TODO - seek Element in parent segment to match the initial value; if not exist search the next segment !
            while ( !ruleElement.getParentNode().getNodeName().equals("Segment") ) {
                // For an Element node, the code walks backwards until it reaches an element whose
                // parent is a Segment, and fails if the walk runs out of nodes.
                ruleElement = IBISXMLBase.getPreviousElementNode( ruleElement );
                if ( ruleElement == null) {
                    throw new VelnonexException("ErrorInTheRuleFilesCannotFindSegmentRule", getTokenizer().getDebug().getInfo());
                }
            }
        }
        else if (ruleElement.getNodeName().equals("SegmentGroup")) {
            //get first element in the group
            while ( !ruleElement.getNodeName().equals("Element") ) {
                // For a group, the code walks forward until it reaches the first Element, which
                // marks the identifier columns of the group's first segment.
                ruleElement = IBISXMLBase.getNextElementNode( ruleElement );
                if ( ruleElement == null) {
                    throw new VelnonexException("ErrorInTheRuleFilesCannotFindSegmentRule", getTokenizer().getDebug().getInfo());
                }
            }

        }
        else{
            throw new VelnonexException("ElementPositionsCanBeSetOnlyFromElementTypeRule", getTokenizer().getDebug().getInfo());
        }


        int start;
		int end;

        if (ruleElement != null) {

            try {
                start = Integer.parseInt(((org.w3c.dom.Element)ruleElement).getAttribute("posStart")) - 1;
                end = Integer.parseInt(((org.w3c.dom.Element)ruleElement).getAttribute("posEnd"));
            } catch (Exception e) {
                throw new VelnonexException("IError", e);

            }

             ( (FixedFormatTokenizer) getTokenizer() ).setFirstElementPosition(start, end);
        } else {
            throw new VelnonexException("ElementPositionsCannotBeSetElementRuleNull", getTokenizer().getDebug().getInfo());
        }

    }


    /**
     * Requires a Segment token to end exactly at its last child's posEnd. Nodes of any other type
     * pass unchecked.
     */
    protected void validateSegmentLength(Node sgNode, String token) throws VelnonexException {

    	int length = -1;

		if ((sgNode.getNodeName().equals("Segment"))){
			try{
				// If the last child is not an element, or its posEnd is not numeric, the failure
				// is logged and rethrown.
				Node node = sgNode.getLastChild();
				String posEnd =((org.w3c.dom.Element) node).getAttribute("posEnd");

				length = Integer.parseInt(posEnd);
			}
			catch(Exception e){
				TRACER.error("Can not validate segment length:" , e);
				throw new VelnonexException("Can not validate segment length", e);
			}
			// With posEnd 10, a token of 9 characters is too short, and one of 12 is too long by
			// its last 2 characters.
			if (token.length() < length) {
				throw new VelnonexException("Segment is too short; current length - " + token.length() + "; expected length - " + length + getTokenizer().getDebug().getInfo());
			}
			if (token.length() > length) {
				throw new VelnonexException("Segment is too long; max length - " + length + "; unexpected data (" + token.substring( length) + ")" + getTokenizer().getDebug().getInfo());
			}
		}

    }


}
