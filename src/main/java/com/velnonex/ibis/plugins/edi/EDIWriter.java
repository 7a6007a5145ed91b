package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.rule.RuleComponent;
import com.velnonex.ibis.plugins.edi.rule.RuleHandler;
import com.velnonex.ibis.plugins.edi.rule.Segment;
import com.velnonex.ibis.plugins.edi.rule.Subelement;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.Element;

public class EDIWriter {

  private static final IBISTracer TRACER = IBISTracer.getTracer(EDIWriter.class);

  /** get delimeters for current data segment */
  public static final int WALK_DOWN = 0;
  /** get delimeters for following sibling */
  public static final int WALK_SIBLING = 1;
  /** get delimeters for first existing descendant */
  public static final int WALK_DESCENDANT = 2;

  /**
   * Boolean property to continue parsing on error
   * default value false => cancels parsing of message
   * true if a rule node (e.g. segment) does not exist
   *
   * <code>continueParsingOnError</code>
   */
  public static final String FALSE = "false";
  public static final String CONTINUE_PARSING_ON_ERROR = "continueParsingOnError";
  private static final String DATA_STANDARD = "data.standard";
  private static final String UNKNOWN = "unknown";

  /**
   * XML document tree root element
   */
  private Element data = null;

  /**
   * EDI rule XML document tree root element
   */
  private RuleHandler ruleHandler = null;

  /**
   * EDI message data output
   */
  private StringBuffer EDIData = new StringBuffer();

  /**
   * EDI message delimeters
   * De,	CDe, Segment end, escape, decimal delimeter (optional) from rule def.
   */
  private Delimiters delim = null;

  /**
   * omitte empty elements until segment end flag
   * e.g. for X12 necessary
   */
  private boolean omitteToEnd = false;

  /**
   * Property handler
   */
  private IBISPropertyHandler propHandler = null;

  /** number of data segments in message for X12 and EDIFACT */
  private int segmentCounter = 0;

  public boolean isStandardBEMIS = false;
  public boolean isStandardDATANORM = false;
  public boolean isStandardHL7 = false;

  /** GAEB: append a generated segment number to each segment */
  public boolean isStandardGAEB = false;
  public boolean isStandardVATM = false;

  /**
   * convert to flat layout (property convert.to.flat)
   * descr.: delete fix length empty elements from composite end
   */
  public boolean convert2HWFPE_LAYOUT = false;

  /** GAEB segment number */
  private int GAEBSegmentCounter = 0;


	/**
	 * Empty Construcotr
	 */
	public EDIWriter(){}

	/**
	 * Constructor
	 *
	 * @param dataPath - Sourcecode XML data source
	 * @param rulePath - EDI rule definition
	 * @param delim - Delimeters for EDI message
	 * @param tag - rule tag
   * @throws VelnonexException
	 */
	public EDIWriter(String dataPath, String rulePath, Delimiters delim, String tag) throws VelnonexException {

		// Delimiters are set before the data is parsed. Any parse or rule failure comes back as
		// VelnonexException.
		setDelimeters(delim);
    try
		{
      Document data = XmlUtil.getDocumentThrowing(new File(dataPath).getAbsolutePath());
      setData(data.getRootElement());
      setRule(new RuleHandler(new File(rulePath), tag));
		}
    catch (Exception ex) {
      throw new VelnonexException("CannotConstructNeededComponent", ex);
    }
	}

  /**
   * Constructor with required components
   *
   * @param dataIS - Sourcecode XML data stream
   * @param rule - EDI rule main node
   * @param delim - Delimeters for EDI message
   * @throws VelnonexException
   */
  public EDIWriter(InputStream dataIS, RuleHandler rule, Delimiters delim) throws VelnonexException {
    if (TRACER.isDebugEnabled()) TRACER.debug("EDIWriter() delimeters  - " + delim);
    setDelimeters(delim);
    try {
      Document data = XmlUtil.getDocument(dataIS);
      setData(data.getRootElement());
      setRule(rule);
    }
    catch (Exception ex) {
      throw new VelnonexException("CannotConstructNeededComponent", ex);
    }
  }

  /**
   * Constructor with required components
   *
   * @param data - Sourcecode XML data
   * @param rule - EDI rule main node
   * @param delim - Delimeters for EDI message
   * @throws VelnonexException
   */
  public EDIWriter(Document data, RuleHandler rule, Delimiters delim) throws VelnonexException {
    setDelimeters(delim);
    try {
      setData(data.getRootElement());
      setRule(rule);
    }
    catch (Exception ex) {
      throw new VelnonexException("CannotConstructNeededComponent", ex);
    }
  }

	/**
	 * Reset created EDI message and restart
	 */
	public void resetResult(){
		 // The segment and GAEB counters are not reset here.
		 EDIData = null;
     EDIData = new StringBuffer();
	}

