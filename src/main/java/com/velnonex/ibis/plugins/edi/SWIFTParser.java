package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;
import org.w3c.dom.Node;

/**
 * 
 * <b>SWIFTParser</b> is used for data parsing in SWIFT data standard.
 * 
 * SWIFTParser extends {@link EDIParser EDIParser} class and overrides methods 
 * with appropriate functionality needed for SWIFT data parse process.
 */
public class SWIFTParser extends EDIParser
{
    // tracer for debug and error output
    private static final IBISTracer Tracer = IBISTracer.getTracer(SWIFTParser.class);

    // SWIFT End-Of-Line delimeter between segment tokens.        
    public static final String SWIFT_EOL = "\r\n";  
    // SWIFT delimeter between Mest-Type definitions
    public static final String SWIFT_MESSAGE_DELIMETER = "\r\n-\r\n";
    // SWIFT delimeter between tag from data in segment token
    public static final String SWIFT_SIMPLE_ELEMENT_DELIMETER = "/";   
    // SWIFT delimeter between data compose of two parts
    public static final String SWIFT_DOUBLE_ELEMENT_DELIMETER = "//";

    /**
     * Creates a parser for the given EDI context.
     */   
    public SWIFTParser(EDIContext ctx)
    {
        super(ctx);
    }

    /**
     * Overrides the <code>parse()</code> method from {@link EDIParser EDIParser}
     * to create a parser for processing EDI messages in SWIFT data standard.
     * 
     * The method walks through the rule document starting from its root node and
     * matches the segments delivered one at a time by the tokenizer against the
     * top level rule nodes (segments and segment groups).
     * 
     * Segments that are not known are written as <code>UnexpectedSegment</code>
     * elements and reported as errors.
     */     
    @Override
    public  void parse() throws Exception
    {
        //reset segment count
        resetSegmentCount();

        // All top level segments, groups and unexpected segments are appended under the writer's
        // root.
        Element parentElement = getWriter().getRoot();

        Node segment = null;

        String token = null;

        String tempStr = null;

        // we need rules here
        if(getRule() == null) // if rules are not set
        {
            // Checked before any token is read.
            throw new VelnonexException("NoRulesToParseMessage", getTokenizer().getDebug().getInfo());
        }

        // check for more segments in tokenizer
        if(getTokenizer().hasMoreSegments())
            token = getTokenizer().getNextSegment();

        // get the segment from the rule
        segment = getRule().getRootElement();

        // The root is made current so that getNextElementNode starts the walk from it. The result
        // is made current again so that later calls on the rule refer to the first top level node.
        getRule().setCurrentNode(segment);
        // get segment from the rule   
        segment = getRule().getNextElementNode();

        getRule().setCurrentNode(segment);

        // Ends when either the tokens or the top level rule nodes run out. Tokens left after the
        // last rule node are neither written nor reported by this loop.
        while(token != null  && segment != null)
        {	
            // The token is kept as it was before matching. If parseGroup or processNextSegment
            // hand back an equal string, no rule consumed it, and the mandatory check below relies
            // on that.
            tempStr = token;

            // Only tokens whose first element is a known segment ID are matched against the rule.
            // Anything else goes to the UnexpectedSegment branch below.
            if(getSegmentIDSSet().contains(getTokenizer().getFirstElement(token)))
            {
                if(segment.getNodeName().equals("SegmentGroup")) 
                {
                    if (Tracer.isDebugEnabled()) Tracer.debug("parse() try to match token |" + token + "| in group: " + getRule().getAttribute("id"));
                    token = parseGroup(getRule(), token, segment, parentElement);
                }
                else if(segment.getNodeName().equals("Segment")) 
                {
                    if (Tracer.isDebugEnabled()) Tracer.debug("parse() try to match token |" + token + "| in segment: " + getRule().getAttribute("id"));						
                    token = processNextSegment(getRule(), token, parentElement, true);						
                }
                else  // some suspicious node in the rule tree
                {
                    if(getParserContext() != null && getParserContext().isSetCONTRLHandler())
                    {
                        getParserContext().getCONTRLHandler().reportSegmentError("15");
                    }
                    // A top level node other than Segment or SegmentGroup stops the whole parse
                    // after code 15 is reported.
                    throw new VelnonexException("UnsupportedDataElementInTopLevelOfDocument", segment.getNodeName(), getTokenizer().getDebug().getInfo());					
                }

                // check if the token is not matched but the segment is mandatory
                if(token != null && getRule().isMandatory(segment) && token.equals(tempStr))
                {
                    // Reached only while tokens remain, for a mandatory rule node whose token came
                    // back unchanged. The error is recorded but not thrown, so parsing goes on
                    // with the next sibling rule node.
                    if(getParserContext() != null && getParserContext().isSetCONTRLHandler())
                    {
                        getParserContext().getCONTRLHandler().reportSegmentError("13");
                    }

                    VelnonexException iex = new VelnonexException("MissingMandatorySegmentInRootDataTree", 
                            getRule().getAttribute((org.w3c.dom.Element)segment, "id"), getTokenizer().getDebug().getInfo());

                    proccesErrorCreateElement(segment, iex, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
                }

                // try to proccess next rule
                segment = getRule().getNextSiblingElement(segment);
                // A null sibling means the rule is exhausted and ends the loop.
                getRule().setCurrentNode(segment);

            }
            else
            {
                // report the unknown segment
                if(getParserContext() != null && getParserContext().isSetCONTRLHandler())
                {
                    getParserContext().getCONTRLHandler().reportSegmentError("15");
                }

                VelnonexException iex = 
                    new VelnonexException("Unexpected data segment - " + token + getTokenizer().getDebug().getInfo());

                // The raw token text is kept in the output, so the unknown segment is not lost.
                Element parsedElm = getWriter().createElement("UnexpectedSegment");
                parsedElm.setText(token);
                getWriter().appendToFragment(parentElement, parsedElm);

                proccesError(parsedElm, null, iex, token, "" + getTokenizer().getCurrentSegmentPosition(), null);

                // When the unknown token was the last one, parse returns here, after that token
                // has been written and reported.
                if(getTokenizer().hasMoreSegments())
                {	
                    // try next token
                    token = getTokenizer().getNextSegment();
                    // note that the segment wasn't found so we are using the current one - previous sibling!
                    if(getRule().getPreviousSiblingElement(segment) != null)
                        segment = getRule().getPreviousSiblingElement(segment);
                    // This branch never advances the rule node, so stepping back to the previous
                    // sibling makes the next token start matching there. The first rule node has
                    // no previous sibling and stays, so the next token starts matching at it.
                    getRule().setCurrentNode(segment);
                }
                else
                    // return directly if there are no more segments
                    return;
            }				
        }

        // unused objects need to be cleared
        segment = null;
        token = null;
        tempStr = null;
    }


    /**
     * Overrides the <code>parseElements</code> method from {@link EDIParser EDIParser}
     * to create elements for SWIFT data standard.
     *
     * Supplies parse algorithms that are modified of the original methods by supporting 
     * composite data element structure. The overriden <code>parseElements</code> method changes
     * only what constructs the composite elements for use in SWIFT data standard.
     * 
     * Appends composite elements to the parrent data element if available. The parsed
     * elements are appeneded to the token fragment.
     * 
     * @param token - The token that is used for constructing its fragment and also is used 
     *                in case of errors for passing its information about the error.
     */
    @Override
    protected void parseElements(String token, Element elementFragment) throws VelnonexException
    {
        // element rule node
        Node element = null;

        // flag 
        boolean errorExist = false;

        // set the segment for the tokenizer
        ((SWIFTTokenizer)getTokenizer()).setCurrentSegmentRuleElement((org.w3c.dom.Element)getRule().getCurrentNode());

        // get first element from the segment
        String dataElement = getTokenizer().getNextElement();
        // The tokenizer needs the segment rule before the first getNextElement call. The element
        // rule is read after the data so that it belongs to the element just taken.
        element  = ((SWIFTTokenizer)getTokenizer()).getCurrentElementRule();

        // check the element if empty that means that the segment is empty - normal if element is not mandatory
        do
        {
            // composite element
            if(element.getNodeName().equals("CompositeElement"))
            {
                // A composite builds its own container in the inherited field. Its parts are read
                // through getNextElementFromComposite, not from dataElement.
                f_element_c_element = getFragmentElement(f_element_c_element, element, 1);

                // get next data composite data element
                String cElementData = getTokenizer().getNextElementFromComposite();

                element  = ((SWIFTTokenizer)getTokenizer()).getCurrentElementRule();

                // Runs until getNextElementFromComposite returns null. Empty parts create no
                // element but still advance the tokenizer and the element rule.
                do
                {
                    // check if the element is empty
                    if(!cElementData.equals(""))
                    {
                        // create segment name
                      _segmentName = createElementName(element, getXMLTagAttribute(), "D_"); 
                      Element parsedElm = getWriter().createElement(_segmentName);

                      try
                      {	// validate the element
                          // If validation fails, the assignment is skipped. The unvalidated text
                          // is still written and the element is still appended, marked by
                          // proccesError.
                          cElementData = validateElement((org.w3c.dom.Element)element, cElementData);
                      }	
                      catch(VelnonexException e)
                      {
                          errorExist = true;
                          proccesError(parsedElm, element, e, null, null, "" + getTokenizer().getCurrentElementPosition()); 
                      }

                      parsedElm.setText(cElementData);   

                      f_element_c_element = getWriter().appendToFragment(f_element_c_element, parsedElm);
                        
                    }

                    // get next composite data element
                    cElementData = getTokenizer().getNextElementFromComposite(); 

                    element  = ((SWIFTTokenizer)getTokenizer()).getCurrentElementRule(); 

                }while(cElementData != null);
                    
                // The container is appended once, after all its parts, even when every part was
                // empty.
                elementFragment = getWriter().appendToFragment(elementFragment, f_element_c_element);
            }
            // simple or not mandatory data element
            else
            {
                // check if the element is not empty
                if(!dataElement.equals(""))
                {
                    // create segment name
                    _segmentName = createElementName(element, getXMLTagAttribute(), "D_");

                    Element parsedElm = getWriter().createElement(_segmentName);
                    try
                    {	// validate the element
                        // As in the composite case, a failed validation keeps the raw text and the
                        // element is still appended.
                        dataElement = validateElement((org.w3c.dom.Element)element, dataElement);
                    }	
                    catch(VelnonexException e)
                    {
                        errorExist = true;
                        proccesError(parsedElm, element, e, null, null, "" + getTokenizer().getCurrentElementPosition());
                    }

                    parsedElm.setText(dataElement);    

                    elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);

                }
            }

            // Data is read before its rule, the same order as at the start. The loop ends when
            // getNextElement returns null.
            dataElement = getTokenizer().getNextElement();

            element  = ((SWIFTTokenizer)getTokenizer()).getCurrentElementRule();

        }while(dataElement != null);

        // check if some error occure and depending on the configuration - approciate errors should be inserted
        if(errorExist && getProperty("appendErrorInfo" , "false").toLowerCase().equals("true"))
        {
            // Error details are added once per segment, only when appendErrorInfo is "true" in any
            // letter case. The default is "false".
            appendErrorInfo(elementFragment, null, token, null, "" + getTokenizer().getCurrentSegmentPosition(), null);
        }
    }

}
