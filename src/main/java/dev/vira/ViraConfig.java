package dev.vira;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

/**
 * The settings, taken from {@code config/vira.properties}. Changes to the file take effect while the game is
 * running: a watcher thread re-reads it when it is modified.
 *
 * <ul>
 *   <li><b>{@code enabled}</b> - the master on/off switch.</li>
 *   <li><b>{@code worldScale}</b> - resolution of the world image as a fraction of the screen resolution,
 *       {@code 0.5 .. 1.0}.</li>
 *   <li><b>{@code upscale}</b> - the upscaling filter, {@code fsr} or {@code bilinear}.</li>
 *   <li><b>{@code sharpness}</b> - upscaling sharpness, {@code 0.0 .. 1.0}, higher is sharper.</li>
 *   <li><b>{@code shadowInterval}</b> - the frame interval for the shadow map, {@code 1 .. 8}; published as the
 *       system property {@code vira.shadowInterval}.</li>
 *   <li><b>{@code frameTimes}</b> (diagnostics, default off) - frame time measurement.</li>
 *   <li><b>{@code debugGl}</b>, <b>{@code dumpShadow}</b>, <b>{@code shadowProbe}</b> (diagnostics, default off) -
 *       GL debug output, a PNG of the shadow map, shadow map samples in the log. Not on the screen.</li>
 * </ul>
 *
 * <p>Missing keys are written back with their current values.
 */
public final class ViraConfig {
    /** The upscaling filters. */
    public enum Filter { FSR, BILINEAR }

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path FILE = Paths.get("config", "vira.properties");

    // These values change while the game runs, so they are non-final and volatile,
    // to be read safely from other threads.
    private static volatile boolean enabled = true;

    private static volatile double worldScale = 1.0;
    private static volatile Filter upscale = Filter.FSR;
    private static volatile double sharpness = 0.80;
    private static volatile int shadowInterval = 2;
    private static volatile boolean frameTimes = false;
    private static volatile boolean debugGl = false;
    private static volatile boolean dumpShadow = false;
    private static volatile boolean shadowProbe = false;

    private ViraConfig() {
    }

    public static boolean enabled() { return enabled; }

    public static double worldScale() { return worldScale; }

    public static Filter upscale() { return upscale; }

    public static double sharpness() { return sharpness; }

    /** RCAS attenuation {@code [0, 2]} - inversely mapped from {@code sharpness}, because for RCAS less
        attenuation is sharper: {@code sharpness = 1} gives {@code 0}, {@code sharpness = 0} gives {@code 2}. */
    public static double rcasAttenuation() { return 2.0 * (1.0 - sharpness); }

    /** Shadow interval in frames; {@code 1} = every frame. */
    public static int shadowInterval() { return shadowInterval; }

    public static boolean frameTimes() { return frameTimes; }

    /** The filter as the old on/off switch: {@code true} is FSR, {@code false} bilinear. */
    public static boolean fsr() { return upscale == Filter.FSR; }

    public static boolean debugGl() { return debugGl; }

    public static boolean dumpShadow() { return dumpShadow; }

    public static boolean shadowProbe() { return shadowProbe; }

    // setters ---------------------------------------------------------------------------
    // Each mutation is saved immediately. Values are clamped to the same ranges
    // `read()` enforces for the hand-edited file.

    public static void setEnabled(boolean v) {
        enabled = v;
        // Only enabled and shadowInterval feed the published system property, so only their
        // setters republish.
        publish();
        save();
    }

    public static void setWorldScale(double v) {
        worldScale = clamp(v, 0.5, 1.0);
        save();
    }

    public static void setUpscale(Filter f) {
        // Null falls back to FSR, the default.
        upscale = f == null ? Filter.FSR : f;
        save();
    }

    public static void setFsr(boolean v) {
        setUpscale(v ? Filter.FSR : Filter.BILINEAR);
    }

    public static void setSharpness(double v) {
        sharpness = clamp(v, 0.0, 1.0);
        save();
    }

    public static void setShadowInterval(int v) {
        // For example, 0 becomes 1 and 12 becomes 8.
        shadowInterval = Math.max(1, Math.min(8, v));
        publish();
        save();
    }

    public static void setFrameTimes(boolean v) {
        frameTimes = v;
        save();
    }

    // The filter's name as written in the properties file (enum name lowercased).
    public static String name(Filter f) { return f.name().toLowerCase(Locale.ROOT); }

    /**
     * Publishes the shadow interval as the system property {@code vira.shadowInterval}; while Vira is disabled
     * it is {@code 1}.
     */
    private static void publish() {
        // For example, enabled=false with shadowInterval 4 publishes "1".
        System.setProperty("vira.shadowInterval", Integer.toString(enabled ? shadowInterval : 1));
    }

