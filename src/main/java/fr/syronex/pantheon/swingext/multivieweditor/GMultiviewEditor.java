/*
 * Hosts views as tabs in two drag-and-drop tabbed panes, side by side in a split pane whose left
 * pane starts collapsed. Subclasses add, remove, select and retitle views through the protected
 * final methods, and they supply the selection and close logic. A new view goes into the pane that
 * holds the selected view. A popup menu shared by both panes splits the editor in half, or moves
 * every left tab back to the right pane. While tabs exist, only one of the split and unsplit items
 * is enabled; with no tabs, both are disabled.
 */
package fr.syronex.pantheon.swingext.multivieweditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;

public abstract class GMultiviewEditor extends JSplitPane
{
	/**
	 * Static, so an icon set through any editor is used by the tab titles of every editor.
	 */
	private static Icon _closeIcon;
	private JMenuItem _splitMenuItem;
	private JMenuItem _unsplitMenuItem;
	
	protected GMultiviewEditor()
	{
		// Both panes share one handler, so tabs can be dragged from one pane to the other.
		TransferHandler tabTransferHandler = new TabTransferHandler();
		super.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		
		DnDTabbedPane leftTabs = new DnDTabbedPane(tabTransferHandler);
		DnDTabbedPane rightTabs = new DnDTabbedPane(tabTransferHandler);
		super.setLeftComponent(leftTabs);
		super.setRightComponent(rightTabs);
		
		JPopupMenu popup = createTabPopupMenu();
		leftTabs.setComponentPopupMenu(popup);
		rightTabs.setComponentPopupMenu(popup);
		
		super.setOneTouchExpandable(true);
		// A location of 0.0 puts the divider at the left edge, so at first only the right pane
		// shows.
		super.setDividerLocation(0.0);
	}
	
	protected final void setCloseIcon(Icon icon)
	{
		_closeIcon = icon;
	}
	
	final Icon getCloseIcon()
	{
		return _closeIcon;
	}
	
	public abstract void close(Component tab);
	
	public abstract void setSelectedComponent(Component component);
	
	protected abstract Component getSelectedComponent();
	
	public final List<Component> getAllComponents()
	{
		List<Component> components = new ArrayList<Component>();
		for (DnDTabbedPane tabbedPane : getTabbedPanes()) {
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				Component component = tabbedPane.getComponentAt(i);
				components.add(component);
			}
		}
		return components;
	}

	protected final void addComponent(Component component, String name)
	{
		// The first tab added to an empty editor enables the split item, which resetSplitting had
		// disabled.
		if (((DnDTabbedPane)getLeftComponent()).getTabCount() == 0
				&& ((DnDTabbedPane)getRightComponent()).getTabCount() == 0) {
			setSplittingEnabled(true);
		}
		// With nothing selected, the right pane is used, since the left pane is collapsed.
		DnDTabbedPane targetPane = getSelectedPane();
		targetPane.add(component);
		// A TabTitle replaces the default header, giving the tab a label and a close button.
		targetPane.setTabComponentAt(targetPane.indexOfComponent(component),
				new TabTitle(this, component, name));
		targetPane.setSelectedComponent(component);
	}
	
	protected final Component removeComponent(Component component)
	{
		if (component != null) {
			DnDTabbedPane tabbedPane = (DnDTabbedPane) component.getParent();
			tabbedPane.remove(component);
			/* The pane is now empty: merge everything back into the right pane */
			if (tabbedPane.getSelectedComponent() == null) {
				// unsplit moves any left tabs into the right pane and hides the divider, so the
				// returned selection comes from the right pane.
				unsplit();
				tabbedPane = (DnDTabbedPane)getRightComponent();
				return tabbedPane.getSelectedComponent();
			}
			else {
				return tabbedPane.getSelectedComponent();
			}
		}
		return null;
	}
	
	protected final void selectTab(Component tab)
	{
		// The scan does not stop at a match: on each match it selects the tab in its pane and
		// notifies the subclass.
		for (DnDTabbedPane tabbedPane : getTabbedPanes()) {
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				Component component = tabbedPane.getComponentAt(i);
				if (component.equals(tab)) {
					tabbedPane.setSelectedComponent(component);
					setSelectedComponent(tab);
				}
			}
		}
	}
	
	protected final void setTabTitle(Component tab, String title)
	{
		for (DnDTabbedPane tabbedPane : getTabbedPanes()) {
			int tabIndex = tabbedPane.indexOfComponent(tab);
			if (tabIndex >= 0) {
				// The header is cast to the TabTitle that addComponent installed; only the first
				// pane holding the tab is updated.
				TabTitle tabTitle = (TabTitle) tabbedPane.getTabComponentAt(tabIndex);
				tabTitle.setTitle(title);
				return;
			}
		}
	}
	
	protected final void setMenuText(String splitText, String unsplitText)
	{
		// Until this is called, both menu items have no text.
		_splitMenuItem.setText(splitText);
		_unsplitMenuItem.setText(unsplitText);
	}
	
	final void splitVertically()
	{
		// A location of 0.5 gives each pane half the width; afterwards, split is disabled and
		// unsplit is enabled.
		setDividerSize(5);
		setDividerLocation(0.5);
		setSplittingEnabled(false);
	}
	
	final void unsplit()
	{
		DnDTabbedPane rightTab = (DnDTabbedPane)getRightComponent();
		DnDTabbedPane leftTabs = (DnDTabbedPane)getLeftComponent();
		int oldTabCount = rightTab.getTabCount();
		int leftTabCount = leftTabs.getTabCount();
		// The source index stays 0 while the target index advances: with 3 right tabs and 2 left
		// tabs, the targets are 3 and 4.
		for (int i = 0; i < leftTabCount; i++) {
			leftTabs.exportTab(0, rightTab, oldTabCount + i);
		}
		setDividerSize(0);
		setDividerLocation(0);
		
		// An editor left with no tabs disables both items; otherwise split is offered again.
		if (rightTab.getTabCount() == 0) {
			resetSplitting();
		}
		else {
			setSplittingEnabled(true);
		}
	}
	
	private DnDTabbedPane[] getTabbedPanes()
	{
		return new DnDTabbedPane[] {(DnDTabbedPane)getLeftComponent(),
				(DnDTabbedPane)getRightComponent()};
	}
	
	private DnDTabbedPane getSelectedPane()
	{
		Component component = getSelectedComponent();
		if (component == null) {
			return (DnDTabbedPane)getRightComponent();
		}
		else {
			return (DnDTabbedPane)component.getParent();
		}
	}
	
	private JPopupMenu createTabPopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu();
		_splitMenuItem = new JMenuItem();
		_splitMenuItem.addActionListener((ActionEvent e) -> splitVertically());
		_unsplitMenuItem = new JMenuItem();
		_unsplitMenuItem.addActionListener((ActionEvent e) -> unsplit());
		// Both items start disabled, with the divider hidden, until a first tab is added.
		resetSplitting();
		popupMenu.add(_splitMenuItem);
		popupMenu.add(_unsplitMenuItem);
		return popupMenu;
	}
	
	private void resetSplitting()
	{
		setDividerSize(0);
		_splitMenuItem.setEnabled(false);
		_unsplitMenuItem.setEnabled(false);
	}
	
	private void setSplittingEnabled(boolean state)
	{
		_splitMenuItem.setEnabled(state);
		_unsplitMenuItem.setEnabled(!state);
	}
}
