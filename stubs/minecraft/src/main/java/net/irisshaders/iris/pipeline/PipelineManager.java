package net.irisshaders.iris.pipeline;

import net.neoforged.fml.loading.FMLLoader;

/**
 * Stand-in for Iris's pipeline manager. With Iris installed and a shader pack on ({@code stub.shaderPack}), the
 * pipeline is made at the first world render, with the shadow map resolution {@code stub.shadowRes} and, with
 * {@code stub.shadowImage}, a custom image that the shadow pass writes.
 */
public class PipelineManager {
    private IrisRenderingPipeline pipeline;

    public IrisRenderingPipeline getPipelineNullable() {
        return pipeline;
    }

    public IrisRenderingPipeline preparePipeline(int width, int height) {
        if (pipeline == null && Boolean.getBoolean("stub.shaderPack")
                && FMLLoader.getCurrent().getLoadingModList().getModFileById("iris") != null) {
            pipeline = new IrisRenderingPipeline(width, height, Integer.getInteger("stub.shadowRes", 1024),
                    Boolean.getBoolean("stub.shadowImage"));
        }
        // Null without a shader pack here; Iris gives a vanilla pipeline instead.
        return pipeline;
    }

    public void destroyPipeline() {
        if (pipeline != null) pipeline.destroy();
        pipeline = null;
    }
}
