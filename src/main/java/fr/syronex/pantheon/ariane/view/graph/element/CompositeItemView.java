/*
 * Shows a composite item in a graph, and its behaviour switches between two states. The state is
 * chosen again on every call from the item's editable flag, and is not stored in the view. The
 * popup menu, double click and background colour all delegate to the current state. The editable
 * state opens the sub-graph and can store the item as a subroutine, which locks it. The locked
 * state only warns on double click, and can turn the item back into an editable one. Both status
 * changes mark the graph modified and record a ChangeCompositeStatusEdit inside one action
 * edition.
 */
package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.graph.command.ChangeCompositeStatusEdit;
import fr.syronex.pantheon.ariane.model.graph.element.CompositeItem;
import fr.syronex.pantheon.ariane.ui.SubroutineEditor;
import fr.syronex.pantheon.ariane.view.graph.element.etc.ControlStructureColor;
import fr.syronex.pantheon.swingext.FadingEffects;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * View of a composite item (macro-operator, loops): its popup menu, double
 * click and colour depend on its state, an editable item whose sub-graph
 * opens in its own tab, or a locked subroutine.
 */
@SuppressWarnings("serial")
public class CompositeItemView extends ControlStructureItemView {

	/**
	 * The editable state.
	 */
	private final State _editable = new Editable();

	/**
	 * The locked state.
	 */
	private final State _uneditable = new Uneditable();

	/**
	 * @return The composite item shown by this view.
	 */
	private CompositeItem getCompositeItem() {
		// This cast holds only when the view's model is a CompositeItem; any other model throws
		// ClassCastException here.
		return (CompositeItem) getModel();
	}

	/**
	 * @return The state of the item.
	 */
	private State getState() {
		// The state follows the model on every call. A status changed through the model therefore
		// shows at the next popup, double click or colour request, without this view being told.
		return getCompositeItem().isEditable() ? _editable : _uneditable;
	}

	/**
	 * Returns the background color.
	 * 
	 * @return	the background color
	 */
	@Override
	public final Color 
	getBackgroundColor() { return getState().getBackgroundColor(); }

	/**
	 * Gets the status menu.
	 * 
	 * @return					the status menu
	 */
	@Override
	protected final JPopupMenu 
	initPopup() { return getState().initPopup(); }

	@Override
	protected final void 
	onMouseDoubleClicked(MouseEvent evt) { getState().onMouseDoubleClicked(evt); }

	/**
	 * These are inner classes, not static ones, so each state reaches the enclosing view's model
	 * and property viewer. The two instances therefore belong to a single view.
	 */
	abstract class State{
		public abstract JPopupMenu initPopup();
		public abstract void onMouseDoubleClicked(MouseEvent evt);
		public abstract Color getBackgroundColor();
	}
	
	class Uneditable extends State {
		Uneditable() { super(); }
		
