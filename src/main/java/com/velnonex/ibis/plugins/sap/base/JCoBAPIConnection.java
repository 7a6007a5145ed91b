/*
 * Runs SAP function modules over the destination that JCoBase.connect sets up, and acts as an
 * IBISTransaction whose commit and rollback call the BAPI transaction modules. Callers connect
 * first, get functions from createFunction, fill and execute them, and may wrap the calls in
 * beginStatefulConnection and endStatefulConnection so they share one SAP session.
 */
package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.server.transaction.IBISTransaction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRepository;

public class JCoBAPIConnection extends JCoBase implements IBISTransaction
{	
	private static final IBISTracer Tracer = IBISTracer.getTracer(JCoBAPIConnection.class);
	
	
	public JCoBAPIConnection(ConnectionSettings connectionSettings)
	{
		super(connectionSettings);
	}
	
	@Override
	protected String getLowestPossibleSapRelease()
	{
		// connect rejects any partner release that sorts below this string.
		return "31H";
	}
	
	public void execute(JCoFunction function) throws JCoException
	{
		Tracer.debug("execute(function=" + function.getName() + ")");
		// connectionDestination stays null until connect() has run.
		function.execute(connectionDestination);
		Tracer.debug("execute(function=" + function.getName() + ") done");
	}

	@Override
	public void commit() throws VelnonexException, JCoException
	{
		Tracer.debug("commit()");
		// The BAPI commit acts on the SAP session it runs in, so it covers only earlier calls made
		// within the same stateful context.
		execute(createFunction("BAPI_TRANSACTION_COMMIT"));
		Tracer.debug("commit() done");
	}

	@Override
	public void rollback() throws VelnonexException, JCoException
	{
		Tracer.debug("rollback()");
		execute(createFunction("BAPI_TRANSACTION_ROLLBACK"));
		Tracer.debug("rollback() done");
	}

	@Override
	public Object getConnection()
	{
		// Always null; commit and rollback work through the destination instead.
		return null;
	}
	
	public JCoFunction createFunction(String name) throws VelnonexException, JCoException
	{
		Tracer.debug("createFunction(name=" + name + ")");
		
		JCoRepository repository = connectionDestination.getRepository();
		try
		{
			// Names are looked up upper-cased. A missing template and any lookup error both end in
			// a VelnonexException with the same message; for a missing template, the catch wraps
			// it once more.
			JCoFunctionTemplate ft = repository.getFunctionTemplate(name.toUpperCase());
			
			if (ft == null)
				throw new VelnonexException("Problem retrieving the JCoFunction object from the SAP repository for the function '" + name + "'.");
				
			return ft.getFunction();
		} 
		catch (Exception ex)
		{
			throw new VelnonexException("Problem retrieving the JCoFunction object from the SAP repository for the function '" + name + "'.", ex);
		}
	}

	/**
	 * JCoContext.begin(JCoDestination):
	 * Starts a stateful context for the destination, so that the following JCo calls 
	 * use the same SAP session until JCoContext.end() is called.
	 */
	public void beginStatefulConnection()
	{
		JCoContext.begin(connectionDestination);
	}
	
	/**
	 * JCoContext.end(JCoDestination):
	 * Ends the stateful context for the destination that was started with 
	 * beginStatefulConnection().
	 * 
	 * @throws JCoException
	 */
	public void endStatefulConnection() throws JCoException
	{
		JCoContext.end(connectionDestination);
	}
	
	
	
}
