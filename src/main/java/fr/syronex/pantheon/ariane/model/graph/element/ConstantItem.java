package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.ConstantItemView;

import java.io.IOException;
import java.util.List;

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
	
	/**
	 * ************************************************************************
	 * Constructor from the tree item
	 * ************************************************************************
	 * 
	 */
	public ConstantItem(final TreeItem treeItem, final GraphPresenter g) {
		super(new ConstantItemView(), treeItem, g, treeItem.getName());
		// Starts empty; executing an empty constant fails until a value is set.
		setFormula("");
		setComment(getFormula());
	}

	/**
	 * ************************************************************************
	 * Constructor without tree item (e.g. at loading)
	 * ************************************************************************
	 * 
	 */
	public ConstantItem(final GraphPresenter g, final List<XMLElement> l) throws IOException {
		super(new ConstantItemView(), g);
		// Empty default in case load supplies no formula; the comment mirrors whatever formula
		// results.
		setFormula("");
		createFromXML(l);
		setComment(getFormula());
	}
	
	public boolean isArgumentOfRelatedScript() { return this._isArgument; }
	public void setIsArgument(boolean a) { this._isArgument = a; }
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
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {
			final String ca = getFormula();
			// Null or empty formula fails; any other string is passed to the output slot unparsed.
			if(ca==null || ca.isEmpty())
				throw new ArianeArithmeticException(ArianeSettings.getString("arithmetic.error19"));
			getOutputResultSlot().setValue(ca);
			changeStatus(Status.EXECUTED);
			return true;
		} catch (final ArianeArithmeticException e) {
			// Errors are reported and execution stopped only while an execution runs, and only
			// once.
			if (GraphPresenter.isExecutionRunning()) {
				Ariane.getPresenter().printErrorMessage(e.getErrorCode(), 
						getAbsoluteName(), getId(), e.getLocalizedMessage());
				getGraph().stopExecution();
				changeStatus(Status.ERROR);
			}
			throw new ArianeRuntimeException(e);
		}
	}
}