	/**
	 * Execute conversion from XML -> EDI message
   * @throws VelnonexException
	 */
	public void write() throws VelnonexException {

    // The GAEB numbering restarts per write(). The segment counter restarts only in setData.
    GAEBSegmentCounter = 0;
		RuleComponent ruleCP = null;
		Iterator elementIterator  = getData().elementIterator();
		Element dataElement = getNext(elementIterator);
		RuleComponent messageCP = ruleHandler.getMessage(); // top level rule node
		// Clears the positions used by the message rule so placeholder filling starts fresh on
		// every write().
		ruleHandler.getMessage().resetIndex();
		while (dataElement != null) {
			ruleCP = messageCP.getComponent(dataElement.getName());
			if (ruleCP  == null ) {
        // The rule is null here, so the text is written unchanged and followed by a segment end
        // delimiter.
        if (getProperty(CONTINUE_PARSING_ON_ERROR, FALSE).equalsIgnoreCase(FALSE)) {
          throw new VelnonexException("CannotFindRuleForDataNodeTopLevel",  dataElement.getName());
				}
        else {
          // write text to avoid loss of XML data and continue parsing
          writeData(formatDecimalOrNumericValue(ruleCP, dataElement.getText()), "AN");
          writeDelimeter(WALK_DOWN);
          dataElement = getNext(elementIterator);
          ruleHandler.getMessage().resetIndex();
          continue;
        }
			}
			if (TRACER.isDebugEnabled()) TRACER.debug("write() rule node - " + ruleCP.getName());
			// Rule types seen here are 1 (segment group) and 2 (segment), with 3 for composites
			// and 4 for elements. Anything else is rejected at this level.
			if (ruleCP.getType() == 2) {
        if (TRACER.isDebugEnabled())
          TRACER.debug("write() segment node - " + dataElement.getName());
				dataElement = writeSegment(dataElement, ruleCP);
			}
			else if (ruleCP.getType() == 1) {
        if (TRACER.isDebugEnabled()) TRACER.debug("write() segment group node - " + dataElement.getName());
				dataElement = writeGroup(dataElement, ruleCP);
			}
			else {
        throw new VelnonexException("UnexpectedDataNodeTopLevel", dataElement.getName(), ruleCP.getName());
			}
			dataElement = getNext(elementIterator);
      if (dataElement != null) {
        if (TRACER.isDebugEnabled()) TRACER.debug("write() next data node - " + dataElement.getName());
      }
      else {
        if (TRACER.isDebugEnabled()) TRACER.debug("write() next data node - null");
      }
		}
	}


	/**
	 * Convert data node to segment group
	 *
	 * @param dataGroup - data node to convert
	 * @param _ruleCP - current created rule node
	 * @return Element - parsed element data
   * @throws VelnonexException
	 */
	protected Element writeGroup(Element dataGroup, RuleComponent _ruleCP) throws VelnonexException {

		RuleComponent ruleCP = null;
		Iterator elementIterator = dataGroup.elementIterator();
		if (!elementIterator.hasNext())
			return dataGroup;
		_ruleCP.resetIndex();
		Element dataElement = getNext(elementIterator);
		while (dataElement != null) {
			ruleCP = null;
			try {
				ruleCP = _ruleCP.getComponent(dataElement.getName());
			}
			catch (Exception e) {}
			if (ruleCP  == null ) {
        String group = UNKNOWN;
        try {
            group = _ruleCP.getName();
        }
        catch (Exception e) {}
        if (getProperty(CONTINUE_PARSING_ON_ERROR, FALSE).equalsIgnoreCase(FALSE)) {
          throw new VelnonexException("CannotFindRuleForDataNodeGroupLevel",
				    dataElement.getName(), group);
				}
				else {
					dataElement = getNext(elementIterator);
					continue;
				}
			}
			if (TRACER.isDebugEnabled()) TRACER.debug("writeGroup() rule node - " + ruleCP.getName());
			if (ruleCP.getType() == 2) {
        if (TRACER.isDebugEnabled())
          TRACER.debug("writeGroup() segment node - " + dataElement.getName());
				dataElement = writeSegment(dataElement, ruleCP);
			}
			else if (ruleCP.getType() == 1) {
        if (TRACER.isDebugEnabled()) TRACER.debug("writeGroup() segment group node - " + dataElement.getName());
				dataElement = writeGroup(dataElement, ruleCP);
			}
			else {
        throw new VelnonexException("UnexpectedDataNodeGroupLevel",
          dataElement.getName(), ruleCP.getName());
			}
			dataElement = getNext(elementIterator);
		}
		return dataElement;
	}

