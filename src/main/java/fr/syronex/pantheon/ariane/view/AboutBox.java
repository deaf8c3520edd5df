/*
 * Builds Ariane's modal About dialog as a set of tabs: version and logo, license, authors and
 * address, runtime statistics, and an HTML legend. The constructor creates one tabbed pane and
 * passes it to one private builder per tab. Each builder adds its own titled panels and then its
 * tab. Every visible text except the version string comes from ArianeSettings keys. Sizing runs
 * when only the logo tab exists, so the later tabs are shown inside that fixed, non-resizable
 * size. Statistics are read once, while the dialog is built.
 */
package fr.syronex.pantheon.ariane.view;

import com.sun.management.UnixOperatingSystemMXBean;

import fr.syronex.pantheon.ariane.ArianeSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * About box
 * 
 */
@SuppressWarnings("serial")
final class AboutBox extends JDialog
{
	public AboutBox(JFrame parent) 
	{
		// The third argument makes the dialog modal, so it blocks input to the parent frame while
		// it is shown.
		super(parent, ArianeSettings.getString("AboutBox.title"), true);

		// ----- tabbed pane
		JTabbedPane tabbedPane = new JTabbedPane();

		// ----- Logo tab
		createTabLogo( tabbedPane );

		// ----- Size and position
		setSizeAndPosition( parent, tabbedPane );

		// ----- Version tab
		createVersionTab( tabbedPane );
		
		// ----- Authors
		createAuthorsTab( tabbedPane );

		// ----- Statistics
		createStatisticsTab( tabbedPane );
		
		// ------ Legend panel
		createLegendTab( tabbedPane );
	}
	
	private void setSizeAndPosition ( JFrame parent, JTabbedPane tabbedPane )
	{
		getContentPane().add(tabbedPane);
		// pack() runs only here, on the tabbed pane holding just the logo tab, and is not called
		// again after the other tabs are added.
		pack();
		setResizable(false);
		// Centres the dialog over the parent frame.
		setLocationRelativeTo( parent );		
	}
	
