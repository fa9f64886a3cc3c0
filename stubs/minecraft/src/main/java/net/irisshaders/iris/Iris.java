package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.PipelineManager;

/** Stand-in for the Iris shader mod (a renderer, not rebuilt): its pipeline manager. */
public final class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    private Iris() {
    }

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }
}
