/*
 * Builds the application's main panel and routes user commands to whichever graph is current.
 * Named Swing actions are created first and kept in one map, which the toolbar, menu bar and the
 * enable/disable logic all look actions up in. After construction, initContent must be called to
 * assemble the split-pane layout and bind the digit shortcuts. Most actions forward to the current
 * GraphPresenter, do nothing when there is none, and are switched on or off by setCurrentGraph,
 * updateMenu and setExecution. The recently-closed filename list is static, so every Workspace
 * instance shares it.
 */
package fr.syronex.pantheon.ariane.view;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.element.DataFile;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.presenter.Presenter;
import fr.syronex.pantheon.ariane.presenter.RootGraphPresenter;
import fr.syronex.pantheon.ariane.view.explorer.Explorer;
import fr.syronex.pantheon.ariane.view.explorer.ItemTreeView;
import fr.syronex.pantheon.ariane.view.graph.GraphEditor;
import fr.syronex.pantheon.ariane.view.graph.GraphView;
import fr.syronex.pantheon.swingext.FadingEffects;
import fr.syronex.pantheon.swingext.HTMLDocumentViewer;
import fr.syronex.pantheon.swingext.MessageBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

/**
 * This class describes a document management panel.
 * 
 */
public final class Workspace extends JPanel implements ClipboardOwner
{
    // CONSTANTS --------------------------------------------------------------

    /** Maximum number of recently closed files */
    private static final int MAXIMUM_RECENT_FILES = 10;

    // VARIABLES --------------------------------------------------------------

    /** Presenter of the MVP pattern */
    private final Presenter              _presenter;

    /** Main tree */
    private final Explorer               _itemExplorer;

    /** Area where graphs are displayed */
    private final GraphEditor            _graphEditor;

    /** Console containing logs */
    private final Console                _console;

    /** Panel containing operator properties */
    private final JPanel                 _itemPropertyPanel;

    /** List of recently closed workspace filenames */
    private static List<String>          _recentlyClosedWorkspaceFilenames = new ArrayList<>();

    /** Current graph */
    private GraphPresenter               _currentGraph;

    /** Toolbar */
    private final Toolbar                _toolBar;

    /** Menubar */
    private final MenuBar                _menuBar;

    /** Action list */
    private final Map<String, Action>    _actions = new HashMap<>();

    // Divider position
    private JSplitPane                   _splitPaneV1;
    /**
     * These four panes are only created in initContent and stay null until then, so
     * getSplitPaneRatios and restoreSplitPanesLocation must not run before initContent.
     */
    private JSplitPane                   _splitPaneV2, _splitPaneH1, _splitPaneH2;

    // CONSTRUCTOR ------------------------------------------------------------

    public Workspace(final Presenter presenter,
            final ItemTreeView operatorsTree)
    {
        // The Toolbar and MenuBar constructors below receive _actions, so buildActions has to fill
        // the map before either of them is created.
        _presenter = presenter;

        // Action creation (must be done before panel)
        buildActions();

        // Property panel
        _itemPropertyPanel = new JPanel(new BorderLayout());
        // JSplitPane honours its children's minimum sizes when the divider is dragged, so the
        // property panel cannot be squeezed below 70 by 60 pixels.
        _itemPropertyPanel.setMinimumSize(new Dimension(70, 60));

        // Console
        _console = new Console();

        // Graph editor
        _graphEditor = new GraphEditor(this);

        // Arborescence
        _itemExplorer = new Explorer(_presenter, operatorsTree);

        // Toolbar
        _toolBar = new Toolbar(_actions);

        // Menubar
        _menuBar = new MenuBar(_actions, _itemExplorer.getMenu(),
                _recentlyClosedWorkspaceFilenames, presenter);
    }

