/*
 * Spreads a time value randomly inside its roundDownValue-sized slot, in steps of
 * numberOfQuantiles, using a SecureRandom seeded from the clock.
 */
package com.velnonex.ibis.server.cronJob;

import com.velnonex.ibis.utils.IBISTracer;

import java.security.SecureRandom;
import java.util.Date;

public class QuantileRandomizer
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(QuantileRandomizer.class);

  private final SecureRandom randomValue = new SecureRandom();
  private final int roundDownValue;

  public QuantileRandomizer(final int roundDownValue)
  {
    randomValue.setSeed(System.currentTimeMillis());
    this.roundDownValue = roundDownValue;
  }

  public long randomize(final long value, final int numberOfQuantiles)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("randomize: " + new Date(value));
    }
    
    if (numberOfQuantiles < 1)
      throw new IllegalArgumentException("Number of quantiles must be equal or greater than 1!");
    // Example: roundDownValue 60000, quantiles 1000, value 125500 gives 120000 plus 0..59 times
    // 1000, so 120000 to 179000; a quantile count above roundDownValue makes maxValue 0 and
    // nextInt throws.
    final int maxValue = roundDownValue / numberOfQuantiles;
    return roundDown(value) + getRandomInt(maxValue) * numberOfQuantiles;
  }

  protected long roundDown(final long value)
  {
    return (value / roundDownValue) * roundDownValue;
  }

  protected int getRandomInt(final int max)
  {
    return randomValue.nextInt(max);
  }
}
