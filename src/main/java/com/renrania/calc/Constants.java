/*
 * A fixed table of named constants kept as decimal text. The LinkedHashMap keeps insertion order,
 * which MainActivity relies on when it lays out the constants page from keySet() and values().
 */
package com.renrania.calc;

import java.util.LinkedHashMap;
import java.util.Map;

// Named physical constants (CODATA), by name, as decimal text
public class Constants
{
    private static final Map<String, String> TABLE = new LinkedHashMap<>();

    static {
        TABLE.put("c", "299792458");
        TABLE.put("g", "9.80665");
        TABLE.put("h", "6.62607015E-34");
        TABLE.put("k", "1.380649E-23");
        TABLE.put("na", "6.02214076E23");
        TABLE.put("qe", "1.602176634E-19");
        TABLE.put("me", "9.1093837015E-31");
    }

    public static Map<String, String> table()
    {
        return TABLE;
    }
}
