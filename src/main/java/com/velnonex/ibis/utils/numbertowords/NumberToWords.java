/*
 * Spells a number as a chain of German number words, each word prefixed with "@". For example,
 * 2021 becomes "@zwei@tausend@ein@und@zwanzig". getString splits the value into milliard, million,
 * thousand and unit groups and hands each group to a fresh instance, whose NullTo999, NullTo99 and
 * NullTo12 break it down further. The nrt field set on that helper instance decides whether a lone
 * one comes out as "@eins", "@ein" or "@eine". Values that no branch can spell, such as negatives,
 * end in a VelnonexException.
 */
package com.velnonex.ibis.utils.numbertowords;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Formatter;

public class NumberToWords {
    private static final IBISTracer Tracer = IBISTracer.getTracer(Formatter.class);
    private long m_nr;
               

    private static enum NrTypes {
        Count, Feminin, Masc
    };

    private NrTypes nrt = NrTypes.Count;
 
    public NumberToWords(long i) {
        
        m_nr = i;
        
    }
    public String getString() throws VelnonexException {
       
        long milliard = 1000000000;
        long million = 1000000;
        long tausend = 1000;
        // Below 1000 no group split is needed, and 0 yields an empty string because NullTo12
        // returns "" for zero.
        if (m_nr < 1000 )
            return   NullTo999( ); 
       String ret = "";
       // Each count is taken from what remains after the higher groups are subtracted. A count
       // above 999 later makes NullTo999 throw "number out of range".
       int md = (int)(m_nr / milliard);
        if (md != 0)
        {
             NumberToWords c = new NumberToWords(md);
             // The feminine form makes a single milliard read "@eine@milliarde".
             c.nrt = NrTypes.Feminin;
          ret += c.NullTo999();
          if (md == 1)
              ret += "@milliarde";
          else
              ret += "@milliarden";
        }
        int mn = (int)((m_nr-md * milliard)/million);
        if (mn != 0)
        {
            NumberToWords v = new NumberToWords(mn);
            // The feminine form makes 1000000 read "@eine@million".
            v.nrt = NrTypes.Feminin;
            ret += v.NullTo999();
            if (mn == 1)
                ret += "@million";
            else
                ret += "@millionen";
         } 
        int tz = (int)((m_nr - md * milliard - mn * million )/tausend);
        if (tz != 0)
        {
          if(Tracer.isDebugEnabled()){
          Tracer.debug("numberToWords - get thausend for:"+tz);}
          NumberToWords v = new NumberToWords(tz);
          // The masculine form makes 1000 read "@ein@tausend".
          v.nrt = NrTypes.Masc;
          ret += v.NullTo999() + "@tausend" ;
       }
       // Example: 1001 leaves einheit 1, which a default Count instance spells, giving
       // "@ein@tausend@eins".
       int einheit = (int)(m_nr - md * milliard -
                                     mn * million  - tz * tausend  );

       if (einheit != 0)
       {
          NumberToWords b = new NumberToWords(einheit);
          ret += b.getString();
       }
       return ret;
            
    }

    private String NullTo999( ) throws VelnonexException{
    	
        String ret = "";
        if (m_nr > 999)           
            throw new VelnonexException("number out of range");
        if (m_nr < 100)
        {
            ret = NullTo99();
            
        }
        else
        {
            // For 100, hund is 1 and the Masc helper gives "@ein@hundert". The remainder 0 then
            // adds nothing.
            int hund = (int)(m_nr / 100);
            if (hund != 0)
            {
                NumberToWords c = new NumberToWords(hund);
                c.nrt = NrTypes.Masc;
                ret = c.getString()+"@hundert" ;
            }
                NumberToWords c1 = new NumberToWords(m_nr % 100);
                ret += c1.getString();
        }
        return ret;
     }

    private String NullTo99() throws VelnonexException{
    	 
        if (m_nr > 99) 
            throw new VelnonexException("number out of range");
        if (m_nr < 13)
        {
            return NullTo12();
            
        }
        else if (13 <= m_nr && m_nr < 20)
        {
            // The teens 13 to 19 use the short stem of their last digit, so 16 becomes
            // "@sech@zehn" and 17 becomes "@sieb@zehn". The values 11 and 12 were already handled
            // by NullTo12.
            NumberToWords c = new NumberToWords(m_nr -10);
            return c.getNrCompForm()+ "@zehn";
           
        }
        else
        {
              // For 20 to 99 the unit comes first, joined by "@und". For example, 21 gives
              // "@ein@und" followed by the stem "@zwan" and "zig".
              int deci = (int)m_nr / 10;
           int unit = (int)m_nr % 10;
           String ret = "";
           if (unit != 0)
           {
              NumberToWords c = new NumberToWords(unit);
              c.nrt =  NrTypes.Masc;
              ret = c.getString() + "@und";
           }
           NumberToWords x = new NumberToWords(deci);
           // Thirty takes "ßig" instead of "zig", giving "@dreißig".
           if( deci == 3 ) ret += x.getNrCompForm()+"ßig";
           else ret += x.getNrCompForm()+"zig" ;
           return ret;
        }
    }


    private String getNrCompForm() throws  VelnonexException {

         String ret;
        if (m_nr > 9)  throw new VelnonexException("number out of range");
        ret = NullTo12();
           if (m_nr == 2) ret = "@zwan";
           if (m_nr == 6) ret = "@sech";
           if (m_nr == 7) ret = "@sieb";
           return ret;
      
     }

    private String NullTo12() throws VelnonexException {

    	String ret = "";
    	// Zero maps to an empty string so that zero groups and zero remainders add nothing.
    	// Anything outside 0 to 12 throws "unknown".
    	if(m_nr==0)ret="";
        else if (m_nr == 1) {ret=getEins();}
        else if (m_nr == 2) ret = "@zwei" ;
        else if (m_nr == 3) ret = "@drei" ;
        else if (m_nr == 4) ret = "@vier" ;
        else if (m_nr == 5) ret = "@fünf" ;
        else if (m_nr == 6) ret = "@sechs" ;
        else if (m_nr == 7) ret = "@sieben" ;
        else if (m_nr == 8) ret = "@acht" ;
        else if (m_nr == 9) ret = "@neun" ;
        else if (m_nr == 10) ret = "@zehn" ;
        else if (m_nr == 11) ret = "@elf" ;
        else if (m_nr == 12) ret = "@zwölf" ;
        else throw new VelnonexException("unknown");
        return ret;
       
    }

    
    /**
     * Only the digit 1 depends on nrt, which callers set on helper instances for feminine and
     * masculine positions.
     */
    private String getEins() {
        String ret = "";
        if (nrt == NrTypes.Count)
         ret="@eins";   
        else if  (nrt == NrTypes.Masc)
            ret = "@ein" ;
        else if  (nrt == NrTypes.Feminin)
            ret = "@eine";   
        else
         ret = "@" ;
    return ret;
    }
    
    
   
}
