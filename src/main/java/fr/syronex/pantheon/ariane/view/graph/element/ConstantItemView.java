/*
 * Adds one property row to a constant's property panel: a check box bound to whether the item is
 * an argument of its graph's script. Each toggle writes the flag to the model and marks the graph
 * modified. It also records a ChangeArgumentValueEdit that holds the box, as one action.
 */
package fr.syronex.pantheon.ariane.view.graph.element;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.graph.command.ChangeArgumentValueEdit;
import fr.syronex.pantheon.ariane.model.graph.element.IScriptArgument;
import fr.syronex.pantheon.ariane.view.PropertyPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;

/**
 * View of a constant: the property panel shows whether its value is an
 * argument of the script generated from the graph.
 */
@SuppressWarnings("serial")
public class ConstantItemView extends ControlItemView {

	/**
	 * A new box replaces this one each time getSpecificProperties runs. The field keeps the latest
	 * box, and the listener hands that box to the edit.
	 */
	private JCheckBox _checkBox;

	/**
	 * @return The item shown by this view, as a script argument.
	 */
	private IScriptArgument getScriptArgument() {
		return (IScriptArgument) getModel();
	}

	@Override
	public final ArrayList<PropertyPanel.PropertyCouple>
	getSpecificProperties() {
		ArrayList<PropertyPanel.PropertyCouple> l = new ArrayList<PropertyPanel.PropertyCouple>();
		this._checkBox = new JCheckBox();
		this._checkBox.setSelected(getScriptArgument().isArgumentOfRelatedScript());
		this._checkBox.addActionListener(new ActionListener() {
			public void
			actionPerformed(ActionEvent evt) {
				// The value is read from the event source, which is the box actually clicked, not
				// from the field.
				final boolean isArgument = ((JCheckBox)evt.getSource()).isSelected();
				getScriptArgument().setIsArgument(isArgument);
				getModel().getGraph().setModified(true);
				getModel().getGraph().startActionEdition();
				getModel().getGraph().validateAction(new ChangeArgumentValueEdit(getScriptArgument(), 
													  				ConstantItemView.this._checkBox, 
													  				isArgument));
				getModel().getGraph().endActionEdition();
			}
		});
		l.add(new PropertyPanel.PropertyCouple(ArianeSettings.getString("PropertyViewer.argument"),_checkBox));
		return l;
	}
}
