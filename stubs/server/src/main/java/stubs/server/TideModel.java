/*
 * Synthetic tide, current, wave and fishing-score bodies for a point, built from no tide-table
 * data: the constructor hashes lat/lon, rounded to 1/1000 degree by Noise.seed, into four
 * constituent amplitudes and phase lags, a mean level z0, a current factor and a flood direction,
 * so the same place always gets the same tide. at() sums the four cosines for height and their
 * time derivatives for rate. peaks() finds highs and lows where that rate changes sign between
 * whole minutes. day, forecastDay and fishingScore sample these into ordered maps, and
 * fishingScore also draws on Astro's moon age, transits and rise/set times.
 */
package stubs.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Harmonic tide of a place: M2, S2, K1 and O1 with amplitudes and phase lags derived from lat/lon,
 * driven by the mean longitudes of sun and moon so spring tides follow new and full moon.
 */
final class TideModel {
    /** Angular speeds in degrees per hour: M2, S2, K1, O1. */
    private static final double[] SPEED = {28.9841042, 30.0, 15.0410686, 13.9430356};
    private static final double D = Math.PI / 180;

    final double lat, lon;
    private final double[] amp = new double[4], lag = new double[4];
    private final double z0, currentK, floodDir;

    TideModel(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        long s = Noise.seed(lat, lon, 1000);
        amp[0] = 0.6 + 1.6 * Noise.u(s, 0);
        amp[1] = amp[0] * (0.3 + 0.15 * Noise.u(s, 1));
        amp[2] = 0.15 + 0.45 * Noise.u(s, 2);
        amp[3] = amp[2] * (0.6 + 0.3 * Noise.u(s, 3));
        lag[0] = 360 * Noise.u(s, 4);
        lag[1] = lag[0] + 20 + 30 * Noise.u(s, 5); // spring tide 1-2 days after syzygy
        lag[2] = 360 * Noise.u(s, 6);
        lag[3] = lag[2] - 10 + 20 * Noise.u(s, 7);
        z0 = amp[0] + amp[1] + amp[2] + amp[3] + 0.2 + 0.3 * Noise.u(s, 8);
        currentK = 25 + 30 * Noise.u(s, 9); // cm/s of current per m/h of level change
        floodDir = 360 * Noise.u(s, 10);
    }

    /** {height m, rate m/h} at a Julian day. */
    double[] at(double jd) {
        double d = jd - 2451545.0;
        double frac = (jd + 0.5) - Math.floor(jd + 0.5);
        double t = 180 + 360 * frac;                 // mean solar hour angle at Greenwich
        double sm = 218.3165 + 13.17639648 * d;      // mean longitude of the moon
        double h = 280.4665 + 0.98564736 * d;        // mean longitude of the sun
        double[] v = {2 * t - 2 * sm + 2 * h, 2 * t, t + h + 90, t + h - 2 * sm - 90};
        double height = z0, rate = 0;
        for (int i = 0; i < 4; i++) {
            double arg = (v[i] - lag[i]) * D;
            height += amp[i] * Math.cos(arg);
            rate -= amp[i] * SPEED[i] * D * Math.sin(arg);
        }
        return new double[] {height, rate};
    }

    double height(LocalDate date, double minute) { return at(Astro.jd(date, minute))[0]; }

    double rate(LocalDate date, double minute) { return at(Astro.jd(date, minute))[1]; }

    /** Highs and lows with minute offsets from the date's midnight in [from, to). */
    List<Map<String, Object>> peaks(LocalDate date, int from, int to) {
        List<Map<String, Object>> out = new ArrayList<>();
        double prev = rate(date, from);
        for (int m = from + 1; m <= to; m++) {
            double cur = rate(date, m);
            if ((prev > 0 && cur <= 0) || (prev < 0 && cur >= 0)) {
                double exact = m - 1 + prev / (prev - cur);
                int minute = (int) Math.round(exact);
                if (minute >= from && minute < to) {
                    out.add(peak(minute, height(date, exact), prev > 0));
                }
            }
            prev = cur;
        }
        return out;
    }

