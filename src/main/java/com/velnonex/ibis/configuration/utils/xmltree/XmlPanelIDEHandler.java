/*
 * Runs as a background thread that, every 100 ms, checks the caret of the watched panel's active
 * text area on the Swing event thread and shows a hint popup beside it. It times how long the
 * caret rests on one offset. After 10 s it offers a jump to a method named by the token under the
 * caret, or a jump back when the panel holds a position from before a jump. After 60 s with no
 * such position it shows a general hint. Any caret move hides the popup. The loop idles until
 * setSyntaxCheckNeeded supplies a panel.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.syntaxcheck.javascript.JSHint4Java;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.Token;

/**
 * Background thread that periodically checks the caret position of an XML panel
 * and shows popup hints for jumping to and back from method implementations.
 */
public class XmlPanelIDEHandler extends Thread {
	   
	/**
	 * One tracer shared by all instances; debug output is guarded by isDebugEnabled.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(XmlPanelIDEHandler.class);

	/**
	 * Null until setSyntaxCheckNeeded is called; while null the run loop only sleeps.
	 */
	XmlPanel panel;
	public String lastCheckedMD5 = "";
	boolean syntaxCheckNeeded = false;
	public JSHint4Java.ParseResult javaScriptSyntaxCheck;

	/**
	 * Popup currently on screen, or null when none; hideToolTip uses null to mean nothing to hide.
	 */
	private Popup jumpInfoPopup = null;
    JSHint4Java parser = null;
    
    
	public XmlPanelIDEHandler(){
		if (Tracer.isDebugEnabled())
		Tracer.debug("XmlPanelSyntaxValidator.init<>:");
		
	}
	
