package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Formatter;

/**
 * 
 * <b>Tokenizer</b> class an abstract class that is implemented and used as base for
 * EDI Tokenizer families. 
 * Tokenizer classes are derived by specific EDI data standards and are used for 
 * parsing of incoming stream of data and producing segment by segment results.
 * 
 * Tokenizer offer methods for manipulating and handling incoming data in the specific 
 * data standard.
 */
public abstract class Tokenizer 
{    
    // set up debug category for the class   
    private static final IBISTracer Tracer = IBISTracer.getTracer(Tokenizer.class);

    /* EDI delimiters set */
    protected Delimiters delimiters = null;

    /**
     * Built by setEDIData; null until then.
     */
    protected SegmentTokenizer segmentTokenizer = null;

    protected String currentSegment = null;

    /**
     * Composite element being split; c_elementPosition is the offset into it.
     */
    protected String currentC_Element = null;

    protected int elementPosition = 0;

    protected int c_elementPosition = 0;

    /**
     * Start offsets of the current element and composite part, combined by
     * getCurrentElementPosition.
     */
    protected int currentElementPosition = 0;

    protected int currentC_elementPosition = 0;

    /**
     * Start of the current segment in the data; see getCurrentSegmentPosition.
     */
    protected int currentSegmentPosition = 0;

    /** holds information about the current or global EDI data parsing process */
    protected DebugInfo debugInfo = null;

    /** holds the reference to the property handler */
    private IBISPropertyHandler propHandler = null;
    
    
    /** if the transformation is a standard bemis proccess, this flag is set true */
    public boolean isStandardBEMIS = false;
	
	
    /**
     * Returns the full and unparsed Segment data (i.e. segmen instance - SegmentID + data):
     * i.e. ABABCD , BBCBD ...
     * 
     * @return String value of the current element.
     */
    public String getCurrentSegment()
    {
        return currentSegment;
    }

    /**
     * Returns the current Delimiter Set for the current EDI transaction parsing process
     * 
     * @return The Delimiter Set object.
     */ 
    public Delimiters getDelimiters()
    {
        return delimiters;
    }

    /**
     * Returns the current character position in the current Segment from the parsing data.
     * 
     * @return Integer value of the current position.
     */ 
    public int getElementPosition()
    {
        return this.elementPosition;
    }

    /**
     * Returns the DebugInfo object where information about the parsing data is stored.
     * 
     * @return DebugInfo object.
     */ 
    public DebugInfo getDebug()
    {
        return debugInfo;
    }


    /**
     * Returns escape char set in elements. This char is used for protection 
     * <code>Element Delimeter</code> in any element. 
     * 
     * @return String value of the escape char.
     */
    public String getEscape() throws VelnonexException
    {
        // delimiter index 3 - release (escape) char
        return getDelimiters().getDelimeter(3);
    }


    /**
     * Abstract method <code>getFirstElement()</code>. The method gets the first element from the current
     * segment. 
     * 
     * Example:
     *  if the element is <code>"ABC+DEFG"</code>, the first element will be <code>"ABC"</code>
     * 
     * @return String value of the first element or <code>null</code> if the element is unknown,
     * i.e. error occure.
     */
    public  abstract String getFirstElement() throws VelnonexException;


    /**
     * Abstract method <code>getFirstElement()</code>. The method gets the first element from a 
     * delimeted string. 
     * 
     * Example:
     *  if the element is <code>"ABC+DEFG"</code>, the first element will be <code>"ABC"</code>
     * 
     * @param element - delimeted string
     * 
     * @return String value of the first element or <code>null</code> if the element is unknown,
     * i.e. error occure.
     */
    public  abstract String getFirstElement(String element) throws VelnonexException;


    /**
     * Abstract method <code>getNextElement()</code>.The method gets the next element from the current
     * segment.
     * 
     * @return String value of the next element
     */
    public abstract String getNextElement() throws VelnonexException;

    /**
     * Abstract method <code>getNextElementFromComposite()</code>.The method gets the next element from the 
     * composite element in the current segment.
     * 
     * @return String value of the next element
     */
    public abstract String getNextElementFromComposite() throws VelnonexException;

