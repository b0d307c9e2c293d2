package com.renrania.calc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * The outcome of an evaluation: a value, a code, a message and a warning. Code 0 is success,
 * -1 "no value here", 1 an error with a message, 2 cancelled, 3 an argument that must be real.
 */
public class Result
{
    // Output settings: the base in force, the digits shown after the point, and the most digits
    // a double carries in that base
    public static int outputBase, precision, maxPrecision;

    static {
        setBase(10);
    }

    public Complex value;
    private int code;
    private String message, warning;

    public Result(Complex v)
    {
        value = v;
        code = v.code;
    }

    public Result(int code)
    {
        this.code = code;
        value = new Complex(Double.NaN);
    }

    public Result message(String text)
    {
        message = text;
        return this;
    }

    public Result warn(String text)
    {
        warning = text;
        return this;
    }

    public Result withValue(Complex v)
    {
        value = v;
        return this;
    }

    public int code()
    {
        return code;
    }

    public boolean failed()
    {
        return code >= 1 && code <= 3;
    }

    // The base takes its own maximum and default precision; the default hides a double's last
    // digits of noise.
    public static void setBase(int base)
    {
        outputBase = base;
        maxPrecision = (int) (53 * Math.log(2.0) / Math.log(base));
        precision = maxPrecision * 2 / 3;
    }

    @Override
    public String toString()
    {
        String text;
        if (message != null && (failed() || value.isNaN()))
            text = message;
        else if (code == 2)
            text = "The calculation was cancelled";
        else if (code == 3)
            text = "The argument must be a real number";
        else
            text = format(value);
        return warning == null ? text : text + "\n" + warning;
    }

    private static String format(Complex v)
    {
        if (v.isNaN())
            return "NaN";
        boolean showRe = !roundsToZero(v.re), showIm = !roundsToZero(v.im);
        if (!showRe && !showIm) {
            // Both parts are tiny: each nonzero one is shown in scientific form
            showIm = v.im != 0.0;
            showRe = v.re != 0.0 || !showIm;
        }
        String im = showIm ? format(v.im) : "";
        if (im.equals("1") || im.equals("-1"))
            im = im.substring(0, im.length() - 1);
        if (showIm)
            im += "i";
        if (!showRe)
            return im;
        String re = format(v.re);
        return showIm && !im.startsWith("-") ? re + "+" + im : re + im;
    }

    private static boolean roundsToZero(double d)
    {
        return !Double.isInfinite(d) && scaled(d).signum() == 0;
    }

    // |d| · base^precision rounded to a whole number
    private static BigInteger scaled(double d)
    {
        return new BigDecimal(Math.abs(d)).multiply(new BigDecimal(outputBase).pow(precision))
                .setScale(0, RoundingMode.HALF_UP).toBigInteger();
    }

    private static String format(double d)
    {
        if (Double.isInfinite(d))
            return d > 0.0 ? "∞" : "-∞";
        if (outputBase == 10 && d != 0.0 && (roundsToZero(d) || Math.abs(d) >= 1e21)) {
            BigDecimal m = new BigDecimal(d).round(new MathContext(precision + 1, RoundingMode.HALF_UP));
            int exponent = m.precision() - m.scale() - 1;
            return m.movePointLeft(exponent).stripTrailingZeros().toPlainString() + "E" + exponent;
        }
        StringBuilder digits = new StringBuilder(scaled(d).toString(outputBase).toUpperCase());
        while (digits.length() <= precision)
            digits.insert(0, '0');
        digits.insert(digits.length() - precision, '.');
        String text = digits.toString().replaceAll("\\.?0*$", "");
        return d < 0.0 && !text.equals("0") ? "-" + text : text;
    }
}
