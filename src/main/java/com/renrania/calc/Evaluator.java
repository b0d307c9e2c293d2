/*
 * Evaluates one calculator expression over complex numbers by recursive descent on index ranges of
 * its text, with no separate token list. The constructor scans the parentheses once, recording
 * each position's nesting depth and where every argument segment ends. evaluate() must run next:
 * it sets the running flag, rejects unbalanced text and allocates the per-evaluation cache that
 * evaluateRange reads. evaluateRange picks a split by precedence at the depth of a range's first
 * character, records that choice for the (start, end) pair and recurses, so the sum, root,
 * integral, limit and derivative routines can re-evaluate one argument range many times with new x
 * values. Long loops poll the volatile running flag that cancel() clears, while the static
 * register and Result's static precision and base outlast a single evaluation.
 */
package com.renrania.calc;

import java.util.ArrayList;
import java.util.List;

/**
 * All parse metadata is tied to the one string given to the constructor; evaluate() can be called
 * again and resets the warning flags and rebuilds the cache each time.
 */
public class Evaluator
{
    private String expression;      // original expression text
    private int[] parenDepth;       // parenDepth[i] = nesting depth of position i
    private int parenBalance;       // count of '(' minus count of ')'; 0 means balanced
    /**
     * Set by derivative the first time its eight directional estimates disagree by more than the
     * step, so that warning is attached at most once per evaluate() call.
     */
    private boolean convergenceWarned = false;
    /**
     * Same once-per-evaluation guard, for the depth-limit warning in integrateAdaptive.
     */
    private boolean failureWarned = false;
    // Pre-computed function-call metadata (same indexing as parenDepth).
    // groupStart[i]: position of the '(' of the group that the '(', ',' or ')' at i belongs to (-1=none)
    private int[] groupStart;
    // groupEnd[i]:   position of the ',' or ')' that ends the argument segment starting at the '(' or ',' at i
    private int[] groupEnd;
    // argCount[i]:   number of commas in the group opened by the '(' at position i
    private int[] argCount;
    /**
     * Static, so a value stored by the one-argument register call is seen by every later
     * evaluation and by every other Evaluator; it is read back through the text reg and the
     * zero-argument call.
     */
    private static Complex register = new Complex();

    // Cooperative cancellation flag — set to false by cancel() to stop evaluation
    private volatile boolean running;

    // Cached function table index per position in the expression string (-1 = not found yet).
    private int[] funcIndex;

    // a! / (a - b)!
    public Complex permutation(Complex a, Complex b)
    {
        // Example: permutation(5, 2) calls factorialQuotient(5, 3), which multiplies 5 and 4 to
        // give 20.
        return factorialQuotient(a, Complex.subtract(a, b));
    }

    // a! / b!, multiplied out one factor at a time while both are above 1
    private Complex factorialQuotient(Complex a, Complex b)
    {
        // The loop below steps the real parts in place, so it works on copies and the caller's a
        // and b keep their values.
        a = new Complex(a.re, a.im);
        b = new Complex(b.re, b.im);
        Complex acc = new Complex(1.0);
        // Example factorialQuotient(5, 3): the factors 5 and 4 give 20, then 3/3, 2/2 and 1/1, so the result
        // is 20 = 5!/3!. Only the real parts are stepped, and the imaginary parts go to gamma
        // unchanged.
        while (a.re > 1.0 && b.re > 1.0) {
            // At least one apart: the current a is a numerator factor with no denominator partner,
            // so it multiplies acc and only a steps down.
            if (a.re - b.re >= 1.0) {
                acc = Complex.multiply(new Complex(a.re), acc);
                a.re -= 1.0;
            } else if (b.re - a.re >= 1.0) {
                acc = Complex.divide(acc, new Complex(b.re));
                b.re -= 1.0;
            } else {
                // Within one of each other: the pair contributes the ratio a/b and both step down,
                // dividing as it multiplies rather than forming a! first.
                acc = Complex.multiply(new Complex(a.re / b.re), acc);
                a.re -= 1.0;
                b.re -= 1.0;
            }
            // Early exit: no point multiplying further once the accumulator is no longer finite
            if (!acc.isFinite()) {
                return acc;
            }
            // Cancellation is reported as a Complex carrying code 2; evaluate() replaces the final
            // result with code 2 whenever running is false.
            if (!running) return new Complex().withCode(2);
        }
        // The loop leaves a or b at most 1, and the remaining quotient a!/b! comes from
        // Γ(a+1)/Γ(b+1). It is skipped when a equals b because the ratio is then 1. Example
        // factorialQuotient(2.5, 1.5): 2.5 is taken alone, then the pair 1.5/1.5, ending at a = b
        // = 0.5, so the result is 2.5.
        if (a.re != b.re || a.im != b.im)
            acc = Complex.multiply(Complex.divide(Complex.gamma(new Complex(a.re + 1.0, a.im)),
                    Complex.gamma(new Complex(b.re + 1.0, b.im))), acc);
        return acc;
    }

    /**
     * Example combination(5, 2): the ratio loop takes 5/2 = 2.5 and leaves a = 4, b = 1;
     * permutation(4, 1) gives 4 and Γ(2) is 1, so the result is 4 · 2.5 = 10.
     */
    public Complex combination(Complex a, Complex b)
    {
        return combinationProduct(a, b);
    }

    // a! / (b! (a - b)!), taking the ratios a/b, (a-1)/(b-1), ... first
    private Complex combinationProduct(Complex a, Complex b)
    {
        // The loop mutates the real parts, so it works on copies of the arguments.
        a = new Complex(a.re, a.im);
        b = new Complex(b.re, b.im);
        Complex acc = new Complex(1.0);
        while (a.re > 1.0 && b.re > 1.0) {
            acc = Complex.multiply(new Complex(a.re / b.re), acc);
            a.re -= 1.0;
            b.re -= 1.0;
            // A non-finite accumulator is returned at once, without the final permutation and
            // gamma factor.
            if (!acc.isFinite()) {
                return acc;
            }
            if (!running) return new Complex().withCode(2);
        }
        // After k steps acc holds a(a−1)… over b(b−1)…, and the rest of a!/(b!(a−b)!) is
        // permutation(a', b') / Γ(b'+1) for the stepped values; the stepping never changes the
        // difference a − b.
        acc = Complex.multiply(Complex.divide(permutation(a, b),
                Complex.gamma(new Complex(b.re + 1.0, b.im))), acc);
        return acc;
    }

    /**
     * Exact n! built as a decimal digit array and returned as a parsed digit string, so large
     * factorials keep every digit. The cast below truncates the real part, and a nonzero imaginary
     * part gives code 3.
     */
    private Result factorial(Complex z)
    {
        double maxLog10 = 0.0;
        if (z.im != 0.0)
            return new Result(3);
        int n = (int) z.re;

        // Upper bound on result digit count: sum log10(1) + log10(2) + ... + log10(n)
        // = log10(n!). Use this to size the digit array.
        for (int i = 1; i <= n; i++) {
            if (!running) return new Result(2);
            maxLog10 += Math.log10(i);
        }
        // floor(log10 n!) + 1 is the digit count of n!. Example n = 5: log10 120 ≈ 2.08, so 3
        // digits. For n of 0 or 1 the sum is 0 and one digit holds the value 1.
        int digitAllocation = (int) maxLog10 + 1;
        int[] fact = new int[digitAllocation]; // decimal digits, least significant first
        // The product starts as 1, so an n below 2 skips the multiply loop and yields the string
        // 1.
        fact[0] = 1;
        int lastDigit = 0; // highest non-zero digit index (0-based)
        for (int i = 2; i <= n; i++) {
            // find current highest non-zero digit
            int tempUpperBound = digitAllocation - 1;
            // Scans down from the top of the array for the highest nonzero digit, so each round
            // multiplies only the digits in use; if none is found it falls back to lastDigit from
            // the previous round.
            while (true) {
                if (tempUpperBound < 0) {
                    tempUpperBound = lastDigit;
                    break;
                }
                if (fact[tempUpperBound] != 0)
                    break;
                tempUpperBound--;
            }
            // multiply every digit from 0 to tempUpperBound by i, then carry
            for (int j = 0; j <= tempUpperBound; j++) {
                if (!running) return new Result(2);
                // Digits can exceed 9 here; carry normalises them afterwards.
                fact[j] *= i;
            }
            // Example: the single digit 6 times 4 gives [24], and carry turns that into [4, 2],
            // read as 24.
            carry(fact, tempUpperBound);
            lastDigit = tempUpperBound;
        }
        // find actual top digit
        for (int k = digitAllocation - 1; k >= 0; k--) {
            // The last carry can leave the top digit above tempUpperBound, so the whole array is
            // rescanned from its end.
            if (fact[k] != 0) {
                lastDigit = k;
                break;
            }
        }
        // Digits are stored least significant first, so the string is built from the top index
        // down before Complex(String) parses it.
        StringBuffer buff = new StringBuffer();
        // build the result reading from the most-significant digit down to 0
        for (; lastDigit >= 0; lastDigit--) {
            if (!running) return new Result(2);
            buff.append(fact[lastDigit]);
        }
        return new Result(new Complex(buff.toString()));
    }