	/**
	 * Convert data node to segment
	 *
	 * @param dataSegment - data node to convert
	 * @param _ruleCP - current created rule node
   * @return Element - parsed data element
   * @throws VelnonexException
	 */
	protected Element writeSegment(Element dataSegment, RuleComponent _ruleCP) throws VelnonexException {

    boolean first = true;
    RuleComponent ruleCP = null;

    Iterator elementIterator = dataSegment.elementIterator();
    if (!elementIterator.hasNext())
			return dataSegment;
		_ruleCP.resetIndex();
		Element dataElement = getNext(elementIterator);
		// A segment without children returns before anything is written, so it produces no tag and
		// is not counted.
		String segmentID = ((Segment)_ruleCP).getId();
   	writeData( ((Segment)_ruleCP).getOriginalId(), 0, _ruleCP );
    // Counts every segment written since the last setData. This is the figure later written into
    // UNT or SE.
    increaseSegmentCounter();
		while (dataElement != null) {
			ruleCP = null;
			try {
				ruleCP = _ruleCP.getComponent(dataElement.getName());
			}
			catch (Exception e) {}
			if (ruleCP  == null ) {
				String segment = UNKNOWN;
				String group = UNKNOWN;
				try {
					segment = ((Segment)_ruleCP).getId();
				}
				catch (Exception e) {}
        if (getProperty(CONTINUE_PARSING_ON_ERROR, FALSE).equalsIgnoreCase(FALSE)) {
          throw new VelnonexException("CannotFindRuleForDataNodeSegmentLevel",
						dataElement.getName(), segment, group);
				}
				else {
					dataElement = getNext(elementIterator);
					continue;
				}
			}
      if (TRACER.isDebugEnabled()) TRACER.debug("writeSegment() rule node - " + ruleCP.getName());

      // write field terminator directly (ignore rule element definition)
      if (isStandardHL7) {
        // MSH.1 carries the field delimiter itself as its value, so the delimiter is written as
        // data and no separator goes in front. first is cleared here so MSH.2 is not treated as
        // the first element.
        if (ruleCP.getName().equals("D_MSH.1") || ruleCP.getName().equals("MSH.1")) {
          writeData(getDelimeters().getDelimeter(1), ((com.velnonex.ibis.plugins.edi.rule.Element) ruleCP).getDataType(), ruleCP);
          dataElement = getNext(elementIterator);
          _ruleCP.setLastUsedComponent(ruleCP);
          first = false;
          continue;
        }
        else if (ruleCP.getName().equals("D_MSH.2") || ruleCP.getName().equals("MSH.2")) {
          // MSH.2 gets the encoding characters built from the delimiters. The data text is
          // ignored.
          writeData(getHL7Delimiters(), ((com.velnonex.ibis.plugins.edi.rule.Element) ruleCP).getDataType(), ruleCP);
          dataElement = getNext(elementIterator);
          _ruleCP.setLastUsedComponent(ruleCP);
          continue;
        }
      }

      omitteElements(_ruleCP, first, 1);
      // Under HL7, a data node that maps to the same rule component as the one before is a
      // repetition and is separated with delimiter 6. Other standards always use the element
      // delimiter 1.
      if (!isStandardHL7) {
        writeDelimeter(1);
      }
      // HL7: same component as before
      else if ((_ruleCP.getLastComponentIndex() == _ruleCP.getCurrentComponentIndex()) && !first) {
				writeDelimeter(6);
			}
      else {
        writeDelimeter(1);
      }
      _ruleCP.setLastUsedComponent(ruleCP);
			if (ruleCP.getType() == 3) {
      if (TRACER.isDebugEnabled())
        TRACER.debug("writeSegment() CE node - " + dataElement.getName());
				dataElement = writeComposite(dataElement, ruleCP);
			}
			else {
        String text = dataElement.getText();
			  if (isStandardVATM && (segmentID.equals("H00") || segmentID.equals("T00"))) {

          // format data
          if (text != null) {
            if (TRACER.isDebugEnabled())
              TRACER.debug("writeSegment() element node - " + dataElement.getName());
            writeData(formatVATMFixedValue(ruleCP, text), ((com.velnonex.ibis.plugins.edi.rule.Element) ruleCP).getDataType(), ruleCP);
          }
          else {
            writeData(formatVATMFixedValue(ruleCP, " "), ((com.velnonex.ibis.plugins.edi.rule.Element) ruleCP).getDataType(), ruleCP);
          }
        }
        else if (text != null) { // write data
					if (TRACER.isDebugEnabled())
						TRACER.debug("writeSegment() element node - " + dataElement.getName());
					if (getDelimeters().getDelimeter(3).equals("")) {
            writeData(text, ((com.velnonex.ibis.plugins.edi.rule.Element)ruleCP).getDataType(), ruleCP);
					}
					else {
            writeData(escapeChars(
							new StringBuffer(text), ((com.velnonex.ibis.plugins.edi.rule.Element)ruleCP).getDataType()
						), (((com.velnonex.ibis.plugins.edi.rule.Element)ruleCP).getDataType()), ruleCP);
					}
				}
        else  {
          writeData(" ", ((com.velnonex.ibis.plugins.edi.rule.Element) ruleCP).getDataType(), ruleCP);
				}
			}
			dataElement = getNext(elementIterator);
			first = false;
		}
		// DATANORM writes one extra element delimiter before the empty trailing slots.
		if (isSetOmitteElementsToSegmentEnd()) {
      if (isStandardDATANORM) writeDelimeter(1);
      omitteElementsAtEnd(_ruleCP, 1);
    }
    // The GAEB number is appended before the segment end delimiter.
    if (isStandardGAEB) {
      writeGAEB1990SegmentNumber();
    }
		writeDelimeter(0); // segment end
		// Drops the children that were just written so the data tree no longer holds them.
		dataSegment.clearContent();
		return dataElement;
	}

	/**
	 * Convert data node to composite element
	 *
	 * @param dataComposite - data node to convert
	 * @param _ruleCP - current created rule node
	 * @return Element - parsed data element
   * @throws VelnonexException
	 */
	protected Element writeComposite(Element dataComposite, RuleComponent _ruleCP) throws VelnonexException {

		boolean first = true;
		RuleComponent ruleCP = null;
		Iterator elementIterator = dataComposite.elementIterator();
		if (!elementIterator.hasNext())
			return dataComposite;
		_ruleCP.resetIndex();
		Element dataElement = getNext(elementIterator);
		while (dataElement != null) {
			ruleCP = null;
			try {
				ruleCP = _ruleCP.getComponent(dataElement.getName());
			}
			catch (Exception e) {}
			if (ruleCP  == null ) {
				String CE = UNKNOWN;
				String segment = UNKNOWN;
				String group = UNKNOWN;
        if (getProperty(CONTINUE_PARSING_ON_ERROR, FALSE).equalsIgnoreCase(FALSE)) {
          throw new VelnonexException("CannotFindRuleForDataNodeCompositeElementLevel",
            dataElement.getName(), CE, segment, group);
				}
				else {
          writeData(formatDecimalOrNumericValue(ruleCP, dataElement.getText()), "AN");
					writeDelimeter(2);
					dataElement = getNext(elementIterator);
					continue;
				}
			}
			if (TRACER.isDebugEnabled()) TRACER.debug("writeComposite() rule node - " + ruleCP.getName());
			omitteElements(_ruleCP, first, 2);
			if (TRACER.isDebugEnabled()) TRACER.debug("writeComposite() element node - " + dataElement.getName());
      _ruleCP.setLastUsedComponent(ruleCP);
			if (ruleCP.hasChilds()) {
        if (TRACER.isDebugEnabled()) TRACER.debug("writeComposite() element has subelements !");
				dataElement = writeSubelements(dataElement, ruleCP);
			}
			else {
        String text = dataElement.getText();
        writeData(escapeChars(
          new StringBuffer(text), ((com.velnonex.ibis.plugins.edi.rule.Element)ruleCP).getDataType()
        ), (((com.velnonex.ibis.plugins.edi.rule.Element)ruleCP).getDataType()), ruleCP);
			}
			// A composite delimiter follows every written item. The trailing one is cut off after
			// the loop.
			writeDelimeter(2);
			dataElement = getNext(elementIterator);
			first = false;
		}
		if (convert2HWFPE_LAYOUT)
			omitteElementsAtEnd(_ruleCP, 1);
		// Removes the delimiter written after the last item. The early return for a composite
		// without children keeps this from cutting into earlier output.
		decreaseData(getDelimeters().getDelimeter(2).length());
			return dataElement;
	}


