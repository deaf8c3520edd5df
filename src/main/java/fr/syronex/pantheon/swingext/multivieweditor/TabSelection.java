/*
 * A Transferable that carries one tab component under a single flavor, so the drop target receives
 * the component itself.
 */
package fr.syronex.pantheon.swingext.multivieweditor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;

class TabSelection implements Transferable
{
	private final JComponent _component;
	private static final DataFlavor[] SUPPORTED_FLAVORS = new DataFlavor[1];
	
	TabSelection(JComponent component, DataFlavor localObjectFlavor)
	{
		_component = component;
		// The array is static, so each new instance replaces the flavor that every instance
		// reports.
		SUPPORTED_FLAVORS[0] = localObjectFlavor;
	}
	
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return SUPPORTED_FLAVORS;
	}
	
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return SUPPORTED_FLAVORS[0].equals(flavor);
	}
	
	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException
	{
		// A request for any other flavor throws, so only requests for the stored flavor get the
		// component.
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return _component;
	}
}
