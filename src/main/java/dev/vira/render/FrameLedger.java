package dev.vira.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.vira.Mc;
import dev.vira.Vira;
import dev.vira.ViraConfig;
import dev.vira.ViraStatus;

import java.util.Arrays;
import java.util.Locale;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;

/**
 * One line per five seconds about what the frames cost. This times two things, because they
 * can disagree: how long the render thread needs per frame, and how long the GPU needs per
 * frame. When no GPU frame was timed the line says so rather than printing 0.00, since "the
 * timers returned nothing" and "the GPU is idle" are opposite conclusions.
 * <p>
 * Output is once a window, never per frame, and the report itself touches no GL.
 */
public final class FrameLedger {
	/**
	 * The report window is five seconds, in nanoseconds.
	 */
	private static final long WINDOW = 5_000_000_000L;
	/**
	 * A slot's queries are read back when its slot is reused, four timed frames after they were
	 * issued.
	 */
	private static final int RING = 4;

	// --- CPU timing ---
	private static long renderStart, worldStart, lastRenderStart, windowStart;
	/** Nanoseconds between consecutive frames. */
	private static long[] intervals = new long[1024];
	private static int intervalCount;
	private static long renderNanos, worldNanos;
	private static int frames;

	// --- GPU timestamp queries ---
	/** Three GL_TIMESTAMP queries per slot: world start, world end, upscale end. */
	private static final int[][] queries = new int[RING][];
	private static final boolean[] pending = new boolean[RING];
	private static int slot;
	private static boolean timingThisFrame;
	private static long gpuWorldNanos, gpuUpscaleNanos;
	private static int gpuTimed, gpuDropped;

	private FrameLedger() { }

	/** Called once per displayed frame, at its start. */
	public static void beginRender() {
		// While disabled, every counter and pending flag is cleared, so stale query results are
		// never read after timing is turned back on.
		if (!ViraConfig.frameTimes()) {
			lastRenderStart = 0L;
			windowStart = 0L;
			// nothing of a window cut short is reported against the next one
			intervalCount = 0;
			renderNanos = worldNanos = 0;
			frames = 0;
			gpuWorldNanos = gpuUpscaleNanos = 0;
			gpuTimed = gpuDropped = 0;
			Arrays.fill(pending, false);
			return;
		}
		long now = System.nanoTime();
		// A zero means this is the first frame since timing was enabled, so there is no previous
		// frame to measure an interval from.
		if (lastRenderStart != 0L) {
			// Stutters show up as intervals that are longer than the frames around them.
			if (intervalCount == intervals.length) intervals = Arrays.copyOf(intervals, intervals.length * 2);
			intervals[intervalCount++] = now - lastRenderStart;
		}
		if (windowStart == 0L) windowStart = now;
		lastRenderStart = now;
		renderStart = now;
	}

	/** Called once per displayed frame, at its end. */
	public static void endRender() {
		// A zero renderStart means beginRender did not run enabled this frame, so there is no
		// start to measure from.
		if (!ViraConfig.frameTimes() || renderStart == 0L) return;
		long now = System.nanoTime();
		renderNanos += now - renderStart;
		frames++;
		renderStart = 0L;
		if (now - windowStart >= WINDOW) report(now);
	}

	/* ----- the GPU timers ----- */

	/** At the start of the world render. */
	static void worldBegin() {
		// This is cleared before any early return, so worldEnd and upscaleEnd issue no counters
		// for a frame whose first timestamp was never written.
		timingThisFrame = false;
		if (!ViraConfig.frameTimes()) return;
		worldStart = System.nanoTime();
		if (ViraStatus.problem() == ViraStatus.Problem.VULKAN) return;

		// Query objects are reused, so the slot's old results must be read before its first
		// counter is overwritten.
		collect(slot);
		if (queries[slot] == null) {
			queries[slot] = new int[3];
			GL15C.glGenQueries(queries[slot]);
		}
		GL33C.glQueryCounter(queries[slot][0], GL33C.GL_TIMESTAMP);
		timingThisFrame = true;
	}

	/** At the end of the world render. */
	static void worldEnd() {
		if (worldStart != 0L) {
			worldNanos += System.nanoTime() - worldStart;
			worldStart = 0L;
		}
		// This is true only after worldBegin allocated queries[slot].
		if (timingThisFrame) GL33C.glQueryCounter(queries[slot][1], GL33C.GL_TIMESTAMP);
	}

	/** After the upscale. */
	static void upscaleEnd() {
		if (!timingThisFrame) return;
		GL33C.glQueryCounter(queries[slot][2], GL33C.GL_TIMESTAMP);
		// The slot advances only once all three timestamps are issued. A frame cut short before
		// upscaleEnd leaves its slot for the next frame to overwrite.
		pending[slot] = true;
		slot = (slot + 1) % RING;
		timingThisFrame = false;
	}

