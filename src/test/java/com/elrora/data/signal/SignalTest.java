/*
 * Checks that Signal.ButterFiltFilt flattens a series alternating around 5, keeping its length and
 * bringing samples 20 to 39 to 5 within 0.01.
 */
package com.elrora.data.signal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignalTest {

    @Test
    public void filterRemovesDayToDayAlternation() {
        double[] alternating = new double[60];
        for (int i = 0; i < alternating.length; i++) {
            // Even indices get 6, odd ones 4.
            alternating[i] = 5 + (i % 2 == 0 ? 1 : -1);
        }

        double[] smooth = Signal.ButterFiltFilt(alternating, alternating.length, 1.0 / 6, 3);

        assertEquals(alternating.length, smooth.length);
        for (int i = 20; i < 40; i++) {
            assertEquals(5, smooth[i], 0.01);
        }
    }
}
