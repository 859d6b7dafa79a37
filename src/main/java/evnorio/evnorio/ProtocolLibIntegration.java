/*
 * Listens for entity-use packets through ProtocolLib and turns right-clicks on animals by sneaking
 * players into calls to the plugin's animal interaction handler. The packet listener filters on
 * the network thread, then schedules the rest onto the server thread. There it resolves the entity
 * id in the player's world, keeps only valid Animals, and applies a short per-player, per-animal
 * debounce. initialize registers the listener only when the plugin enables the fallback. shutdown
 * removes it and drops all debounce state.
 */
package evnorio.evnorio;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Optional interaction fallback through ProtocolLib packets.
 * When enabled, sneak + right-click on animals is redirected to animal GUI logic.
 */
final class ProtocolLibIntegration {
    private static final Logger LOGGER = Logger.getLogger("EvnoRio.ProtocolLib");
    /**
     * Repeated use packets for the same player and animal within this many milliseconds collapse
     * into a single handler call.
     */
    private static final long SNEAK_GUI_COOLDOWN_MS = 250L;

    private final EvnoRio plugin;
    /**
     * Maps player UUID to animal UUID to the last accepted time in milliseconds. Both levels are
     * concurrent maps, and entries are only removed by shutdown.
     */
    private final Map<UUID, Map<UUID, Long>> sneakGuiCooldowns = new ConcurrentHashMap<>();

    private ProtocolManager protocolManager;
    private PacketAdapter useEntityListener;

    ProtocolLibIntegration(EvnoRio plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing unless the plugin enables the fallback. A failure while getting the manager or
     * registering the listener is logged as a warning and not rethrown, so the plugin carries on
     * without the fallback.
     */
    void initialize() {
        if (!plugin.isProtocolInteractFallbackEnabled()) {
            return;
        }
        try {
            this.protocolManager = ProtocolLibrary.getProtocolManager();
            registerUseEntityListener();
            LOGGER.info("ProtocolLib interaction fallback enabled.");
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "Failed to initialize ProtocolLib integration", exception);
        }
    }

    /**
     * The null checks let this run whether or not initialize registered a listener.
     */
    void shutdown() {
        if (protocolManager != null && useEntityListener != null) {
            protocolManager.removePacketListener(useEntityListener);
        }
        useEntityListener = null;
        sneakGuiCooldowns.clear();
    }

    private void registerUseEntityListener() {
        this.useEntityListener = new PacketAdapter(
                plugin,
                ListenerPriority.NORMAL,
                PacketType.Play.Client.USE_ENTITY
        ) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                // This is an early filter on the packet thread. Sneaking is checked again on the
                // server thread, because the player can stop sneaking before the task runs.
                if (player == null || !player.isOnline() || !player.isSneaking()) {
                    return;
                }

                PacketContainer packet = event.getPacket();
                EnumWrappers.EntityUseAction action = packet.getEntityUseActions().readSafely(0);
                // Attack packets are dropped. A null action, which occurs when the field cannot be
                // read, is still let through.
                if (action != null
                        && action != EnumWrappers.EntityUseAction.INTERACT
                        && action != EnumWrappers.EntityUseAction.INTERACT_AT) {
                    return;
                }

                // The clicked entity's numeric id is read from the packet's first integer field.
                Integer entityId = packet.getIntegers().readSafely(0);
                if (entityId == null) {
                    return;
                }

                // Packets arrive off the main thread; handle the interaction on the server thread
                Bukkit.getScheduler().runTask(plugin, () -> handleUseEntityInteract(player, entityId));
            }
        };

        // This must come after the adapter is assigned, so that shutdown can later remove the same
        // instance.
        protocolManager.addPacketListener(useEntityListener);
    }

    private void handleUseEntityInteract(Player player, int entityId) {
        // These checks are repeated because the player's state may have changed between packet
        // receipt and this scheduled run.
        if (player == null || !player.isOnline() || !player.isSneaking()) {
            return;
        }

        // This is a linear scan of the player's current world. An id from another world or an
        // already removed entity yields null, which the instanceof test rejects.
        Entity clicked = resolveEntity(player.getWorld(), entityId);
        if (!(clicked instanceof Animals animal) || !animal.isValid()) {
            return;
        }

        if (isCoolingDown(player.getUniqueId(), animal.getUniqueId())) {
            return;
        }

        // The cooldown is marked before the plugin handler runs, so a duplicate packet scheduled
        // behind this one sees it.
        markCooldown(player.getUniqueId(), animal.getUniqueId());
        plugin.handleProtocolAnimalInteract(player, animal);
    }

    private Entity resolveEntity(World world, int entityId) {
        for (Entity entity : world.getEntities()) {
            if (entity.getEntityId() == entityId) {
                return entity;
            }
        }
        return null;
    }

    private boolean isCoolingDown(UUID playerId, UUID animalId) {
        Map<UUID, Long> playerCooldowns = sneakGuiCooldowns.get(playerId);
        if (playerCooldowns == null) {
            return false;
        }

        // An animal with no entry defaults to 0, so it is never cooling down. With a last use at
        // 1000 ms, a call at 1200 ms gives 200 < 250 and is rejected, while a call at 1250 ms
        // passes.
        long lastUse = playerCooldowns.getOrDefault(animalId, 0L);
        return (System.currentTimeMillis() - lastUse) < SNEAK_GUI_COOLDOWN_MS;
    }

    private void markCooldown(UUID playerId, UUID animalId) {
        // Creates the player's inner map on first use.
        sneakGuiCooldowns
                .computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                .put(animalId, System.currentTimeMillis());
    }
}
