/*
 * Counts the lines of a character stream by reading it to the end and then closing it, so the
 * caller needs a new reader for any later pass. It also prints the elapsed time to standard
 * output.
 */
package com.dradenia.csv.converter;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

public class CsvConverterUtils {

    /**
     * @return le nombre de lignes total du fichier
     */
    public static final int countLines(Reader reader) throws IOException {
        long timestampStart = System.currentTimeMillis();
        
        // Counts physical lines, so a quoted CSV field containing line breaks adds more than one
        // to the total.
        LineNumberReader ln = new LineNumberReader(reader);
        int result = 0;
        while (ln.readLine () != null) {
            result++;
        }
        ln.close();
        
        long timestampEnd = System.currentTimeMillis();
        System.out.println("Line count took: " + (timestampEnd - timestampStart) + " milliseconds");
        
        return result;
    }

}
