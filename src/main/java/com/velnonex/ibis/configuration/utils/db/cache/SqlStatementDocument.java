/*
 * Builds the XML sent for a batch of SQL statements: a DB_Wizard root whose Action attribute is
 * SELECT or COMMIT, a copy of the property handler's document root under ConnectionProperties, and
 * a Queries element holding one Query per statement, in list order.
 */
package com.velnonex.ibis.configuration.utils.db.cache;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SqlStatementDocument
{
  private static final String ELEMENT_NAME_ROOT = "DB_Wizard";
  private static final String ELEMENT_NAME_CONN_PROP = "ConnectionProperties";
  private static final String ELEMENT_NAME_QUERIES = "Queries";
  private static final String ELEMENT_NAME_QUERY = "Query";
  private static final String ATTRIBUTE_NAME_ACTION = "Action"; 
  
  private Element fRootElement = null;
  private IBISPropertyHandler fPropertyHandler;
  
  public SqlStatementDocument(IBISPropertyHandler ph)
  {
    if(ph == null)
      return;
    fPropertyHandler = ph;
  }
  
  public void addSqlStatements(List<String> sqlStatementList)
  {
    Element queries = DocumentHelper.createElement(ELEMENT_NAME_QUERIES);
    // The prefix test is case-sensitive and looks at the very first character, so a first
    // statement of "select x" or " SELECT x" gives a COMMIT document.
    for (String statement : sqlStatementList) 
    {
      // the first statement decides whether the document selects or commits
      if(fRootElement == null)
        init(statement.startsWith("SELECT"));
      
      Element query = DocumentHelper.createElement(ELEMENT_NAME_QUERY);
      query.setText(statement);
      queries.add(query);
    }
    // DBManagerCache calls this only with a non-empty list, so the loop has created the root by
    // this point.
    fRootElement.add(queries);
  }
  

  public Document getDocument()
  {
    return DocumentHelper.createDocument(fRootElement);
  }
  private void init(boolean select)
  {
    fRootElement = DocumentHelper.createElement(ELEMENT_NAME_ROOT);
    if(select)
      fRootElement.addAttribute(ATTRIBUTE_NAME_ACTION, "SELECT");
    else
      fRootElement.addAttribute(ATTRIBUTE_NAME_ACTION, "COMMIT");
    
    Element prop = DocumentHelper.createElement(ELEMENT_NAME_CONN_PROP);
    // createCopy attaches a copy, so the handler's own document is not moved into this tree.
    prop.add(fPropertyHandler.getDocument().getRootElement().createCopy());
    fRootElement.add(prop);
  }
}