	public void setSyntaxCheckNeeded(XmlPanel panel){
		this.panel  = panel;
		this.syntaxCheckNeeded = true;
	}  
	/**
	 * Static, so shared by every handler: a component with an entry already has a tooltip shown,
	 * and showToolTip does nothing for it until hideToolTip removes the entry.
	 */
	private static HashMap toolTipMap = new HashMap();
	/**
	 * Shows at most one tooltip per component at screen coordinates x, y; clicking the tooltip
	 * hides it.
	 */
	public void showToolTip(final JComponent component, String tip , int x, int y){
		
		JToolTip tooltip = (JToolTip) toolTipMap.get(component);
		
		if(tooltip == null){
			tooltip = component.createToolTip();
			toolTipMap.put(component, tooltip);
		    PopupFactory popupFactory = PopupFactory.getSharedInstance();
		    tooltip.setTipText(tip);		    
		    jumpInfoPopup = popupFactory.getPopup(component, tooltip, x, y);
		    jumpInfoPopup.show();	
		    tooltip.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
						XmlPanelIDEHandler.this.hideToolTip(component);
					
				}
			});
		}
	}
	
	/**
	 * Besides hiding, resets the caret tracking, so the next check sees the caret as moved and
	 * restarts the wait. Clicking a tooltip while the caret stays put brings it back 10 s later.
	 */
	public  void hideToolTip(JComponent component){
		if(jumpInfoPopup!=null){
			if (Tracer.isDebugEnabled())
			Tracer.debug("hideToolTip()");
			jumpInfoPopup.hide();
			toolTipMap.remove(component);
			jumpInfoPopup= null;
			selection = -1;
			selectionSartTime = -1;
		}
	}
	
	/**
	 * Caret offset seen on the last check and the time in ms when the caret arrived there; -1
	 * means not yet recorded.
	 */
	public int selection = -1;
	public long selectionSartTime = -1;
	
	private void checkShowJumpPopup(){
	
		// Returns early unless a panel is set and both it and its method panel are showing.
		if(panel == null || panel.methodPanel == null || !panel.isShowing() || !panel.methodPanel.isShowing())
			return;

		try{
			XmlPanelChild child  = panel.getActiveComponent();
			if(child instanceof XmlTextArea){
				int cPos =  ((XmlTextArea)child).getTextArea().getCaretPosition(); 
				int lineNumber =((XmlTextArea)child).getTextArea().getLineOfOffset(cPos);
				Rectangle rect = ((XmlTextArea)child).getTextArea().modelToView(cPos);
				Point textAreaLocation = ((XmlTextArea)child).getTextArea().getLocation();
				// A null caret rectangle or location counts as 0 on that axis.
				int y = (rect == null ? 0 : rect.y) +  (textAreaLocation == null ? 0 :textAreaLocation.y);
				int x = (rect == null ? 0 : rect.x) +  (textAreaLocation == null ? 0 :textAreaLocation.x); 
				// Converts to screen coordinates, shifted right by the method panel's width: caret
				// x 40, text area x 0, panel x 100 on screen, method panel 200 wide gives x 340.
				x += panel.getLocationOnScreen().x + panel.methodPanel.getWidth();
				y += panel.getLocationOnScreen().y;
				
				boolean selectionChanged = false;
				// A new caret offset restarts the timer.
				if(cPos != selection){
					selection = cPos;
					selectionChanged = true;
					selectionSartTime = System.currentTimeMillis();
				}
				String selectedToken = "";
				// Walks the caret line's tokens for the one containing the caret; selectedToken
				// stays empty if none does.
				Token token = ((XmlTextArea)child).getTextArea().getTokenListForLine(lineNumber);
				while(token != null){
					if(token.containsPosition(selection)){
						selectedToken = token.getLexeme();
						break;
					}
					token = token.getNextToken();
				}
				if(selectionChanged)
					hideToolTip(((XmlTextArea)child).getTextArea());
				// A positive method line means the token names a known method. With the caret set
				// at time 0, a check at 10,100 ms passes because 0 < 10,100 - 10,000.
				if(panel.methodPanel.getMethodLine(selectedToken)>0 && selectionSartTime >0 && selectionSartTime < (System.currentTimeMillis() -10* 1000)){
					showToolTip(((XmlTextArea)child).getTextArea(), BasePanel.getLangString("XmlPanel.IDE.JumpToImplementationPopup"), x, y);
					return;
				}
				else if(panel.positionBeforeJump >-1 && selectionSartTime >0 && selectionSartTime < (System.currentTimeMillis() -10* 1000)){
					// getLineOfOffset counts from 0, so 1 is added before looking up the method
					// name.
					int targetLine = ((XmlTextArea)child).getTextArea().getLineOfOffset(panel.positionBeforeJump)+1;
					String targetMethod = panel.methodPanel.getMethodName(targetLine);
					if(StringUtil.isSet(targetMethod))
						showToolTip(((XmlTextArea)child).getTextArea(), BasePanel.getLangString("XmlPanel.IDE.JumpBackToMethodPopup", new String[]{targetMethod} ), x, y);
					else
						showToolTip(((XmlTextArea)child).getTextArea(), BasePanel.getLangString("XmlPanel.IDE.JumpBackPopup"), x, y);
					return;
				}
				else if(panel.positionBeforeJump <0 && selectionSartTime >0 && selectionSartTime < (System.currentTimeMillis() -60* 1000)){
					showToolTip(((XmlTextArea)child).getTextArea(), BasePanel.getLangString("XmlPanel.IDE.generalJumpAdvise"), x, y);
					return;
				}
				else{
					hideToolTip(((XmlTextArea)child).getTextArea());	
				}
			}
		
		}catch(Exception e){
		}
			
		
	}
	
	/**
	 * The loop has no exit condition. invokeAndWait blocks this thread until the check is done on
	 * the event thread, so two checks never overlap; errors are logged and polling goes on.
	 */
	@Override
	public void run() {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("XmlPanelSyntaxValidator.run()");
		}
	
					
		while (true) {
			try {
				Thread.sleep(100);
				if(panel!=null){
					try{
						SwingUtilities.invokeAndWait(this::checkShowJumpPopup);
					}catch (Exception ex) {
						Tracer.error(ex);
					}
					// Only cleared here; the flag does not change what the loop does.
					if(this.syntaxCheckNeeded){
						this.syntaxCheckNeeded = false;
					}
					
				}
			} catch (Exception ex) {
				Tracer.error(ex);
			}
		}
		// end while
	}
	
	

}
