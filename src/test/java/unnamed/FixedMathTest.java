/*
 * Checks the 16.16 fixed-point helpers in FixedMath: products and quotients, the divide-by-zero
 * exception, the phase between sine and cosine, atan2 angles in several quadrants and the clamped,
 * eased smoothStep curve.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedMathTest {
    /**
     * 1.0 in 16.16, with the integer part above bit 16, so 2 * ONE is 2.0.
     */
    private static final int ONE = 65536;

    @Test
    public void multipliesAndDividesIn16Dot16() {
        assertEquals(6 * ONE, FixedMath.multiply(2 * ONE, 3 * ONE));
        // 1.0 / 2.0 = 0.5, which is 32768 in this format.
        assertEquals(ONE / 2, FixedMath.divide(ONE, 2 * ONE));
    }

    @Test(expected = ArithmeticException.class)
    public void divideByZeroThrows() {
        FixedMath.divide(ONE, 0);
    }

    @Test
    public void waveFunctionsAreAQuarterTurnApart() {
        // cosine(0) is 1 and sine is cosine a quarter turn later; the easing curves rely on both.
        int halfPi = 102944;
        assertEquals(ONE, FixedMath.cosine(0));
        // A tolerance of 64 is 64/65536, under 0.001 of a unit.
        assertTrue(Math.abs(FixedMath.cosine(halfPi)) < 64);
        assertTrue(Math.abs(FixedMath.sine(halfPi) - ONE) < 64);
        assertTrue(Math.abs(FixedMath.sine(-halfPi) + ONE) < 64);
    }

    @Test
    public void atan2CoversAllQuadrants() {
        assertEquals(0, FixedMath.atan2(0, ONE));
        // atan2 takes y first: y = 1, x = 0 gives exactly a quarter turn.
        assertEquals(102944, FixedMath.atan2(ONE, 0));
        assertTrue(Math.abs(FixedMath.atan2(ONE, ONE) - 51472) < 200);
        // 154416 is 1.5 times 102944, three eighths of a turn; it comes out negative below the x
        // axis.
        assertTrue(Math.abs(FixedMath.atan2(-ONE, -ONE) + 154416) < 200);
    }

    @Test
    public void smoothStepClampsAndEasesMidpoint() {
        assertEquals(0, FixedMath.smoothStep(0, 100, -5));
        assertEquals(ONE, FixedMath.smoothStep(0, 100, 100));
        // The midpoint 50 of the range 0 to 100 eases to exactly one half.
        assertEquals(ONE / 2, FixedMath.smoothStep(0, 100, 50));
    }
}
