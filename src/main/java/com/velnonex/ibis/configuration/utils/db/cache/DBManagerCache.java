/*
 * Queues SQL statements and sends them to the server in one batch. commitChangesToServer wraps the
 * queue with the current connection properties in a SqlStatementDocument, compresses it, sends it
 * through the blocking IBISClient and parses any reply bytes as XML.
 */
package com.velnonex.ibis.configuration.utils.db.cache;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.dom4j.Document;

public class DBManagerCache 
{
  private static final IBISTracer TRACER = IBISTracer.getTracer(DBManagerCache.class);
  
  private  SQLStatmentList     fSqlStatementList = null;
  private  IBISPropertyHandler fDBPropertyHandler = null;
  
  public DBManagerCache(IBISPropertyHandler dbPropertyHandler)
  {
    fDBPropertyHandler = dbPropertyHandler;
    fSqlStatementList = new SQLStatmentList();
  }
  
  /**
   * Text with semicolons is split and each piece re-enters this method; "A;;B" yields "A", "" and
   * "B", and pieces that StringUtil.isSet rejects are skipped. The list itself drops a statement
   * equal to the last queued one.
   */
  public void addSqlStatement(String statement)
  {
    if(statement.contains(";"))
    {
      String[] sqlStatementList = statement.split(";");
      for (String sqlStatement : sqlStatementList) {
        addSqlStatement(sqlStatement);
      }
    }
    else if(StringUtil.isSet(statement))
      fSqlStatementList.add(statement); 
  }
  
  /**
   * Returns null when nothing is queued, no client exists, the reply is empty or an IOException
   * occurs; when there is no client the queue is kept for a later call.
   */
  public Document commitChangesToServer() throws VelnonexException
  {
    if(fSqlStatementList != null && !fSqlStatementList.isEmpty())
    {
      SqlStatementDocument sqlStatementDoc = new SqlStatementDocument(fDBPropertyHandler);
      sqlStatementDoc.addSqlStatements(fSqlStatementList);
      
      String fileType = XmlUtil.compressDocument(sqlStatementDoc.getDocument(), "DB_Wizard");
      I_IBISClientInterface client = IBISClient.getBlockingInstance();
      if(client == null)
        return null;
      
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        client.downloadFile(CurrentUser.getName(), "db_wizard_action", fileType, out);
        out.flush();
        if(out.size() > 0)
          return XmlUtil.getDocument(new ByteArrayInputStream(out.toByteArray()));
        else
          return null;
      } catch (VelnonexException e) {
        throw e;
      } catch (IOException e) {
        TRACER.error("commitChangesToServer()",e);
        return null;
      } finally {
        FileUtil.close(out);
        // Runs after every send attempt, so the queue is emptied even when a VelnonexException is
        // rethrown.
        clear();
      }
    }
    return null;
  }
  
  public void setDBPropertyHandler(IBISPropertyHandler dbPropertyHandler)
  {
    this.fDBPropertyHandler = dbPropertyHandler;
  }
  
  public void clear()
  {
    fSqlStatementList.clear();
  }
}
