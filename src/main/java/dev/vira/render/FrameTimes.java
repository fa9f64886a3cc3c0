package dev.vira.render;

import dev.vira.Vira;
import dev.vira.ViraConfig;

import java.util.Arrays;
import java.util.Locale;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;

/**
 * Where the millisecond goes. Records the frame interval, the CPU time of each frame and of its
 * render bracket, terrain, entity and block entity CPU time, and GPU timestamps around the frame
 * and around terrain draws, then prints a summary every five seconds while the profile is on.
 *
 * The GPU timers bracket the whole frame; the CPU clock measures what this side spends. Comparing
 * the two gives the rough diagnosis printed at the end of the first line.
 */
public final class FrameTimes {
    /**
     * Up to eight frames of GPU timestamps can be in flight, but one slot always stays empty; see
     * endFrame.
     */
    private static final int SLOTS = 8;
    private static final int MAX_SAMPLES = 8192;

    /** Everything this class remembers between the render thread and the reporter sits under this one lock. */
    private static final Object LOCK = new Object();

    /**
     * Only the render-side calls touch the query rings and the frame clocks. The reporter never
     * reads them, which is why they sit outside LOCK.
     */
    private static int[] startQuery;
    private static int[] endQuery;
    private static boolean[] issued;
    private static int head = 0;
    private static int tail = 0;

    private static long frameStart = 0L;
    private static long previousStart = 0L;

    /**
     * These get one entry per beginFrame after the first. At one report every five seconds, 8192
     * entries cover about 1638 fps; frames beyond that are not recorded.
     */
    private static long[] frameNs = new long[MAX_SAMPLES];
    private static long[] cpuNs = new long[MAX_SAMPLES];
    /** How long the render bracket, from beginRender to endRender, took in each frame. */
    private static long[] renderNs = new long[MAX_SAMPLES];
    private static int samples = 0;
    private static long renderStart = 0L;
    private static long gpuSum = 0L;
    private static int gpuSamples = 0;
    private static long terrainNs = 0L;
    private static long entityNs = 0L;
    private static long blockEntityNs = 0L;
    private static int blockEntityCount = 0;
    private static int entityCount = 0;

    /**
     * A ring of timestamp query pairs around terrain work on the GPU. Timestamps rather than a
     * single elapsed-time query, so several brackets can be open within one frame.
     */
    private static final int TERRAIN_QUERIES = 48;
    private static int[] terrainStart;
    private static int[] terrainEnd;
    private static boolean[] terrainBusy;
    private static int terrainSlot = 0;
    private static long terrainGpuNs = 0L;
    private static int terrainGpuFrames = 0;
    private static Thread reporter;

    /**
     * Zero when the profile is not running, so an instrumented call costs a field comparison when
     * nobody is asking.
     */
    public static long now() {
        return ViraConfig.frameTimes() ? System.nanoTime() : 0L;
    }

    public static void addTerrain(final long startNs) {
        // A start of 0 came from now() with the profile off, so there is nothing to add.
        if (startNs == 0L) {
            return;
        }

        synchronized (LOCK) {
            terrainNs += System.nanoTime() - startNs;
        }
    }

    /**
     * Opens a GPU bracket around terrain work and returns its slot for endTerrainGpu. Returns -1
     * when it cannot: profile off, no queries this run, or the slot's last result not read yet.
     */
    public static int beginTerrainGpu() {
        if (!ViraConfig.frameTimes() || terrainStart == null) {

            return -1;
        }

        final int slot = terrainSlot;

        /*
         * The card has not answered for this slot's previous bracket yet; skip the sample rather
         * than wait for it.
         */
        if (terrainBusy[slot]) {
            return -1;
        }

        GL33C.glQueryCounter(terrainStart[slot], GL33C.GL_TIMESTAMP);
        // The slot only advances when a bracket opens, so a refused begin retries the same slot
        // next time.
        terrainSlot = (terrainSlot + 1) % TERRAIN_QUERIES;

        return slot;
    }

