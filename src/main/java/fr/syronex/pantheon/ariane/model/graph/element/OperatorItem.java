package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.exception.ArianeException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingInputException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingParameterException;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.element.etc.ArgumentLineParser;
import fr.syronex.pantheon.ariane.model.graph.element.etc.OperatorProcessBuilder;
import fr.syronex.pantheon.ariane.model.graph.slot.InputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.OutputDataSlot;
import fr.syronex.pantheon.ariane.model.graph.slot.ParameterSlot;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.OperatorElementView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/**
 * <b>RESPONSABILITY DESCRIPTION:</b><br/>
 * This class represents an operator, ie a command provided as a binary
 * or script component. An operator is made of inputs, outputs, a mask and
 * parameters.<br/>
 */
public final class OperatorItem extends GraphItemModel {
    /**
     * The xml tag name of this graph element.
     */
    public static final String TAGNAME = "Operator";

    /**
     * The separator of fields when the binary description of the operator is
     * given as absolute command path "&" command argument format.
     */
    public static final String SEPARATOR = "&";

    /**
     * Create a new operator associated with a treeitem.
     * 
     * @param treeItem
     *          is the origin of this operator and contains all elements that
     *          need also to be copied.
     *          Some view elements are created thanks to this <tt>treeItem</tt>
     *          reference.
     * @param graph
     *          is the graph of deployment.
     */
    public OperatorItem(TreeItem treeItem, GraphPresenter graph) {
        super(new OperatorElementView(), treeItem, graph, treeItem.getName(),
              treeItem.getCategory());
        // The slot counts go in the order input data, parameter, one fixed slot, output data, one
        // fixed slot. The tree item supplies only the data and parameter counts.
        createSlots(treeItem.getNumberOfInputDataSlots(),
                    treeItem.getNumberOfParameterSlots(),
                    1,
                    treeItem.getNumberOfOutputDataSlots(),
                    1);
        // The signature is set only after the slots exist.
        setSignature(treeItem.getSignature());
    }

    /**
     * Create a new operator not associated with a treeitem. It is rebuilt from
     * its XML description.
     * 
     * @param graph
     *          is the graph of deployment.
     * @param xmlTree
     *          contains the XML elements to describe the destination operator item.
     * @throws IOException
     */
    public OperatorItem(GraphPresenter graph, List<XMLElement> xmlTree) throws IOException {
        // Without a tree item, only the two fixed slots are created here. Data and parameter slots
        // come from the XML read next.
        super(new OperatorElementView(), graph);
        createSlots(0, 0, 1, 0, 1);
        // Create from XML file and fill the needed attributes
        createFromXML(xmlTree);
        // Connect to the related to our icon reference.
        if (getRelatedTreeItem() != null) {
            // The signature can only come from the related tree item. If there is none, the error
            // is printed and the operator is still built without a signature.
            setSignature(getRelatedTreeItem().getSignature());
        } else {
            Ariane.getPresenter().printErrorMessage(ArianeSettings.ErrorCode.RUNTIME,
                                                    getAbsoluteName(),getId(), 
                                                    ArianeSettings.getString("Operator.error7"));
        }
    }

    @Override
    public String toString() {
        // This gives, for example, "(3): blur 2.5". Parameters with a null value are left out.
        StringBuilder commandLine = new StringBuilder("("+getId()+"): "+getName());
        for (ParameterSlot ips : getInputParameterSlots()) {
            if (ips.getValue() != null)
                commandLine.append(" ").append(ips.getValue());
        }
        return commandLine.toString();
    }

    @Override
    public String getTagName() {
        return TAGNAME;
    }

    /**
     * Convert the absolute filename passed as argument to a filename that is
     * relative to the global temporary directory if and only if this absolute
     * filename starts with this prefix.
     * 
     * @param filename
     *          is the absolute filename to shorten.
     * @return a relative filename that does not start with the global temporary
     *         directory, such as not to overwhelm the console.
     */
    private String getRelativeFilePathName(String filename) {
        String directory = UserPreferences.getTemporaryDirectory();
        // This is a plain string prefix test. With directory "/tmp/ar/" and filename
        // "/tmp/ar/x.pan" the result is "x.pan". If the directory has no trailing separator, the
        // result keeps a leading one.
        if (filename.startsWith(directory)) {
            return filename.substring(directory.length());
        }
        return filename;
    }

