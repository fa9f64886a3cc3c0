/*
 * Runs the game with Iris, the resize fix and a 512 shadow map on the 26.2 family, then checks
 * what Iris and Vira print about shadow drawing, world resolution, the probe and the shadow map
 * dump. with appends extra arguments to the shared IRIS set, and has fails with the whole output
 * when a piece is missing.
 */
package dev.vira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Vira with the stand-in Iris and a shader pack on: status, shadow interval, shadow map dump and probe. */
class IrisIT {
    /**
     * The 512 here shows up in the expected clear line and in the dumped file's name.
     */
    private static final String[] IRIS = {"--mc", "26.2", "--iris", "--resize-fix", "--shader-pack", "--shadow-res", "512"};

    private static String[] with(String... more) {
        // copyOf pads the extra slots with nulls and arraycopy then fills them; IRIS has 7
        // entries, so adding "--frames", "60" gives 9.
        String[] args = Arrays.copyOf(IRIS, IRIS.length + more.length);
        System.arraycopy(more, 0, args, IRIS.length, more.length);
        return args;
    }

    private static void has(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), "no \"" + part + "\" in:\n" + output);
    }

    @Test
    void intervalThreeDrawsOneFrameInThreeAndTheProbeSeesTheMapKept() throws Exception {
        // An interval of 3 over 60 frames gives 60 / 3 = 20 shadow draws; scale 0.5 of the 854x480
        // window gives the 427x240 world target.
        String output = Game.run("shadowInterval=3\nshadowProbe=true\nworldScale=0.5\n", with("--frames", "60"));
        has(output, "[Iris] shadow map drawn 20 times in 60 frames", "clear 512x512 CANCELLED (shadow)", "x240 RAN",
                "world target 427x240");
        List<String> probes = output.lines().filter(l -> l.contains("[Vira] shadow map on a")).toList();
        // The test expects exactly 8 probe lines, with both drawn and skipped frames seen and no
        // empty map.
        assertEquals(8, probes.size(), output);
        assertTrue(probes.stream().anyMatch(l -> l.contains("DRAWN frame")), output);
        assertTrue(probes.stream().anyMatch(l -> l.contains("SKIPPED frame")), output);
        assertTrue(probes.stream().noneMatch(l -> l.contains("EMPTY")), output);
    }

    @Test
    void everyFrameDrawsWhileViraIsDisabledOrAtIntervalOne() throws Exception {
        // enabled=false overrides the interval of 3, and interval 1 skips nothing, so both draw
        // all 30 frames.
        has(Game.run("shadowInterval=3\nenabled=false\n", with("--frames", "30")), "[Iris] shadow map drawn 30 times in 30 frames");
        has(Game.run("shadowInterval=1\n", with("--frames", "30")), "[Iris] shadow map drawn 30 times in 30 frames");
    }

    @Test
    void aCustomImageOfTheShadowPassRedrawsOnABlockChange() throws Exception {
        // 22 instead of the 20 an interval of 3 gives on its own, the extra draws coming from the
        // redraw on a block change that the test name describes.
        has(Game.run("shadowInterval=3\n", with("--shadow-image", "--frames", "60")),
                "the shadow pass also writes shadowcolorimg", "[Iris] shadow map drawn 22 times in 60 frames");
    }

    @Test
    void irisWithoutWindowResizeFixBlocksWorldResolution() throws Exception {
        // The 26.3 family without --resize-fix must refuse world resolution and make no world
        // target; the second run, with the flag, must make one.
        String output = Game.run("worldScale=0.5\n", "--mc", "26.3", "--iris", "--frames", "5");
        has(output, "world resolution is not applied: Iris is installed without Window Resize Fix");
        assertFalse(output.contains("world target"), output);
        has(Game.run("worldScale=0.5\n", "--mc", "26.3", "--iris", "--resize-fix", "--frames", "5"), "world target 427x240");
    }

    @Test
    void dumpShadowSwitchedOnWritesThePng() throws Exception {
        // Without --frames the game waits for console commands, so the dump can be switched on by
        // editing the file mid-run; each await starts from the previous match's index.
        Game game = new Game("shadowInterval=3\n", IRIS);
        game.send("frames 5");
        int at = game.await("[client] ok", 0);
        game.edit("shadowInterval=3\ndumpShadow=true\n");
        at = game.await("config reloaded", at);
        game.send("frames 15");
        String line = game.line(game.await("shadow map dumped to", at));
        game.quit();
        // The file name carries the 512 shadow resolution; the dump line must not report an empty
        // map.
        assertTrue(Files.size(game.dir.resolve("screenshots/vira-shadowmap-512-scale100.png")) > 0, line);
        assertFalse(line.contains(" 0% of it occupied"), line);
    }
}
