/*
 * Collects warnings from XML schema processing and turns every error or fatal error into a thrown
 * exception that carries the distinct warning texts seen so far. The warning list is the only
 * state shared between warning and the throw path. It is cleared once it has been folded into an
 * exception, so a later error on the same instance only carries warnings reported after that.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Like the default {@link ErrorHandler} this {@link ErrorHandler} also does
 * abort the XSD schema parsing on {@link SAXParseException}s of the type
 * 'error' and 'fatalError', but additionally it appends any previous 'warning'
 * {@link SAXParseException} to the final {@link SAXParseException} message.
 */
public class SchemaFactoryErrorHandler implements ErrorHandler {

  static final IBISTracer Tracer = IBISTracer.getTracer(SchemaFactoryErrorHandler.class);
  
  /**
   * Stays null until the first warning, so an error with no earlier warnings is rethrown as the
   * very same exception object.
   */
  private List<SAXParseException> warningExceptions;

  @Override
  public void fatalError(SAXParseException exception) throws SAXException {
    throw decorateWithWarningsIfSet(exception);
  }

  @Override
  public void error(SAXParseException exception) throws SAXException {
    throw decorateWithWarningsIfSet(exception);
  }

  /**
   * A new SAXParseException is built because a message cannot be changed; it keeps the public id,
   * system id, line, column and stack trace of the original.
   */
  private SAXException decorateWithWarningsIfSet(SAXParseException exception) {
    if (warningExceptions == null) {
      return exception;
    } else {
      StringBuilder messageBuilder = new StringBuilder(exception.getMessage());
      appendWarningsMessages(messageBuilder);
      // Clearing here means each warning is attached to at most one thrown exception.
      warningExceptions = null;
      SAXParseException newException = new SAXParseException(messageBuilder.toString(), exception.getPublicId(),
          exception.getSystemId(), exception.getLineNumber(), exception.getColumnNumber());
      newException.setStackTrace(exception.getStackTrace());
      return newException;
    }
  }

  private void appendWarningsMessages(StringBuilder messageBuilder) {
    messageBuilder.append("\nPrevious warnings: ");
    // Duplicate texts are dropped and first-seen order is kept: warnings "A", "B", "A" append
    // "\nA\nB" after the header.
    Set<String> distinctMessages = new HashSet<String>(warningExceptions.size());
    for (SAXParseException warningException : warningExceptions) {
      String message = warningException.getMessage();
      if (!distinctMessages.contains(message)) {
        messageBuilder.append("\n").append(message);
        distinctMessages.add(message);
      }
    }
  }

  @Override
  public void warning(SAXParseException exception) throws SAXException {
    Tracer.debug("[SchemaFactoryErrorHandler] warning: ", exception);
    if (warningExceptions == null) {
      warningExceptions = new ArrayList<SAXParseException>();
    }
    warningExceptions.add(exception);
  }

}