    public static void endTerrainGpu(final int slot) {
        if (slot < 0) {
            return;
        }

        GL33C.glQueryCounter(terrainEnd[slot], GL33C.GL_TIMESTAMP);
        // A slot becomes busy only once both timestamps are queued. A begin with no matching end
        // leaves it free, and its start stamp is overwritten later.
        terrainBusy[slot] = true;
    }

    private static void harvestTerrain() {
        if (terrainStart == null) {
            return;
        }

        /* read every closed bracket whose end timestamp has arrived */
        for (int slot = 0; slot < TERRAIN_QUERIES; slot++) {
            // Terrain slots are independent of each other. So, unlike harvest, this checks all 48
            // rather than stopping at the first one not ready.
            if (!terrainBusy[slot]
                    || GL15C.glGetQueryObjecti(terrainEnd[slot],
                            GL15C.GL_QUERY_RESULT_AVAILABLE) == 0) {
                continue;
            }

            final long from = GL33C.glGetQueryObjectui64(terrainStart[slot], GL15C.GL_QUERY_RESULT);
            final long to = GL33C.glGetQueryObjectui64(terrainEnd[slot], GL15C.GL_QUERY_RESULT);

            terrainBusy[slot] = false;

            // A zero or backwards span is dropped, but the slot is still freed.
            if (to <= from) {
                continue;
            }

            synchronized (LOCK) {
                terrainGpuNs += to - from;
            }
        }
    }

    public static void addEntity(final long startNs) {
        if (startNs == 0L) {
            return;
        }

        synchronized (LOCK) {
            entityNs += System.nanoTime() - startNs;
            entityCount++;
        }
    }

    public static void addBlockEntity(final long startNs) {
        if (startNs == 0L) {
            return;
        }

        synchronized (LOCK) {
            blockEntityNs += System.nanoTime() - startNs;
            blockEntityCount++;
        }
    }

    private static boolean warned = false;

    private FrameTimes() {}

    public static void beginRender() {
        if (!ViraConfig.frameTimes()) {
            return;
        }

        renderStart = System.nanoTime();
    }

    public static void endRender() {
        if (!ViraConfig.frameTimes() || renderStart == 0L) {
            return;
        }

        final long took = System.nanoTime() - renderStart;

        synchronized (LOCK) {
            // This fills the entry beginFrame opened. The check covers the reporter having reset
            // samples to 0 in between.
            if (samples > 0) {
                renderNs[samples - 1] = took;
            }
        }
    }

    public static void beginFrame() {
        if (!ViraConfig.frameTimes()) {
            return;
        }

        // Queries are created on the first profiled frame, from the thread that issues the GL
        // calls.
        start();

        final long now = System.nanoTime();

        /*
         * The gap between two consecutive begins is the frame as the CPU sees it - render,
         * simulation, swap, the lot.
         */
        if (previousStart != 0L) {
            final long interval = now - previousStart;

            synchronized (LOCK) {
                // The entry gets the interval ending at this begin. Its cpu and render times stay
                // 0 until endFrame and endRender fill them.
                if (samples < MAX_SAMPLES) {
                    frameNs[samples] = interval;
                    cpuNs[samples] = 0L;
                    renderNs[samples] = 0L;
                    samples++;
                }
            }
        }

        previousStart = now;
        frameStart = now;

        // Finished results are read before a new start timestamp goes into startQuery[head].
        harvest();
        harvestTerrain();

        synchronized (LOCK) {
            // This counts every frame, even ones without a closed terrain bracket. Terrain GPU
            // time is therefore averaged over all frames.
            terrainGpuFrames++;
        }

        if (startQuery != null) {
            GL33C.glQueryCounter(startQuery[head], GL33C.GL_TIMESTAMP);
        }
    }

    public static void endFrame() {
        if (!ViraConfig.frameTimes() || frameStart == 0L) {
            return;
        }

        final long took = System.nanoTime() - frameStart;

        synchronized (LOCK) {
            if (samples > 0) {
                cpuNs[samples - 1] = took;
            }
        }

        if (startQuery == null) {
            return;
        }

        GL33C.glQueryCounter(endQuery[head], GL33C.GL_TIMESTAMP);
        issued[head] = true;
        head = (head + 1) % SLOTS;

        /* a frame whose answer never came is a frame we stop waiting for */
        if (head == tail) {
            issued[tail] = false;
            tail = (tail + 1) % SLOTS;
        }
    }

