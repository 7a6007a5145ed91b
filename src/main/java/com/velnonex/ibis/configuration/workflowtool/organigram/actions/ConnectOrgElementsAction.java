/*
 * Links two organigram draw elements with a connection line. perform builds an OrgConnectionLine
 * from the stored source and target, asks OrganigramValidator whether the surface accepts it, and
 * adds it only if it does.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramValidator;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgConnectionLine;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ConnectOrgElementsAction extends AbstractToolsetAction
{
    private OrganigramDrawSurface drawSurface;
    
    private DrawElement sourceDrawElement;
    
    private DrawElement targetDrawElement;

    public ConnectOrgElementsAction(OrganigramDrawSurface drawSurface, DrawElement sourceDrawElement, DrawElement targetDrawElement)
    {
        this.drawSurface = drawSurface;
        
        this.sourceDrawElement = sourceDrawElement;
        
        this.targetDrawElement = targetDrawElement;
        
        setName(getLangString("Connect"));
    }
    
    public void perform(ActionEvent evt) throws VelnonexException
    {
        // If the surface or either element is null, the action does nothing and throws nothing.
        if(this.drawSurface == null || this.sourceDrawElement == null || this.targetDrawElement ==null) return;
        
        // The line is built before validation so the validator can check this exact source and
        // target pair on the surface.
        OrgConnectionLine connectionLine = new OrgConnectionLine(this.sourceDrawElement,this.targetDrawElement);
        
        // A rejected line is discarded, so the surface stays unchanged.
        if(OrganigramValidator.canAddConnectionLine(this.drawSurface, connectionLine)){
            this.drawSurface.addDrawElement(connectionLine, null, true);
        }
    }
    
}
