package net.minecraft.client;

/** Stand-in for Minecraft's options; the sub-screens only pass it on. */
public class Options {
}
