package net.irisshaders.iris.gl.sampler;

/** Stand-in for the samplers bound to an Iris program; the stand-in's programs have none to add. */
public class SamplerHolder {
}