    /**
     * Abstract method <code>getNextSegment()</code>.The method gets the next segment from the 
     * incoming EDI transaction.
     * 
     * Example: if  we have <code>"ABABCD BBCBD ..."</code>, the method return <code>"ABABCD"</code>
     * 
     * @return String value of the next segment of the EDI message.
     */
    public abstract String getNextSegment() throws VelnonexException;
            
    /**
     * Checks for more segments for parsing from the incoming EDI data stream
     * 
     * @return <code>boolean</code> - <code>true</code> if there are more segments, 
     *                      <code>false</code> otherwise.
     */    
    public boolean hasMoreSegments()
    {
        // Requires setEDIData to have created the segment tokenizer.
        return segmentTokenizer.hasMoreTokens();
    }

    /**
     * Checks for more elements in the current segment. 
     * 
     * @return <code>boolean</code> - <code>true</code> if there are more elements in the 
     * current segment, <code>false</code> otherwise.
     */    
    public boolean hasMoreElements()
    {
        // elementPosition is a character offset into currentSegment. This is true while unread
        // characters remain.
        return this.currentSegment != null && this.currentSegment.length() > this.elementPosition;
    }

    /**
     * Checks for more elements in the current composite element. 
     * 
     * @return <code>boolean</code> - <code>true</code> if there are more elements in the current 
     * composite element, <code>false</code> otherwise.
     */    
    public boolean hasMoreElementsInComposite()
    {
        return this.currentC_Element != null && this.currentC_Element.length() > this.c_elementPosition;
    }


    /**
     * Checks if the current data element is composite (holds 2 elements in it) or simple.
     * 
     * @return <code>boolean</code> - <code>true</code> if composite, <code>false</code> otherwise.
     */    
    public boolean isElementComposite() throws VelnonexException
    {
        return isElementComposite(currentC_Element); 
    }

    /**
     * Checks if the data element is composite (holds 2 elements in it) or simple.
     * 
     * @return <code>boolean</code> - <code>true</code> if composite, <code>false</code> otherwise.
     */    
    public boolean isElementComposite(String element) throws VelnonexException
    {
        boolean composite = false;

        int pos = 0;

        if(element != null)
        {
        // interprete the element data
        try
        {
            // get length of escape char
            int delimLength = getEscape().length();
            // get escape char
            String escDelim = getEscape();

            // Searches for the composite delimiter (index 2). The first one not cancelled by
            // escapes makes the element composite.
            String tempDelim = null;

            // find composite element's delimeter (delimiter index 2)
            while((pos = element.indexOf(delimiters.getDelimeter(2), pos)) > -1)
            {
                // check if there is an escape delimeter before it
                if(pos > 0 && delimLength > 0 && element.substring(pos - delimLength, pos).equals(escDelim))
                {						
                    // count the escape chars directly before the delimeter
                    int pos2 = pos - delimLength;
                    // Counts the escape sequences running back from the delimiter. Example with
                    // escape ? and delimiter : : a?:b has one, so the delimiter is escaped; a??:b
                    // has two, an escaped escape, so the element is composite.
                    int count = 0;

                    while(pos2 >= 0 && ((tempDelim = element.substring(pos2, pos2 + delimLength)) != null) &&
                            tempDelim.equals(escDelim))
                    {
                        count++;
                        pos2 -= delimLength;
                    }

                    // an odd count means the delimeter itself is escaped
                    if(count % 2 != 0)
                    {
                        // Escaped delimiter: the search goes on from the next character.
                        pos++;
                        continue;
                    }

                    composite = true;
                    return composite;
                }

                // No escape directly before the delimiter, which includes a delimiter at position
                // 0.
                composite = true;
                return composite;
            }
        }	
        catch(Exception ex)
        {
            // Any failure is only logged, and the element is treated as simple.
            Tracer.error(ex);
        }
        }
        return composite;
    }  

    /**
     * Checks and removes the escape chars from the EDI data.
     * 
     * @return String value of the filtered data from escape chars.
     */    
    public String removeEscapes(String element) throws VelnonexException
    {
        return removeEscapes(element, getEscape());
    }

