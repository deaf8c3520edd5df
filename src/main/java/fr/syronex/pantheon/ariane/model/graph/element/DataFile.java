package fr.syronex.pantheon.ariane.model.graph.element;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.UserPreferences;
import fr.syronex.pantheon.ariane.model.exception.ArianeRuntimeException;
import fr.syronex.pantheon.ariane.model.graph.element.etc.OperatorProcessBuilder;
import fr.syronex.pantheon.ariane.model.tree.TreeItem;
import fr.syronex.pantheon.ariane.model.xml.XMLElement;
import fr.syronex.pantheon.ariane.presenter.GraphPresenter;
import fr.syronex.pantheon.ariane.view.graph.element.GraphElementView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/*
 * This class implements data files linking to external entities such as
 * directories, images, vectors or matrices.
 */

public abstract class DataFile extends GraphItemModel {
    // FIELD
    private String _currentFilename;

    /**
     * Creates a <code>DataFile</code> instance belonging to a specified graph.
     * 
     * @param view
     *            the view of this instance
     * @param treeItem
     *            the tree item this instance is created from
     * @param graph
     *            the graph containing this instance
     * @param name
     *            the name of this instance
     * @param binary
     *            the full pathname of the physical file
     */
    protected DataFile(GraphElementView view, TreeItem treeItem, GraphPresenter graph, String name,
            String binary) {
        super(view, treeItem, graph, name, null);
        // create the DataFile content
        setBinary(binary);
    }

    /**
     * Builds a DataFile to be read from saved XML; the subclass creates its fixed slots, then
     * reads the XML.
     */
    protected DataFile(GraphElementView view, GraphPresenter graph) {
        super(view, graph);
    }

    /*
     * METHODS
     */
    /**
     * Provides an instance of DataFile according to the nodes of the XML tree
     * of a graph or subgraph to be imported.
     * 
     * @param graph
     *            the graph in which the DataFile will be placed
     * @param xmlTree
     *            the XML nodes of a DataFile instance (a saver if it has input
     *            data slots, a loader otherwise)
     */
    public static final DataFile getInstance(GraphPresenter graph, final List<XMLElement> xmlTree)
            throws IOException {
        // Picks the subclass from the "ImagesEntree" count: more than zero input data slots gives
        // a SaverItem, and zero or no such element gives a LoaderItem. If the element occurs more
        // than once, its last value wins, and a value that is not a number makes parseInt throw
        // NumberFormatException.
        int inputDataSlots = 0;
        for (XMLElement element : xmlTree) {
            if (element.getName().equalsIgnoreCase("ImagesEntree")) {
                inputDataSlots = Integer.parseInt(element.getValue());
            }
        }
        if (inputDataSlots > 0) {
            return new SaverItem(graph, xmlTree);
        } else {
            return new LoaderItem(graph, xmlTree);
        }
    }

    /**
     * Returns the last component of the given path (the file name without its
     * directory).
     */
    public static String getBaseFileName(String binary) {
        // Despite the method name, the extension is kept: "/data/img/lena.pgm" gives "lena.pgm". A
        // path with no separator is returned whole, because lastIndexOf returns -1 and adding 1
        // gives 0.
        return binary.substring(binary.lastIndexOf(File.separator) + 1);
    }

    public final void setCurrentFilename(String filename) {
        _currentFilename = filename;
    }