	/**
	 * Convert data node to subelement
	 *
	 * @param dataSubelement - data node to convert
	 * @param _ruleCP - current created rule node
	 * @return Element - parsed data element
   * @throws VelnonexException
	 */
	protected Element writeSubelements(Element dataSubelement, RuleComponent _ruleCP) throws VelnonexException {

		boolean first = true;
		RuleComponent ruleCP = null;
		Iterator elementIterator = dataSubelement.elementIterator();
		if (!elementIterator.hasNext())
			return dataSubelement;
		_ruleCP.resetIndex();
		Element dataElement = getNext(elementIterator);
		while (dataElement != null) {
			ruleCP = null;
			try {
				ruleCP = _ruleCP.getComponent(dataElement.getName());
			}
			catch (Exception e) {}
			if (ruleCP  == null ) {
				String CE = UNKNOWN;
				String segment = UNKNOWN;
				String group = UNKNOWN;
        if (getProperty(CONTINUE_PARSING_ON_ERROR, FALSE).equalsIgnoreCase(FALSE)) {
          throw new VelnonexException("CannotFindRuleForDataNodeCompositeElementLevel",
            dataElement.getName(), CE, segment, group);
				}
				else {
          writeData(formatDecimalOrNumericValue(ruleCP, dataElement.getText()), "AN");
					writeDelimeter(5);
					dataElement = getNext(elementIterator);
					continue;
				}
			}
      if (TRACER.isDebugEnabled())
        TRACER.debug("writeSubelement() rule node - " + ruleCP.getName());
			omitteElements(_ruleCP, first, 5);
      if (TRACER.isDebugEnabled())
        TRACER.debug("writeSubelement() element node - " + dataElement.getName());
      _ruleCP.setLastUsedComponent(ruleCP);
      String text = dataElement.getText();
      writeData(escapeChars(
        new StringBuffer(text), ((Subelement)ruleCP).getDataType()
      ), (((Subelement)ruleCP).getDataType()), ruleCP);
			writeDelimeter(5);
			dataElement = getNext(elementIterator);
			first = false;
		}
	  // Same trailing cut as for composites, using the subelement delimiter (index 5).
	  decreaseData(getDelimeters().getDelimeter(5).length());
			return dataElement;
	}

	/**
	 * Return next element of <code>Iterator</code>
	 * @param it - Iterator of doc tree
	 * @return Element - current xml element
	 */
	private Element getNext(Iterator it) {
		// A null return ends every element loop. A failed cast also ends the iteration.
		Element next = null;
		if (!it.hasNext())
			return next;
		else {
			try {
					next = (Element) it.next();
				}
			catch (Exception e) {
				next = null;
			}
		}
		return next;
	}

	/**
	 * Escape data
	 * @param data - String data to escape
	 * @param dataType - data type
   * @throws VelnonexException (passed through from: {@link #getPositionsToEscape(java.lang.String)},
   *         {@link #escapePositions(java.lang.StringBuffer, java.util.Set)})
	 */
	protected StringBuffer escapeChars(StringBuffer data, int dataType) throws VelnonexException {

		// only alphanumeric data is escaped
		if (dataType == 0) {
			// Only data type 0 is escaped, and only when an escape delimiter is set. Otherwise the
			// buffer comes back unchanged.
			String escapeDelimiter = getDelimeters().getDelimeter(3);

			if (escapeDelimiter.length() > 0) {
				Set<Integer> positions = getPositionsToEscape(data.toString());
				if (!positions.isEmpty()) {
					escapePositions(data, positions);
				}
			}
		}
		return data;
	}


  /**
   * Inserts the escape string in front of each recorded position. The positions come from a
   * TreeSet, so they run in ascending order. Every insertion moves the later text right by the
   * escape length, and start adds up that shift. For "A+B:C" with positions 1 and 3 and escape
   * "?", the first insert gives "A?+B:C" and the second goes in at 3+1, giving "A?+B?:C".
   */
  private void escapePositions(StringBuffer data, Set<Integer> positions) throws VelnonexException {

    String escapeDelimiter = getDelimeters().getDelimeter(3);

    // shift each position by the escape characters inserted before it
    int start = 0;
    for (Integer position : positions) {
          data.insert(position + start, escapeDelimiter);
          start += escapeDelimiter.length();
    } // end for
  }


  /**
   * Analyze data for the occurrence of delimiters and return a list of all
   * matching indices
   *
   * @param data	the input data that needs to be prepared for the file
   * @return		a sorted list of all indices that need to be escaped
   */
  private Set<Integer> getPositionsToEscape(String data) throws VelnonexException {

    // Detect all occurrences of each key element and record them for analysis and
    // insertion of the escape characters.
    Set<Integer> positions = new TreeSet<Integer>();
    Collection<String> delimiters = getDelimeters().getAll().values();
    for (String delimiter : delimiters) {
      if (StringUtil.isSet(delimiter) && isNotDecimalDelimiter(delimiter)) {
        int index;
        // Each search resumes after the end of the previous match, so overlapping occurrences
        // count once. Positions found for several delimiters merge into one sorted set with no
        // duplicates. The decimal delimiter is skipped, and unset delimiters are skipped too.
        for (int start = 0; ((index = data.indexOf(delimiter, start)) > -1); start = index + delimiter.length()) {
          positions.add(index);
        } // end for
      } // end if
    } // end for
    return positions;
  }

  private boolean isNotDecimalDelimiter(String delimiter) throws VelnonexException {
    return (!getDelimeters().getDelimeter(4).equals(delimiter));
  }

