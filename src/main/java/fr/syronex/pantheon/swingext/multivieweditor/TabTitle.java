/*
 * A tab header that shows a title label followed by a close button. Clicking the button asks the
 * owning editor to close this tab's component. setTitle and getTitle write and read the label
 * text.
 */
package fr.syronex.pantheon.swingext.multivieweditor;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class TabTitle extends JPanel
{
	private final JLabel _titleLabel;

	TabTitle(final GMultiviewEditor editor, final Component component, final String title)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		super.setOpaque(false);

		_titleLabel = new JLabel(title);
		// A 5-pixel right gap separates the title from the close button.
		_titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		super.add(_titleLabel);

		final JButton closeButton;
		// When the editor has no close icon, a text button labelled X is used instead.
		if (editor.getCloseIcon() != null) {
			closeButton = new JButton(editor.getCloseIcon());
		}
		else {
			closeButton = new JButton("X");
		}
		closeButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				editor.close(component);
			}
		});

		// With no opacity, border or content fill, only the icon or text of the button shows on
		// the tab.
		closeButton.setOpaque(false);
		closeButton.setBorder(null);
		closeButton.setContentAreaFilled(false);
		super.add(closeButton);
	}

	public void setTitle(String title)
	{
		_titleLabel.setText(title);
	}

	public String getTitle()
	{
		return _titleLabel.getText();
	}
}
