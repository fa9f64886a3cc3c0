/*
 * Checks how ViraConfig reads, clamps, migrates and writes config/vira.properties, and what its
 * setters save and publish. Each test writes the file and calls ViraConfig.load(), then checks the
 * getters or reads the file back; the file is deleted before each test so none sees another's
 * settings.
 */
package dev.vira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of config/vira.properties; surefire runs these in a game folder of their own (target/test-game). */
class ViraConfigTest {
    /**
     * A relative path, so it resolves in the folder the tests run in.
     */
    private static final Path FILE = Path.of("config", "vira.properties");

    @BeforeEach
    void noFile() throws IOException {
        Files.deleteIfExists(FILE);
    }

    private static void write(String text) throws IOException {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, text);
        ViraConfig.load();
    }

    private static Properties file() throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(FILE)) {
            p.load(in);
        }
        return p;
    }

    @Test
    void defaultsAreWrittenBackForMissingKeysAndUnknownKeysKept() throws IOException {
        // Loading fills in every missing key with its default and writes the file back, keeping
        // keys it does not know.
        write("worldScale=0.75\nsomeoneElses=kept\n");
        Properties p = file();
        assertEquals("0.75", p.getProperty("worldScale"));
        assertEquals("true", p.getProperty("enabled"));
        assertEquals("fsr", p.getProperty("upscale"));
        assertEquals("0.80", p.getProperty("sharpness"));
        assertEquals("2", p.getProperty("shadowInterval"));
        assertEquals("false", p.getProperty("frameTimes"));
        assertEquals("false", p.getProperty("debugGl"));
        assertEquals("false", p.getProperty("dumpShadow"));
        assertEquals("false", p.getProperty("shadowProbe"));
        assertEquals("kept", p.getProperty("someoneElses"));
    }

    @Test
    void valuesAreClampedAndJunkFallsBackToTheDefault() throws IOException {
        // Out-of-range values are clamped: worldScale 0.1 rises to 0.5, sharpness 7 falls to 1.0,
        // interval 20 falls to 8; the unknown upscale name gives the default, FSR.
        write("worldScale=0.1\nsharpness=7\nshadowInterval=20\nupscale=dlss\n");
        assertEquals(0.5, ViraConfig.worldScale());
        assertEquals(1.0, ViraConfig.sharpness());
        assertEquals(8, ViraConfig.shadowInterval());
        assertEquals(ViraConfig.Filter.FSR, ViraConfig.upscale());
        // An unparsable worldScale falls back to its default 1.0, while interval 0 is clamped up
        // to 1, not reset to the default 2.
        write("worldScale=half\nshadowInterval=0\n");
        assertEquals(1.0, ViraConfig.worldScale());
        assertEquals(1, ViraConfig.shadowInterval());
    }

    @Test
    void theOldFsrKeyIsMigratedAndUpscaleWinsOverIt() throws IOException {
        // fsr=false is migrated to upscale=bilinear and the fsr key is dropped from the file; when
        // both keys are present, upscale decides.
        write("fsr=false\n");
        assertEquals(ViraConfig.Filter.BILINEAR, ViraConfig.upscale());
        assertFalse(ViraConfig.fsr());
        assertFalse(file().containsKey("fsr"));
        assertEquals("bilinear", file().getProperty("upscale"));
        write("fsr=false\nupscale=fsr\n");
        assertEquals(ViraConfig.Filter.FSR, ViraConfig.upscale());
    }

    @Test
    void diagnosticSwitchesAreRead() throws IOException {
        write("debugGl=true\ndumpShadow=true\nshadowProbe=true\n");
        assertTrue(ViraConfig.debugGl());
        assertTrue(ViraConfig.dumpShadow());
        assertTrue(ViraConfig.shadowProbe());
    }

    @Test
    void settersSaveAndPublishTheShadowInterval() throws IOException {
        // An empty file starts every setting from its default.
        write("");
        ViraConfig.setFsr(false);
        // 0.3 is clamped to 0.5 and saved with two decimals as 0.50.
        ViraConfig.setWorldScale(0.3);
        ViraConfig.setShadowInterval(3);
        Properties p = file();
        assertEquals("bilinear", p.getProperty("upscale"));
        assertEquals("0.50", p.getProperty("worldScale"));
        // The interval is also published as the vira.shadowInterval system property; disabling
        // Vira publishes 1, so every frame draws its shadow map.
        assertEquals("3", System.getProperty("vira.shadowInterval"));
        ViraConfig.setEnabled(false);
        assertEquals("1", System.getProperty("vira.shadowInterval"));
        assertEquals("false", file().getProperty("enabled"));
        // ViraConfig's state and the system property stay in the JVM after the test, so Vira is
        // switched back on here.
        ViraConfig.setEnabled(true);
    }
}