	/**
	 * The result is read only when its slot comes around again. Asking for it the frame it was
	 * issued would stall until it is done, and stalling the thread being measured skews the
	 * measurement.
	 */
	private static void collect(int queryIndex) {
		if (!pending[queryIndex]) return;
		pending[queryIndex] = false;
		int[] trio = queries[queryIndex];

		// If the last timestamp is not ready yet, the frame is dropped rather than waited for.
		if (GL15C.glGetQueryObjecti(trio[2], GL15C.GL_QUERY_RESULT_AVAILABLE) == 0) {
			gpuDropped++;
			return;
		}
		long world0 = GL33C.glGetQueryObjecti64(trio[0], GL15C.GL_QUERY_RESULT);
		long worldDone = GL33C.glGetQueryObjecti64(trio[1], GL15C.GL_QUERY_RESULT);
		long upscaleDone = GL33C.glGetQueryObjecti64(trio[2], GL15C.GL_QUERY_RESULT);
		if (worldDone < world0 || upscaleDone < worldDone) { // a timer that went backwards is not a number
			gpuDropped++;
			return;
		}
		gpuWorldNanos += worldDone - world0;
		gpuUpscaleNanos += upscaleDone - worldDone;
		gpuTimed++;
	}

	/* ----- it all prints from here ----- */

	private static void report(long now) {
		// This can be slightly over five seconds, because the check runs only at a frame's end.
		double seconds = (now - windowStart) / 1e9;

		// An average hides a stall. The percentile is what one frame in a hundred was; the
		// maximum is named too, because a 100 ms stall is not the same complaint as twelve
		// 30 ms ones.
		String pacing;
		// Two intervals need three frames.
		if (intervalCount < 2) {
			pacing = "too few frames to judge";
		} else {
			long[] sorted = Arrays.copyOf(intervals, intervalCount);
			Arrays.sort(sorted);
			// For an even count this takes the upper middle. With 4 intervals it takes index 2.
			long median = sorted[sorted.length / 2];
			// This is the nearest-rank 99th percentile. With 300 intervals it takes index
			// ceil(297) - 1 = 296. It is printed as fps, so 25 ms reads as 40.0.
			long low = sorted[Math.min(sorted.length - 1, (int) Math.ceil(sorted.length * 0.99) - 1)];
			long worst = sorted[sorted.length - 1];
			int stalls = 0;
			// With a 16.7 ms median, every interval over 33.4 ms counts as a stall.
			for (long interval : sorted) if (interval > 2 * median) stalls++;
			pacing = String.format(Locale.ROOT, "%.1f fps, 1%% low %.1f, worst %.1f ms, %d stall%s (>2x median)",
					intervalCount / seconds, 1e9 / low, worst / 1e6, stalls, stalls == 1 ? "" : "s");
		}

		String gpu;
		// "Dropped" means queries were issued but never became readable. "Not timed" means none
		// were issued.
		if (gpuTimed == 0) {
			gpu = gpuDropped > 0
					? "GPU TIMERS RETURNED NOTHING (" + gpuDropped + " frames dropped unread)"
					: "GPU not timed" + (ViraStatus.problem() == ViraStatus.Problem.VULKAN ? " (Vulkan)" : "");
		} else {
			// The averages divide by timed frames only. Dropped frames are reported but add no
			// time.
			gpu = String.format(Locale.ROOT, "GPU world %.2f ms, upscale %.2f ms (%d of %d frames timed)",
					gpuWorldNanos / 1e6 / gpuTimed, gpuUpscaleNanos / 1e6 / gpuTimed,
					gpuTimed, gpuTimed + gpuDropped);
		}

		// The world size is stated on every line so the numbers can be read against it.
		RenderTarget world = RenderScale.worldTarget();
		String scale = world == null ? "world at native size"
				: String.format(Locale.ROOT, "world %dx%d (%s)",
						world.width, world.height, ViraConfig.name(ViraConfig.upscale()));
		Vira.LOG.info(String.format(Locale.ROOT,
				"[Vira] frame ledger (%.1f s, %d frames): %s | render thread %.2f ms/frame, world %.2f | %s | %s | %s",
				seconds, frames, pacing,
				frames == 0 ? 0 : renderNanos / 1e6 / frames,
				frames == 0 ? 0 : worldNanos / 1e6 / frames,
				gpu, scale, safeBackend()));

		// lastRenderStart is kept, so the interval that crosses the boundary falls into the new
		// window. Pending queries also carry over.
		windowStart = now;
		intervalCount = 0;
		renderNanos = worldNanos = 0;
		frames = 0;
		gpuWorldNanos = gpuUpscaleNanos = 0;
		gpuTimed = gpuDropped = 0;
	}

	private static String safeBackend() {
		try {
			return Mc.get().backend();
		} catch (Throwable t) {
			return "backend unknown";
		}
	}
}
