/*
 * Plain JUnit tests of Evaluator and Result text, run on the JVM. eval returns the text the result
 * line would show, and value returns the real part after checking that the imaginary part is near
 * zero. The output base, the precision and the reg register are static state that outlives one
 * Evaluator, so @After resets the base. The cancel test runs evaluate on another thread and
 * cancels it from the test thread.
 */
package com.renrania.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class EvaluatorTest {
    private static String eval(String expression) {
        return new Evaluator(expression).evaluate().toString();
    }

    private static double value(String expression) {
        Result result = new Evaluator(expression).evaluate();
        // Uses the expression as the failure message when the imaginary part is more than 1e-9
        // away from 0.
        assertEquals(expression, 0.0, result.value.im, 1e-9);
        return result.value.re;
    }

    @After
    public void restoreOutput() {
        // setBase also resets precision: for base 10, maxPrecision = (int)(53·log 2/log 10) = 15,
        // and precision is 15·2/3 = 10.
        Result.setBase(10);
    }

    @Test
    public void arithmetic() {
        assertEquals("14", eval("2+3•4"));
        assertEquals("9", eval("(1+2)•3"));
        // ^ groups right to left: 2^(3^2) = 2^9 = 512.
        assertEquals("512", eval("2^3^2"));
        // ^ binds tighter than unary minus: -(2²).
        assertEquals("-4", eval("-2^2"));
        assertEquals("6.2831853072", eval("2π"));
        assertEquals("120", eval("5!"));
        assertEquals("0.5", eval("50%"));
        assertEquals("3.1415926536", eval("180°"));
        assertEquals("4", eval("√16"));
        assertEquals("6", eval("2(3)"));
    }

    @Test
    public void complexNumbersAndElementaryFunctions() {
        assertEquals("-1", eval("i•i"));
        // 3 - i + 6i - 2i² = 5 + 5i.
        assertEquals("5+5i", eval("(1+2i)•(3-i)"));
        assertEquals("5", eval("abs(3+4i)"));
        assertEquals("1", eval("sin(π/2)"));
        assertEquals("24", eval("Γ(5)"));
        assertEquals("3", eval("lg(1000)"));
        assertEquals("3.14", eval("round(3.14159,2)"));
        assertEquals("1", eval("mod(7,3)"));
        assertEquals("3", eval("root(27,3)"));
    }

    @Test
    public void calculusOnX() {
        // The derivative of x² at 3 is 6; it is only checked to 1e-8, since the result is numeric.
        assertEquals(6.0, value("diff(x^2,3)"), 1e-8);
        // The limit is taken at 0, where sin(x)/x itself is 0/0.
        assertEquals(1.0, value("lim(sin(x)/x,0)"), 1e-8);
        assertEquals("5", eval("eval(x^2+1,2)"));
        assertEquals(Math.sqrt(2.0), value("solve(x^2-2,1)"), 1e-10);
        assertEquals("Looking for function zero 1/x failure", eval("solve(1/x,2)"));
        assertEquals(1.0 / 3.0, value("integ(x^2,0,1)"), 1e-10);
        assertEquals(1.0, value("integ(exp(-x),0,∞)"), 1e-8);
        assertEquals("55", eval("sum(x,1,10)"));
    }

    @Test
    public void combinatoricsAndNumberTheory() {
        // 20! is below 1e21, so it is printed in full rather than in scientific form.
        assertEquals("2432902008176640000", eval("fact(20)"));
        assertEquals("20", eval("perm(5,2)"));
        assertEquals("10", eval("comb(5,2)"));
        assertEquals("29", eval("prime(10)"));
        assertEquals("1", eval("isprime(97)"));
        assertEquals("6", eval("gcd(12,18)"));
        assertEquals("12", eval("lcm(4,6)"));
        // Random, so it is sampled 20 times; each draw must be a whole number from 1 to 6.
        for (int i = 0; i < 20; i++) {
            double n = value("randint(1,6)");
            assertTrue(n >= 1 && n <= 6 && n % 1 == 0);
        }
    }

    @Test
    public void registerKeepsItsValueAcrossCalculations() {
        assertEquals("5", eval("reg(5)"));
        // Reads the 5 stored by the previous Evaluator. This product is not stored, so reg() still
        // gives 5.
        assertEquals("10", eval("reg•2"));
        assertEquals("5", eval("reg()"));
    }

    @Test
    public void outputPrecisionAndBase() {
        assertEquals("The precision is set to 3 decimal places", eval("prec(3)"));
        assertEquals("0.333", eval("1/3"));
        // prec() goes back to the base's default of 10.
        assertEquals("The precision is set to 10 decimal places", eval("prec()"));
        assertTrue(eval("base(16)").startsWith("The output hex is set to 16 hex"));
        assertEquals("FF", eval("255"));
        // FF is read as a hex digit string in base 16; 255 + 1 = 256 prints as 100.
        assertEquals("100", eval("FF+1"));
        // In base 16, maxPrecision = (int)(53·log 2/log 16) = 13, and precision is 13·2/3 = 8 hex
        // digits.
        assertEquals("0.55555555", eval("1/3"));
        eval("base()");
        assertEquals("0.3333333333", eval("1/3"));
    }

    @Test
    public void namedConstants() {
        // 2 · 299792458 = 599584916.
        assertEquals("599584916", eval("2c"));
        // Rounds to zero at 10 places, so it is shown in scientific form.
        assertEquals("6.62607015E-34", eval("h"));
    }

    @Test
    public void errorsAreShownAsMessages() {
        assertEquals("Parentheses do not match", eval("(1+2"));
        assertEquals("No function “foo(1)”", eval("foo(1)"));
        assertEquals("The argument of the factorial function must be a natural number", eval("fact(-1)"));
        assertEquals("", eval(""));
    }

    @Test(timeout = 10000)
    public void cancelFromAnotherThreadShowsTheCancelledText() throws Exception {
        // Each expression runs far longer than the 50 ms wait before cancel.
        for (String expression : new String[] {"prime(100000000)", "integ(abs(sin(100/x)),0,1)",
                "sum(1+sin(x),1,∞)"}) {
            Evaluator evaluator = new Evaluator(expression);
            Result[] result = new Result[1];
            Thread worker = new Thread(() -> result[0] = evaluator.evaluate());
            worker.start();
            Thread.sleep(50);
            evaluator.cancel();
            worker.join(2000);
            assertEquals(expression, "The calculation was cancelled", result[0].toString());
        }
    }

    @Test
    public void operatorsGroupAsWritten() {
        // / and * group left to right: (8/2)·4.
        assertEquals("16", eval("8/2*4"));
        assertEquals("6", eval("3√4"));
        assertEquals("6", eval("(2)(3)"));
        // fact(3) = 6, then 6! = 720.
        assertEquals("720", eval("fact(3)!"));
        assertEquals("2", eval("2sin(π/2)"));
    }

    @Test
    public void functionArgumentsAreChecked() {
        assertEquals("Function “sin” Parameter error", eval("sin(1,2)"));
        assertEquals("The argument must be a real number", eval("base(i)"));
        assertEquals("Function argument is invalid", eval("base(11)"));
        assertEquals("Too low precision", eval("prec(-1)"));
        assertEquals("Factorial can only be applied to natural numbers", eval("2.5!"));
        assertEquals("Upper bound is less than lower bound", eval("sum(x,3,1)"));
        assertEquals("Unable to calculate “ab”", eval("ab"));
        assertTrue(eval("solve(x^2+1,1)").startsWith("Looking for function zero"));
    }

    @Test
    public void hexDigitsAreReadOnlyInTheirBase() {
        // D is not a digit in base 10, so "1D" cannot be read.
        assertEquals("Unable to calculate “1D”", eval("1D"));
        eval("base(16)");
        assertEquals("1D", eval("1D"));
        eval("base(2)");
        // 5 in base 2 is 101.
        assertEquals("101", eval("5"));
        assertEquals("Unable to calculate “1F”", eval("1F"));
    }

    @Test
    public void resultTextFormats() {
        // The imaginary part is about 1e-16, rounds to zero and is dropped.
        assertEquals("-1", eval("e^(iπ)"));
        assertEquals("2i", eval("sqrt(-4)"));
        // An imaginary part of -1 is shown as "-i".
        assertEquals("1-i", eval("conj(1+i)"));
        // At 1e21 or above, base 10 output switches to scientific form.
        assertEquals("1E25", eval("1E25"));
        assertEquals("8.1591528325E47", eval("fact(40)"));
        assertEquals("∞", eval("1/0"));
        assertEquals("NaN", eval("0/0"));
    }
}