    /**
     * Normalises digits[0..highPos] to base 10 in one low-to-high pass; only the top position may
     * spill, and it keeps splitting into higher indexes until it holds at most 9. Example: [0, 12]
     * with highPos 1 becomes [0, 2, 1], that is 120. Writing past highPos needs room in the array,
     * which factorial sizes from the log10 sum.
     */
    private void carry(int[] digits, int highPos)
    {
        int carry = 0;
        for (int j = 0; j <= highPos; j++) {
            digits[j] += carry;
            if (digits[j] <= 9) {
                carry = 0;
            } else if (digits[j] > 9 && j < highPos) {
                carry = digits[j] / 10;
                digits[j] = digits[j] % 10;
            } else if (digits[j] > 9 && j >= highPos) {
                // The inner loop advances j itself, so when it ends the outer loop's j++ takes j
                // past highPos and the pass is over.
                while (digits[j] > 9) {
                    carry = digits[j] / 10;
                    digits[j] = digits[j] % 10;
                    j++;
                    digits[j] = carry;
                }
            }
        }
    }

    /**
     * Only scans parentheses and commas; nothing is evaluated until evaluate().
     */
    public Evaluator(String expr)
    {
        expression = expr;
        parenDepth = new int[expr.length() + 1];
        groupStart = new int[expr.length() + 1];
        groupEnd = new int[expr.length() + 1];
        argCount = new int[expr.length() + 1];
        parenBalance = 0;

        // Stack storage for the pre-scan pass
        int[] openStack = new int[expr.length() + 1]; // '(' positions
        int[] lastComma = new int[expr.length() + 1]; // last ',' or '(' at each depth
        parenDepth[0] = 0;
        int sp = -1; // stack pointer (-1 = empty)

        for (int i = 0; i < expr.length(); i++) {
            // Initialise all metadata for this position
            groupStart[i] = -1;
            groupEnd[i] = -1;
            argCount[i] = 0;

            char ch = expr.charAt(i);
            // The character after '(' is one level deeper and ')' itself one level shallower, so a
            // '(' and its matching ')' share the depth of the text around them. Example f(x):
            // depths 0, 0, 1, 0. Split searches compare depths with that of the range's first
            // character, so operators inside parentheses are passed over.
            if (i > 0) {
                parenDepth[i] = parenDepth[i - 1];
                if (expr.charAt(i - 1) == '(') parenDepth[i]++;
                if (ch == ')') parenDepth[i]--;
            }

            // '(' — push onto stack
            if (ch == '(') {
                sp++;
                openStack[sp] = i;
                groupStart[i] = i;
                lastComma[sp] = i; // seed lastComma with '('
                parenBalance++;
            }

            // ',' — increment argCount for cur group, close previous arg segment
            if (ch == ',' && sp >= 0) {
                groupStart[i] = openStack[sp];
                argCount[openStack[sp]]++;
                groupEnd[lastComma[sp]] = i; // previous segment ends at this ','
                lastComma[sp] = i;           // this ',' starts the next segment
            }

            // ')' — close last segment, pop
            if (ch == ')') {
                // An unmatched ')' records no group data but still lowers parenBalance, which
                // evaluate() checks.
                if (sp >= 0) {
                    groupStart[i] = openStack[sp];
                    groupEnd[lastComma[sp]] = i; // current segment ends at ')'
                    sp--;
                }
                parenBalance--;
            }
        }
    }

    public Result evaluate()
    {
        // running must be true before any evaluateRange call, which otherwise returns code 2 at
        // once; a cancel() from an earlier run is undone here.
        running = true;
        failureWarned = false;  // reset warning for this evaluation
        convergenceWarned = false;  // reset warning for this evaluation
        if (parenBalance != 0)
            return new Result(1).message("Parentheses do not match");
        // Every evaluate() re-parses: split choices and function lookups from a previous call are
        // discarded.
        initCache();  // allocate fresh cache for this evaluation
        Result r = evaluateRange(0, expression.length() - 1,
                new Complex(0.0, Double.NaN)); // full range; NaN = no value bound to x
        // Results rebuilt from values lose code 2, so a cleared flag decides
        return running ? r : new Result(2);
    }

    /**
     * Sums the range for x = Re(x0), Re(x0) + 1, … while Re(x) ≤ Re(x1), taking x's imaginary part
     * from the straight line between the two bounds. Example: bounds 1 and 3 over the text x give
     * 1 + 2 + 3 = 6.
     */
    Result summate(int l, int h, Complex x0, Complex x1)
    {
        double a = x0.re, b = x1.re;
        // Only with an infinite bound does the negligible-term stop rule below apply.
        boolean infinite = Double.isInfinite(a) || Double.isInfinite(b);
        if (b < a)
            return new Result(1).message("Upper bound is less than lower bound");
        Complex res = new Complex(0.0);
        Complex x = new Complex(0.0);
        int smallTerms = 0;
        int terms = 0;
        // The imaginary part of x moves linearly from Im(x0) to Im(x1); equal parts need no slope
        double slope = x1.im == x0.im ? 0.0 : (x1.im - x0.im) / (b - a);
        // Equal real bounds with different imaginary parts divide by zero: example (1, 0) to (1,
        // 2) gives slope 2/0 = ∞ and this error.
        if (!Complex.isFinite(slope))
            return new Result(1).message("Unable to calculate the summation path");
        x.re = a;
        while (x.re <= b) {
            if (!running) return new Result(2);
            x.im = (x.re - a) * slope + x0.im;
            Result term = evaluateRange(l, h, x);
            // A failed term aborts the whole sum with that term's result.
            if (term.failed()) return term;
            // A non-finite term ends the loop and returns the sum so far, without that term,
            // carrying a warning.
            if (!term.value.isFinite())
                return new Result(res).warn("Found an error when summing x=" + x.toString() + " ，Summation may not be limited");
            // Over an infinite range, stop after more than 1000 consecutive negligible terms
            if (infinite) {
                if (term.value.norm() < 1e-16)
                    smallTerms++;
                else
                    smallTerms = 0;
                // The 1001st consecutive small term is not added, since the break comes before the
                // add.
                if (smallTerms > 1000)
                    break;
            }
            res = Complex.add(res, term.value);
            // The step is always 1 along the real axis.
            x.re += 1.0;
            terms++;
        }
        return new Result(res);
    }

    Result findRoot(int l, int h, Complex x0)
    {
        // Newton iteration with under-relaxation: damping factors are tried in
        // descending order, and the maximum number of iterations grows as the
        // factor shrinks.
        double factor = 1.0;
        while (factor > 0.05) {
            if (!running) return new Result(2);
            // Example: factor 1 allows 1500 iterations and 0.49 allows about 2143. The factors 1,
            // 0.7, 0.49, … give nine attempts before the next one, about 0.040, fails the loop
            // test.
            int maxIter = (int) Math.round(1500.0 / Math.sqrt(factor));
            Result r = solveNewton(l, h, x0, new Complex(factor), maxIter);
            // Stops on an error, or on a value for which isReal() holds and isNaN() does not; any
            // other outcome moves on to a smaller factor.
            if (r.failed() || r.value.isReal() && !r.value.isNaN())
                return r; // error or root found
            // Code −1 ends the search early and falls through to the failure message.
            if (r.code() == -1)
                break;
            if (factor == 1.0)
                r.warn("Try Under-Relaxation method");
            factor = 0.7 * factor;
        }
        return new Result(1).message("Looking for function zero " + expression.substring(l, h + 1) + " failure");
    }

    /**
     * Integrates the range along the straight path from a to b. Infinite real parts are reduced to
     * the case of an infinite upper bound, which integrateAdaptive handles.
     */
    Result integrateDefinite(int l, int h, Complex a, Complex b)
    {
        if (a.isNaN())
            return new Result(1).message("Invalid lower bound");
        if (b.isNaN())
            return new Result(1).message("Invalid upper bound");
        // Evaluate at lower bound to catch undefined expressions early
        Result fa = evaluateRange(l, h, a);
        if (fa.failed()) return fa;
        if (Double.isInfinite(a.re)) {
            if (Double.isInfinite(b.re)) {
                // Both ends infinite: split at the imaginary midpoint of the finite imaginary parts
                double leftBound = Complex.isFinite(a.im) ? a.im : 0.0;
                double rightBound = Complex.isFinite(b.im) ? b.im : 0.0;
                double midPoint = (leftBound + rightBound) / 2.0;
                // Example: a = −∞ and b = +∞, both with zero imaginary parts, split at 0; the left
                // half then has an infinite lower bound and goes through the swap below.
                Result leftRes = integrateDefinite(l, h, a, new Complex(0.0, midPoint));
                Result rightRes = integrateDefinite(l, h, new Complex(0.0, midPoint), b);
                return new Result(Complex.add(leftRes.value, rightRes.value));
            } else {
                // Infinite lower bound: swap the bounds and change the sign
                Result r = integrateDefinite(l, h, b, a);
                return new Result(new Complex(-r.value.re, -r.value.im));
            }
        }
        // The single Gauss estimate over the whole path seeds the first comparison; the tolerance
        // 1e-16 is quartered at each bisection level.
        return integrateAdaptive(l, h, a, b, gaussLegendre(l, h, a, b), 1e-08 * 1e-08, 0);
    }