    public static void load() {
        read();
        publish();
        // A repeated load() re-reads and republishes but starts no second watcher. As a daemon,
        // the watcher never keeps the JVM alive.
        if (watcher == null) {
            watcher = new Thread(ViraConfig::watch, "Vira config watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private static Thread watcher;
    /**
     * -1 is a sentinel that no real modification time matches.
     */
    private static long lastModified = -1;

    // Polls the file every half second and re-reads it when it has changed.
    private static void watch() {
        while (true) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the watcher for good.
                return;
            }
            try {
                // Any difference from the recorded time triggers a re-read, including an older
                // time. A deleted file keeps the current values, and an IOException just skips
                // this poll.
                if (Files.exists(FILE) && Files.getLastModifiedTime(FILE).toMillis() != lastModified) {
                    read();
                    publish();
                    Vira.LOG.info("[Vira] config reloaded: {}", describe());
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** One line for the log. */
    public static String describe() {
        return String.format(Locale.ROOT,
            "enabled=%s, worldScale=%.2f, upscale=%s, sharpness=%.2f, shadowInterval=%d, frameTimes=%s",
            enabled, worldScale, name(upscale), sharpness, shadowInterval, frameTimes);
    }

    /**
     * Shares the class lock with save(), so a watcher re-read and a settings save never interleave
     * their file access.
     */
    private static synchronized void read() {
        Properties p = new Properties();
        try {
            if (Files.exists(FILE)) {
                try (InputStream in = Files.newInputStream(FILE)) {
                    p.load(in);
                }
                // Recorded right after loading, so the watcher does not re-read an unchanged file.
                lastModified = Files.getLastModifiedTime(FILE).toMillis();
            }
        } catch (IOException e) {
            // An unreadable file keeps the last good values.
            Vira.LOG.warn("[Vira] could not read {}: {}", FILE, e.toString());
            // Returns before any assignment, so a failed read changes no value.
            return;
        }
        // A missing key means true, and any text other than "true" in any case means false.
        enabled = Boolean.parseBoolean(p.getProperty("enabled", "true").trim());
        worldScale = clamp(parse(p.getProperty("worldScale"), 1.0), 0.5, 1.0);
        // Old `fsr=true/false` files still mean FSR/bilinear; `upscale` wins in mixed files.
        upscale = filter(p);
        sharpness = clamp(parse(p.getProperty("sharpness"), 0.80), 0.0, 1.0);
        // Parsed as a double, clamped, then truncated: "3.7" gives 3 and "0" gives 1.
        shadowInterval = (int) clamp(parse(p.getProperty("shadowInterval"), 2), 1, 8);
        frameTimes = Boolean.parseBoolean(p.getProperty("frameTimes", "false").trim());
        debugGl = Boolean.parseBoolean(p.getProperty("debugGl", "false").trim());
        dumpShadow = Boolean.parseBoolean(p.getProperty("dumpShadow", "false").trim());
        shadowProbe = Boolean.parseBoolean(p.getProperty("shadowProbe", "false").trim());
        // A key missing from the file: write the whole file back so that it lists every key.
        for (String k : new String[] { "enabled", "worldScale", "upscale", "sharpness", "shadowInterval", "frameTimes",
                "debugGl", "dumpShadow", "shadowProbe" }) {
            if (!p.containsKey(k)) {
                // A missing file counts as every key missing, so the first load creates it. save()
                // updates lastModified, so the watcher does not react to this write.
                save();
                break;
            }
        }
    }

    private static Filter filter(Properties p) {
        String raw = p.getProperty("upscale");
        if (raw == null) {
            // Files predating `upscale` carried `fsr`; absence means the FSR default.
            String old = p.getProperty("fsr");
            // An absent fsr key, or "true" in any case, gives FSR; any other value gives bilinear.
            return old == null || Boolean.parseBoolean(old.trim()) ? Filter.FSR : Filter.BILINEAR;
        }
        String name = raw.trim().toLowerCase(Locale.ROOT);
        if (name.equals("bilinear")) return Filter.BILINEAR;
        // Matching ignores case and surrounding spaces. Any other name is logged and treated as
        // fsr.
        if (!name.equals("fsr")) Vira.LOG.info("[Vira] upscale={} is not available in this version; using fsr", name);
        return Filter.FSR;
    }

    /** Rewrite the file from the current options. Preserves the keys we
     *  don't know. */
    public static synchronized void save() {
        Properties p = new Properties();
        try {
            // If the existing file cannot be read, its unknown keys are not carried over and the
            // file is rewritten with only the known ones.
            if (Files.exists(FILE)) {
                try (InputStream in = Files.newInputStream(FILE)) {
                    p.load(in);
                }
            }
        } catch (IOException ignored) {
        }
        // Migration: the old `fsr` key is replaced by `upscale`.
        p.remove("fsr");
        p.setProperty("enabled", Boolean.toString(enabled));
        // Doubles are written with two decimals, so a worldScale of 0.666 reads back as 0.67.
        p.setProperty("worldScale", String.format(Locale.ROOT, "%.2f", worldScale));
        p.setProperty("upscale", name(upscale));
        p.setProperty("sharpness", String.format(Locale.ROOT, "%.2f", sharpness));
        p.setProperty("shadowInterval", Integer.toString(shadowInterval));
        p.setProperty("frameTimes", Boolean.toString(frameTimes));
        p.setProperty("debugGl", Boolean.toString(debugGl));
        p.setProperty("dumpShadow", Boolean.toString(dumpShadow));
        p.setProperty("shadowProbe", Boolean.toString(shadowProbe));
        try {
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                p.store(out, "Vira - applied while the game runs. worldScale 0.5-1.0, upscale fsr|bilinear, sharpness 0-1, shadowInterval 1-8");
            }
            // Record our own write so the watcher does not re-read it.
            lastModified = Files.getLastModifiedTime(FILE).toMillis();
        } catch (IOException e) {
            Vira.LOG.warn("[Vira] could not save {}: {}", FILE, e.toString());
        }
    }

    private static double parse(String v, double def) {
        if (v == null) return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
