// Stand-in for Saxon-PE's EXSLT random module (net.sf.saxon.option.exslt.Random), which no package registry serves for
// Saxon 10: http://exslt.org/random's random numbers between 0 and 1.
package net.sf.saxon.option.exslt;

import java.util.ArrayList;
import java.util.List;

public final class Random {
    private Random() {
    }

    /** numberOfItems random numbers from the given seed. */
    public static List<Double> randomSequence(double numberOfItems, double seed) {
        java.util.Random random = new java.util.Random((long) seed);
        List<Double> result = new ArrayList<>();
        for (int i = 0; i < (int) numberOfItems; i++) result.add(random.nextDouble());
        return result;
    }

    public static List<Double> randomSequence(double numberOfItems) {
        return randomSequence(numberOfItems, System.nanoTime());
    }

    public static List<Double> randomSequence() {
        return randomSequence(1);
    }
}