    /**
     * Creates the workspace content.
     */
    public void initContent()
    {
        // Creates upper panel
        final JPanel contentPane = new JPanel();
        // The layout nests four panes. Explorer sits above terminal (H1), graph editor sits above
        // console (H2), H2 sits beside the property panel (V2), and H1 sits beside V2 (V1). The H
        // panes stack their children top to bottom.
        _splitPaneH1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _itemExplorer,
                new Terminal(_presenter));
        // A resize weight of 1 gives all extra height to the explorer, so the terminal keeps its
        // height when the window grows.
        _splitPaneH1.setResizeWeight(1);
        _splitPaneH1.setDividerSize(5);
        _splitPaneH2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _graphEditor,
                new JScrollPane(_console));
        // Same rule here: the graph editor absorbs all extra height and the console keeps its
        // size.
        _splitPaneH2.setResizeWeight(1);
        _splitPaneH2.setDividerSize(5);
        _splitPaneV2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _splitPaneH2,
                _itemPropertyPanel);
        // A divider size of 5 matches the other three panes.
        _splitPaneV2.setDividerSize(5);
        // The graph area takes all extra width, and the property panel keeps its width.
        _splitPaneV2.setResizeWeight(1);
        // No resize weight is set, so the JSplitPane default of 0 applies: extra width goes to the
        // right side (V2) and the left column keeps its width.
        _splitPaneV1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _splitPaneH1,
                _splitPaneV2);
        _splitPaneV1.setDividerSize(5);

        // The toolbar sits above the whole split-pane tree, so it spans the full width.
        contentPane.setLayout(new BorderLayout());
        contentPane.add(_toolBar, BorderLayout.NORTH);
        contentPane.add(_splitPaneV1, BorderLayout.CENTER);

        // Creates workspace
        setLayout(new BorderLayout());
        // The content pane fills this workspace, and the toolbar goes wherever the workspace is
        // placed.
        add(contentPane, BorderLayout.CENTER);

        // Menu internationalization
        changeLanguage();

        // To synchronize menubar with toolbar
        setCurrentGraph(null);

        // Defines display shortcuts
        final InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The key strokes go into the WHEN_IN_FOCUSED_WINDOW input map, so the digit keys work
        // wherever focus is in the frame, not only when this panel has it.
        final ActionMap actionMap = getActionMap();
        // Indices 0 to 5 bind the keys '0' to '5' to "Display0" to "Display5", each showing the
        // matching output of the current graph.
        displayShortcutForOutputDisplay(inputMap, actionMap, 0);
        displayShortcutForOutputDisplay(inputMap, actionMap, 1);
        displayShortcutForOutputDisplay(inputMap, actionMap, 2);
        displayShortcutForOutputDisplay(inputMap, actionMap, 3);
        displayShortcutForOutputDisplay(inputMap, actionMap, 4);
        displayShortcutForOutputDisplay(inputMap, actionMap, 5);
    }

    /**
     * Returns the single editor created in the constructor. It is the same object for the
     * workspace's whole life.
     */
    public GraphEditor getGraphEditor()
    {
        return _graphEditor;
    }

    /**
     * Returns four divider positions in the order H1, V1, H2, V2, the same order
     * restoreSplitPanesLocation reads them back. Each stored value serves as the fallback passed
     * to getSplitPaneRatio.
     */
    public int[] getSplitPaneRatios()
    {
        // The array is indexed 0 to 3 and must hold at least four entries, or the lookups below
        // throw.
        final int[] ratios = UserPreferences.getSplitPaneH1Ratio();
        return new int[] { getSplitPaneRatio(_splitPaneH1, ratios[0]),
                getSplitPaneRatio(_splitPaneV1, ratios[1]),
                getSplitPaneRatio(_splitPaneH2, ratios[2]),
                getSplitPaneRatio(_splitPaneV2, ratios[3]) };
    }

    /**
     * setDividerLocation with an int sets an absolute pixel position, so the stored values are
     * positions rather than fractions. The order H1, V1, H2, V2 must stay in step with
     * getSplitPaneRatios.
     */
    public void restoreSplitPanesLocation()
    {
        final int[] ratios = UserPreferences.getSplitPaneH1Ratio();
        _splitPaneH1.setDividerLocation(ratios[0]);
        _splitPaneV1.setDividerLocation(ratios[1]);
        _splitPaneH2.setDividerLocation(ratios[2]);
        _splitPaneV2.setDividerLocation(ratios[3]);
    }

    /**
     * Sets the list of filenames of recently closed projects.
     * 
     * @param filenames list of filenames
     */
    public static void setRecentProjectFilenames(final List<String> filenames)
    {
        // Replaces the shared reference for all instances. Later calls to
        // updateRecentlyClosedWorkspacesListMenu pass the new list to the menu.
        _recentlyClosedWorkspaceFilenames = filenames;
    }

    /**
     * Gets the list of filenames of recently closed projects.
     * 
     * @return list of filenames of recently closed projects
     */
    public static List<String> getRecentProjectFilenames()
    {
        // Returns the shared list object itself, so changes made by the caller show up in every
        // workspace.
        return _recentlyClosedWorkspaceFilenames;
    }

    /**
     * Adds a new entry in the list of recently closed projects.
     * 
     * @param filename filename of recently closed project
     */
    public void addRecentlyClosedWorkspace(final String filename)
    {
        // A filename already present is moved to the front rather than added twice. For example,
        // [a, b, c] with b added becomes [b, a, c] and the size stays the same.
        if (_recentlyClosedWorkspaceFilenames.contains(filename))
        {
            _recentlyClosedWorkspaceFilenames.remove(filename);
            _recentlyClosedWorkspaceFilenames.add(0, filename);
        }
        else
        {
            // When the list holds ten entries, the one at index 9 (the oldest) is dropped before
            // the insert. For example, a full list with x added becomes x followed by the first
            // nine old entries.
            if (_recentlyClosedWorkspaceFilenames.size() >= MAXIMUM_RECENT_FILES)
            {
                _recentlyClosedWorkspaceFilenames.remove(MAXIMUM_RECENT_FILES - 1);
            }
            _recentlyClosedWorkspaceFilenames.add(0, filename);
        }
    }

    /**
     * Updates the list of recently closed projects in the main menu.
     */
    public void updateRecentlyClosedWorkspacesListMenu()
    {
        // The menu bar rebuilds its entries from the current static list, so this must be called
        // after any add or set for the change to show.
        _menuBar.updateRecentlyClosedWorkspacesListMenu(_recentlyClosedWorkspaceFilenames,
                _presenter);
    }

    // PRIVATE METHODS --------------------------------------------------------

    private void displayShortcutForOutputDisplay(final InputMap inputMap,
            final ActionMap actionMap, final int outputIndex)
    {
        // '0' + outputIndex gives the digit character, for example 3 becomes '3'. The Character
        // overload of getKeyStroke yields a key-typed stroke with no modifiers.
        inputMap.put(KeyStroke.getKeyStroke(Character.valueOf((char) ('0' + outputIndex)), 0),
                "Display" + outputIndex);
        // Each anonymous action captures its own outputIndex and reads _currentGraph when fired,
        // not when it is bound, so it follows graph changes.
        actionMap.put("Display" + outputIndex, new AbstractAction(null)
        {
            @Override
            public void actionPerformed(final ActionEvent event)
            {
                // A digit pressed with no graph open is silently ignored.
                if (_currentGraph != null)
                {
                    _currentGraph.displayOutputs(outputIndex);
                }
            }
        });
    }

    /**
     * As long as the Ariane frame is not maximized, it returns the dividers
     * positions because we can save them. By against, if the frame is
     * maximized, it returns directly old values.
     * 
     * @param splitPane a split pane divider
     * @param oldRatio old ratio
     * @return new ratio
     */
    private int getSplitPaneRatio(final JSplitPane splitPane, final int oldRatio)
    {
        // When the frame is maximized, the position before the latest divider move is returned
        // instead of the current one. A negative last location falls back to the stored old ratio.
        // When not maximized, the live divider position is returned.
        if (Ariane.getFrame().getExtendedState() == Frame.MAXIMIZED_BOTH)
        {
            if (splitPane.getLastDividerLocation() < 0)
            {
                return oldRatio;
            }
            return splitPane.getLastDividerLocation();
        }
        return splitPane.getDividerLocation();
    }

    /**
     * Creates new file actions
     */
    private void buildFileActions()
    {
        // File menu
        _actions.put("new", new AbstractAction(null, ArianeSettings.getIcon("new.png"))
        {
            // Each action is created with a null name and usually an icon. Its key in _actions
            // ("new", "open" and so on) is what setCurrentGraph, updateMenu and setExecution use
            // to enable or disable it.
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                createNewGraph();
            }
        });
        _actions.put("open", new AbstractAction(null, ArianeSettings.getIcon("open.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Opens the multi-select file chooser in openNewGraph. Nothing happens if the
                // dialog is cancelled.
                openNewGraph();
            }
        });
        _actions.put("save", new AbstractAction(null, ArianeSettings.getIcon("save.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Save is enabled only while the current graph reports itself modified (see
                // updateMenu and setModifiedSaveB).
                saveFileAction();
            }
        });
        _actions.put("saveAs", new AbstractAction(null, ArianeSettings.getIcon("saveas.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                saveAsFileAction();
            }
        });
        // The subroutine import and export actions have no icon and are never disabled by
        // setCurrentGraph, so they work with no graph open.
        _actions.put("exportSubroutine", new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                exportSubroutinesAction();
            }
        });
        _actions.put("importSubroutine", new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                importSubroutinesAction();
            }
        });
        // Print is enabled only while a graph is current, and print() checks for null again
        // anyway.
        _actions.put("print", new AbstractAction(null, ArianeSettings.getIcon("print.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                print();
            }
        });
        _actions.put("close", new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                close();
            }
        });
        _actions.put("closeAll", new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                closeAll();
            }
        });
        // Quit goes through isQuitConfirmed, so the program exits only after every graph has
        // closed.
        _actions.put("quit", new AbstractAction(null)
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                quitAction();
            }
        });
    }

    /**
     * Creates new edit actions
     */
    private void buildEditActions()
    {
        // Undo and redo start enabled but are switched off by setCurrentGraph(null) in
        // initContent. After that, updateMenu ties them to canUndo and canRedo.
        _actions.put("undo", new AbstractAction(null, ArianeSettings.getIcon("undo.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                undo();
            }
        });
        _actions.put("redo", new AbstractAction(null, ArianeSettings.getIcon("redo.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                redo();
            }
        });
        // Copy, cut and paste are enabled whenever a graph is current. Paste checks the clipboard
        // flavour only when it runs.
        _actions.put("copy", new AbstractAction(null, ArianeSettings.getIcon("copy.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                copy();
            }
        });
        _actions.put("cut", new AbstractAction(null, ArianeSettings.getIcon("cut.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                cut();
            }
        });
        _actions.put("paste", new AbstractAction(null, ArianeSettings.getIcon("paste.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                paste();
            }
        });
        _actions.put("delete", new AbstractAction(null, ArianeSettings.getIcon("delete.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                deleteSelectedItems();
            }
        });
        // Select-all is keyed "select" and is enabled or disabled together with the other
        // graph-editing actions.
        _actions.put("select", new AbstractAction(null)
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                selectAll();
            }
        });
    }

    /**
     * Creates new search actions
     */
    private void buildSearchActions()
    {
        // Search menu
        _actions.put("configuration", new AbstractAction(null)
        {
            // fadeIn and fadeOut bracket the presenter call on the main frame. Every action here
            // that opens a dialog uses the same pairing, and fadeOut runs only after the call
            // returns.
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                FadingEffects.fadeIn(Ariane.getFrame());
                _presenter.chooseOperatorLibrary();
                FadingEffects.fadeOut(Ariane.getFrame());
            }
        });
        // Opens the preferences chooser through the presenter, wrapped in the same fade pair.
        _actions.put("preferences", new AbstractAction(null, ArianeSettings.getIcon("preferences.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                FadingEffects.fadeIn(Ariane.getFrame());
                _presenter.openPreferencesChooser();
                FadingEffects.fadeOut(Ariane.getFrame());
            }
        });
        // Opens the operator tree editor through the presenter, wrapped in the same fade pair.
        _actions.put("operatorTree",
                new AbstractAction(null, ArianeSettings.getIcon("operatortree.png"))
                {
                    @Override
                    public void actionPerformed(final ActionEvent e)
                    {
                        FadingEffects.fadeIn(Ariane.getFrame());
                        _presenter.openOperatorTreeEditor();
                        FadingEffects.fadeOut(Ariane.getFrame());
                    }
                });
        // Opens the subroutine tree editor through the presenter, wrapped in the same fade pair.
        _actions.put("subroutineTree",
                new AbstractAction(null, ArianeSettings.getIcon("subroutinetree.png"))
                {
                    @Override
                    public void actionPerformed(final ActionEvent e)
                    {
                        FadingEffects.fadeIn(Ariane.getFrame());
                        _presenter.openSubroutineTreeEditor();
                        FadingEffects.fadeOut(Ariane.getFrame());
                    }
                });
    }

    /**
     * Creates new graph actions
     */
    private void buildGraphActions()
    {
        // Stop is tied to execution state. It starts disabled below and only setExecution(true)
        // turns it on.
        _actions.put("stop", new AbstractAction(null, ArianeSettings.getIcon("stop.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                stopExecution();
            }
        });

        // Nothing is running yet
        _actions.get("stop").setEnabled(false);
        // Exec starts disabled. setCurrentGraph enables it only while stop is disabled, and
        // setExecution flips exec and stop as a pair.
        _actions.put("exec", new AbstractAction(null, ArianeSettings.getIcon("execute.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                execute();
            }
        });

        // No graph to execute yet
        _actions.get("exec").setEnabled(false);

        // Reset menu
        _actions.put("reset", new AbstractAction(null, null)
        {
            // Reset has neither name nor icon. It resets only the selected items of the current
            // graph.
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                reset();
            }
        });

        // Generate menu
        _actions.put("generate", new AbstractAction(null, ArianeSettings.getIcon("generation.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                FadingEffects.fadeIn(Ariane.getFrame());
                // No null check is made on _currentGraph here. This action is enabled only when
                // setCurrentGraph receives a non-null graph and is disabled again on null.
                _presenter.generatesScriptCodeFromGraph(_currentGraph.getRoot());
                FadingEffects.fadeOut(Ariane.getFrame());
            }
        });
    }

    /**
     * Creates new help actions
     */
    private void buildHelpActions()
    {
        // Help menu
        _actions.put("about", new AbstractAction(null)
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                FadingEffects.fadeIn(Ariane.getFrame());
                // The about box is shown between the fades. If it is modal, setVisible blocks
                // until it closes, so fadeOut runs after.
                new AboutBox(Ariane.getFrame()).setVisible(true);
                FadingEffects.fadeOut(Ariane.getFrame());
            }
        });
        _actions.put("help", new AbstractAction(null, ArianeSettings.getIcon("help.png"))
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Opens manual.html with no index label, using the same browser lookup as any
                // other manual page.
                displayHTMLManualPage("Ariane", "manual.html", null);
            }
        });
    }

    /**
     * Creates all actions needed
     */
    private void buildActions()
    {
        // Every key that setCurrentGraph, updateMenu and setExecution look up is created here. Any
        // key missing from the map would make their get calls return null and fail.
        buildFileActions();
        buildEditActions();
        buildSearchActions();
        buildGraphActions();
        buildHelpActions();
    }

    /**
     * Creates menu bar
     */
    public JMenuBar buildMenuBar()
    {
        // No new menu bar is built. The instance created in the constructor is returned each time,
        // so callers share it.
        return _menuBar;
    }

    // International text --------------------------------------------------

    /**
     * Sets international text
     */
    private void setInternationalText()
    {
        // Default internationalization
        JColorChooser.setDefaultLocale(Locale.getDefault());
        // The default locale is applied to the colour chooser, file chooser and option pane, so
        // dialogs created later pick up the current language.
        JFileChooser.setDefaultLocale(Locale.getDefault());
        JOptionPane.setDefaultLocale(Locale.getDefault());

        // The toolbar, menu bar and graph editor each relabel themselves. The explorer is handled
        // separately in changeLanguage.
        _toolBar.setInternationalText();
        _menuBar.setInternationalText();
        _graphEditor.setInternationalText();
    }

    // PUBLIC METHODS ---------------------------------------------------------

    public void changeLanguage()
    {
        // Also called once from initContent, so the menus have text before the frame is shown.
        setInternationalText();
        _itemExplorer.changeLocale();
    }

    public boolean isGraphAlreadyLoaded(final String path)
    {
        // Delegates to the editor's check on whether a graph with this path is already loaded.
        return _graphEditor.contains(path);
    }

    /**
     * Displays content of <code>graphs</code> in this workspace.
     * 
     * @param graphs list of graphs
     */
    public void display(final List<GraphPresenter> graphs)
    {
        // Null entries are skipped, and each remaining graph is added in list order through
        // addGraph.
        graphs.stream().filter(g -> g != null).forEach(this::addGraph);
    }

    /**
     * Puts new property panel in layout.
     * 
     * @param propertyPanel property panel of the last selected item
     */
    public void displayPropertyPanel(final PropertyPanel propertyPanel)
    {
        // The old panel is always removed first, so passing null leaves the area empty. revalidate
        // and repaint are needed because the children changed after layout.
        _itemPropertyPanel.removeAll();
        if (propertyPanel != null)
        {
            _itemPropertyPanel.add(propertyPanel, BorderLayout.CENTER);
        }
        _itemPropertyPanel.revalidate();
        _itemPropertyPanel.repaint();
    }

    // CONSOLES ---------------------------------------------------------------

    /**
     * Prints output value in console.
     * 
     * @param mesg message
     */
    public void printOutputMessage(final String mesg)
    {
        // Forwards the message unchanged to the console's output style.
        _console.displayOutputMessage(mesg);
    }

    /**
     * Prints internal system message in console.
     * 
     * @param mesg message
     */
    public void printSystemMessage(final String mesg)
    {
        // Forwards the message unchanged to the console's system style.
        _console.displaySystemMessage(mesg);
    }

    /**
     * Prints warning in console.
     * 
     * @param mesg message
     */
    public void printWarning(final String mesg)
    {
        // The localized "warning" prefix is joined to the message with no separator added, so any
        // spacing must come from the resource text. Warnings use the console's error style.
        _console.displayErrorMessage(ArianeSettings.getString("warning") + mesg);
    }

    /**
     * Prints error in console.
     * 
     * @param mesg message
     */
    public void printErrorMessage(final String mesg)
    {
        // Same as printWarning, but with the localized "error" prefix.
        _console.displayErrorMessage(ArianeSettings.getString("error") + mesg);
    }

    /**
     * Displays error message.
     * <p>
     * Error message is formated as follows:<br>
     * <center><b>item (id): Error #errorNumber: message</b></center><br>
     * </p>
     * 
     * @param errorCode error code
     * @param item item type
     * @param itemId item identifier (number within its graph)
     * @param mesg message
     */
    public void printErrorMessage(final ArianeSettings.ErrorCode errorCode, final String item,
            final int itemId, final String mesg)
    {
        // The number shown is the enum ordinal, so reordering ErrorCode constants changes the
        // numbers users see. For example, item "Sum", id 4 and the third constant give "Sum (4): "
        // + error text + "#2: " + mesg.
        _console.displayErrorMessage(item + " (" + itemId + "): " + ArianeSettings.getString("error")
                + "#" + errorCode.ordinal() + ": " + mesg);
    }

    // HTML MANUAL ------------------------------------------------------------

    /**
     * Displays html document in web browser.
     * 
     * @param title title of the viewer window
     * @param page page name of html manual
     * @param index text label of web browser page
     */
    public void displayHTMLManualPage(final String title, final String page, final String index)
    {
        // Gets page URI
        final URI uri = HTMLDocumentViewer.getURI(page, index);
        // When the page cannot be resolved, nothing is displayed and nothing is logged.
        if (uri == null)
        {
            return;
        }
        // Launches external web browser
        final String command = UserPreferences.getWebBrowserPath();
        // A configured browser path is tried first. Null or empty skips straight to the built-in
        // viewer.
        if (command != null && command.length() > 0)
        {
            try
            {
                // The array form of exec passes the URI as one argument with no shell parsing. On
                // success the method returns at once, without waiting for the browser.
                Runtime.getRuntime().exec(new String[] { command, uri.toString() });
                return;
            }
            catch (final IOException e)
            {
                // A launch failure is logged and control falls through, so the built-in viewer
                // still opens.
                printErrorMessage(ArianeSettings.getString("Workspace.browser.error")
                        + e.getMessage());
            }
        }
        // Use default web browser if externalWebBrowser was invalid
        new HTMLDocumentViewer(Ariane.getFrame(), title, uri).setVisible(true);
    }

    // ARIANE METHODS ---------------------------------------------------------

    /**
     * Does an undo operation
     */
    private void undo()
    {
        // Does nothing with no graph open. Button states are refreshed through updateMenu.
        if (_currentGraph != null)
        {
            _currentGraph.undo();
        }
    }

    /**
     * Does a redo operation
     */
    private void redo()
    {
        // Mirrors undo: does nothing when no graph is current.
        if (_currentGraph != null)
        {
            _currentGraph.redo();
        }
    }

    /**
     * Does nothing with no graph open. setCurrentGraph(null) has already disabled these three
     * actions in that case.
     */
    public void updateMenu()
    {
        if (_currentGraph != null)
        {
            // save follows isModified, undo follows canUndo and redo follows canRedo, each read
            // fresh from the current graph.
            _actions.get("save").setEnabled(_currentGraph.isModified());
            _actions.get("undo").setEnabled(_currentGraph.canUndo());
            _actions.get("redo").setEnabled(_currentGraph.canRedo());
        }
    }

    /**
     * Sets modified save status
     * 
     * @param b whether the save action is enabled
     */
    public void setModifiedSaveB(final boolean b)
    {
        // Sets the save button directly, without asking the graph whether it is modified.
        _actions.get("save").setEnabled(b);
    }

    /**
     * Returns current root selected
     * 
     * @return current root selected
     */
    public GraphPresenter getCurrentGraph()
    {
        // May return null when no graph is open.
        return _currentGraph;
    }

    /**
     * Sets current graph selected
     * 
     * @param currentGraph current graph
     */
    public void setCurrentGraph(final GraphPresenter currentGraph)
    {
        // The field is set before the enable logic runs, because updateMenu below reads it.
        _currentGraph = currentGraph;
        if (_currentGraph == null)
        {
            // With no graph, every graph-dependent action is disabled. Exec and stop are not
            // touched here, so they keep the state setExecution last gave them.
            _actions.get("close").setEnabled(false);
            _actions.get("closeAll").setEnabled(false);
            _actions.get("save").setEnabled(false);
            _actions.get("undo").setEnabled(false);
            _actions.get("redo").setEnabled(false);
            _actions.get("saveAs").setEnabled(false);
            _actions.get("print").setEnabled(false);
            _actions.get("copy").setEnabled(false);
            _actions.get("cut").setEnabled(false);
            _actions.get("paste").setEnabled(false);
            _actions.get("delete").setEnabled(false);
            _actions.get("generate").setEnabled(false);
            _actions.get("select").setEnabled(false);
        }
        else
        {
            // When user has a selected root
            _actions.get("close").setEnabled(true);
            _actions.get("closeAll").setEnabled(true);
            _actions.get("saveAs").setEnabled(true);
            // Exec is enabled only when stop is disabled, so switching graphs during a run does
            // not allow a second start.
            if (!_actions.get("stop").isEnabled())
            {
                _actions.get("exec").setEnabled(true);
            }
            _actions.get("print").setEnabled(true);
            _actions.get("copy").setEnabled(true);
            _actions.get("cut").setEnabled(true);
            _actions.get("paste").setEnabled(true);
            _actions.get("delete").setEnabled(true);
            _actions.get("generate").setEnabled(true);
            _actions.get("select").setEnabled(true);
            // save, undo and redo are not set in this branch directly. updateMenu sets them from
            // the new graph's state.
            updateMenu();
        }
    }

    /**
     * Selects all items.
     */
    private void selectAll()
    {
        // Does nothing with no graph open.
        if (_currentGraph != null)
        {
            _currentGraph.selectAll();
        }
    }

    /**
     * Required by ClipboardOwner. Nothing is kept locally, so losing the clipboard needs no
     * cleanup.
     */
    @Override
    public void lostOwnership(final Clipboard clipboard, final Transferable contents)
    {
        // Nothing to do
    }

    /** Copies selected items in clipboard. */
    public void copy()
    {
        if (_currentGraph != null)
        {
            // The graph builds the Transferable from its selection, and this workspace is
            // registered as owner so lostOwnership is called when another program replaces it.
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(_currentGraph.copySelectedItems(), this);
        }
    }

    /** Copies selected items in clipboard and deletes them. */
    public void cut()
    {
        // Copy runs before delete, so the items are on the clipboard before they leave the graph.
        copy();
        deleteSelectedItems();
    }

    /** Pastes clipboard items into the current graph. */
    public void paste()
    {
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // A null requestor is allowed by Clipboard.getContents.
        final Transferable contents = clipboard.getContents(null);
        // Only contents offering XMLElement.FLAVOR are pasted. Text or other data on the clipboard
        // is ignored silently.
        if (_currentGraph != null && contents != null
                && contents.isDataFlavorSupported(XMLElement.FLAVOR))
        {
            // Paste creates items through the presenter rather than through the graph.
            _presenter.createItemsFromClipboard(_currentGraph, contents);
        }
    }

    /**
     * @return <code>true</code> if clipboard contains items to paste
     */
    public boolean isPastable()
    {
        // Uses the same three conditions as paste(), so a true result means paste() will act.
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        final Transferable contents = clipboard.getContents(null);
        // Returns false when no graph is current, even if the clipboard holds a pasteable flavour.
        return _currentGraph != null && contents != null
                && contents.isDataFlavorSupported(XMLElement.FLAVOR);
    }

    /** Deletes selected items. */
    public void deleteSelectedItems()
    {
        // Does nothing with no graph open. cut relies on this method after copying.
        if (_currentGraph != null)
        {
            _currentGraph.deleteSelectedItems();
        }
    }

    /**
     * Adds a new item at specified position
     * 
     * @param treeitem tree item
     * @param point wished position of the new element
     */
    public void addNewItemAtRelativePosition(final TreeItem treeitem, final Point point)
    {
        // A new graph is created when none is current, before the item is placed into
        // _currentGraph.
        if (_currentGraph == null)
        {
            createNewGraph();
        }
        _currentGraph.addItemAtRelativePosition(treeitem, point);
    }

    private void print()
    {
        if (_currentGraph != null)
        {
            // The selection is cleared before the view is handed to the print job.
            _currentGraph.unSelectAll();
            final PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            // The attribute set preselects job name "Ariane", landscape orientation and ISO A4 in
            // the print dialog. The same set is passed to print so the user's choices apply.
            aset.add(new JobName("Ariane", UserPreferences.getCurrentLocale()));
            aset.add(OrientationRequested.LANDSCAPE);
            aset.add(MediaSizeName.ISO_A4);
            final PrinterJob printJob = PrinterJob.getPrinterJob();
            // The graph's view is the Printable.
            printJob.setPrintable(_currentGraph.getView());
            // printDialog returns false on cancel, and then nothing is printed.
            if (printJob.printDialog(aset))
            {
                try
                {
                    printJob.print(aset);
                }
                catch (final PrinterException e)
                {
                    // A PrinterException is logged to the console instead of being shown in a
                    // dialog.
                    printErrorMessage(ArianeSettings.getString("Workspace.printing.error1") + e);
                }
            }
        }
    }

    // FRAME APPEARANCE -------------------------------------------------------

    /**
     * Repaints all loaded graphs
     */
    public void repaintAllGraphs()
    {
        // Delegates to the editor to repaint every loaded graph.
        _graphEditor.repaintAllGraphs();
    }

    // GRAPH MANAGEMENT -------------------------------------------------------

    /**
     * Adds a new graph to the set of managed graphs.
     * 
     * @param graph graph
     */
    public void addGraph(final GraphPresenter graph)
    {
        // Adding only registers the graph with the editor. This method does not change
        // _currentGraph.
        _graphEditor.add(graph);
    }

    /**
     * Renames a graph.
     * 
     * @param graph graph
     * @param name graph new name
     */
    public void renameGraph(final GraphPresenter graph, final String name)
    {
        // The graph's own name is updated first, then the editor's title for it, so both agree.
        graph.setName(name);
        _graphEditor.setTitle(graph, name);
    }

    /**
     * Removes a managed graph.
     * 
     * @param graph graph
     */
    public void removeGraph(final GraphPresenter graph)
    {
        // Graphs that are not open are ignored.
        if (_graphEditor.isOpen(graph))
        {
            // remove returns the graph selected after removal, possibly null. Passing it to
            // setCurrentGraph keeps the actions in step.
            final GraphPresenter newSelectedGraph = _graphEditor.remove(graph);
            setCurrentGraph(newSelectedGraph);
        }
    }

    /**
     * Adds a new graph.
     * 
     * @return view of the new graph
     */
    public GraphView createNewGraph()
    {
        // The new graph takes the localized default filename as its name and is added through
        // addGraph.
        final GraphPresenter graph = new RootGraphPresenter(ArianeSettings.getString("defaultfilename"));
        addGraph(graph);
        // The view is returned so callers can work with the new graph's display.
        return graph.getView();
    }

    /**
     * Closes selected tab.
     */
    private void close()
    {
        // Does nothing with no graph open.
        if (_currentGraph != null)
        {
            _currentGraph.close();
            // The menu list is refreshed from the static list after the close.
            updateRecentlyClosedWorkspacesListMenu();
        }
    }

    /**
     * Closes all opened tab.
     */
    private void closeAll()
    {
        // The boolean returned by closeAllGraphs is not used here. isQuitConfirmed does use it.
        _graphEditor.closeAllGraphs();
    }

    /**
     * Quits the program.
     */
    private void quitAction()
    {
        // Exit happens only when every graph closed. Otherwise the application keeps running with
        // its graphs open.
        if (isQuitConfirmed())
        {
            System.exit(0);
        }
    }

    /**
     * Executes current process
     */
    private void execute()
    {
        if (_currentGraph != null)
        {
            // Starts the current graph. Toggling the exec and stop buttons is left to
            // setExecution.
            _currentGraph.startExecution();
        }
    }

    /**
     * Resets current process
     */
    private void reset()
    {
        // Only the selected items of the current graph are reset, not the whole graph.
        if (_currentGraph != null)
        {
            _currentGraph.resetSelectedItems();
        }
    }

    /**
     * Stops execution
     */
    private void stopExecution()
    {
        // isExecutionRunning is static on GraphPresenter, so a run is detected whichever graph
        // started it. The stop is then sent to the current graph.
        if (_currentGraph != null && GraphPresenter.isExecutionRunning())
        {
            // Stops current process
            _currentGraph.stopExecution();
            // Notifies in console that the execution stops
            printSystemMessage(ArianeSettings.getString("Workspace.execution.stop"));
        }
    }

    /**
     * Setter method for execution.
     * <p>
     * This method allows to turn on or turn off icons of tool bar, depending
     * of the execution situation.
     * </p>
     * 
     * @param b if <code>true</code>, current graph is running
     */
    public void setExecution(final boolean b)
    {
        // Starting a run clears the console first, so it shows only output from this run.
        if (b)
        {
            _console.clear();
            // Exec and stop are always set opposite to each other, which is what the exec check in
            // setCurrentGraph relies on.
            _actions.get("exec").setEnabled(false);
            _actions.get("stop").setEnabled(true);
        }
        else
        {
            // Ending a run re-enables exec and disables stop, whether or not a graph is current.
            _actions.get("exec").setEnabled(true);
            _actions.get("stop").setEnabled(false);
        }
    }

    // PROTECTED -------------------------------------------------------------

    /**
     * Gets confirmation for exit.
     * 
     * @return <code>true</code> if all graphs are closed correctly
     */
    boolean isQuitConfirmed()
    {
        // closeAllGraphs returns false when some graph did not close, and then no files are
        // deleted and no preferences are written.
        final boolean quit = _graphEditor.closeAllGraphs();

        // If we quit, save last ariane configuration and remove tmp files
        if (quit)
        {
            // Temporary files are removed before the preferences file is written.
            UserPreferences.deleteTemporaryFiles();
            UserPreferences.updateUserPreferenceFile();
        }
        return quit;
    }

    /**
     * Opens a new graph.
     */
    private void openNewGraph()
    {
        // The chooser starts in the directory saved in the user preferences.
        final File currentFileName = new File(UserPreferences.getCurrentDirectory());
        final JFileChooser fileChooser = new JFileChooser(currentFileName);
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        // Multi-selection lets several graphs open in one pass.
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileFilter(new FileFilter()
        {
            @Override
            public boolean accept(final File file)
            {
                // Checks whether the file is a directory or its name ends with
                // the .aws extension
                final String filename = file.getName();
                // Directories are accepted so the user can navigate. Files must end exactly with
                // ".aws", matched case-sensitively.
                return filename.endsWith(".aws") || file.isDirectory();
            }

            @Override
            public String getDescription()
            {
                // This text is shown as the filter's description in the chooser.
                return "Ariane (*.aws)";
            }
        });

        FadingEffects.fadeIn(Ariane.getFrame());
        // On approval, each selected file goes to the presenter in the order the chooser returns
        // them.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            for (final File file : fileChooser.getSelectedFiles())
            {
                _presenter.openFile(file.getAbsolutePath());
            }
            // The parent of the first selected file becomes the new starting directory for the
            // next open.
            UserPreferences.setCurrentDirectory(fileChooser.getSelectedFiles()[0].getParent());
        }
        // fadeOut runs whether the dialog was approved or cancelled.
        FadingEffects.fadeOut(Ariane.getFrame());
    }

    /**
     * Saves selected file.
     */
    private void saveFileAction()
    {
        if (_currentGraph != null)
        {
            // Save goes to the graph. The graph handles where the file is written.
            _currentGraph.save();
        }
    }

    /**
     * Saves selected file in another file.
     */
    private void saveAsFileAction()
    {
        if (_currentGraph != null)
        {
            // Save As goes to the graph. The graph handles where the file is written.
            _currentGraph.saveAs();
        }
    }

    /**
     * Imports additional subroutines.
     */
    private void importSubroutinesAction()
    {
        // Instantiates file chooser
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The chooser opens in the library path and accepts files only.
        fileChooser.setCurrentDirectory(new File(ArianeSettings.getLibraryPath()));

        // Opens a file
        final int returnVal = fileChooser.showOpenDialog(this);
        // Cancel or error returns without changes.
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            // The chosen file is read as a configuration file and set as the subroutine tree, then
            // the tree is saved back through the presenter.
            final File file = fileChooser.getSelectedFile();
            // Updates configuration and saves it
            try
            {
                // Updates subroutine tree within Ariane
                _presenter.getTree().setSubroutineTree(ArianeSettings.readConfigurationFile(file));

                // Saves new subroutine tree in library path
                if (_presenter.saveSubroutineTree())
                {
                    // Posts a confirmation message
                    printSystemMessage(ArianeSettings.getString("Workspace.addsubroutine.message"));
                }
            }
            catch (final IOException e)
            {
                // A read failure is logged with the file name and the exception's localized text.
                // The subroutine tree is left as it was before the read.
                printErrorMessage(ArianeSettings.getString("Workspace.addsubroutine.error") + " "
                        + file.getName() + ". " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Exports personal subroutines.
     */
    private void exportSubroutinesAction()
    {
        // Instantiates file chooser
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The suggested target is the library path joined with just the base name of the current
        // subroutine file.
        fileChooser.setSelectedFile(new File(ArianeSettings.getLibraryPath(),
                new File(ArianeSettings.getSubroutineFilename()).getName()));

        // Asks for the destination file
        if (fileChooser.showSaveDialog(Workspace.this) == JFileChooser.APPROVE_OPTION)
        {
            final File file = fileChooser.getSelectedFile();
            // Index 0 is the overwrite choice and is also the default button.
            final String[] options = {
                    ArianeSettings.getString("button.overwrite.text"),
                    ArianeSettings.getString("button.nooverwrite.text") };

            // Same file selected
            if (file.exists())
            {
                // Confirmation is asked only when the target already exists. Any answer other than
                // YES_OPTION, including closing the dialog, returns without copying.
                final int answer = MessageBox.showConfirmDialog(Workspace.this,
                        ArianeSettings.getString("Workspace.dialog.message.part1") + file.getName()
                                + ArianeSettings.getString("Workspace.dialog.message.part2"),
                        ArianeSettings.getString("Workspace.dialog.title"), options, options[0]);
                if (answer != JOptionPane.YES_OPTION)
                {
                    return;
                }
            }

            // Saving...
            try
            {
                // The current subroutine file is copied byte for byte to the chosen path, and
                // success is then reported in the console.
                DataFile.copyFile(ArianeSettings.getSubroutineFilename(), file.getAbsolutePath());
                printSystemMessage(file.getName() + " "
                        + ArianeSettings.getString("Workspace.saving.success"));
            }
            catch (final IOException e)
            {
                // On failure, the absolute path and the exception's localized text are logged
                // together.
                final String path = file.getAbsolutePath();
                printErrorMessage(ArianeSettings.getString("Workspace.saving.error1")
                        + path + " " + e.getLocalizedMessage());
            }
        }
    }

}
