/*
 * Turns fixed-width GDV records into a dom4j tree, using a rule document that describes each
 * record type. parse() first indexes the rule segments. getRuleKeyMap builds lookup keys from
 * Satzart, part, version, Sparte and optional Wagnisart, and fills the Wagnisart, custom-version
 * and Satznummer-position tables. initNoBusnessClass collects the Satzarts that are defined only
 * without a Sparte. Each token is then read by GDVSegmentToken and matched in getSegmentRule.
 * processNextSegment writes the run of records that share the same ids. Versions come from the
 * elements of 0001 header records, so those headers must be parsed before the records they
 * describe.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GDVParser extends FixedFormatParser
{
	//Tracer
	static IBISTracer Tracer = IBISTracer.getTracer(GDVParser.class);

	/**
	 * Rule segments whose version attribute equals this value, ignoring case, are indexed under
	 * the lowercased value. Their tokens are looked up with this value whatever version the header
	 * gave.
	 */
	public static final String CUSTOM_SEGMENT_VERSION = "n.a.";
	
	//
	// version field
	//
	private HashMap usedSegmentVersion = null;
	
	//
	// RuleKeyMap
	//
	private Map<String,Element> ruleKeyMap = null;
	
	//
	// Set containing all Satzarts, which occure
	// only with businessclass=''
	//
	private Set noBusnessClassSegments = null;
	
	//
	// Satzarts with the custom segment version
	//
	private Set<String> customSegments = null;
	
	//
	// Satzart+Sparte combinations which carry a Wagnisart
	//
	private Set<String> riskTypeSegments = null;
	
	//
	// MAP
	// 	 KEY: SegmentID (Satzart)
	//	 VALUE: Position of SatzNr
	//
	protected Map<String,String> noSparteSatzNr = new HashMap<String, String>();
	
	//
	// MAP
	//	 KEY: SegmentID (Satzart)+sParte
	// 	 VALUE: Position of SatzNr
	//
	protected Map<String,String> sparteSatzNr = new HashMap<String, String>();
	
	protected GDVParser()
	{
		super();
	}

	/**
	 * @param delim
	 * @param tokenizer
	 */
	public GDVParser(Delimiters delim, Tokenizer tokenizer)
	{
		super(delim, tokenizer);
	}

	/**
	 * @param data
	 * @param rule
	 * @param delim
	 * @param tokenizer
	 */
	public GDVParser(String data, Rule rule, Delimiters delim, Tokenizer tokenizer)
	{
		super(data, rule, delim, tokenizer);
	}

	/**
	 * @param dataPath
	 * @param rulePath
	 * @param delim
	 * @param tokenizer
	 * @throws VelnonexException
	 */
	public GDVParser(String dataPath, String rulePath, Delimiters delim, Tokenizer tokenizer) throws VelnonexException
	{
		super(dataPath, rulePath, delim, tokenizer);
	}

	@Override
	public void parse() throws Exception
	{
		// Rebuilt on every parse; getRuleKeyMap adds to customSegments and riskTypeSegments, so
		// both must exist before it runs.
		usedSegmentVersion = new HashMap();
		customSegments = new HashSet<String>();
		riskTypeSegments = new HashSet<String>();

		// Must run before any token is read, because GDVSegmentToken takes part numbers from the
		// Satznummer positions filled here.
		ruleKeyMap = getRuleKeyMap();
		
		initNoBusnessClass();
				
		org.dom4j.Element fragment = getWriter().getRoot();
		String token = null;
		Node segment = null;
		//first check for any message at all
		if (getTokenizer().hasMoreSegments())
		{
			token = getTokenizer().getNextSegment();
		}		
		
		Tracer.debug("parse()  init token - "+token);
		
		//doing all segments including header ones
		while (token != null)
		{
		    if (Tracer.isDebugEnabled())
		    {
		    	Tracer.debug("parse() try to match token |"+token+"|");
		    }
	    		//get matching RULE-Segment
	    		try
	    		{
	    			segment = getSegmentRule(token);
	    		}
	    		catch (VelnonexException iex)
	    		{
	    			// A token holding only the EOF character ends parsing without an error.
	    			if (token.length() == 1 && token.charAt(0) == EOF)
	    			{
	    				if (Tracer.isDebugEnabled())
	    				{
	    					Tracer.debug("parse() last char in the file is EOF !");
	    				}
	    				// termination trigger -
	    				break;
	    			}
	    			// A token with no rule, including one shorter than 13 characters, is kept as
	    			// an UnexpectedSegment holding the raw text and reported. Parsing then goes on
	    			// with the next token, so one bad record does not stop the file.
	    			org.dom4j.Element parsedElm = getWriter().createElement("UnexpectedSegment");
					parsedElm.setText(token);
					getWriter().appendToFragment(fragment, parsedElm);
					proccesError(parsedElm, null, iex, token, ""+ getTokenizer().getCurrentSegmentPosition(), null);
	    			
					if (getTokenizer().hasMoreSegments())
					{
		    			token = getTokenizer().getNextSegment();
						continue;
					}
					token = null;
	    			break;
	    		}
	    		if (segment == null)
	    		{
		    		break;
	    		}	 
	    	    if (Tracer.isDebugEnabled())
	    	    {
	    	    	Tracer.debug("parse() rule segment for this token |"+((Element)segment).getAttribute("id")+"|");
	    	    }

	    		// getAttribute calls in processNextSegment and parseElements read the current
	    		// node, so it must be set first.
	    		getRule().setCurrentNode(segment);
	        	setFirstElementPositions(getRule());

	        	//process element
	        	token = processNextSegment(getRule(), token, fragment);	        	
		}
		// Requests memory cleanup unless the server configuration disables explicit GC.
		if (!ServerConfiguration.getDisableExplicitGC()){IBISUtilsHandler.freeMemory(0);}
	}
	
	/**
	 * fixes and iterates over a token for matching segment rules to create a DOM
	 * @param parent
	 * @return
	 * @throws VelnonexException
	 */
	public String processNextSegment(Rule rule, String token, org.dom4j.Element parent) throws VelnonexException
	{
		// -1 means no limit; it is used for "n" and for an unreadable loop value. counter counts
		// the records handled under this rule in this call.
		int loop = -1;
		int counter = 0;
		String name = createElementName(getRule().getCurrentNode(), getXMLTagAttribute(), "S_");

		//handle loop sequences
		try
		{
			String value = getRule().getAttribute("loop");
			if (!value.equals("n"))
			{
				loop = Integer.parseInt(value);
			}
		}
		catch (Exception ex)
		{
			Tracer.error(new VelnonexException("CannnotInitSegmentRepeatLoop", ex));
		}
		
		//while the segment ids stay the same
		//loop to create one element per segment
		GDVSegmentToken gst = new GDVSegmentToken(token);		
		GDVSegmentToken _old_gst = gst;
		
		while (_old_gst.hasTheSameIds(gst))
		{
			getTokenizer().resetElementPosition();
			//first call on -before- a new Next-Element Position is started
			getTokenizer().getNextElement();
			f_element_segment = getFragmentElement(f_element_segment, name, SegmentParser._SEGMENT);
	
			String sparte = rule.getAttribute("sparte");
			String version = rule.getAttribute("version");
			String segmentPart = rule.getAttribute("nummer");
			
			// Each written segment carries the rule's sparte, version and nummer attributes.
			f_element_segment.addAttribute("sparte", sparte);
			f_element_segment.addAttribute("version", version);	
			f_element_segment.addAttribute("nummer", segmentPart);	
			
			parseElements(token, f_element_segment);
			// A segment that produced no content is neither appended nor counted.
			if (!DOMWriter.isEmpty(f_element_segment)) 
			{
				parent = getWriter().appendToFragment(parent, f_element_segment);
				//increase segment count
				segmentCount++;
			}
			
			printProgressInfo();
			
			//save last processed RuleSegment
			setLastProcessedRuleSegment(getRule().getCurrentNode());
	
			// Example with loop=2. On the 2nd record the run still continues. From the 3rd record
			// on, the record is written and also reported as too many. That check applies only
			// outside a SegmentGroup or for a non-first group member; otherwise the next token is
			// read and the run ends once the count is reached.
			if (loop > -1 && ++counter >= loop)
			{
				Tracer.debug("processNextSegment() counter - " + counter +"; loop - "+loop);
				boolean _isFirst = IBISXMLBase.getPreviousSiblingElement(getRule().getCurrentNode()) == null;				
				boolean _isGSegnment = ((Element)getRule().getCurrentNode().getParentNode()).getNodeName().equals("SegmentGroup");
				
				if (token != null && token.startsWith(getRule().getAttribute("id")) && (!_isGSegnment || _isGSegnment && !_isFirst))
				{
					if (counter > loop)
					{
						VelnonexException iex;
						iex = new VelnonexException("TooManySegmentsInMessage", getRule().getAttribute("id"), getRule().getAttribute("loop"), getTokenizer().getDebug().getInfo());
						if (_isGSegnment && !_isFirst)
						{
							String[] par = {getRule().getAttribute("id"), ((Element)getRule().getCurrentNode().getParentNode()).getAttribute("id"), getRule().getAttribute("loop"), getTokenizer().getDebug().getInfo()};
							iex = new VelnonexException("TooManySegmentsInGroup", par);
						}
						proccesError(f_element_segment, getRule().getCurrentNode(), iex, token, ""+getTokenizer().getCurrentSegmentPosition(), null);
					}			
				}
				else
				{
					token = getTokenizer().getNextSegment();
					break;
				}
			}
	
			token = getTokenizer().getNextSegment();
	
			//skip segments with only delimiters (no elements)
			while (token != null && (token.equals(getDelimeters().getDelimeter(0)) || token.equals("")))
			{
				token = getTokenizer().getNextSegment();
			}
	
			if (token == null)
			{
				break;
			}
			//only tokens long enough to carry the segment ids replace the compared token, a shorter one ends the run
			if (token != null && token.length() > 14)
			{
				gst = new GDVSegmentToken(token);
			}
			else
			{
				// A null gst makes hasTheSameIds false. The short token goes back to parse(),
				// where it becomes an UnexpectedSegment unless it is the EOF character.
				gst = null;
			}
		}
		return token;
	}
	
	/**
	 * Builds "i_<Satzart>_p_<part>_v_<version>_s_<Sparte>" and adds "_w_<Wagnisart>" where needed.
	 * Example: token Satzart 0200, Sparte 010, part 1, header version 2.1 gives
	 * "i_0200_p_1_v_2.1_s_010". Throws if no version is known or no rule matches; parse() turns
	 * both into an UnexpectedSegment.
	 */
	protected Node getSegmentRule(String token) throws VelnonexException
	{
		Node ret = null;
		GDVSegmentToken gst = new GDVSegmentToken(token);
		String _id = gst.getId();
		String part = gst.getPart();
		String bClass = gst.getBusinessClass();
		
		String _risk = gst.getRiskType();
		
		//handle segment with no businessClass, but not 0001, e.g. 9001, 9005
		if (noBusnessClassSegments.contains(_id))
		{
			// Clearing the Sparte here makes both the version lookup and the key use the
			// blank-Sparte form.
			bClass = "";
		}
		
		String r_version = (String)usedSegmentVersion.get(_id+bClass);
		if (bClass == null)
			bClass = "";

		//read the version from the 0001 header segment itself
		if (_id.startsWith("0001") && (r_version == null))
		{
			r_version = gst.get0001Version();
		}
		
		if (customSegments.contains(_id))
		{
			r_version = CUSTOM_SEGMENT_VERSION;
		}
		
		// Version entries come only from earlier 0001 records, so any other record before its
		// header lands here.
		if (!_id.startsWith("0001") && r_version == null)
		{
			throw new VelnonexException("Can not find segment version from header definition    getSegmentRule() satzart: |"+_id+"| sparte: |"+bClass+"| version: |"+r_version+"|");
		}
		
		String key = "i_"+_id+"_p_"+part+"_v_"+r_version+"_s_"+bClass;
		
		if (riskTypeSegments.contains(_id+bClass))
		{
			key = key+"_w_"+_risk;
		}
		Tracer.debug("getSegmentRule search key: "+key);
		
		ret = (Node)ruleKeyMap.get(key);
		
		if (ret == null)
		{
			String info = "\n\n GDV segment ID - "+_id+" ;\n businessClass - "+bClass+" ; segment part - "+part+";\n segment version - "+r_version+";\n"+getTokenizer().getDebug().getInfo();
			throw new VelnonexException("NoRulesForSegment", gst.getToken(), info);
		}
		
		return ret;
	}
	
	
	
	/**
	 * Walks every top-level segment of the rule root and indexes it under one key per Sparte and
	 * Wagnisart. While scanning each segment's elements, it also records Wagnisart-bearing
	 * Satzarts and Satznummer positions as side effects.
	 */
	protected Map<String,Element> getRuleKeyMap()
	{
		Map<String,Element> ret = new HashMap<String,Element>();
		Node node = getRule().getRootElement();
		node = IBISXMLBase.getNextElementNode(node);
		
		while (node != null)
		{
			String _id = ((Element)node).getAttribute("id");
			String c_version = ((Element)node).getAttribute("version");
			String c_segmentPart = ((Element)node).getAttribute("nummer");
			String c_segmentSparte = ((Element)node).getAttribute("sparte");
			
			Node childElement = IBISXMLBase.getNextElementNode(node);
			
			//handle all Satzarts with wagnisart
			while (childElement != null)
			{
				String _tag = ((Element)childElement).getAttribute("xmlTag").toLowerCase();
				String startPos = ((Element)childElement).getAttribute("posStart");
				String endPos = ((Element)childElement).getAttribute("posEnd");
				
				// Only a Wagnisart element at exactly position 60 marks the segment. Example:
				// sparte "010.12,020" on 0200 adds "0200010" and "0200020".
				if (_tag.equals("wagnisart") && startPos.equals("60") && endPos.equals("60"))
				{
					for (String sparte : c_segmentSparte.split(","))
					{
						riskTypeSegments.add(_id+sparte.split("\\.")[0]);
					}
				}
				
				if (( _tag.equals("satznummer") || _tag.startsWith("satznr")))
				{
					// Only single-character Satznummer fields give a part position.
					if (startPos.equals(endPos))
					{
						//need to evaluate how to save all positions for all sparte
						String spt = c_segmentSparte.trim();
						if (spt.equals(""))
						{
							if (!noSparteSatzNr.containsKey(_id))
							{
								noSparteSatzNr.put(_id,startPos);
							}
						}
						else
						{
							List<String> spartes = getSparteList(spt);
							String key = null;
							for (String sparte : spartes)
							{
								key = _id+sparte;
								if (!sparteSatzNr.containsKey(key))
								{
									sparteSatzNr.put(key, startPos);
								}
							}
						}
					}
				}
				
				childElement = IBISXMLBase.getNextSiblingElement(childElement);
			}

			// Custom-version segments are recorded so that getSegmentRule can force
			// CUSTOM_SEGMENT_VERSION for them.
			if (c_version.equalsIgnoreCase(CUSTOM_SEGMENT_VERSION))
			{
				customSegments.add(_id);
				c_version = c_version.toLowerCase();
			}
			
			// business kind (Sparte)
			String[] spArray = c_segmentSparte.split(",");
			// Example: Satzart 0200, part 1, version v, sparte "010.12,020" gives "…_s_010_w_1",
			// "…_s_010_w_2" and "…_s_020". A blank sparte gives a key ending in "_s_". On
			// duplicate keys the earlier segment stays and later ones are only logged.
			String key = "i_"+_id+"_p_"+c_segmentPart+"_v_"+c_version+"_s_";
			
			if (spArray.length > 0)
			{
				for (int i =0; i < spArray.length; i++)
				{
					for (String risk : getRiskTypeList(spArray[i]))
					{
						String _key = key+spArray[i].split("\\.")[0];
						if (!risk.equals(""))
						{
							_key += "_w_"+risk;
						}
						
						if (!ret.containsKey(_key))
						{	
							ret.put(_key, (Element)node);	
						}
						else
						{
			        		Tracer.debug("getRuleKeyMap() dublicate key: "+_key);
						}
			    	}
				}
			}
			else
			{
				if (!ret.containsKey(key))
				{
					ret.put(key, (Element)node);	
				}
				else
				{
	        		Tracer.debug("getRuleKeyMap() dublicate key: "+key);
				}
			}
			
			node = IBISXMLBase.getNextSiblingElement(node);
		}
		
		return ret;
	}
	
	/**
	 * processes all elements of a given segment token
	 * @param token
	 * @param elementFragment
	 * @throws VelnonexException
	 */
	@Override
	protected void parseElements(String token, org.dom4j.Element elementFragment) throws VelnonexException
	{
		Node element = null;
		Node temp = null;
        boolean errorExist = false;
        String segmentId = getRule().getAttribute("id");

        element = getRule().getNextElementNode(getRule().getCurrentNode());
        boolean isFromCe = false;
        
		//loop through all elements of this token (segment)
        do
        {
			if (element.getNodeName().equals("CompositeElement"))
			{
				// A composite is written as a container, and the walk then descends into its
				// children. Those children are added to f_element_c_element rather than to the
				// segment.
				f_element_c_element = getFragmentElement(f_element_c_element, element, 1);

				//append CompositeElement through generic function to root
				elementFragment = getWriter().appendToFragment(elementFragment, f_element_c_element);
				element = getRule().getNextElementNode(element);
			}
			else
			{
				//setElements, so the Tokenizer is able to do a next element
				setElementPositions(element);

				String dataElement = getTokenizer().getNextElement();

				//check mandatory elements
				if (getRule().isMandatory(element) && dataElement.equals(""))
				{
					errorExist = true;
					VelnonexException iex;
					iex = new VelnonexException("MissingMandatoryElementInSegment", getRule().getAttribute((Element)element, "id"), getRule().getAttribute((Element)getRule().getCurrentNode(), "id"), getTokenizer().getDebug().getInfo());
					proccesErrorCreateElement(element, iex, null, null, ""+getTokenizer().getCurrentElementPosition());
					element = getRule().getNextSiblingElement(element);
				}
				else
				{

					if (!dataElement.equals(""))
					{
						_segmentName = createElementName(element, getXMLTagAttribute(), "D_");
						//write data if element not empty
						org.dom4j.Element parsedElm = getWriter().createElement(_segmentName);

						try
						{
							// If validation fails, the raw value is still written and the error is
							// attached to the element.
							dataElement = validateElement((Element)element, dataElement);
						}
						catch(VelnonexException iex)
						{
							errorExist = true;
							proccesError(parsedElm, element, iex, null, null, ""+getTokenizer().getCurrentElementPosition());
						}

						// Example: an element of a 0001 record with xmlTag ending "Satzart0210050"
						// and text "2.1" stores "0210050" → "2.1". getSegmentRule later finds that
						// entry with Satzart plus Sparte.
						String key = getGDVSegmentVersion(element);

						if (key != null && !"".equals(dataElement.trim()))
						{
							if ("0001".equals(segmentId))
							{
								usedSegmentVersion.put(key, dataElement.trim());
								if (Tracer.isDebugEnabled())
								{
									Tracer.debug("Add version: key: " + key + "  "+ dataElement.trim());
								}
							}
						}

						parsedElm.setText(dataElement);
						
						isFromCe =  isFromCompositeElement(element);
						
						if (isFromCe)
						{
							//the CE-Fragment is created by the former cE-Parsing
							f_element_c_element = getWriter().appendToFragment(f_element_c_element, parsedElm);
						}
						else
						{
							//append it to the segment-fragment
							elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
						}
					}
					temp = element;
					element = getRule().getNextSiblingElement(element);
					//end of one composite (not in one)
					if (isFromCe && element == null)
						element = getRule().getNextElementNode(temp);
				}
			}
		} while (element != null);


        // Characters past the last rule element are written as an UnexpectedElement and reported.
        // A token shorter than the rule's end position is not reported here.
        int end = ((FixedFormatTokenizer)getTokenizer()).getEndPosition();
		if (end != token.length())
		{
			errorExist = true;
			if (token.length() > end)
			{
				VelnonexException iex;
				iex = new VelnonexException("FixedFormatWriterSegmentToLong", String.valueOf(end), String.valueOf(token.length()), getTokenizer().getDebug().getInfo());
				org.dom4j.Element parsedElm = getWriter().createElement("UnexpectedElement");
				parsedElm.setText(token.substring(end));
				elementFragment = getWriter().appendToFragment(elementFragment, parsedElm);
				proccesError(parsedElm, null, iex, null, null, ""+end);
			}
			else
				errorExist = false;
		}

		if (errorExist)
		{
			// Appends the error details to the segment only when the property appendErrorInfo is
			// "true".
			if (getProperty("appendErrorInfo", "false" ).toLowerCase().equals("true"))
			{
				appendErrorInfo(elementFragment, null, token, null, ""+getTokenizer().getCurrentSegmentPosition(), null);
			}
		}
	}

	/**
     * decides if the actual node belongs to a CompositeElement
     * @param node
     * @return true, if the actual node belongs to a cE
     */
	public boolean isFromCompositeElement(Node node)
	{
		boolean isCE = false;
		//check first - its an element
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("Element"))
		{
			Node parent = node.getParentNode();
			if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE && parent.getNodeName().equals("CompositeElement"))
			{
				isCE = true;
			}
		}
		return isCE;
	}

	/**
	 * Takes two passes over the rule segments. The first collects Satzarts with a blank sparte;
	 * the second removes any Satzart that also has a segment with a Sparte. Example: 9999 defined
	 * with "" and with "010" ends up excluded.
	 */
	private void initNoBusnessClass()
	{
		noBusnessClassSegments = new HashSet<String>();
		Node node = getRule().getRootElement();
		node = IBISXMLBase.getNextElementNode(node);
		
		
		while (node != null)
		{
			String c_segmentSparte = ((Element)node).getAttribute("sparte");
			String id = ((Element)node).getAttribute("id");
			
			// business kind (Sparte)
			if (c_segmentSparte != null && c_segmentSparte.trim().equals(""))
			{
				noBusnessClassSegments.add(id);
			}
			
			node = IBISXMLBase.getNextSiblingElement(node);
		}

		node = getRule().getRootElement();
		node = IBISXMLBase.getNextElementNode(node);
		
		while (node != null)
		{
			String c_segmentSparte = ((Element)node).getAttribute("sparte");
			String id = ((Element)node).getAttribute("id");
			
			// business kind (Sparte)
			if (c_segmentSparte != null && !c_segmentSparte.trim().equals(""))
			{
				if (noBusnessClassSegments.contains(id))
				{
					noBusnessClassSegments.remove(id);
				}
			}
			
			node = IBISXMLBase.getNextSiblingElement(node);
		}
	}
	
	/**
	 * @param element
	 * @return the Satzart (and Sparte) named in the element's xmlTag, or null
	 */
	private String getGDVSegmentVersion(Node element)
	{
		String key = null;
		if (element != null)
		{
			String xmlTag = ((Element)element).getAttribute("xmlTag");
			int pos = xmlTag.lastIndexOf("Satzart");
			if (pos == -1)
			{
				pos = xmlTag.lastIndexOf("satzart");
			}
			if (pos != -1)
			{
				pos +=7;
				String str = xmlTag.substring(pos);
				if (str.length() >= 4)
				{
					String satzart = str.substring(0,4);
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug("getGDVSegmentVersion() satzart: " + satzart);
					}
					try
					{
						int i = Integer.parseInt(satzart);
					}
					catch (Exception e)
					{
						satzart = null;
						return key;
					}
					
					String sparte = "";
					if (str.length() >= 7)
					{
						sparte = str.substring(4,7);
						if (Tracer.isDebugEnabled())
						{
							Tracer.debug("getGDVSegmentVersion() sparte: " + sparte);
						}
						try
						{
							int i = Integer.parseInt(sparte);
						}
						catch (Exception e)
						{
							sparte = "";
						}
					}	
					key = satzart+sparte;
				}
			}
		}
		return key;
	}

	/**
	 * Each character after the first "." is one Wagnisart. Example: "010.12" gives ["1","2"], and
	 * "010" gives [""] so that a key without a suffix is still made.
	 */
	private List<String> getRiskTypeList(String sparte)
	{
		List<String> riskList = new ArrayList<String>();
		String []parts = sparte.split("\\.");
		
		if (parts.length > 1)
		{
			String risks  = parts[1];
			for (int i = 0; i < risks.length(); i++)
			{
				String risk = risks.substring(i,i+1);
				riskList.add(risk);
			}
		}
		
		if (riskList.isEmpty())
			riskList.add("");
		
		return riskList;
	}
	
	/**
	 * Entries of a comma list are kept whole, so "010.1,020" gives ["010.1","020"]. A single value
	 * is cut at its first ".", so "010.12" gives ["010"]. Separators at index 0 or 1 are not
	 * treated as separators.
	 */
	private List<String> getSparteList(String sparte)
	{
		List<String> riskList = new ArrayList<String>();
		
		if (sparte.indexOf(",") > 1)
		{
			String[] spartes = sparte.split(",");
			for (String _sparte : spartes)
			{
				riskList.add(_sparte);
			}
		}
		else if (sparte.indexOf(".") > 1)
		{
			String[] spartes = sparte.split("\\.");
			riskList.add(spartes[0]);
		}
		else
		{
			riskList.add(sparte);
		}
		
		return riskList;
	}

	/**
	 * Writes each stored Satzart/Sparte key and its version to the debug log.
	 */
	private void printVersionMap()
	{

        Tracer.debug("version Map:");
        Iterator it =  usedSegmentVersion.keySet().iterator();
        while (it.hasNext())
        {
        	String key = (String)it.next();
        	String version = (String)usedSegmentVersion.get(key);
        	Tracer.debug("id: "+ key + " version: "+version);
        }		
	}
	
	//
	// Utility Classes
	//
	protected static class VersionKey
	{
		private String satzart = null;
		private String sparte = null;
		protected VersionKey()
		{
		}
		
		public VersionKey(String satzart, String sparte)
		{
			this.satzart = satzart;
			this.sparte = sparte;
		}
		
		public String getSatzart()
		{
			return satzart;
		}
		public String getSparte()
		{
			return sparte;
		}
	}
	
	/**
	 * An inner class, because part detection reads the enclosing parser's Satznummer position
	 * maps.
	 */
	protected class GDVSegmentToken
	{
		private String id = null;
		private String part = null;
		private String _class = null;
		private String token = null;
		
		private String risk = null;
		
		public GDVSegmentToken(String segmentToken) throws VelnonexException
		{
			parse(segmentToken);
		}

		/**
		 * reads Satzart, Sparte, segment part and Wagnisart from a segment token
		 * @param segmentToken
		 * @throws VelnonexException
		 */
		private void parse(String segmentToken) throws VelnonexException
		{
			token = segmentToken;
			if (segmentToken.length() < 13)
			{
				throw new VelnonexException("Segment token too short    parse() token: |"+segmentToken+"|");
			}
			// Fixed positions, 0-based: Satzart is characters 0-3, Sparte is 10-12 (blank for
			// 0001), Wagnisart is 59.
			id = segmentToken.substring(0,4);
			
			String sparte = segmentToken.substring(10,13).trim();
			if (segmentToken.startsWith("0001"))
			{
				sparte = "";
			}
			_class = sparte;
			
			int segmentPart = 0;
			try
			{
				//need to evaluate how to save all positions for all sparte
				String posStr = null;
				String key = id+_class;
				// A Satznummer position known for the Satzart alone takes precedence over one for
				// Satzart plus Sparte. Without either, character 256 is used.
				if (noSparteSatzNr.containsKey(id))
				{
					posStr = noSparteSatzNr.get(id);
				}
				else if (sparteSatzNr.containsKey(key))
				{
					posStr = sparteSatzNr.get(key);
				}
				
				int pos = -1;
				try
				{
					pos = Integer.parseInt(posStr);
				}
				catch (Exception e)
				{
				}
				
				String sp = "1";
				if (pos > -1 && pos <= 256)
				{
					sp = segmentToken.substring(pos-1, pos);
				}
				else
				{
					sp = segmentToken.substring(255, 256);
				}
				
				String tmpX = segmentToken.substring(255, 256).toLowerCase();
				// Satzart 0220 or 0221 with Sparte 030 takes its part number from character 250
				// unless character 256 is "x".
				if ((id.equals("0220") || id.equals("0221")) && _class.equals("030") && !tmpX.equals("x"))
				{
					sp = segmentToken.substring(249, 250);
				}
		        segmentPart = Integer.parseInt(sp);
			}
			catch (Exception e)
			{
				// A token too short for these positions, or a non-digit, gives part 1; zero is
				// also mapped to 1.
				segmentPart = 1;
			}
			
			if (segmentPart == 0)
				segmentPart = 1;
			
			part =""+ segmentPart;
			
			try
			{
				risk = segmentToken.substring(59, 60);
			}
			catch (Exception e)
			{
			}
		}
		
		//getter
		public String getId()
		{
			return id;
		}
		public String getPart()
		{
			return part;
		}
		public String getRiskType()
		{
			return risk;
		}		
		public String getBusinessClass()
		{
			return _class;
		}
		
		public String get0001Version()
		{
			String ver = null;
			// Only part 1 of a 0001 record carries a version, at positions 96-98.
			if (token.startsWith("0001") && getPart().equals("1"))
			{
				ver = token.substring(95,98);
			}
			return ver;
		}
		
		
		public String getToken()
		{
			return token;
		}
		
		/**
		 * Compares Satzart, part and Sparte. A null argument is never equal, which ends
		 * processNextSegment's run.
		 */
		boolean hasTheSameIds(GDVSegmentToken st)
		{
			boolean same = false;
			
			if (st == null)
				return same;
			
			if (this.getId().equals(st.getId()) && this.getPart().equals(st.getPart()) && this.getBusinessClass().equals(st.getBusinessClass()))
				same = true;
			
			return same;
		}
	}
	
}
