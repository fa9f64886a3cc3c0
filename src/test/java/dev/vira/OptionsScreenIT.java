/*
 * Drives Vira's options screen through the game's console, opening it with "config vira", setting
 * rows by number with "set", then closing, and checks both the printed rows and what was saved to
 * config/vira.properties. The second test checks the row text when the game draws through Vulkan.
 */
package dev.vira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Vira's options screen, opened from the mod list's Config button of the stand-in client. */
class OptionsScreenIT {
    @Test
    void rowsChangedOnTheScreenAreShownAndSaved() throws Exception {
        Game game = new Game(null, "--mc", "26.1");
        // Row 2 set to 70 means 0.70 of each side, so 0.70 x 0.70 = 49% of the pixels; row 5 set
        // to 9 shows and saves as 8, the highest interval; rows 4 and 6 are untouched and keep
        // their defaults.
        game.send("config vira").send("set 1 false").send("set 2 70").send("set 3 1").send("set 5 9").send("close");
        String output = game.quit();
        for (String row : new String[] {"[1] Vira: OFF", "[2] World Resolution: 70% (49% of the pixels)",
                "[3] Upscaling: Bilinear", "[4] Sharpness: 80%", "[5] Shadow Interval: Every 8 Frames", "[6] Frame Times: OFF",
                "Renders the world at this share"}) {
            assertTrue(output.contains(row), "no \"" + row + "\" in:\n" + output);
        }
        // Reading the file back checks that the screen's changes were saved to disk.
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(game.dir.resolve("config/vira.properties"))) {
            saved.load(in);
        }
        assertEquals("false", saved.getProperty("enabled"));
        assertEquals("0.70", saved.getProperty("worldScale"));
        assertEquals("bilinear", saved.getProperty("upscale"));
        assertEquals("8", saved.getProperty("shadowInterval"));
    }

    @Test
    void drawingThroughVulkanTheEnabledRowSaysWhyItIsBlocked() throws Exception {
        // 26.2 with --vulkan, so Vira's first row shows it blocked.
        Game game = new Game(null, "--mc", "26.2", "--vulkan");
        game.send("config vira").send("close");
        String output = game.quit();
        assertTrue(output.contains("[1] Vira: blocked (Vulkan)"), output);
        // Matches the exact printed text, including the separator line of six spaces between the
        // frame-times description and the Vulkan message.
        assertTrue(output.contains("Logs what the frames cost every five seconds.\n      \n"
                + "      World Resolution is not applied: the game draws through Vulkan. Vira needs OpenGL: Video Settings, Graphics API, OpenGL."), output);
    }
}