    // 15-point Gauss-Legendre rule: node 0 is the centre, nodes 1..7 are used
    // as symmetric pairs.
    private static final double[] GAUSS_NODES = {
            0.0,
            0.20119409399743451,
            0.3941513470775634,
            0.5709721726085388,
            0.7244177313601701,
            0.8482065834104272,
            0.937273392400706,
            0.9879925180204854
    };
    /**
     * The centre weight plus twice the other seven sum to 2, the length of [−1, 1], so a constant
     * integrand c comes out as c·(b − a) once scaled by the half-width.
     */
    private static final double[] GAUSS_WEIGHTS = {
            0.2025782419255613,     // centre (node 0)
            0.19843148532711158,    // node 1
            0.1861610000155622,     // node 2
            0.16626920581699392,    // node 3
            0.13957067792615432,    // node 4
            0.10715922046717194,    // node 5
            0.07036604748810812,    // node 6
            0.03075324199611727     // node 7
    };

    /**
     * Applies the 15-node quadrature rule to the straight path from a to b.
     */
    Complex gaussLegendre(int l, int h, Complex a, Complex b)
    {
        // A node t in [−1, 1] maps to centre + t·halfWidth, so the samples lie on the complex
        // segment from a to b and dx = halfWidth·dt.
        Complex halfWidth = new Complex((b.re - a.re) / 2.0, (b.im - a.im) / 2.0); // (b - a) / 2
        Complex centre = new Complex((a.re + b.re) / 2.0, (a.im + b.im) / 2.0); // (a + b) / 2

        final int pairs = 7; // 7 symmetric positive/negative node pairs (NODES[1..7])
        Complex[] posX = new Complex[pairs];
        Complex[] negX = new Complex[pairs];
        for (int i = 0; i < pairs; i++) {
            posX[i] = new Complex(centre.re + GAUSS_NODES[i + 1] * halfWidth.re, centre.im + GAUSS_NODES[i + 1] * halfWidth.im);
            negX[i] = new Complex(centre.re - GAUSS_NODES[i + 1] * halfWidth.re, centre.im - GAUSS_NODES[i + 1] * halfWidth.im);
        }
        Complex ev = evaluateRange(l, h, centre).value;
        Complex sum = new Complex(ev.re * GAUSS_WEIGHTS[0], ev.im * GAUSS_WEIGHTS[0]); // centre contribution
        for (int i = 0; i < pairs; i++) {
            // posX and negX are reused to hold the function values at their nodes.
            posX[i] = evaluateRange(l, h, posX[i]).value;
            negX[i] = evaluateRange(l, h, negX[i]).value;
            // Both nodes of a pair share one weight, so their values are added before weighting.
            sum = Complex.add(sum,
                    new Complex((posX[i].re + negX[i].re) * GAUSS_WEIGHTS[i + 1],
                            (posX[i].im + negX[i].im) * GAUSS_WEIGHTS[i + 1]));
        }
        return Complex.multiply(sum, halfWidth); // scale by half-width
    }

    /**
     * Adaptive interval bisection.
     * Compares the estimate {@code ga} for [a,b] with the sum of the estimates for
     * both halves, and bisects recursively until they agree or the depth limit is reached.
     */
    Result integrateAdaptive(int l, int h, Complex a, Complex b, Complex ga, double need, int recurs)
    {
        if (!running) return new Result(2);

        // A lower end at infinity yields zero with code 1 instead of an estimate.
        if (Double.isInfinite(a.re))
            return new Result(1).withValue(new Complex(0.0));

        final int maxRecursions = 20;              // cap bisection depth
        final double maxTailStart = 100000.0;  // largest |Re(a)| accepted with an infinite upper bound

        Complex mid;
        // With b infinite the split point moves out from a toward b's sign, keeping a's imaginary
        // part: for |Re a| below 0.5 it is exp(2|Re a|), otherwise |Re a| times 7.389056….
        // Example: a = 0 gives 1, then 7.39, 54.6, 403, 2981, 22026 and 162755 on successive
        // right-hand recursions, and past 100000 the tail counts as 0.
        if (Double.isInfinite(b.re)) {
            double aBound = Math.abs(a.re);
            if (aBound <= maxTailStart) {
                // Split point pushed out towards the infinite bound
                double scale = 2.0 * aBound;
                double absReX = (scale < 1.0) ? Math.exp(scale) : aBound * 7.3890560989306495;
                mid = (b.re > 0.0)
                        ? new Complex(absReX, a.im)
                        : new Complex(-absReX, a.im);
            } else {
                // The caller adds only the value of this code −1 result, so the far tail
                // contributes nothing.
                return new Result(-1).withValue(new Complex(0.0));
            }
        } else {
            mid = new Complex((a.re + b.re) / 2.0, (a.im + b.im) / 2.0);  // (a + b)/2
        }

        Complex gaL = gaussLegendre(l, h, a, mid);
        Complex gaR = gaussLegendre(l, h, mid, b);
        // A non-finite half is left out of the sum rather than spreading NaN or ∞ into the total.
        Complex subSum = new Complex(0.0);
        if (gaL.isFinite()) subSum = Complex.add(subSum, gaL);
        if (gaR.isFinite()) subSum = Complex.add(subSum, gaR);
        Complex difference = Complex.subtract(ga, subSum);
        // Accepts when the two halves agree with the parent estimate. At depth 0 need is 1e-16, so
        // the threshold is 2e-14, and each level down quarters it.
        if (difference.isReal() && difference.norm() < 200.0 * need) {
            return new Result(subSum);
        }

        // If at depth, return whatever summation produced; warn on persistent errors
        if (recurs >= maxRecursions) {
            Result early = new Result(subSum);
            // The warning is attached at most once per evaluate(), and only when the remaining
            // difference exceeds 1000·need; otherwise the depth-limited sum is returned silently.
            if (!failureWarned && difference.abs().re > 1000.0 * need) {
                failureWarned = true;
                early.warn("某些情况下函数失效");
            }
            return early;
        }

        // Recursively integrate subintervals [a, mid] and [mid, b]
        Complex refined = Complex.add(
                integrateAdaptive(l, h, a, mid, gaL, need / 4.0, recurs + 1).value,
                integrateAdaptive(l, h, mid, b, gaR, need / 4.0, recurs + 1).value);

        // Each half was handed its own Gauss estimate, gaL or gaR, as the value to compare
        // against, so no interval's estimate is computed twice.
        return new Result(refined);
    }

    /**
     * Searches for a zero of the range from x0. Two Newton steps seed a secant iteration on the
     * step function g = f/f′, each new iterate is multiplied by relax, and the iterate with the
     * smallest move is kept when progress stalls.
     */
    Result solveNewton(int l, int h, Complex x0, Complex relax, int maxIter)
    {
        // Root-finding iteration with under-relaxation and divergence protection.
        Result cf0 = evaluateRange(l, h, x0);
        if (cf0.failed()) return cf0;
        // d is the Newton step f(x0)/f′(x0), where f′ is the eight-direction average from
        // derivative().
        Complex d = Complex.divide(cf0.value, derivative(l, h, x0).value);
        if (d.isNaN()) return new Result(1).message("Invalid initial value");
        Complex c0 = x0;
        // current is the plain Newton iterate x0 − d.
        Complex current = Complex.subtract(x0, d);
        Complex cf1 = evaluateRange(l, h, current).value;
        // if it is the exact root return immediately
        if (d.norm() < 1.0e-20 && cf1.norm() < 1.0e-20)
            return new Result(current);
        // `step` is the Newton step at `current`
        Complex step = Complex.divide(cf1, directionalDerivative(l, h, current, d).value);
        if (step.isNaN()) return new Result(1).message("Invalid initial value");
        Result r = new Result(0);
        // Gets one entry per pass, so index i is the iterate from pass i, which is what bestIdx
        // records.
        List<Complex> iterates = new ArrayList<>();
        double bestRes = 1e200;
        int tolCounter = 0;
        int bestIdx = -1;
        // Runs up to maxIter + 1 passes; falling out of the loop returns the code 0 Result r.
        for (int i = 0; i <= maxIter; i++) {
            if (!running) return new Result(2);
            // This is a secant step on the Newton step g = f/f'. It uses g(c0) = d and g(current)
            // = step to move toward g = 0, and relax then scales the new iterate.
            Complex next = Complex.multiply(Complex.subtract(current, Complex.divide(Complex.multiply(Complex.subtract(current, c0),
                    step), Complex.subtract(step, d))), relax);
            // Measures the move from current to next with norm(), not the size of f.
            double residual = Complex.subtract(current, next).norm();
            iterates.add(next);
            // The first pass records no best value. The branch that reads bestIdx needs bestRes at
            // or below 1e-20, so bestIdx is always set by then.
            if (i > 0) {
                if (residual < bestRes) {
                    tolCounter = 0;
                    bestRes = residual;
                    bestIdx = i;
                } else
                    tolCounter++;
                // Gives up on a non-finite iterate or after 21 passes in a row without a smaller
                // move.
                if (!next.isFinite() || tolCounter > 20) { // give up
                    // Unless both the best move and f at the last point are tiny, the code 0
                    // Result r is returned with a warning; otherwise the iterate with the smallest
                    // move is returned as the root.
                    if (bestRes > 1e-20 || cf1.norm() > 1e-18) {
                        r.warn("In some cases the function fails");
                        return r;
                    } else {
                        next = iterates.get(bestIdx);
                        return new Result(next);
                    }
                }
            }
            // Shifts the secant pair: the old current and its step become c0 and d.
            c0 = current;
            current = next;
            d = step;
            cf1 = evaluateRange(l, h, current).value;
            step = Complex.divide(cf1, derivative(l, h, current).value);
            // A NaN step is an error only on the undamped run; a damped run breaks out and returns
            // r, and findRoot then goes on to its next factor unless r passes its checks.
            if (step.isNaN()) {
                if (relax.re == 1.0)
                    return new Result(1).message("Invalid iterator, in some cases the function fails");
                break;
            }
        }
        return r;
    }

