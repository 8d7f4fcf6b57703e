// Part of the stand-in for the app's backend, used by the tests and the start command:
// uploaded images kept in memory, their thumbnails, and generated solid-colour PNGs.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Images are served at /images/&lt;name&gt;. Uploads get a server id (client file names repeat);
 * "solid/&lt;rrggbb&gt;.png" (400 px) and "solid/&lt;rrggbb&gt;_s.png" (100 px) are drawn on demand.
 */
public class Images {
    /** Longest side of a small variant. */
    private static final int SMALL = 200;

    private final Map<String, byte[]> store = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();

    /** Stores an upload and its small variant; returns their paths {large, small}. */
    public String[] add(byte[] data) {
        String id = String.format("%08x%016x", System.currentTimeMillis() / 1000, counter.incrementAndGet());
        String name = id + "." + extension(data), small = id + "_s.png";
        store.put(name, data);
        byte[] thumb = thumbnail(data);
        if (thumb == null)
            small = name;
        else
            store.put(small, thumb);
        return new String[] { "/images/" + name, "/images/" + small };
    }

    /** Path of a generated solid-colour picture ("#rrggbb" or "rrggbb"). */
    public static String solidPath(String color, boolean small) {
        return "/images/solid/" + color.replace("#", "").toLowerCase() + (small ? "_s" : "") + ".png";
    }

    /** Bytes for a name under /images/, or null. */
    public byte[] get(String name) {
        byte[] b = store.get(name);
        if (b == null && name.matches("solid/[0-9a-f]{6}(_s)?\\.png")) {
            b = solid(Integer.parseInt(name.substring(6, 12), 16), name.contains("_s") ? 100 : 400);
            store.put(name, b);
        }
        return b;
    }

    /** Content type from the magic bytes (uploads declare image/jpeg but carry PNG). */
    public static String contentType(byte[] b) {
        String ext = extension(b);
        return ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg" : ext.equals("gif") ? "image/gif" : "application/octet-stream";
    }

    static String extension(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            return "png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff)
            return "jpg";
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
            return "gif";
        return "bin";
    }

    /** A PNG scaled to SMALL px on its longest side, or null when it cannot be decoded or is small already. */
    static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null || Math.max(src.getWidth(), src.getHeight()) <= SMALL)
                return null;
            double f = (double) SMALL / Math.max(src.getWidth(), src.getHeight());
            int w = Math.max(1, (int) Math.round(src.getWidth() * f)), h = Math.max(1, (int) Math.round(src.getHeight() * f));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            return png(dst);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] solid(int rgb, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, size, size);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