    /**
     * Extract the command part of an operator binary or script. It parses the <tt>
     * binary</tt> and
     * extracts the first {@link #SEPARATOR}-limited field of the string whether it
     * is
     * found. Returns the all the <tt>binary</tt> field otherwise.
     * 
     * @param binary
     *          is a command followed or not by its <tt>separator</tt> and a format.
     * @return the command part of the <tt>binary</tt> (before separator) or the
     *         whole
     *         <tt>binary</tt> if not found.
     */
    public static String getCommandPart(String binary) {
        if (binary == null)
            return null;
        // The "&" has no special meaning in a regex, so this splits on the literal character.
        // Trailing empty fields are dropped, so a binary made only of separators gives an empty
        // array and reaches the final return null.
        String[] format = binary.split(SEPARATOR);
        if (format.length > 0) {
            if (format[0].startsWith("$FILE_DIRECTORY")) {
                // This skips the marker and the one separator character that follows it. For
                // example, "$FILE_DIRECTORY/bin/blur" gives "bin/blur".
                String newBinary = format[0].substring("$FILE_DIRECTORY".length()+1);
                String fileDirectory = UserPreferences.getPreferredBinaryDirectory();
                // Backslashes become forward slashes, so a stored Windows-style path still
                // resolves.
                File file = new File(fileDirectory, newBinary.replaceAll("\\\\","/"));
                // A null parent makes File use the child alone, so only the last name component is
                // returned.
                if (fileDirectory ==  null)
                        return file.getName();
                else
                    return file.getAbsolutePath();
            } else
                return format[0];
        }
        return null;
    }

    /**
     * Extract the format part of an operator binary or script. It parses the <tt>
     * binary</tt> and
     * extracts the string located after the first occurrence of {@link #SEPARATOR}
     * if found.
     * 
     * @param binary
     *          is a command followed or not by its <tt>separator</tt> and a format.
     * @return the format part of the <tt>binary</tt> (after separator) or the
     *         default format
     *         if not found.
     */
    public static String getFormatPart(String binary) {
        if (binary != null) {
            int index = binary.indexOf(SEPARATOR);
            // A separator at index 0 or as the last character does not count as a split, so the
            // default format is used.
            if (index > 0 && (index + 1) < binary.length()) {
                return binary.substring(index + 1);
            }
            // This is the default format when none follows the separator. For example, "blur&$i
            // $o" gives "$i $o", while plain "blur" gives this string.
            return "[$p] [-m $m] [$i] [$o]";
        }
        return null;
    }

    /**
     * Return the binary of this operator: the binary path of the related
     * treeitem if any, the binary stored in this element otherwise.
     */
    @Override
    public String getBinary() {
        return getRelatedTreeItem() == null ? super.getBinary() : getRelatedTreeItem()
                .getBinaryPath();
    }

    /**
     * Returns an abstract command line of this operator (execution without value
     * check).
     * 
     * @return the corresponding command line.
     */
    public List<String> buildAbstractCommandLine(List<String> maskLine,
                                                 List<String> parameterLine, List<String> inputLine,
                                                 List<String> outputLine) {
        // The command part is not resolved to an absolute binary here, unlike in buildCommandLine.
        return ArgumentLineParser.parse(getCommandPart(getBinary()), getFormatPart(getBinary()),
                                        maskLine, parameterLine, inputLine, outputLine);
    }

    /**
     * Creates the command line of this operator.
     * 
     * @param parameterLine
     *          is the parameter list.
     * @param inputLine
     *          is the input list in order of slots.
     * @param outputLine
     *          is the output list in order of slots
     * @return the corresponding command line.
     */
    private List<String> buildCommandLine(List<String> maskLine, List<String> parameterLine,
                                          List<String> inputLine, List<String> outputLine) {
        return ArgumentLineParser.parse(UserPreferences.getAbsoluteBinary(getCommandPart(getBinary())),
                                        getFormatPart(getBinary()), maskLine, parameterLine, inputLine,
                                        outputLine);
    }