    /**
     * Checks and removes the escape chars from the EDI data.
     * 
     * @return String value of the filtered data from escape chars.
     */    
    public static String removeEscapes(String element, String escape) throws VelnonexException
    {
        // Nothing changes when the escape is empty or absent. Each escape is dropped, but one that
        // directly follows a removed escape is kept as a literal and skipped. Example with escape
        // ?: a?+b becomes a+b, and a??b becomes a?b.
        int next = 0;

        // remove escape sequences from elements - this is also for later use by composite elements
        if(escape.length() > 0 && ((next = element.indexOf(escape)) > -1))
        {			
            // remove the first occurence of escape seq
            StringBuffer st = new StringBuffer(element);
            st.deleteCharAt(next);

            if(st.indexOf(escape, next) == next)
                next++;

            // find all the other occurrences of escape sequence and remove them
            while((next = st.toString().indexOf(escape, next)) > -1)
            {
                st.deleteCharAt(next);

                if(st.indexOf(escape, next) == next)
                    next++;

            }

            element = st.toString();
        }

        return element;
    }


    /**
     * Resets element position to the zero position. This is needed for restart the 
     * process of parsing the same data.
     * 
     */
    public void resetElementPosition()
    {
        this.elementPosition = 0;
    }


    /**
     * Sets the specified Delimeter set to the current transaction parsing process. This
     * setting is important for the transaction process, because the tokenizer uses it to
     * interprete the received data.
     * 
     * @param delim <code>Delimeter</code> object.
     */
    public void setDelimetrs(Delimiters delim)
    {
        this.delimiters = delim;
    }

    /**
     * Sets the EDI data that is to be parsed to the tokenizer. If an EDI data is already set, 
     * it's replaced by the new one.
     * 
     * @param data String value of the EDI data to be set for parsing.
     */
    public void setEDIData(String data)
    {
        try 
        {
            if(this.segmentTokenizer != null)
                this.segmentTokenizer = null;

            // A fresh DebugInfo for each data set restarts positions and the error count. The
            // tokenizer is built with returnDelim true, so segment terminators arrive as separate
            // tokens. Delimiters must be set first; otherwise the error is only logged and
            // segmentTokenizer stays null.
            debugInfo = new DebugInfo();
            
            // delimiter index 0 - segment terminator
            this.segmentTokenizer = new SegmentTokenizer(data, this.delimiters.getDelimeter(0), true, debugInfo);
        } 
        catch(Exception ex) 
        {
            Tracer.error(ex);
        }
    }

    /**
     * Returns the ID of the segment from the current segment token
     * 
     * @param segmentToken <code>String</code> value of the segment token.
     */
    public String getSegmentID(String segmentToken) throws VelnonexException
    {
        // The ID is the text before the first data element delimiter (index 1). Example with +:
        // ABC+DEF gives ABC. A token without that delimiter throws CannotGetSegmentID.
        String ID = "";
        try 
        {
            // delimiter index 1 - data element delimiter
            ID = segmentToken.substring(0, segmentToken.indexOf(delimiters.getDelimeter(1)));
        }
        catch (Exception e) 
        {
            if (Tracer.isDebugEnabled()) Tracer.debug("getSegmentID() token - |" + segmentToken + "|; delimeter - |" 
                + delimiters.getDelimeter(1) + "|");
            throw new VelnonexException("CannotGetSegmentID");
        }        
        
        return ID;
    }
    

    /**
     * Sets the current element position in current segment to designated character position.
     * This is needed for restarting specific segment or element parse. 
     * 
     * 
     * @param pos <code>int</code> value specifying the new position in the segment.
     */
    public void setElementPosition(int pos)
    {
        this.elementPosition = pos;
    }

    /**
     * Sets the {@link IBISPropertyHandler IBISPropertyHandler}
     * and look for data standard property which is set by the users.
     * 
     * @param handler - {@link IBISPropertyHandler IBISPropertyHandler}
     */
    public void setPropertyHandler(IBISPropertyHandler handler)
    {
        // The flag is only ever set to true here, so a later handler with another standard does
        // not clear it. The comparison ignores case.
        this.propHandler = handler;
      
        // checking if the standard is BEMIS - just to avoid further checking the propHandler with the same way
        if(propHandler != null && this.getProperty("data.standard", "").equalsIgnoreCase("BEMIS"))
            isStandardBEMIS = true;
    }

