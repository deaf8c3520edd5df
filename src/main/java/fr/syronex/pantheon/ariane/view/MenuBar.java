/*
 * Builds the application's Swing menu bar from a map of named actions given by the caller. It
 * adds, in order, the File, Edit and Options menus, the caller's explorer menu, the Graph menu,
 * and finally the Help menu, which horizontal glue pushes to the far right. The menus get no title
 * at construction; setInternationalText must be called afterwards to label them and to set each
 * item's text from ArianeSettings keys. The recently closed workspaces submenu can be rebuilt at
 * any time through updateRecentlyClosedWorkspacesListMenu, and its items call back into the
 * Presenter to open the chosen file.
 */
package fr.syronex.pantheon.ariane.view;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.presenter.Presenter;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Each item is kept in a field so that setInternationalText can relabel it after construction
 * without searching the menu tree.
 */
@SuppressWarnings("serial")
final class MenuBar extends JMenuBar {

    // File menu
    private final JMenu _fileMenu = new JMenu();

    // Recently closed workspaces
    private final JMenu _recentFilesSubmenu;

    // Edit menu
    private final JMenu _editMenu;

    // Options menu
    private final JMenu _optionsMenu;

    // Graph menu
    private final JMenu _graphMenu;

    // Help menu
    private final JMenu _helpMenu;

    // File's elements
    private final JMenuItem _newI;

    private final JMenuItem _openI;

    private final JMenuItem _saveAsI;

    private final JMenuItem _saveI;

    private final JMenuItem _printI;

    private final JMenuItem _importSubroutineI;

    private final JMenuItem _exportSubroutineI;

    private final JMenuItem _quitI;

    private final JMenuItem _closeI;

    private final JMenuItem _closeAllI;

    // Edit's elements
    private final JMenuItem _undoI;

    private final JMenuItem _redoI;

    private final JMenuItem _copyI;

    private final JMenuItem _cutI;

    private final JMenuItem _pasteI;

    private final JMenuItem _eraseI;

    private final JMenuItem _selectI;

    // Options's elements
    private final JMenuItem _confI;

    private final JMenuItem _prefI;

    private final JMenuItem _operatorTreeI;

    private final JMenuItem _subroutineTreeI;

    // Graph's elements
    private final JMenuItem _execI;

    private final JMenuItem _resetI;

    private final JMenuItem _generateI;

    private final JMenuItem _stopI;

    // Help's elements
    private final JMenuItem _aboutI;

    private final JMenuItem _helpI;