    /**
     * Limit of the range as x approaches c from all around. An infinite real or imaginary part is
     * handled by one approach along the matching axis instead.
     */
    public Result limit(int l, int h, Complex c)
    {
        if (Double.isInfinite(c.re))
            return limitAlongDirection(l, h, c, new Complex(c.re > 0.0 ? 1.0 : -1.0));
        if (Double.isInfinite(c.im))
            return limitAlongDirection(l, h, c, new Complex(0.0,
                    c.im > 0.0 ? 1.0 : -1.0));
        // Approach c from 8 directions and average the results
        final int samples = 8;
        Complex[] limits = new Complex[samples];
        Complex mean = new Complex(0.0);
        int filled = 0;
        // Directions lie at angles i·π/8 for i = 0..7, a half-turn; estimateNear samples on both
        // sides of c, so each angle also covers its opposite.
        for (int i = 0; i < samples; i++) {
            List<Complex> estimates = new ArrayList<>();
            double bestRes = 1e200;
            int tolCounter = 0;
            // The radius shrinks from 0.1 by 0.9 per pass and drops under 1e-10 after 197 passes,
            // the most any direction takes.
            double r = 0.1;
            int bestIdx = -1;
            double residual;
            while (true) {
                if (!(r >= 1.0e-10)) {
                    residual = bestRes;
                    break;
                }
                double angle = i * (Math.PI / samples);
                Complex offset = new Complex(Math.cos(angle) * r, Math.sin(angle) * r);
                Result estimate = estimateNear(l, h, c, offset);
                if (estimate.failed())
                    return new Result(1).message("No limits found");
                Complex current = estimate.value;
                // residual is the change from the previous estimate; when it does not improve, the
                // best value so far is carried instead, so bestRes never increases.
                if (estimates.size() > 0) {
                    residual = Complex.subtract(current, estimates.get(estimates.size() - 1)).abs().re;
                    if (residual < bestRes) {
                        tolCounter = 0;
                        // bestIdx is the index the current estimate is about to take, so bestIdx −
                        // 1 is the earlier estimate of the closest pair.
                        bestIdx = estimates.size();
                    } else {
                        tolCounter++;
                        residual = bestRes;
                    }
                    if (tolCounter > 20)
                        break;  // give up
                } else {
                    residual = bestRes;
                }
                estimates.add(current);
                r = 0.9 * r;
                bestRes = residual;
            }
            // A direction whose best change stays above 1e-5 is left out of the mean.
            if (residual > 1.0e-5) {
                new Result(-1).message("Function may not converge");
            } else {
                Complex limit = estimates.get(bestIdx - 1);
                mean = Complex.add(mean, limit);
                limits[filled] = limit;
                filled++;
            }
        }
        if (filled == 0)
            return new Result(1).message("No limits found");
        // The mean is taken over the directions that converged, not over all eight.
        mean.re /= filled;
        mean.im /= filled;
        double spread = 0.0;
        for (int i = 0; i < filled; i++)
            spread += Complex.subtract(limits[i], mean).norm();
        Result rr = new Result(mean);
        if (spread > 1.0e-5)
            rr.warn("The function may not converge to the expected precision");
        return rr;
    }

    /**
     * Derivative along d, through the Richardson-extrapolated central difference.
     */
    Result directionalDerivative(int l, int h, Complex x0, Complex d)
    {
        if ((d.re == 0.0 && d.im == 0.0) || !d.isFinite())
            return new Result(1).message("Invalid direction value");
        // The direction is scaled to length 1e-5. Example d = 3 + 4i: length 5, so the step is
        // 0.6e-5 + 0.8e-5i.
        double length = d.abs().re;
        double eps = 1e-05;
        Result rr = extrapolate(l, h, x0, new Complex(d.re / length * eps,
                d.im / length * eps));
        // A successful value is wrapped in a new Result that keeps only the value.
        if (!rr.failed())
            rr = new Result(rr.value);
        return rr;
    }

    /**
     * Limit as x approaches x0 along the ray given by d, using the same shrinking-radius loop as
     * one direction of limit().
     */
    public Result limitAlongDirection(int l, int h, Complex x0, Complex d)
    {
        if ((d.re == 0.0 && d.im == 0.0) || !d.isFinite())
            return new Result(1).message("Invalid direction value");
        List<Complex> estimates = new ArrayList<>();
        double bestRes = 1e200;
        // d vector length in complex plane
        double length = d.abs().re;
        int tolCounter = 0;
        double r = 0.1;
        int bestIdx = -1;
        double residual;

        while (true) {
            if (!(r >= 1.0e-10)) {
                residual = bestRes;
                break;
            }
            // The offset is d scaled to length r.
            Complex offset = new Complex(d.re / length * r, d.im / length * r);
            Result estimate = estimateNear(l, h, x0, offset);
            if (estimate.failed())
                return new Result(1).message("No limits found");
            Complex current = estimate.value;
            if (estimates.size() > 0) {
                residual = Complex.subtract(current, estimates.get(estimates.size() - 1)).abs().re;
                if (residual < bestRes) {
                    tolCounter = 0;
                    bestIdx = estimates.size();
                } else {
                    tolCounter++;
                    residual = bestRes;
                }
                if (tolCounter > 20)
                    break; // give up
            } else {
                residual = bestRes;
            }
            estimates.add(current);
            r = 0.9 * r;
            bestRes = residual;
        }
        // bestIdx stays −1 when no change was ever below the starting 1e200, as when every
        // residual is NaN.
        if (bestIdx < 1)
            return new Result(1).message("The function may not converge at a given point");
        // Unlike limit(), a best change above 1e-5 is a failure here rather than a skipped
        // direction.
        Complex limit = estimates.get(bestIdx - 1);
        if (residual > 1.0e-5)
            return new Result(1).message("The function may not converge at a given point");
        else
            return new Result(limit);
    }

    // Richardson extrapolation of the central difference: (4 D(eps) - D(2 eps)) / 3
    Result extrapolate(int l, int h, Complex x0, Complex eps)
    {
        Result result = evaluateQuotient(l, h, x0, eps);
        if (!result.failed()) {
            // A first quotient for which isReal() fails gives code −1 without sampling the doubled
            // step.
            if (!result.value.isReal()) {
                result = new Result(-1);
            } else {
                Result doubled = evaluateQuotient(l, h, x0, new Complex(eps.re * 2.0, eps.im * 2.0));
                // A failure at the doubled step is returned as it is.
                if (doubled.failed())
                    result = doubled;
                else {
                    // Example f = x³ at x0 = 1, eps = 0.1: D(0.1) = 3.01 and D(0.2) = 3.04, and
                    // (4·3.01 − 3.04)/3 = 3, which removes the eps² error term.
                    Complex numerator = new Complex(result.value.re * 4.0 - doubled.value.re, result.value.im * 4.0 - doubled.value.im);
                    result = new Result(Complex.divide(numerator, new Complex(3.0)));
                }
            }
        }
        return result;
    }

    /**
     * Distance factor for the outer pair of sample points in estimateNear.
     */
    private static final Complex sqrtTwoPlusOne = new Complex(Math.sqrt(2.0) + 1.0);

