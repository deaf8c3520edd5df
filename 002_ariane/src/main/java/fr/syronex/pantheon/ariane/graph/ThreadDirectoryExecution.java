package fr.syronex.pantheon.ariane.graph;

import fr.syronex.pantheon.ariane.Ariane;
import fr.syronex.pantheon.ariane.graph.item.DataFile;
import fr.syronex.pantheon.ariane.graph.item.GraphItem;
import fr.syronex.pantheon.ariane.graph.item.LoaderItem;
import fr.syronex.pantheon.ariane.graph.item.SaverItem;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * classe représentant un thread d'exécution du graphe sur multiples fichiers.
 * Lorsque cette classe est lancée, elle charge les données contenues dans du
 * répertoire donné, exécute le graphe (les items sélectionnés), sauvegarde les
 * données de sortie de façon systématique dans un répertoire particulier, puis
 * renouvelle les opérations sur les autres données. Ce thread libère son espace
 * mémoire une fois les opérations accomplies.
 */
public final class ThreadDirectoryExecution extends Thread
{
    /**
     * liste des items sélectionnés à exécuter
     */
    private GraphItem[] _currentSelectedItems;
    /**
     * référence vers l'item source
     */
    private final LoaderItem _loader;
    /**
     * ensemble de fichiers à charger dans le répertoire source
     */
    private final File[] _files;
    /**
     * ensemble d'items sauvegardeurs associé à leur répertoire de sauvegarde
     */
    private final Map<SaverItem, File> _saverDirectories;
    /**
     * nom du dernier fichier manipulé par l'item source
     */
    private final File _loaderFile;

    /**
     * constructeur
     * @param selectedItems liste des items sélectionnés
     * @param loader item source
     * @param loaderFile nom du dernier fichier manipulé
     * @param files liste de noms de fichiers
     * @param saverDirectories ensemble d'items sauvegardeurs
     */
    public ThreadDirectoryExecution(List<GraphItem> selectedItems, LoaderItem loader,
            File loaderFile, File[] files,
            Map<SaverItem, File> saverDirectories)
    {
        // Copied to an array, so changes to the caller's list after construction do not affect the
        // run.
        _currentSelectedItems = selectedItems.toArray(new GraphItem[selectedItems.size()]);
        _loader = loader;
        _files = files;
        _loaderFile = loaderFile;
        _saverDirectories = saverDirectories;
    }

    @Override
    public void run()
    {
        Ariane.getWorkspace().setExecution(true);
        String filename;
        int suffixPosition;
        for(File file : _files)
        {
            filename = file.getName();
            // Only the last extension is removed, so "a.b.png" gives "a.b". A name whose only dot
            // is the first character, such as ".cfg", is kept whole.
            suffixPosition = filename.lastIndexOf('.');
            String basename = filename;
            if(suffixPosition > 0)
            {
                basename = filename.substring(0, suffixPosition);
            }

            // fichier d'entrée, nom publique alléger
            // adressée à l'item source
            _loader.setBinary(file.getAbsolutePath());
            _loader.setTemporaryNickName(DataFile.getFileNameWithoutExtension(file.getName()));

            // fichiers de sortie
            // adressé aux items sauvegardeurs
            String suffix;
            for(SaverItem item : _saverDirectories.keySet())
            {
                filename = _saverDirectories.get(item).getName();
                suffix = "";
                suffixPosition = filename.lastIndexOf('.');
                // fichier avec extension
                // conservation de l'extension
                if(suffixPosition > 0)
                {
                    suffix = filename.substring(suffixPosition);
                }

                // Each saver writes into the directory of its configured file, named after the
                // input file and keeping the saver's own extension. Example: input "img01.pgm"
                // with saver "/out/res.png" gives "/out/img01.png".
                item.setBinary(_saverDirectories.get(item).getParent() + File.separator + basename  + suffix);
            }
            // Only the loader is reset for each file, and this happens before the selected items
            // run on it.
            _loader.resetAll();
            for(GraphItem item : _currentSelectedItems)
            {
                item.execute();
            }
        }
        // Once all files are processed, the loader and savers get back the files they had before
        // the batch run.
        _currentSelectedItems = null;
        Ariane.getWorkspace().setExecution(false);
        _loader.setBinary(_loaderFile.getAbsolutePath());
        _loader.setTemporaryNickName(DataFile.getFileNameWithoutExtension(_loaderFile.getAbsolutePath()));
        for(SaverItem item : _saverDirectories.keySet())
        {
            item.setBinary(_saverDirectories.get(item).getAbsolutePath());
        }
    }
}
