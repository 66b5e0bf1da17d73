package com.elrora.data.signal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignalTest {

    @Test
    public void filterKeepsConstantAndRemovesDayToDayAlternation() {
        double[] constant = new double[30];
        double[] alternating = new double[60];
        java.util.Arrays.fill(constant, 5);
        for (int i = 0; i < alternating.length; i++) {
            alternating[i] = 5 + (i % 2 == 0 ? 1 : -1);
        }

        double[] flat = Signal.ButterFiltFilt(constant, constant.length, 1.0 / 6, 3);
        double[] smooth = Signal.ButterFiltFilt(alternating, alternating.length, 1.0 / 6, 3);

        assertEquals(constant.length, flat.length);
        for (double value : flat) {
            assertEquals(5, value, 1e-9);
        }
        assertEquals(alternating.length, smooth.length);
        for (int i = 20; i < 40; i++) {
            assertEquals(5, smooth[i], 0.01);
        }
    }

    @Test
    public void polyfitGivesAscendingLeastSquaresCoefficients() {
        double day = 86400000.0;
        double[] x = {0, day, 3 * day, 7 * day};
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = 2 + 3e-8 * x[i];
        }
        double[] line = new double[2];
        double[] level = new double[2];

        Signal.polyfit(x, y, x.length, line, line.length);
        Signal.polyfit(new double[] {0, 1, 2}, new double[] {0, 1, 0}, 3, level, level.length);

        assertEquals(2, line[0], 1e-9);
        assertEquals(3e-8, line[1], 1e-18);
        assertEquals(1.0 / 3, level[0], 1e-12);
        assertEquals(0, level[1], 1e-12);
    }
}