	/**
	 * Set <code>IBISPropertyHandler</code> for specific EDI
	 * standard flat file (e.g. DataNorm)
	 *
	 * @param handler
	 */
	public void setPropertyHandler(IBISPropertyHandler handler) {

    // This clears the BEMIS, DATANORM, HL7 and flat-layout flags, including ones set by
    // setDataXMLStandard. It does not touch GAEB or VATM. Call it before setDataXMLStandard if
    // both are used. A null handler leaves all flags as they are.
    propHandler = handler;
    if(handler != null) {
      isStandardBEMIS = false;
      isStandardDATANORM = false;
      isStandardHL7 = false;
      convert2HWFPE_LAYOUT = false;
      if (getProperty("convert.to.flat", "").equalsIgnoreCase("true"))
        convert2HWFPE_LAYOUT = true;
      if (getProperty(DATA_STANDARD, "").equalsIgnoreCase("BEMIS"))
        isStandardBEMIS = true;
      else
         if (getProperty(DATA_STANDARD, "").equalsIgnoreCase("DATANORM"))
          isStandardDATANORM = true;
        else
           if (getProperty(DATA_STANDARD, "").equalsIgnoreCase("HL7")) {
             isStandardHL7 = true;
           }
    }
	}

  public String getProperty(java.lang.String prop, String defaultValue) {
    return (getProperty(prop) != null) ? getProperty(prop) : defaultValue;
  }
	/**
	 * Get property from property handler
	 *
	 * @param prop - property
	 * @return property value
	 */
	public String getProperty(String prop) {
		
		// Without a property handler, every lookup returns null, so the two-argument form returns
		// its default.
		if (propHandler == null) {
			TRACER.warn("getProperty() IBISPropertyhandler is not set returning null");
			return null;
		}
		return propHandler.getProperty(prop);
	}

	/**
	 * Writes the data into the <code>EDIData</code> StringBuffer
	 * considering specific issues of the selected data standard
	 *
	 * @param data - String data to write
	 * @param type - data type name
	 */
	protected void writeData(String data, String type) {

    // BEMIS wraps only alphanumeric values ("AN" or type 0) in quotes, and only when not
    // converting to the flat layout. The StringBuffer overloads change the caller's buffer.
    if (isStandardBEMIS && (!convert2HWFPE_LAYOUT)) { // BEMIS data must be wrapped " "
			if (type.equals("AN"))
				data = "\"" + data + "\"";
    }
		EDIData.append(data);
	}

	/**
	 * Writes the data into the <code>EDIData</code> StringBuffer
	 * considering specific issues of the selected data standard
	 *
	 * @param data - String data to write
	 * @param type - data type
	 */
	protected void writeData(String data, int type) {
		
    if (isStandardBEMIS && (!convert2HWFPE_LAYOUT)) { // BEMIS data must be wrapped " "
			if (type == 0)
				data = "\"" + data + "\"";
    }
		EDIData.append(data);
	}

	/**
	 * Writes the data into the <code>EDIData</code> StringBuffer
	 * considering specific issues of the selected data standard
	 *
	 * @param data - String data to write
	 * @param type - data type name
	 */
	protected void writeData(StringBuffer data, String type) {

    if (isStandardBEMIS && (!convert2HWFPE_LAYOUT)) { // BEMIS data must be wrapped " "
      if (type.equals("AN"))
				data.insert(0, "\"").append("\"");
    }
    EDIData.append(data.toString());
	}

	/**
	 * Writes the data into the <code>EDIData</code> StringBuffer
	 * considering specific issues of the selected data standard
	 *
	 * @param data - String data to write
	 * @param type - data type
	 */
	protected void writeData(StringBuffer data, int type) {
		
    if (isStandardBEMIS && (!convert2HWFPE_LAYOUT)) { // BEMIS data must be wrapped " "
      if (type == 0)
				data.insert(0, "\"").append("\"");
    }
    EDIData.append(data.toString());
	}


  /**
   * Writes the data into the <code>EDIData</code> StringBuffer
   * considering specific issues of the selected data standard
   *
   * @param data - the data
   * @param dataType - the data type
   * @param ruleComponent - the rule component
   * @throws VelnonexException
   */
  protected void writeData(String data, int dataType, RuleComponent ruleComponent) throws VelnonexException {
    writeData(formatDecimalOrNumericValue(ruleComponent, data), dataType);
  }


  /**
   * Writes the data into the <code>EDIData</code> StringBuffer
   * considering specific issues of the selected data standard
   *
   * @param data - the data
   * @param dataType - the data type
   * @param ruleComponent - the rule component
   * @throws VelnonexException
   */
  protected void writeData(StringBuffer data, int dataType, RuleComponent ruleComponent) throws VelnonexException {
    writeData(data.toString(), dataType, ruleComponent);
  }



	/**
	 * Omitte empty datafields for segment, composite element and subelement
	 *
	 * @param segment - XML segment data node
	 * @param first - Current element is first data element (delimeters !)
	 * @param delimType
   * @throws VelnonexException
	 */
	protected void omitteElements(RuleComponent segment, boolean first, int delimType) throws VelnonexException {

		// Writes one empty placeholder for every rule position skipped between the last used
		// component and the current one. For example, last index 1 and current index 4 give
		// placeholders for 2 and 3, and the caller then writes the regular delimiter.
		RuleComponent lastComponent = null;
		RuleComponent currentComponent = segment.getCurrentComponent();
		int indexLast = segment.getLastComponentIndex();
		int indexCurr = segment.getCurrentComponentIndex();
		// A repeat of the same component, or a first component at index 0, needs no placeholders.
		if ((indexLast == indexCurr) || ((indexLast == -1) && (indexCurr == 0)))
			return; // lastUsedChild = currentChild = fist element -> do nothing

		if (indexLast == -1) indexLast++;

		// The pre-increment starts at index 1 when nothing was used yet (-1 becomes 0). Index 0 is
		// therefore not covered by the loop. A null component means the rule list ran out before
		// the current component was reached.
		while ((lastComponent = segment.getComponent(++indexLast)) != currentComponent) {
			if (lastComponent == null) {
				break;
			}
			if (lastComponent.getType() == 4)
				omitteElement( ((com.velnonex.ibis.plugins.edi.rule.Element) lastComponent).getDataType(), delimType);
			else // segment-level
				omitteElement(0, delimType); // assume default
		}

		// Covers the index 0 slot that the loop skipped on the first element. First data at index
		// 3 thus yields placeholders for 0, 1 and 2.
		if (first && (lastComponent != null)) {
			if (lastComponent.getType() == 4)
				omitteElement( ((com.velnonex.ibis.plugins.edi.rule.Element) lastComponent).getDataType(), delimType);
			else // segment-level
				omitteElement(0, delimType); // assume default
		}
	}


