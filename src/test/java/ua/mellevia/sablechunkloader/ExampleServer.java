/*
 * Runs a small scripted server for the chunk loader mod and is also the base class of its tests.
 * The static block builds the mod once on a shared bus and config container, while each instance
 * owns a fresh ServerLevel and a Sable container bound to that level. main loads the server config
 * and registers ticket controllers. It then moves a construction carrying a loader for 80 ticks,
 * runs radar scans, breaks and replaces that loader and removes the construction, printing tickets
 * and loader states along the way. tick advances the level before Sable on each tick, and
 * placeLoader puts a loader at the centre of a new construction's plot.
 */
package ua.mellevia.sablechunkloader;

import static ua.mellevia.sablechunkloader.SableAutonomousChunkLoader.CHUNK_LOADER;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.ObjectArguments;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import io.p2vman.neoperipheral.IPrefSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.joml.Vector3d;

/** The host's part: constructs the mod, ticks a level and its constructions. */
public class ExampleServer {
    /**
     * Static, so the listeners the mod adds in the static block stay on this bus for every
     * instance and every test.
     */
    static final IEventBus MOD_BUS = BusBuilder.builder().build();
    /**
     * Holds the mod's registered configs as a list; main reads the file name of the first one.
     */
    static final ModContainer MOD_CONTAINER = new ModContainer();
    /**
     * A block with no state properties, used to overwrite a loader, which breaks it, or to give a
     * construction's plot a block.
     */
    static final BlockState STONE = new Block(BlockBehaviour.Properties.of()).defaultBlockState();
    final ServerLevel level = new ServerLevel();
    /**
     * The container's constructor records it as this level's container, so lookups by level find
     * this one.
     */
    final ServerSubLevelContainer sable = new ServerSubLevelContainer(this.level);

    static {
        // Runs once when the class loads, so the mod is constructed one time and every instance
        // shares its registrations.
        new SableAutonomousChunkLoader(MOD_BUS, MOD_CONTAINER);
    }

    /**
     * The component names getPos and getLevel make the record's accessors implement IPrefSource
     * directly.
     */
    record Radar(BlockPos getPos, Level getLevel) implements IPrefSource {
    }