	private void createTabLogo ( JTabbedPane tabbedPane )
	{
		JPanel panel = new JPanel();
		
		// logo
		Box b2 = Box.createVerticalBox();
		b2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), ArianeSettings.getString("AboutBox.version.number")));
		// The version number and date are written into the code, not read from the settings,
		// unlike the border title above them.
		b2.add( new JLabel( "3.5.1 (sept 30, 2018)", SwingConstants.CENTER ) );
		b2.add( Box.createVerticalStrut(10) );
		b2.add( new JLabel(ArianeSettings.getIcon("splash.png")), BorderLayout.CENTER);
		b2.add(Box.createVerticalStrut(10));
		b2.add(Box.createGlue());
		panel.add(b2);

		tabbedPane.addTab(ArianeSettings.getString("AboutBox.version.title"), panel);
	}
	
	private void createVersionTab ( JTabbedPane tabbedPane )
	{
		Box panel = Box.createVerticalBox();

		// --- Licence
		JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(p2);
		p2.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), ArianeSettings.getString("AboutBox.warning")));
		// A read-only JTextArea shows the license as plain text, so line breaks in the settings
		// string stay as written and no markup is interpreted.
		String w2 = ArianeSettings.getString("AboutBox.license.text");
		JTextArea textArea2 = new JTextArea(w2);
		Font t2 = new Font("Serif", Font.PLAIN, 13);
		textArea2.setFont(t2);
		textArea2.setEditable(false);
		p2.add(textArea2);

		tabbedPane.addTab(ArianeSettings.getString("AboutBox.license.title"), panel);
	}

	private void createAuthorsTab ( JTabbedPane tabbedPane )
	{
		// ----- Tab 3
		Box panel = Box.createVerticalBox();

		// --- Contributeurs
		JPanel p5 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p5.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), ArianeSettings
				.getString("AboutBox.contributors")));
		Box b4 = Box.createVerticalBox();
		
		// fill with contributors
		ArianeSettings.AUTHORS.forEach((name) -> b4.add(new JLabel( " - " + name )));

		p5.add(b4);
		panel.add(p5);

		// --- Address
		JPanel p6 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p6.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), ArianeSettings.getString("AboutBox.address.title")));
		Box b5 = Box.createVerticalBox();
		b5.add(new JLabel( ArianeSettings.getString("AboutBox.team")));
		b5.add(new JLabel( ArianeSettings.getString("AboutBox.lab")));
		b5.add(new JLabel( ArianeSettings.getString("AboutBox.address")));
		b5.add(new JLabel( ArianeSettings.getString("AboutBox.zipcode")));
		b5.add(new JLabel( ArianeSettings.getString("AboutBox.http")));
		p6.add(b5);
		panel.add(p6);

		tabbedPane.addTab(ArianeSettings.getString("AboutBox.authors.title"), panel);
	}

	private void createStatisticsTab ( JTabbedPane tabbedPane )
	{
		// ----- Tab 4
		Box panel = Box.createVerticalBox();

		// Requests a garbage collection before measuring, so the used-memory figure below counts
		// less uncollected garbage; the JVM may ignore the request.
		System.gc();
		// --- Memory
		// Current size
		DecimalFormat df = new DecimalFormat("#.##");

		JPanel p7 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p7.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), ArianeSettings.getString("AboutBox.statistics.usedMemory")));
		// Reports the heap currently reserved by the JVM, not the part in use, converted from
		// bytes to MiB. For example, 268435456 bytes / 1048576 = 256, which the "#.##" format
		// prints as "256"; 13107200 bytes gives "12.5", because trailing zeros are dropped.
		double val = Runtime.getRuntime().totalMemory();
		val = val / (1024.0 * 1024);
		p7.add(new JLabel( ArianeSettings.getString("AboutBox.statistics.size") + " " + df.format(val) + ArianeSettings.getString("AboutBox.statistics.megabytes")));
		panel.add(p7);

		p7 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p7.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), ArianeSettings.getString("AboutBox.statistics.usedPercent")));
		// Used heap as a percentage of the maximum heap. For example, total 256 MiB minus free 192
		// MiB gives 64 MiB used; 64 / 1024 MiB max * 100 = 6.25, shown as "6.25%".
		double val2 = (double) (Runtime.getRuntime().totalMemory() - Runtime
				.getRuntime().freeMemory())
				/ (double) (Runtime.getRuntime().maxMemory()) * 100;
		p7.add(new JLabel( ArianeSettings.getString("AboutBox.statistics.size") + " " + df.format(val2) + "%"));
		panel.add(p7);

		p7 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p7.setBorder(BorderFactory
				.createTitledBorder(BorderFactory.createEtchedBorder(), ArianeSettings.getString("AboutBox.statistics.availableProcessors")));
		// Processors available to the JVM at the moment the dialog is built.
		p7.add(new JLabel( ArianeSettings.getString("AboutBox.statistics.number") + " " + Runtime.getRuntime().availableProcessors()));
		panel.add(p7);

		OperatingSystemMXBean o = 
					ManagementFactory.getOperatingSystemMXBean();
		// The two file-descriptor panels are added only when the platform bean is the Unix
		// variant. On other platforms the tab ends after the processor count.
		if (o instanceof UnixOperatingSystemMXBean) {
			UnixOperatingSystemMXBean  s =  (UnixOperatingSystemMXBean) o;
			p7 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			p7.setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), ArianeSettings.getString("AboutBox.statistics.maxFileDescriptorCount")));
			p7.add(new JLabel( ArianeSettings.getString("AboutBox.statistics.number") + " " + s.getMaxFileDescriptorCount() ));
			panel.add(p7);

			p7 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			p7.setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), ArianeSettings.getString("AboutBox.statistics.openFileDescriptorCount")));
			p7.add(new JLabel( ArianeSettings.getString("AboutBox.statistics.number") + " " + s.getOpenFileDescriptorCount() ));
			panel.add(p7);
		}

		tabbedPane.addTab(ArianeSettings.getString("AboutBox.statistics.title"), panel);
	}	
	
	private void createLegendTab ( JTabbedPane tabbedPane )
	{
		Box panel = Box.createVerticalBox();

		// --- Legend
		JPanel p2 = new JPanel(new BorderLayout());
		panel.add(p2);
		p2.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), ArianeSettings.getString("AboutBox.legend.header")));
		String w2 = ArianeSettings.getString("AboutBox.legend.text");
		// The "text/html" type makes the editor render the legend string as HTML. Centring it in a
		// BorderLayout lets it fill the width of the titled panel.
		JEditorPane textArea2 = new JEditorPane("text/html", w2 );
		textArea2.setEditable(false);
		p2.add(textArea2, BorderLayout.CENTER);

		tabbedPane.addTab(ArianeSettings.getString("AboutBox.legend.title"), panel);
	}	
}
