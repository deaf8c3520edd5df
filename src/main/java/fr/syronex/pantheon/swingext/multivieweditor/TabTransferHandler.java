package fr.syronex.pantheon.swingext.multivieweditor;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.TransferHandler;

/**
 * Transfer handler shared by the two tab panes of a GMultiviewEditor: the dragged payload is the
 * source pane, whose dragged tab is moved to the pane and place of the drop. While a drag is over
 * a pane, a glass pane shows where the tab would go.
 */
final class TabTransferHandler extends TransferHandler
{
	/**
	 * A JVM-local flavor: the pane object itself is the payload, and it only works inside this
	 * program.
	 */
	private final DataFlavor _localObjectFlavor =
			new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + DnDTabbedPane.class.getName(),
					"DnDTabbedPane");
	/**
	 * Set when a drag starts and cleared in exportDone; while null, every drop is refused.
	 */
	private DnDTabbedPane _source;
	private GhostGlassPane _glassPane;
	private JRootPane _rootPane;
	/**
	 * The glass pane of the window before the drag, put back when the drag ends.
	 */
	private Component _savedGlassPane;
	
	@Override
	protected Transferable createTransferable(JComponent component)
	{
		// Only DnDTabbedPane instances are given this handler, so the cast holds.
		_source = (DnDTabbedPane) component;
		return new TabSelection(component, _localObjectFlavor);
	}
	
	@Override
	public int getSourceActions(JComponent component)
	{
		return TransferHandler.MOVE;
	}
	
	@Override
	public boolean canImport(TransferSupport support)
	{
		// Only tabs of a pane of this handler, dropped on such a pane, are accepted.
		if (!support.isDrop() || _source == null
				|| !support.isDataFlavorSupported(_localObjectFlavor)
				|| !(support.getComponent() instanceof DnDTabbedPane)) {
			return false;
		}
		// Swing's own drop marker is hidden; the glass pane line replaces it.
		support.setShowDropLocation(false);
		DnDTabbedPane target = (DnDTabbedPane) support.getComponent();
		int index = target.getTargetTabIndex(support.getDropLocation().getDropPoint());
		showDropLine(target, index);
		return true;
	}
	
	@Override
	public boolean importData(TransferSupport support)
	{
		// Checked again here, because a drop may arrive without a fresh canImport, and this also
		// places the line for the final point.
		if (!canImport(support)) {
			return false;
		}
		try {
			DnDTabbedPane source = (DnDTabbedPane) support.getTransferable().getTransferData(_localObjectFlavor);
			DnDTabbedPane target = (DnDTabbedPane) support.getComponent();
			int dragIndex = source.getDragTabIndex();
			// Counted before the move; exportTab corrects it for a move within one pane.
			int index = target.getTargetTabIndex(support.getDropLocation().getDropPoint());
			// Guards against a drag index that no longer names a tab, for example after a tab was
			// closed during the drag.
			if (dragIndex < 0 || dragIndex >= source.getTabCount()) {
				return false;
			}
			source.exportTab(dragIndex, target, index);
			return true;
		}
		catch (UnsupportedFlavorException | IOException e) {
			return false;
		}
	}
	
	@Override
	protected void exportDone(JComponent component, Transferable data, int action)
	{
		// Runs after both a drop and a cancelled drag, so the window's glass pane is always put
		// back.
		hideDropLine();
		_source = null;
	}
	
	private void showDropLine(DnDTabbedPane target, int index)
	{
		JRootPane rootPane = target.getRootPane();
		if (rootPane == null) {
			return;
		}
		if (_glassPane == null) {
			// Created once and moved from pane to pane through setTargetTabbedPane.
			_glassPane = new GhostGlassPane(target);
		}
		// Entering another window gives the first one its glass pane back before this one's is
		// taken.
		if (_rootPane != rootPane) {
			hideDropLine();
			_rootPane = rootPane;
			_savedGlassPane = rootPane.getGlassPane();
			rootPane.setGlassPane(_glassPane);
		}
		// Only the pane under the mouse shows a line.
		clearDropIndexes(target);
		target.setDropIndex(index);
		_glassPane.setTargetTabbedPane(target);
		_glassPane.setVisible(true);
		_glassPane.repaint();
	}
	
	private void hideDropLine()
	{
		if (_source != null) {
			clearDropIndexes(_source);
		}
		if (_rootPane != null) {
			// _glassPane is never null here, since _rootPane is only set after it is created.
			_glassPane.setVisible(false);
			_rootPane.setGlassPane(_savedGlassPane);
			_rootPane = null;
			_savedGlassPane = null;
		}
	}
	
	/**
	 * Clears the sibling panes as well, so the pane the mouse left stops showing its line.
	 */
	private void clearDropIndexes(DnDTabbedPane pane)
	{
		pane.setDropIndex(-1);
		if (pane.getParent() != null) {
			for (Component sibling : pane.getParent().getComponents()) {
				if (sibling instanceof DnDTabbedPane) {
					((DnDTabbedPane) sibling).setDropIndex(-1);
				}
			}
		}
	}
}
