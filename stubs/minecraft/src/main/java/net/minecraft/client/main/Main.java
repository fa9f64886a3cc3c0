package net.minecraft.client.main;

import static org.lwjgl.glfw.GLFW.*;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.neoforged.neoforge.client.gui.ModListScreen;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

/**
 * Stand-in for Minecraft's client entry point. {@code --frames N} renders N frames and quits; without it, typed
 * commands on standard input stand in for the mouse and keys:
 * {@code frames N}, {@code config <modid>} (the mod list's Config button), {@code set <row> <value>},
 * {@code close}, {@code quit}. Frames are paced to 60 a second, as the game's frame limit would.
 */
public final class Main {
    private static final long FRAME_NANOS = 1_000_000_000L / 60;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        int frames = -1;
        // Only --frames is read in this stub; Minecraft's main parses many more options, such as
        // --username.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--frames")) frames = Integer.parseInt(args[i + 1]);
        }
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) throw new IllegalStateException("GLFW did not start (no display?)");
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        long window = glfwCreateWindow(854, 480, "Minecraft " + RenderSystem.VERSION, 0L, 0L);
        if (window == 0L) throw new IllegalStateException("no GL 3.3 core window");
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        Minecraft minecraft = new Minecraft(window, 854, 480);
        System.out.println("[client] Minecraft " + RenderSystem.VERSION + " (stand-in), " + RenderSystem.getBackendDescription());
        if (frames >= 0) {
            run(minecraft, frames);
        } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                command(minecraft, line.trim().split("\\s+"));
            }
        }
        minecraft.stop();
        System.out.println("[client] stopped");
    }

    private static void command(Minecraft minecraft, String[] words) {
        try {
            switch (words[0]) {
                case "frames" -> run(minecraft, Integer.parseInt(words[1]));
                case "config" -> {
                    ModListScreen mods = new ModListScreen();
                    minecraft.setScreen(mods);
                    mods.openConfig(words[1]);
                }
                case "set" -> {
                    if (minecraft.screen instanceof OptionsSubScreen options) options.change(Integer.parseInt(words[1]), words[2]);
                    else System.out.println("[client] no options screen is open");
                }
                case "close" -> {
                    if (minecraft.screen != null) minecraft.screen.onClose();
                }
                case "" -> { }
                default -> System.out.println("[client] commands: frames N, config <modid>, set <row> <value>, close, quit");
            }
        } catch (RuntimeException e) {
            System.out.println("[client] " + String.join(" ", words) + ": " + e);
        }
        System.out.println("[client] ok");
    }

    private static void run(Minecraft minecraft, int frames) {
        long next = System.nanoTime();
        for (int i = 0; i < frames; i++) {
            minecraft.gameRenderer.render();
            next += FRAME_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