    /**
     * Returns the value of a property specified by passed parameter.
     * 
     * @param prop - <code>String</code> value of the property key.
     */
    public String getProperty(String prop, String defaultValue)
    {
        // Returns defaultValue both when the key is missing and when no handler is set. In the
        // latter case the warning is logged twice.
        return getProperty(prop) != null ? getProperty(prop) : defaultValue;
    }


    /**
     * Returns the value of a property specified by passed search key.
     * 
     * @param prop - <code>String</code> value of the property key.
     */
    public String getProperty(String prop)
    {
        if(propHandler == null)
        {
            Tracer.warn("getProperty() IBISPropertyhandler is not set returning null");
            return null;
        }

        return propHandler.getProperty(prop);
    }

    /**
     * Returns the character position of the begining of the current segment.
     * 
     * @return <code>int</code> value of the position of the first character in the current segment 
     * starting from the begining of the stream. 
     */
    public int getCurrentSegmentPosition()
    {
        int posAdd = 0;
        
        if (this.currentSegmentPosition > 0) 
        {
            try 
            {
                // Past the first segment, the terminator length is added. Example: position 10
                // with a one-character terminator gives 11. If the delimiters cannot be read,
                // nothing is added.
                posAdd = this.getDelimiters().getDelimeter(0).length();
            } 
            catch(Exception e) {;}
        }
        
        return this.currentSegmentPosition + posAdd;
    }

    /**
     * Returns the character position of the begining of the current token from the segment.
     * 
     * @return <code>int</code> value of the position of the first character in the current token 
     * starting from the begining of the current segment. 
     */
    public int getCurrentElementPosition()
    {
        int pos = 0;

        // Stays 0 until an element has been read. The composite offset counts only once a
        // composite part has been read. Example: element at 4 and composite part at 2 give 6.
        if(this.elementPosition > 0)
        {
            pos = this.currentElementPosition;

            if(this.c_elementPosition > 0)
                pos += this.currentC_elementPosition;
        }

        return pos;
    }

    /**
     * 
     * <b>SegmentTokenizer</b> class splits the EDI data into segments.
     * 
     */
    class SegmentTokenizer
    {
        private String data;

        private int pos = 0;

        private int start = 0;
        
        private String delim;

        private boolean returnDelim = false;

        private DebugInfo info = null;

        /**
         * Constructor of the SegmentTokenizer
         * 
         * @param data <code>String</code> value of the data that is parsed.
         * @param delim <code>String</code> value of the delimeter used for the data segments.
         */
        public SegmentTokenizer(String data, String delim)
        {
            this.data = data;
            this.delim = delim;
        }

        /**
         * Constructor of the SegmentTokenizer
         * 
         * @param data <code>String</code> value of the data that is parsed.
         * @param delim <code>String</code> value of the delimeter used for the data segments.
         * @param returnDelim - flag which specifes if the delimeter is to be returned as a token of its own
         */
        public SegmentTokenizer(String data, String delim, boolean returnDelim)
        {
            this.data = data;
            this.delim = delim;
            this.returnDelim = returnDelim;
        }

        /**
         * Constructor of the SegmentTokenizer
         * 
         * @param data <code>String</code> value of the data that is parsed.
         * @param delim <code>String</code> value of the delimeter used for the data segments.
         * @param returnDelim - flag which specifes if the delimeter is to be returned as a token of its own
         * @param di - DebugInfo object to keep track of the whole message parsing process
         */
        public SegmentTokenizer(String data, String delim, boolean returnDelim, DebugInfo di)
        {
            this.data = data;
            this.delim = delim;
            this.returnDelim = returnDelim;
            
            this.info = di;
            
        }
        /**
         * Returns true if the current tokenizer instance has more segments which are not parsed.
         */
        public boolean hasMoreTokens()
        {
            // True while a delimiter lies at or after the position, or while any data is left
            // after it.
            if(data.indexOf(delim, pos) > -1)
                 return true;
            else
            {
                if(pos > -1 && pos < data.length())
                    return true;
            }

            return false;
        }