    // Derivative at base: average of the extrapolated difference quotients in 8 directions
    Result derivative(int l, int h, Complex base)
    {
        // Direction i uses a step of length 1e-5 at angle i·π/8; example i = 4 gives a step of
        // about 1e-5i, straight along the imaginary axis.
        final int samples = 8;
        final double df = 1e-05;
        Complex[] limits = new Complex[samples];
        Complex mean = new Complex(0.0);
        double spread = 0.0;
        Result rr = null;
        for (int i = 0; i < samples; i++) {
            double angle = i * (Math.PI / samples);
            rr = extrapolate(l, h, base, new Complex(Math.cos(angle) * df, Math.sin(angle) * df));
            // The first failing direction aborts the whole derivative with its result.
            if (rr.failed())
                return rr;
            limits[i] = rr.value;
            mean = Complex.add(mean, rr.value);
        }
        // mean is the plain average of the eight estimates.
        mean.re /= samples;
        mean.im /= samples;
        for (int i = 0; i < samples; i++)
            spread += Complex.subtract(limits[i], mean).norm();
        rr = new Result(mean);
        // Directions that disagree by more than the step size add a warning, at most once per
        // evaluate().
        if (!convergenceWarned && spread > df) {
            convergenceWarned = true;
            rr.warn("In some cases the function fails");
        }
        return rr;
    }

    /**
     * Clears the volatile flag, so a call from another thread is seen by every loop that polls
     * running; evaluate() then reports code 2 whatever partial result came back.
     */
    public void cancel()
    {
        running = false;
    }

    // Central difference quotient (f(base + delta) - f(base - delta)) / (2 delta)
    Result evaluateQuotient(int l, int h, Complex base, Complex delta)
    {
        // The lower point is evaluated first; if its value fails isReal(), code −1 is returned and
        // the upper point is never evaluated.
        Result rr = evaluateRange(l, h, Complex.subtract(base, delta));
        if (!rr.failed()) {
            Complex eval1eps = rr.value;
            if (!eval1eps.isReal())
                rr = new Result(-1);
            else {
                rr = evaluateRange(l, h, Complex.add(base, delta));
                if (!rr.failed()) {
                    // Dividing by the complex 2·delta gives the derivative estimate along delta's
                    // direction.
                    Complex quotient = Complex.divide(Complex.subtract(rr.value,
                            eval1eps),
                            new Complex(delta.re * 2.0, delta.im * 2.0));
                    rr = new Result(quotient);
                }
            }
        }
        return rr;
    }

    // Estimates the value of the expression as x approaches c from the offset `radius`,
    // extrapolating from four sample points. If c is not finite, the sample points are
    // taken along the direction of `radius`, further out the smaller radius is.
    private Result estimateNear(int l, int h, Complex c, Complex radius)
    {
        // A non-finite c switches to samples far out along radius.
        boolean finite = c.isFinite();
        Complex r;
        Complex r11;
        Complex r12;
        Complex r13;
        // Finite c: samples at c ± radius and c ± (√2 + 1)·radius.
        if (finite) {
            r = Complex.add(c, radius);
            r11 = Complex.add(c, Complex.multiply(radius, sqrtTwoPlusOne));
            r12 = Complex.subtract(c, radius);
            r13 = Complex.subtract(c, Complex.multiply(radius, sqrtTwoPlusOne));
        } else {
            // Only the direction of radius is used: it is divided by its length, and the samples
            // sit at 1, 2, 3 and 4 times that unit vector.
            double scale = radius.norm();
            r = new Complex(radius.re / scale, radius.im / scale);
            r11 = new Complex(r.re * 2.0, r.im * 2.0);
            r12 = new Complex(r.re * 3.0, r.im * 3.0);
            r13 = new Complex(r.re * 4.0, r.im * 4.0);
        }
        Result r0 = evaluateRange(l, h, r);
        if (r0.failed()) return r0;
        Result r1 = evaluateRange(l, h, r11);
        if (r1.failed()) return r1;
        Result r2 = evaluateRange(l, h, r12);
        if (r2.failed()) return r2;
        Result r3 = evaluateRange(l, h, r13);
        if (r3.failed()) return r3;
        // Richardson extrapolation
        Complex eval0 = r0.value;
        Complex eval1 = r1.value;
        Complex eval2 = r2.value;
        Complex eval3 = r3.value;
        Complex solution;
        if (finite) {
            // Weights (√2 + 1)/4 on the near pair and (1 − √2)/4 on the far pair sum to 1, and
            // since (1 − √2)(√2 + 1)² = −(√2 + 1) they cancel the radius² term, while each ± pair
            // cancels odd terms. Example f = x² at c = 0 gives 0 up to rounding.
            solution = Complex.add(Complex.multiply(Complex.add(eval0, eval2), fractionPlus),
                    Complex.multiply(Complex.add(eval1, eval3), fractionMinus));
        } else {
            // Weights (−1, 24, −81, 64)/6 on the samples at 1, 2, 3 and 4 units sum to 1 and
            // cancel terms in 1/t, 1/t² and 1/t³. Example: f = 5 + 2/x along the positive real
            // axis gives 5.
            solution = new Complex((-eval0.re + 24.0 * eval1.re - 81.0 * eval2.re + 64.0 * eval3.re) / 6.0,
                    (-eval0.im + 24.0 * eval1.im - 81.0 * eval2.im + 64.0 * eval3.im) / 6.0);
        }
        return new Result(solution);
    }

