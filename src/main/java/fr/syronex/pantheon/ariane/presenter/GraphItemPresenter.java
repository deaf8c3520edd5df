package fr.syronex.pantheon.ariane.presenter;

import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.view.command.ChangeTextEdit;
import fr.syronex.pantheon.ariane.view.graph.element.GraphElementView;

import javax.swing.JTextArea;

public final class GraphItemPresenter {

	private final GraphElementView _graphItemView;
	private final GraphItemModel _graphItem;

	public GraphItemPresenter(GraphItemModel graphItem, GraphElementView graphItemView) {
		_graphItem = graphItem;
		_graphItemView = graphItemView;
		// The view is linked back to this presenter as soon as the pair is built.
		_graphItemView.setGraphElementPresenter(this);
	}

	/**
	 * @return the graph element view
	 */
	public GraphElementView getView() {
		return _graphItemView;
	}

	/**
	 * @return the graph element model
	 */
	public GraphItemModel getModel() {
		return _graphItem;
	}

	/**
	 * Add this graph element in the current selection
	 *
	 * @param shiftPressed
	 *            is Shift is pressed using multiple selection
	 */
	public void addInCurrentSelection(boolean shiftPressed) {
		getModel().getGraph().addInSelection(getModel(), shiftPressed);
	}

	public void setNickName(String text) {
		_graphItem.setNickName(text);
	}

	public boolean isSelected() {
		return getModel().isSelected();
	}

	public GraphItemModel.Status getExecutionStatus() {
		return getModel().getExecutionStatus();
	}

	/**
	 *
	 * Change the formula of this graph element and add an action (to UNDO)
	 *
	 * @param textArea
	 * @param newFormula
	 */
	public void updateFormula(JTextArea textArea, String newFormula) {
		String oldFormula = getModel().getFormula();
		// A missing formula counts as empty, so setting "" on an item with no formula records no
		// undo action.
		if (oldFormula == null) oldFormula = "";
		if (! newFormula.equals(oldFormula)) {
			// The edit is recorded with the old formula before the model changes, so undo can
			// restore it.
			getModel().getGraph().validateOneAction(new ChangeTextEdit(getModel(), textArea, newFormula, oldFormula));
			getModel().setFormula(newFormula);
		}
	}

    public boolean isExecuted() {
        return getModel().getExecutionStatus() == GraphItemModel.Status.EXECUTED;
    }

    /**
     * Set a specific visualisation command, or fall back to the default one
     * when the given command is empty or equals the default.
     *
     * @return the command now in use
     */
    public String getNewCommandVisu(String newCommand) {
        // Null, empty or a value equal to the default command all store null as the binary, so the
        // model keeps no copy of the default and later changes to the user preference still apply.
        if (newCommand == null || newCommand.length() <= 0 || newCommand.equals(UserPreferences.getCommandVisu())) {
            getModel().setBinary(null);
        } else {
            getModel().setBinary(newCommand);
        }
        getModel().getGraph().setModified(true);
        getModel().resetAll();
        // Returns the default visualisation command while no specific binary is set, otherwise the
        // stored one.
        if (getModel().getBinary() == null) {
            return UserPreferences.getCommandVisu();
        } else {
            return getModel().getBinary();
        }
    }

}
