/*
 * Checks that the resource ids in the R classes on the test classpath equal those aapt generated
 * into target/aapt-r/R.java. It cuts the generated source into its inner static classes with a
 * regex and reads each int field's hex value. It then compares that value, through reflection,
 * with the field of the same name in com.gallania.viewer.excel.R$kind.
 */
package com.gallania.viewer.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * aapt must give every resource the number that the committed R gives it.
 */
public class ResourceNumbersTest {

    @Test
    public void aaptNumbersEqualTheGivenR() throws Exception {
        // The path is relative to the working directory, and the file must already be generated.
        String generated = new String(Files.readAllBytes(new File("target/aapt-r/R.java").toPath()), "UTF-8");
        // DOTALL lets a class body span lines, and the non-greedy body stops at the first closing
        // brace.
        Matcher kinds = Pattern.compile("static final class (\\w+) \\{(.*?)\\}", Pattern.DOTALL).matcher(generated);
        int checked = 0;
        while (kinds.find()) {
            Class<?> given = Class.forName("com.gallania.viewer.excel.R$" + kinds.group(1));
            Matcher ints = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(kinds.group(2));
            while (ints.find()) {
                // The hex is parsed as a long and then cast because values with the top bit set
                // are out of Integer.parseInt's range. The cast keeps the bit pattern.
                assertEquals(kinds.group(1) + "." + ints.group(1), (int) Long.parseLong(ints.group(2).substring(2), 16),
                        given.getField(ints.group(1)).getInt(null));
                checked++;
            }
        }
        // This fails the test if the regexes matched nothing, instead of letting it pass with no
        // checks.
        assertTrue(checked > 0);
    }
}
