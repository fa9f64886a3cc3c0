/*
 * Upscales an offscreen world texture into the window's texture with OpenGL, drawing one
 * full-screen triangle per pass. The first blit builds three shader programs through ensure, link
 * and compile; if any of them fails, the class is marked broken and every later blit returns false
 * without drawing. Each frame attaches the destination to a reused output framebuffer, then runs
 * either a bilinear copy or EASU, with EASU writing into a window-sized scratch texture when an
 * RCAS pass follows. All GL objects live in static fields, are created once, and must be used
 * while the same GL context is current. verify reads pixels back from both textures to report
 * whether the world picture reached the window.
 */
package dev.vira.render;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL12C.*;
import static org.lwjgl.opengl.GL13C.*;
import static org.lwjgl.opengl.GL15C.*;
import static org.lwjgl.opengl.GL20C.*;
import static org.lwjgl.opengl.GL21C.*;
import static org.lwjgl.opengl.GL30C.*;
import static org.lwjgl.opengl.GL33C.*;

import dev.vira.Vira;
import dev.vira.ViraConfig;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryStack;

/**
 * Stretches the reduced world texture back to window size.
 *
 * <p>Two filters: bilinear, and FSR, which is EASU (Edge Adaptive Spatial Upsampling)
 * reconstructing along the direction the local edges run, optionally followed by RCAS,
 * which gives back some of the sharpness that EASU's blending takes away.
 *
 * <p>If the shaders will not build, nothing is drawn: the world is left at the reduced
 * size without a filter, and the remedy is to set {@code worldScale} to {@code 1.0}.
 */
final class Upscale {
  /**
   * Holds a linked program and its uniform locations, looked up once. Each pass declares only some
   * of these names, and an unused name yields location -1, which glUniform calls silently ignore,
   * so one class serves all three programs.
   */
  private static final class Pass {
    final int id;
    final int source;
    final int scale;
    final int offset;
    final int inSize;
    final int size;
    final int sharp;

    Pass(int id) {
      this.id = id;
      source = glGetUniformLocation(id, "source");
      scale = glGetUniformLocation(id, "scale");
      offset = glGetUniformLocation(id, "offset");
      inSize = glGetUniformLocation(id, "inSize");
      size = glGetUniformLocation(id, "size");
      sharp = glGetUniformLocation(id, "sharp");
    }
  }

  /**
   * bilinear doubles as the ready flag: ensure assigns it last, so a non-null value means every
   * program, the vertex array and the sampler already exist.
   */
  private static Pass bilinear;
  private static Pass easu;
  private static Pass rcas;
  private static int vao;
  private static int linearSampler;
  /**
   * Set when a shader fails to build, so ensure does not retry compiling on every frame.
   */
  private static boolean broken;

  /**
   * outFbo is reused every frame with the destination reattached per blit. probeFbo serves only
   * verify, and the scratch pair serves only sharpening.
   */
  private static int outFbo;
  private static int probeFbo;
  private static int scratchFbo;
  private static int scratchTex;
  /**
   * Starts at -1 so the first scratch call can never match a real size.
   */
  private static int scratchW = -1;
  private static int scratchH = -1;

  private static String loggedMode;
  /**
   * One cap shared by the GL error message in blit and the framebuffer status message in
   * pointOutput: eight messages in total, not eight of each.
   */
  private static int errorsLogged;

  private Upscale() {}

