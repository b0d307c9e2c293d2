package com.renrania.calc;

public class TextUtil
{
    // An uppercase Latin letter that is not a hex digit (G–Z)
    public static boolean isAlpha(char c)
    {
        return c >= 'G' && c <= 'Z';
    }

    /**
     * Reads a number written in the output base in force: digits 0–9 and A–F as far as the base
     * allows, with at most one '.'. Any other text throws NumberFormatException.
     */
    public static double parseLoose(String text)
    {
        int base = Result.outputBase;
        double value = 0.0, scale = 1.0;
        boolean point = false, digits = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' && !point) {
                point = true;
                continue;
            }
            int d = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'F' ? c - 'A' + 10 : base;
            if (d >= base)
                throw new NumberFormatException(text);
            digits = true;
            if (point) {
                scale /= base;
                value += d * scale;
            } else
                value = value * base + d;
        }
        if (!digits)
            throw new NumberFormatException(text);
        return value;
    }
}
