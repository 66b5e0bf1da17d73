package com.elrora.data.signal;

/**
 * Signal processing for the trend lines: a zero-phase Butterworth low-pass filter and a
 * least-squares polynomial fit.
 */
public final class Signal {

    private Signal() {
    }

    /**
     * Low-pass filters the first n values of x forward and backward with a Butterworth filter of
     * the given order, so the result has no phase shift and the same length. The cut-off wn is a
     * fraction of the Nyquist frequency (0 < wn < 1). The ends are extended by odd reflection of
     * 3 * order values and the filter starts in its steady state, so a constant stays constant.
     */
    public static double[] ButterFiltFilt(double[] x, int n, double wn, int order) {
        double[][] ba = butter(order, wn);
        double[] b = ba[0];
        double[] a = ba[1];
        int pad = Math.min(3 * order, n - 1);
        double[] y = new double[n + 2 * pad];
        for (int i = 0; i < pad; i++) {
            y[i] = 2 * x[0] - x[pad - i];
            y[n + pad + i] = 2 * x[n - 1] - x[n - 2 - i];
        }
        System.arraycopy(x, 0, y, pad, n);
        filter(b, a, y);
        reverse(y);
        filter(b, a, y);
        reverse(y);
        double[] result = new double[n];
        System.arraycopy(y, pad, result, 0, n);
        return result;
    }

    /**
     * Fits a polynomial of degree nCoefficients - 1 to the first n points by least squares and
     * writes its coefficients in ascending order: coefficients[k] belongs to x^k.
     */
    public static void polyfit(double[] x, double[] y, int n, double[] coefficients, int nCoefficients) {
        // Gram-Schmidt on the columns 1, x, x^2, ... gives Q and R with Q R = V; then R c = Q^T y.
        double[][] q = new double[nCoefficients][n];
        double[][] r = new double[nCoefficients][nCoefficients];
        for (int j = 0; j < nCoefficients; j++) {
            for (int i = 0; i < n; i++) {
                q[j][i] = Math.pow(x[i], j);
            }
            for (int k = 0; k < j; k++) {
                r[k][j] = dot(q[k], q[j], n);
                for (int i = 0; i < n; i++) {
                    q[j][i] -= r[k][j] * q[k][i];
                }
            }
            r[j][j] = Math.sqrt(dot(q[j], q[j], n));
            for (int i = 0; i < n; i++) {
                q[j][i] /= r[j][j];
            }
        }
        for (int j = nCoefficients - 1; j >= 0; j--) {
            double sum = dot(q[j], y, n);
            for (int k = j + 1; k < nCoefficients; k++) {
                sum -= r[j][k] * coefficients[k];
            }
            coefficients[j] = sum / r[j][j];
        }
    }

    /**
     * Digital Butterworth low-pass design: the analog poles at the pre-warped cut-off are mapped by
     * the bilinear transform, all zeros lie at z = -1, and the gain at frequency 0 is 1. Returns
     * {b, a} in powers of z^-1.
     */
    private static double[][] butter(int order, double wn) {
        double warped = 4 * Math.tan(Math.PI * wn / 2);
        double[] aRe = new double[order + 1];
        double[] aIm = new double[order + 1];
        double[] b = new double[order + 1];
        aRe[0] = 1;
        b[0] = 1;
        for (int k = 0; k < order; k++) {
            double angle = Math.PI / 2 + Math.PI * (2 * k + 1) / (2 * order);
            double pRe = warped * Math.cos(angle);
            double pIm = warped * Math.sin(angle);
            // z = (4 + p) / (4 - p)
            double denominator = (4 - pRe) * (4 - pRe) + pIm * pIm;
            double zRe = ((4 + pRe) * (4 - pRe) - pIm * pIm) / denominator;
            double zIm = ((4 + pRe) * pIm + pIm * (4 - pRe)) / denominator;
            // Multiply a by (1 - z z^-1) and b by (1 + z^-1).
            for (int i = k + 1; i > 0; i--) {
                aRe[i] -= zRe * aRe[i - 1] - zIm * aIm[i - 1];
                aIm[i] -= zRe * aIm[i - 1] + zIm * aRe[i - 1];
                b[i] += b[i - 1];
            }
        }
        double gain = sum(aRe) / sum(b);
        for (int i = 0; i <= order; i++) {
            b[i] *= gain;
        }
        return new double[][] {b, aRe};
    }

    /**
     * Filters y in place (direct form II transposed, a[0] = 1), starting from the steady state
     * for a constant input equal to y[0].
     */
    private static void filter(double[] b, double[] a, double[] y) {
        int order = a.length - 1;
        double dcGain = sum(b) / sum(a);
        double[] state = new double[order + 1];
        for (int j = order - 1; j >= 0; j--) {
            state[j] = state[j + 1] + (b[j + 1] - a[j + 1] * dcGain) * y[0];
        }
        for (int i = 0; i < y.length; i++) {
            double in = y[i];
            double out = b[0] * in + state[0];
            for (int j = 0; j < order; j++) {
                state[j] = state[j + 1] + b[j + 1] * in - a[j + 1] * out;
            }
            y[i] = out;
        }
    }

    private static double sum(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum;
    }

    private static double dot(double[] u, double[] v, int n) {
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += u[i] * v[i];
        }
        return sum;
    }

    private static void reverse(double[] values) {
        for (int i = 0, j = values.length - 1; i < j; i++, j--) {
            double value = values[i];
            values[i] = values[j];
            values[j] = value;
        }
    }
}