    private static void harvest() {
        // Results are taken in order from tail, and the loop stops at a slot with no end stamp.
        while (tail != head && issued[tail]) {
            if (GL15C.glGetQueryObjecti(endQuery[tail],
                    GL15C.GL_QUERY_RESULT_AVAILABLE) == 0) {
                return; /* this one is not ready, so neither is anything queued behind it */
            }

            final long from = GL33C.glGetQueryObjectui64(startQuery[tail], GL15C.GL_QUERY_RESULT);
            final long to = GL33C.glGetQueryObjectui64(endQuery[tail], GL15C.GL_QUERY_RESULT);

            issued[tail] = false;
            tail = (tail + 1) % SLOTS;

            // The slot was already consumed above, so a zero or backwards span is simply not
            // counted.
            if (to <= from) {
                continue;
            }

            synchronized (LOCK) {
                gpuSum += to - from;
                gpuSamples++;
            }
        }
    }

    private static void start() {
        if (startQuery != null) {
            return;
        }

        try {
            startQuery = new int[SLOTS];
            endQuery = new int[SLOTS];
            issued = new boolean[SLOTS];

            for (int i = 0; i < SLOTS; i++) {
                startQuery[i] = GL15C.glGenQueries();
                endQuery[i] = GL15C.glGenQueries();
            }

            terrainStart = new int[TERRAIN_QUERIES];
            terrainEnd = new int[TERRAIN_QUERIES];
            terrainBusy = new boolean[TERRAIN_QUERIES];

            for (int i = 0; i < TERRAIN_QUERIES; i++) {
                terrainStart[i] = GL15C.glGenQueries();
                terrainEnd[i] = GL15C.glGenQueries();
            }
        } catch (final Throwable t) {
            if (!warned) {
                warned = true;
                Vira.LOG.warn("[Vira] no timestamp queries on this driver: {}", t.toString());
            }

            startQuery = null;
            endQuery = null;
            issued = null;
        }

        // There is one reporter for the whole run. It is a daemon so it does not hold the JVM
        // open.
        if (reporter == null) {
            reporter = new Thread(FrameTimes::report, "Vira frame ledger");
            reporter.setDaemon(true);
            reporter.start();
        }
    }