	/**
	 * Omitte empty datafields at the end of a data segment (DataNorm)
	 *
	 * @param segment - XML segment data node
   * @throws VelnonexException
	 */
	protected void omitteElementsAtEnd(RuleComponent segment, int delimType) throws VelnonexException {

		if (segment.getType() != 2) {
			TRACER.debug("Wrong rule element type - not segment!");
			return;
		}

		// Fills delimiters up to the last rule component of the segment, one for each unused
		// trailing slot. This only works for segments (type 2). With last used index 1 out of 4
		// components, indices 1 and 2 each write one delimiter, which opens the slots for
		// components 2 and 3.
		RuleComponent lastComponent = null;
		int indexCurr = segment.getCompontentCount() - 1;
		int indexLast = segment.getLastComponentIndex();
		RuleComponent currentComponent = segment.getComponent(indexCurr);

		if ((indexLast == indexCurr) || ((indexLast == -1) && (indexCurr == 0)))
			return; // lastUsedChild = currentChild = fist element -> do nothing

		if (indexLast == -1) indexLast++;

		while (((lastComponent = segment.getComponent(indexLast)) != currentComponent)) {
			if (lastComponent == null) {
				break;
			}
			if (lastComponent.getType() == 4)
				omitteElement( ((com.velnonex.ibis.plugins.edi.rule.Element) lastComponent).getDataType(), delimType );
			else
				omitteElement(0, delimType); // assume default
			indexLast++;
		}
	}


	/**
	 * Create empty data element
	 *
	 * @param type - data type of element
	 * @param delimType - delimeter type
   * @throws VelnonexException
	 */
	protected void omitteElement(int type, int delimType) throws VelnonexException {

		writeDelimeter(delimType);
    // In BEMIS an empty alphanumeric slot is written as "" after its delimiter.
    if (isStandardBEMIS && type == 0) { // BEMIS - Format
			writeData("\"\"", "N");
		}
	}


	/**
	 * Write the delimeter of the given type
	 *
	 * @param type - delimeter index
   * @throws VelnonexException
	 */
	protected void writeDelimeter(int type) throws VelnonexException{
    // Delimiters use the type "DELIM", so BEMIS quoting never wraps them.
    writeData( getDelimeters().getDelimeter(type), "DELIM" );
	}



	/**
	 * Cut off the <code>EDIData</code> length by specified length
	 * @param length - length of last added delimeter
	 */
	protected void decreaseData(int length) {
		// The length must not exceed the current buffer size. Otherwise setLength throws.
		EDIData.setLength(EDIData.length() - length);
	}

	/**
	 * Returns XML data root element
	 *
	 * @return XML data root element
	 */
	public Element getData() {
		return data;
	}

	/**
	 * Sets the XML data
	 *
	 * @param inData - XML data root element
	 */
	public void setData(Element inData) {
		// A new data tree restarts the segment count.
		data = inData;
		resetSegmentCounter();
	}

	/**
	 * Returns the set EDI rule XML root node
	 *
	 * @return Rule XML document root node
	 */
	public RuleHandler getRule() {
		return ruleHandler;
	}

	/**
	 * Sets the actual EDI rule XML root node
	 *
	 * @param inRule - Rule XML document type
	 */
	public void setRule(RuleHandler inRule) {
		ruleHandler = inRule;
	}


	/**
	 * Sets the delimeters for processing
	 *
	 * @param inDelim - Delimeters for processing
	 */
	public void setDelimeters(Delimiters inDelim) {

    if (inDelim != null) {
			try {
        if (TRACER.isDebugEnabled()) {
          TRACER.debug("setDelimeters() de delimeter - " + inDelim.getDelimeter(1));
          TRACER.debug("setDelimeters() cde delimeter - " + inDelim.getDelimeter(2));
          TRACER.debug("setDelimeters() segment delimeter - " + inDelim.getDelimeter(0));
          TRACER.debug("setDelimeters() escape delimeter - " + inDelim.getDelimeter(3));
        }
      }
			catch (Exception e) {
        TRACER.error("setDelimeters() error ", e);
        }
    }
    else {
      TRACER.debug("setDelimeters() Delimeters is null ");
		}
		delim = inDelim;
	}

	/**
	 * Returns the actual used delimeters
	 *
	 * @return Delimeter used for the processing
	 */
	public Delimiters getDelimeters() {
		return delim;
	}

	/**
	 * Check flag omitte elements to segment end
	 *
	 * @return flag omitte elements to segment end
	 */
	public boolean isSetOmitteElementsToSegmentEnd() {
		return omitteToEnd;
	}

	/**
	 * Set flag to omitte elements to segment end
	 * of composite element and subelements
	 *
	 * @param omitte - Omitte elements to segment end
	 */
	public void omitteElementsToSegmentEnd(boolean omitte) {
		omitteToEnd = omitte;
	}

	/**
	 * Set String indicating which data standard is XML based
	 *
	 * @param stand - String indicating the XML data standard
	 */
	public void setDataXMLStandard(String stand) {
    // Only sets flags and never clears one, so earlier calls add up. A null argument throws
    // NullPointerException.
    if (stand.equals("GAEB"))
      isStandardGAEB = true;
    else
  		if (stand.equals("BEMIS"))
				isStandardBEMIS = true;
      else
        if (stand.equals("HL7"))
          isStandardHL7 = true;
        else
          if (stand.equals("DATANORM"))
            isStandardDATANORM = true;
          else
            if (stand.equals("VATM")) {
              isStandardVATM = true;
            }
	}


