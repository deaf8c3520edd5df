package fr.syronex.pantheon.ariane;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File tests shared by the previewers and the data slots.
 */
public interface ImageFileUtils {
    /**
     * Décide si un fichier contient du texte.
     * Lit au plus 1024 octets, et utilise une heuristique
     * simple pour juger si c'est du texte.
     * @param f le fichier a scanner
     * @param acceptUTF8encoding si true accepte l'encodage UTF-8
     *                           (en particulier les caractères chinois)
     * @return si true, cela "pourrait" être un fichier texte
     */
    static boolean isText(File f, boolean acceptUTF8encoding) {
        // Reads at most the first 1024 bytes. It accepts tab, LF, FF, CR, bytes 32..126 and
        // 160..238, and stops at the first byte outside them.
        if (!f.exists())
            return false;
        int len = 1024; // On ne lit que len octets
        boolean res = true;
        byte[] bb = new byte[len];
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                raf.seek(0L);
                // read may fill fewer than 1024 bytes, so l2, not len, bounds the loop.
                int l2 = raf.read(bb);
                // This starts at zero, so the first byte is tested alone in the pair value.
                int UTF8 = 0;
                for (int i = 0; i < l2 && res; i++) {
                    byte b = bb[i];
                    // Masking turns the signed byte into a value from 0 to 255.
                    int b2 = b & 0xff;
                    // oUTF8 is the previous byte shifted left 8 plus the current byte. This lets a
                    // two-byte pair pass as one 16-bit value in the allowed range when UTF-8 is
                    // accepted.
                    int oUTF8 = UTF8 + b2;
                    UTF8 = b2 << 8;
                    // The loop stops at the first rejected byte. A byte can pass through the pair
                    // test whatever its predecessor was.
                    res = // Tabs, LF, FF, CR
                    b2 == 9 || b2 == 10 || b2 == 12 || b2 == 13 || (b2 >= 32 && b2 <= 126) || (b2 >= 160 && b2 <= 238) || (acceptUTF8encoding && oUTF8 >= /* pour que ça passe si c'est de l'UTF-8 */11822 && oUTF8 <= 50111);
                }
                // For an empty file read returns -1, so the loop never runs and the file counts as
                // text.
                return res;
            } finally {
                try {
                    // A failure while closing is ignored, so it cannot replace the result already
                    // chosen.
                    raf.close();
                } catch (Throwable ignore) {
                }
            }
        } catch (IOException e) {
            // A file that cannot be opened or read counts as not text.
            return false;
        }
    }
}
