package fr.syronex.pantheon.ariane.model.generator;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * flux de sortie spécialisé permettant d'écrire dans le fichier contenant
 * le code exécutable
 */
public final class FileOutputCode extends PrintStream
{
    private static final String TABS = "    ";

    /**
     * constructeur
     * @param out fichier cible
     * @throws IOException exception
     */
    public FileOutputCode(File out) throws IOException
    {
        super(out);
        // Grants execute permission to every user, not just the owner. super(out) has already
        // created or truncated the file, so it exists at this point.
        out.setExecutable(true, false);
    }

    /**
     * numberOfWhiteSpaces counts indent levels, not spaces. Each level writes TABS (four spaces),
     * so 2 gives eight spaces, and zero or a negative value gives no indent.
     */
    public void print(String stringToPrint, int numberOfWhiteSpaces)
    {
        for(int i=0;i<numberOfWhiteSpaces;i++)
        {
            super.print(TABS);
        }
        super.print(stringToPrint);
    }

    public void println(String stringToPrints, int numberOfWhiteSpaces)
    {
        for(int i=0;i<numberOfWhiteSpaces;i++)
        {
            super.print(TABS);
        }
        super.println(stringToPrints);
    }
}