    /**
     * Value of expression[l..h] with x bound to the given value. The first visit to a range
     * classifies it in precedence order (names and numbers, binary + and −, unary signs, factorial
     * with × ÷ and implicit products, ^, √, parentheses, function calls) and caches the choice;
     * later visits replay it.
     */
    public Result evaluateRange(int l, int h, Complex x)
    {
        if (!running) return new Result(2);
        // An empty range, such as the right side of 3+, fails with an empty message.
        if (l > h)
            return new Result(1).message("");
        // Reuse the parse decision cached for this range, if any
        CacheEntry cached = cache[l].findInCache(h);
        if (cached != null) {
            // Kinds: 0 number, 1 +, 2 unary +, 3 −, 4 unary −, 5 ×, 6 ÷, 7 implicit product, 8 ^,
            // 9 √, 10 constant, 11 function call, 13 parentheses, 14 factorial.
            switch (cached.kind) {
                case 0:  // number
                case 10: // constant
                    return new Result(cached.value);
                case 1: { // a + b
                    Result res0 = evaluateRange(l, cached.split - 1, x);
                    Result res1 = evaluateRange(cached.split + 1, h, x);
                    return new Result(Complex.add(res0.value, res1.value));
                }
                case 2: // unary +
                    return evaluateRange(l + 1, h, x);
                case 3: { // a - b
                    Result res0 = evaluateRange(l, cached.split - 1, x);
                    Result res1 = evaluateRange(cached.split + 1, h, x);
                    return new Result(Complex.subtract(res0.value, res1.value));
                }
                case 4: { // unary -
                    Result res0 = evaluateRange(l + 1, h, x);
                    return new Result(Complex.negate(res0.value));
                }
                case 5: { // a * b
                    Result res0 = evaluateRange(l, cached.split - 1, x);
                    Result res1 = evaluateRange(cached.split + 1, h, x);
                    return new Result(Complex.multiply(res0.value, res1.value));
                }
                case 6: { // a / b
                    Result res0 = evaluateRange(l, cached.split - 1, x);
                    Result res1 = evaluateRange(cached.split + 1, h, x);
                    return new Result(Complex.divide(res0.value, res1.value));
                }
                case 7: { // implicit multiplication
                    Result res0 = evaluateRange(l, cached.split - 1, x);
                    // The right operand starts at split itself, since no operator character sits
                    // there.
                    Result res1 = evaluateRange(cached.split, h, x);
                    return new Result(Complex.multiply(res0.value, res1.value));
                }
                case 8: { // a ^ b
                    Result res0 = evaluateRange(l, cached.split - 1, x);
                    Result res1 = evaluateRange(cached.split + 1, h, x);
                    return new Result(Complex.pow(res0.value, res1.value));
                }
                case 9: { // √a
                    Result res0 = evaluateRange(l + 1, h, x);
                    return new Result(Complex.sqrt(res0.value));
                }
                case 11: // function call
                    return evaluateFunction(l, h, x);
                case 13:
                    return evaluateRange(l + 1, h - 1, x); // strip parens
                case 14: { // a!
                    Result res0 = evaluateRange(l, cached.split - 1, x);
                    return factorial(res0.value);
                }
                default:
                    break;
            }
        }
        String text = expression.substring(l, h + 1);
        // x and reg are never cached, so every call sees the current x and register; if neither
        // test on x holds, the text x goes on through the lookups below.
        if (text.equals("x") && (x.isReal() || x.isNaN()))
            return new Result(x);
        if (text.equals("reg"))
            return new Result(register);
        // One whitespace character is trimmed per call, from either end.
        if (expression.charAt(l) == ' ' || expression.charAt(l) == '\n' || expression.charAt(l) == '\r')
            // skip leading whitespace
            return evaluateRange(l + 1, h, x);
        if (expression.charAt(h) == ' ' || expression.charAt(h) == '\n' || expression.charAt(h) == '\r')
            return evaluateRange(l, h - 1, x);
        Complex c = null;
        if (text.equals("e"))
            c = Complex.E;
        else if (text.equals("π"))
            c = Complex.PI;
        else if (text.equals("i"))
            c = Complex.I;
        else if (text.equals("∞"))
            c = Complex.INFINITY;
        else if (text.equals("°")) {  // ° = PI/180 — converts degrees to radians
            c = new Complex(0.017453292519943295);
        } else if (text.equals("%")) {    // % = 1/100
            c = new Complex(0.01);
        } else {
            // Look up a named constant in the constants table
            String expr = Constants.table().get(text);
            // Table entries are strings parsed by Complex(String) and then cached as kind 10.
            if (expr != null) c = new Complex(expr);
        }
        if (c != null) {
            // Only numbers (kind 0) and constants (kind 10) store a value. Every other kind stores
            // just the split position, and its operands are recomputed on each call.
            cache[l].addValue(h, 10, c);
            return new Result(c);
        }
        try {
            // 'e', Infinity, NaN and hex forms are not read as plain numbers
            if (text.indexOf('e') >= 0 || text.indexOf('I') >= 0 || text.indexOf('N') >= 0 || text.indexOf('X') >= 0 || text.indexOf('P') >= 0 || text.indexOf('x') >= 0 || text.indexOf('p') >= 0)
                throw new NumberFormatException();
            try {
                // 'D' and 'F' suffixes are left to TextUtil instead of Double.parseDouble
                if (text.indexOf('D') >= 0 || text.indexOf('F') >= 0)
                    throw new NumberFormatException();
                double numD = Double.parseDouble(text);
                cache[l].addValue(h, 0, new Complex(numD));
                return new Result(new Complex(numD));
            } catch (NumberFormatException nfx) {
                // If parseLoose also throws NumberFormatException, the outer catch swallows it and
                // the text is treated as an operator expression.
                double numD = TextUtil.parseLoose(text);
                cache[l].addValue(h, 0, new Complex(numD));
                return new Result(new Complex(numD));
            }
        } catch (NumberFormatException nfx) {
        }
        // binary + and -, rightmost first
        for (int i = h; i > l; i--) {
            char ch = expression.charAt(i);
            // Right-to-left search makes + and − left-associative: 8-3-2 splits at the last '-',
            // giving (8 − 3) − 2 = 3. Position l is excluded, so a leading sign is left to the
            // unary cases below.
            if (parenDepth[i] == parenDepth[l] && isBinarySign(i)) {
                if (ch == '+') {
                    // The split is cached before the operands run, so it is recorded even when an
                    // operand fails.
                    cache[l].addOp(h, 1, i);
                    Result res0 = evaluateRange(l, i - 1, x);
                    if (res0.failed())
                        return res0;
                    Result res1 = evaluateRange(i + 1, h, x);
                    if (res1.failed())
                        return res1;
                    return new Result(Complex.add(res0.value, res1.value));
                }
                if (ch == '-') {
                    cache[l].addOp(h, 3, i);
                    Result res0 = evaluateRange(l, i - 1, x);
                    if (res0.failed())
                        return res0;
                    Result res1 = evaluateRange(i + 1, h, x);
                    if (res1.failed())
                        return res1;
                    return new Result(Complex.subtract(res0.value, res1.value));
                }
            }
        }
        if (expression.charAt(l) == '+') {
            cache[l].addOp(h, 2, -1);
            return evaluateRange(l + 1, h, x);
        }
        // Unary minus binds looser than ^: -2^2 has no binary sign, so it becomes −(2^2) = −4.
        if (expression.charAt(l) == '-') {
            cache[l].addOp(h, 4, -1);
            Result res = evaluateRange(l + 1, h, x);
            if (res.failed())
                return res;
            return new Result(Complex.negate(res.value));
        }
        // Factorial, ×, ÷ and implicit products share one level and are also split rightmost
        // first: 8/2*3 splits at '*' into (8/2)·3 = 12.
        for (int i = h; i > l; i--) {
            char ch = expression.charAt(i);
            if (parenDepth[i] == parenDepth[l]) {
                switch (ch) {
                    case '!': {
                        cache[l].addOp(h, 14, i);
                        Result left = evaluateRange(l, i - 1, x);  // x!
                        if (left.failed()) return left;
                        // A '!' reached here with anything after it is an error, for example 3!^2;
                        // a digit or lowercase letter right after '!' has already been split off
                        // as an implicit product.
                        if (i != h) {
                            return new Result(1).message("Unable to calculate “" + text + "”");
                        }
                        // Factorial is only defined for natural (non-negative integer) arguments
                        if (left.value.re % 1.0 != 0.0 || left.value.re < 0.0)
                            return new Result(1).message("Factorial can only be applied to natural numbers");
                        return factorial(left.value);
                    }
                    case '*':
                    case '\u2022':    // •
                        cache[l].addOp(h, 5, i);
                        Result res0 = evaluateRange(l, i - 1, x);
                        if (res0.failed()) return res0;
                        Result res1 = evaluateRange(i + 1, h, x);
                        if (res1.failed()) return res1;
                        return new Result(Complex.multiply(res0.value, res1.value));
                    case '/':
                        cache[l].addOp(h, 6, i);
                        res0 = evaluateRange(l, i - 1, x);
                        if (res0.failed()) return res0;
                        res1 = evaluateRange(i + 1, h, x);
                        if (res1.failed()) return res1;
                        return new Result(Complex.divide(res0.value, res1.value));
                    default:
                        // Implicit multiplication: NUMBER NAME, NAME(, NUMBER(, etc.
                        if (needsImplicitMultiply(i)) {
                            // Example 2(3): the '(' has depth 0, follows a digit, and splits into
                            // 2·(3).
                            cache[l].addOp(h, 7, i);
                            res0 = evaluateRange(l, i - 1, x);
                            if (res0.failed()) return res0;
                            res1 = evaluateRange(i, h, x);
                            if (res1.failed()) return res1;
                            return new Result(Complex.multiply(res0.value, res1.value));
                        }
                        break;
                }
            }
        }
        // '^' is searched leftmost first
        for (int i = l; i <= h; i++) {
            // Leftmost-first makes ^ right-associative: 2^3^2 is 2^(3^2) = 512.
            if (parenDepth[i] == parenDepth[l] && expression.charAt(i) == '^') {
                cache[l].addOp(h, 8, i);
                Result res0 = evaluateRange(l, i - 1, x);
                if (res0.failed()) return res0;
                Result res1 = evaluateRange(i + 1, h, x);
                if (res1.failed()) return res1;
                return new Result(Complex.pow(res0.value, res1.value));
            }
        }
        // √ reaches here only when no ^ lies at this depth, so √4^2 was already split as (√4)^2 =
        // 4.
        if (expression.charAt(l) == '√') {
            cache[l].addOp(h, 9, -1);
            Result res = evaluateRange(l + 1, h, x);
            if (res.failed()) return res;
            return new Result(Complex.sqrt(res.value));
        }
        // Whatever remains must end in ')': either a whole parenthesised group or a function call.
        if (expression.charAt(h) != ')')
            return new Result(1).message("Unable to calculate “" + text + "”");
        if (expression.charAt(l) == '(') {
            cache[l].addOp(h, 13, -1);
            return evaluateRange(l + 1, h - 1, x);
        }
        // Function call
        cache[l].addOp(h, 11, -1);
        return evaluateFunction(l, h, x);
    }

