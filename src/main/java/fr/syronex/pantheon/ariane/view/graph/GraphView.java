/*
 * A Swing panel that serves as the editing canvas of one graph and leaves the items, links and
 * selection to a GraphPresenter. Mouse, key, focus and drag-and-drop events are turned into
 * presenter calls. The panel keeps only short-lived gesture state: a link being dragged, a
 * rubber-band box, and an elastic connection line. Painting draws a grid and the links under the
 * child element views, then overlays the box and the elastic above them. Colours and the grid
 * texture are static, so every GraphView shares them. The panel also prints itself on one page,
 * autoscrolls during drags and asks for a save filename.
 */
package fr.syronex.pantheon.ariane.view.graph;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.graph.element.GraphItemModel;
import fr.syronex.pantheon.ariane.model.graph.slot.LinkModel;
import fr.syronex.pantheon.ariane.model.tree.OperatorTreeItem;
import fr.syronex.pantheon.ariane.model.tree.SubroutineTreeItem;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.GraphElementView;
import fr.syronex.pantheon.swingext.FadingEffects;
import fr.syronex.pantheon.swingext.MessageBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.filechooser.FileFilter;

public final class GraphView extends JPanel implements Printable, Autoscroll {

	/**
	 * Pixel margin used three ways: to widen the autoscroll insets, and to offset the scroll
	 * rectangle in autoscroll and in the rubber-band move.
	 */
	private static final int AUTO_SCROLL_MARGIN = 50;

	private static final Color DEFAULT_BACKGROUND_COLOR = new Color(240, 240, 240);

	private static final Color DEFAULT_DATA_LINK_COLOR = new Color(102, 255, 102);
	private static final Color DEFAULT_VALUE_LINK_COLOR = new Color(255, 204, 0);
	private static final Color DEFAULT_MASK_LINK_COLOR = new Color(102, 102, 102);
	/**
	 * These colours are static and shared by all views, so a setter affects every canvas, but only
	 * from its next repaint.
	 */
	private static Color _backgroundColor = DEFAULT_BACKGROUND_COLOR;
	private static Color _imageLinkColor = DEFAULT_DATA_LINK_COLOR;
	private static Color _valueLinkColor = DEFAULT_VALUE_LINK_COLOR;
	private static Color _maskLinkColor = DEFAULT_MASK_LINK_COLOR;

	/**
	 * Built from the background colour at construction, so it must be rebuilt whenever that colour
	 * changes.
	 */
	private static GridTexturePaint _gridTexturePaint = new GridTexturePaint();

	/**
	 * _selectedLink and _draggingLink are set together when a press lands on a link, and cleared
	 * by the release that ends the drag.
	 */
	private LinkModel _selectedLink;
	private boolean _draggingLink;
	/**
	 * Point of the press that started a link drag; on release, the presenter receives it together
	 * with the release point.
	 */
	private Point _movementOrigin;
	/**
	 * Not null only between a press on empty space and the next release.
	 */
	private RubberBandBox _rubberBandBox;
	/**
	 * Not null only between startConnectionElastic and stopConnectionElastic.
	 */
	private ElasticLink _connectionElastic;
	private final GraphPresenter _graphPresenter;

	/**
	 * XYLayout places the child element views by XYConstraint. As a focus cycle root with its own
	 * policy, the panel keeps keyboard traversal among its own elements.
	 */
	public GraphView(final GraphPresenter graph) {
		_graphPresenter = graph;
		super.setLayout(new XYLayout());
		super.setBackground(_backgroundColor);
		super.setFocusCycleRoot(true);
		super.setFocusTraversalPolicyProvider(true);
		super.setFocusTraversalPolicy(new GraphFocusTraversalPolicy());
		super.setAutoscrolls(true);

		addListeners();
	}

	public static Color getDefaultBackgroundColor() {
		return DEFAULT_BACKGROUND_COLOR;
	}

	public static Color getBackgroundColor() {
		return _backgroundColor;
	}

	/**
	 * The colour must be stored before the texture is rebuilt, because the GridTexturePaint
	 * constructor reads getBackgroundColor().
	 */
	public static void setBackgroundColor(final Color color) {
		_backgroundColor = color;
		_gridTexturePaint = new GridTexturePaint();
	}

