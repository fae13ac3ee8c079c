/*
 * Checks EpFormat.compact on whole and fractional values, K, M and B units, rounding that reaches
 * a thousand and moves up a unit, negatives, NaN and infinity.
 */
package dev.jaldevik.crossevolution.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The compact EP figures of chat and screens: units, rounding, the roll-over at 1000 of a unit, negatives. */
class EpFormatTest {
    private static void check(String expected, double value) {
        assertEquals(expected, EpFormat.compact(value), () -> "compact(" + value + ")");
    }

    @Test
    void unitsAndDecimals() {
        check("0", 0);
        check("950", 950);
        // Below a thousand, a fraction shows two decimals while a whole number shows none.
        check("0.50", 0.5);
        check("999.40", 999.4);
        check("1K", 1_000);
        // 1,049 is 1.049K, which rounds to 1.0 and is shown as "1K"; 1,060 rounds to 1.1K.
        check("1K", 1_049);
        check("1.1K", 1_060);
        check("25K", 25_000);
        check("12.3K", 12_345);
        check("1.5M", 1_500_000);
        check("2B", 2_000_000_000);
        // B is the largest unit, so 1.5e12 reads 1500B.
        check("1500B", 1.5e12);
    }

    @Test
    void figuresThatWouldReadAThousandMoveUpAUnit() {
        check("1K", 999.996);
        // 999,999 would round to 1000.0K, so it moves up to 1M.
        check("1M", 999_999);
        check("1M", 999_960);
        check("1B", 999_960_000);
    }

    @Test
    void negativesAndNonFiniteValues() {
        check("-2.5K", -2_500);
        check("-1M", -999_999);
        check("-0.50", -0.5);
        check("?", Double.NaN);
        check("?", Double.POSITIVE_INFINITY);
    }
}