        /**
         * Returns the next segment or to be more accurate the next segment string. If no
         * further delimeter follows, the rest of the data is returned.
         */
        public String nextToken()
        {
            String token;
            
            start = pos;
    
            pos = data.indexOf(delim, start);

            // A delimiter at the current position is returned as the token itself.
            if(pos == start)
                pos += delim.length();

            if(pos > -1 && pos > start)
            {
                token = data.substring(start, pos);
            }  
            else
            {
                // No further delimiter: the rest of the data is the last token. The position moves
                // to the end, so hasMoreTokens turns false.
                token = data.substring(start);
                pos = start + token.length();
            }
            
            // With returnDelim, the position stops right after the returned text, so terminators
            // come back as tokens of their own. Example with delimiter ' and data A'B: A, then ',
            // then B.
            if(returnDelim)
                pos = start + token.length();
            else
                pos += delim.length();
            
            if(info != null && token != null && !token.equals(delim))
            {
                // Positions stored in DebugInfo are 1-based, and terminator tokens never overwrite
                // the segment recorded there.
                info.setPosition(this.start + 1);
                info.setToken(token);
            }
            
            return token;
        }

        
        /**
         * Start offset of the token most recently returned by nextToken; 0 before the first call.
         */
        public int getCurrentPosition()
        {
            return start;
        }

        /**
         * Returns a substring from the data string value, counting from the position of the tokenizer forward.
         * Cuts the string passed as parameter lenght if it is longer than the distance to the end of the message.
         * @param length  -  an int indicating the length of the substring returned
         * @return the following substring or <code>null</code> if the end of the data is reached
         */
        public String getFollowingString(int length)
        {
            String fstr = null;
            
            // Peeks ahead without moving the position. Returns null at the end of the data, and a
            // shorter string near it.
            if(pos > -1 && pos < data.length())
            {
                if((pos + length) < data.length())
                    fstr = data.substring(pos, pos + length);
                else
                    fstr = data.substring(pos);
            }
            
            return fstr;
        }
    }
    
    /**
     * 
     * <b>DebugInfo</b> class - class for holding and managing information about the current parsing  
     * data processing.
     * 
     * The class is used as storage object for parsing information. The parser or tokenizers write directly
     * to the class object and keeps track of the parsing process. 
     * The information inside this class is used when errors occur and when 
     * estimation about the parsing process is needed.
     */ 
    public class DebugInfo
    {
        /**
         * Positions come from SegmentTokenizer and are 1-based. The offset is added to them
         * wherever a position is reported.
         */
        private int dataPosition = 0;
        
        private int offset = 0;
        
        private int endOffset = 0;
        
        private String dataToken = null;
        
        private String message = null;
        
        private int errorCount = 0; 

        private long initTimestamp = 0;
        
        public DebugInfo()
        {
            // Start time for the progress and time estimates below.
            initTimestamp = System.currentTimeMillis();
        }

        public void setPosition(int pos)
        {
            this.dataPosition = pos;
        }

        public void setOffset(int pos)
        {
            this.offset = pos;
        }

        public void setEndOffset(int pos)
        {
            this.endOffset = pos;
        }
        
        public void setEDIMessage(String msg)
        {
            this.message = msg;
        }
        
        public boolean isEDIMessageSet()
        {
            return message != null;
        }
        
        public void setToken(String token)
        {
            this.dataToken = token;
        }

        public int getPosition()
        {
            return this.dataPosition;
        }            

        public int getOffset()
        {
            return this.offset;
        }        
        
        public int getEndOffset()
        {
            return this.endOffset;
        }        

        public String getToken()
        {
            return this.dataToken;
        }

        public void registerError()
        {
            errorCount++;
        }

        public int getErrorCount()
        {
            return errorCount;
        }
        
