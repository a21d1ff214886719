/*
 * Integer fixed-point math in 16.16 form, with 65536 standing for 1.0: multiply and divide widen
 * to long and shift by 16. Angles share that scale. 205887 is the half turn atan2 returns for the
 * negative x axis, and 102944 is a quarter turn. cosine folds the angle into a quadrant and sums a
 * polynomial, and sine shifts that angle by a quarter turn. atan2 combines hypot and acos, and
 * both rest on the table-seeded private sqrt.
 */
package unnamed;

public abstract class FixedMath {
    // Arc cosine values for inputs just above -1.0 and just below 1.0
    private static final int[] acosNearMinusOne = new int[]{205525, 205375, 205260, 205163, 205077};
    private static final int[] acosNearOne = new int[]{270, 512, 627, 724, 809};
    private static final int[] sqrtTable = new int[]{0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923,
            958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425,
            1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755};
    private static final int sqrtTableSize = sqrtTable.length;
    private static final int sqrtTableMax = sqrtTable[sqrtTableSize - 1];

    private FixedMath() {
    }

    public static final int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    public static final int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static final int multiply(int a, int b) {
        // Widening to long keeps the full product before the shift; e.g. 131072 (2.0) times 98304
        // (1.5) gives 196608 (3.0).
        return (int)((long)a * b >> 16);
    }

    public static final int divide(int a, int b) {
        // A zero b throws ArithmeticException; e.g. divide(65536, 131072) is 32768, one half.
        return (int)(((long)a << 16) / b);
    }

    public static final int hypot(int x, int y) {
        long lx = x;
        long ly = y;
        // The sum of squares stays in long and is shifted back to 16.16 before the root; it must
        // stay below 2^47 for the int cast to hold.
        return sqrt((int)(lx * lx + ly * ly >> 16));
    }

    public static final int normalizeAngle(int angle) {
        // Subtracts or adds whole multiples of 411775 in one step; e.g. 300000 becomes 300000 -
        // 411775 = -111775.
        if(angle > 205887) {
            angle -= Math.max(1, angle / 411775) * 411775;
        } else if(angle < -205887) {
            angle += Math.max(1, -angle / 411775) * 411775;
        }

        return angle;
    }

    public static final int cosine(int angle) {
        int turns;
        // Cosine is even, so the absolute angle is scaled and masked to 18 bits: bits 16 and 17
        // select the quadrant and the low 16 bits give the position inside it.
        int quadrant = (turns = multiply((angle >= 0 ? 1 : -1) * angle << 1, 20861) & 0x3ffff) >> 16 & 3;
        int fraction = turns & 0xffff;
        int sign = 1;
        // Odd quadrants mirror the position and flip the sign, so the series runs from the
        // quadrant's nearest axis.
        if((quadrant & 1) != 0) {
            sign = -1;
            fraction = 65536 - fraction;
        }

        if((quadrant & 2) != 0) {
            sign = -sign;
        }

        // Polynomial series over the angle reduced to one quadrant
        int x = multiply(fraction, 205887) >> 1;
        int x2;
        int twoX2 = (x2 = multiply(x, x)) << 1;
        // The series is kept at four times 16.16 scale, where 262144 is 1.0, and the final shift
        // by 2 brings it back.
        int sum = 262144 - twoX2;
        int term4 = multiply(multiply(x2, twoX2), 5461);
        sum += term4;
        int term6 = multiply(multiply(x2, term4), 2185);
        return (sum - term6 + multiply(multiply(x2, term6), 1170)) * sign >> 2;
    }

    /**
     * Returns 0 to 205887 for inputs from 1.0 down to -1.0. The ends use the tables. Magnitudes
     * above 46661 recurse through sqrt(1 - v^2) with the identity for that side. The middle adds
     * an odd polynomial in -v to the quarter turn.
     */
    private static int acos(int value) {
        if(value <= -65536) {
            return 205887;
        }
        if(value + 65535 < acosNearMinusOne.length) {
            return acosNearMinusOne[value + 65535];
        }
        if(value >= 65536) {
            return 0;
        }
        if(65535 - value < acosNearOne.length) {
            return acosNearOne[65535 - value];
        }
        long squared = (long)value * value;
        if(value > 46661) {
            // 4294967296 is 1.0 squared at 32.32 scale, and adding 32768 rounds the shift back to
            // 16.16.
            return 102944 - acos(sqrt((int)(4294967296L - squared + 32768L >> 16)));
        }
        if(value < -46661) {
            return 102944 + acos(sqrt((int)(4294967296L - squared + 32768L >> 16)));
        }
        int x2 = (int)(squared + 32768L >> 16);
        int negated = -value;
        int x3 = multiply(value, x2);
        int result = negated - multiply(10923, x3);
        int x5 = multiply(x3, x2);
        return result - multiply(4915, x5) - multiply(2926, multiply(x5, x2)) + 102944;
    }

    public static final int sine(int angle) {
        return cosine(angle - 102944);
    }

    public static final int atan2(int y, int x) {
        if(y == 0) {
            if(x < 0) {
                return 205887;
            }
            return 0;
        }
        if(x == 0) {
            if(y < 0) {
                return -102944;
            }
            return 102944;
        }
        int length = hypot(y, x);
        int absX = x < 0 ? -x : x;
        // If hypot rounds the length down to 0, raw |x| is passed instead of dividing by zero.
        int angle = acos(length > 0 ? divide(absX, length) : absX);
        if(y < 0 && x < 0) {
            angle -= 205887;
        } else if(y < 0 && x > 0) {
            angle = -angle;
        } else if(y > 0 && x < 0) {
            angle = 205887 - angle;
        }

        return angle;
    }

    /**
     * Negative input gives 0. Otherwise the value is scaled by 4 when small or by 1/4 when large
     * into the band the search handles, and the root is scaled back by 1/2 or 2. Scaled values
     * near 1.0 use the estimate (v + 1) / 2 instead of searching.
     */
    private static int sqrt(int value) {
        if(value < 0) {
            return 0;
        }
        if(value < sqrtTableSize) {
            return sqrtTable[value];
        }
        int scaled = value;
        if(value < sqrtTableMax) {
            scaled = value << 2;
        } else if(value > 4194304) {
            scaled = value >> 2;
        }

        int root;
        if(scaled > 65200 && scaled < 65800) {
            root = scaled + 65536 >> 1;
        } else {
            // Bisection search for the root
            int high;
            if((high = (scaled >> 3) + 131072) > 8388608) {
                high = 8388608;
            }

            int low = sqrtTableMax;
            root = high + low >> 1;

            for(int step = 0; step < 13; ++step) {
                if(multiply(root, root) > scaled) {
                    high = root;
                } else {
                    low = root;
                }

                root = high + low >> 1;
            }
        }

        if(value < sqrtTableMax) {
            root >>= 1;
        } else if(value > 4194304) {
            root <<= 1;
        }

        return root;
    }

    /**
     * Returns 3t^2 - 2t^3 in 16.16, with t the position of x between the edges. Equal edges never
     * divide, because x is then either below edge0 or at least edge1. E.g. x halfway gives t =
     * 32768, and 49152 - 16384 = 32768.
     */
    public static final int smoothStep(int edge0, int edge1, int x) {
        if(x < edge0) {
            return 0;
        }
        if(x >= edge1) {
            return 65536;
        }
        int t = divide(x - edge0, edge1 - edge0);
        int t2 = multiply(t, t);
        return -2 * multiply(t2, t) + t2 * 3;
    }
}
