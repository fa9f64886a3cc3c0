package dev.vira.render;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/**
 * Sets the GL state the upscale needs and puts it back exactly, because it borrows the state
 * that the game is about to render with.
 * <p>
 * {@link #begin} and {@link #end} must stay each other's mirror.
 */
final class GlPass {
	private static int drawFbo, readFbo, program, vao, activeTexture, texture0, sampler0;
	private static final int[] viewport = new int[4];
	private static final boolean[] colorMask0 = new boolean[4];
	private static boolean blend0, depthTest, cull, scissor, stencil, colorLogic, polygonOffset, open;

	private GlPass() { }

	/** Saves what will be borrowed and sets what is needed. Not reentrant. */
	static void begin() {
		// A second begin would overwrite the saved state, and end could then never put back the
		// first.
		if (open) throw new IllegalStateException("GlPass.begin while a pass is already open");
		open = true;

		drawFbo = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
		readFbo = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
		program = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
		activeTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
		// The texture and sampler bindings are per unit and read from the active one. The caller's
		// active unit is saved before switching to unit 0.
		GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
		texture0 = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
		sampler0 = GL11C.glGetInteger(GL33C.GL_SAMPLER_BINDING);

		// Blend and colour mask are saved and set for draw buffer 0 only. Other draw buffers keep
		// their state throughout.
		blend0 = GL30C.glIsEnabledi(GL11C.GL_BLEND, 0);
		depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
		cull = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
		scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
		stencil = GL11C.glIsEnabled(GL11C.GL_STENCIL_TEST);
		colorLogic = GL11C.glIsEnabled(GL11C.GL_COLOR_LOGIC_OP);
		polygonOffset = GL11C.glIsEnabled(GL11C.GL_POLYGON_OFFSET_FILL);
		// glGetBooleani_v writes one byte per channel into these four bytes. The stack frame is
		// popped at the end of the block.
		try (MemoryStack stack = MemoryStack.stackPush()) {
			ByteBuffer masks = stack.malloc(4);
			GL30C.glGetBooleani_v(GL11C.GL_COLOR_WRITEMASK, 0, masks);
			for (int i = 0; i < 4; i++) colorMask0[i] = masks.get(i) != 0;
		}

		// Plain state for a full-screen draw into draw buffer 0.
		GL30C.glDisablei(GL11C.GL_BLEND, 0);
		GL11C.glDisable(GL11C.GL_DEPTH_TEST);
		GL11C.glDisable(GL11C.GL_CULL_FACE);
		GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
		GL11C.glDisable(GL11C.GL_STENCIL_TEST);
		GL11C.glDisable(GL11C.GL_COLOR_LOGIC_OP);
		GL11C.glDisable(GL11C.GL_POLYGON_OFFSET_FILL);
		GL30C.glColorMaski(0, true, true, true, true);
	}

	/** Puts back everything {@link #begin} saved. */
	static void end() {
		// An unmatched end is a no-op, so it can be called on every path without checking.
		if (!open) return; // no pass open, nothing to restore
		open = false;

		GL30C.glColorMaski(0, colorMask0[0], colorMask0[1], colorMask0[2], colorMask0[3]);

		set(GL11C.GL_POLYGON_OFFSET_FILL, polygonOffset);
		set(GL11C.GL_COLOR_LOGIC_OP, colorLogic);
		set(GL11C.GL_STENCIL_TEST, stencil);
		set(GL11C.GL_SCISSOR_TEST, scissor);
		set(GL11C.GL_CULL_FACE, cull);
		set(GL11C.GL_DEPTH_TEST, depthTest);
		if (blend0) GL30C.glEnablei(GL11C.GL_BLEND, 0);
		else GL30C.glDisablei(GL11C.GL_BLEND, 0);

		// Unit 0's texture is restored before the caller's active unit, or the binding would land
		// on whichever unit was active.
		GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture0);
		// glBindSampler takes the unit number, 0, not GL_TEXTURE0.
		GL33C.glBindSampler(0, sampler0);
		GL13C.glActiveTexture(activeTexture);

		GL11C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		GL30C.glBindVertexArray(vao);
		GL20C.glUseProgram(program);
		// Read and draw bindings are restored separately because they may differ.
		GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, readFbo);
		GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, drawFbo);
	}

	private static void set(int state, boolean wanted) {
		if (wanted) GL11C.glEnable(state); else GL11C.glDisable(state);
	}
}
