package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.ScriptItemView;

import java.io.IOException;
import java.util.List;

/**
 * <b>RESPONSABILITY DESCRIPTION:</b><br/>
 * <span lang="fr">représente un <tt>script</tt> : le texte du script est
 * rendu en sortie sur le slot de resultat.</span><br/>
 */
public final class ScriptItem extends ControlItem {
	/**
	 * The tag name of this element in the XML tree.
	 */
	public static final String TAGNAME = "Script";

	/**
	 * Create a script graph item with an empty formula from its treeitem.
	 */
	public ScriptItem(TreeItem treeItem, GraphPresenter graph) {
		super(new ScriptItemView(), treeItem, graph, treeItem.getName());
		// The comment mirrors the formula, so the view shows the script text.
		setFormula("");
		setComment(getFormula());
	}

	/**
	 * Create a script graph item from its XML description.
	 */
	public ScriptItem(GraphPresenter graph, List<XMLElement> elements) throws IOException {
		super(new ScriptItemView(), graph);
		// Init formula
		setFormula("");
		// Create element from xml file
		createFromXML(elements);
		// Reset the formula comment
		setComment(getFormula());
	}

	/** {@inheritDoc} */
	@Override
	protected void setPrototype(String name, int iIm, int iP, int oIm) {
		// Only the name is set. Slot counts are ignored.
		setAbstractName(name);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDisplayableFormula() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String getTagName() {
		return TAGNAME;
	}

	/**
	 * {@inheritDoc} Sends the formula of this element to its output result
	 * slot.
	 */
	@Override
	protected boolean primitiveExecute() throws ArianeRuntimeException {
		try {

			String formula = getFormula();

			// An empty script stops execution with an error rather than waiting.
			if (formula == null || formula.isEmpty()) {
				throw new ArianeArithmeticException(ArianeSettings.getString("arithmetic.error19"));
			}
			// The formula text is passed on unchanged. It is not evaluated here.
			getOutputResultSlot().setValue(formula);

			changeStatus(GraphItemModel.Status.EXECUTED);
			return true;
		} catch (ArianeArithmeticException e) {
			// Only ArianeArithmeticException is caught. Other exceptions pass through without
			// changing the status.
			if (GraphPresenter.isExecutionRunning()) {
				Ariane.getPresenter().printErrorMessage(e.getErrorCode(), getAbsoluteName(), getId(),
						e.getLocalizedMessage());
				getGraph().stopExecution();
				changeStatus(GraphItemModel.Status.ERROR);
			}
			throw new ArianeRuntimeException(e);
		}
	}
}
