/*
 * Gives each workflow object an id, an active flag that starts as true, and a unique id that is
 * created lazily when none was supplied. Every call to setId fires an "id" property change event
 * to the registered listeners.
 */
package com.velnonex.ibis.utils.workflow;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class DefaultWorkflowObject extends DefaultBaseObject implements I_WorkflowObject{

	private static final long serialVersionUID = 1L;
	private String myId;
	private WorkflowUID myUID = null;
    private boolean myIsActive = true;
    /**
     * Field initializers run before the constructor body, so the setId call in the constructor can
     * already fire its event.
     */
    private final PropertyChangeSupport myPropertyChangeSupport = new PropertyChangeSupport(this);


    public DefaultWorkflowObject(String id) {
       this(null, id);
    }
    
    public DefaultWorkflowObject(WorkflowUID uid, String id){
    	super();
    	this.setId(id);
    	// A null uid is allowed here; getUId creates one on its first call.
    	this.setUID(uid);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.myPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.myPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    public String getId() {
        return this.myId;
    }

    public void setId(String id) {
        String oldID = this.myId;
        this.myId = id;
        this.myPropertyChangeSupport.firePropertyChange("id", oldID, id);
    }
  

	public WorkflowUID getUId() {
	    if(myUID == null){
	    	// create new with constructor.
	    	myUID = new WorkflowUID();
	    }
	    return myUID;
	}


	public void setUID(WorkflowUID uid) {
		myUID = uid;
	}



	public boolean isActive() {
        return this.myIsActive;
    }

    public void setActive(boolean active) {
        this.myIsActive = active;
    }
    

}
