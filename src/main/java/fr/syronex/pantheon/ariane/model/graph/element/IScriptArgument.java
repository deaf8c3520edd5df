package fr.syronex.pantheon.ariane.model.graph.element;

/**
 * An item whose value may be given as an argument of the script generated
 * from the graph (constants and file names).
 * The flag is saved with the item as "Is-Argument".
 */
public interface IScriptArgument {

	/**
	 * @return True if the value of the item is an argument of the generated script.
	 */
	boolean isArgumentOfRelatedScript();

	/**
	 * @param isArgument True if the value of the item becomes an argument of the
	 * generated script.
	 */
	void setIsArgument(boolean isArgument);
}