	public static Color getDefaultImageLinkColor() {
		return DEFAULT_DATA_LINK_COLOR;
	}

	public static Color getImageLinkColor() {
		return _imageLinkColor;
	}

	public static void setImageLinkColor(final Color color) {
		_imageLinkColor = color;
	}

	public static Color getDefaultMaskLinkColor() {
		return DEFAULT_MASK_LINK_COLOR;
	}

	public static Color getMaskLinkColor() {
		return _maskLinkColor;
	}

	public static void setMaskLinkColor(final Color color) {
		_maskLinkColor = color;
	}

	public static Color getDefaultValueLinkColor() {
		return DEFAULT_VALUE_LINK_COLOR;
	}

	public static Color getValueLinkColor() {
		return _valueLinkColor;
	}

	public static void setValueLinkColor(final Color color) {
		_valueLinkColor = color;
	}

	@Override
	public String getName() {
		// The final field is still null only while the superclass constructor runs, so this guards
		// any call made during that time.
		if (_graphPresenter == null) {
			return null;
		}
		return _graphPresenter.getName();
	}

	/**
	 * A new menu is built for each request, so the enabled states match the selection at that
	 * moment. Execute, copy, cut and delete need a non-empty selection, and paste depends on
	 * isPastable(). Reset and close are always enabled. Copy, cut, paste and delete go to the
	 * application-wide presenter; the other entries go to this graph's presenter.
	 */
	private void displayPopupMenu(final int x, final int y) {
		JMenuItem item;
		final JPopupMenu popupMenu = new JPopupMenu();
		final boolean emptySelection = _graphPresenter.isSelectedItemsEmpty();

		item = new JMenuItem(ArianeSettings.getString("Graph.Menu.execute"));
		item.addActionListener(event -> _graphPresenter.startExecution());
		item.setEnabled(!emptySelection);
		popupMenu.add(item);

		item = new JMenuItem(ArianeSettings.getString("Graph.Menu.reset"));
		item.addActionListener(event -> _graphPresenter.resetAll());
		popupMenu.add(item);

		item = new JMenuItem(ArianeSettings.getString("Graph.Menu.copy"));
		item.addActionListener(event -> Ariane.getPresenter().copy());
		item.setEnabled(!emptySelection);
		popupMenu.add(item);

		item = new JMenuItem(ArianeSettings.getString("Graph.Menu.cut"));
		item.addActionListener(event -> Ariane.getPresenter().cut());
		item.setEnabled(!emptySelection);
		popupMenu.add(item);

		item = new JMenuItem(ArianeSettings.getString("Graph.Menu.paste"));
		item.addActionListener(event -> Ariane.getPresenter().paste());
		item.setEnabled(Ariane.getPresenter().isPastable());
		popupMenu.add(item);

		item = new JMenuItem(ArianeSettings.getString("Graph.Menu.delete"));
		item.addActionListener(event -> Ariane.getPresenter().deleteSelectedItems());
		item.setEnabled(!emptySelection);
		popupMenu.add(item);

		item = new JMenuItem(ArianeSettings.getString("Graph.Menu.close"));
		item.addActionListener(event -> _graphPresenter.close());
		popupMenu.add(item);

		popupMenu.show(this, x, y);
	}

	/**
	 * Answer 0 (save) saves and returns true, and 1 (don't save) returns true. Any other result,
	 * such as cancel or closing the dialog, returns false, so the graph stays open.
	 */
	public boolean isCloseConfirmed() {
		FadingEffects.fadeIn(Ariane.getFrame());
		final String[] options = {ArianeSettings.getString("button.save.text"),
				ArianeSettings.getString("button.nosave.text"), ArianeSettings.getString("button.cancel.text")};
		final int answer = MessageBox.showConfirmDialog(Ariane.getFrame(),
				ArianeSettings.getString("Graph.quit.message.part1") + _graphPresenter.getName()
						+ ArianeSettings.getString("Graph.quit.message.part2"),
				ArianeSettings.getString("Graph.quit.title"), options, options[0]);
		FadingEffects.fadeOut(Ariane.getFrame());
		if (answer == 0) {
			_graphPresenter.save();
			return true;
		}
		return (answer == 1);
	}

