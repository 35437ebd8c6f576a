package stubs.server;

/** Deterministic hashing and smooth value noise: the same input always gives the same number. */
final class Noise {
    private Noise() {}

    static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Seed of a place, with lat/lon rounded to 1/res degree. */
    static long seed(double lat, double lon, double res) {
        return mix(mix(Math.round(lat * res)) * 31 + Math.round(lon * res));
    }

    /** Uniform number in [0, 1) for (seed, k). */
    static double u(long seed, long k) {
        return (mix(seed ^ mix(k)) >>> 11) * 0x1.0p-53;
    }

    private static double fade(double f) { return f * f * (3 - 2 * f); }

    /** 1-D value noise in [0, 1), smooth in x. */
    static double smooth(long seed, double x) {
        long i = (long) Math.floor(x);
        double f = fade(x - i);
        return u(seed, i) * (1 - f) + u(seed, i + 1) * f;
    }

    /** 2-D value noise in [0, 1). */
    static double smooth2(long seed, double x, double y) {
        long ix = (long) Math.floor(x), iy = (long) Math.floor(y);
        double fx = fade(x - ix), fy = fade(y - iy);
        double a = u(seed ^ mix(ix), iy), b = u(seed ^ mix(ix + 1), iy);
        double c = u(seed ^ mix(ix), iy + 1), d = u(seed ^ mix(ix + 1), iy + 1);
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }

    /** Fractal 2-D noise in [0, 1). */
    static double fbm(long seed, double x, double y, int octaves) {
        double sum = 0, norm = 0, amp = 1;
        for (int o = 0; o < octaves; o++) {
            sum += amp * smooth2(seed + o * 7919L, x, y);
            norm += amp;
            amp *= 0.5; x *= 2; y *= 2;
        }
        return sum / norm;
    }

    static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    static double r1(double v) { return Math.round(v * 10) / 10.0; }
    static double r2(double v) { return Math.round(v * 100) / 100.0; }
    static double r3(double v) { return Math.round(v * 1000) / 1000.0; }
}
