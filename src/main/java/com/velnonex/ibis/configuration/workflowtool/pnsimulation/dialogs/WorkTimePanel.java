package com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

/**
 * JPanel to display and modify working times in a clock.
 * This Panel is used to draw and edit working times.
 */
public class WorkTimePanel extends JPanel 
{
	

	protected Dimension dim = new Dimension(400,200);
	protected String[] daysOfWeek = new String[] {"Mo.","Di.","Mi.","Do.","Fr.","Sa.","So."};
	
	/**
	 * Sized from the seven initial labels. setDaysOfWeek does not resize it, so more labels than
	 * profile days overrun the array in paint and updateMouse.
	 */
	protected WorkProfile workProfile = new WorkProfile(this.daysOfWeek.length); 
	
	protected static final BasicStroke thinStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 3f, null, 0f);
	protected static final BasicStroke defaultStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, null, 0f); 

	protected final Color WORKTIMECOLOR = new Color(208, 236, 198);
	
	//Defines the area where the "clock" will be drawn
	protected double xStart;
	protected double yStart;
	protected double width;
	protected double height;
	
	//defines the size of a single "box" representing one hour/day
	protected double boxWidth;
	protected double boxHeight;
	
	//defines which type of mouse input we receive:
	// -1 : Deactivate Worktime
	// 0 : Nothing
	// 1 : Activate Worktime
	private int mode = 0;
	
	public WorkTimePanel() {
		super();
		this.setPreferredSize(this.dim);
		this.addMouseMotionListener(new MouseMotionListener() {
			
			public void mouseMoved(MouseEvent e) {
			}
			
			public void mouseDragged(MouseEvent e) {
				updateMouse(e);
			}
		});
		this.addMouseListener(new MouseListener() {
			
			public void mouseReleased(MouseEvent e) {
				//reset mode
				mode = 0;
			}
			
			public void mousePressed(MouseEvent e) {
				updateMouse(e);
			}
			
			public void mouseExited(MouseEvent e) {
				//do nothing
				
			}
			
			public void mouseEntered(MouseEvent e) {
				//do nothing
				
			}
			
			public void mouseClicked(MouseEvent e) {
				updateMouse(e);
			}
		});
	}

	protected void updateMouse(MouseEvent e) {
		final int xMousePos = e.getX();
		final int yMousePos = e.getY();
		final int mouseButton = e.getModifiersEx();
		
		// The hit boxes are rebuilt exactly as paint lays them out, using the xStart, yStart and
		// box sizes stored by the last paint call. Change both places together.
		double xPos = this.xStart;
		
		//search through all rectangles that represent a single time slot
		for( int x = 0; x < 24; x++ ) {
			for( int y = 0; y < daysOfWeek.length; y++ ) {
			
				// The +1 pixel keeps int truncation from leaving gaps between cells. Neighbouring
				// boxes overlap by one pixel, so a point on a shared edge can match two cells.
				Rectangle box = new Rectangle((int)xPos, (int)(yStart+y*boxHeight), (int)boxWidth+1, (int)boxHeight+1);
				//if that time slot rectangle was clicked, then toggle its value
				if( box.contains(xMousePos, yMousePos) && this.isEnabled() &&
					(mouseButton & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) {

					if( mode == 0) {
						//Original Value was working -> put system in erase mode
						//Original Value was NOT working -> put system in draw mode
						//System stays in this (erase/draw) mode till the mouse button is released and a new click occurs!
						if(this.workProfile.getDataAt(x, y))
							mode = -1;
						else
							mode = 1;
					}

					//set value according to mode
					if(mode == -1)
						this.workProfile.setFalse(x, y);
					else if(mode == 1)
						this.workProfile.setTrue(x, y);
				}
			}
			xPos += boxWidth;
		}
		// Repaints on every mouse event, whether or not a slot changed.
		this.repaint();
	}

	/**
	 * @return the workProfile
	 */
	public final WorkProfile getWorkProfile() {
		return workProfile;
	}
	
	/**
	 * Sets the work profile to be visualized.
	 * 
	 * @param theWorkProfile new work profile
	 */
	public final void setWorkProfile(WorkProfile theWorkProfile) {
		// The reference is stored, not copied. Mouse edits write straight into the profile passed
		// in.
		this.workProfile = theWorkProfile;
		this.repaint();
	}

	/**
	 * @return the daysOfWeek
	 */
	public List<String> getDaysOfWeek() {
		ArrayList<String> dayList = new ArrayList<String>();
		for(int i=0; i < daysOfWeek.length; i++)
			dayList.add(daysOfWeek[i]);
		return dayList;
	}
	
	/**
	 * @param theDaysOfWeek the daysOfWeek to set
	 */
	public void setDaysOfWeek(Collection<String> theDaysOfWeek) {
		if(theDaysOfWeek != null) {
			// Null keeps the current labels. Only the labels change here; the profile's day count
			// stays as it was.
			this.daysOfWeek = theDaysOfWeek.toArray(new String[0]);
		}
		this.repaint();
	}
	
	/**
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics g) {
		// Everything below is drawn after super.paint, so the white fill covers whatever it
		// painted.
		super.paint(g);
		// Pass to Graphics2D
		Graphics2D g2 = (Graphics2D) g;
		
		// temp variable to determine free space
		FontMetrics fm = g2.getFontMetrics(getFont());
		
		// draw
		g2.setFont(getFont());
		g2.setPaint(Color.WHITE);
		
		g2.fillRect(0, 0, getWidth(), getHeight());
		
		double y = 8+getFont().getSize();
		double hourHeight = getFont().getSize() +3;
		//reserve space for a line with the hour markers 
		double yStepSize = (getHeight() - hourHeight)/this.daysOfWeek.length; 
		double x = 5; 
		double maxWidth = 0;
					
		g2.setPaint(Color.BLACK);
		for (String day : this.daysOfWeek) 
		{
			double currWidth = fm.stringWidth(day);
			if (currWidth > maxWidth) {
				maxWidth = currWidth;
			}
			g2.drawString(day, 5, (int)y);
			y += yStepSize;
		}
		
		// The grid starts after the widest day label, with a 5 px margin on each side.
		this.xStart = 5 + maxWidth + 5;
		this.yStart = 5;
		this.width = getWidth()-xStart-5;
		this.height = getHeight()-8-hourHeight;
		
		// With panel width 400 and widest label 20: xStart 30, width 365, boxWidth ≈ 15.2.
		this.boxWidth = this.width/24;
		this.boxHeight = this.height/this.daysOfWeek.length;

		//draw hours:
		y = getHeight()-hourHeight+getFont().getSize();	
		x = xStart+this.boxWidth/2;
		for( int hour = 0; hour < 24; hour++ ) {
			int currWidth = fm.stringWidth(""+hour);
			g2.drawString(""+hour, (int)x-currWidth/2, (int)y);
			
			x += this.boxWidth;
		}

		//paint background:
		x = this.xStart;
		for( int hour = 0; hour < 24; hour++ ) {
			for( int day= 0; day < this.daysOfWeek.length; day++ ) {
				Rectangle box = new Rectangle((int)x, (int)(yStart+day*boxHeight), (int)boxWidth+1, (int)boxHeight+1);
				
				//the WORKTIMECOLOR represents working times:
				if( this.workProfile.getDataAt(hour, day) ) {
					g2.setPaint(this.WORKTIMECOLOR);
				} else {
					g2.setPaint(Color.WHITE);
				}
				g2.fill(box);
			}
			x += this.boxWidth;
		}
		
		//paint clock:
		x = this.xStart;
		//paint vertical lines:
		g2.setPaint(new Color(204,204,255));
		g2.setStroke(thinStroke);
		// 25 lines bound the 24 hour columns.
		for(int hour = 0; hour < 25; hour++ ) {
			g2.drawLine((int)x, (int)yStart, (int)x, (int)(yStart+height) );
			x += this.boxWidth;
		}
		
		//paint horizontal lines:
		for(int day = 0; day < this.daysOfWeek.length+1; day++ ) {
			// One more line than days, so each row is closed top and bottom.
			g2.drawLine((int)this.xStart, (int)(yStart+day*boxHeight), (int)(xStart+24*boxWidth), (int)(yStart+day*boxHeight));
		}
	}
}
