/*
 * Starts the game on each version family with the built jar and checks the lines Vira prints about
 * its start, mixins, world resolution, upscaling, Vulkan, the frame ledger and GL debug output.
 * One-shot checks use Game.run with --frames; the two mid-run tests keep the Game, edit
 * config/vira.properties while it runs and follow the printed lines with chained await indexes.
 */
package dev.vira;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The mod started by the stand-in NeoForge client from the built jar: start, family and mixins, settings file,
 * world resolution, status, frame ledger, GL debug output.
 */
class StartIT {
    private static void has(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), "no \"" + part + "\" in:\n" + output);
    }

    @Test
    void startsOnEachFamilyWithItsOwnMixins() throws Exception {
        // Each pair is a family and the count of mixins from dev.vira.mixin expected to apply on
        // it without Iris.
        String[][] families = {{"26.1", "2"}, {"26.2", "3"}, {"26.3", "3"}};
        for (String[] f : families) {
            has(Game.run(null, "--mc", f[0], "--frames", "1"),
                    "[Vira] 1.2.2 for Minecraft " + f[0] + " (family " + f[0] + ") - enabled=true",
                    "classes said " + f[0],
                    "mixins in dev.vira.mixin: " + f[1] + " for this game");
        }
        // With Iris on 26.3 the count rises to 11.
        has(Game.run(null, "--mc", "26.3", "--iris", "--frames", "1"), "Iris present", "mixins in dev.vira.mixin: 11 for this game");
    }

    @Test
    void worldResolutionWithFsr() throws Exception {
        // Half of the 854x480 window is 427x240; the upscale line shows FSR with the default 80%
        // sharpening.
        has(Game.run("worldScale=0.5\nupscale=fsr\n", "--mc", "26.1", "--frames", "90"),
                "world target 427x240 for a 854x480 window",
                "upscale: FSR (EASU + RCAS, sharpening 80%)",
                "upscale drawn; window carries the world");
    }

    @Test
    void worldResolutionWithBilinear() throws Exception {
        // 0.6 x 854 = 512.4, printed as 512, and 0.6 x 480 = 288.
        has(Game.run("worldScale=0.6\nupscale=bilinear\n", "--mc", "26.2", "--frames", "90"),
                "world target 512x288", "upscale: bilinear", "upscale drawn; window carries the world");
    }

    @Test
    void anEditWhileRunningTakesEffectAndScaleOneReleasesTheTarget() throws Exception {
        // No --frames, so the game stays up for commands; scale 1.0 must release the world target
        // after a few more frames.
        Game game = new Game("worldScale=0.5\n", "--mc", "26.3");
        game.send("frames 20");
        int at = game.await("world target 427x240", 0);
        game.edit("worldScale=1.0\n");
        at = game.await("config reloaded: enabled=true, worldScale=1.00", at);
        game.send("frames 5");
        game.await("world target released; rendering at native size", at);
        game.quit();
    }

    @Test
    void vulkanLeavesWorldResolutionOff() throws Exception {
        // Drawing through Vulkan must turn world resolution off, so no world target line may
        // appear.
        String output = Game.run("worldScale=0.5\n", "--mc", "26.2", "--vulkan", "--frames", "30");
        has(output, "world resolution is not applied: the game is drawing through Vulkan");
        assertFalse(output.contains("world target"), output);
    }

    @Test
    void frameLedgerTimesTheGpu() throws Exception {
        // A long run at half scale, checked for a ledger line that times the GPU world pass and
        // names the world size and filter.
        has(Game.run("worldScale=0.5\nframeTimes=true\n", "--mc", "26.3", "--frames", "330"),
                "[Vira] frame ledger", "GPU world", "world 427x240 (fsr)");
    }

    @Test
    void frameLedgerSwitchedOffAndOnStartsAFreshWindow() throws Exception {
        // Turns the ledger off and on again mid-run, each time waiting for the reload line before
        // drawing more frames.
        Game game = new Game("frameTimes=true\n", "--mc", "26.1");
        int at = game.send("frames 120").await("[client] ok", 0);
        game.edit("frameTimes=false\n");
        at = game.await("frameTimes=false", at);
        at = game.send("frames 1").await("[client] ok", at);
        game.edit("frameTimes=true\n");
        at = game.await("frameTimes=true", at);
        at = game.send("frames 1").await("[client] ok", at);
        // Sleeps just past the five-second interval the options screen gives for the ledger, so
        // the next frame prints it.
        Thread.sleep(5_100);
        game.send("frames 1");
        String ledger = game.line(game.await("[Vira] frame ledger", at));
        game.quit();
        // the two frames since it was switched on again, not the 120 before it was switched off
        assertTrue(ledger.contains(" s, 2 frames): too few frames to judge"), ledger);
    }

    @Test
    void glDebugOutput() throws Exception {
        has(Game.run("debugGl=true\n", "--mc", "26.1", "--frames", "5"), "GL debug output on");
    }
}
