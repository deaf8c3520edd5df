package fr.syronex.pantheon.ariane.graph.slot;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.item.DataFile;
import fr.syronex.pantheon.ariane.graph.item.GraphItem;
import fr.syronex.pantheon.ariane.graph.item.etc.ButtonImage;
import fr.syronex.pantheon.ariane.graph.item.etc.FileImagePreviewer;
import fr.syronex.pantheon.ariane.graph.item.etc.OperatorProcessBuilder;
import fr.syronex.pantheon.ariane.ui.PreferenceChooser;
import fr.syronex.pantheon.ariane.ui.Workspace;
import fr.syronex.pantheon.ariane.xml.XMLElement;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * <p>An <code>OutputDataSlot</code> allows to display data on the fly. It can be connected to several InputDataSlot or InputMaskSlot.
 * <p>
 * It can be validated only when its GraphItem was properly executed.
 * @see DataFile
 * @see InputMaskSlot
 * @see InputDataSlot
 */
public class OutputDataSlot extends OutputSlot {
	private static final transient ImageIcon CONNECTED_ICON    = Ariane.getIcon ("DataSlotOn.png");
	private static final transient ImageIcon DISCONNECTED_ICON = Ariane.getIcon ("DataSlotOff.png");
	/**
	 * Stays null until a setValue call; toString then falls back to the temporary file name.
	 */
	private String _value;
	/**
	 * Define a new <code>OutputDataSlot</code> belonging to the given GraphItem, with a rank fixed by <code>rank</code>.
	 * @param container the parent GraphItem
	 * @param rank Rank of the slot.
	 */
	public OutputDataSlot (GraphItem container, int rank) {
		super (container, rank);
		this.setIcon (DISCONNECTED_ICON);
	}
	/**
	 * Return a String containing information about this object.
	 */
	@Override
	final public String toString () {
		// A DataFile item is described by its binary, not by a value.
		if (this.getGraphItem() instanceof DataFile) {
			return "OutputDataSlot: " + this.getGraphItem().getBinary();
		} else {
			if (this._value != null) {
				return "OutputDataSlot: " + this._value;
			} else {
				return "OutputDataSlot: " + this.getTempName();
			}
		}
	}
	
	/**
	 * Set the icon to represent its parent ComponentImpl has been correctly executed and its associated DataFile exists
	 */
	final protected void setConnectedIcon () { this.setIcon (CONNECTED_ICON); }
	
	/**
	 * Set the icon to represent the parent ComponentImpl wasn't correctly executed or the DataFile associated doesn't exist
	 */
	final protected void setDisconnectedIcon () { this.setIcon (DISCONNECTED_ICON); }
	
	/**
	 * Get the anchor of this OutputDataSlot in order to define a connection between two slot's graphics.
	 * Input and Output slots are connected through their anchors.
	 * @return the exact anchor
	 */
	final public Point getAnchor () {
		// Right edge plus 3 px, at mid-height, shifted into graph coordinates by the item's
		// location. For a slot at (10,20) sized 16x12 in an item at (100,200), the anchor is
		// (129,226).
		return new Point (
				(int) (this.getLocation().getX() + this.getWidth() + this.getGraphItem().getLocation().getX() + 3),
				(int) (this.getLocation().getY() + this.getHeight()/2 + this.getGraphItem().getLocation().getY())
			);
	}
	/**
	 * Get the temporary filename associated to this OutputDataSlot. The file name is built from the identifier of the Graph,
	 * the id of the parent GraphItem and the rank of this slot.
	 */
	private String createTempFilename () {
		// Graph identifier, item id and rank together give each output slot of each item its own
		// file name.
		return PreferenceChooser.createTemporaryName (this.getGraph().getIdentifier(), this.getGraphItem().getId(), this.getRank());
	}
	
	/**
	 * Get the temporary filename associated to this OutputDataSlot, located in the workspace temporary directory.
	 */
	final public String getTempName () {
		return Workspace.getTempDir() + createTempFilename();
	}
	
	
	/**	
	 * Get the value of this OutputDataSlot.
	 * @return the exact value
	 */
	final public String getValue () {
		return this._value;
	}
	
	/**
	 * Set the value of this OutputDataSlot.
	 * It is set to the filename associated to it.
	 */
	final public void setValue () {
		// Stores the temp file path and validates the slot, whether or not that file exists yet.
		this._value = this.getTempName();
		this.setValidated ();
	}
	
	/**
	 * Set the value of this OutputDataSlot.
	 * @param value the new value
	 */
	final public void setValue (String value) {
		this._value = value;
		this.setValidated ();
	}
	
	/**
	 * Get a <code>JButton</code> associated to the current OutputDataSlot.
	 * @return the exact JButton
	 */
	final public JButton getButton () {
		JButton visu = new ButtonImage (this, Ariane.getString("OutSlotImage.display"));
		visu.addActionListener (new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				showDataFileContents ();
			}
		});
		return visu;
	}
	
	/**
	 * Display the content of the DataFile associated to this OutputDataSlot.
	 */
	final public void showDataFileContents () { 
		// Does nothing until the slot has been validated.
		if (this.isValidate()) {
			try {
				ArrayList<String> commandMonoline = new ArrayList<String>();
				File temp = new File (this.getValue() );
				// A missing file is not treated as text, so it goes to the file viewer.
				if (temp.exists() && FileImagePreviewer.isText(temp, false)) { // if outfile is type text
					String editorCommand = PreferenceChooser.get("TextEditor");
					// With no text editor configured, nothing is opened and no message is shown.
					if (editorCommand == null || editorCommand.isEmpty()) return;
					commandMonoline.add (editorCommand);
				} else {
					commandMonoline.add (GraphItem.getAbsoluteBinary (GraphItem.getCommandVisu())); // File viewer
				}
				// The value is passed as the last command argument, after the editor or viewer.
				commandMonoline.add (this.getValue());
				OperatorProcessBuilder pb = new OperatorProcessBuilder (commandMonoline);
				pb.start();
			}	catch (IOException e) {
				// Only an IOException from start is reported, along with the path.
				Ariane.getWorkspace().printErrorMessage (Ariane.getString ("Slot.error5") + this.getValue());
			}
		}
	}
	
	/**
	 * Check if this OutputDataSlot can be connected to an InputDataSlot or an InputMaskSlot.
	 * Return TRUE if it is such a slot and not in the same GraphItem. Otherwise return FALSE.
	 * @param other an InputSlot trying to connect to this OutputSlot
	 * @return TRUE in case this is an InputDataSlot or an InputMaskSlot, FALSE otherwise
	 */
	@Override
	final protected boolean isAcceptableDropSite(Slot other) {
		// Rejects slots of the same item and anything other than data or mask inputs.
		if (other.getGraphItem() == this.getGraphItem() || ! ( other instanceof InputDataSlot || other instanceof InputMaskSlot )) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Serialize this OutputDataSlot into an <code>XMLElement</code> object.
	 * @param elem an XML element 
	 * @return a serialized OutputDataSlot
	 */
	@Override
	final public XMLElement save(XMLElement elem) throws IOException {
		elem.addChildren (new XMLElement ("StartItemId", Integer.toString(this.getGraphItem().getId())));
		// Slot.load reads this back as the start slot type and passes it to GraphItem.getSlot, so
		// changing it affects reloading saved connections.
		elem.addChildren (new XMLElement ("StartSlotType", "OutSlotImage"));
		elem.addChildren (new XMLElement ("StartSlotIndex", Integer.toString(this.getRank())));
		return elem;
	}
}
