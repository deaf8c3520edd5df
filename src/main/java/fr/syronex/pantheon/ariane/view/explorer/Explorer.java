/*
 * Builds the explorer panel: a toolbar with search and library-index buttons above a scrolled item
 * tree, plus a menu whose items share the toolbar's two actions. The constructor creates those
 * actions through initContents and createToolbar, so getMenu must come after construction.
 * changeLocale must come after getMenu, because it writes labels on the menu and menu items that
 * getMenu stores. The actions carry only icons, so visible menu text and tooltips appear only once
 * changeLocale runs.
 */
package fr.syronex.pantheon.ariane.view.explorer;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.presenter.Presenter;
import fr.syronex.pantheon.swingext.FadingEffects;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;

public final class Explorer extends JPanel {

    private final Presenter _presenter;

    private final ItemTreeView _itemTreeView;
    private JMenu _explorerMenu;

    private Action _searchAction;
    private JMenuItem _searchMenuItem;
    private JButton _searchButton;

    private Action _documentationAction;
    private JMenuItem _documentationMenuItem;
    private JButton _documentationButton;

    public Explorer(Presenter presenter, ItemTreeView tree) {
        super(new BorderLayout());
        _presenter = presenter;
        _itemTreeView = tree;
        initContents(tree);
    }

    public JMenu getMenu() {
        _explorerMenu = new JMenu();
        _explorerMenu.setMnemonic('R');
        _searchMenuItem = new JMenuItem(_searchAction);
        _searchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        _explorerMenu.add(_searchMenuItem);
        _documentationMenuItem = new JMenuItem(_documentationAction);
        _documentationMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        _explorerMenu.add(_documentationMenuItem);
        return _explorerMenu;
    }

    /**
     * The search and index strings each serve twice, as a menu item's text and as its button's
     * tooltip; the tree view then relabels itself.
     */
    public void changeLocale() {
        _searchMenuItem.setText(ArianeSettings.getString("Explorer.menuitem.search"));
        _searchButton.setToolTipText(ArianeSettings.getString("Explorer.menuitem.search"));
        _documentationMenuItem.setText(ArianeSettings.getString("Explorer.menuitem.index"));
        _documentationButton.setToolTipText(ArianeSettings.getString("Explorer.menuitem.index"));
        _explorerMenu.setText(ArianeSettings.getString("Explorer.menu.title"));
        _itemTreeView.changeLocale();
    }


    /**
     * Displays the GUI components and the Explorer's content.
     */
    private void initContents(ItemTreeView tree) {
        add(createToolbar(), BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(tree);
        // Fixes vertical scrolling at ten pixels per unit, overriding the increment the tree
        // itself would otherwise supply.
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);

        add(scrollPane, BorderLayout.CENTER);
    }

    private JToolBar createToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        toolbar.setBorderPainted(true);
        toolbar.setOpaque(false);

        // Both actions get a null name so the buttons show only their icon; the same action
        // objects later drive the menu items, whose text changeLocale sets directly.
        _searchAction = new AbstractAction(null, ArianeSettings.getIcon("search.png")) {
            public void actionPerformed(ActionEvent e) {
                searchItemInTreeAction();
            }
        };
        _documentationAction = new AbstractAction(null, ArianeSettings.getIcon("index.png")) {
            public void actionPerformed(ActionEvent e) {
                _presenter.displayLibraryIndex();
            }
        };

        _searchButton = new JButton(_searchAction);
        _searchButton.setBorderPainted(false);
        toolbar.add(_searchButton);

        _documentationButton = new JButton(_documentationAction);
        _documentationButton.setBorderPainted(false);
        toolbar.add(_documentationButton);

        return toolbar;
    }

    /**
     * Creates a dialog used to search a node by its name in the tree of items.
     */
    private void searchItemInTreeAction() {
        // The fade wraps the dialog: fadeIn runs before it appears and fadeOut runs once
        // setVisible returns.
        FadingEffects.fadeIn(Ariane.getFrame());
        new SearchDialog(_itemTreeView).setVisible(true);
        FadingEffects.fadeOut(Ariane.getFrame());
    }

}