  /** Draws the world into the window's texture, running whichever filter is configured. */
  static boolean blit(
      int sourceTexture,
      int sourceWidth,
      int sourceHeight,
      int destTexture,
      int destWidth,
      int destHeight) {
    // Zero is not a texture name, so either missing texture, or shaders that could not be built,
    // ends the call before any GL state is touched.
    if (sourceTexture == 0 || destTexture == 0 || !ensure()) {
      return false;
    }
    var sameSize = sourceWidth == destWidth && sourceHeight == destHeight;
    // With equal sizes there is nothing for EASU to reconstruct, so bilinear is forced. For
    // example, 1920x1080 into 1920x1080 gives a plain copy whatever filter is configured.
    var filter = sameSize ? ViraConfig.Filter.BILINEAR : ViraConfig.upscale();
    var sharpening = ViraConfig.sharpness();

    // Drain errors left by earlier work, so the check at the end only sees this pass's.
    while (glGetError() != GL_NO_ERROR) {}
    // Paired with end in the finally, so it also runs on the early return below.
    GlPass.begin();
    try {
      if (!pointOutput(destTexture)) {
        return false;
      }
      // Because of the short-circuit, the scratch target is built or resized only when sharpening
      // will actually run. If it cannot be built, sharpen is false and EASU writes straight to the
      // output.
      var sharpen = filter == ViraConfig.Filter.FSR && sharpening > 0.0 && scratch(destWidth, destHeight);

      announce(sameSize ? "1:1 copy (nothing to upscale)" : describe(filter, sharpening, sharpen));

      glBindVertexArray(vao);
      if (filter == ViraConfig.Filter.BILINEAR) {
        target(outFbo, destWidth, destHeight);
        use(bilinear, sourceTexture, linearSampler);
        draw();
      } else {
        target(sharpen ? scratchFbo : outFbo, destWidth, destHeight);
        // Sampler 0 because EASU reads with texelFetch, which ignores filtering state.
        use(easu, sourceTexture, 0);
        // EASU's own mapping from output pixels onto the input.
        var scaleX = (float) sourceWidth / destWidth;
        var scaleY = (float) sourceHeight / destHeight;
        glUniform2f(easu.scale, scaleX, scaleY);
        // Example: 1280x720 into 1920x1080 gives scale 0.6667 and offset -0.1667, so output pixel
        // 3 maps to 3 * 0.6667 - 0.1667 = 1.833 in input texel-centre coordinates. That is the
        // output pixel centre 3.5 scaled to 2.333, minus half a texel.
        glUniform2f(easu.offset, 0.5f * scaleX - 0.5f, 0.5f * scaleY - 0.5f);
        // The shader clamps every fetch to this size, so the edge texels repeat instead of reading
        // outside the texture.
        glUniform2i(easu.inSize, sourceWidth, sourceHeight);
        draw();

        if (sharpen) {
          target(outFbo, destWidth, destHeight);
          // RCAS reads the EASU result at output resolution, again with texelFetch and no sampler.
          use(rcas, scratchTex, 0);
          glUniform2i(rcas.size, destWidth, destHeight);
          // RCAS takes its strength as 2 to the power of minus the attenuation in stops.
          glUniform1f(rcas.sharp, (float) Math.pow(2.0, -ViraConfig.rcasAttenuation()));
          draw();
        }
      }
      // Detach the window's texture again so the output framebuffer keeps no hold on it.
      glBindFramebuffer(GL_FRAMEBUFFER, outFbo);
      glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
    } finally {
      GlPass.end();
    }
    // A GL error is only logged: the method still returns true, because the drawing was issued.
    var error = glGetError();
    if (error != GL_NO_ERROR && errorsLogged < 8) {
      errorsLogged++;
      Vira.LOG.error(
          "[Vira] upscale raised GL error 0x{} ({} of the first 8 are logged)",
          Integer.toHexString(error),
          errorsLogged);
    }
    return true;
  }

  private static void target(int framebuffer, int width, int height) {
    glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
    glViewport(0, 0, width, height);
  }

