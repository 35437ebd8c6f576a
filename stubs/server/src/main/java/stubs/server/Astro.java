package stubs.server;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Low-precision sun and moon positions (Astronomical Almanac style), rise/set by sampling the
 * altitude over the Shanghai day, moon transits and moon age from a known new moon.
 */
final class Astro {
    private Astro() {}

    static final double SYNODIC = 29.530588853;
    /** New moon of 2000-01-06 18:14 UTC as a Julian day. */
    static final double NEW_MOON_JD = 2451550.26;
    private static final double D = Math.PI / 180;

    /** Julian day of a Shanghai date's midnight plus the given minutes. */
    static double jd(LocalDate date, double minutes) {
        return date.atStartOfDay(TideStubServer.SH).toEpochSecond() / 86400.0 + 2440587.5 + minutes / 1440.0;
    }

    private static double sin(double deg) { return Math.sin(deg * D); }
    private static double cos(double deg) { return Math.cos(deg * D); }
    private static double norm180(double deg) { return ((deg % 360) + 540) % 360 - 180; }

    /** {ra, dec} of the sun in degrees. */
    static double[] sun(double jd) {
        double n = jd - 2451545.0;
        double l = 280.460 + 0.9856474 * n, g = 357.528 + 0.9856003 * n;
        double lambda = l + 1.915 * sin(g) + 0.020 * sin(2 * g);
        return equatorial(lambda, 0, 23.439 - 0.0000004 * n);
    }

    /** {ra, dec, horizontal parallax} of the moon in degrees. */
    static double[] moon(double jd) {
        double t = (jd - 2451545.0) / 36525;
        double lambda = 218.32 + 481267.881 * t
                + 6.29 * sin(135.0 + 477198.87 * t) - 1.27 * sin(259.3 - 413335.36 * t)
                + 0.66 * sin(235.7 + 890534.22 * t) + 0.21 * sin(269.9 + 954397.74 * t)
                - 0.19 * sin(357.5 + 35999.05 * t) - 0.11 * sin(186.5 + 966404.03 * t);
        double beta = 5.13 * sin(93.3 + 483202.02 * t) + 0.28 * sin(228.2 + 960400.89 * t)
                - 0.28 * sin(318.3 + 6003.15 * t) - 0.17 * sin(217.6 - 407332.21 * t);
        double par = 0.9508 + 0.0518 * cos(135.0 + 477198.87 * t) + 0.0095 * cos(259.3 - 413335.36 * t)
                + 0.0078 * cos(235.7 + 890534.22 * t) + 0.0028 * cos(269.9 + 954397.74 * t);
        double[] eq = equatorial(lambda, beta, 23.439 - 0.013 * t);
        return new double[] {eq[0], eq[1], par};
    }

    private static double[] equatorial(double lambda, double beta, double eps) {
        double x = cos(beta) * cos(lambda);
        double y = cos(eps) * cos(beta) * sin(lambda) - sin(eps) * sin(beta);
        double z = sin(eps) * cos(beta) * sin(lambda) + cos(eps) * sin(beta);
        return new double[] {Math.atan2(y, x) / D, Math.asin(z) / D};
    }

    /** Local hour angle in degrees, normalised to [-180, 180). */
    static double hourAngle(double ra, double jd, double lon) {
        double gmst = 280.46061837 + 360.98564736629 * (jd - 2451545.0);
        return norm180(gmst + lon - ra);
    }

    static double altitude(double[] radec, double jd, double lat, double lon) {
        double h = hourAngle(radec[0], jd, lon);
        return Math.asin(sin(lat) * sin(radec[1]) + cos(lat) * cos(radec[1]) * cos(h)) / D;
    }

    static double sunAltitude(double jd, double lat, double lon) { return altitude(sun(jd), jd, lat, lon); }

    /** Altitude above the rise/set horizon (refraction, semi-diameter and, for the moon, parallax). */
    private static double above(boolean isMoon, double jd, double lat, double lon) {
        if (!isMoon) return sunAltitude(jd, lat, lon) + 0.833;
        double[] m = moon(jd);
        return altitude(m, jd, lat, lon) - (0.7275 * m[2] - 0.5667);
    }

    /** {rise, set} as minutes of the Shanghai day, -1 where the event does not happen that day. */
    static int[] riseSet(boolean isMoon, LocalDate date, double lat, double lon) {
        int rise = -1, set = -1;
        double jd0 = jd(date, 0), step = 10 / 1440.0;
        double prev = above(isMoon, jd0, lat, lon);
        for (int i = 1; i <= 144 && (rise < 0 || set < 0); i++) {
            double t = jd0 + i * step, cur = above(isMoon, t, lat, lon);
            if ((prev < 0) != (cur < 0)) {
                double a = t - step, b = t;
                for (int k = 0; k < 10; k++) {
                    double mid = (a + b) / 2;
                    if ((above(isMoon, mid, lat, lon) < 0) == (prev < 0)) a = mid; else b = mid;
                }
                int minute = (int) Math.min(1439, Math.round((b - jd0) * 1440));
                if (prev < 0 && rise < 0) rise = minute;
                if (prev >= 0 && set < 0) set = minute;
            }
            prev = cur;
        }
        return new int[] {rise, set};
    }

    /** {upper, lower} transit of the moon as minutes of the Shanghai day, -1 if none. */
    static int[] moonTransits(LocalDate date, double lon) {
        int upper = -1, lower = -1;
        double jd0 = jd(date, 0), step = 10 / 1440.0;
        double prev = hourAngle(moon(jd0)[0], jd0, lon);
        for (int i = 1; i <= 144; i++) {
            double t = jd0 + i * step, cur = hourAngle(moon(t)[0], t, lon);
            if (prev < 0 && cur >= 0 && cur - prev < 90 && upper < 0) {
                upper = (int) Math.round((t - step - jd0) * 1440 + 10 * (-prev) / (cur - prev));
            } else if (prev > 90 && cur < -90 && lower < 0) {
                lower = (int) Math.round((t - step - jd0) * 1440 + 10 * (180 - prev) / (cur + 360 - prev));
            }
            prev = cur;
        }
        return new int[] {Math.min(upper, 1439), Math.min(lower, 1439)};
    }

    /** Days since the last new moon (0 to 29.53) at Shanghai noon of the date. */
    static double moonAge(LocalDate date) {
        double age = (jd(date, 720) - NEW_MOON_JD) % SYNODIC;
        return age < 0 ? age + SYNODIC : age;
    }

    static String phaseName(double age) {
        if (age < 1.0) return "新月";
        if (age < 6.5) return "蛾眉月";
        if (age < 10.0) return "上弦月";
        if (age < 14.0) return "盈凸月";
        if (age < 17.0) return "满月";
        if (age < 21.0) return "亏凸月";
        if (age < 24.5) return "下弦月";
        if (age < 29.0) return "残月";
        return "新月";
    }

    /** HH:mm of a minute of the day, wrapped into 0..1439; "" for -1 (no event). */
    static String hhmm(int minute) {
        if (minute == -1) return "";
        int m = Math.floorMod(minute, 1440);
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    /** sunrise, sunset, moonrise, moonset, moonPhase of a place and Shanghai date. */
    static Map<String, Object> sunmoon(LocalDate date, double lat, double lon) {
        int[] sun = riseSet(false, date, lat, lon), moon = riseSet(true, date, lat, lon);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sunrise", hhmm(sun[0]));
        m.put("sunset", hhmm(sun[1]));
        m.put("moonrise", hhmm(moon[0]));
        m.put("moonset", hhmm(moon[1]));
        m.put("moonPhase", phaseName(moonAge(date)));
        return m;
    }
}
