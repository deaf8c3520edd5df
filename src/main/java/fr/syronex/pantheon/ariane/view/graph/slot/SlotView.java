package fr.syronex.pantheon.ariane.view.graph.slot;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.InputMaskSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputResultSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.SlotModel;
import fr.syronex.pantheon.ariane.presenter.SlotPresenter;
import fr.syronex.pantheon.ariane.view.graph.GraphView;
import fr.syronex.pantheon.ariane.view.utils.ImageButton;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * The component of a slot: an icon telling whether the slot is connected, a border highlighting
 * it, and the mouse handling through which the user draws a link from this slot to another one.
 * It also owns the editor the property panel shows for the slot's value.
 */
public final class SlotView extends JLabel implements MouseListener, MouseMotionListener {
	/**
	 * Both borders use this width, so changing it changes the outer size of every slot.
	 */
	private static final int LINE_WIDTH = 1;
	/**
	 * Both borders have the same width, and the normal one is fully transparent. Toggling the
	 * highlight therefore never changes the slot's size.
	 */
	private static final transient LineBorder ACTIVE_BORDER = (LineBorder) BorderFactory.createLineBorder(Color.RED, LINE_WIDTH);
	private static final transient LineBorder NORMAL_BORDER = (LineBorder) BorderFactory.createLineBorder(new Color(0,0,0,0), LINE_WIDTH);
	/**
	 * Icons are shared by every instance and excluded from serialisation.
	 */
	private static final transient ImageIcon DATA_CONNECTED_ICON = ArianeSettings.getIcon("DataSlotOn.png");
	private static final transient ImageIcon DATA_DISCONNECTED_ICON = ArianeSettings.getIcon("DataSlotOff.png");
	private static final transient ImageIcon MASK_CONNECTED_ICON = ArianeSettings.getIcon("MaskSlotOn.png");
	private static final transient ImageIcon MASK_DISCONNECTED_ICON = ArianeSettings.getIcon("MaskSlotOff.png");
	private static final transient ImageIcon VALUE_CONNECTED_ICON = ArianeSettings.getIcon("ValueSlotOn.png");
	private static final transient ImageIcon VALUE_DISCONNECTED_ICON = ArianeSettings.getIcon("ValueSlotOff.png");
	/**
	 * This must be set through setPresenter before icons, link drawing, editors or mouse handling
	 * are used; all of them dereference it.
	 */
	private SlotPresenter _presenter;
	/**
	 * The text field of a parameter slot, built on first use.
	 */
	private JComponent _valueEditor;

	public SlotView () {
		this.setNormalBorder();
		// Not focusable, so clicking a slot does not take focus from the graph.
		this.setFocusable(false);
		this.addMouseListener (this);
		this.addMouseMotionListener (this);
	}

	public void setPresenter (SlotPresenter presenter) {
		this._presenter = presenter;
	}

	/**
	 * Set the border in its ACTIVE state, i.e. highlighted
	 */
	public void setActiveBorder () {
		this.setBorder (SlotView.ACTIVE_BORDER);
	}

	/**
	 * Set the border in its NORMAL state, i.e. non highlighted
	 */
	public void setNormalBorder () {
		this.setBorder (SlotView.NORMAL_BORDER);
	}

	/**
	 * Update the icon appearance to indicate this Slot is connected.
	 */
	public void setConnectedIcon () {
		this.setIcon (this.getIcon (true));
	}

	/**
	 * Update the icon appearance to indicate this Slot has been disconnected.
	 */
	public void setDisconnectedIcon () {
		this.setIcon (this.getIcon (false));
	}

	/**
	 * Mask slots have their own icons; parameter and result slots carry values, all others data.
	 */
	private ImageIcon getIcon (boolean connected) {
		final SlotModel model = this._presenter.getModel();
		if (model instanceof InputMaskSlot) {
			return connected ? MASK_CONNECTED_ICON : MASK_DISCONNECTED_ICON;
		} else if (model instanceof ParameterSlot || model instanceof OutputResultSlot) {
			return connected ? VALUE_CONNECTED_ICON : VALUE_DISCONNECTED_ICON;
		}
		return connected ? DATA_CONNECTED_ICON : DATA_DISCONNECTED_ICON;
	}

	/**
	 * Unlike the icons, a result slot gets the image link colour; only mask and parameter slots
	 * have their own link colour.
	 */
	private Color getLinkColor () {
		final SlotModel model = this._presenter.getModel();
		if (model instanceof InputMaskSlot) {
			return GraphView.getMaskLinkColor();
		} else if (model instanceof ParameterSlot) {
			return GraphView.getValueLinkColor();
		}
		return GraphView.getImageLinkColor();
	}

	/**
	 * Draws the link ending at this input slot, if it is connected.
	 */
	public final void drawLink (Graphics gc) {
		// This is null when the slot has no link, in which case nothing is drawn.
		final LinkView link = this._presenter.getLinkView();
		if (link != null) {
			// The link is drawn thick when this slot's presenter is selected, even if the link
			// itself is not.
			link.draw(gc, this.getLinkColor(), this._presenter.isSelected());
		}
	}

