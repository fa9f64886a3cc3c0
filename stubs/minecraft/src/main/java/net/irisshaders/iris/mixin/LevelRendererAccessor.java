package net.irisshaders.iris.mixin;

/** Stand-in for Iris's accessor onto Minecraft's level renderer, which the stand-in level renderer implements. */
public interface LevelRendererAccessor {
}
