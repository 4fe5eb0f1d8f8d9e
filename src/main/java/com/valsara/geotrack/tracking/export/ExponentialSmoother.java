/*
 * Smooths a series of values with an exponential moving average whose state persists between calls
 * and can be seeded with setState.
 */
package com.valsara.geotrack.tracking.export;

final class ExponentialSmoother {
    private double state;
    private final double factor;
    private final double complement;

    public ExponentialSmoother(double filterParam) {
        factor = filterParam;
        complement = 1.0 - factor;
        if (!(factor > 0.0 && factor < 1.0)) {
            throw new IllegalArgumentException("Filter parameters should be between 0 and 1".toString());
        }
    }

    public final void setState(double value) {
        state = value;
    }

    public final double smooth(final double input) {
        // The factor weights the old state and the complement weights the input: with factor 0.8,
        // state 10 and input 20 the new state is 8 + 4 = 12.
        state = (factor * state) + (complement * input);
        return state;
    }
}
