package fr.syronex.pantheon.swingext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out components two by two as rows of a two-column table: the components
 * are added as attribute, value, attribute, value, ... The attribute column is
 * as wide as its widest attribute, the value column takes the rest of the
 * width, and each row is as high as the higher of its two components.
 */
public final class AttributeValueLayout implements LayoutManager {

  /** Space between the attribute and the value of a row. */
  private static final int HORIZONTAL_GAP = 5;

  /** Space between two rows. */
  private static final int VERTICAL_GAP = 2;

  @Override
  public void addLayoutComponent(final String name, final Component component) {
    // The place of a component is its rank in the container.
  }

  @Override
  public void removeLayoutComponent(final Component component) {
    // The place of a component is its rank in the container.
  }

  @Override
  public Dimension preferredLayoutSize(final Container parent) {
    return layoutSize(parent, true);
  }

  @Override
  public Dimension minimumLayoutSize(final Container parent) {
    return layoutSize(parent, false);
  }

  @Override
  public void layoutContainer(final Container parent) {
    // The tree lock keeps the component list and sizes from changing during the layout.
    synchronized (parent.getTreeLock()) {
      final Insets insets = parent.getInsets();
      // Preferred widths are used even when the container is smaller; only the value column
      // shrinks.
      final int attributeWidth = attributeColumnWidth(parent, true);
      final int valueX = insets.left + attributeWidth + HORIZONTAL_GAP;
      // The value column takes what is left of the width, never less than nothing.
      final int valueWidth = Math.max(0, parent.getWidth() - insets.right - valueX);
      int y = insets.top;
      final int count = parent.getComponentCount();
      // An odd last component is an attribute alone on its row.
      for (int i = 0; i < count; i += 2) {
        final Component attribute = parent.getComponent(i);
        // This is null when the count is odd, and the attribute then sits alone on the last row.
        final Component value = i + 1 < count ? parent.getComponent(i + 1) : null;
        final int height = rowHeight(attribute, value, true);
        attribute.setBounds(insets.left, y, attributeWidth, height);
        if (value != null) {
          value.setBounds(valueX, y, valueWidth, height);
        }
        // A gap follows every row here, but only the row positions depend on it.
        y += height + VERTICAL_GAP;
      }
    }
  }

  /**
   * Size of the table.
   * @param parent the container laid out
   * @param preferred <code>true</code> for the preferred sizes of the
   * components, <code>false</code> for their minimum sizes
   * @return the size the components need
   */
  private Dimension layoutSize(final Container parent, final boolean preferred) {
    synchronized (parent.getTreeLock()) {
      final Insets insets = parent.getInsets();
      int valueWidth = 0;
      int height = 0;
      final int count = parent.getComponentCount();
      for (int i = 0; i < count; i += 2) {
        final Component attribute = parent.getComponent(i);
        final Component value = i + 1 < count ? parent.getComponent(i + 1) : null;
        if (value != null) {
          valueWidth = Math.max(valueWidth, size(value, preferred).width);
        }
        // Gaps go only between rows, so three rows 20 high give 3 * 20 + 2 * 2 = 64.
        if (i > 0) {
          height += VERTICAL_GAP;
        }
        height += rowHeight(attribute, value, preferred);
      }
      // HORIZONTAL_GAP is counted even when there are no values.
      return new Dimension(insets.left + attributeColumnWidth(parent, preferred)
                           + HORIZONTAL_GAP + valueWidth + insets.right,
                           insets.top + height + insets.bottom);
    }
  }

  /**
   * Width of the attribute column: the width of its widest attribute.
   */
  private int attributeColumnWidth(final Container parent, final boolean preferred) {
    int width = 0;
    // Even ranks are attributes and odd ranks are values.
    for (int i = 0; i < parent.getComponentCount(); i += 2) {
      width = Math.max(width, size(parent.getComponent(i), preferred).width);
    }
    return width;
  }

  /**
   * A missing value leaves the attribute's own height.
   */
  private int rowHeight(final Component attribute, final Component value, final boolean preferred) {
    final int height = size(attribute, preferred).height;
    return value == null ? height : Math.max(height, size(value, preferred).height);
  }

  private Dimension size(final Component component, final boolean preferred) {
    return preferred ? component.getPreferredSize() : component.getMinimumSize();
  }
}
