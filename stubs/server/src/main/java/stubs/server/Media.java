/*
 * Part of the stand-in for the app's backend (stubs/server), for tests and the start only.
 * The files that stand-in hands out: scaled profile images, PNG QR codes made with zxing, and
 * theme zips built from the app's bundled default theme files.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Media {

    static final String STYLE_FILE = "style_describer.txt";

    private Media() {
    }

    /** A copy of the image whose longer side is size pixels, as JPEG bytes. */
    static byte[] scaledJpeg(BufferedImage source, int size) {
        double factor = (double) size / Math.max(source.getWidth(), source.getHeight());
        int width = Math.max(1, (int) Math.round(source.getWidth() * factor));
        int height = Math.max(1, (int) Math.round(source.getHeight() * factor));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return write(scaled, "jpg");
    }

    /** A QR code of data, size pixels square, dark modules in body colour on the background colour. */
    static byte[] qrPng(String data, int size, int body, int background) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size,
                Map.of(EncodeHintType.MARGIN, 1, EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? body : background);
            }
        }
        return write(image, "png");
    }

    /** A plain picture of a sub-theme for the store: its background with a primary colour panel. */
    static byte[] themePng(JsonObject style) {
        BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(color(style, "background", 0x808080)));
        g.fillRect(0, 0, 360, 640);
        g.setColor(new java.awt.Color(color(style, "primary_1", 0xC0C0C0)));
        g.fillRect(40, 200, 280, 240);
        g.dispose();
        return write(image, "png");
    }

    /** "#RRGGBB" (or "#AARRGGBB", alpha dropped) as an RGB int, or fallback when absent or malformed. */
    static int color(JsonObject object, String key, int fallback) {
        try {
            String hex = object.get(key).getAsString().substring(1);
            return (int) (Long.parseLong(hex, 16) & 0xFFFFFF);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The bundled style_describer.txt as JSON, or an empty object when the assets do not hold one. */
    static JsonObject bundledStyle(File assetsDir) {
        File file = new File(assetsDir, STYLE_FILE);
        try {
            return file.isFile() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    /**
     * A theme zip: one folder per sub-theme (e.g. dark/, light/) holding every file of the assets
     * folder's root, with that sub-theme's style written into style_describer.txt. The app unzips it
     * into the theme's folder, whose sub-folders are then checked per sub-theme.
     */
    static byte[] themeZip(File assetsDir, Map<String, JsonObject> styles) {
        File[] files = assetsDir.listFiles(File::isFile);
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, JsonObject> style : styles.entrySet()) {
                String folder = style.getKey() + "/";
                zip.putNextEntry(new ZipEntry(folder));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(folder + STYLE_FILE));
                zip.write(style.getValue().toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                for (File file : files) {
                    if (!file.getName().equals(STYLE_FILE)) {
                        zip.putNextEntry(new ZipEntry(folder + file.getName()));
                        zip.write(Files.readAllBytes(file.toPath()));
                        zip.closeEntry();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] write(BufferedImage image, String format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