    /**
     * Builds the command line from the parameters, the optional mask, the
     * inputs and the outputs of this operator, then runs the binary.
     * 
     * @return <code>false</code> if a parameter or an input has no value yet,
     *         <code>true</code> once the binary has been executed.
     */
    @Override
    protected boolean primitiveExecute() throws ArianeRuntimeException {
        try {
            // A null binary stops execution with an error instead of just reporting "not ready".
            if (getBinary() == null) {
                throw new ArianeRuntimeException(ArianeSettings.getString("Operator.error7"));
            }
            // Get the list of parameters and build the command line
            List<String> parameterLine = new LinkedList<String>();
            // A parameter with no value yet returns false without changing the status. Outputs are
            // gathered only after parameters and inputs are complete.
            if (!getParameters(parameterLine)) {
                return false;
            }
            // Get the optional mask list and add it to the command line
            List<String> maskLine = new LinkedList<String>();
            // The mask is optional, so an absent mask adds nothing and never blocks execution.
            getOptionalMask(maskLine);

            // Get the list of inputs and add it to the command line
            List<String> inputLine = new LinkedList<String>();
            // A missing input returns false. The partly filled inputLine is discarded.
            if (!getInputDataFile(inputLine)) {
                return false;
            }
            // Compute outputDatFile(s) and add it to the command line
            List<String> outputLine = new LinkedList<String>();
            createOutputDatFiles(outputLine);
            // If everything is ok, build the command line
            List<String> commandLine = buildCommandLine(maskLine, parameterLine, inputLine, outputLine);
            StringBuilder consoleMessage = new StringBuilder(getName());
            // Index 0 is the binary, which is already shown as the operator name. Paths inside the
            // temporary directory are shortened.
            for (int i = 1; i < commandLine.size(); i++) { // The first one is the binary, shown as the operator name
                consoleMessage
                    .append(" ")
                    .append(this.getRelativeFilePathName(commandLine.get(i)));
            }
            Ariane.getPresenter().printSystemMessage(consoleMessage.toString());
            // RUNNING is set before the process starts, and EXECUTED only if executeBinary returns
            // normally.
            changeStatus(Status.RUNNING);
            // Execute the binary process thanks to the computed command line
            executeBinary(commandLine);
            changeStatus(Status.EXECUTED);
            return true;
        } catch (ArianeException e) {
            // displayError returns the exception rather than throwing it, so each branch throws
            // and the compiler sees no fall-through.
            throw displayError(e, e.getErrorCode());
        } catch (IOException e) {
            throw displayError(e, ArianeSettings.ErrorCode.INPUT_OUTPUT);
        } catch (InterruptedException e) {
            throw displayError(e, ArianeSettings.ErrorCode.INTERRUPTED_EXECUTION);
        }
    }

    /**
     * Compute the names of the output file slots and add them to the provided
     * <tt>outputLine</tt>.
     * 
     * @param outputLine
     *          is the list of argument required by the binary to know where to
     *          save its output file(s).
     */
    private void createOutputDatFiles(List<String> outputLine) {
        for (OutputDataSlot slot : getOutputDataSlots()) {
            outputLine.add(slot.getTempName());
        }
    }