  /**
   * Binds the program and the texture on unit 0 and points the source uniform at that unit, which
   * every shader here samples from.
   */
  private static void use(Pass pass, int texture, int sampler) {
    glUseProgram(pass.id);
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_2D, texture);
    // Sampler objects bind to the unit; 0 leaves the texture's own sampling state in force.
    glBindSampler(0, sampler);
    glUniform1i(pass.source, 0);
  }

  private static void draw() {
    // Three vertices from the empty vertex array; the vertex shader derives each position from
    // gl_VertexID.
    glDrawArrays(GL_TRIANGLES, 0, 3);
  }

  /** Points the output framebuffer at this frame's destination and confirms it is complete. */
  private static boolean pointOutput(int texture) {
    if (outFbo == 0) {
      outFbo = glGenFramebuffers();
    }
    glBindFramebuffer(GL_FRAMEBUFFER, outFbo);
    // Attaches mip level 0 of the destination; completeness is then checked against that
    // attachment.
    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
    var status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
    if (status != GL_FRAMEBUFFER_COMPLETE) {
      // Drawing into an incomplete framebuffer is undefined.
      if (errorsLogged < 8) {
        errorsLogged++;
        Vira.LOG.error(
            "[Vira] cannot draw into the window's texture {}: framebuffer status 0x{}",
            texture,
            Integer.toHexString(status));
      }
      return false;
    }
    return true;
  }

  /**
   * Reads both textures back at the same points and says whether they carry the same
   * picture.
   */
  static String verify(
      int worldTexture,
      int worldWidth,
      int worldHeight,
      int windowTexture,
      int windowWidth,
      int windowHeight) {
    if (worldTexture == 0 || windowTexture == 0) {
      return "not checked (no texture)";
    }
    // One point dead centre, four in quadrants.
    float[][] points = {
      {0.5f, 0.5f}, {0.25f, 0.25f}, {0.75f, 0.25f}, {0.25f, 0.75f}, {0.75f, 0.75f}
    };
    // One RGB triple per point: pass 0 fills world and pass 1 fills window.
    var world = new int[points.length][];
    var window = new int[points.length][];
    GlPass.begin();
    // A PIXEL_PACK_BUFFER that is still bound turns the next readbacks into writes
    // through a raw offset into that buffer. Zero it here rather than trust that
    // nothing leaves one.
    var packBuffer = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);
    try {
      glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
      if (probeFbo == 0) {
        probeFbo = glGenFramebuffers();
      }
      glBindFramebuffer(GL_FRAMEBUFFER, probeFbo);
      for (var pass = 0; pass < 2; pass++) {
        glFramebufferTexture2D(
            GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, pass == 0 ? worldTexture : windowTexture, 0);
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
          // An incomplete framebuffer cannot be read from.
          return "not checked (texture " + (pass == 0 ? worldTexture : windowTexture) + " is not readable)";
        }
        var width = pass == 0 ? worldWidth : windowWidth;
        var height = pass == 0 ? worldHeight : windowHeight;
        // The stack frame is popped again when the block closes.
        try (var stack = MemoryStack.stackPush()) {
          // Four bytes hold exactly one RGBA8 pixel; the same buffer is refilled for every point.
          var pixel = stack.malloc(4);
          for (var p = 0; p < points.length; p++) {
            // Each point is scaled by its own texture's size, so the same relative spot is
            // compared even when the sizes differ, and min keeps it inside. For example, 0.75 of
            // width 1920 reads column 1440. Only RGB is kept; alpha is dropped.
            glReadPixels(
                Math.min(width - 1, (int) (points[p][0] * width)),
                Math.min(height - 1, (int) (points[p][1] * height)),
                1,
                1,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                pixel);
            (pass == 0 ? world : window)[p] =
                new int[] {pixel.get(0) & 0xff, pixel.get(1) & 0xff, pixel.get(2) & 0xff};
          }
        }
      }
      glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
    } finally {
      glBindBuffer(GL_PIXEL_PACK_BUFFER, packBuffer);
      GlPass.end();
    }
    var differing = 0;
    var black = 0;
    var detail = new StringBuilder();
    for (var p = 0; p < points.length; p++) {
      // Small differences are rounding through the filters; only a large one counts.
      var deviation = 0;
      for (var c = 0; c < 3; c++) {
        deviation = Math.max(deviation, Math.abs(world[p][c] - window[p][c]));
      }
      // The deviation is the largest per-channel difference. World (200,10,10) against window
      // (120,10,10) gives 80, which is over 64, so that point differs.
      if (deviation > 64) {
        differing++;
      }
      // A channel sum under 24 in both textures counts the point as black, for example (5,5,5) on
      // both sides.
      if (world[p][0] + world[p][1] + world[p][2] < 24 && window[p][0] + window[p][1] + window[p][2] < 24) {
        black++;
      }
      detail.append(
          " #%02x%02x%02x>#%02x%02x%02x"
              .formatted(
                  world[p][0], world[p][1], world[p][2],
                  window[p][0], window[p][1], window[p][2]));
    }
    // At least 3 of the 5 points must differ; one or two differing points still end in the
    // agreeing report, with the lower count.
    if (differing >= 3) {
      return "MISMATCH - THE WORLD DID NOT REACH THE WINDOW, "
          + differing + " of " + points.length + " points differ (world>window:" + detail + ")";
    }
    // Black in both is the absence of a reading: two zeros only look like agreement.
    if (black == points.length) {
      return "cannot judge, all " + points.length + " points are black in both (world>window:" + detail + ")";
    }
    return "window carries the world, "
        + (points.length - differing) + " of " + points.length + " points agree (world>window:" + detail + ")";
  }

  /** Builds the sharpening target, or rebuilds it if the window size has moved. */
  private static boolean scratch(int width, int height) {
    // Reused as long as the size is unchanged, so the texture is reallocated only when the window
    // is resized.
    if (scratchTex != 0 && scratchW == width && scratchH == height) {
      return true;
    }
    if (scratchTex != 0) {
      glDeleteTextures(scratchTex);
      glDeleteFramebuffers(scratchFbo);
      scratchTex = 0;
      scratchFbo = 0;
    }

    // The scratch is the same size as the output, because RCAS runs at output resolution.
    glActiveTexture(GL_TEXTURE0);
    scratchTex = glGenTextures();
    glBindTexture(GL_TEXTURE_2D, scratchTex);
    // Nearest filtering with no mipmaps: the default minification filter expects mipmaps and would
    // leave this texture incomplete.
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    // Null data allocates storage without uploading anything; EASU fills every pixel before RCAS
    // reads it.
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);

    scratchFbo = glGenFramebuffers();
    glBindFramebuffer(GL_FRAMEBUFFER, scratchFbo);
    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, scratchTex, 0);
    var status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
    if (status != GL_FRAMEBUFFER_COMPLETE) {
      // Without the scratch target the sharpening pass is skipped.
      Vira.LOG.error(
          "[Vira] sharpening buffer {}x{} is incomplete (0x{}); EASU writes straight to the window",
          width,
          height,
          Integer.toHexString(status));
      // Only the objects are reset, not scratchW and scratchH. With scratchTex at 0, the next
      // sharpened frame tries to build the target again and logs again on failure.
      glDeleteTextures(scratchTex);
      glDeleteFramebuffers(scratchFbo);
      scratchTex = 0;
      scratchFbo = 0;
      return false;
    }
    // The size is recorded only after the framebuffer proves complete.
    scratchW = width;
    scratchH = height;
    return true;
  }

  private static boolean ensure() {
    if (bilinear != null) {
      return true;
    }
    if (broken) {
      return false;
    }
    var bilinearSource = """
      #version 330 core

      in vec2 uv;
      out vec4 result;

      uniform sampler2D source;

      void main() {
          result = vec4(texture(source, uv).rgb, 1.0);
      }
      """;

    // Maps each output pixel to an input position, reads the 12 texels around its 2x2 quad, and
    // lets each quad corner vote a luma gradient direction weighted by its bilinear share. It then
    // weights the taps with a kernel stretched along that direction, and clamps the sum to the
    // range of the 2x2 quad.
    var easuSource = """
      #version 330 core

      out vec4 result;

      uniform sampler2D source;
      uniform vec2 scale;    // input size / output size
      uniform vec2 offset;   // 0.5 * scale - 0.5
      uniform ivec2 inSize;

      vec3 grab(ivec2 p) {
          return texelFetch(source, clamp(p, ivec2(0), inSize - ivec2(1)), 0).rgb;
      }

      // Not a colorimetric luma and not meant to be: the direction analysis only needs a
      // monotone scalar that responds to all three channels.
      float luma(vec3 c) {
          return c.g + 0.5 * (c.r + c.b);
      }

      // One of the four 2x2 quads around the sample point votes on the local direction, with
      // the weight of its bilinear share. Voting rather than deciding is what keeps the
      // direction continuous across a pixel boundary - a hard choice per pixel would make
      // edges crawl as the camera moves.
      void vote(inout vec2 dir, inout float len, float w,
                float lA, float lB, float lC, float lD, float lE) {
          float dc = lD - lC;
          float cb = lC - lB;
          float lenX = 1.0 / max(max(abs(dc), abs(cb)), 1.0 / 32768.0);
          float dirX = lD - lB;
          dir.x += dirX * w;
          lenX = clamp(abs(dirX) * lenX, 0.0, 1.0);
          lenX *= lenX;
          len += lenX * w;

          float ec = lE - lC;
          float ca = lC - lA;
          float lenY = 1.0 / max(max(abs(ec), abs(ca)), 1.0 / 32768.0);
          float dirY = lE - lA;
          dir.y += dirY * w;
          lenY = clamp(abs(dirY) * lenY, 0.0, 1.0);
          lenY *= lenY;
          len += lenY * w;
      }

      // The reconstruction kernel, rotated into the edge's frame and stretched along it.
      void tap(inout vec3 acc, inout float accW, vec2 off,
               vec2 dir, vec2 len2, float lob, float clp, vec3 c) {
          vec2 v = vec2(off.x * dir.x + off.y * dir.y,
                        off.x * -dir.y + off.y * dir.x);
          v *= len2;
          float d2 = min(dot(v, v), clp);
          float wB = 2.0 / 5.0 * d2 - 1.0;
          float wA = lob * d2 - 1.0;
          wB *= wB;
          wA *= wA;
          wB = 25.0 / 16.0 * wB - (25.0 / 16.0 - 1.0);
          float w = wB * wA;
          acc += c * w;
          accW += w;
      }

      void main() {
          vec2 pp = floor(gl_FragCoord.xy) * scale + offset;
          vec2 fp = floor(pp);
          pp -= fp;
          ivec2 f = ivec2(fp);

          //     b c
          //   e f g h
          //   i j k l
          //     n o
          vec3 bC = grab(f + ivec2( 0, -1));
          vec3 cC = grab(f + ivec2( 1, -1));
          vec3 eC = grab(f + ivec2(-1,  0));
          vec3 fC = grab(f);
          vec3 gC = grab(f + ivec2( 1,  0));
          vec3 hC = grab(f + ivec2( 2,  0));
          vec3 iC = grab(f + ivec2(-1,  1));
          vec3 jC = grab(f + ivec2( 0,  1));
          vec3 kC = grab(f + ivec2( 1,  1));
          vec3 lC = grab(f + ivec2( 2,  1));
          vec3 nC = grab(f + ivec2( 0,  2));
          vec3 oC = grab(f + ivec2( 1,  2));

          float bL = luma(bC), cL = luma(cC), eL = luma(eC), fL = luma(fC);
          float gL = luma(gC), hL = luma(hC), iL = luma(iC), jL = luma(jC);
          float kL = luma(kC), lL = luma(lC), nL = luma(nC), oL = luma(oC);

          vec2 dir = vec2(0.0);
          float len = 0.0;
          vote(dir, len, (1.0 - pp.x) * (1.0 - pp.y), bL, eL, fL, gL, jL);
          vote(dir, len,        pp.x  * (1.0 - pp.y), cL, fL, gL, hL, kL);
          vote(dir, len, (1.0 - pp.x) *        pp.y,  fL, iL, jL, kL, nL);
          vote(dir, len,        pp.x  *        pp.y,  gL, jL, kL, lL, oL);

          // Not named "flat": that is an interpolation qualifier and GLSL reserves it, which
          // the offscreen compile caught before the game did.
          float dirR = dot(dir, dir);
          bool noEdge = dirR < (1.0 / 32768.0);
          dirR = inversesqrt(max(dirR, 1.0 / 32768.0));
          dir = noEdge ? vec2(1.0, 0.0) : dir * dirR;

          len = len * 0.5;
          len *= len;

          // 1 across the edge, up to sqrt(2) along a diagonal one.
          float stretch = dot(dir, dir) / max(max(abs(dir.x), abs(dir.y)), 1.0 / 32768.0);
          vec2 len2 = vec2(1.0 + (stretch - 1.0) * len, 1.0 - 0.5 * len);
          float lob = 0.5 + ((1.0 / 4.0 - 0.04) - 0.5) * len;
          float clp = 1.0 / lob;

          vec3 lo = min(min(fC, gC), min(jC, kC));
          vec3 hi = max(max(fC, gC), max(jC, kC));

          vec3 acc = vec3(0.0);
          float accW = 0.0;
          tap(acc, accW, vec2( 0.0, -1.0) - pp, dir, len2, lob, clp, bC);
          tap(acc, accW, vec2( 1.0, -1.0) - pp, dir, len2, lob, clp, cC);
          tap(acc, accW, vec2(-1.0,  1.0) - pp, dir, len2, lob, clp, iC);
          tap(acc, accW, vec2( 0.0,  1.0) - pp, dir, len2, lob, clp, jC);
          tap(acc, accW, vec2( 0.0,  0.0) - pp, dir, len2, lob, clp, fC);
          tap(acc, accW, vec2(-1.0,  0.0) - pp, dir, len2, lob, clp, eC);
          tap(acc, accW, vec2( 1.0,  1.0) - pp, dir, len2, lob, clp, kC);
          tap(acc, accW, vec2( 2.0,  1.0) - pp, dir, len2, lob, clp, lC);
          tap(acc, accW, vec2( 2.0,  0.0) - pp, dir, len2, lob, clp, hC);
          tap(acc, accW, vec2( 1.0,  0.0) - pp, dir, len2, lob, clp, gC);
          tap(acc, accW, vec2( 1.0,  2.0) - pp, dir, len2, lob, clp, oC);
          tap(acc, accW, vec2( 0.0,  2.0) - pp, dir, len2, lob, clp, nC);

          // Clamped to the nearest 2x2, so the filter can sharpen an edge but can never
          // produce a colour that was not somewhere in the pixels it came from.
          result = vec4(min(hi, max(lo, acc / accW)), 1.0);
      }
      """;

    // A five-tap cross whose negative lobe, between -0.1875 and 0 scaled by sharp, is normalised
    // by 4 * lobe + 1. With lobe -0.1875 the divisor is 0.25, and a flat area of 0.5 stays (0.5 -
    // 0.1875 * 2) * 4 = 0.5.
    var rcasSource = """
      #version 330 core

      out vec4 result;

      uniform sampler2D source;
      uniform ivec2 size;
      uniform float sharp;

      vec3 grab(ivec2 p) {
          return texelFetch(source, clamp(p, ivec2(0), size - ivec2(1)), 0).rgb;
      }

      void main() {
          ivec2 p = ivec2(gl_FragCoord.xy);
          vec3 b = grab(p + ivec2( 0, -1));
          vec3 d = grab(p + ivec2(-1,  0));
          vec3 e = grab(p);
          vec3 f = grab(p + ivec2( 1,  0));
          vec3 h = grab(p + ivec2( 0,  1));

          vec3 mn = min(min(b, d), min(f, h));
          vec3 mx = max(max(b, d), max(f, h));

          // How far the centre could be pushed down, and up, before it left the ring's range.
          vec3 hitMin = min(mn, e) / max(4.0 * mx, 1.0 / 32768.0);
          vec3 hitMax = (1.0 - max(mx, e)) / min(4.0 * mn - 4.0, -1.0 / 32768.0);
          vec3 lobeRGB = max(-hitMin, hitMax);

          float lobe = max(-0.1875,
                           min(max(lobeRGB.r, max(lobeRGB.g, lobeRGB.b)), 0.0)) * sharp;
          float rcp = 1.0 / (4.0 * lobe + 1.0);
          result = vec4((lobe * (b + d + f + h) + e) * rcp, 1.0);
      }
      """;

    // All three programs are linked before any result is checked, so every failing shader writes
    // its log in the same attempt.
    var bilinearPass = link("bilinear", bilinearSource);
    var easuPass = link("EASU", easuSource);
    var rcasPass = link("RCAS", rcasSource);
    if (bilinearPass == 0 || easuPass == 0 || rcasPass == 0) {
      broken = true;
      // Deleting program 0 is silently ignored by GL, so the programs that did link are freed
      // without checking each one.
      glDeleteProgram(bilinearPass);
      glDeleteProgram(easuPass);
      glDeleteProgram(rcasPass);
      Vira.LOG.error(
          "[Vira] the upscale shaders did not build; the world is left at the"
              + " reduced size without a filter - set worldScale to 1.0");
      return false;
    }

    // bilinear is assigned only at the end, after every other object exists, because it marks the
    // setup as finished.
    easu = new Pass(easuPass);
    rcas = new Pass(rcasPass);

    // No vertex buffer: the vertex shader builds its triangle from the vertex index.
    vao = glGenVertexArrays();

    // Bilinear sampling for the plain filter.
    linearSampler = glGenSamplers();
    glSamplerParameteri(linearSampler, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    glSamplerParameteri(linearSampler, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    glSamplerParameteri(linearSampler, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glSamplerParameteri(linearSampler, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

    bilinear = new Pass(bilinearPass);
    return true;
  }

  private static int link(String name, String fragmentSource) {
    // For gl_VertexID 0, 1 and 2, uv is (0,0), (2,0) and (0,2), giving clip positions (-1,-1),
    // (3,-1) and (-1,3). That triangle covers the whole [-1,1] square, with uv running from 0 to 1
    // across the visible part.
    var vert = compile(
        name,
        GL_VERTEX_SHADER,
        """
          #version 330 core
          out vec2 uv;
          void main() {
              // One triangle covering the screen, built from the vertex index alone: no buffer,
              // no attributes, nothing to bind. Two of its corners are off-screen by design.
              uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
              gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
          }
          """);
    var frag = compile(name, GL_FRAGMENT_SHADER, fragmentSource);
    if (vert == 0 || frag == 0) {
      glDeleteShader(vert);
      glDeleteShader(frag);
      return 0;
    }
    var program = glCreateProgram();
    glAttachShader(program, vert);
    glAttachShader(program, frag);
    glLinkProgram(program);
    // A shader still attached is only flagged for deletion, so the linked program keeps working
    // after these calls.
    glDeleteShader(vert);
    glDeleteShader(frag);
    // On a failed link the log is read before the program is deleted, since the log goes with it.
    if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
      Vira.LOG.error("[Vira] {} program link failed: {}", name, glGetProgramInfoLog(program));
      glDeleteProgram(program);
      return 0;
    }
    return program;
  }

  private static int compile(String name, int type, String source) {
    var shader = glCreateShader(type);
    glShaderSource(shader, source);
    glCompileShader(shader);
    // The log is read before the shader is deleted, and 0 tells link that this stage failed.
    if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
      Vira.LOG.error("[Vira] {} shader failed: {}", name, glGetShaderInfoLog(shader));
      glDeleteShader(shader);
      return 0;
    }
    return shader;
  }

  /**
   * The percentage is the sharpness setting rounded, for example 0.35 gives 35%; it appears only
   * when RCAS actually runs.
   */
  private static String describe(ViraConfig.Filter filter, double sharpness, boolean sharpen) {
    return switch (filter) {
      case BILINEAR -> "bilinear";
      case FSR -> sharpen
          ? "FSR (EASU + RCAS, sharpening " + Math.round(sharpness * 100) + "%)"
          : "FSR (EASU only)";
    };
  }

  /** Logs the mode only when it changes. */
  private static void announce(String mode) {
    // loggedMode starts as null, so the first call always logs; after that only a change in the
    // string logs again.
    if (!mode.equals(loggedMode)) {
      loggedMode = mode;
      Vira.LOG.info("[Vira] upscale: {}", mode);
    }
  }
}
