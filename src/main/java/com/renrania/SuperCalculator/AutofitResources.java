package com.renrania.SuperCalculator;

/**
 * The attribute arrays AutofitHelper reads, taken from the R that aapt makes from res/values/attrs.xml.
 */
public class AutofitResources {
    public static class Styleable {
        // 0 minTextSize, 1 precision, 2 sizeToFit
        public static final int[] AutofitTextView = R.styleable.AutofitTextView;
    }
}