    static Map<String, Object> peak(int minute, double height, boolean high) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("minutes", minute);
        p.put("height", Noise.r2(height));
        p.put("type", high ? 1 : 0);
        return p;
    }

    /** Highest high minus lowest low of a day's peaks (0 when either is missing). */
    static double range(List<Map<String, Object>> peaks) {
        double hi = Double.NEGATIVE_INFINITY, lo = Double.POSITIVE_INFINITY;
        for (Map<String, Object> p : peaks) {
            double h = (Double) p.get("height");
            if ((Integer) p.get("type") == 1) hi = Math.max(hi, h); else lo = Math.min(lo, h);
        }
        return Double.isInfinite(hi) || Double.isInfinite(lo) ? 0 : hi - lo;
    }

    static String tideType(double range) {
        return range < 1.8 ? "小潮" : range < 3.2 ? "中潮" : "大潮";
    }

    /** api/tides body: date, weather, data {peakPoints, tidePoints, currentPoints, wavePoints}. */
    Map<String, Object> day(LocalDate date, Weather weather) {
        List<Object> tide = new ArrayList<>(), current = new ArrayList<>(), waves = new ArrayList<>();
        for (int m = 0; m <= 1440; m += 10) {
            double[] hr = at(Astro.jd(date, m));
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("minutes", m);
            p.put("height", Noise.r3(hr[0]));
            p.put("speed", Noise.r3(hr[1]));
            tide.add(p);
        }
        for (int m = 0; m < 1440; m += 5) {
            double rate = rate(date, m);
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("minutes", m);
            p.put("speed", Noise.r1(Math.abs(rate) * currentK));
            p.put("direction", Noise.r1(rate >= 0 ? floodDir : (floodDir + 180) % 360));
            current.add(p);
        }
        for (int hour = 0; hour < 24; hour++) {
            Weather.Hour w = weather.at(date.atTime(hour, 0));
            double windMs = w.windKmh / 3.6;
            double windHs = 0.05 + 0.012 * windMs * windMs;
            double swellHs = 0.2 + 0.5 * w.swell;
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("minutes", hour * 60);
            p.put("hs", Noise.r2(Math.hypot(windHs, swellHs)));
            p.put("swellHs", Noise.r2(swellHs));
            p.put("windHs", Noise.r2(windHs));
            p.put("period", Noise.r1(3.5 + 5 * swellHs + 2 * windHs));
            p.put("waveDir", Noise.r1(w.windDir));
            p.put("swellDir", Noise.r1((w.windDir + 25 + 40 * w.swell) % 360));
            p.put("windSpeed", Noise.r1(w.windKmh));
            p.put("oceanCurrentSpeed", Noise.r2(Math.abs(rate(date, hour * 60)) * currentK / 100));
            waves.add(p);
        }
        Map<String, Object> info = Astro.sunmoon(date, lat, lon);
        Weather.Hour noon = weather.at(date.atTime(12, 0));
        info.put("windDir", Weather.dirText(noon.windDir).replace("风", ""));
        info.put("windScale", Weather.beaufort(noon.windKmh));
        info.put("windSpeed", Noise.r1(noon.windKmh));
        info.put("waterTemp", weather.waterTemp(date));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("peakPoints", peaks(date, 0, 1440));
        data.put("tidePoints", tide);
        data.put("currentPoints", current);
        data.put("wavePoints", waves);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("date", date.toString());
        res.put("weather", info);
        res.put("data", data);
        return res;
    }

    /** One forecast day: peaks, 48 half-hourly heights, the neighbouring peaks outside the day. */
    Map<String, Object> forecastDay(LocalDate date) {
        List<Double> half = new ArrayList<>();
        for (int m = 0; m < 1440; m += 30) half.add(Noise.r2(height(date, m)));
        List<Map<String, Object>> before = peaks(date, -1440, 0), after = peaks(date, 1440, 2880);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("date", date.toString());
        d.put("peakPoints", peaks(date, 0, 1440));
        d.put("halfHourly", half);
        d.put("leadingPeak", before.isEmpty() ? null : before.get(before.size() - 1));
        d.put("trailingPeak", after.isEmpty() ? null : after.get(0));
        d.put("source", "harmonic");
        return d;
    }

    /** api/fishing-score/24h body: solunar periods, tide type, 24 hourly scores. */
    Map<String, Object> fishingScore(LocalDate date) {
        List<Map<String, Object>> peaks = peaks(date, 0, 1440);
        double range = range(peaks);
        double age = Astro.moonAge(date);
        double syzygy = Math.min(Math.min(age, Astro.SYNODIC - age), Math.abs(age - Astro.SYNODIC / 2));
        String type = tideType(range);
        double maxRange = 2 * (amp[0] + amp[1] + amp[2] + amp[3]);
        int tideScore = (int) Math.round(50 * Noise.clamp(range / maxRange, 0, 1));
        int activityScore = (int) Math.round(50 * Noise.clamp(1 - syzygy / 7.4, 0, 1));

        int[] transit = Astro.moonTransits(date, lon), moonRs = Astro.riseSet(true, date, lat, lon);
        int[] sunRs = Astro.riseSet(false, date, lat, lon);
        List<String> major = new ArrayList<>(), minor = new ArrayList<>();
        List<int[]> majorWin = new ArrayList<>(), minorWin = new ArrayList<>();
        for (int t : transit) if (t >= 0) { major.add(window(t, 60)); majorWin.add(new int[] {t - 60, t + 60}); }
        for (int t : moonRs) if (t >= 0) { minor.add(window(t, 30)); minorWin.add(new int[] {t - 30, t + 30}); }

        double maxRate = 1e-6;
        double[] rates = new double[24];
        for (int h = 0; h < 24; h++) {
            rates[h] = Math.abs(rate(date, h * 60 + 30));
            maxRate = Math.max(maxRate, rates[h]);
        }
        List<Map<String, Object>> hourly = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            double score = 25 + 0.25 * (tideScore + activityScore) + 20 * rates[h] / maxRate;
            if (overlaps(majorWin, h)) score += 15; else if (overlaps(minorWin, h)) score += 8;
            for (int t : sunRs) if (t >= 0 && Math.abs(h * 60 + 30 - t) <= 90) score += 8;
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("hour", h);
            e.put("time", String.format("%02d:00", h));
            e.put("score", (int) Math.round(Noise.clamp(score, 0, 100)));
            hourly.add(e);
        }
        Map<String, Object> solunar = new LinkedHashMap<>();
        solunar.put("major", major);
        solunar.put("minor", minor);
        Map<String, Object> tt = new LinkedHashMap<>();
        tt.put("tideType", type);
        tt.put("activity", type.equals("大潮") ? "活汛" : type.equals("小潮") ? "死汛" : "平汛");
        tt.put("moonPhase", Astro.phaseName(age));
        tt.put("totalTideScore", tideScore + activityScore);
        tt.put("tideScore", tideScore);
        tt.put("activityScore", activityScore);
        tt.put("moonAge", Noise.r1(age));
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("solunar", solunar);
        res.put("tideType", tt);
        res.put("hourlyScores", hourly);
        return res;
    }

    private static String window(int centre, int half) {
        return Astro.hhmm(centre - half) + "-" + Astro.hhmm(centre + half);
    }

    /** Whether the hour [h:00, h+1:00) overlaps any window (windows may cross midnight). */
    private static boolean overlaps(List<int[]> windows, int h) {
        for (int[] w : windows) {
            for (int shift = -1440; shift <= 1440; shift += 1440) {
                if (w[0] + shift < h * 60 + 60 && w[1] + shift > h * 60) return true;
            }
        }
        return false;
    }
}