    /**
     * Function dispatch for function call expressions
     */
    private Result evaluateFunction(int l, int h, Complex x)
    {
        String text = expression.substring(l, h + 1);

        // The table index is found once per start position and kept in funcIndex; the first entry
        // whose name followed by '(' starts the text wins.
        if (funcIndex[l] < 0) {
            for (int ix = 0; ix < FunctionTable.entries.length; ix++)
                if (text.startsWith(FunctionTable.entries[ix].name + "(")) {
                    funcIndex[l] = ix;
                    break;
                }
        }
        int st;
        Result r;
        Complex[] parameters = null;
        if (funcIndex[l] < 0)
            return new Result(1).message("No function “" + text + "”");
        // Dispatch code: the function's base code plus the number of arguments
        int baseCode = FunctionTable.entries[funcIndex[l]].baseCode;
        st = l + FunctionTable.entries[funcIndex[l]].name.length(); // position of '('
        // The first paramCount arguments are expressions in x; they stay text ranges and their
        // parameters slots stay null.
        int expressionArgs = FunctionTable.entries[funcIndex[l]].paramCount;
        // An empty pair such as f() has no arguments; otherwise the count is commas + 1. Example
        // log(8,2): one comma, so par is 2.
        int par = expression.charAt(st + 1) == ')' ? 0 : argCount[st] + 1;
        if (par > 9)
            return new Result(1).message("function “" + FunctionTable.entries[funcIndex[l]].name + "” Parameter error");
        parameters = new Complex[10];
        if (par > 0) {
            int i = 0;
            // Walk the argument segments using the pre-scanned commas
            int segment = st;
            // Follows groupEnd from the '(' through each comma; the final ')' has groupEnd −1,
            // which ends the walk. Example f(a,b) with '(' at 1: ranges 2..2, then 4..4.
            while (groupEnd[segment] >= 0) {
                // the first expressionArgs arguments are expressions and are not evaluated here
                if (i >= expressionArgs) {
                    Result res0 = evaluateRange(segment + 1, groupEnd[segment] - 1, x);
                    if (res0.failed()) {
                        return res0.message("function “" + FunctionTable.entries[funcIndex[l]].name + "” Parameter error");
                    }
                    parameters[i] = res0.value;
                }
                segment = groupEnd[segment];
                i++;
            }
        }
        // Each case label is one function's base code plus one argument count, and any other sum
        // reaches the default parameter error.
        switch (baseCode + par) {
            case 11:
                r = new Result(Complex.exp(parameters[0]));
                break;
            case 21:
                r = new Result(Complex.ln(parameters[0]));
                break;
            case 31: // real part
                r = new Result(new Complex(parameters[0].re));
                break;
            case 41: // imaginary part
                r = new Result(new Complex(parameters[0].im));
                break;
            case 51:
                r = new Result(Complex.sqrt(parameters[0]));
                break;
            case 61:
                r = new Result(parameters[0].arg());
                break;
            case 71:
                r = new Result(parameters[0].abs());
                break;
            case 81:
                r = new Result(parameters[0].reciprocal());
                break;
            case 91:
                r = new Result(Complex.sin(parameters[0]));
                break;
            case 101:
                r = new Result(Complex.cos(parameters[0]));
                break;
            case 111:
                r = new Result(Complex.tan(parameters[0]));
                break;
            case 121:
                r = new Result(Complex.asin(parameters[0]));
                break;
            case 131:
                r = new Result(Complex.acos(parameters[0]));
                break;
            case 141:
                r = new Result(Complex.atan(parameters[0]));
                break;
            case 151:
                r = new Result(Complex.gamma(parameters[0]));
                break;
            case 161: // floor of both parts
                r = new Result(new Complex(Math.floor(parameters[0].re), Math.floor(parameters[0].im)));
                break;
            case 171: // ceiling of both parts
                r = new Result(new Complex(Math.ceil(parameters[0].re), Math.ceil(parameters[0].im)));
                break;
            case 180:  // recall register (no params)
                r = new Result(register);
                break;
            case 181:  // set register
                // Writes the shared register; the same value is also the result.
                register = parameters[0];
                r = new Result(parameters[0]);
                break;
            case 191: // conjugate
                r = new Result(new Complex(parameters[0].re, -parameters[0].im));
                break;
            case 200:
                // Both parts are uniform in [0, 1).
                r = new Result(new Complex(Math.random(), Math.random()));
                break;
            case 201:
                r = new Result(new Complex(parameters[0].re * Math.random(), parameters[0].im * Math.random()));
                break;
            case 211:
                r = new Result(new Complex(Math.round(parameters[0].re), Math.round(parameters[0].im)));
                break;
            case 212: { // round to a number of decimal places
                // Example with arguments 3.14159 and 2: factor 100, 314.159 rounds to 314, giving
                // 3.14. Places outside 0..15 are rejected.
                double places = Math.round(parameters[1].re);
                if (places < 0.0) {
                    r = new Result(1).message("Setting accuracy is too low");
                    break;
                }
                if (places > 15.0) {
                    r = new Result(1).message("Setting accuracy is too high");
                    break;
                }
                double factor = Math.pow(10.0, places);
                r = new Result(new Complex(Math.round(parameters[0].re * factor) / factor, Math.round(parameters[0].im * factor) / factor));
                break;
            }
            case 222: // derivative at a point
                // st + 1 to groupEnd[st] − 1 is the text of the first argument, which the called
                // routine evaluates with its own x values.
                r = derivative(st + 1, groupEnd[st] - 1, parameters[1]);
                break;
            case 223: // derivative along a direction
                r = directionalDerivative(st + 1, groupEnd[st] - 1, parameters[1], parameters[2]);
                break;
            case 232:
                r = limit(st + 1, groupEnd[st] - 1, parameters[1]);
                break;
            case 233:
                r = limitAlongDirection(st + 1, groupEnd[st] - 1, parameters[1], parameters[2]);
                break;
            case 242: // value of the expression at a point
                r = evaluateRange(st + 1, groupEnd[st] - 1, parameters[1]);
                break;
            case 251: // root from a random start
                // Random start with both parts in [−1, 1).
                r = findRoot(st + 1, groupEnd[st] - 1,
                        new Complex(-1.0 + Math.random() * 2.0, -1.0 + Math.random() * 2.0));
                break;
            case 252:
                r = findRoot(st + 1, groupEnd[st] - 1, parameters[1]);
                break;
            case 263:
                r = integrateDefinite(st + 1, groupEnd[st] - 1, parameters[1], parameters[2]);
                break;
            case 273:
                r = summate(st + 1, groupEnd[st] - 1, parameters[1], parameters[2]);
                break;
            case 282:
                r = new Result(permutation(parameters[0], parameters[1]));
                break;
            case 292:
                r = new Result(combination(parameters[0], parameters[1]));
                break;
            case 300: // reset precision to the output base's default
                Result.setBase(Result.outputBase);
                r = new Result(0).message("The precision is set to " + Result.precision + " decimal places");
                break;
            case 301: { // set number of decimal places
                if (parameters[0].im != 0.0) {
                    r = new Result(3);
                    break;
                }
                int places = (int) Math.round(parameters[0].re);
                if (places < 0) {
                    // A rejected setting still carries the value 1 along with code 1.
                    r = new Result(1).withValue(new Complex(1.0)).message("Too low precision");
                    break;
                }
                if (places > Result.maxPrecision) {
                    r = new Result(1).withValue(new Complex(1.0)).message("The accuracy of the setting is too high, and the maximum precision is " + Result.maxPrecision + " decimal places");
                    break;
                }
                Result.precision = places;
                r = new Result(0).message("The precision is set to " + places + " decimal places");
                break;
            }
            case 310: // output base back to 10
                Result.setBase(10);
                r = new Result(0).message("The output hex is set to 10 hex，Accuracy is " + Result.precision + " decimal places");
                break;
            case 311: { // set output base
                if (parameters[0].im != 0.0) {
                    r = new Result(3);
                    break;
                }
                int base = (int) Math.round(parameters[0].re);
                // Accepted bases are 2 to 10, 12 and 16; 11, for example, is rejected.
                if ((base < 2 || base > 10) && base != 12 && base != 16) {
                    r = new Result(1).withValue(new Complex(1.0)).message("Function argument is invalid");
                    break;
                }
                Result.setBase(base);
                r = new Result(0).message("The output hex is set to " + base + " hex，Accuracy is " + Result.precision + " decimal places");
                break;
            }
            case 321:
                r = new Result(Complex.log10(parameters[0]));
                break;
            case 331:
                r = new Result(Complex.log2(parameters[0]));
                break;
            case 342:
                r = new Result(Complex.log(parameters[0], parameters[1]));
                break;
            case 352:
                r = new Result(Complex.atan2(parameters[0], parameters[1]));
                break;
            case 361: {
                if (parameters[0].re % 1.0 != 0.0 || parameters[0].re < 0.0) {
                    r = new Result(1).message("The argument of the factorial function must be a natural number");
                    break;
                }
                r = factorial(parameters[0]);
                break;
            }
            case 371: {
                if (parameters[0].re % 1.0 != 0.0 || parameters[0].re <= 0.0) {
                    r = new Result(1).message("The parameter looking for a prime number must be a positive integer");
                    break;
                }
                r = nthPrime(parameters[0]);
                break;
            }
            case 381: {
                if (parameters[0].re % 1.0 != 0.0 || parameters[0].re <= 0.0) {
                    r = new Result(1).message("The argument must be a positive integer");
                    break;
                }
                r = new Result(isPrime(parameters[0]));
                break;
            }
            case 392: {
                if (parameters[0].re % 1.0 != 0.0 || parameters[1].re % 1.0 != 0.0
                        || parameters[0].re <= 0.0 || parameters[1].re <= 0.0) {
                    r = new Result(1).message("The argument must be a positive integer");
                    break;
                }
                r = gcd(parameters[0], parameters[1]);
                break;
            }
            case 402:
                if (parameters[0].re % 1.0 != 0.0 || parameters[1].re % 1.0 != 0.0
                        || parameters[0].re <= 0.0 || parameters[1].re <= 0.0) {
                    r = new Result(1).message("The argument must be a positive integer");
                    break;
                }
                r = lcm(parameters[0], parameters[1]);
                break;
            case 412:
                r = new Result(Complex.hypot(parameters[0], parameters[1]));
                break;
            case 421: // sign of a real number
                if (parameters[0].im != 0.0) {
                    r = new Result(3);
                    break;
                }
                r = new Result(new Complex(Math.signum(parameters[0].re)));
                break;
            case 430: // random 0 or 1
                r = new Result(new Complex(Math.round(Math.random())));
                break;
            case 431: { // random integer from 0 to the argument
                if (parameters[0].im != 0.0) {
                    r = new Result(3);
                    break;
                }
                // Math.round of a uniform value in [0, n) gives integers from 0 to n.
                r = new Result(new Complex(Math.round(Math.random() * parameters[0].re)));
                break;
            }
            case 432: { // random integer between the arguments
                if (parameters[0].im != 0.0 || parameters[1].im != 0.0) {
                    r = new Result(3);
                    break;
                }
                r = new Result(new Complex(Math.round(parameters[0].re + Math.random() * (parameters[1].re - parameters[0].re))));
                break;
            }
            case 442: // remainder of real numbers
                if (parameters[0].im != 0.0 || parameters[1].im != 0.0) {
                    r = new Result(3);
                    break;
                }
                // Java's % keeps the dividend's sign: −7 and 3 give −1.
                r = new Result(new Complex(parameters[0].re % parameters[1].re));
                break;
            case 452: // n-th root: a ^ (1 / n)
                // Example 8 and 3 give 8^(1/3) = 2.
                r = new Result(Complex.pow(parameters[0],
                        Complex.divide(new Complex(1.0), parameters[1])));
                break;
            default:
                r = new Result(1).message("Function “" + FunctionTable.entries[funcIndex[l]].name + "” Parameter error");
                break;
        }
        return r;
    }