	/**
	 * Returns created EDI message
	 *
	 * @return converted EDI message
	 */
	public String getEDIMessage() {
		// write segment count into the UNT/SE segment
		if (propHandler != null) {
      if (getProperty(DATA_STANDARD, "").equalsIgnoreCase("EDIFACT") ||
        getProperty(DATA_STANDARD, "").equalsIgnoreCase("EDIGAS"))
			try {
				writeEDIFACTSegmentCheckSum();
			}
			catch (Exception e) {
				TRACER.error( e);
			}
      else
        if (getProperty(DATA_STANDARD, "").equalsIgnoreCase("X12"))
        try {
	        writeX12SegmentCheckSum();
        }
        catch (Exception e) {
          TRACER.error(e);
        }
		}
    return EDIData.toString();
	}

	/**
	 * Remove all datanodes which have no content or only textnodes
   * @throws VelnonexException
	 */
  public void normalize() throws VelnonexException {
		if (getData() != null)
			normalizeList(getData().elements());
	}

	/**
	 *
	 * @param list - xml data
   * @return boolean - normalize sucessful
   * @throws VelnonexException
	 */
	public boolean normalizeList(List list) throws VelnonexException {

		Element element = null;
    int notesDeleted = 0;
    int elementNodesCount = list.size();
    // Detaching changes the document tree while the loop runs over the list. Text-only elements
    // are kept. Elements whose children were all removed are detached too. The method always
    // returns true.
    for (int i = 0; i < list.size(); i++) {
			element = (Element) list.get(i);
      int elementSize = element.elements().size();
			if (!element.hasContent()) {
				element.detach();
        notesDeleted++;
			}
      else
        if (!element.isTextOnly() && elementSize > 0) {
					normalizeList(element.elements());
					if (!element.hasContent()) {
						element.detach();
            notesDeleted++;
					}
				}
        // remove parent whose children were all removed
        if (elementSize > 0 && element != null && element.elements().isEmpty()) {
          element.detach();
          notesDeleted++;
        }
		}
    if (TRACER.isDebugEnabled()) TRACER.debug("normalizeList() remove parent: nodes deleted: "
      + notesDeleted + " nodes count: " + elementNodesCount);
		return true;
	}

  /**
   * Increase segment counter by 1
   */
  private void increaseSegmentCounter() {
    segmentCounter++;
  }

  /**
   * Get segment count
   * @return segment count
   */
  private int getSegmentCount() {
    return segmentCounter;
  }

  /**
   * Reset segment counter
   */
  private void resetSegmentCounter() {
    segmentCounter = 0;
  }


  /**
   * Write number of message data segments to message.
   * Important for EDIFACT Checksum (UNT - Segment)
   * @throws VelnonexException
   */
	private void writeEDIFACTSegmentCheckSum() throws VelnonexException {

    String dataStr = EDIData.toString();
    String lookUp = delim.getDelimeter(0) + "UNT" +
                    delim.getDelimeter(1);
    // The search key includes the preceding segment delimiter, so only a whole UNT tag matches.
    // The last occurrence is used. The text between "UNT" plus the element delimiter and the next
    // element delimiter is replaced by the segment counter. If no element delimiter follows, end
    // is -1, and the exception is only logged by getEDIMessage.
    if (dataStr.lastIndexOf(lookUp) > 0) {
      int start = dataStr.lastIndexOf(lookUp) + lookUp.length();
      int end = dataStr.indexOf(delim.getDelimeter(1), start);
      if (TRACER.isDebugEnabled())
        TRACER.debug("writeEDIFACTSegmentCheckSum() msg. end - " + dataStr.substring(start));
      if (TRACER.isDebugEnabled())
        TRACER.debug("writeEDIFACTSegmentCheckSum() start - " + start + "  end - " + end +
          "  count - " + getSegmentCount());
      EDIData.replace(start, end, "" + getSegmentCount());
    }
  }

  /**
   * Write number of data segments to message.
   * Important for X12 Checksum (SE - Segment)
   * @throws VelnonexException
   */
  private void writeX12SegmentCheckSum() throws VelnonexException {

    String dataStr = EDIData.toString();
    String lookUp = delim.getDelimeter(0) + "SE" +
                    delim.getDelimeter(1);
    // Same replacement for the last SE segment, using the segment counter.
    if (dataStr.lastIndexOf(lookUp) > 0) {
      int start = dataStr.lastIndexOf(lookUp) + lookUp.length();
      int end = dataStr.indexOf(delim.getDelimeter(1), start);
      if (TRACER.isDebugEnabled()) TRACER.debug("writeX12SegmentCheckSum() msg. end - " + dataStr.substring(start));
      if (TRACER.isDebugEnabled()) TRACER.debug("writeX12SegmentCheckSum() start - " + start + "  end - " + end +
                                                           "  count - " + getSegmentCount());
      EDIData.replace(start, end, "" + getSegmentCount());
    }
  }



  /**
   * Write corresponding GAEB segment number / automatically generate segment number
   */
  private void writeGAEB1990SegmentNumber() {
    GAEBSegmentCounter++;
    // Pads to six digits with leading zeros, so 42 becomes "000042". Larger counts are not
    // truncated. The counter restarts on each write().
    StringBuffer number = new StringBuffer("" + GAEBSegmentCounter);
    while (number.length() < 6)
      number.insert(0, "0");
    writeData(number, "AN");
  }


  /**
   * Get HL7 encoding characters from the delimeters
   * @return HL7 encoding characters
   */
  private String getHL7Delimiters() throws VelnonexException {
    // The order is component, repetition, escape, subcomponent (indices 2, 6, 3, 5), as HL7
    // expects in MSH-2.
    return getDelimeters().getDelimeter(2) +
      getDelimeters().getDelimeter(6) +
      getDelimeters().getDelimeter(3) +
      getDelimeters().getDelimeter(5);
  }

