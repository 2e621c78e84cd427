package pro.telrevel.picolink;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public final class Incidents implements Listener {

    private static final int MSPT_WINDOW = 300;
    private static final long MIN_GAP_MS = 3_000L;

    private static final Pattern PLUGIN_NAME = Pattern.compile("\\]:\\s*\\[([A-Za-z0-9_.\\-]{1,40})\\]");
    private static final Pattern DISABLING = Pattern.compile("Disabling\\s+([A-Za-z0-9_.\\-]{1,40})\\s+v?\\d");

    private final PicoLinkPlugin plugin;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        var t = new Thread(r, "PicoLink-incidents");
        t.setDaemon(true);
        return t;
    });

    private final AtomicLong lastTickNanos = new AtomicLong(System.nanoTime());

    private final double[] msptSamples = new double[MSPT_WINDOW];
    private final Map<String, int[]> worldCounts = new ConcurrentHashMap<>();
    private volatile int msptIndex, msptCount;
    private volatile double tps1 = 20.0, tps5 = 20.0, tps15 = 20.0;
    private volatile double mspt, msptP95;
    private volatile int entities, chunks, onlinePlayers;
    private volatile long playersPeak = 1;
    private BukkitTask tickTask;
    private int tickCounter;

    private final Map<String, Long> badSince = new HashMap<>();
    private final Map<String, Long> goodSince = new HashMap<>();
    private final Map<String, Long> openSince = new HashMap<>();
    private final Map<String, Long> lastOpenSent = new HashMap<>();
    private long lastAnySend;
    private volatile boolean running;

    private final Deque<long[]> severeTimes = new ArrayDeque<>();
    private final Deque<String> recentSevere = new ArrayDeque<>();
    private final Map<String, Integer> severeByPlugin = new ConcurrentHashMap<>();

    private final Deque<long[]> logins = new ArrayDeque<>();
    private final Deque<long[]> failedLogins = new ArrayDeque<>();
    private final Deque<String[]> quits = new ArrayDeque<>();
    private final Deque<String[]> timeline = new ArrayDeque<>();

    private int errorsPerMin, loginsPerMin, failedPerMin;
    private volatile String lastPatternHit = "", lastPatternLine = "";
    private long baseEntities, baseChunks;

    private long lastGcTime = -1, lastGcAt;
    private int gcMsPerMin;
    private int memPercent, memUsedMb, memMaxMb;
    private int freeDiskMb = -1, freeDiskPercent = -1;
    private long lastDiskAt;
    private int playerDropCount;
    private String playerDropNames = "";
    private int lastPlayerDropBefore;

    private File logFile;
    private long logPos = -1;
    private boolean shuttingDown;
    private final Map<String, Pattern> compiledPatterns = new HashMap<>();

    public Incidents(PicoLinkPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        running = true;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        timer.scheduleAtFixedRate(this::loop, 2, 2, TimeUnit.SECONDS);
    }

    public void stop() {
        running = false;
        if (tickTask != null) tickTask.cancel();
        timer.shutdownNow();
    }

    private void tick() {
        lastTickNanos.set(System.nanoTime());
        tickCounter++;
        if (tickCounter % 20 == 0) {
            double[] t = Bukkit.getTPS();
            tps1 = t[0];
            tps5 = t[1];
            tps15 = t[2];
            mspt = Bukkit.getAverageTickTime();
            // ring buffer of per-second MSPT samples
            msptSamples[msptIndex] = mspt;
            msptIndex = (msptIndex + 1) % MSPT_WINDOW;
            if (msptCount < MSPT_WINDOW) msptCount++;
            msptP95 = percentile95();
            onlinePlayers = Bukkit.getOnlinePlayers().size();
            if (onlinePlayers > playersPeak) playersPeak = onlinePlayers;
        }
        if (tickCounter % 100 == 0) {
            int e = 0, c = 0;
            for (World w : Bukkit.getWorlds()) {
                int wc = w.getLoadedChunks().length;
                int we = w.getEntityCount();
                worldCounts.put(w.getName(), new int[]{wc, we});
                c += wc;
                e += we;
            }
            this.chunks = c;
            this.entities = e;
        }
        if (tickCounter % 6000 == 0) {
            playersPeak = Math.max(1, onlinePlayers);
        }
    }

    private double percentile95() {
        int n = msptCount;
        if (n < 5) return mspt;
        double[] copy = new double[n];
        System.arraycopy(msptSamples, 0, copy, 0, n);
        Arrays.sort(copy);
        int idx = Math.min(n - 1, (int) Math.ceil(n * 0.95) - 1);
        return round2(copy[idx]);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        addTimeline("join " + e.getPlayer().getName());
        if (onlinePlayers > playersPeak) playersPeak = onlinePlayers;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        long now = System.currentTimeMillis();
        synchronized (quits) {
            quits.addLast(new String[]{e.getPlayer().getName(), Long.toString(now)});
            while (quits.size() > 300) quits.removeFirst();
        }
        addTimeline("quit " + e.getPlayer().getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLogin(PlayerLoginEvent e) {
        long now = System.currentTimeMillis();
        synchronized (logins) {
            logins.addLast(new long[]{now});
            while (logins.size() > 2000) logins.removeFirst();
            if (e.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                failedLogins.addLast(new long[]{now});
                while (failedLogins.size() > 2000) failedLogins.removeFirst();
            }
        }
    }

    private void loop() {
        if (!running) return;
        try {
            pollLog();
            evaluate();
        } catch (Throwable t) {
            plugin.getLogger().warning("PicoLink: incident detector failed: " + t.getClass().getSimpleName()
                    + " " + t.getMessage());
        }
    }

    private void evaluate() {
        Settings.IncidentCfg cfg = plugin.settings().incidents;
        if (!cfg.enabled || !plugin.gateway().remote("incidents") || !plugin.gateway().connected()) {
            clearState();
            return;
        }
        long now = System.currentTimeMillis();
        long tickAgeMs = (System.nanoTime() - lastTickNanos.get()) / 1_000_000L;
        long resolveMs = Math.max(30_000L, cfg.sampleSeconds * 3_000L);

        sampleGc(now);
        sampleMemory();
        sampleDisk(now);
        sampleRates(now);
        updateBaselines();

        // one-shot incidents have no resolve condition and are dropped after the cooldown
        long expire = now - Math.max(5 * 60_000L, cfg.cooldownMinutes * 60_000L);
        for (String k : new String[]{"log_pattern", "plugin_disabled"}) {
            Long since = openSince.get(k);
            if (since != null && since < expire) openSince.remove(k);
        }

        if (cfg.freeze) {
            if (tickAgeMs > cfg.freezeSeconds * 1_000L) {
                if (!openSince.containsKey("tick_freeze") && rateOk("tick_freeze", now)) {
                    openSince.put("tick_freeze", now - tickAgeMs);
                    lastOpenSent.put("tick_freeze", now);
                    emit("tick_freeze", "open", "critical", now - tickAgeMs);
                }
            } else if (openSince.containsKey("tick_freeze")) {
                long since = openSince.remove("tick_freeze");
                emit("tick_freeze", "resolved", "critical", since);
            }
        }
        if (cfg.tps) {
            transition("tps_low", tps1 < cfg.tpsBelow,
                    tps1 < cfg.tpsBelow * 0.6 ? "critical" : "warning",
                    cfg.tpsSeconds, resolveMs, now);
        }
        if (cfg.mspt) {
            transition("mspt_high", msptP95 > cfg.msptAbove, "warning",
                    cfg.msptSeconds, resolveMs, now);
        }
        if (cfg.memory) {
            boolean bad = memPercent >= cfg.memPercent || gcMsPerMin >= cfg.gcMsPerMinute;
            transition("memory", bad, memPercent >= 97 || gcMsPerMin >= cfg.gcMsPerMinute * 2
                    ? "critical" : "warning", 15, resolveMs, now);
        }
        if (cfg.entities && baseEntities > 0) {
            boolean bad = entities > baseEntities * (1 + cfg.entityJumpPercent / 100.0)
                    && entities - baseEntities > 200;
            transition("entity_explosion", bad, "warning", 0, resolveMs, now);
        }
        if (cfg.chunks && baseChunks > 0) {
            boolean bad = chunks > baseChunks * (1 + cfg.chunkJumpPercent / 100.0)
                    && chunks - baseChunks > 50;
            transition("chunk_explosion", bad, "warning", 0, resolveMs, now);
        }
        if (cfg.playerDrop) {
            countPlayerDrop(cfg, now);
            transition("player_drop", playerDropCount >= cfg.playerDropCount,
                    "warning", 0, resolveMs, now);
        }
        if (cfg.loginFlood) {
            boolean bad = loginsPerMin >= cfg.loginsPerMinute
                    || failedPerMin >= cfg.failedLoginsPerMinute;
            transition("login_flood", bad, "critical", 0, resolveMs, now);
        }
        if (cfg.errors) {
            transition("error_storm", errorsPerMin >= cfg.errorsPerMinute, "warning", 0, resolveMs, now);
        }
        if (cfg.disk) {
            boolean bad = freeDiskMb >= 0
                    && (freeDiskMb < cfg.diskFreeMb || freeDiskPercent < cfg.diskFreePercent);
            transition("disk_low", bad, freeDiskMb < cfg.diskFreeMb / 2 ? "critical" : "warning",
                    0, resolveMs, now);
        }
    }

    private void transition(String kind, boolean active, String severity, int needSeconds,
                            long resolveMs, long now) {
        if (active) {
            badSince.putIfAbsent(kind, now);
            goodSince.remove(kind);
            if (now - badSince.get(kind) < needSeconds * 1_000L) return;
            if (openSince.containsKey(kind)) return;
            if (!rateOk(kind, now)) return;
            openSince.put(kind, badSince.get(kind));
            lastOpenSent.put(kind, now);
            emit(kind, "open", severity, badSince.get(kind));
            return;
        }
        badSince.remove(kind);
        Long since = openSince.get(kind);
        if (since == null) return;
        goodSince.putIfAbsent(kind, now);
        if (now - goodSince.get(kind) < resolveMs) return;
        openSince.remove(kind);
        goodSince.remove(kind);
        emit(kind, "resolved", severity, since);
    }

    private boolean rateOk(String kind, long now) {
        if (now - lastAnySend < MIN_GAP_MS) return false;
        long cooldown = Math.max(1, plugin.settings().incidents.cooldownMinutes) * 60_000L;
        Long last = lastOpenSent.get(kind);
        return last == null || now - last >= cooldown;
    }

    private void clearState() {
        badSince.clear();
        goodSince.clear();
        openSince.clear();
        baseEntities = 0;
        baseChunks = 0;
    }

    private void sampleGc(long now) {
        long total = 0;
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            long t = b.getCollectionTime();
            if (t > 0) total += t;
        }
        if (lastGcTime < 0) {
            lastGcTime = total;
            lastGcAt = now;
            return;
        }
        long dt = now - lastGcAt;
        if (dt >= 60_000) {
            gcMsPerMin = (int) Math.max(0, (total - lastGcTime) * 60_000 / dt);
            lastGcTime = total;
            lastGcAt = now;
        }
    }

    private void sampleMemory() {
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        long used = mem.getHeapMemoryUsage().getUsed();
        long max = mem.getHeapMemoryUsage().getMax();
        if (max <= 0) max = Runtime.getRuntime().maxMemory();
        memUsedMb = (int) (used / 1_048_576);
        memMaxMb = (int) (max / 1_048_576);
        memPercent = max > 0 ? (int) (used * 100 / max) : 0;
    }

    private void sampleDisk(long now) {
        if (now - lastDiskAt < 60_000 && freeDiskMb >= 0) return;
        lastDiskAt = now;
        try {
            FileStore fs = Files.getFileStore(plugin.getDataFolder().toPath());
            long total = fs.getTotalSpace();
            long free = fs.getUsableSpace();
            freeDiskMb = (int) (free / 1_048_576);
            freeDiskPercent = total > 0 ? (int) (free * 100 / total) : 100;
        } catch (Exception ignored) {
            freeDiskMb = -1;
            freeDiskPercent = -1;
        }
    }

    private void sampleRates(long now) {
        long cut = now - 60_000L;
        synchronized (severeTimes) {
            while (!severeTimes.isEmpty() && severeTimes.peekFirst()[0] < cut) severeTimes.removeFirst();
            errorsPerMin = severeTimes.size();
        }
        synchronized (logins) {
            while (!logins.isEmpty() && logins.peekFirst()[0] < cut) logins.removeFirst();
            loginsPerMin = logins.size();
            while (!failedLogins.isEmpty() && failedLogins.peekFirst()[0] < cut) failedLogins.removeFirst();
            failedPerMin = failedLogins.size();
        }
        synchronized (quits) {
            if (!quits.isEmpty() && now - Long.parseLong(quits.peekFirst()[1]) > 10 * 60_000L) {
                quits.removeFirst();
            }
        }
    }

    private void updateBaselines() {
        // The world is first counted at tick 100; a baseline taken before that would start from 0.
        if (tickCounter < 100) return;
        if (baseEntities == 0) baseEntities = Math.max(1, entities);
        else if (!openSince.containsKey("entity_explosion"))
            baseEntities = (long) (baseEntities * 0.9 + entities * 0.1);
        if (baseChunks == 0) baseChunks = Math.max(1, chunks);
        else if (!openSince.containsKey("chunk_explosion"))
            baseChunks = (long) (baseChunks * 0.9 + chunks * 0.1);
    }

    private void countPlayerDrop(Settings.IncidentCfg cfg, long now) {
        long cut = now - cfg.playerDropSeconds * 1_000L;
        List<String> names = new ArrayList<>();
        synchronized (quits) {
            for (String[] q : quits) {
                long at = Long.parseLong(q[1]);
                if (at >= cut) names.add(q[0]);
            }
        }
        playerDropCount = names.size();
        playerDropNames = String.join(", ", names.subList(Math.max(0, names.size() - 12), names.size()));
        if (playerDropCount > 0) {
            lastPlayerDropBefore = Math.max(onlinePlayers + playerDropCount, playerDropCount);
        }
    }

    private File logFile() {
        if (logFile != null && logFile.exists()) return logFile;
        File f = new File("logs/latest.log");
        if (!f.exists()) f = new File(plugin.getServer().getWorldContainer(), "logs/latest.log");
        if (!f.exists()) return null;
        logFile = f;
        return f;
    }

    private void pollLog() {
        File f = logFile();
        if (f == null) return;
        try {
            long len = f.length();
            if (logPos < 0 || len < logPos) {
                logPos = len;
                return;
            }
            if (len == logPos) return;
            int size = (int) Math.min(len - logPos, 256 * 1024);
            byte[] buf = new byte[size];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(logPos);
                raf.readFully(buf);
            }
            // only consume complete lines; a partial last line is read next time
            int lastNl = -1;
            for (int i = buf.length - 1; i >= 0; i--) {
                if (buf[i] == '\n') {
                    lastNl = i;
                    break;
                }
            }
            if (lastNl < 0) return;
            logPos += lastNl + 1;
            String text = new String(buf, 0, lastNl, StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                if (!line.isEmpty()) handleLine(line.stripTrailing());
            }
        } catch (Exception ignored) {
        }
    }

    private void handleLine(String line) {
        if (line.contains("Stopping server") || line.contains("Stopping the server")) shuttingDown = true;
        if (line.contains("Starting minecraft server")) shuttingDown = false;

        boolean severe = line.contains("/SEVERE]") || line.contains("/ERROR]");
        boolean exception = !severe && (line.contains("Exception") || line.contains("Caused by:"));
        if (severe || exception) {
            long now = System.currentTimeMillis();
            synchronized (severeTimes) {
                severeTimes.addLast(new long[]{now});
                while (severeTimes.size() > 1000) severeTimes.removeFirst();
            }
            String name = pluginOf(line);
            if (!name.isEmpty()) severeByPlugin.merge(name, 1, Integer::sum);
            synchronized (recentSevere) {
                recentSevere.addLast(cut(clean(line), 240));
                while (recentSevere.size() > 20) recentSevere.removeFirst();
            }
            addTimeline("SEVERE " + cut(clean(line), 140));
        }

        if (!shuttingDown) {
            Matcher m = DISABLING.matcher(line);
            if (m.find() && plugin.settings().incidents.enabled && plugin.gateway().remote("incidents")) {
                String name = m.group(1);
                if (!name.equalsIgnoreCase(plugin.getName())
                        && !openSince.containsKey("plugin_disabled")) {
                    lastPatternHit = name;
                    lastPatternLine = clean(line);
                    if (rateOk("plugin_disabled", System.currentTimeMillis())) {
                        long now = System.currentTimeMillis();
                        openSince.put("plugin_disabled", now);
                        lastOpenSent.put("plugin_disabled", now);
                        emit("plugin_disabled", "open", "warning", now);
                    }
                }
            }
        }

        for (String raw : plugin.settings().incidents.logPatterns) {
            if (raw == null || raw.isBlank() || raw.length() > 200) continue;
            boolean hit;
            try {
                Pattern p = compiledPatterns.computeIfAbsent(raw, k -> {
                    try {
                        return Pattern.compile(k, Pattern.CASE_INSENSITIVE);
                    } catch (Exception e) {
                        return Pattern.compile(Pattern.quote(k), Pattern.CASE_INSENSITIVE);
                    }
                });
                hit = p.matcher(line).find();
            } catch (Exception e) {
                hit = line.toLowerCase(Locale.ROOT).contains(raw.toLowerCase(Locale.ROOT));
            }
            if (!hit) continue;
            lastPatternHit = cut(raw, 80);
            lastPatternLine = cut(clean(line), 240);
            addTimeline("log: " + lastPatternLine);
            long now = System.currentTimeMillis();
            // Like every other incident, none opens while incidents are off here or in the panel.
            if (!openSince.containsKey("log_pattern") && plugin.settings().incidents.enabled
                    && plugin.gateway().remote("incidents") && rateOk("log_pattern", now)) {
                openSince.put("log_pattern", now);
                lastOpenSent.put("log_pattern", now);
                emit("log_pattern", "open", "critical", now);
            }
            break;
        }
    }

    private static String pluginOf(String line) {
        Matcher m = PLUGIN_NAME.matcher(line);
        return m.find() ? m.group(1) : "";
    }

    private static String clean(String s) {
        return s.replaceAll("[\u0000-\u001f\u007f]", " ").trim();
    }

    private void addTimeline(String text) {
        synchronized (timeline) {
            timeline.addLast(new String[]{Long.toString(System.currentTimeMillis()), text});
            while (timeline.size() > 40) timeline.removeFirst();
        }
    }

    private void emit(String kind, String state, String severity, long since) {
        if (!plugin.gateway().connected()) return;
        lastAnySend = System.currentTimeMillis();
        // the main thread is stuck during a freeze, so report without a world scan
        if ("tick_freeze".equals(kind)) {
            plugin.gateway().send("incident", report(kind, state, severity, since, false));
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!plugin.gateway().connected()) return;
            plugin.gateway().send("incident", report(kind, state, severity, since, true));
        });
    }

    public void test() {
        JsonObject d = report("test", "open", "warning", System.currentTimeMillis(), true);
        d.addProperty("test", true);
        plugin.gateway().send("incident", d);
    }

    private JsonObject report(String kind, String state, String severity, long since, boolean scan) {
        JsonObject d = new JsonObject();
        d.addProperty("kind", kind);
        d.addProperty("state", state);
        d.addProperty("severity", severity);
        d.addProperty("at", System.currentTimeMillis());
        d.addProperty("since", since);
        d.addProperty("plugin", plugin.getPluginMeta().getVersion());

        JsonObject m = new JsonObject();
        m.addProperty("tps", round2(tps1));
        m.addProperty("tps5", round2(tps5));
        m.addProperty("tps15", round2(tps15));
        m.addProperty("mspt", round2(mspt));
        m.addProperty("msptP95", round2(msptP95));
        m.addProperty("tickAgeMs", (System.nanoTime() - lastTickNanos.get()) / 1_000_000L);
        m.addProperty("memUsedMb", memUsedMb);
        m.addProperty("memMaxMb", memMaxMb);
        m.addProperty("memPercent", memPercent);
        m.addProperty("gcMsPerMin", gcMsPerMin);
        m.addProperty("entities", entities);
        m.addProperty("entitiesBefore", baseEntities);
        m.addProperty("chunks", chunks);
        m.addProperty("chunksBefore", baseChunks);
        m.addProperty("players", onlinePlayers);
        m.addProperty("playersBefore", Math.max(onlinePlayers,
                playerDropCount > 0 ? lastPlayerDropBefore : playersPeak));
        m.addProperty("freeDiskMb", freeDiskMb);
        m.addProperty("freeDiskPercent", freeDiskPercent);
        m.addProperty("errorsPerMin", errorsPerMin);
        m.addProperty("loginsPerMin", loginsPerMin);
        m.addProperty("failedLoginsPerMin", failedPerMin);
        m.addProperty("dropPlayers", playerDropCount);
        d.add("metrics", m);

        JsonArray causes = new JsonArray();
        JsonArray actions = new JsonArray();
        JsonArray suspects = new JsonArray();

        if (scan) scanWorld(suspects, causes);

        List<String> severe;
        synchronized (recentSevere) {
            severe = new ArrayList<>(recentSevere);
        }
        int n = 0;
        for (int i = severe.size() - 1; i >= 0 && n < 3; i--, n++) {
            suspect(suspects, "log", pluginOf(severe.get(i)), cut(severe.get(i), 180));
        }
        severeByPlugin.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(3)
                .forEach(e -> suspect(suspects, "plugin", e.getKey(), e.getValue() + " errors (60s)"));

        if (Bukkit.getPluginManager().getPlugin("spark") != null) {
            suspect(suspects, "spark", "spark", "installed");
            actions.add("spark_profiler");
        }

        switch (kind) {
            case "tps_low", "mspt_high" -> {
                if (errorsPerMin > 0) cause(causes, "plugin_errors");
                if (baseEntities > 0 && entities > baseEntities * 1.3) cause(causes, "entity_mass", "entities", entities);
                if (baseChunks > 0 && chunks > baseChunks * 1.3) cause(causes, "chunk_gen", "chunks", chunks);
                if (causes.size() == 0) cause(causes, "unknown");
                actions.add("spark_profiler");
                actions.add("check_plugins");
                actions.add("view_logs");
            }
            case "tick_freeze" -> {
                if (gcMsPerMin >= plugin.settings().incidents.gcMsPerMinute) {
                    cause(causes, "gc_pressure", "gcMsPerMin", gcMsPerMin);
                } else cause(causes, "deadlock");
                actions.add("view_logs");
                actions.add("restart");
                actions.add("spark_profiler");
            }
            case "memory" -> {
                if (gcMsPerMin >= plugin.settings().incidents.gcMsPerMinute) {
                    cause(causes, "gc_pressure", "gcMsPerMin", gcMsPerMin);
                }
                if (chunks > 3000) cause(causes, "chunk_gen", "chunks", chunks);
                if (causes.size() == 0) cause(causes, "memory_leak", "memPercent", memPercent);
                actions.add("increase_heap");
                actions.add("check_plugins");
                actions.add("view_logs");
            }
            case "entity_explosion" -> {
                cause(causes, "entity_mass", "entities", entities, "before", baseEntities);
                actions.add("reduce_entities");
                actions.add("spark_profiler");
            }
            case "chunk_explosion" -> {
                cause(causes, "chunk_gen", "chunks", chunks, "before", baseChunks);
                actions.add("pregen_chunks");
                actions.add("view_logs");
            }
            case "player_drop" -> {
                cause(causes, "network", "players", playerDropCount);
                if (errorsPerMin > 0) cause(causes, "plugin_errors");
                actions.add("check_network");
                actions.add("view_logs");
            }
            case "login_flood" -> {
                cause(causes, "attack", "logins", loginsPerMin, "failed", failedPerMin);
                actions.add("check_firewall");
                actions.add("view_logs");
            }
            case "log_pattern" -> {
                cause(causes, "attack", "pattern", lastPatternHit);
                actions.add("check_firewall");
                actions.add("view_logs");
            }
            case "error_storm", "plugin_disabled" -> {
                cause(causes, "plugin_errors", "plugin", lastPatternHit);
                actions.add("check_plugins");
                actions.add("view_logs");
                actions.add("restart");
            }
            case "disk_low" -> {
                cause(causes, "disk_full", "freeMb", freeDiskMb);
                actions.add("free_disk");
            }
            case "test" -> {
                cause(causes, "unknown");
                actions.add("spark_profiler");
            }
            default -> {
                if (causes.size() == 0) cause(causes, "unknown");
            }
        }

        if (kind.equals("entity_explosion") || kind.equals("chunk_explosion")
                || kind.equals("tps_low") || kind.equals("mspt_high")) {
            String chunk = topChunkCause(causes);
            if (!chunk.isEmpty()) suspect(suspects, "entity", chunk, "");
        }
        if (kind.equals("player_drop") && !playerDropNames.isEmpty()) {
            suspect(suspects, "player", playerDropNames, "quit in the window");
        }

        d.add("causes", causes);
        d.add("actions", dedupe(actions));
        d.add("suspects", suspects);

        JsonArray tl = new JsonArray();
        synchronized (timeline) {
            // The 10 newest lines, oldest first.
            int skip = timeline.size() - 10;
            for (String[] e : timeline) {
                if (skip-- > 0) continue;
                JsonObject o = new JsonObject();
                o.addProperty("at", Long.parseLong(e[0]));
                o.addProperty("text", cut(e[1], 200));
                tl.add(o);
            }
        }
        JsonObject metricLine = new JsonObject();
        metricLine.addProperty("at", System.currentTimeMillis());
        metricLine.addProperty("text", "TPS " + round2(tps1) + " · MSPT p95 " + round2(msptP95)
                + " · mem " + memPercent + "%");
        tl.add(metricLine);
        d.add("timeline", tl);

        return d;
    }

    private void scanWorld(JsonArray suspects, JsonArray causes) {
        if (!Bukkit.isPrimaryThread()) return;
        Map<String, Integer> byType = new HashMap<>();
        Map<String, Integer> byChunk = new HashMap<>();
        // entity scan is capped by count and by time
        int budget = 30_000, seen = 0;
        long deadline = System.nanoTime() + 40_000_000L;
        for (World w : Bukkit.getWorlds()) {
            int[] counts = worldCounts.get(w.getName());
            if (counts != null) suspect(suspects, "world", w.getName(),
                    counts[1] + " entities · " + counts[0] + " chunks");
            if (seen < budget && System.nanoTime() <= deadline) {
                for (Entity e : w.getEntities()) {
                    if (++seen > budget || System.nanoTime() > deadline) break;
                    String type = e.getType().name();
                    byType.merge(type, 1, Integer::sum);
                    int x = e.getLocation().getBlockX() >> 4;
                    int z = e.getLocation().getBlockZ() >> 4;
                    byChunk.merge(w.getName() + "|" + type + "|" + x + "|" + z, 1, Integer::sum);
                }
            }
        }
        byType.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(4)
                .forEach(e -> suspect(suspects, "entity", e.getKey(), e.getValue() + " entities"));
        byChunk.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(3)
                .forEach(e -> {
                    String[] p = e.getKey().split("\\|");
                    if (p.length == 4 && e.getValue() >= 80) {
                        JsonObject c = new JsonObject();
                        c.addProperty("code", "entity_farm");
                        c.addProperty("type", p[1]);
                        c.addProperty("world", p[0]);
                        c.addProperty("x", Integer.parseInt(p[2]) * 16);
                        c.addProperty("z", Integer.parseInt(p[3]) * 16);
                        c.addProperty("count", e.getValue());
                        causes.add(c);
                    }
                });
    }

    private String topChunkCause(JsonArray causes) {
        for (JsonElement el : causes) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            if (o.has("code") && "entity_farm".equals(o.get("code").getAsString())) {
                return o.get("type").getAsString() + " x" + o.get("count").getAsInt()
                        + " · " + o.get("world").getAsString() + " "
                        + o.get("x").getAsInt() + "," + o.get("z").getAsInt();
            }
        }
        return "";
    }

    private static void suspect(JsonArray arr, String kind, String name, String detail) {
        if (name == null || name.isBlank() || arr.size() >= 8) return;
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("name", cut(name, 60));
        o.addProperty("detail", cut(detail == null ? "" : detail, 200));
        arr.add(o);
    }

    private static void cause(JsonArray arr, String code, Object... kv) {
        if (arr.size() >= 4) return;
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = String.valueOf(kv[i]);
            Object v = kv[i + 1];
            if (v instanceof Number n) o.addProperty(k, n);
            else o.addProperty(k, String.valueOf(v));
        }
        arr.add(o);
    }

    private static JsonArray dedupe(JsonArray in) {
        JsonArray out = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement el : in) {
            if (el.isJsonPrimitive() && seen.add(el.getAsString())) out.add(el.getAsString());
        }
        return out;
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private static String cut(String s, int n) {
        if (s == null) return "";
        return s.length() > n ? s.substring(0, n) : s;
    }
}