    /**
     * Every item's behaviour comes from actions.get with a fixed key such as "new", "undo" or
     * "exec". The explorerSubMenu is inserted exactly as given, between Options and Graph. The
     * recent-files submenu is filled here before it is attached to the File menu.
     */
    MenuBar(final Map<String, Action> actions, final JMenu explorerSubMenu,
            final List<String> recentlyClosedWorkspaceFilenames,
            final Presenter presenter) {

        // Create file menu
        _fileMenu.setMnemonic('F');
        _newI = _fileMenu.add(createMenuItem(actions.get("new"), KeyEvent.VK_N));
        _openI = _fileMenu.add(createMenuItem(actions.get("open"),
                KeyEvent.VK_O));

        // Recently closed workspaces menu
        _recentFilesSubmenu = new JMenu();
        _recentFilesSubmenu.setMnemonic('I');
        updateRecentlyClosedWorkspacesListMenu(
                recentlyClosedWorkspaceFilenames, presenter);
        // The update call above always re-enables the submenu, so this check must come after it.
        // Otherwise an empty list would leave an enabled submenu with no entries.
        if (recentlyClosedWorkspaceFilenames.isEmpty()) {
            _recentFilesSubmenu.setEnabled(false);
        }

        _fileMenu.add(_recentFilesSubmenu);
        _fileMenu.add(new JSeparator());

        // Close window
        _closeI = _fileMenu.add(createMenuItem(actions.get("close"),
                KeyEvent.VK_W));
        _closeAllI = _fileMenu.add(new JMenuItem(actions.get("closeAll")));

        _fileMenu.add(new JSeparator());

        // Save subwindow
        _saveI = _fileMenu.add(createMenuItem(actions.get("save"),
                KeyEvent.VK_S));
        _saveAsI = _fileMenu.add(new JMenuItem(actions.get("saveAs")));
        _fileMenu.add(new JSeparator());

        // Import/Export
        _importSubroutineI = new JMenuItem(actions.get("importSubroutine"));
        _fileMenu.add(_importSubroutineI);
        _exportSubroutineI = new JMenuItem(actions.get("exportSubroutine"));
        _fileMenu.add(_exportSubroutineI);
        _fileMenu.add(new JSeparator());

        // Print
        _printI = _fileMenu.add(createMenuItem(actions.get("print"),
                KeyEvent.VK_P));
        _fileMenu.add(_printI);
        _fileMenu.add(new JSeparator());

        // Quit
        _quitI = _fileMenu.add(createMenuItem(actions.get("quit"),
                KeyEvent.VK_Q));

        // Add file menu to menu bar
        add(_fileMenu);

        // Create edit menu
        _editMenu = new JMenu();
        _editMenu.setMnemonic('E');
        _undoI = _editMenu.add(createMenuItem(actions.get("undo"),
                KeyEvent.VK_Z));
        _redoI = _editMenu.add(createMenuItem(actions.get("redo"),
                KeyEvent.VK_Y));
        _editMenu.add(new JSeparator());
        _copyI = _editMenu.add(createMenuItem(actions.get("copy"),
                KeyEvent.VK_C));
        _cutI = _editMenu.add(createMenuItem(actions.get("cut"), KeyEvent.VK_X));
        _pasteI = _editMenu.add(createMenuItem(actions.get("paste"),
                KeyEvent.VK_V));
        // A modifier of 0 binds Delete as a bare key rather than combining it with the platform
        // shortcut modifier; F1 for Help below works the same way.
        _eraseI = _editMenu.add(
                createMenuItem(actions.get("delete"), KeyEvent.VK_DELETE, 0));
        _editMenu.add(new JSeparator());
        _selectI = _editMenu.add(createMenuItem(actions.get("select"),
                KeyEvent.VK_A));
        add(_editMenu);

        // Create options menu
        _optionsMenu = new JMenu();
        _optionsMenu.setMnemonic('O');
        _confI = _optionsMenu.add(new JMenuItem(actions.get("configuration")));
        _prefI = _optionsMenu.add(new JMenuItem(actions.get("preferences")));
        _operatorTreeI = _optionsMenu
                .add(new JMenuItem(actions.get("operatorTree")));
        _subroutineTreeI = _optionsMenu
                .add(new JMenuItem(actions.get("subroutineTree")));
        add(_optionsMenu);

        // Explorer menu
        add(explorerSubMenu);

        // Create graph menu
        _graphMenu = new JMenu();
        _graphMenu.setMnemonic('G');
        _execI = _graphMenu.add(createMenuItem(actions.get("exec"),
                KeyEvent.VK_R));
        _resetI = _graphMenu.add(createMenuItem(actions.get("reset"),
                KeyEvent.VK_U));
        _stopI = _graphMenu.add(createMenuItem(actions.get("stop"),
                KeyEvent.VK_G));
        _generateI = _graphMenu.add(new JMenuItem(actions.get("generate")));
        add(_graphMenu);

        // For "Help" to go to the extreme
        add(Box.createHorizontalGlue());

        // Create help menu
        _helpMenu = new JMenu();
        _helpMenu.setMnemonic('H');
        // F1 is bound with no modifier, as with Delete in the Edit menu.
        _helpI = _helpMenu
                .add(createMenuItem(actions.get("help"), KeyEvent.VK_F1, 0));
        _aboutI = _helpMenu.add(new JMenuItem(actions.get("about")));
        add(_helpMenu);
    }


    /**
     * Uses the platform's menu shortcut modifier from Toolkit, so for example VK_S becomes Ctrl+S
     * on most systems and Command+S on macOS. Every item created through this overload gets that
     * modifier.
     */
    private JMenuItem createMenuItem(final Action newA, final int vkN) {
        return createMenuItem(newA, vkN, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask());
    }


