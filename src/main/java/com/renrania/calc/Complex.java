/*
 * Complex arithmetic and elementary and special functions, each taking its operands as arguments.
 * Most have a fast path for real operands that calls Math directly, and fall back to complex
 * formulas otherwise. The complex paths build on one another: pow uses exp and ln, the inverse
 * trig functions use ln and sqrt, and gamma uses a Lanczos series together with sin for
 * reflection. An error code can ride along on a value through withCode.
 */
package com.renrania.calc;

/**
 * A complex number re + im·i. The parts are public and mutable, and every static operation
 * returns a new object. A value may carry an error code, which Result takes over.
 */
public class Complex
{
    /**
     * These instances are shared, and re, im and code are writable, so any change made to one of
     * them is seen everywhere it is used.
     */
    public static final Complex E = new Complex(Math.E);
    public static final Complex PI = new Complex(Math.PI);
    public static final Complex I = new Complex(0.0, 1.0);
    public static final Complex INFINITY = new Complex(Double.POSITIVE_INFINITY);

    // Lanczos coefficients for g = 7, n = 9
    private static final double[] LANCZOS = {
            0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313,
            -176.61502916214059, 12.507343278686905, -0.13857109526572012,
            9.9843695780195716e-6, 1.5056327351493116e-7
    };

    public double re, im;
    /**
     * Defaults to 0; the Result(Complex) constructor copies it.
     */
    int code;

    public Complex()
    {
        this(0.0, 0.0);
    }

    public Complex(double re)
    {
        this(re, 0.0);
    }

    public Complex(double re, double im)
    {
        this.re = re;
        this.im = im;
    }

    // A decimal number text; digits beyond a double's range give Infinity
    public Complex(String text)
    {
        // Double.parseDouble also accepts an exponent such as "6.62607015E-34", and throws
        // NumberFormatException on text it cannot read.
        this(Double.parseDouble(text));
    }

    public Complex(boolean b)
    {
        this(b ? 1.0 : 0.0);
    }

    /**
     * Sets the code on this object itself and returns it, so the call can be chained on a freshly
     * made value.
     */
    public Complex withCode(int code)
    {
        this.code = code;
        return this;
    }

    // The squared modulus
    public double norm()
    {
        return re * re + im * im;
    }

    public Complex abs()
    {
        return new Complex(Math.hypot(re, im));
    }

    public Complex arg()
    {
        return new Complex(Math.atan2(im, re));
    }

    public Complex reciprocal()
    {
        // Goes through divide's real path when im is 0, so the reciprocal of 0 is Infinity.
        return divide(new Complex(1.0), this);
    }

    public boolean isNaN()
    {
        return Double.isNaN(re) || Double.isNaN(im);
    }

    // Every value without a NaN part counts: the calculus code samples x at complex points.
    public boolean isReal()
    {
        return !isNaN();
    }

    public boolean isFinite()
    {
        return isFinite(re) && isFinite(im);
    }