		/**
		 * A new menu is built on each call. It has copy, cut, execute, reset, remove and a convert
		 * entry, but no store or open-subgraph entries, unlike the editable state.
		 */
		public final JPopupMenu
		initPopup() {
			final JPopupMenu popup = new JPopupMenu();
			JMenuItem item;
			item = new JMenuItem(ArianeSettings.getString("Graph.Menu.copy"));
			item.addActionListener(new ActionListener() { 
				public void 
				actionPerformed(ActionEvent e) { Ariane.getPresenter().copy(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(ArianeSettings.getString("Graph.Menu.cut"));
			item.addActionListener(new ActionListener() { 
				public void 
				actionPerformed(ActionEvent e) { Ariane.getPresenter().cut(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
			popup.add(item);
			popup.addSeparator();			
			item = new JMenuItem(ArianeSettings.getString("PopupMenu.execute"));
			item.addActionListener(new ActionListener() { 
				// This starts execution of the whole graph that holds the item, not of this item
				// alone.
				public final void 
				actionPerformed(ActionEvent e) { getModel().getGraph().startExecution(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(ArianeSettings.getString("PopupMenu.reset"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { 
						getModel().resetAll();
					}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(ArianeSettings.getString("PopupMenu.remove"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { 
						getModel().delete();
					}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			popup.add(item);
			popup.addSeparator();
			item = new JMenuItem(ArianeSettings.getString("PopupMenu.convertAsItem"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) {
						// The model is made editable first, and then the graph is marked modified.
						// The undoable edit is recorded between startActionEdition and
						// endActionEdition, so it forms a single action; true is the new status.
						removePropertyViewer();
						getCompositeItem().changeEditableStatus(true);
						getModel().getGraph().setModified(true);
						getModel().getGraph().startActionEdition();
						getModel().getGraph().validateAction(new ChangeCompositeStatusEdit(getCompositeItem(), true));
						getModel().getGraph().endActionEdition();
					}
			});
			popup.add(item);
			return popup;
		}
		public 
		void onMouseDoubleClicked(MouseEvent evt) {
			// A locked item opens nothing on double click: it only prints a warning that begins
			// with the item's nick name.
			Ariane.getPresenter().printWarning(getModel().getNickName() 
					+ ": " + ArianeSettings.getString("CompositeItem.message1"));
		}
		/**
		 * This is the same base colour as the editable state, but darker, so locked and editable
		 * composites can be told apart.
		 */
		public Color 
		getBackgroundColor() { return ControlStructureColor.getColor().darker(); }
	}
	
	class Editable extends State {
		Editable() { super(); }
		
		/**
		 * This does the same as the open-subgraph entry at the end of this state's popup.
		 */
		public void 
		onMouseDoubleClicked(MouseEvent evt) { getCompositeItem().viewSubgraph(); }
		public final JPopupMenu
		initPopup() {
			final JPopupMenu popup = new JPopupMenu();
			JMenuItem item;
			item = new JMenuItem(ArianeSettings.getString("Graph.Menu.copy"));
			item.addActionListener(new ActionListener() { 
				public void 
				actionPerformed(ActionEvent e) { Ariane.getPresenter().copy(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(ArianeSettings.getString("Graph.Menu.cut"));
			item.addActionListener(new ActionListener() { 
				public void 
				actionPerformed(ActionEvent e) { Ariane.getPresenter().cut(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
			popup.add(item);
			popup.addSeparator();
			item = new JMenuItem(ArianeSettings.getString("PopupMenu.execute"));
			item.addActionListener(new ActionListener() { 
				public final void 
				actionPerformed(ActionEvent e) { getModel().getGraph().startExecution(); }
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(ArianeSettings.getString("PopupMenu.reset"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { 
						getModel().resetAll();
					}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
			popup.add(item);
			item = new JMenuItem(ArianeSettings.getString("PopupMenu.remove"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { 
						getModel().delete();
					}
			});
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			popup.add(item);
			popup.addSeparator();
			item = new JMenuItem(ArianeSettings.getString("PopupMenu.store"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { storeAsRoutine(); }
			});
			popup.add(item);
			popup.addSeparator();
			item = new JMenuItem(ArianeSettings.getString("PopupMenu.openSubgraph"));
			item.addActionListener(new ActionListener() {
				public final void 
				actionPerformed(ActionEvent e) { getCompositeItem().viewSubgraph(); }
			});
			popup.add(item);
			return popup;
		}
		public final void
		storeAsRoutine() {
			// The editor gets the main frame faded in while it is shown, and faded out afterwards.
			// The validated flag is read straight after setVisible, so the editor must be modal
			// for the user's choice to be seen here.
			SubroutineEditor se = new SubroutineEditor(getCompositeItem());
			FadingEffects.fadeIn(Ariane.getFrame());
			se.setVisible(true);
			FadingEffects.fadeOut(Ariane.getFrame());
			// If the editor was not validated, nothing changes. If it was, the item is stored
			// under the tree item from the editor and then locked with status false. The graph is
			// marked modified and the same kind of undoable edit is recorded as when the other
			// state unlocks it.
			if (se.isValidated()) {
				getCompositeItem().storeAsSubroutine(se.getTreeItem());
				CompositeItemView.this.removePropertyViewer();
				getCompositeItem().changeEditableStatus(false);
				getModel().getGraph().setModified(true);
				getModel().getGraph().startActionEdition();
				getModel().getGraph().validateAction(new ChangeCompositeStatusEdit(getCompositeItem(), false));
				getModel().getGraph().endActionEdition();
			}
		}
		public Color 
		getBackgroundColor() { return ControlStructureColor.getColor(); }
	}
}
