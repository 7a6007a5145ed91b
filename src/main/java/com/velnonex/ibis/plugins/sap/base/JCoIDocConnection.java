/*
 * Wraps the inherited connectionDestination for IDoc traffic. send takes a transaction ID from the
 * destination, sends the IDoc under it and then confirms that ID. createDocument builds IDoc
 * documents from the destination's IDoc repository. Function modules are looked up through
 * createFunction by their upper-cased name and run through execute; rollback uses both to call
 * L_IDOC_ROLLBACK_SAVE. As a transaction, commit does nothing and getConnection returns null, so
 * rollback is the only transaction call that reaches the SAP system.
 */
package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.server.transaction.IBISTransaction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRepository;

/**
 * A connection to a SAP system for the processing of IDoc messages.
 */
public class JCoIDocConnection extends JCoBase implements IBISTransaction {
	
	private final static IBISTracer Tracer = IBISTracer.getTracer(JCoIDocConnection.class);
	
	/**
	 * Constructs the connection to the SAP System.
     * @param connectionSettings
     */
    public JCoIDocConnection(final ConnectionSettings connectionSettings) {
        super(connectionSettings);
    }


    
    @Override
    protected String getLowestPossibleSapRelease() {
        return "40B";
    }
	
	/**
	 * Sends the idoc
	 * @param idoc IDocDocument
	 * @throws JCoException
	 */
    public void send(final IDocDocument idoc) throws JCoException {
    	Tracer.debug("send(idoc=...)");
		// The same TID is used for sending and confirming; confirmTID is only reached when
		// JCoIDoc.send returns without throwing.
		String tid = this.connectionDestination.createTID();
        Tracer.debug("Sending IDoc...");
		// '0' is the default IDoc version
		JCoIDoc.send(idoc, '0', this.connectionDestination, tid );
		Tracer.debug("Sent IDoc successfully");
		Tracer.debug("Confirming IDoc TID ...");
		this.connectionDestination.confirmTID(tid);
		Tracer.debug("IDoc TID confirmed.");
    }
    
	/**
	 * Creates an IDocDocument.
	 * @param idocType
	 * @param cimType - can be null
	 * @return IDocDocument
	 * @throws JCoException
	 * @throws IDocMetaDataUnavailableException
	 */
    public IDocDocument createDocument(final String idocType, final String cimType) throws JCoException, IDocMetaDataUnavailableException {
    	Tracer.debug("createDocument(idocType=" + idocType + ", cimType=" + cimType + ")");
		IDocRepository repository = JCoIDoc.getIDocRepository(this.connectionDestination);
		// An unset cimType, as judged by StringUtil.isNotSet, selects the factory overload that
		// takes only the IDoc type; otherwise the CIM type is passed as well.
		if (StringUtil.isNotSet(cimType)) {
			return JCoIDoc.getIDocFactory().createIDocDocument(repository, idocType);
		} else {
			return JCoIDoc.getIDocFactory().createIDocDocument(repository, idocType, cimType);
		}
    }
    
    
	/**
	 * @see com.velnonex.ibis.server.transaction.IBISTransaction#commit()
	 */
	@Override
    public void commit() throws VelnonexException, JCoException {
		// do nothing
	}

	/**
	 * @see com.velnonex.ibis.server.transaction.IBISTransaction#rollback()
	 */
	@Override
    public void rollback() throws VelnonexException, JCoException {
		Tracer.debug("rollback()");
		// A new function object is looked up on every rollback, so a failed lookup surfaces as
		// VelnonexException before anything runs.
		this.execute(this.createFunction("L_IDOC_ROLLBACK_SAVE"));
		Tracer.debug("rollback() done");
	}

	/**
	 * @see com.velnonex.ibis.server.transaction.IBISTransaction#getConnection()
	 */
	@Override
    public Object getConnection() {
		return null;
	}

	/**
	 * Executes the given function.
	 * @param function
	 */
	public void execute(final JCoFunction function) throws JCoException {
		Tracer.debug("execute(function=" + function.getName() + ")");
		function.execute(this.connectionDestination);
		Tracer.debug("execute(function=" + function.getName() + ") done");
	}
    
    /**
     * Creates a function.
     * @param name
     * @return JCoFunction
     */
    public JCoFunction createFunction(final String name) throws VelnonexException, JCoException {
    	Tracer.debug("createFunction(name=" + name + ")");
    	JCoRepository repository = this.connectionDestination.getRepository();
		try {
			// The name is upper-cased first, so 'l_idoc_rollback_save' and 'L_IDOC_ROLLBACK_SAVE'
			// resolve to the same template.
			JCoFunctionTemplate ft = repository.getFunctionTemplate(name.toUpperCase());
			if (ft != null) {
				return ft.getFunction();
			} else {
				throw new VelnonexException("Problem retrieving the JCoFunction object from the SAP repository for the function '" + name + "'.");	
			}
		} catch (Exception ex) {
			// Every exception from the lookup inside this try is caught here, including the one
			// thrown above for a null template, and is rethrown as VelnonexException with the
			// original as its cause.
			throw new VelnonexException("Problem retrieving the JCoFunction object from the SAP repository for the function '" + name + "'.", ex);
		}
    }
}
