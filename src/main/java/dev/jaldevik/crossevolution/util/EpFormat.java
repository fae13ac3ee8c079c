package dev.jaldevik.crossevolution.util;

import java.util.Locale;

/** Short EP figures for chat and screens, such as "950", "25K", "1.5M" or "2B". */
public final class EpFormat {
    /**
     * UNITS and SUFFIXES pair by index and must keep the same length. Past the last unit there is
     * nothing to move up to, so 1e12 prints as "1000B".
     */
    private static final double[] UNITS = {1D, 1_000D, 1_000_000D, 1_000_000_000D};
    private static final String[] SUFFIXES = {"", "K", "M", "B"};

    private EpFormat() {
    }

    /**
     * The unit is chosen on the absolute value, so -2,500 gives "-2.5K". With a suffix, a scaled
     * value within 0.05 of a whole number drops the decimal (1,049 gives "1K", 1,060 gives "1.1K"),
     * otherwise one decimal is kept. Below 1,000 a value within 0.01 of a whole number prints as
     * that number, otherwise with two decimals ("0.50"). A figure that would print as 1000 of a unit
     * moves up to the next one, so 999,999 gives "1M", not "1000K". NaN and infinities print as "?".
     */
    public static String compact(double value) {
        if (!Double.isFinite(value)) return "?";
        int unit = 0;
        while (unit < UNITS.length - 1 && Math.abs(value) >= UNITS[unit + 1]) unit++;
        String number = number(value / UNITS[unit], unit);
        // The figure is checked after rounding, and parsing it back works because number() always
        // prints with Locale.ROOT and a dot. For example, 999,999 scales to 999.999 and prints
        // "1000", so it is redone in M as 0.999999, which prints "1".
        if (unit < UNITS.length - 1 && Math.abs(Double.parseDouble(number)) >= 1_000D) {
            unit++;
            number = number(value / UNITS[unit], unit);
        }
        return number + SUFFIXES[unit];
    }

    private static String number(double scaled, int unit) {
        // Suffixed figures get a wider snap than plain ones: 0.05 of a K is 50 EP, while 0.01
        // below 1,000 is a hundredth of an EP.
        double tolerance = unit == 0 ? 0.01D : 0.05D;
        if (Math.abs(scaled - Math.rint(scaled)) < tolerance) return Long.toString(Math.round(scaled));
        return String.format(Locale.ROOT, unit == 0 ? "%.2f" : "%.1f", scaled);
    }
}
