package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Satellite history: capture dates of a place and 256x256 JPEG tiles drawn from x, y and date. */
final class Tiles {
    private Tiles() {}

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Six capture dates, newest first, spaced 25-44 days apart; the place sets offset and spacing. */
    static List<String> dates(double lat, double lon, LocalDate today) {
        long s = Noise.seed(lat, lon, 100);
        int offset = 2 + (int) (Noise.u(s, 1) * 10), step = 25 + (int) (Noise.u(s, 2) * 20);
        List<String> out = new ArrayList<>();
        for (int k = 0; k < 6; k++) out.add(today.minusDays(offset + (long) k * step).toString());
        return out;
    }

    /**
     * Land and sea from fractal noise over world pixel coordinates (so neighbouring tiles join),
     * season-tinted land, and date-dependent clouds. Every pixel stays well above the app's
     * darkness threshold (mean channel 10).
     */
    static byte[] jpeg(LocalDate date, int z, int x, int y, int quality) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        double scale = Math.pow(2, 14 - z) / 600.0;      // features about 600 px across at zoom 14
        long cloudSeed = Noise.mix(date.toEpochDay());
        double green = 0.5 + 0.5 * -Math.cos(2 * Math.PI * (date.getDayOfYear() - 20) / 365.25);
        for (int py = 0; py < 256; py++) {
            for (int px = 0; px < 256; px++) {
                double gx = ((long) x * 256 + px) * scale, gy = ((long) y * 256 + py) * scale;
                double land = Noise.fbm(0x5EAL, gx, gy, 4);
                double detail = Noise.smooth2(0xDE7L, gx * 16, gy * 16);
                double r, g, b;
                if (land < 0.52) {
                    double depth = (0.52 - land) / 0.52;
                    r = 40 - 20 * depth; g = 95 - 30 * depth + 10 * detail; b = 130 - 10 * depth + 10 * detail;
                } else if (land < 0.54) {
                    r = 200; g = 190; b = 150;          // beach
                } else {
                    double v = 0.7 + 0.3 * detail;
                    r = (110 - 40 * green) * v; g = (105 + 40 * green) * v; b = (70 - 10 * green) * v;
                }
                double cloud = Noise.clamp((Noise.fbm(cloudSeed, gx * 0.7, gy * 0.7, 3) - 0.55) * 5, 0, 0.85);
                r += (235 - r) * cloud; g += (238 - g) * cloud; b += (242 - b) * cloud;
                img.setRGB(px, py, ((int) r << 16) | ((int) g << 8) | (int) b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            ImageWriteParam p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), p);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
