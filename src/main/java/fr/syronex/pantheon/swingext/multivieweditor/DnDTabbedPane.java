package fr.syronex.pantheon.swingext.multivieweditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Tab pane whose tabs can be dragged, within the pane or into the other pane of a
 * GMultiviewEditor, through the transfer handler shared by both panes.
 */
final class DnDTabbedPane extends JTabbedPane
{
	/**
	 * A drag starts once the mouse has moved this many pixels from the press point.
	 */
	private static final int DRAG_THRESHOLD = 5;
	/**
	 * The drop line is 3 pixels wide, centred on a tab edge.
	 */
	private static final int LINE_WIDTH = 3;
	private static final Color LINE_COLOR = new Color(0, 100, 255);
	
	/**
	 * Index of the tab pressed last, -1 when the press missed every tab. It is kept after the
	 * release, because the drop reads it.
	 */
	private int _dragTabIndex = -1;
	/**
	 * Null once a drag has started or the mouse is released, so one press starts at most one
	 * export.
	 */
	private Point _pressPoint;
	/**
	 * Where the dragged tab would be inserted, -1 when this pane is not the drop target.
	 */
	private int _dropIndex = -1;
	
	DnDTabbedPane(TransferHandler transferHandler)
	{
		// Tabs stay in one scrolling row, which getTargetTabIndex relies on when it compares x
		// only.
		super(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		super.setTransferHandler(transferHandler);
		
		MouseAdapter dragStarter = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// -1 when the press is not on a tab.
				int index = indexAtLocation(e.getX(), e.getY());
				// A press on the tab of the selected component also tells the editor, so the
				// pane clicked last gives the current tab even when the selection did not change.
				if (index >= 0 && index == getSelectedIndex()) {
					notifySelection();
				}
				_dragTabIndex = index;
				_pressPoint = e.getPoint();
			}
			
			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (_dragTabIndex >= 0 && _pressPoint != null
						&& _pressPoint.distance(e.getPoint()) > DRAG_THRESHOLD) {
					// Cleared first, so the drag events that follow do not start a second export.
					_pressPoint = null;
					getTransferHandler().exportAsDrag(DnDTabbedPane.this, e, TransferHandler.MOVE);
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent e)
			{
				_pressPoint = null;
			}
		};
		super.addMouseListener(dragStarter);
		super.addMouseMotionListener(dragStarter);
		// Selection changes by keyboard or code tell the editor too.
		super.addChangeListener(e -> notifySelection());
	}
	
	/**
	 * @return the index of the tab being dragged, -1 when none
	 */
	int getDragTabIndex()
	{
		return _dragTabIndex;
	}
	
	/**
	 * Moves a tab (its component, title, icon, tip and tab component) into a pane, which may be
	 * this one.
	 * @param dragIndex index of the tab in this pane
	 * @param target pane receiving the tab
	 * @param targetIndex index of the tab in the target pane, counted before the move
	 */
	void exportTab(int dragIndex, DnDTabbedPane target, int targetIndex)
	{
		// Everything about the tab is read before remove, which discards it from this pane.
		Component component = getComponentAt(dragIndex);
		Component tabComponent = getTabComponentAt(dragIndex);
		String title = getTitleAt(dragIndex);
		Icon icon = getIconAt(dragIndex);
		String tip = getToolTipTextAt(dragIndex);
		boolean isEnabled = isEnabledAt(dragIndex);
		int index = targetIndex;
		// Within one pane the removal shifts the tabs after the dragged one down by one.
		if (target == this && index > dragIndex) {
			index--;
		}
		remove(dragIndex);
		target.insertTab(title, icon, component, tip, index);
		target.setEnabledAt(index, isEnabled);
		target.setTabComponentAt(index, tabComponent);
		target.setSelectedIndex(index);
	}
	
	/**
	 * @param point a point of this pane
	 * @return the index before which a tab dropped at this point is inserted
	 */
	int getTargetTabIndex(Point point)
	{
		// A point past the middle of every tab falls through and appends at the end.
		for (int i = 0; i < getTabCount(); i++) {
			Rectangle bounds = getBoundsAt(i);
			// The left half of a tab inserts before it, the right half after it.
			if (bounds != null && point.x < bounds.x + bounds.width / 2) {
				return i;
			}
		}
		return getTabCount();
	}
	
	void setDropIndex(int index)
	{
		_dropIndex = index;
	}
	
	/**
	 * Paints the line showing where the dragged tab would go, on the glass pane.
	 */
	void paintDropLine(Graphics2D g2)
	{
		Rectangle line = getDropLineRectangle();
		if (line == null || getRootPane() == null) {
			return;
		}
		// The line is in this pane's coordinates and must be moved to the glass pane's.
		Rectangle r = SwingUtilities.convertRectangle(this, line, getRootPane().getGlassPane());
		g2.setPaint(LINE_COLOR);
		g2.fill(r);
	}
	
	private Rectangle getDropLineRectangle()
	{
		if (_dropIndex < 0) {
			return null;
		}
		int count = getTabCount();
		if (count == 0) {
			// An empty pane shows the line along its left edge at its full height.
			return new Rectangle(0, 0, LINE_WIDTH, getHeight());
		}
		if (_dropIndex < count) {
			Rectangle bounds = getBoundsAt(_dropIndex);
			// Starts one pixel left so the 3-pixel line straddles the left edge of the tab.
			return new Rectangle(bounds.x - 1, bounds.y, LINE_WIDTH, bounds.height);
		}
		// Dropping after the last tab puts the line on its right edge.
		Rectangle bounds = getBoundsAt(count - 1);
		return new Rectangle(bounds.x + bounds.width - 1, bounds.y, LINE_WIDTH, bounds.height);
	}
	
	private void notifySelection()
	{
		Component selected = getSelectedComponent();
		// Only a pane placed directly in a GMultiviewEditor tells it about the selection.
		if (selected != null && getParent() instanceof GMultiviewEditor) {
			((GMultiviewEditor) getParent()).setSelectedComponent(selected);
		}
	}
}
