/*
 * JUnit tests of the chunk loader mod, run against the imitated server of ExampleServer. JUnit
 * makes a new instance for each test method, so each test gets a fresh level and Sable container,
 * while the mod, its bus, the config container and the loaded config values are static and shared
 * across tests. Tests place loaders through placeLoader, advance time with tick, and compare
 * worldTickets and Sable's force-load tickets with chunk squares built by square. The helpers
 * saved and owner read a loader's saved tag, and scan turns a radar result into lists of id,
 * anchor and coordinates.
 */
package ua.mellevia.sablechunkloader;

import static org.junit.jupiter.api.Assertions.*;
import static ua.mellevia.sablechunkloader.SableAutonomousChunkLoader.*;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.ObjectArguments;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import io.p2vman.neoperipheral.lua.TableArray;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SableAutonomousChunkLoaderTest extends ExampleServer {
    @Test
    void startRegistersContentConfigAndTicketController() {
        // Exactly one config is registered, of server type, under this file name.
        assertEquals(List.of(new ModConfig(ModConfig.Type.SERVER, ChunkLoaderConfig.SPEC,
                "sable-autonomous-chunk-loader-server.toml")), MOD_CONTAINER);
        // Posting returns the event, whose controller list must hold only the mod's world ticket
        // controller.
        assertEquals(List.of(WORLD_CHUNK_TICKETS), MOD_BUS.post(new RegisterTicketControllersEvent()).getControllers());
        assertEquals(id("autonomous_chunk_loader"), CHUNK_LOADER.getId());
        assertEquals(16, CHUNK_LOADER_ITEM.get().getDefaultMaxStackSize());
        assertEquals(List.of(CHUNK_LOADER_ITEM.get()), CHUNK_LOADER_TAB.get().getDisplayItems());
        assertEquals(CHUNK_LOADER_BLOCK_ENTITY.get(), placeLoader(8, 8).getType());
    }

    @Test
    void configFileSetsRadiusAndOutOfRangeValueKeepsDefault(@TempDir final Path folder) throws Exception {
        final Path file = folder.resolve("sable-autonomous-chunk-loader-server.toml");
        try {
            // Radius 1 gives the 3 by 3 square around chunk (0, 0), the chunk that holds x=8, z=8.
            Files.writeString(file, "[chunk_loader]\nsurroundingChunkRadius = 1\n");
            MOD_CONTAINER.loadConfigs(ModConfig.Type.SERVER, folder);
            placeLoader(8, 8);
            tick(20);
            assertEquals(square(0, 0, 1), worldTickets());
        } finally {
            // The config values are static, so the finally block restores them even when an
            // assertion above fails; 9 is out of range, so loading it must leave 2 in force, as
            // checked below.
            Files.writeString(file, "[chunk_loader]\nsurroundingChunkRadius = 9\n");
            MOD_CONTAINER.loadConfigs(ModConfig.Type.SERVER, folder);
        }
        assertEquals(2, ChunkLoaderConfig.SURROUNDING_CHUNK_RADIUS.get());
    }

    @Test
    void loaderTicketsConstructionAndFollowsItWithinPerTickBudgets() {
        // These nine chunks around (1, -2) already hold a player ticket and lie inside the
        // loader's 5 by 5 square around chunk (2, -3), because x=40 and z=-40 fall in chunks 2 and
        // -3.
        final Set<ChunkPos> loaded = square(1, -2, 1);
        loaded.forEach(pos -> this.level.getChunkSource().addRegionTicket(TicketType.create("player", null), pos, 2, 0, true));
        final AutonomousChunkLoaderBlockEntity loader = placeLoader(40, -40);
        final ServerSubLevel construction = this.sable.getAllSubLevels().get(0);
        tick(1);
        // One tick is enough for the Sable ticket, keyed by construction, ticket type and the
        // loader's owner UUID.
        assertEquals(Set.of(List.of(construction, SABLE_LOADING_TICKET, owner(loader))), this.sable.getForceLoadTickets());
        assertEquals(4, worldTickets().size());
        for (int tick = 2; tick <= 4; tick++) {
            tick(1);
            // Tickets on chunks outside the nine preloaded ones grow by at most one per tick:
            // after tick n there are no more than n.
            assertTrue(worldTickets().stream().filter(pos -> !loaded.contains(pos)).count() <= tick);
        }
        // x=49 already lies in chunk 3, yet the expected centre stays chunk 2 until x=50; z stays
        // -40, in chunk -3. Equality shows that chunks left behind are released and that 30 ticks
        // are enough to fill all 25.
        for (final int x : new int[] {40, 49, 50}) {
            construction.logicalPose().position().x = x;
            tick(30);
            assertEquals(square(x < 50 ? 2 : 3, -3, 2), worldTickets());
        }
    }

    @Test
    void removedConstructionAndBrokenLoaderReleaseTicketsUnloadedKeepsThem() {
        // x=8, 808 and -792 fall in chunks 0, 50 and -50, so the three 5 by 5 squares never
        // overlap.
        final AutonomousChunkLoaderBlockEntity kept = placeLoader(8, 8);
        placeLoader(808, 8);
        final AutonomousChunkLoaderBlockEntity broken = placeLoader(-792, 8);
        tick(40);
        final List<ServerSubLevel> constructions = List.copyOf(this.sable.getAllSubLevels());
        // UNLOADED keeps this construction's world and Sable tickets, while REMOVED and breaking
        // the third loader release theirs, leaving only the square around (0, 0).
        this.sable.removeSubLevel(constructions.get(0), SubLevelRemovalReason.UNLOADED);
        this.sable.removeSubLevel(constructions.get(1), SubLevelRemovalReason.REMOVED);
        this.level.setBlock(broken.getBlockPos(), STONE, 3);
        tick(40);
        assertEquals(square(0, 0, 2), worldTickets());
        assertEquals(Set.of(List.of(constructions.get(0), SABLE_LOADING_TICKET, owner(kept))), this.sable.getForceLoadTickets());
    }

    @Test
    void copiedLoaderTakesNewOwnerUnlessTheServerStopped() {
        final AutonomousChunkLoaderBlockEntity original = placeLoader(8, 8);
        tick(1);
        final AutonomousChunkLoaderBlockEntity copy = placeLoader(408, 8);
        // Loading the original's tag gives the copy the same owner at first.
        copy.loadAdditional(saved(original), null);
        assertEquals(owner(original), owner(copy));
        // After its first tick the copy holds a new owner, and both owners have Sable tickets.
        tick(1);
        assertNotEquals(owner(original), owner(copy));
        assertEquals(Set.of(owner(original), owner(copy)),
                this.sable.getForceLoadTickets().stream().map(ticket -> ticket.get(2)).collect(Collectors.toSet()));

        // After the stop event, a loader loaded from the same tag keeps the original owner through
        // a tick.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        final AutonomousChunkLoaderBlockEntity reloaded = placeLoader(8, 8);
        reloaded.loadAdditional(saved(original), null);
        tick(1);
        assertEquals(owner(original), owner(reloaded));
    }

    @Test
    void loaderInNormalWorldTurnsInactive() {
        final BlockPos pos = new BlockPos(-40, 64, 25);
        this.level.setBlock(pos, CHUNK_LOADER.get().defaultBlockState(), 3);
        // A freshly placed loader emits light 8; after 20 ticks in the normal world it is inactive
        // and emits 2.
        assertEquals(8, this.level.getBlockState(pos).getLightEmission());
        tick(20);
        assertFalse(this.level.getBlockState(pos).getValue(AutonomousChunkLoaderBlock.ACTIVE));
        assertEquals(2, this.level.getBlockState(pos).getLightEmission());
    }

    @Test
    void radarScanAnchorsAtLoaderOrBoundsCentreWithinClampedRange() throws LuaException {
        // The loader's construction stands at (100, 70, 0), while the block entity's position is
        // in plot coordinates.
        final BlockPos loader = placeLoader(100, 0).getBlockPos();
        // Six blocks east of the loader in plot space, so this stone belongs to the same
        // construction.
        this.level.setBlock(new BlockPos(loader.x() + 6, 64, loader.z()), STONE, 3);
        final ServerSubLevel plain = this.sable.allocateSubLevel(new Vector3d(10, 70, 0));
        this.level.setBlock(plain.getPlot().getCenterBlock(), STONE, 3);
        // Four constructions without blocks; at range 1000 the one at x=3000 is out of reach,
        // leaving 5 results in all.
        Stream.of(3000, 40, 80, 120).forEach(x -> this.sable.allocateSubLevel(new Vector3d(x, 70, 0)));
        tick(1);
        // Index 0 is the loader's construction, the first one allocated.
        final String loaderId = this.sable.getAllSubLevels().get(0).getUniqueId().toString();
        final List<List<Object>> relative = scan(false, 1000);
        // Results must come sorted by their id string.
        assertEquals(relative.stream().sorted(Comparator.comparing(entry -> (String) entry.get(0))).toList(), relative);
        // Relative values equal the radar's block centre (0.5, 64.5, 0.5) minus the anchor: the
        // loader's block centre (100.5, 70.5, 0.5) gives (-100, -6, 0), and the stone's bounds
        // centre (10.5, 70.5, 0.5) gives (-10, -6, 0).
        assertTrue(relative.containsAll(List.of(List.of(loaderId, "chunk_loader", -100.0, -6.0, 0.0),
                List.of(plain.getUniqueId().toString(), "bounds_center", -10.0, -6.0, 0.0))));
        // With the absolute flag, the loader's world block centre is returned unchanged.
        assertTrue(scan(false, 1000, true).contains(List.of(loaderId, "chunk_loader", 100.5, 70.5, 0.5)));
        // Range 100000 gives 5 results without administrator, in line with the 2048 limit in
        // Config shutting out x=3000, and all 6 with administrator.
        assertEquals(List.of(5, 1, 5, 6), List.of(relative.size(), scan(false, 1).size(), scan(false, 100_000).size(),
                scan(true, 100_000).size()));
        // A string range is rejected with the bad-argument message for argument 1.
        assertEquals("bad argument #1 (number expected, got string)",
                assertThrows(LuaException.class, () -> scan(false, "far")).getMessage());
    }

    @Test
    void resourcesNameTheModsContent() throws Exception {
        String resources = "";
        for (final String name : List.of("META-INF/neoforge.mods.toml", MOD_ID + ".mixins.json", "assets/" + MOD_ID
                + "/lang/en_us.json", "assets/" + MOD_ID + "/blockstates/autonomous_chunk_loader.json", "data/" + MOD_ID
                + "/loot_table/blocks/autonomous_chunk_loader.json")) {
            // getResourceAsStream gives null for a missing file, which fails here; the files are
            // joined, so each expected text may come from any of them.
            resources += new String(getClass().getResourceAsStream("/" + name).readAllBytes());
        }
        for (final String expected : List.of("modId = \"" + MOD_ID + "\"", "config = \"" + MOD_ID + ".mixins.json\"",
                "\"mixins\": [\"RadarPeripheralMixin\"]",
                "\"" + CHUNK_LOADER_TAB.get().getDisplayName().getString() + "\":", "\"block." + MOD_ID + ".autonomous_chunk_loader\":",
                "\"active=true\"", "\"active=false\"", "\"name\": \"" + MOD_ID + ":autonomous_chunk_loader\"")) {
            assertTrue(resources.contains(expected), expected);
        }
    }

    private List<List<Object>> scan(final boolean administrator, final Object... arguments) throws LuaException {
        // TableArray is ordered by integer key, so entries keep the result's order; each entry map
        // is cut down to id, anchor, x, y and z, with null for any missing key.
        return ((TableArray) NeoPeripheralRadarFix.scan(new Radar(new BlockPos(0, 64, 0), this.level), administrator,
                new ObjectArguments(arguments)).getResult()[0]).values().stream()
                .map(entry -> Stream.of("id", "anchor", "x", "y", "z").<Object>map(((Map<?, ?>) entry)::get).toList()).toList();
    }

    private static Set<ChunkPos> square(final int centerX, final int centerZ, final int radius) {
        // Gives (2r+1)^2 chunks: radius 2 around (0, 0) spans x and z from -2 to 2, which is 25
        // chunks.
        return IntStream.rangeClosed(-radius, radius).boxed().flatMap(x -> IntStream.rangeClosed(-radius, radius)
                .mapToObj(z -> new ChunkPos(centerX + x, centerZ + z))).collect(Collectors.toSet());
    }

    private static CompoundTag saved(final AutonomousChunkLoaderBlockEntity loader) {
        final CompoundTag tag = new CompoundTag();
        loader.saveAdditional(tag, null);
        return tag;
    }

    private static UUID owner(final AutonomousChunkLoaderBlockEntity loader) {
        // Reads the owner UUID the loader writes under LoaderOwner; gives null when the key is
        // absent.
        return saved(loader).getUUID("LoaderOwner");
    }
}
