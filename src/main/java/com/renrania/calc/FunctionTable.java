package com.renrania.calc;

/**
 * The functions the evaluator knows. Evaluator dispatches on baseCode + the number of arguments;
 * the first paramCount arguments are expressions in x, left unevaluated.
 */
public class FunctionTable
{
    public static class Entry
    {
        public final String name;
        public final int baseCode, paramCount;

        Entry(String name, int baseCode, int paramCount)
        {
            this.name = name;
            this.baseCode = baseCode;
            this.paramCount = paramCount;
        }
    }

    private static final String[] NAMES = {
            "exp", "ln", "re", "im", "sqrt", "arg", "abs", "rec", "sin", "cos", "tan", "asin", "acos", "atan",
            "Γ", "floor", "ceil", "reg", "conj", "rand", "round", "diff", "lim", "eval", "solve", "integ", "sum",
            "perm", "comb", "prec", "base", "lg", "lb", "log", "angle", "fact", "prime", "isprime", "gcd", "lcm",
            "hypot", "sgn", "randint", "mod", "root"
    };

    // The names' codes run 10, 20, ... in this order; diff to sum take an expression first.
    public static final Entry[] entries = new Entry[NAMES.length];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            int code = 10 * (i + 1);
            entries[i] = new Entry(NAMES[i], code, code >= 220 && code <= 270 ? 1 : 0);
        }
    }
}
