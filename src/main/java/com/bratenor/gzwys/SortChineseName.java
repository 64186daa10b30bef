/*
 * Orders strings with a China-locale Collator, so Chinese names sort by its collation rules, and
 * folds the result to -1, 0 or 1.
 */
package com.bratenor.gzwys;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class SortChineseName implements Comparator<String> {

    Collator cmp = Collator.getInstance(Locale.CHINA);

    @Override
    public int compare(String s, String t1) {
        if (cmp.compare(s, t1) > 0) {
            return 1;
        } else if (cmp.compare(s, t1) < 0) {
            return -1;
        }
        return 0;
    }
}
