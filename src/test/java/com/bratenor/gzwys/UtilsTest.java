/*
 * Checks that Utils.subString cuts a string into pieces of a given length.
 */
package com.bratenor.gzwys;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class UtilsTest {

    @Test
    public void subStringCutsWithoutAnEmptyLastPiece() {
        StringBuilder hundred = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            hundred.append((char) ('a' + i % 26));
        }
        // 100 characters at 50 give two full pieces and no empty third; 7 at 3 give abc, def and
        // g.
        List<String> pieces = Utils.subString(hundred.toString(), 50);
        assertEquals(Arrays.asList(hundred.substring(0, 50), hundred.substring(50)), pieces);
        assertEquals(Arrays.asList("abc", "def", "g"), Utils.subString("abcdefg", 3));
    }
}
