/*
 * Swing panel that stacks child components as named cards under a CardLayout and shows one at a
 * time by name. It remembers the name last passed to showCard so callers can ask which card is up.
 */
package com.velnonex.ibis.configuration.ui.panels;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;

import java.awt.CardLayout;
import java.awt.Component;

public class CardLayoutPanel extends IBISJPanel {

	private String currentCardName;
	
	public CardLayoutPanel(){
		setLayout(new CardLayout());
	}
	
	public CardLayoutPanel(int horizontalGap, int verticalGap){
		setLayout(new CardLayout(horizontalGap, verticalGap));
	}
	
	public void addCard(Component cardComponentToAdd, String cardName) {
		if(cardComponentToAdd == null)return;
		add(cardComponentToAdd, cardName);
	}

	public void showCard(String cardName) {
		// The name is tracked only here. Before the first call it is null, even though CardLayout
		// already displays the first added card.
		currentCardName = cardName;
		CardLayout cl = (CardLayout)getLayout();
		cl.show(this, cardName);
	}

	public Component getCurrentCard() {
		//Just return the only visible component
		for(Component component : getComponents()){
			if(component.isVisible()){
				return component;
			}
		}
		//Shouldn't happen, but just in case there is no component currently visible, return null.
		return null;
	}

	public String getCurrentCardName() {
		return currentCardName;
	}
	
	public boolean isCardShown(String cardName){
		if(cardName == null){
			return (getCurrentCardName() == null);
		}
		return cardName.equals(getCurrentCardName());
	}
}
