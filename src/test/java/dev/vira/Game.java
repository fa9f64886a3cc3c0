/*
 * Starts client.sh through bash in a fresh temporary game folder, first writing
 * config/vira.properties when settings are given, and gathers every line the game prints into a
 * shared list on a daemon thread. A test either calls run, which waits for a --frames run to end
 * by itself, or keeps the Game and drives it: send writes console commands, await blocks until a
 * matching line appears, edit rewrites the settings file mid-run and quit ends it. Every access to
 * the list holds the list's monitor, and the reader notifies on each added line, which is what
 * wakes await.
 */
package dev.vira;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A run of client.sh, the README's start command, with the built jar, in a game folder of its own. */
final class Game {
    /**
     * Taken from the basedir property, or the working folder when it is unset, then one folder up;
     * normalize removes the "..", so a basedir of /x/mod gives /x/client.sh.
     */
    private static final Path CLIENT = Path.of(System.getProperty("basedir", "."), "..", "client.sh").normalize();

    final Path dir;
    private final Process process;
    private final Writer in;
    private final List<String> lines = new ArrayList<>();
    private final Thread reader;

    Game(String settings, String... args) throws IOException {
        dir = Files.createTempDirectory("vira-game");
        // A null settings string writes no file, so the game starts from Vira's defaults.
        if (settings != null) edit(settings);
        List<String> command = new ArrayList<>(List.of("bash", CLIENT.toString()));
        command.addAll(List.of(args));
        // Standard error is merged into standard output so that one reader sees both, in the order
        // the pipe delivers them.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // The loop ends at end of stream, which comes when the process exits; a read error also
        // just ends the thread, leaving the lines collected so far.
        reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader still blocked on a hung game does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs with {@code --frames} to the end and returns everything it printed. */
    static String run(String settings, String... args) throws Exception {
        Game game = new Game(settings, args);
        // A game that runs past 120 seconds is killed, and its output is still returned, so the
        // test fails on a missing line instead of hanging.
        if (!game.process.waitFor(120, TimeUnit.SECONDS)) game.process.destroyForcibly();
        // Waits a bounded time for the reader to take the last lines after exit, so output is
        // complete before it is joined.
        game.reader.join(10_000);
        return game.output();
    }

    /**
     * Replaces the whole file; while the game runs, tests follow this by awaiting a "config
     * reloaded" line.
     */
    void edit(String settings) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/vira.properties"), settings);
    }

    /**
     * Returns this so commands can be chained; a write to a game whose input is closed becomes an
     * UncheckedIOException.
     */
    Game send(String command) {
        try {
            in.write(command + "\n");
            in.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Waits for a line holding {@code text}, after any line already seen up to {@code from}; returns its index. */
    int await(String text, int from) throws InterruptedException {
        // Deadline of 60 seconds; wait(500) releases the monitor so the reader can add lines, and
        // each pass rescans from the index given in from, so passing an earlier match's index
        // finds only that line or later ones.
        long end = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            while (System.currentTimeMillis() < end) {
                for (int i = from; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) return i;
                }
                lines.wait(500);
            }
        }
        throw new AssertionError("no line with \"" + text + "\" in:\n" + output());
    }

    /** Sends {@code quit} and returns everything printed. */
    String quit() throws Exception {
        // The result of waitFor is not checked here; output is returned either way.
        send("quit");
        process.waitFor(60, TimeUnit.SECONDS);
        reader.join(10_000);
        return output();
    }

    /**
     * The index normally comes from await.
     */
    String line(int index) {
        synchronized (lines) {
            return lines.get(index);
        }
    }

    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }
}