    public static void main(final String[] args) throws Exception {
        // args[0], if given, replaces the default output folder; the config lives in its
        // serverconfig subfolder.
        final Path configFolder = Path.of(args.length > 0 ? args[0] : "target/example-server", "serverconfig");
        Files.createDirectories(configFolder);
        MOD_CONTAINER.loadConfigs(ModConfig.Type.SERVER, configFolder);
        final Path configFile = configFolder.resolve(MOD_CONTAINER.get(0).fileName());
        MOD_BUS.post(new RegisterTicketControllersEvent());
        // The regex removes each # together with the whitespace before it, up to the line end, so
        // "[chunk_loader]\n  # Radius\n  surroundingChunkRadius = 2" prints as "[chunk_loader]\n
        // surroundingChunkRadius = 2".
        System.out.println(configFile + ", values in force:" + Files.readString(configFile).replaceAll("\\s*#.*", ""));

        final ExampleServer server = new ExampleServer();
        final BlockPos onConstruction = server.placeLoader(8, 8).getBlockPos();
        // Lies in chunk (-3, 1), outside every plot because plots start at chunk 20000, so this
        // loader sits in the normal world.
        final BlockPos onGround = new BlockPos(-40, 64, 25);
        server.level.setBlock(onGround, CHUNK_LOADER.get().defaultBlockState(), 3);
        // Index 0 is the construction that placeLoader allocated just above, the first one in this
        // instance.
        final ServerSubLevel construction = server.sable.getAllSubLevels().get(0);
        // Ticks 0 to 80 give reports at 0 to 4 s, each taken before that tick's move.
        for (int tick = 0; tick <= 80; tick++) {
            if (tick % 20 == 0) {
                server.report(tick / 20 + " s: construction at x=" + construction.logicalPose().position().x + " z="
                        + construction.logicalPose().position().z);
            }
            // position() returns the pose's own vector and JOML's add changes it in place, so
            // after 80 moves from (8, 8) the construction stands at x=88, z=48.
            construction.logicalPose().position().add(1.0D, 0.0D, 0.5D);
            server.tick(1);
        }

        // A second construction with only a stone block and no loader, giving the radar a second
        // object besides the loader's construction.
        server.level.setBlock(server.sable.allocateSubLevel(new Vector3d(-30, 80, -30)).getPlot().getCenterBlock(), STONE, 3);
        final Radar radar = new Radar(new BlockPos(0, 64, 0), server.level);
        // Range 256 is passed once alone and once with true as the second argument, which
        // optBoolean(1, false) reads as the absolute flag.
        for (final ObjectArguments arguments : new ObjectArguments[] {new ObjectArguments(256), new ObjectArguments(256, true)}) {
            System.out.println("Radar at 0 64 0, range 256, absolute " + arguments.optBoolean(1, false) + ": "
                    + NeoPeripheralRadarFix.scan(radar, false, arguments).getResult()[0]);
        }
        try {
            // A string range fails the number check, so this call throws a LuaException instead of
            // returning.
            NeoPeripheralRadarFix.scan(radar, false, new ObjectArguments("far"));
        } catch (final LuaException e) {
            System.out.println("Radar with range \"far\": " + e.getMessage());
        }

        // Overwriting the loader's position with stone is how the loader is broken here.
        server.level.setBlock(onConstruction, STONE, 3);
        server.report("Loader on the construction broken");
        server.level.setBlock(onConstruction, CHUNK_LOADER.get().defaultBlockState(), 3);
        // 40 ticks is 2 s at 20 ticks per second.
        server.tick(40);
        server.report("New loader placed, 2 s later");
        // REMOVED, unlike UNLOADED, is the reason the tests show releasing the construction's
        // tickets.
        server.sable.removeSubLevel(construction, SubLevelRemovalReason.REMOVED);
        server.report("Construction removed");
        // The tests show that after this event a loader loaded from a copy keeps the saved owner.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    /**
     * Each call allocates a new construction at (x, 70, z) and puts the loader at its plot's
     * centre block; the cast expects setBlock to have created the loader's block entity there.
     */
    AutonomousChunkLoaderBlockEntity placeLoader(final double x, final double z) {
        final BlockPos pos = this.sable.allocateSubLevel(new Vector3d(x, 70, z)).getPlot().getCenterBlock();
        this.level.setBlock(pos, CHUNK_LOADER.get().defaultBlockState(), 3);
        return (AutonomousChunkLoaderBlockEntity) this.level.getBlockEntity(pos);
    }

    /**
     * Within each tick the level runs before the Sable container ticks its block-entity actors.
     */
    void tick(final int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            this.level.tick();
            this.sable.tick();
        }
    }

    /**
     * Keeps only tickets of the mod's transient world type and reduces them to chunks, so two
     * tickets on one chunk count once.
     */
    Set<ChunkPos> worldTickets() {
        return this.level.getChunkSource().getTickets().stream()
                .filter(ticket -> ticket.type() == SableAutonomousChunkLoader.TRANSIENT_WORLD_CHUNK_TICKET)
                .map(ticket -> ticket.pos()).collect(Collectors.toSet());
    }

    /**
     * The x and z lists hold sorted distinct coordinates taken separately, not chunk pairs, so a 5
     * by 5 square prints five values of each.
     */
    private void report(final String title) {
        System.out.println(title + ":\n  " + worldTickets().size() + " world chunk tickets, chunks x "
                + worldTickets().stream().map(ChunkPos::x).sorted().distinct().toList() + " z "
                + worldTickets().stream().map(ChunkPos::z).sorted().distinct().toList() + "\n  "
                + this.sable.getForceLoadTickets().size() + " Sable tickets");
        // Prints a line for each chunk loader state with its ACTIVE value and light emission;
        // other block states print nothing.
        this.level.getBlockStates().forEach((pos, state) -> System.out.print(state.is(CHUNK_LOADER.get())
                ? "  loader at " + pos + ": active=" + state.getValue(AutonomousChunkLoaderBlock.ACTIVE) + ", light "
                + state.getLightEmission() + "\n" : ""));
    }
}
