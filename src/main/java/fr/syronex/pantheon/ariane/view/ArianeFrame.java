package fr.syronex.pantheon.ariane.view;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.presenter.Presenter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This class implements the Frame of Ariane. This is the entry point of the View.
 *
 */
@SuppressWarnings("serial")
public final class ArianeFrame extends JFrame
{
	/**
	 * Size loaded from the preferences. It stays null when none was stored.
	 */
	private Dimension _size;

	/**
	 * Initialization
	 */
	public void initFrame(Presenter presenter)
	{
		final Workspace workspace = presenter.getWorkspace();
		
		// Adds a Panel in the JFrame for the final window
    	setContentPane(workspace);
    	
    	// Sets the title
    	setTitle("Au fil d'Ariane ... @ SYRONEX (ENSICAEN - Normandie Univ.)");

    	// Determine what will happen when the user press on the cross button
    	// in order to close this window: the application quits only once
    	// the workspace confirms it.
    	this.addWindowListener( new WindowAdapter() 
    				{
    				public void windowClosing( WindowEvent e ) 
    				{ 
    					// JFrame applies its default close operation after the window listeners
    					// run. Setting it here therefore decides the current close: with
    					// DO_NOTHING_ON_CLOSE the window stays open when quitting is refused.
    					if(workspace.isQuitConfirmed()) {
    						((JFrame) e.getWindow()).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    						System.exit(0); 
    					} else {
    						((JFrame) e.getWindow()).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    					}
    				} 
    				});
	}

	/**
	 * Return the final size of the frame, the stored size if the frame is maximized.
	 * @return the final size of the frame
	 */
	public Dimension getFinalSize()
	{
		// While maximized, the stored size is returned instead of the screen-filling one, so the
		// normal size is what gets kept. This can be null when no size was stored.
		if (getExtendedState() == MAXIMIZED_BOTH)
			return _size;
		else
			return super.getSize();
	}

	/**
	 * Restores the frame size.
	 */
	public void restoreFrameSize() {
		_size = UserPreferences.getFrameSize();
    	if (_size != null) {
    		setPreferredSize(_size);
    		setSize(_size);
    	}
    	// The size is set before the maximized state, so restoring from maximized returns to the
    	// stored size.
    	if (UserPreferences.isFrameMaximized())
    		setExtendedState(MAXIMIZED_BOTH);
    	// Puts the frame at an OS-specific "good" location.
    	setLocationByPlatform(true);
	}

	/**
	 * Installs the default look and feel.
	 */
    public void installLookAndFeel()
    {
		// If Nimbus is not installed, the loop changes nothing and the current look and feel
		// stays. Any failure to install it ends the application with status 0.
		try {
			// sets Nimbus
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}

			// Nimbus color and painter customizations
			UIManager.put("control", new Color(215,214,223));
			UIManager.put("nimbusBlueGrey", new Color(167,167,190));
			UIManager.put("nimbusBase", new Color(42,42,140));
			UIManager.put("TextField.disabledText", Color.BLACK);
			UIManager.put("TextField[Disabled].textForeground", Color.BLACK);
			// UIManager.get reads from the look and feel just installed, so these copies must
			// follow setLookAndFeel. Disabled fields reuse the enabled border, and pressed tabs
			// reuse the selected painter, so neither changes appearance.
			UIManager.put("TextField[Disabled].borderPainter", UIManager.get("TextField[Enabled].borderPainter"));
			UIManager.put("TabbedPane:TabbedPaneTab[Pressed+Selected].backgroundPainter", UIManager.get("TabbedPane:TabbedPaneTab[Selected].backgroundPainter"));
			UIManager.put("TabbedPane:TabbedPaneTab[Focused+Pressed+Selected].backgroundPainter", UIManager.get("TabbedPane:TabbedPaneTab[Selected].backgroundPainter"));
		} catch (ReflectiveOperationException|UnsupportedLookAndFeelException e) {
			Logger.getLogger(Ariane.class.getName()).log(Level.INFO, "Impossible error!", e);
			System.exit(0);
		}
    }
}