    /**
     * The item takes its behaviour, and any name or icon, from the Action. The accelerator is the
     * key code combined with the given modifier mask, so passing 0 means the plain key.
     */
    private JMenuItem createMenuItem(final Action newA, final int vkN,
        final int modifiers) {
        JMenuItem menuItem = new JMenuItem(newA);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(vkN, modifiers));
        return menuItem;
    }


    /**
     * Empties the submenu and rebuilds one item per filename, in list order, numbering from 1. For
     * example, ["a.xml", "b.xml"] produces "1 a.xml" with mnemonic '1' and "2 b.xml" with mnemonic
     * '2'. The submenu field must already be assigned, which the constructor does before its first
     * call.
     */
    void updateRecentlyClosedWorkspacesListMenu(
            final List<String> recentlyClosedWorkspaceFilenames,
            final Presenter presenter) {
        _recentFilesSubmenu.removeAll();
        int fileIndex = 1;
        for (String filename : recentlyClosedWorkspaceFilenames) {
            // The anonymous action captures this copy and passes it to presenter.openFile when the
            // item is chosen. Each item therefore opens its own file, not the last one in the
            // loop.
            final String file = filename;
            Action action = new AbstractAction(fileIndex + " " + filename) {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    presenter.openFile(file);
                }
            };
            JMenuItem item = new JMenuItem(action);
            // Adds the numeric index to the character '0' to get the digit shown as the item's
            // keyboard mnemonic.
            item.setMnemonic((char) ('0' + fileIndex));
            _recentFilesSubmenu.add(item);
            fileIndex++;
        }
        // The submenu is enabled here even if the list is empty; only the constructor disables it
        // for an empty list. Any other caller passing an empty list gets an enabled, empty
        // submenu.
        _recentFilesSubmenu.setEnabled(true);
    }
    
    
    
    /**
     * Sets the title of each of the five menus this class creates, plus the recent-files submenu,
     * and the text of every stored item from ArianeSettings keys. This replaces any name the items
     * took from their actions. The explorer menu passed to the constructor is not touched here.
     */
    void setInternationalText() {
        /* File menu */
        _fileMenu.setText(ArianeSettings.getString("Menu.file.title"));
        // The submenu title is set here too, since the constructor creates it without text.
        _recentFilesSubmenu.setText(ArianeSettings
                .getString("Menu.file.recentFiles"));
        _newI.setText(ArianeSettings.getString("Menu.file.new"));
        _openI.setText(ArianeSettings.getString("Menu.file.open"));
        _saveAsI.setText(ArianeSettings.getString("Menu.file.saveas"));
        _saveI.setText(ArianeSettings.getString("Menu.file.save"));
        _importSubroutineI.setText(ArianeSettings.getString("Menu.file.importSubroutine"));
        _exportSubroutineI.setText(ArianeSettings.getString("Menu.file.exportSubroutine"));
        _printI.setText(ArianeSettings.getString("Menu.file.print"));
        _closeI.setText(ArianeSettings.getString("Menu.file.close"));
        _closeAllI.setText(ArianeSettings.getString("Menu.file.closeAll"));
        _quitI.setText(ArianeSettings.getString("Menu.file.quit"));
        /* Edit menu */
        _editMenu.setText(ArianeSettings.getString("Menu.edit.title"));
        _undoI.setText(ArianeSettings.getString("Menu.edit.undo"));
        _redoI.setText(ArianeSettings.getString("Menu.edit.redo"));
        _copyI.setText(ArianeSettings.getString("Menu.edit.copy"));
        _cutI.setText(ArianeSettings.getString("Menu.edit.cut"));
        _pasteI.setText(ArianeSettings.getString("Menu.edit.paste"));
        // The delete item's text comes from the "Menu.edit.delete" key, although its field is
        // named _eraseI.
        _eraseI.setText(ArianeSettings.getString("Menu.edit.delete"));
        // The select item is labelled from the "selectall" key.
        _selectI.setText(ArianeSettings.getString("Menu.edit.selectall"));
        /* Options menu */
        _optionsMenu.setText(ArianeSettings.getString("Menu.options.title"));
        _confI.setText(ArianeSettings.getString("Menu.options.configuration"));
        _prefI.setText(ArianeSettings.getString("Menu.options.preferences"));
        // The operator tree and subroutine tree items use the shorter "operators" and
        // "subroutines" keys.
        _operatorTreeI.setText(ArianeSettings.getString("Menu.options.operators"));
        _subroutineTreeI.setText(ArianeSettings
                .getString("Menu.options.subroutines"));
        /* Graph menu */
        _graphMenu.setText(ArianeSettings.getString("Menu.graph.title"));
        _execI.setText(ArianeSettings.getString("Menu.graph.exec"));
        _resetI.setText(ArianeSettings.getString("Menu.graph.reset"));
        _generateI.setText(ArianeSettings.getString("Menu.graph.generate"));
        _stopI.setText(ArianeSettings.getString("Menu.graph.stop"));
        /* Help menu */
        _helpMenu.setText(ArianeSettings.getString("Menu.help.title"));
        _aboutI.setText(ArianeSettings.getString("Menu.help.about"));
        _helpI.setText(ArianeSettings.getString("Menu.help.help"));
    }
}
