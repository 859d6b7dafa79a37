// Stand-in for the Minecraft server behind the Bukkit API: worlds, players, plugins, commands, scheduler and event helpers.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {
    public final List<StandInWorld> worlds = new CopyOnWriteArrayList<>();
    // Exceptions thrown by event handlers, tasks, commands and onEnable/onDisable (they are also logged).
    public final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final ConsoleSender console = new ConsoleSender();
    private final Logger logger = Logger.getLogger("Server");
    private final File pluginsFolder;

    private StandInServer(File pluginsFolder) { this.pluginsFolder = pluginsFolder; }
    public static StandInServer start() { return start(new File("run/plugins")); }

    // One world "world"; each plugin's data folder is pluginsFolder/<name>.
    public static StandInServer start(File pluginsFolder) {
        StandInServer server = new StandInServer(pluginsFolder);
        System.setProperty("bstats.relocatecheck", "false"); // the plugin runs unshaded here
        Permissions.clear();
        Bukkit.setServer(server);
        server.worlds.add(new StandInWorld("world"));
        return server;
    }

    // Disables the plugins (last enabled first), cancels all tasks and forgets the server.
    public void stop() {
        pluginManager.disablePlugins();
        scheduler.shutdown();
        online.values().forEach(StandInPlayer::remove);
        online.clear();
        Bukkit.setServer(null);
    }

    // Enables a plugin described by the plugin.yml on the classpath; its bundled files come from the classpath too.
    public <T extends JavaPlugin> T enable(T plugin) {
        ClassLoader loader = plugin.getClass().getClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("plugin.yml is not on the classpath");
            }
            return enable(plugin, new PluginDescriptionFile(in), loader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Enables a stand-in plugin under the given name and version (no plugin.yml, no bundled files).
    public <T extends JavaPlugin> T enable(T plugin, String name, String version) {
        return enable(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName()), null);
    }

    private <T extends JavaPlugin> T enable(T plugin, PluginDescriptionFile description, ClassLoader resources) {
        plugin.init(this, description, new File(pluginsFolder, description.getName()), resources);
        pluginManager.add(plugin);
        Permissions.register(description.getPermissions());
        description.getCommands().forEach((name, props) -> {
            PluginCommand command = new PluginCommand(name, plugin, props);
            // Only the bare name and the aliases are registered; a real server also registers each
            // one as "<plugin name>:<command>", which does not resolve here.
            commands.put(name.toLowerCase(Locale.ROOT), command);
            command.getAliases().forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ROOT), command));
        });
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public StandInWorld world() { return worlds.get(0); }

    // Players get the offline-mode UUID of their name and appear at 0.5 64 0.5 in the first world.
    public StandInPlayer join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (online.containsKey(id)) {
            throw new IllegalStateException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(name, id, new Location(world(), 0.5, world().ground, 0.5));
        player.setOp(op);
        online.put(id, player);
        known.put(id, player);
        // Only PlayerJoinEvent is fired; a real server first fires the pre-login and login events,
        // either of which can refuse the player.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.remove();
    }

    public StandInPlayer player(String name) { return (StandInPlayer) getPlayerExact(name); }

    public Entity spawn(EntityType type, double x, double y, double z) {
        return world().spawnEntity(new Location(world(), x, y, z), type);
    }

    public Entity findEntity(int entityId) {
        return find(e -> e.getEntityId() == entityId);
    }

    private Entity find(Predicate<Entity> test) {
        return worlds.stream().flatMap(w -> w.getEntities().stream()).filter(test).findFirst().orElse(null);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    public long getCurrentTick() { return scheduler.getCurrentTick(); }
    public void waitForAsync() { scheduler.waitForAsync(); }

    public <E extends Event> E call(E event) {
        pluginManager.callEvent(event);
        return event;
    }

    public PlayerInteractEntityEvent interact(Player player, Entity entity) {
        return call(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
    }

    // Damage is applied when no handler cancels the event.
    public EntityDamageByEntityEvent hit(Entity damager, Entity target, double damage) {
        EntityDamageByEntityEvent event = call(new EntityDamageByEntityEvent(damager, target, damage));
        if (!event.isCancelled() && target instanceof Damageable d) {
            d.damage(event.getFinalDamage());
        }
        return event;
    }

    public InventoryClickEvent click(Player player, int rawSlot, boolean rightClick) {
        return call(new InventoryClickEvent(player.getOpenInventory(), rawSlot, rightClick));
    }

    public AsyncPlayerChatEvent chat(Player player, String message) { return call(new AsyncPlayerChatEvent(player, message)); }

    // The block takes the new type before the event, and gets its old type back if the event is cancelled.
    public BlockPlaceEvent place(Player player, Block block, Material type) {
        Material old = block.getType();
        block.setType(type);
        BlockPlaceEvent event = call(new BlockPlaceEvent(block, player));
        if (event.isCancelled()) {
            block.setType(old);
        }
        return event;
    }

    public BlockBreakEvent breakBlock(Player player, Block block) {
        BlockBreakEvent event = call(new BlockBreakEvent(block, player));
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
        return event;
    }

    public PlayerInteractEvent use(Player player, Block block) {
        return call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
    }

    public PlayerMoveEvent move(Player player, Location to) {
        PlayerMoveEvent event = call(new PlayerMoveEvent(player, player.getLocation(), to));
        if (!event.isCancelled()) {
            ((StandInEntity) player).setLocation(event.getTo()); // a move, not a teleport: a riding player stays mounted
        }
        return event;
    }

    public PlayerToggleSneakEvent sneak(Player player, boolean sneaking) {
        PlayerToggleSneakEvent event = call(new PlayerToggleSneakEvent(player, sneaking));
        player.setSneaking(sneaking);
        return event;
    }

    public boolean dispatch(CommandSender sender, String commandLine) { return dispatchCommand(sender, commandLine); }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // A leading slash and outer spaces are dropped here; the real dispatchCommand expects the
        // line without a slash and finds no command for "/name".
        String[] parts = commandLine.trim().replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: /" + parts[0]);
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            // The handler's exception is logged and answered here, and false is returned; the real
            // dispatchCommand instead throws a CommandException that wraps it.
            error(command.getPlugin(), "Unhandled exception executing '" + commandLine + "' in " + command.getPlugin().getName(), e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    // The last word may be empty ("genetics " completes the first argument).
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    void error(org.bukkit.plugin.Plugin plugin, String message, Throwable t) {
        errors.add(t);
        (plugin != null && plugin.getLogger() != null ? plugin.getLogger() : logger).log(Level.SEVERE, message, t);
    }

    public Logger getLogger() { return logger; }
    public String getName() { return "StandIn"; }
    public String getVersion() { return "StandIn (MC: 1.20.4)"; }
    public boolean getOnlineMode() { return false; }
    public Collection<StandInPlayer> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // Players who joined before keep their last Player object (isOnline() false after quitting).
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null ? player : new OfflinePlayer() {
            public String getName() { return null; }
            public UUID getUniqueId() { return id; }
            public boolean isOnline() { return false; }
        };
    }

    public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }
    public Entity getEntity(UUID id) { return find(e -> e.getUniqueId().equals(id)); }
    /**
     * Case must match exactly here, while the real server looks worlds up by name regardless of
     * case.
     */
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    public ConsoleSender getConsoleSender() { return console; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    public StandInPluginManager getPluginManager() { return pluginManager; }
    public StandInScheduler getScheduler() { return scheduler; }

    // Records what it is sent and prints it without colour codes.
    public static class ConsoleSender implements ConsoleCommandSender {
        public final List<String> messages = new CopyOnWriteArrayList<>();

        public void sendMessage(String message) {
            messages.add(message);
            System.out.println("[console] " + ChatColor.stripColor(message));
        }

        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String permission) { return true; }
    }
}
