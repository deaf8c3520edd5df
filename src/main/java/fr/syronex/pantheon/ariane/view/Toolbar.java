/*
 * Builds a left-aligned bar of buttons from named Swing actions and sets their tooltips from the
 * localized settings. The constructor wraps a non-floatable JToolBar in a bordered panel and
 * creates one borderless button per action key in a fixed order, with separators between groups.
 * It keeps each button in a field so setInternationalText can reach it. Each button takes its
 * behavior from its Action, while setInternationalText only sets tooltip text and re-reads the
 * strings on every call.
 */
package fr.syronex.pantheon.ariane.view;

import fr.syronex.pantheon.ariane.ArianeSettings;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

final class Toolbar extends JPanel {
   private final JButton _newB, _openB, _saveB, _saveAsB, _printB;
   private final JButton _undoB, _redoB, _cutB, _copyB, _pasteB, _eraseB;
   private final JButton _preferencesB, _operatorTreeB, _subroutineTreeB;
   private final JButton _executeB, _generateB, _stopB, _helpB;

   
   //=========================================================================
   Toolbar(final Map<String, Action> actions) {
      // A left-aligned FlowLayout keeps the toolbar at its preferred width at the left edge.
      super(new FlowLayout(FlowLayout.LEFT));
      super.setBorder(new LineBorder(Color.BLACK));
      final JToolBar toolbar = buildToolBar();
      // JToolBar.add returns the component it was given, hence the cast; the map keys must match
      // these names, since a missing key makes get return null.
      _newB            = (JButton)toolbar.add(createButton(actions.get("new")));
      _openB           = (JButton)toolbar.add(createButton(actions.get("open")));
      _saveB           = (JButton)toolbar.add(createButton(actions.get("save")));
      _saveAsB         = (JButton)toolbar.add(createButton(actions.get("saveAs")));
      // Separators split the buttons into file, print, options, edit, run, generate and help
      // groups.
      toolbar.addSeparator();
      _printB          = (JButton)toolbar.add(createButton(actions.get("print")));
      toolbar.addSeparator();
      _preferencesB    = (JButton)toolbar.add(createButton(actions.get("preferences")));
      _operatorTreeB   = (JButton)toolbar.add(createButton(actions.get("operatorTree")));
      _subroutineTreeB = (JButton)toolbar.add(createButton(actions.get("subroutineTree")));
      toolbar.addSeparator();
      _undoB           = (JButton)toolbar.add(createButton(actions.get("undo")));
      _redoB           = (JButton)toolbar.add(createButton(actions.get("redo")));
      // Copy appears before cut on screen even though the fields are declared the other way round;
      // tooltips are set per field, so the order does not matter there.
      _copyB           = (JButton)toolbar.add(createButton(actions.get("copy")));
      _cutB            = (JButton)toolbar.add(createButton(actions.get("cut")));
      _pasteB          = (JButton)toolbar.add(createButton(actions.get("paste")));
      _eraseB          = (JButton)toolbar.add(createButton(actions.get("delete")));
      toolbar.addSeparator();
      _executeB        = (JButton)toolbar.add(createButton(actions.get("exec")));
      _stopB           = (JButton)toolbar.add(createButton(actions.get("stop")));
      toolbar.addSeparator();
      _generateB       = (JButton)toolbar.add(createButton(actions.get("generate")));
      toolbar.addSeparator();
      _helpB           = (JButton)toolbar.add(createButton(actions.get("help")));
      // The panel holds only this toolbar.
      super.add(toolbar);
   }


   //=====================================================================
   private JToolBar buildToolBar() {
      final JToolBar toolbar = new JToolBar();
      // Not floatable, so the user cannot drag the toolbar out of the window.
      toolbar.setFloatable(false);
      toolbar.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
      toolbar.setBorderPainted(true);
      toolbar.setOpaque(true);
      // The color is derived from the toolbar's current background rather than fixed.
      toolbar.setBackground(toolbar.getBackground().darker());
      return toolbar;
   }


   //=========================================================================
   private JButton createButton(final Action action) {
      final JButton button = new JButton(action);
      // Without painted borders the buttons look flat inside the etched toolbar border.
      button.setBorderPainted(false);
      return button;
   }


   //=========================================================================
   void setInternationalText() {
      // Each call reads every string again through ArianeSettings.getString.
      _newB.setToolTipText(ArianeSettings.getString("Menu.file.new"));
      _openB.setToolTipText(ArianeSettings.getString("Menu.file.open"));
      _saveB.setToolTipText(ArianeSettings.getString("Menu.file.save"));
      _saveAsB.setToolTipText(ArianeSettings.getString("Menu.file.saveas"));
      _printB.setToolTipText(ArianeSettings.getString("Menu.file.print"));
      _undoB.setToolTipText(ArianeSettings.getString("Menu.edit.undo"));
      _redoB.setToolTipText(ArianeSettings.getString("Menu.edit.redo"));
      _copyB.setToolTipText(ArianeSettings.getString("Menu.edit.copy"));
      _cutB.setToolTipText(ArianeSettings.getString("Menu.edit.cut"));
      _pasteB.setToolTipText(ArianeSettings.getString("Menu.edit.paste"));
      _eraseB.setToolTipText(ArianeSettings.getString("Menu.edit.delete"));
      _preferencesB.setToolTipText(ArianeSettings.getString("Menu.options.preferences"));
      _operatorTreeB.setToolTipText(ArianeSettings.getString("Menu.options.operators"));
      _subroutineTreeB.setToolTipText(ArianeSettings.getString("Menu.options.subroutines"));
      _executeB.setToolTipText(ArianeSettings.getString("Menu.graph.exec"));
      _generateB.setToolTipText(ArianeSettings.getString("Menu.graph.generate"));
      _helpB.setToolTipText(ArianeSettings.getString("Menu.help.help"));
      // Stop is set last although it sits before generate on screen; the order of these calls has
      // no effect.
      _stopB.setToolTipText(ArianeSettings.getString("Menu.graph.stop"));
   }


}