  protected String formatVATMFixedValue(RuleComponent ruleElement, String data) {

    String id = ((com.velnonex.ibis.plugins.edi.rule.Element) ruleElement).getId();
    int len = ((com.velnonex.ibis.plugins.edi.rule.Element) ruleElement).getMaxLength();
    StringBuffer value = new StringBuffer(data);
    // Ver is padded to three digits with zeros, then left-padded with spaces to the maximum
    // length, so "1" with length 5 becomes "  001". Values longer than the maximum length are
    // never truncated.
    if (id.equals("Ver")) { // Format Ver (001) aber zB. 100

      // fill 000 to string
      while (value.length() < 3)
        value.insert(0, "0");

      // fill space to string
      while (value.length() < len)
        value.insert(0, " ");
    }
    else if (id.equals("DatRecCnt")) {

      // compute record count
      value = new StringBuffer("" + (getVATMRecordCount() + 1)) ;

      // fill zeros to string
      while (value.length() < len)
        value.insert(0, "0");
    }
    else { // fill space behind string

      // fill space behind string
      while (value.length() < len)
        value.append(" ");
    }

    return value.toString();
  }


  /**
    *
    * Format decimal values according to standard
    * @param ruleElement
    * @param data
    * @return formatted value
    */
   protected String formatDecimalOrNumericValue(RuleComponent ruleElement, String data) throws VelnonexException {

    // no rule available: write data unchanged
    if (ruleElement == null)
      return data;
    // Type 3 content is decoded through Encoder before it is written. Decimal, numeric and base64
    // checks apply only to rule elements of type 4.
    if (isBinary64(ruleElement))
      return Encoder.decodeToString(data);
    else {
      if (isDecimal(ruleElement) || isNumeric(ruleElement)) {

        // no decimal detected and delimeter is empty
        int decimalPlaces = ((com.velnonex.ibis.plugins.edi.rule.Element) ruleElement).getDecimalPlaces();
        String decimalDelim = getDelimeters().getDelimeter(4);
        String decimalDelimOut = getDelimeters().getDelimeter(7);
        // With neither an input nor an output decimal delimiter, the value is written untouched,
        // including surrounding blanks.
        if (StringUtil.isNotSet(decimalDelim) && StringUtil.isNotSet(decimalDelimOut)) {
          return data;
        }

        String originalData = data;
        // Blank input is treated as zero, so an empty numeric field is written as a scaled zero,
        // e.g. "0.00" for two decimal places.
        data = data.trim();
        if (data.equals("")) data = "0";
        // If formatting fails, the value stays trimmed and keeps any decimal sign that was already
        // changed to a point.
        try {
          // adjust input decimal place
          int pos = 0;
          if (StringUtil.isSet(decimalDelim)) {
            // Only the first character at the match is replaced by ".". The first later character
            // of a multi-character delimiter would stay in the value.
            if ((pos = data.indexOf(decimalDelim)) > -1) {
              StringBuffer sb = new StringBuffer(data);
              sb.replace(pos, pos + 1, ".");
              data = sb.toString();
            }
          }
          data = getDecimalValue(ruleElement, data, decimalPlaces, originalData, pos);
          data = getDecimalValueCommaOrEmpty(data, decimalDelimOut);
        }
        catch (Exception e) {}
      }
    }
    return data;
  }

   private String getDecimalValueCommaOrEmpty(String data, String decimalDelimOut) {

     // A "," output delimiter replaces the point, so "12.50" becomes "12,50". An unset output
     // delimiter drops the point, so "12.50" becomes "1250". Any other output delimiter keeps the
     // point.
     if (decimalDelimOut.equals(",")) {
      // output comma decimal place
      int pos = 0;
      if ((pos = data.indexOf(".")) > -1) {
        StringBuffer sb = new StringBuffer(data);
        sb.replace(pos, pos + 1, decimalDelimOut);
        data = sb.toString();
      }
    }
    else if (StringUtil.isNotSet(decimalDelimOut)) {
      // disable comma or point as decimal place
      int pos = 0;
      if ((pos = data.indexOf(".")) > -1) {
        StringBuffer sb = new StringBuffer(data);
        sb.deleteCharAt(pos);
        data = sb.toString();
      }
      }

    return data;
  }

  /**
   * Numeric types are scaled only when the input decimal delimiter was found or was not configured
   * (pos 0). Decimal types are always scaled.
   */
  private String getDecimalValue (RuleComponent ruleElement, String data,
                                  int decimalPlaces, String originalData, int pos) {
    if (!isNumeric(ruleElement) || pos != -1) {
      int ddp = data.indexOf(".");
      BigDecimal decimal = new BigDecimal(data);
      // With no "." present, ddp is -1 and the whole string counts as the fraction. This decides
      // whether the value gets rescaled. Examples with decimalPlaces 2: "123" becomes "123.00",
      // "1.5" becomes "1.50", "1.239" is rounded down to "1.23", and "1.25" stays "1.25". A
      // non-numeric value makes new BigDecimal throw, and the caller swallows that.
      if (decimalPlaces > 0) {
        String origDecimalPlaces = data.substring(ddp + 1);
        if (origDecimalPlaces.length() != decimalPlaces || originalData.length() == decimalPlaces)
          decimal = decimal.setScale(decimalPlaces, BigDecimal.ROUND_DOWN);
        data = decimal.toString();
      }
    }
    return data;
  }

   private boolean isDecimal(RuleComponent ruleElement) {
    return ruleElement.getType() == 4 &&
      ((com.velnonex.ibis.plugins.edi.rule.Element) ruleElement).getDataType() == 2;
  }

  private boolean isNumeric(RuleComponent ruleElement) {
    return ruleElement.getType() == 4 &&
      ((com.velnonex.ibis.plugins.edi.rule.Element) ruleElement).getDataType() == 1;
  }

  private boolean isBinary64(RuleComponent ruleElement) {
    return ruleElement.getType() == 4 &&
      ((com.velnonex.ibis.plugins.edi.rule.Element) ruleElement).getDataType() == 3;
  }



	/**
	 * Record count used for the VATM DatRecCnt field. It is only set from outside.
	 */
	private int _VATMCRecount = 0;

  public void setVATMRecordCount(int count) {
    _VATMCRecount = count;
    }

  public int getVATMRecordCount() {
    return  _VATMCRecount;
				}

}
