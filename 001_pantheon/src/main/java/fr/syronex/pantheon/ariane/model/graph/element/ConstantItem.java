package fr.syronex.pantheon.ariane.graph.item;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.Graph;
import fr.syronex.pantheon.ariane.graph.command.ChangeArgumentValueEdit;
import fr.syronex.pantheon.ariane.graph.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.graph.item.etc.PropertyViewer;
import fr.syronex.pantheon.ariane.utils.TreeItem;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * A ConstantItem item is a constant, i.e. it outputs its formula as a
 * constant value.
 * 
 */
public final class ConstantItem extends ControlItem implements IScriptArgument {
	/**
	 * XML tag name, also returned by getTagName.
	 */
	public static final String TAGNAME = "Constant";
	private boolean _isArgument;
	private JCheckBox _checkBox;
	
	/**
	 * ************************************************************************
	 * Constructor from the tree item
	 * ************************************************************************
	 * 
	 */
	public ConstantItem(final TreeItem treeItem, final Graph g, final String n) {
		super(treeItem, g, n);
		// Starts empty; executing an empty constant fails until a value is set.
		setFormula("");
		setComment(getFormula());
		draw();
	}

	/**
	 * ************************************************************************
	 * Constructor without tree item (e.g. at loading)
	 * ************************************************************************
	 * 
	 */
	public ConstantItem(final Graph g, final List<XMLElement> l) throws IOException {
		super(g);
		// Empty default in case load supplies no formula; the comment mirrors whatever formula
		// results.
		setFormula("");
		load(l);
		setComment(getFormula());
		draw();
	}
	
	public boolean isArgument() { return this._isArgument; }
	public void setIsArgument(boolean a) { this._isArgument = a; }
	public final ArrayList<PropertyViewer.PropertyCouple>
	getSpecificProperties() {
		// Builds a new checkbox on each call and keeps only the latest one in _checkBox.
		ArrayList<PropertyViewer.PropertyCouple> l = new ArrayList<PropertyViewer.PropertyCouple>();
		this._checkBox = new JCheckBox();
		this._checkBox.setSelected(this._isArgument);
		this._checkBox.addActionListener(new ActionListener() {
			public void
			actionPerformed(ActionEvent evt) {
				// The new value is applied first; the edit records the checkbox and the value for
				// undo.
				ConstantItem.this._isArgument = ((JCheckBox)evt.getSource()).isSelected();
				getGraph().setModified(true);
				getGraph().startActionEdition();
				getGraph().validateAction(new ChangeArgumentValueEdit(ConstantItem.this, 
													  				ConstantItem.this._checkBox, 
													  				ConstantItem.this._isArgument));
				getGraph().endActionEdition();
			}
		});
		l.add(new PropertyViewer.PropertyCouple(Ariane.getString("PropertyViewer.argument"),_checkBox));
		return l;
	}
	
	/**
	 * A constant has no prototype, so no slots are adjusted.
	 */
	protected void setPrototype(String name, int args, int argsp, 
								  int out) {
	}

	/**
	 * Processes a new constant value.
	 * 
	 * @param f		new constant value (string). 
	 * @return  	true or false depending on the validity of the parameter.
	 */
	public boolean
	changeFormula(final String f) {
		// Every value is accepted and the result is always true; the formula and comment are
		// updated only when the value differs.
		if (getFormula() == null || !getFormula().equals(f)) {
			this.setComment(f);
			this.setFormula(f);
		}
		return true;
	}

	public String getTagName() { return ConstantItem.TAGNAME; }
	
	/** 
	 * Execute this constant item. Loads the constant value in the target slot.
	 */
	protected boolean primitiveExecute(boolean finalExecution) {
		try {
			final String ca = getFormula();
			// Null or empty formula fails; any other string is passed to the output slot unparsed.
			if(ca==null || ca.isEmpty())
				throw new ArianeArithmeticException(Ariane.getString("arithmetic.error19"));
			getOutputResultSlot().setValue(ca);
			changeStatus(Status.EXECUTED);
			return true;
		} catch (final ArianeArithmeticException e) {
			// Errors are reported and execution stopped only on the final pass and only once.
			// Earlier passes just return false.
			if (finalExecution && ! Graph.isExecutionStopped()) {
				Ariane.getWorkspace().printErrorMessage(e.getErrorCode(), 
						getAbsoluteName(), getId(), e.getLocalizedMessage());
				getGraph().stopExecution();
				changeStatus(Status.ERROR);
			}
		}
		return false;
	}
	
	/**
	 * Initializes the status menu of a constant item.
	 */
	protected JPopupMenu
	initPopup() {
		final JPopupMenu popup = new JPopupMenu();
		JMenuItem item;
		item = new JMenuItem(Ariane.getString("Graph.Menu.copy"));
		item.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) { Ariane.getWorkspace().copy(); }
		});
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		popup.add(item);
		item = new JMenuItem(Ariane.getString("Graph.Menu.cut"));
		item.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) { Ariane.getWorkspace().cut(); }
		});
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
		popup.add(item);
		popup.addSeparator();
		item = new JMenuItem(Ariane.getString("PopupMenu.execute"));
		item.addActionListener(new ActionListener() { 
			public void 
			actionPerformed(ActionEvent e) { getGraph().execute(); }
		});
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
		popup.add(item);
		item = new JMenuItem(Ariane.getString("PopupMenu.reset"));
		item.addActionListener(new ActionListener() {
			public void 
			actionPerformed(ActionEvent e) { resetAll(); }
		});
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
		popup.add(item);
		item = new JMenuItem(Ariane.getString("PopupMenu.remove"));
		item.addActionListener(new ActionListener() {
			public void 
			actionPerformed(ActionEvent e) { delete(); }
		});
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		popup.add(item);
		return popup;
	}
}