    /**
     * Execute the operator binary thanks to the command line computed from its
     * properties. Messages from the standard output of the process are written
     * to the output view.
     * 
     * @param commandLine
     *          is the environment to feed the binary properly. For instance, it
     *          contains the path to the binary, the path to the input slot file(s)
     *          and path to the output slot file(s).
     * @throws IOException
     *           if something went wrong during the process creation.
     * @throws InterruptedException
     *           if the process could not execute until completion.
     * @throws ArianeRuntimeException
     *           if the binary ended with a non-zero exit value or an error
     *           occurred during data model update.
     */
    private void executeBinary(List<String> commandLine) throws IOException, InterruptedException,
            ArianeRuntimeException {
        // Create the process thanks to the command arguments
        OperatorProcessBuilder processBuilder =
            new OperatorProcessBuilder(commandLine);
        // Start the process that will run the command
        long start = System.currentTimeMillis();
        // The graph holds the running process until waitFor returns, and then it is cleared.
        final Process process = processBuilder.start();
        getGraph().setCurrentProcess(process);
        // Forward the process output to the console
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream()))) {
            String line;
            // Stdout is drained to end of stream before waitFor. Otherwise the child could block
            // on a full pipe and never exit.
            while ((line = reader.readLine()) != null) {
                Ariane.getPresenter().printOutputMessage(line);
            }
        }
        // Wait for the completion of the execution
        int exitValue = process.waitFor();
        getGraph().setCurrentProcess(null);
        // The result slot is set only for exit value 0.
        if (exitValue == 0) {
            // Aquisition du status
            if (!UserPreferences.getCommandStatus().isEmpty()) {
                // Execute command binary to get status
                processBuilder = new OperatorProcessBuilder(UserPreferences.getStatusCommandPath());
                // The status command runs only when a command status preference is set. Its stdout
                // becomes the result value.
                Process statusProcess = processBuilder.start();
                InputStream resultStream = statusProcess.getInputStream();
                statusProcess.waitFor();
                // The buffer is one byte larger than available(), so read always has room for at
                // least one byte. Unfilled bytes stay zero, and trim() removes them along with
                // whitespace.
                byte[] resultByte = new byte[resultStream.available() + 1];
                if (resultStream.read(resultByte) > 0) {
                    // This decodes with the platform default charset.
                    String resultString = new String(resultByte);
                    getOutputResultSlot().setValue(resultString.trim());
                }
                resultStream.close();
                statusProcess.getOutputStream().close();
                statusProcess.getErrorStream().close();
            } else {
                // With no status command, a successful run reports "SUCCESS".
                getOutputResultSlot().setValue("SUCCESS");
            }
        }

        if (exitValue != 0) {
            // On a non-zero exit, the output slots are left untouched and the result slot is not
            // set.
            throw new ArianeRuntimeException(ArianeSettings.getString("Operator.error2"));
        }
        // Update values of output slot files
        for (OutputDataSlot slot : getOutputDataSlots()) {
            // Output slots take their values only after a successful exit.
            slot.setValue();
        }
        // Display operator execution time
        long end = System.currentTimeMillis();
        // The elapsed time covers the binary, the status command and the slot updates. For
        // example, 1530 ms prints "(1.53s)".
        Ariane.getPresenter().printSystemMessage("(" + (end - start) / 1000f + "s)");
    }

    /**
     * For each input data slot, obtain the corresponding data file and add it to
     * the <tt>command</tt> list provided.
     * 
     * @param inputLine
     *          is the list of arguments required by the binary to load an input
     *          file.
     * @return <code>true</code> if all input data slots have a value,
     *         <code>false</code>
     *         otherwise.
     * @throws ArianeMissingInputException
     *           if a data file is missing.
     */
    private boolean getInputDataFile(List<String> inputLine) throws ArianeMissingInputException {
        for (InputDataSlot slot : getInputDataSlots()) {
            // The scan stops at the first slot without a value, so the caller must discard the
            // partial list.
            if (slot.hasValue(true)) {
                inputLine.add(slot.getValue());
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Obtain the mask file and add it to the <tt>command</tt> list provided.
     * 
     * @param maskLine
     *          is the list of arguments required by the binary to load a mask
     *          file.
     * @throws ArianeRuntimeException
     *           if the mask file is missing.
     */
    private void getOptionalMask(List<String> maskLine) throws ArianeRuntimeException {
        // The mask is used only when its slot is both connected and has a value.
        if (getInputMaskSlot().isConnected() && getInputMaskSlot().hasValue(false)) {
            String temp = getInputMaskSlot().getValue();
            maskLine.add(temp);
        }
    }

    /**
     * For each parameter slot, obtain the corresponding parameter and add it to
     * the <tt>command</tt> list provided.
     * 
     * @param parameterLine
     *          is the list of arguments required by the binary to load a parameter
     *          file.
     * @return <code>true</code> if all parameter slots have a value,
     *         <code>false</code>
     *         otherwise.
     * @throws ArianeMissingParameterException
     *           if a parameter is missing.
     */
    private boolean getParameters(List<String> parameterLine) throws ArianeMissingParameterException {
        // Values keep slot order. The scan stops at the first missing value.
        for (ParameterSlot slot : getInputParameterSlots()) {
            if (slot.hasValue(true)) {
                parameterLine.add(slot.getValue());
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats an exception into the console view and enter in the error state of
     * execution.
     * 
     * @param exception
     *          is the exception to format.
     * @param errorCode
     *          is the error code to report.
     * @return the runtime exception wrapping <tt>exception</tt>.
     */
    private ArianeRuntimeException displayError(Exception exception, ArianeSettings.ErrorCode errorCode) {
        // Outside a running execution, no message is printed and the status goes back to
        // UNEXECUTED instead of ERROR.
        if (GraphPresenter.isExecutionRunning()) {
            Ariane.getPresenter().printErrorMessage(errorCode,getAbsoluteName(),getId(), 
                                                    exception.getLocalizedMessage());
            getGraph().stopExecution();
            changeStatus(Status.ERROR);
        } else {
            changeStatus(Status.UNEXECUTED);
        }
        return new ArianeRuntimeException(exception);
    }
}