    /**
     * Trial division by every integer from 2 up to √x; 1 is not prime, and 2 passes because the
     * loop never runs. Example 9: 9 % 3 == 0, so false. The answer is a Complex built from a
     * boolean.
     */
    private Complex isPrime(Complex a)
    {
        if (a.im != 0.0)
            return new Complex().withCode(3);
        double x = a.re;
        if (x == 1.0)
            return new Complex(false);
        for (int i = 2; i <= Math.sqrt(x); i++) {
            if (x % i == 0.0)
                return new Complex(false);
        }
        return new Complex(true);
    }

    /**
     * Example n = 3: 2 and 3 are counted, 4 is divisible by 2, and for candidate 5 the divisor m
     * passes 5/m at m = 3, so index reaches 0 and 5 is returned.
     */
    private Result nthPrime(Complex a)
    {
        if (a.im != 0.0)
            return new Result(3);
        // Trial division: m runs over possible divisors of candidate up to its square root
        double index = a.re, candidate = 2.0, m = 1.0;
        // Runs until the answer is found or cancel() is called, which gives code 2.
        while (running) {
            m += 1.0;
            // m > candidate/m means m² exceeds candidate with no divisor found, so candidate is
            // prime and counts toward index.
            if (m > candidate / m) {
                index -= 1.0;
                if (index == 0.0) {
                    return new Result(new Complex(candidate));
                }
                // Resetting m to 1 makes the test below, candidate % 1, succeed, which moves on to
                // the next candidate after a prime is counted.
                m = 1.0;
            }
            if (candidate % m == 0.0) {
                candidate += 1.0;
                m = 1.0;
            }
        }
        return new Result(2);
    }

    // Whether the '+' or '-' at position i is a binary operator
    private boolean isBinarySign(int i)
    {
        if (i == 0)
            return false;
        char c = expression.charAt(i);
        if (c != '+' && c != '-')
            return false;
        char lc = expression.charAt(i - 1);
        // A sign right after an operator is unary, as in 2*-3, and one after 'E' is an exponent
        // sign, as in 1E-5, which then stays one number for Double.parseDouble.
        if (isOperator(lc) || lc == 'E')
            return false;
        // After a character TextUtil.isAlpha accepts, the digits following the sign are skipped:
        // reaching the end of the whole expression means not binary, no digits means binary, and
        // otherwise the character after the digits decides.
        if (TextUtil.isAlpha(lc)) {
            int j = i + 1;
            for (; j < expression.length(); j++) {
                lc = expression.charAt(j);
                if (lc < '0' || lc > '9')
                    break;
            }
            if (j == expression.length()) return false;
            if (j == i + 1) return true;
            return (TextUtil.isAlpha(lc) || (lc >= 'A' && lc <= 'F') || lc == '.');
        }
        return true;
    }

    /**
     * Any of these characters before a '+' or '-' makes that sign unary.
     */
    private boolean isOperator(char c)
    {
        return ("+-*•/^√".indexOf(c) != -1);
    }

    /**
     * True when position i starts a new factor directly after the end of another, so evaluateRange
     * can split there with no operator character. Examples: 2π, 3(4) and (1+2)3.
     */
    private boolean needsImplicitMultiply(int i)
    {
        if (i == 0)
            return false;
        char c = expression.charAt(i); // token at i
        char lc = expression.charAt(i - 1); // last char before token
        boolean lastClosed = lc == ')' || lc == '∞' || lc == 'π' || lc == '°' || lc == '!' || lc == '%';
        boolean lastDig = lc >= '0' && lc <= '9' || lc == '.';
        boolean lastAlph = TextUtil.isAlpha(lc);
        boolean lastLower = lc >= 'a' && lc <= 'z';
        // lowercase letter or '(' after a number, a closing symbol or a letter
        if ((c >= 'a' && c <= 'z') || c == '(') {
            if (lastDig || lastClosed || lastAlph)
                return true;
        }
        // digit after a closing symbol or a lowercase letter
        if ((c >= '0' && c <= '9') || c == '.') {
            // A digit after an uppercase letter is not split, unlike one after a lowercase letter.
            if (lastClosed || lastLower)
                return true;
        }
        // symbol after a number, a closing symbol or a letter
        if (c == '∞' || c == 'π' || c == '°' || c == '%' || c == 'Γ' || c == '√' || c == '!') {
            if (lastDig || lastClosed || lastAlph || lastLower)
                return true;
        }
        return false;
    }

    /**
     * Euclid's algorithm by repeated subtraction. Example 12 and 18: 18 − 12 = 6, then 12 − 6 = 6,
     * equal, so 6. The step count grows with the ratio of the inputs, so running is polled on
     * every step.
     */
    private Result gcd(Complex a, Complex b)
    {
        if (a.im != 0.0 || b.im != 0.0)
            return new Result(3);
        double gcd1 = a.re;
        double gcd2 = b.re;
        while (gcd1 != gcd2) {
            if (!running) return new Result(2);
            if (gcd1 > gcd2)
                gcd1 = gcd1 - gcd2;
            else
                gcd2 = gcd2 - gcd1;
        }
        return new Result(new Complex(gcd1));
    }

    /**
     * Computed as a·b / gcd; example 4 and 6 give 24/2 = 12. A cancelled gcd passes its code 2
     * through.
     */
    private Result lcm(Complex a, Complex b)
    {
        Result r;
        if (a.im != 0.0 || b.im != 0.0)
            r = new Result(3);
        else {
            Result gcd = gcd(a, b);
            if (gcd.code() == 2)
                r = gcd;
            else
                r = new Result(new Complex(a.re * b.re / gcd.value.re));
        }
        return r;
    }

    // Weights for the two pairs of sample points in estimateNear
    private static final Complex fractionPlus = new Complex((Math.sqrt(2.0) + 1.0) / 4.0), fractionMinus = new Complex((1.0 - Math.sqrt(2.0)) / 4.0);

    // Cached parse decisions for ranges starting at one position
    private class CacheRow
    {
        /**
         * Entries are only appended, and each is added right after a lookup for its range misses.
         */
        List<CacheEntry> entries = new ArrayList<>();

        CacheRow() {}

        /**
         * Linear scan for the entry whose range ends at h; null means this range has not been
         * classified during the current evaluation.
         */
        CacheEntry findInCache(int h)
        {
            for (int i = 0; i < entries.size(); i++) {
                CacheEntry ce = entries.get(i);
                if (ce.end == h)
                    return ce;
            }
            return null;
        }

        void addOp(int h, int kind, int split)
        {
            // Operator entries carry a placeholder value, since evaluateRange reads value only for
            // kinds 0 and 10.
            entries.add(new CacheEntry(h, kind, split, new Complex()));
        }

        void addValue(int h, int kind, Complex value)
        {
            // Value entries have no split position.
            entries.add(new CacheEntry(h, kind, -1, value));
        }
    }

    /**
     * One classification of the range from its row's start position to end.
     */
    private class CacheEntry
    {
        int end;    // end position of the cached range
        int kind;   // kind of node (number, constant, operator, function, ...)
        int split;  // operator position, or -1
        Complex value; // value of a number or constant

        CacheEntry(int end, int kind, int split, Complex value)
        {
            this.end = end;
            this.kind = kind;
            this.split = split;
            this.value = value;
        }
    }

    /**
     * One row per start position; it stays null until evaluate() calls initCache, so evaluateRange
     * needs evaluate() to have run first.
     */
    private CacheRow[] cache;

    private void initCache()  // allocate fresh cache and reset funcIndex for the current expression
    {
        funcIndex = new int[expression.length()];
        cache = new CacheRow[expression.length()];
        for (int i = 0; i < cache.length; i++) {
            cache[i] = new CacheRow();
            funcIndex[i] = -1;  // function not yet searched
        }
    }

}