    /**
     * setPathToFilename resolves a filename to an absolute path. Paths starting
     * with '.' are resolved against the current directory, paths starting with
     * $FILE_DIRECTORY against the FileDirectory preference.
     */
    public static final String setPathToFilename(String filename,
            final String currentDirectory) {
        // Null and one-character names both resolve to "". A lone "." or "$" is therefore treated
        // as having no file rather than as a path.
        if (filename == null || filename.length() == 1) {
            return "";
        }
        String binary = filename;
        if (binary.isEmpty()) {
            return "";
        }
        // A leading '.' is assumed to be followed by one separator, so two characters are cut off:
        // "./img/a.pgm" gives "img/a.pgm", which is then resolved under currentDirectory.
        // Backslashes are turned into '/' so that paths saved on Windows still resolve.
        if (binary.charAt(0) == '.') {
            binary = binary.substring(2);
            File file = new File(currentDirectory, binary.replaceAll("\\\\", "/"));
            return file.getAbsolutePath();
        }
        if (binary.startsWith("$FILE_DIRECTORY")) {
            final String fileDirectory = UserPreferences.getPreferredFileDirectory();
            // Skips the prefix plus one separator character: "$FILE_DIRECTORY/x/y.pgm" gives
            // "x/y.pgm", which is resolved under the FileDirectory preference.
            binary = binary.substring("$FILE_DIRECTORY".length() + 1);
            File file = new File(fileDirectory, binary.replaceAll("\\\\", "/"));
            return file.getAbsolutePath();
        }
        final File binaryFilename = new File(binary);
        // An existing file is returned in canonical form. If getCanonicalPath fails, the code
        // falls through to the lookup against currentDirectory below.
        if (binaryFilename.exists()) {
            try {
                return binaryFilename.getCanonicalPath();
            } catch (IOException e) {
                
            }
        }
        // file resolution failure
        // try resolution within the system with a lookup on the current
        // directory.
        File file = new File(currentDirectory, binary.replaceAll("\\\\", "/"));
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            // When neither location exists, the absolute form of the name as given is returned, so
            // this method never fails on a missing file.
            return binaryFilename.getAbsolutePath();
        }
    }

    /**
     * getRelativePath turns an absolute filename into a path relative to the
     * given file directory ($FILE_DIRECTORY, the FileDirectory preference) or
     * to the given directory ('.'), when the filename lies below one of them.
     */
    public static final String getRelativePath(final String filename,
            final String directory, final String fileDirectory) {
        // Only names that start with the platform separator are rewritten, and they are returned
        // unchanged otherwise. Null, blank and drive-letter paths all come back as they were
        // given.
        if (filename == null || directory == null
                || filename.trim().isEmpty()
                || filename.trim().charAt(0) != File.separatorChar) {
            return filename;
        }
        final File file = new File(filename);
        String filePath = file.getParent();
        // FileDirectory is tried before the graph directory, so a file lying below both is stored
        // as $FILE_DIRECTORY. The parent path must be that directory or lie below it. For example,
        // with FileDirectory "/data", the file "/data/img/a.pgm" gives
        // "$FILE_DIRECTORY/img/a.pgm". This output is what setPathToFilename reads back.
        if (fileDirectory != null && filePath != null && filePath.startsWith(fileDirectory)) {
            if (isDirectoryOrBelow(filePath, fileDirectory))
                return "$FILE_DIRECTORY" + filePath.substring(fileDirectory.length()) + File.separator + file.getName();
        }
        File path = new File(directory);
        if (path != null && filePath != null && filePath.startsWith(directory)) {
            // With directory "/home/g" and file "/home/g/in/a.pgm", this gives "./in/a.pgm".
            // setPathToFilename later removes the first two characters of that string.
            if (isDirectoryOrBelow(filePath, directory))
                return "." + filePath.substring(directory.length()) + File.separator + file.getName();
        }
        return file.getAbsolutePath();
    }

    /**
     * Tells if a path that starts with the name of a directory is that directory or lies below it
     * ("/data2" starts with "/data" but lies beside it).
     */
    private static boolean isDirectoryOrBelow(final String path, final String directory) {
        return path.length() == directory.length() || path.charAt(directory.length()) == File.separatorChar;
    }

    @Override
    public final String toString() {
        if (getBinary() == null) {
            return "(" + getId() + "):" + getName();
        }
        return "(" + getId() + "):" + getBinary();
    }

    /**
     * Copies a file into another one.
     * 
     * @param from
     *            source filename to be copied
     * @param to
     *            destination filename
     * @throws IOException
     *             if anything went wrong during copy
     */
    public static final void copyFile(String from, String to) throws IOException {
        // Copying a file onto itself is skipped, because opening the output would truncate the
        // source before it is read. Only identical strings are detected.
        if (from.equals(to)) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            final InputStream inFile = new FileInputStream(from);
            in = new BufferedInputStream(inFile);
            final OutputStream outFile = new FileOutputStream(to);
            out = new BufferedOutputStream(outFile);
            // Copies one byte at a time; the buffered streams keep the number of system calls low.
            // Both streams are closed in the finally block, the input first.
            for (int data = in.read(); data != -1; data = in.read()) {
                out.write(data);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns the absolute viewer command of a DataFile.
     */
    public String getViewerCommand() {
        return UserPreferences.getVisuCommandPath();
    }

    /**
     * displayImage displays the current file by means of the external viewer
     * specified by the DataFile command. Nothing is done if there is no file
     * name, or if the item is not executed and the file does not exist.
     * 
     * @throws InterruptedException
     *             if interrupted while waiting for the viewer
     * @throws IOException
     *             if the viewer could not be started
     */
    protected final void displayImage() throws InterruptedException, IOException {
        // A DataFile cannot be displayed without a viewer command, so a blank command is reported
        // as an error.
        if (UserPreferences.getCommandVisu().trim().isEmpty()) {
            throw new ArianeRuntimeException(ArianeSettings.getString("Operator.error5"));
        }
        // Falls back to the item's binary when no current filename has been set. If there is still
        // no name, nothing is displayed.
        if (_currentFilename == null) {
            _currentFilename = getBinary();
        }
        if (_currentFilename == null) {
            return;
        }

        File file = new File(_currentFilename);
        // Once the item has been executed, the file is assumed to have been produced, so the
        // viewer is launched even if the file does not exist yet.
        if (getExecutionStatus() == Status.EXECUTED || file.exists()) {
            // display requires at least one parameter: the filename of the object
            final LinkedList<String> commandLine = new LinkedList<String>();
            commandLine.add(getViewerCommand());
            commandLine.add(_currentFilename);

            final OperatorProcessBuilder processBuilder = new OperatorProcessBuilder(
                    commandLine);
            final Process process = processBuilder.start();
            final InputStream inputStream = process.getInputStream();
            // Blocks until the viewer exits, and only then reads the output it left available. On
            // a non-zero exit status, that output becomes the error message; if the output is
            // empty, a generic message is used instead.
            final int exitValue = process.waitFor();
            final String resultString = "";
            if ((exitValue != 0) || resultString.startsWith("FAILURE")) {
                byte[] errorByte = new byte[inputStream.available()];
                inputStream.read(errorByte);
                String errorString = new String(errorByte);
                if (errorString.length() == 0) {
                    errorString = ArianeSettings.getString("Operator.error2");
                }
                throw new ArianeRuntimeException(errorString);
            } else {
                byte[] output = new byte[inputStream.available()];
                inputStream.read(output);
                String outputString = new String(output);
                if (outputString.length() > 0) {
                    Ariane.getPresenter().printOutputMessage(outputString);
                }
            }
        }
    }
}
