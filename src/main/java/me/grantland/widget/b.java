package me.grantland.widget;

public final class b {

    public static final class a {
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        /**
         * The index constants above select entries of this attribute array.
         */
        public static final int[] AutofitTextView = new int[]{2130903263, 2130903285, 2130903312};
    }
}