    private static void report() {
        while (true) {
            try {
                Thread.sleep(5_000L);
            } catch (final InterruptedException gone) {
                return;
            }

            final int count;
            final long[] framesSorted;
            final long[] cpuTimes;
            final long[] renderTimes;
            final long gpu;
            final int gpuCount;
            final long terrain;
            final long entities;
            final int seenEntities;
            final long blockEntities;
            final int seenBlockEntities;
            final long terrainGpu;
            final int terrainGpuSeen;

            // Copy and reset happen under one lock, so each report covers exactly the frames since
            // the previous one.
            synchronized (LOCK) {
                count = samples;
                framesSorted = Arrays.copyOf(frameNs, count);
                cpuTimes = Arrays.copyOf(cpuNs, count);
                renderTimes = Arrays.copyOf(renderNs, count);
                gpu = gpuSum;
                gpuCount = gpuSamples;
                terrain = terrainNs;
                entities = entityNs;
                blockEntities = blockEntityNs;
                terrainGpu = terrainGpuNs;
                terrainGpuSeen = terrainGpuFrames;
                terrainGpuNs = 0L;
                terrainGpuFrames = 0;
                seenBlockEntities = blockEntityCount;
                seenEntities = entityCount;

                terrainNs = 0L;
                entityNs = 0L;
                blockEntityNs = 0L;
                blockEntityCount = 0;
                entityCount = 0;
                samples = 0;
                gpuSum = 0L;
                gpuSamples = 0;
            }

            // The counters were already reset, so a short window or a disabled profile is
            // discarded, not carried over.
            if (count < 10 || !ViraConfig.frameTimes()) {
                continue;
            }

            double total = 0.0D;
            double cpuTotal = 0.0D;
            double renderTotal = 0.0D;

            for (int i = 0; i < count; i++) {
                total += framesSorted[i];
                cpuTotal += cpuTimes[i];
                renderTotal += renderTimes[i];
            }

            Arrays.sort(framesSorted);

            final double mean = total / count / 1_000_000.0D;
            // This is the frame time at the 99th percentile. With 500 frames the index is
            // round(495) = 495, the fifth-slowest; with 10 frames it clamps to the worst.
            final double lowOnePercent = framesSorted[
                    (int) Math.min(count - 1, Math.round(count * 0.99D))] / 1_000_000.0D;
            final double worst = framesSorted[count - 1] / 1_000_000.0D;
            final double cpu = cpuTotal / count / 1_000_000.0D;
            final double renderBracket = renderTotal / count / 1_000_000.0D;
            /* the render bracket beyond the frame's CPU time, and the frame beyond the render bracket */
            final double interface_ = Math.max(0.0D, renderBracket - cpu);
            final double otherCpu = Math.max(0.0D, mean - renderBracket);
            // Terrain, entity and block entity totals are divided by the frame count, not by the
            // number of calls.
            final double terrainMs = (double) terrain / count / 1_000_000.0D;
            final double entityMs = (double) entities / count / 1_000_000.0D;
            final double blockEntityCpu = (double) blockEntities / count / 1_000_000.0D;
            final double terrainGpuMs = terrainGpuSeen > 0
                    ? (double) terrainGpu / terrainGpuSeen / 1_000_000.0D : -1.0D;
            // -1 marks a window with no GPU sample and is printed as n/a.
            final double gpuMs = gpuCount > 0 ? (double) gpu / gpuCount / 1_000_000.0D : -1.0D;

            int stutters = 0;

            for (int i = 0; i < count; i++) {
                // 33 ms is a frame slower than about 30 fps.
                if (framesSorted[i] > 33_000_000L) {
                    stutters++;
                }
            }

            /*
             * GPU nearly equal to the frame is a card that cannot draw fast enough; a clock this
             * class cannot take is not the same finding as a card that is idle.
             */
            final String diagnosis;

            // Worked example: with a mean of 16.67 ms, GPU above 15.0 is GPU-bound, below 11.67 is
            // CPU-bound, and anything between is balanced.
            if (gpuMs < 0.0D) {
                diagnosis = "no GPU clock";
            } else if (gpuMs > mean * 0.90D) {
                diagnosis = "GPU-bound";
            } else if (gpuMs < mean * 0.70D) {
                diagnosis = "CPU-bound";
            } else {
                diagnosis = "balanced";
            }

            Vira.LOG.info("[Vira] {} frames: {} fps ({} ms) | 1% low {} | worst {}"
                            + " | stalls>33ms {} | world CPU {} | interface {} | outside {}"
                            + " | world GPU {} | {}",
                    count, fmt(1000.0D / mean), fmt(mean), fmt(lowOnePercent), fmt(worst),
                    stutters, fmt(cpu), fmt(interface_), fmt(otherCpu),
                    gpuMs < 0.0D ? "n/a" : fmt(gpuMs), diagnosis);

            Vira.LOG.info("[Vira]   world CPU {} = terrain {} + entities {} ({}/frame) + block entities {} ({}/frame) + rest {}",
                    fmt(cpu), fmt(terrainMs), fmt(entityMs), seenEntities / Math.max(1, count),
                    fmt(blockEntityCpu), seenBlockEntities / Math.max(1, count),
                    fmt(Math.max(0.0D, cpu - terrainMs - entityMs - blockEntityCpu)));

            if (terrainGpuMs >= 0.0D) {
                Vira.LOG.info("[Vira]   world GPU {} = terrain rasterisation {} + everything else {}",
                        gpuMs < 0.0D ? "n/a" : fmt(gpuMs), fmt(terrainGpuMs),
                        gpuMs < 0.0D ? "n/a" : fmt(Math.max(0.0D, gpuMs - terrainGpuMs)));
            }
        }
    }

    private static String fmt(final double value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