	@Override
	public int print(final Graphics graphicContext, final PageFormat pageFormat, final int pageIndex) {
		// Everything goes on one page; any page after index 0 is refused.
		if (pageIndex > 0) {
			return Printable.NO_SUCH_PAGE;
		}
		final Graphics2D g2d = (Graphics2D) graphicContext;
		// The scale is the smaller of the width and height ratios, with 24 points reserved at the
		// top, capped at 1 so the graph is never enlarged. Example: a 500x700 imageable area and a
		// 1000x800 panel give 0.5 and 676/800≈0.845, so 0.5 is used.
		double scaleW = pageFormat.getImageableWidth() / getWidth();
		final double scaleH = ((pageFormat.getImageableHeight() - 24) / getHeight());
		if (scaleH < scaleW) {
			scaleW = scaleH;
		}
		if (scaleW > 1) {
			scaleW = 1;
		}
		g2d.setPaint(Color.black);
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY() + 24);
		g2d.scale(scaleW, scaleW);
		printAll(g2d);
		return Printable.PAGE_EXISTS;
	}

	@Override
	public void printComponent(final Graphics graphicContext) {
		drawLinks(graphicContext);
	}

	@Override
	public void paint(final Graphics gc) {
		// super.paint paints the children first, so the rubber band and the elastic line are drawn
		// over the elements.
		super.paint(gc);
		if (_rubberBandBox != null) {
			_rubberBandBox.paint(gc);
		}
		if (_connectionElastic != null) {
			_connectionElastic.paint(gc);
		}
	}

	@Override
	public void paintComponent(final Graphics gc) {
		super.paintComponent(gc);
		final Graphics2D g2d = (Graphics2D) gc;
		// Resetting the background here keeps the component in step with the shared static colour.
		setBackground(_backgroundColor);
		g2d.setPaint(_gridTexturePaint.getTexture());
		// The grid and links are painted before Swing paints the children, so links appear beneath
		// the element views.
		g2d.fillRect(0, 0, getWidth(), getHeight());
		drawLinks(gc);
	}

	public void repaintAll() {
		// Each item's own view is redrawn; this panel itself is not repainted.
		_graphPresenter.getListOfGraphItems().forEach(item -> item.getView().draw());
	}

	/**
	 * Links are reached only through input slots: every data slot, the mask slot when there is
	 * one, and every parameter slot. Output slots are not visited.
	 */
	private void drawLinks(final Graphics gc) {
		for (final GraphItemModel item : _graphPresenter.getListOfGraphItems()) {
			item.getInputDataSlots().forEach(slot -> slot.getView().drawLink(gc));
			if (item.getInputMaskSlot() != null) {
				item.getInputMaskSlot().getView().drawLink(gc);
			}
			item.getInputParameterSlots().forEach(slot -> slot.getView().drawLink(gc));
		}
	}

	public void resetCurrentSelection() {
		// _draggingLink is left untouched; the mouse-release path clears it itself.
		_selectedLink = null;
		_rubberBandBox = null;
		repaint();
	}

	private void addListeners() {
		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent event) {
				// Focus is taken on any press so that arrow keys reach onKeyPressed.
				requestFocusInWindow();
				onMousePressed(event);
			}

			@Override
			public void mouseReleased(final MouseEvent event) {
				onMouseReleased(event);
			}

		});

		addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseDragged(final MouseEvent event) {
				onMouseDragged(event);
			}

		});

		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(final KeyEvent event) {
				onKeyPressed(event);
			}

		});

		addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(final FocusEvent event) {
				// Each time the canvas gains focus, the presenter re-syncs item files with the
				// files on disk.
				_graphPresenter.synchronizeItemFilesWithSystemFiles();
			}

		});

		new DropTarget(this, new DropTargetAdapter() {

			@Override
			public void dragEnter(final DropTargetDragEvent event) {
				event.acceptDrag(DnDConstants.ACTION_MOVE);
			}

			@Override
			public void drop(final DropTargetDropEvent event) {
				try {
					// The subroutine flavour is tested before the operator flavour. Any other
					// payload, or a transfer failure, rejects the drop and completes it as failed.
					if (event.isDataFlavorSupported(SubroutineTreeItem.MIME_TYPE[0])) {
						final DataFlavor flavor = SubroutineTreeItem.MIME_TYPE[0];
						addNewItem(event, flavor);
					} else if (event.isDataFlavorSupported(OperatorTreeItem.MIME_TYPE[0])) {
						final DataFlavor flavor = OperatorTreeItem.MIME_TYPE[0];
						addNewItem(event, flavor);
					} else {
						event.rejectDrop();
						event.dropComplete(false);
					}
				} catch (final UnsupportedFlavorException | IOException ex) {
					event.rejectDrop();
					event.dropComplete(false);
				}
			}

			private void addNewItem(final DropTargetDropEvent event, final DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				final TreeItem incoming = (TreeItem) event.getTransferable().getTransferData(flavor);
				// The new item's origin sits 15 px up and left of the drop point; a drop at
				// (100,80) gives (85,65).
				final Point coordinates = new Point(event.getLocation().x - 15, event.getLocation().y - 15);
				_graphPresenter.addItemAtAbsolutePosition(incoming, coordinates);
				// Validation lets XYLayout place the child view the presenter has just added.
				validate();
				event.acceptDrop(DnDConstants.ACTION_MOVE);
				event.dropComplete(true);
			}

		});
	}

	private void onMousePressed(final MouseEvent event) {
		// The popup trigger is tested on both press and release because Swing platforms differ in
		// which event carries it.
		if (event.isPopupTrigger()) {
			displayPopupMenu(event.getX(), event.getY());
		} else {
			// A plain press first clears the selection and shows the graph's property panel with
			// no item. It then either grabs the link under the pointer or starts a rubber-band
			// box.
			_graphPresenter.unSelectAll();
			Ariane.getPresenter().displayPropertyPanel(_graphPresenter, null);
			final LinkModel link = _graphPresenter.detectLink(event.getX(), event.getY());
			if (link == null) {
				_rubberBandBox = new RubberBandBox(event.getX(), event.getY());
			} else {
				_selectedLink = link;
				link.setSelected(true, event.getPoint());
				setCursor(link.getView().getCursor());
				_draggingLink = true;
				_movementOrigin = event.getPoint();
			}
		}
	}

	private void onMouseDragged(final MouseEvent event) {
		// At most one of these branches is live, since the press sets either the rubber band or
		// the link drag.
		if (_rubberBandBox != null) {
			_rubberBandBox.move(event.getPoint());
		}
		if (_draggingLink && _selectedLink != null) {
			_selectedLink.move(event.getPoint());
			repaint();
		}
	}

	private void onMouseReleased(final MouseEvent event) {
		if (event.isPopupTrigger()) {
			displayPopupMenu(event.getX(), event.getY());
		} else {
			if (_rubberBandBox != null) {
				// An item is selected only when its whole bounds lie inside the box; partly
				// covered items are skipped.
				for (final GraphItemModel item : _graphPresenter.getListOfGraphItems()) {
					if (_rubberBandBox.contains(new Rectangle(item.getView().getBounds()))) {
						_graphPresenter.addInSelection(item, true);
					}
				}
				_rubberBandBox.erase();
			} else if (_draggingLink && _selectedLink != null) {
				// The presenter receives the full displacement, from the press point to the
				// release point, in one call.
				_graphPresenter.moveLink(_selectedLink, _movementOrigin, event.getPoint());
				setCursor(null);
				_selectedLink.setSelected(false, null);
				_draggingLink = false;
			}
			// This runs on every non-popup release, so both the box and the selected link are
			// dropped.
			resetCurrentSelection();
		}
	}

	public void onKeyPressed(final KeyEvent event) {
		// Each arrow key gives a unit offset whose sign is opposite to the key's direction: left
		// gives (1,0), up gives (0,1). Other keys are ignored.
		switch (event.getKeyCode()) {
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_KP_LEFT:
				_graphPresenter.moveSelection(new Point(1, 0));
				break;
			case KeyEvent.VK_UP:
			case KeyEvent.VK_KP_UP:
				_graphPresenter.moveSelection(new Point(0, 1));
				break;
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_KP_RIGHT:
				_graphPresenter.moveSelection(new Point(-1, 0));
				break;
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_KP_DOWN:
				_graphPresenter.moveSelection(new Point(0, -1));
				break;
			default:
				break;
		}
	}

	/**
	 * Ask for a filename.
	 *
	 * @param file a file object
	 * @return the chosen file (overwrite warning if exists), or null if cancelled
	 */
	public File askForFilename(final File file) {
		final JFileChooser fileChooser = new JFileChooser();
		// With no file given, the chooser opens in the directory stored in the user preferences.
		if (file == null) {
			fileChooser.setCurrentDirectory(new File(UserPreferences.getCurrentDirectory()));
		} else {
			fileChooser.setCurrentDirectory(file);
		}
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.setFileFilter(new FileFilter() {

			@Override
			public boolean accept(final File file) {
				final String fname = file.getName();
				// Files ending in .aws and all directories are listed, so the user can still
				// browse.
				return fname.endsWith(".aws") || file.isDirectory();
			}

			@Override
			public String getDescription() {
				return "Ariane (*.aws)";
			}

		});
		FadingEffects.fadeIn(Ariane.getFrame());
		if (fileChooser.showSaveDialog(getParent()) == JFileChooser.APPROVE_OPTION) {
			File theFile = fileChooser.getSelectedFile();
			if (theFile != null) {
				String fullFileName = fileChooser.getSelectedFile().getPath();
				// "plan" becomes "plan.aws"; a name that already ends in .aws is kept.
				if (!fullFileName.endsWith(".aws")) {
					fullFileName = fullFileName + ".aws";
				}
				theFile = new File(fullFileName);
				final String[] options = {ArianeSettings.getString("button.overwrite.text"),
						ArianeSettings.getString("button.nooverwrite.text")};
				if (theFile.exists()) {
					final int answer = MessageBox.showConfirmDialog(Ariane.getFrame(),
							ArianeSettings.getString("Workspace.dialog.message.part1") + theFile.getName()
									+ ArianeSettings.getString("Workspace.dialog.message.part2"),
							ArianeSettings.getString("Workspace.dialog.title"), options, options[0]);
					// Any answer other than overwrite (index 0) cancels the whole choice and
					// returns null.
					if (answer != 0) {
						FadingEffects.fadeOut(Ariane.getFrame());
						return null;
					}
				}
				// The chosen file's folder becomes the starting directory for the next dialog.
				UserPreferences.setCurrentDirectory(theFile.getParent());
			}
			// Every exit path calls fadeOut to balance the fadeIn above.
			FadingEffects.fadeOut(Ariane.getFrame());
			return theFile;
		}
		FadingEffects.fadeOut(Ariane.getFrame());
		return null;
	}

	@Override
	public Insets getAutoscrollInsets() {
		final Rectangle visible = getVisibleRect();
		final Dimension panelSize = getSize();
		// Each inset is the distance from a panel edge to the matching edge of the visible area,
		// plus 50, which makes a 50 px hot band inside the view. Example: a 2000x1500 panel
		// showing 800x600 at (300,200) gives top 250, left 350, bottom 750 and right 950.
		return new Insets(visible.y + AUTO_SCROLL_MARGIN, visible.x + AUTO_SCROLL_MARGIN,
				panelSize.height - visible.y - visible.height + AUTO_SCROLL_MARGIN,
				panelSize.width - visible.x - visible.width + AUTO_SCROLL_MARGIN);
	}

	@Override
	public void autoscroll(final Point location) {
		// A 100x100 square centred on the pointer is brought into view, so the view scrolls just
		// enough to show 50 px beyond it.
		final Rectangle rect = new Rectangle(location.x - AUTO_SCROLL_MARGIN, location.y - AUTO_SCROLL_MARGIN, 100,
				100);
		scrollRectToVisible(rect);
	}

	public void startConnectionElastic(final int x, final int y) {
		_connectionElastic = new ElasticLink(this, x, y);
		repaint();
	}

	public void stopConnectionElastic() {
		_connectionElastic = null;
		repaint();
	}

	public void drawConnectionElastic(final Point coordinate) {
		// Moves are ignored until startConnectionElastic has created the line.
		if (_connectionElastic != null) {
			_connectionElastic.moveElastic(this, coordinate);
			repaint();
		}
	}

	public void addElement(final TreeItem treeItem, final Point point) {
		// The presenter creates the item and its view; validation then lays the view out.
		_graphPresenter.addItemAtAbsolutePosition(treeItem, point);
		validate();
	}

	/**
	 * Gets the view port position.
	 *
	 * @return the view port position
	 */
	public Point getViewPosition() {
		// This assumes the panel sits directly inside a JViewport; with any other parent the cast
		// throws ClassCastException.
		return ((JViewport) getParent()).getViewPosition();
	}

	/**
	 * Sets the current view position of the parent view port.
	 *
	 * @param viewPosition position of view port
	 */
	public void setViewPosition(final Point viewPosition) {
		((JViewport) getParent()).setViewPosition(viewPosition);
	}

	public void addElement(final GraphElementView view, final Point xycoord) {
		// Index 0 in the z-order is painted last by Swing, so a newly added element appears above
		// the existing ones.
		add(view, new XYConstraint(xycoord));
		setComponentZOrder(view, 0);
		scrollRectToVisible(view.getBounds());
	}

	/**
	 * A 10x10 tile whose top and left edges form the grid lines. drawRect's right and bottom edges
	 * fall at pixel 10, outside the image, so tiling yields one line per 10 px.
	 */
	private static class GridTexturePaint {

		private static final int OFFSET = -20;

		private final TexturePaint _gridTexture;

		GridTexturePaint() {
			final int gridSize = 10;
			final BufferedImage image = new BufferedImage(gridSize, gridSize, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D imageGraphics = image.createGraphics();
			final Color color = GraphView.getBackgroundColor();
			// Each channel is shifted by -20, and abs folds values below 20 back upward. A channel
			// of 240 gives 220, and 5 gives 15. Alpha is kept as it is.
			final Color ncolor = new Color(Math.abs((color.getRed() + OFFSET) % 255),
					Math.abs((color.getGreen() + OFFSET) % 255), Math.abs((color.getBlue() + OFFSET) % 255),
					color.getAlpha());
			imageGraphics.setColor(ncolor);
			imageGraphics.drawRect(0, 0, gridSize, gridSize);
			_gridTexture = new TexturePaint(image, new Rectangle(0, 0, gridSize, gridSize));
		}

		private TexturePaint getTexture() {
			return _gridTexture;
		}

	}

	/**
	 * Stores the press point. Each move turns it into a rectangle with positive width and height,
	 * whatever the drag direction.
	 */
	private final class RubberBandBox {

		private final int _startX;
		private final int _startY;
		private final Rectangle _currentBox = new Rectangle();
		/**
		 * A grey with 30% alpha, so the elements stay visible under the box.
		 */
		private final Color SHADOW_COLOR = new Color(0.4f, 0.4f, 0.4f, 0.3f);

		RubberBandBox(final int x, final int y) {
			_startX = x;
			_startY = y;
		}

		private void erase() {
			GraphView.this.repaint();
		}

		private void paint(final Graphics graphicContext) {
			// The caller's colour is restored because the same Graphics then paints the elastic
			// line.
			final Color savedColor = graphicContext.getColor();
			graphicContext.setColor(SHADOW_COLOR);
			graphicContext.fillRect(_currentBox.x, _currentBox.y, _currentBox.width, _currentBox.height);
			graphicContext.setColor(savedColor);
		}

		private boolean contains(final Rectangle rectangle) {
			return _currentBox.contains(rectangle);
		}

		private void move(final Point xycoord) {
			// Example: a start of (100,100) and a pointer at (40,130) give x 40, y 100, width 60
			// and height 30.
			final int width = Math.abs(_startX - xycoord.x);
			final int height = Math.abs(_startY - xycoord.y);
			// Nothing is updated, scrolled or repainted when the size is unchanged.
			if (_currentBox.width != width || _currentBox.height != height) {
				_currentBox.x = Math.min(_startX, xycoord.x);
				_currentBox.y = Math.min(_startY, xycoord.y);
				_currentBox.width = width;
				_currentBox.height = height;
				// A 1x1 rectangle 50 px up and left of the pointer is scrolled into view.
				final Rectangle rectangle = new Rectangle(xycoord.x - AUTO_SCROLL_MARGIN,
						xycoord.y - AUTO_SCROLL_MARGIN, 1, 1);
				GraphView.this.scrollRectToVisible(rectangle);
				GraphView.this.repaint();
			}
		}

	}

}
