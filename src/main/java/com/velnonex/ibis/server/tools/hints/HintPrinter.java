/*
 * Collects startup and completion hint texts in two separate maps and writes each set to the
 * tracer as a framed block under its own headline. The constructor calls the subclass's initHints,
 * so hints added there exist before any print call. Subclass field initializers have not yet run
 * at that point. Hints added later go into the same maps.
 */
package com.velnonex.ibis.server.tools.hints;

import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * HintPrinter collects hints and prints them at startup and at completion.
 *
 */
public abstract class HintPrinter {


  /**
   * Obtained for the Migration class, so these lines are logged under that class's tracer rather
   * than HintPrinter's.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

  public static final String PRE_REMARKS_HEADLINE = "P R E   R E M A R K S";
  public static final String POST_REMARKS_HEADLINE = "P O S T   R E M A R K S";

  
  /**
   * Keys are sequence numbers assigned by addHint, but HashMap does not guarantee iterating them
   * in key order when printing.
   */
  private Map<Integer,String> hintsAtStartup = new HashMap<Integer,String>();
  private Map<Integer,String> hintsAtCompletion = new HashMap<Integer,String>();
  
  public HintPrinter() {
    super();
    initHints();
  }


  protected abstract void initHints(); 
  
  public void printStartupHints(){
    printHints(hintsAtStartup, PRE_REMARKS_HEADLINE);
  }
  
  public void printCompletionHints(){
    printHints(hintsAtCompletion, POST_REMARKS_HEADLINE);
  }

  private void printHints(Map<Integer, String> hints, String headline) {
    // An empty map prints nothing, not even the frame lines.
    if(!hints.isEmpty()){
      String prefix = "  > ";
      String lineSeparator = StringUtils.repeat("#", 63);
      
      Tracer.info("");
      Tracer.info(lineSeparator);
      Tracer.info("");
      Tracer.info(headline);
      Tracer.info("");
      
      for (Map.Entry<Integer, String> hintEntry : hints.entrySet()) {
        Tracer.info(prefix + hintEntry.getValue());
      }
      
      Tracer.info("");
      Tracer.info(lineSeparator);
      Tracer.info("");
    }
  }
  
  public void addStartupHint(String hint){
    addHint(hintsAtStartup, hint);
  }
  
  public void addCompletionHint(String hint){
    addHint(hintsAtCompletion, hint);
  }
  
  private void addHint(Map<Integer,String> map, String message){
    // The next key is the current maximum plus one, starting at 1, so with keys {1, 2} the new
    // hint gets 3. A repeated message is stored again under a new key.
    Integer lastId = 1;
    
    if(!map.isEmpty()){
      lastId = Collections.max(map.keySet());
      lastId++;
    }
    
    map.put(lastId, message);
  }
}