	/**
	 * Get the component through which the value of the slot is shown or edited: a text field for a
	 * parameter (owned by this view), a new button showing the data file for a data slot (in the
	 * current language), null for the other slots.
	 * @return the editor
	 */
	public JComponent getValueEditor () {
		final SlotModel model = this._presenter.getModel();
		if (model instanceof ParameterSlot) {
			// The parameter field is built once and reused, so setEditorText and setEditorEnabled
			// act on the same field the panel shows, and its focus listener is added only once.
			if (this._valueEditor == null) {
				this._valueEditor = this.createParameterEditor ((ParameterSlot) model);
			}
			return this._valueEditor;
		} else if (model instanceof OutputDataSlot) {
			// A new button with a new listener is built on every call for output data slots.
			final JButton visu = new ImageButton ((OutputDataSlot) model, ArianeSettings.getString("OutSlotImage.display"));
			visu.addActionListener (new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					SlotView.this._presenter.displayDataFileContents ();
				}
			});
			return visu;
		} else if (model instanceof InputDataSlot) {
			final JButton button = new JButton(ArianeSettings.getString("OutSlotImage.display"));
			button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The connected output is looked up when the button is clicked, not when it is
					// built.
					SlotView.this._presenter.getConnectedOutputPresenter().displayDataFileContents();
				}
			});
			return button;
		}
		return null;
	}

	/**
	 * The field starts with the parameter's value, editable while the parameter is not connected.
	 */
	private JTextField createParameterEditor (final ParameterSlot parameter) {
		// The field starts with the value held when it is built; later values arrive through
		// setEditorText.
		final JTextField textfield = new JTextField(parameter.getValue());
		// Both flags are set so a connected parameter's field is greyed and cannot be typed into.
		textfield.setEnabled(!parameter.isConnected());
		textfield.setEditable(!parameter.isConnected());
		textfield.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent event)
			{
				// Leaving the editor commits its text as an undoable change; changeValue does nothing
				// when the text matches the stored value.
				parameter.changeValue(textfield.getText(), true);
			}

			@Override
			public void focusGained(FocusEvent event)
			{
			}
		});
		return textfield;
	}

	/**
	 * Shows a new value in the parameter editor.
	 */
	public void setEditorText (String text) {
		((JTextField) this.getValueEditor()).setText(text);
	}

	/**
	 * A connected parameter takes its value from the linked result, so manual editing is switched
	 * off while it is connected.
	 */
	public void setEditorEnabled (boolean enabled) {
		// Precondition: the slot is a parameter slot, since only then is the editor a JTextField.
		final JTextField textfield = (JTextField) this.getValueEditor();
		textfield.setEnabled(enabled);
		textfield.setEditable(enabled);
	}

	/**
	 * Print the <code>Slot</code> as a filled rectangle of its size.
	 */
	@Override
	public final void print (Graphics gc) {
		// Fills in the graphics context's current colour.
		gc.fillRect  (0, 0, this.getWidth(), this.getHeight());
	}

	/**
	 * An unconnected parameter prints its name on a white background.
	 */
	@Override
	public void printChildren(Graphics gc)
	{
		// Connected parameters and all non-parameter slots print their children normally.
		final SlotModel model = this._presenter.getModel();
		if (!(model instanceof ParameterSlot) || model.isConnected())
		{
			super.printChildren(gc);
		}
		else
		{
			// The font and colours set here are left on gc after printing.
			gc.setFont(UserPreferences.getDefaultFont().deriveFont(6.0f));
			// getBounds is in the parent's coordinates, so the fill and name are placed at the
			// slot's position in the parent, not at 0,0.
			Rectangle area = getBounds();
			gc.setColor(new Color(255, 255, 255));
			gc.fillRect((int) area.getX(), (int) area.getY(), (int) area.getWidth(),
					(int) area.getHeight());
			// For bounds with y=40 and height 10, the baseline is 40 + 2 + 5 = 47.
			gc.setColor(new Color(0, 0, 0));
			// The label baseline sits 2 px below the vertical middle of the slot.
			gc.drawString(model.toString(), (int) area.getX(),
					(int) (area.getY() + 2.0 + area.getHeight() / 2.0));
		}
	}

	/**
	 * Swing delivers the release to the slot where the press began, whatever slot is under the
	 * pointer.
	 */
	@Override
	public final void mouseReleased (MouseEvent e) {
		// A null cursor makes the slot use its parent's cursor again.
		this.setCursor(null);
		// If the target isn't null, this mouse release occurred inside a slot
		// through which an elastic connection is about to be created
		this._presenter.getGraphView().stopConnectionElastic();
		// Clears this slot's highlight before the drop is handled.
		this._presenter.dropIntoGraph ();
	}

	/**
	 * Method that enables elastic connection.
	 */
	@Override
	public final void mousePressed (MouseEvent e) {
		// The presenter starts the connection before the elastic line appears. Screen coordinates
		// are used here, as in mouseDragged, and getLocationOnScreen requires the slot to be
		// showing.
		this._presenter.startConnection();
		this.setCursor (Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		// Start the elastic line slightly inside the slot
		this._presenter.getGraphView().startConnectionElastic (this.getLocationOnScreen().x + 4, this.getLocationOnScreen().y + 4);
	}
	/**
	 * Unsets the target upon exiting the a slot during the elastic connection
	 */
	@Override
	public final void mouseExited (MouseEvent e) {
		this._presenter.mouseExited();
	}

	/**
	 * Sets the target beneath the mouse inside the slot during the elastic
	 * connection Checks for compatibility to set the color of the border
	 */
	@Override
	public final void mouseEntered (MouseEvent e) {
		this._presenter.mouseEntered();
	}

	/**
	 * Clicks and plain moves are ignored; only press, drag, release, enter and exit take part in
	 * linking.
	 */
	@Override
	public final void mouseClicked (MouseEvent e) { }

	@Override
	public final void mouseMoved (MouseEvent e) { }

	@Override
	public final void mouseDragged (MouseEvent e) {
		// Drag events also go to the pressed slot; screen coordinates keep the line independent of
		// it.
		this._presenter.getGraphView().drawConnectionElastic( e.getLocationOnScreen() );
	}
}
