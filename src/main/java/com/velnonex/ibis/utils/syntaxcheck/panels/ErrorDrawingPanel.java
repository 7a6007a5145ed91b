/*
 * Draws a gutter of red tick marks for syntax errors beside an editor and lets the user hover over
 * a mark for details or click it to jump. setParseResult stores the result as pending and
 * schedules a repaint. paintComponent then promotes it to parseResult and computes each error's
 * blockedLine pixel row, which mouseMoved and mouseClicked later hit-test against. A small square
 * at the top shows green when there are no errors and red otherwise. Clicks pass the found line
 * and column to the owning XmlPanel's scrollToPosition.
 */
package com.velnonex.ibis.utils.syntaxcheck.panels;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.syntaxcheck.javascript.JSHint4Java.ParseResult;
import com.velnonex.ibis.utils.syntaxcheck.javascript.JSHint4Java.Symbol;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class ErrorDrawingPanel extends IBISJPanel implements MouseMotionListener, MouseListener {
    private static final IBISTracer TRACER = IBISTracer.getTracer(ErrorDrawingPanel.class);

    private final XmlPanel panel;
    /**
     * parseResult is the result last painted and the one the mouse handlers read. newParseResult
     * is pending and is swapped in only on the next paint, so blockedLine rows always match what
     * is on screen.
     */
    private transient ParseResult parseResult = null;
    private transient ParseResult newParseResult = null;
    private int linesOfCode = 0;

    /**
     * Resets jump and selection state kept on the shared XmlPanel and its ideHandler, setting the
     * positions and the selection start time to -1 and clearing the checksum.
     */
    public ErrorDrawingPanel(XmlPanel panel) {
        this.panel = panel;
        this.panel.positionBeforeJump = -1;
        this.panel.ideHandler.lastCheckedMD5 = "";
        this.panel.ideHandler.selection = -1;
        this.panel.ideHandler.selectionSartTime = -1;

        addMouseMotionListener(this);
        addMouseListener(this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        this.parseResult = newParseResult;

        // The linesOfCode > 0 guard keeps the proportional scale defined; with no lines, no
        // markers are drawn.
        if (this.linesOfCode > 0 && this.parseResult != null && this.parseResult.errors != null) {
            int height = getSize().height - 40;
            g.setColor(Color.red);
            for (Symbol symbol : this.parseResult.errors) {
                symbol.blockedLine = (int) Math.round((double) (height) / (this.linesOfCode) * symbol.line);
                symbol.blockedLine += 20;
                // Two adjacent lines make each marker 2 pixels thick, matching the exact-hit test
                // on blockedLine and blockedLine + 1 in the mouse handlers.
                g.drawLine(0, symbol.blockedLine, 20, symbol.blockedLine);
                g.drawLine(0, symbol.blockedLine + 1, 20, symbol.blockedLine + 1);
            }
        }

        if (this.parseResult != null && this.parseResult.errors != null) {
            if (this.parseResult.errors.isEmpty()) {
                g.setColor(Color.green);
            } else {
                g.setColor(Color.red);
            }
            // The 8x8 status square at the top-left; mouseMoved treats y from 0 to 7 as hovering
            // over it.
            g.fill3DRect(0, 0, 8, 8, true);
        }
    }

    /**
     * Sets the new {@link ParseResult} so it is displayed as soon as repaint is triggered.
     * @param parseResult
     * @param javaScriptCode The javascript code that is associated with the parse result.
     */
    public void setParseResult(String javaScriptCode, ParseResult parseResult) {
        this.newParseResult = parseResult;
        this.linesOfCode = (int) StringUtil.getLineCount(javaScriptCode);
        // The repaint runs on the Swing event thread; until it happens, the mouse handlers keep
        // using the previous parseResult.
        SwingUtilities.invokeLater(this::repaint);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Setting the delay on the shared ToolTipManager affects every component in the
        // application, not only this panel.
        ToolTipManager.sharedInstance().setInitialDelay(0);
        try {
            if (this.parseResult != null && this.parseResult.errors != null) {

                // Exact hits on a marker's two rows are checked first, so when markers lie close
                // together the one under the pointer wins over a neighbour within tolerance.
                for (Symbol symbol : this.parseResult.errors) {
                    if (e.getY() == symbol.blockedLine || e.getY() == symbol.blockedLine + 1) {
                        this.setToolTipText("line:" + symbol.line + " chr:" + symbol.chr + " "
                                + symbol.stringInfo);
                        return;
                    }
                }

                for (Symbol symbol : this.parseResult.errors) {
                    // The fallback accepts y strictly within 6 pixels of blockedLine: blockedLine
                    // 220 matches y from 215 to 225, and the first match in list order wins.
                    if (e.getY() + 6 > symbol.blockedLine && e.getY() - 6 < symbol.blockedLine) {
                        this.setToolTipText("line:" + symbol.line + " chr:" + symbol.chr + " "
                                + symbol.stringInfo);
                        return;
                    }
                }
                if (e.getY() >= 0 && e.getY() < 8) {
                    // Adds the plural s only when the count exceeds one.
                    String unit = (this.parseResult.errors.size() > 1) ? "s" : "";
                    String tooltipText = String.format("%d error%s found.",
                            this.parseResult.errors.size(),
                            unit);
                    this.setToolTipText(tooltipText);
                    return;
                }
            }
        } catch (Exception ex) {
            TRACER.error("Error on mouseMoved:", ex);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        int line = -1;
        int chr = -1;

        if (this.parseResult != null && this.parseResult.errors != null) {

            // Unlike mouseMoved, this loop does not stop at a match, so when several markers hit,
            // the last one in list order wins.
            for (Symbol symbol : this.parseResult.errors) {
                if (e.getY() == symbol.blockedLine || e.getY() == symbol.blockedLine + 1) {
                    line = symbol.line;
                    chr = symbol.chr;
                }
            }
            if (line == -1) {
                for (Symbol symbol : this.parseResult.errors) {
                    if (e.getY() + 6 > symbol.blockedLine && e.getY() - 6 < symbol.blockedLine) {
                        line = symbol.line;
                        chr = symbol.chr;
                    }
                }
            }

        }
        // Runs even when nothing matched, passing -1 for both line and column.
        this.panel.scrollToPosition(line, chr);
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }
}