        public double getParserProgress()
        {
            // if there is an EDI message set
            if(this.message != null)
            {
                // Percent of the message passed, rounded to two places. Example: position 1 of a
                // 3-character message gives 33.33. Returns -1 when no message is set.
                double progress = ((double)getPosition()/(double)message.length()) * 100.0;

                // round to two decimal places
                int places = 2;
                return Math.round(progress*Math.pow(10,places))/Math.pow(10,places);
            }
            
            return -1;
        }

        public double getEstimatedTime()
        {
            long processedTime = System.currentTimeMillis() - initTimestamp;
            
            double progress = getParserProgress();
            
            // Extrapolates total run time from elapsed time and percent done. Example: 2000 ms at
            // 25% gives 8000 ms in total, so 6000 ms are left.
            return (double)processedTime/progress * 100.0;
        }
        
        
        public double getLeftTime()
        {
            long processedTime = System.currentTimeMillis() - initTimestamp;
            
            double progress = getParserProgress();
            
            double estimated = (double)processedTime/progress * 100.0; 
            
            return estimated - (double)processedTime;
        }
        
        public String getEstimatedTimeFormatted()
        {
            long processedTime = System.currentTimeMillis() - initTimestamp;
            
            double progress = getParserProgress();
            
            double estimated = (double)processedTime/progress * 100.0; 
            
            return " Estimated time: " + formatDuration(estimated) + "  left: " + formatDuration(estimated - processedTime);
        }
        
        /**
         * The position shown is position plus offset. Line and column appear only when a message
         * is set.
         */
        public String getInfo()
        {
            String[] location = getPositionLocation();
            String info = "";
            
            if(location[0].equals("-1"))
            {
                info = "\n\nDebug info:" +
                "\n position - " + (getPosition() + getOffset()) +
                ";\n data - " + getToken() + ";\n processed: " + getParserProgress() + "%;" + 
                "\n" + getEstimatedTimeFormatted() + ";" + 
                "\n error count: " + getErrorCount();
            }
            else
            {
                info = "\n\nDebug info:" +
                "\n position - " + (getPosition() + getOffset()) + " ;\n line - " + location[0] + 
                " ; col - " + location[1] + ";\n data - " + getToken() + ";\n processed: " + getParserProgress() + "%;" + 
                "\n" + getEstimatedTimeFormatted() + ";" + 
                "\n error count: " + getErrorCount();
            }
            
            return info; 
                         
        }
        
        private String formatDuration(double duration)
        {
            // Splits milliseconds into whole hours, minutes and seconds, dropping the remainder.
            // Example: 3725000 ms gives 1h:2m:5s.
            long durationMilisec = Long.parseLong(Formatter.formatNumber("" + duration, "double", "long"));

            int hours = Integer.parseInt(Formatter.formatNumber("" + (durationMilisec/3600000), "double", "int"));
            
            long rest = durationMilisec - hours * 3600000;
            
            int minutes = Integer.parseInt(Formatter.formatNumber("" + (rest/60000), "double", "int"));
            
            rest = durationMilisec - hours * 3600000 - minutes * 60000;
            
            int seconds = Integer.parseInt(Formatter.formatNumber("" + (rest/1000), "double", "int"));
           
            return hours + "h:" + minutes + "m:" + seconds + "s";
        }
        
        private String[] getPositionLocation()
        {
            int index = getPosition() + getOffset();
            
            String eol = "\n";
            
            if(message != null)
            {
                int pos = 0;
                int lastPos = 0;
                int col = 0;
                int line = 1;
                
                // count the lines from the begining of the message up to the position
                while(((pos = message.indexOf(eol, lastPos + 1)) > 0) && (pos <= index) && pos + 1 <= message.length() - 1)
                {
                    // Lines are 1-based and count each \n at or before the index. The search
                    // starts after index 0, so a newline at index 0 or as the last character is
                    // never counted.
                    line++;
                    lastPos = pos;
                }

                // get column of error                
                col = index - lastPos;

                if(line > 1)
                    col--;
                
                String[] location = {"" + line, "" + col };
                return location;
            }
            
            // No message set, so getInfo prints no line or column.
            String[] location = {"-1","-1"};

            return location;
        }
        
    }
}
