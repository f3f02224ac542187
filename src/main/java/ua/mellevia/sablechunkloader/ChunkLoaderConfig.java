/*
 * Defines the NeoForge server config for the loaders: four bounded integers in the `chunk_loader`
 * section. The block entity reads them through `get()` during ticks. Radius and interval are read
 * when a position check runs, while the two per-tick budgets are read each time the ticket queue
 * is processed. The spec is built once in the static initializer.
 */
package ua.mellevia.sablechunkloader;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ChunkLoaderConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue SURROUNDING_CHUNK_RADIUS;
    public static final ModConfigSpec.IntValue POSITION_CHECK_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue CHUNK_TICKET_CHANGES_PER_TICK;
    public static final ModConfigSpec.IntValue UNLOADED_CHUNK_REQUESTS_PER_TICK;

    static {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment(
                "Server settings for autonomous Sable chunk loaders.",
                "The Sable construction itself is always kept loaded in full."
        ).push("chunk_loader");

        // Ranges from 0 to 8; at 8 the square is 17×17, which is 289 chunks per loader.
        SURROUNDING_CHUNK_RADIUS = builder
                .comment(
                        "Radius, in normal-world chunks, loaded around each moving loader.",
                        "0 = only the current chunk, 2 = a 5x5 area (25 chunks).",
                        "All selected chunks receive full ticking. Large values can be expensive."
                )
                .defineInRange("surroundingChunkRadius", 2, 0, 8);

        // Sets the gap added to the game tick when computing the next position check.
        POSITION_CHECK_INTERVAL_TICKS = builder
                .comment(
                        "How often a moving loader checks whether it entered another normal-world chunk.",
                        "2 is responsive while avoiding redundant work from Sable physics substeps."
                )
                .defineInRange("positionCheckIntervalTicks", 2, 1, 20);

        // Shared budget: removals are taken from it first, and additions use what remains.
        CHUNK_TICKET_CHANGES_PER_TICK = builder
                .comment(
                        "Maximum number of normal-world chunk tickets each loader may add or remove per server tick.",
                        "Lower values reduce TPS spikes; higher values make the loaded area follow very fast vehicles sooner."
                )
                .defineInRange("chunkTicketChangesPerTick", 4, 1, 64);

        // Applies only within the shared budget, so the effective number of unloaded requests is
        // at most the smaller of the two values.
        UNLOADED_CHUNK_REQUESTS_PER_TICK = builder
                .comment(
                        "Maximum number of previously unloaded chunks each loader may request per server tick.",
                        "Already loaded chunks do not count. Keep this at 1 to prevent terrain generation bursts."
                )
                .defineInRange("unloadedChunkRequestsPerTick", 1, 1, 8);
        builder.pop();
        SPEC = builder.build();
    }

    /**
     * Not instantiable; the class holds only static configuration values.
     */
    private ChunkLoaderConfig() {
    }
}