    public static boolean isFinite(double d)
    {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    @Override
    public String toString()
    {
        // A negative imaginary part prints its own sign, so "+" is added only otherwise: (1, -2)
        // prints as "1.0-2.0i".
        return im == 0.0 ? Double.toString(re) : re + (im < 0.0 ? "" : "+") + im + "i";
    }

    public static Complex add(Complex a, Complex b)
    {
        return new Complex(a.re + b.re, a.im + b.im);
    }

    public static Complex subtract(Complex a, Complex b)
    {
        return new Complex(a.re - b.re, a.im - b.im);
    }

    public static Complex multiply(Complex a, Complex b)
    {
        // The real path also avoids NaN from Infinity·0. For ∞·2, the full formula's imaginary
        // part would be ∞·0 + 0·2 = NaN.
        if (a.im == 0.0 && b.im == 0.0)
            return new Complex(a.re * b.re);
        return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
    }

    public static Complex divide(Complex a, Complex b)
    {
        // A real divisor divides each part on its own, so 1/0 gives ∞ and 0/0 gives NaN.
        if (b.im == 0.0)
            return a.im == 0.0 ? new Complex(a.re / b.re) : new Complex(a.re / b.re, a.im / b.re);
        // Smith's method keeps the intermediate products in range
        if (Math.abs(b.re) >= Math.abs(b.im)) {
            // Example: 1/(4+3i) gives t = 0.75 and d = 6.25, so the result is (1/6.25, -0.75/6.25)
            // = 0.16 - 0.12i.
            double t = b.im / b.re, d = b.re + b.im * t;
            return new Complex((a.re + a.im * t) / d, (a.im - a.re * t) / d);
        }
        double t = b.re / b.im, d = b.re * t + b.im;
        return new Complex((a.re * t + a.im) / d, (a.im * t - a.re) / d);
    }

    public static Complex negate(Complex a)
    {
        return new Complex(-a.re, -a.im);
    }

    public static Complex pow(Complex a, Complex b)
    {
        // Math.pow gives a real answer here: the base is nonnegative or the exponent is whole. A
        // case like (-8)^(1/3) falls through to the complex paths.
        if (a.im == 0.0 && b.im == 0.0 && (a.re >= 0.0 || b.re % 1.0 == 0.0))
            return new Complex(Math.pow(a.re, b.re));
        if (b.im == 0.0 && b.re % 1.0 == 0.0 && Math.abs(b.re) <= 1024.0) {
            // Whole powers by squaring, more exact than exp(b ln a)
            Complex r = new Complex(1.0), s = a;
            // For an exponent of 5 (binary 101), r picks up s = a on the first pass and s = a⁴ on
            // the third, giving a⁵. The loop runs at most 11 times.
            for (int n = (int) Math.abs(b.re); n > 0; n >>= 1, s = multiply(s, s))
                if ((n & 1) == 1)
                    r = multiply(r, s);
            return b.re < 0.0 ? r.reciprocal() : r;
        }
        // A zero base with a non-whole or complex exponent gives 0 when the exponent's real part
        // is positive, and NaN otherwise; ln(0) is never taken.
        if (a.re == 0.0 && a.im == 0.0)
            return new Complex(b.re > 0.0 ? 0.0 : Double.NaN);
        return exp(multiply(b, ln(a)));
    }

    public static Complex sqrt(Complex a)
    {
        if (a.im == 0.0)
            return a.re >= 0.0 ? new Complex(Math.sqrt(a.re)) : new Complex(0.0, Math.sqrt(-a.re));
        // t is the larger part of the root, and the other part is formed by division, avoiding
        // cancellation. For 3+4i: t = √((5+3)/2) = 2, so the root is 2 + 4/4 i = 2+i.
        double t = Math.sqrt((Math.hypot(a.re, a.im) + Math.abs(a.re)) / 2.0);
        if (a.re >= 0.0)
            return new Complex(t, a.im / (2.0 * t));
        // The imaginary part takes a.im's sign, keeping the real part nonnegative. For -3+4i: t =
        // 2, so the root is 1+2i.
        return new Complex(Math.abs(a.im) / (2.0 * t), Math.copySign(t, a.im));
    }

    public static Complex exp(Complex a)
    {
        double m = Math.exp(a.re);
        if (a.im == 0.0)
            return new Complex(m);
        return new Complex(m * Math.cos(a.im), m * Math.sin(a.im));
    }

    public static Complex ln(Complex a)
    {
        // Covers nonnegative reals, where ln(0) is -∞. Otherwise the imaginary part comes from
        // atan2, so it lies in (-π, π].
        if (a.im == 0.0 && a.re >= 0.0)
            return new Complex(Math.log(a.re));
        return new Complex(Math.log(Math.hypot(a.re, a.im)), Math.atan2(a.im, a.re));
    }

    public static Complex sin(Complex a)
    {
        if (a.im == 0.0)
            return new Complex(Math.sin(a.re));
        return new Complex(Math.sin(a.re) * Math.cosh(a.im), Math.cos(a.re) * Math.sinh(a.im));
    }

    public static Complex cos(Complex a)
    {
        if (a.im == 0.0)
            return new Complex(Math.cos(a.re));
        return new Complex(Math.cos(a.re) * Math.cosh(a.im), -Math.sin(a.re) * Math.sinh(a.im));
    }

    public static Complex tan(Complex a)
    {
        if (a.im == 0.0)
            return new Complex(Math.tan(a.re));
        return divide(sin(a), cos(a));
    }

    // asin z = -i ln(iz + √(1 − z²))
    public static Complex asin(Complex a)
    {
        if (a.im == 0.0 && Math.abs(a.re) <= 1.0)
            return new Complex(Math.asin(a.re));
        Complex w = ln(add(multiply(I, a), sqrt(subtract(new Complex(1.0), multiply(a, a)))));
        // Multiplying w by -i swaps its parts: -i(p+qi) = q - pi.
        return new Complex(w.im, -w.re);
    }

    public static Complex acos(Complex a)
    {
        if (a.im == 0.0 && Math.abs(a.re) <= 1.0)
            return new Complex(Math.acos(a.re));
        return subtract(new Complex(Math.PI / 2.0), asin(a));
    }

    // atan z = (i/2) (ln(1 − iz) − ln(1 + iz))
    public static Complex atan(Complex a)
    {
        if (a.im == 0.0)
            return new Complex(Math.atan(a.re));
        Complex iz = multiply(I, a);
        Complex d = subtract(ln(subtract(new Complex(1.0), iz)), ln(add(new Complex(1.0), iz)));
        // Multiplying d by i/2 gives (-d.im/2, d.re/2).
        return new Complex(-d.im / 2.0, d.re / 2.0);
    }

    public static Complex gamma(Complex a)
    {
        // 1 - a then has a real part above 0.5, so the recursion goes one level at most.
        if (a.re < 0.5) {
            // Reflection: Γ(z) Γ(1 − z) = π / sin(πz)
            Complex s = sin(multiply(PI, a));
            return divide(PI, multiply(s, gamma(subtract(new Complex(1.0), a))));
        }
        Complex z = new Complex(a.re - 1.0, a.im);
        Complex sum = new Complex(LANCZOS[0]);
        for (int k = 1; k < LANCZOS.length; k++)
            sum = add(sum, divide(new Complex(LANCZOS[k]), new Complex(z.re + k, z.im)));
        // t = z + g + 0.5 with g = 7; Γ(5) comes out as 24.
        Complex t = new Complex(z.re + 7.5, z.im);
        // √(2π) t^(z + 1/2) e^(−t) sum
        Complex power = pow(t, new Complex(z.re + 0.5, z.im));
        return multiply(multiply(new Complex(Math.sqrt(2.0 * Math.PI)), power), multiply(exp(negate(t)), sum));
    }

    public static Complex log10(Complex a)
    {
        if (a.im == 0.0 && a.re >= 0.0)
            return new Complex(Math.log10(a.re));
        return divide(ln(a), new Complex(Math.log(10.0)));
    }

    public static Complex log2(Complex a)
    {
        // Has no real fast path, but a positive real a still gives a real quotient.
        return divide(ln(a), new Complex(Math.log(2.0)));
    }

    // Logarithm of a to base b
    public static Complex log(Complex a, Complex b)
    {
        return divide(ln(a), ln(b));
    }

    // Angle of the point (x, y): −i ln((x + iy) / √(x² + y²))
    public static Complex atan2(Complex y, Complex x)
    {
        if (y.im == 0.0 && x.im == 0.0)
            return new Complex(Math.atan2(y.re, x.re));
        Complex w = ln(divide(add(x, multiply(I, y)), hypot(x, y)));
        return new Complex(w.im, -w.re);
    }

    public static Complex hypot(Complex a, Complex b)
    {
        if (a.im == 0.0 && b.im == 0.0)
            return new Complex(Math.hypot(a.re, b.re));
        return sqrt(add(multiply(a, a), multiply(b, b)));
    }
}
