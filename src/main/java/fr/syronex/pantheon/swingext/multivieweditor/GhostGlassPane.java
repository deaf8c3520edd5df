/*
 * A transparent panel that paints only the drop line of its current target pane;
 * setTargetTabbedPane changes which pane draws that line.
 */
package fr.syronex.pantheon.swingext.multivieweditor;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

final class GhostGlassPane extends JPanel
{
	private DnDTabbedPane _tabbedPane;
	
	GhostGlassPane(DnDTabbedPane tabbedPane)
	{
		_tabbedPane = tabbedPane;
		super.setOpaque(false);
	}
	
	void setTargetTabbedPane(DnDTabbedPane tabbedPane) {
		_tabbedPane = tabbedPane;
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		_tabbedPane.paintDropLine(g2);
	}
}
