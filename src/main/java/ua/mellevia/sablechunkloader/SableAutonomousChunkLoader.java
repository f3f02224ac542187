/*
 * Entry point of the NeoForge mod that adds the autonomous chunk loader. Its static fields set up
 * deferred registers for the block, its item, block entity type and creative tab, along with a
 * Sable sub-level loading ticket type, a vanilla region ticket type and a NeoForge ticket
 * controller. The constructor attaches each register to the mod bus, listens for ticket-controller
 * registration and server shutdown, and registers the server config file. The static helpers are
 * used by the block entity to add or remove chunk tickets and to build resource ids.
 */
package ua.mellevia.sablechunkloader;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(SableAutonomousChunkLoader.MOD_ID)
public final class SableAutonomousChunkLoader {
    public static final String MOD_ID = "sable_autonomous_chunk_loader";
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    /**
     * Zero strength breaks the block instantly. The light level reads the ACTIVE state, giving 8
     * while active and 2 otherwise.
     */
    public static final DeferredBlock<AutonomousChunkLoaderBlock> CHUNK_LOADER = BLOCKS.register(
            "autonomous_chunk_loader",
            () -> new AutonomousChunkLoaderBlock(
                    BlockBehaviour.Properties.of()
                            .strength(0.0F, 0.0F)
                            .sound(SoundType.METAL)
                            .requiresCorrectToolForDrops()
                            .lightLevel(state -> state.getValue(AutonomousChunkLoaderBlock.ACTIVE) ? 8 : 2)));

    public static final DeferredItem<?> CHUNK_LOADER_ITEM = ITEMS.registerSimpleBlockItem(
            CHUNK_LOADER,
            new Item.Properties().stacksTo(16));

    /**
     * The block entity type is valid only for this mod's block, and its data-fixer type is null.
     */
    public static final Supplier<BlockEntityType<AutonomousChunkLoaderBlockEntity>> CHUNK_LOADER_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("autonomous_chunk_loader", () ->
                    new BlockEntityType<>(AutonomousChunkLoaderBlockEntity::new, Set.of(CHUNK_LOADER.get()), null));

    public static final Supplier<CreativeModeTab> CHUNK_LOADER_TAB = CREATIVE_TABS.register(
            "chunk_loaders",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup." + MOD_ID + ".chunk_loaders"))
                    .icon(() -> CHUNK_LOADER_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> output.accept(CHUNK_LOADER_ITEM.get()))
                    .build());

    /**
     * Sable loading ticket keyed by a UUID, serialized through UUIDUtil.CODEC.
     */
    public static final SubLevelLoadingTicketType<UUID> SABLE_LOADING_TICKET = SubLevelLoadingTicketType.create(
            id("physical_construction"), UUIDUtil.CODEC);

    /**
     * Comparing by UUID keeps tickets from different owners on the same chunk and level as
     * separate entries.
     */
    public static final TicketType<UUID> TRANSIENT_WORLD_CHUNK_TICKET = TicketType.create(
            MOD_ID + ":surrounding_chunks", UUID::compareTo);

    /**
     * The validation callback drops every entity-keyed ticket this controller finds when tickets
     * are loaded, so such tickets are not carried over into a new load.
     */
    public static final TicketController WORLD_CHUNK_TICKETS = new TicketController(
            id("surrounding_chunks"),
            (level, helper) -> helper.getEntityTickets().keySet().forEach(helper::removeAllTickets));

    public SableAutonomousChunkLoader(IEventBus modBus, ModContainer container) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        CREATIVE_TABS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(SableAutonomousChunkLoader::registerTicketControllers);
        NeoForge.EVENT_BUS.addListener(SableAutonomousChunkLoader::onServerStopped);
        // Server-type config, so the values come from the server side under this file name.
        container.registerConfig(
                ModConfig.Type.SERVER,
                ChunkLoaderConfig.SPEC,
                "sable-autonomous-chunk-loader-server.toml");
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    public static void setTransientWorldChunkTicket(
            ServerLevel level,
            UUID owner,
            int chunkX,
            int chunkZ,
            boolean add) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (add) {
            // Radius 2 around the given chunk, with ticking forced. A later removal matches only
            // when the position, radius and owner UUID are all the same as here.
            level.getChunkSource().addRegionTicket(TRANSIENT_WORLD_CHUNK_TICKET, pos, 2, owner, true);
        } else {
            level.getChunkSource().removeRegionTicket(TRANSIENT_WORLD_CHUNK_TICKET, pos, 2, owner, true);
        }
    }

    private static void registerTicketControllers(RegisterTicketControllersEvent event) {
        // The controller has to be registered through this event before its tickets can be used.
        event.register(WORLD_CHUNK_TICKETS);
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Runs once the server has stopped and hands off to the block entity's static
        // clearRuntimeClaims.
        AutonomousChunkLoaderBlockEntity.clearRuntimeClaims();
    }
}
