package fr.syronex.pantheon.ariane.model.graph.element.etc;

import java.lang.reflect.MalformedParameterizedTypeException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>$p0:the parameter name (short)=my default value; $1: Rayon</code><br>
 * <code>$p1:Height=10</code><br>
 */
public final class ItemSignatureParser {
    private ItemSignatureParser() {
    }

    /**
     * Parse an item signature
     * 
     * @param formattedLine
     *            la ligne à analyser
     * @param size
     *            le nombre de paramètres attendus
     * @return les couples nom/valeur indexés par paramètre, ou null si la ligne est vide
     */
    public static String[][] parse(String formattedLine, int size) {
        // A blank line gives null; formattedLine itself must not be null.
        if (formattedLine.trim().isEmpty())
            return null;
        final String[] parts = formattedLine.split(";");
        // Indexes not named in the line keep null in both the name and the value slot.
        final String[][] parameterValues = new String[size][2];
        Matcher matcher;
        // The index is a single digit after '$', with an optional 'p'.
        Pattern pattern = Pattern.compile("\\s*\\$p?(\\d)\\s*:(.*)");
        for (String part : parts)
            try {
                matcher = pattern.matcher(part);
                if (matcher.matches()) {
                    String parameter = matcher.group(1);
                    int index = Integer.parseInt(parameter);
                    if (index < 0 || index > size)
                        throw new MalformedParameterizedTypeException();
                    String namevalue = matcher.group(2);
                    // "Name=" yields value ""; "=5" yields a null name. With "a=b=c" only "b" is
                    // kept as the value.
                    final String[] pair = namevalue.split("=");
                    if (pair[0].length() > 0)
                        parameterValues[index][0] = pair[0];
                    else
                        parameterValues[index][0] = null;
                    if (pair.length < 2)
                        parameterValues[index][1] = "";
                    else
                        parameterValues[index][1] = pair[1];
                } else
                    throw new MalformedParameterizedTypeException();
            } catch (RuntimeException e) {
                // Every failure in a part, including a bad index, is rethrown as
                // MalformedParameterizedTypeException.
                throw new MalformedParameterizedTypeException();
            }
        return parameterValues;
    }

}
