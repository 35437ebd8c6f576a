package stubs.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deterministic weather of a place: a climatology by latitude and season, a daily cycle and
 * smooth noise over time seeded by the place, so the same place and hour always give the same
 * weather.
 */
final class Weather {
    private static final String[] DIRS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};
    private static final double[] BEAUFORT_KMH = {1, 6, 12, 20, 29, 39, 50, 62, 75, 89, 103, 118};

    final double lat, lon;
    private final long seed;

    Weather(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        this.seed = Noise.seed(lat, lon, 20);
    }

    static final class Hour {
        double temp, cloud, humidity, windKmh, windDir, precip, pressure, swell;
        int uv;
        String text;
    }

    /** +1 in mid January (coldest), -1 in mid July. */
    private static double winter(int dayOfYear) { return Math.cos(2 * Math.PI * (dayOfYear - 20) / 365.25); }

    Hour at(LocalDateTime t) {
        double hrs = t.toEpochSecond(ZoneOffset.ofHours(8)) / 3600.0;
        double w = winter(t.getDayOfYear());
        double north = Math.max(0, lat - 18);
        Hour h = new Hour();
        h.cloud = Noise.clamp(0.65 * Noise.smooth(seed + 3, hrs / 10) + 0.35 * Noise.smooth(seed + 4, hrs / 37)
                - 0.08 * w, 0, 1);
        double anomaly = (Noise.smooth(seed + 1, hrs / 72) - 0.5) * 6 + (Noise.smooth(seed + 2, hrs / 20) - 0.5) * 2;
        double diurnal = (3.5 - 2 * h.cloud) * Math.cos(2 * Math.PI * (t.getHour() + t.getMinute() / 60.0 - 14) / 24);
        h.temp = 26 - 0.72 * north - (4 + 0.5 * north) * w + anomaly + diurnal;
        h.humidity = Noise.clamp(58 + 32 * h.cloud - 10 * w - 2 * diurnal, 25, 98);
        h.windDir = ((10 + (1 - w) / 2 * 150 + (Noise.smooth(seed + 5, hrs / 30) - 0.5) * 120) % 360 + 360) % 360;
        h.windKmh = 5 + 24 * Noise.smooth(seed + 6, hrs / 15) + 6 * Math.max(0, w) + 5 * h.cloud;
        h.precip = h.cloud > 0.72 ? Noise.r1((h.cloud - 0.72) * 25) : 0;
        h.pressure = Noise.r1(1013 + 10 * w - 8 * (h.cloud - 0.5) - anomaly);
        h.swell = Noise.smooth(seed + 7, hrs / 48);
        double alt = Astro.sunAltitude(Astro.jd(t.toLocalDate(), t.getHour() * 60 + t.getMinute()), lat, lon);
        h.uv = alt <= 0 ? 0 : (int) Math.round(11.5 * Math.sin(Math.toRadians(alt)) * (1 - 0.6 * h.cloud));
        h.text = text(h);
        return h;
    }

    private static String text(Hour h) {
        if (h.precip > 0) {
            if (h.temp < 1) return "小雪";
            if (h.precip < 2.5) return h.temp > 24 ? "雷阵雨" : "小雨";
            return h.precip < 6 ? "中雨" : "大雨";
        }
        return h.cloud < 0.3 ? "晴" : h.cloud < 0.55 ? "多云" : "阴";
    }

    static String dirText(double deg) { return DIRS[(int) Math.round(((deg % 360) + 360) % 360 / 45) % 8]; }

    static int beaufort(double kmh) {
        int b = 0;
        while (b < BEAUFORT_KMH.length && kmh >= BEAUFORT_KMH[b]) b++;
        return b;
    }

    /** Sea surface temperature (°C) of the date, never below 0.5. */
    double waterTemp(LocalDate date) {
        double north = Math.max(0, lat - 18);
        double t = 27.5 - 0.55 * north - (2.5 + 0.35 * north) * Math.cos(2 * Math.PI * (date.getDayOfYear() - 50) / 365.25)
                + (Noise.smooth(seed + 8, date.toEpochDay() / 9.0) - 0.5);
        return Noise.r1(Math.max(0.5, t));
    }

    private static int round(double v) { return (int) Math.round(v); }

    /** api/weather/now: the current Shanghai hour. */
    Map<String, Object> now(LocalDateTime now) {
        Hour h = at(now.truncatedTo(ChronoUnit.HOURS));
        Map<String, Object> day = daily(now.toLocalDate(), 1).get(0);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("temp", round(h.temp));
        double feels = h.temp < 20 ? h.temp - h.windKmh / 10 : h.temp + (h.humidity - 60) / 10;
        m.put("feelsLike", round(feels));
        m.put("humidity", round(h.humidity));
        m.put("windDir", dirText(h.windDir));
        m.put("windScale", beaufort(h.windKmh));
        m.put("windSpeed", Noise.r1(h.windKmh));
        m.put("text", h.text);
        m.put("tempMin", day.get("tempMin"));
        m.put("tempMax", day.get("tempMax"));
        return m;
    }

    /** api/weather/hourly: the 24 hours of the current Shanghai day, 00:00 to 23:00. */
    List<Map<String, Object>> hourly(LocalDateTime now) {
        List<Map<String, Object>> out = new ArrayList<>();
        LocalDateTime start = now.toLocalDate().atStartOfDay();
        for (int i = 0; i < 24; i++) {
            LocalDateTime t = start.plusHours(i);
            Hour h = at(t);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("hour", String.format("%02d:00", t.getHour()));
            m.put("temp", round(h.temp));
            m.put("text", h.text);
            m.put("windDir", dirText(h.windDir));
            m.put("windScale", String.valueOf(beaufort(h.windKmh)));
            m.put("windSpeed", Noise.r1(h.windKmh));
            m.put("humidity", round(h.humidity));
            m.put("pressure", h.pressure);
            m.put("uvIndex", h.uv);
            out.add(m);
        }
        return out;
    }

    /** api/weather/daily: days from the given Shanghai date. */
    List<Map<String, Object>> daily(LocalDate from, int days) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int d = 0; d < days; d++) {
            LocalDate date = from.plusDays(d);
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, hum = 0, rain = 0;
            int uv = 0;
            for (int hr = 0; hr < 24; hr++) {
                Hour h = at(date.atTime(hr, 0));
                min = Math.min(min, h.temp);
                max = Math.max(max, h.temp);
                hum += h.humidity / 24;
                rain += h.precip;
                uv = Math.max(uv, h.uv);
            }
            Hour noon = at(date.atTime(13, 0)), night = at(date.atTime(22, 0));
            int scale = beaufort(noon.windKmh);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fxDate", date.toString());
            m.put("tempMax", round(max));
            m.put("tempMin", round(min));
            m.put("textDay", noon.text);
            m.put("textNight", night.text);
            m.put("windDirDay", dirText(noon.windDir));
            m.put("windScaleDay", scale + "-" + (scale + 1));
            m.put("humidity", round(hum));
            m.put("precip", Noise.r1(rain));
            m.put("uvIndex", uv);
            out.add(m);
        }
        return out;
    }
}
