/*
 * Keeps per-animal home zones, each a center and a radius, and holds every animal with a home
 * inside its zone. A player picks an animal through the plugin's selection metadata and starts a
 * preview from a command or the GUI. The preview stores one pending selection per player and
 * redraws particles until the player confirms or cancels. Confirming writes an immutable HomeData
 * into the in-memory map and updates the animal_data table. A repeating enforcement task walks
 * that map and teleports any loaded animal found outside its zone back to a standable spot near
 * the center. The square/circle setting drives both the drawing and the inside test.
 */
package evnorio.evnorio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class AnimalHomeManager {

    private final EvnoRio plugin;
    /**
     * Maps an animal UUID to its current home. This map is what enforcement, info messages and GUI
     * placeholders read; the database is only read into it when the constructor calls
     * loadAllHomeData. The concurrent map lets the enforcement timer iterate it while entries are
     * added or removed.
     */
    private final Map<UUID, HomeData> homeDataMap = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID, so each player holds at most one pending selection. Starting a new
     * preview replaces the old one, and each visualization task stops itself once its player's
     * entry is gone.
     */
    private final Map<UUID, PendingHomeSelection> pendingHomeSelection = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID to that player's repeating particle task. stopVisualization both cancels
     * the task and removes the entry, so at most one preview task runs per player.
     */
    private final Map<UUID, BukkitRunnable> activeVisualizations = new ConcurrentHashMap<>();
    /**
     * Keys are the child names under animal_home_gui.items. The click handler looks up the fixed
     * keys status_display, set_home, remove_home and back_button, so items under other keys are
     * shown but do nothing when clicked.
     */
    private final Map<String, HomeGUIItemConfig> guiItemConfigs = new HashMap<>();

    /**
     * After loadConfig these satisfy 1 <= minRadius <= maxRadius, with defaultRadius inside that
     * range; clampRadius depends on this.
     */
    private int defaultRadius;
    private int maxRadius;
    private int minRadius;
    private boolean preventTeleportOut;
    private boolean showMessageOnLeaveAttempt;
    private boolean enableVisualPreview;
    /**
     * This switches more than the drawing. isInsideHome and the ring search in findSafeReturn also
     * switch from a circle to a square with half-side equal to the radius.
     */
    private boolean useSquareVisualization;
    private int enforcementIntervalTicks;
    private int previewUpdateIntervalTicks;
    private int previewPoints;
    private String guiTitle;
    private int guiSize;
    private Material guiDecorationMaterial;
    private List<Integer> guiDecorationSlots = new ArrayList<>();
    private Particle previewParticle;
    /**
     * Handle of the one repeating enforcement timer. startBoundaryEnforcement cancels the old task
     * before it stores a new one.
     */
    private BukkitTask boundaryEnforcementTask;

    /**
     * Config has to load first, because loadAllHomeData clamps each stored radius with minRadius
     * and maxRadius. Enforcement starts last, once the map is filled.
     */
    public AnimalHomeManager(EvnoRio plugin) {
        this.plugin = plugin;
        loadConfig();
        loadAllHomeData();
        startBoundaryEnforcement();
    }

    /**
     * Rereads every setting. guiItemConfigs is cleared first so a reload does not keep items whose
     * keys were removed from the config; all other fields are simply overwritten.
     */
    public void loadConfig() {
        guiItemConfigs.clear();
        defaultRadius = plugin.getConfig().getInt("animal-home.default-radius", 8);
        maxRadius = plugin.getConfig().getInt("animal-home.max-radius", 32);
        minRadius = plugin.getConfig().getInt("animal-home.min-radius", 3);
        preventTeleportOut = plugin.getConfig().getBoolean("animal-home.prevent-teleport-out", true);
        showMessageOnLeaveAttempt = plugin.getConfig().getBoolean("animal-home.show-message-on-leave-attempt", false);
        enableVisualPreview = plugin.getConfig().getBoolean("animal-home.enable-visual-preview", true);
        useSquareVisualization = plugin.getConfig().getBoolean("animal-home.use-square-visualization", false);
        // Sets floors so bad values cannot create a runaway timer or a sparse ring. Enforcement
        // runs at least every 10 ticks, the preview at least every 5, and the circle uses at least
        // 16 base points.
        enforcementIntervalTicks = Math.max(10, plugin.getConfig().getInt("animal-home.enforcement-interval-ticks", 20));
        previewUpdateIntervalTicks = Math.max(5, plugin.getConfig().getInt("animal-home.preview-update-interval-ticks", 12));
        previewPoints = Math.max(16, plugin.getConfig().getInt("animal-home.preview-points", 40));
        previewParticle = resolveParticle(plugin.getConfig().getString("animal-home.visual-particle-type", "END_ROD"));
        // The order matters. minRadius is first raised to at least 1, then maxRadius to at least
        // minRadius, then defaultRadius is clamped. Example: min 0, max -5, default 8 gives min 1,
        // max 1, default 1.
        minRadius = Math.max(1, minRadius);
        maxRadius = Math.max(minRadius, maxRadius);
        defaultRadius = clampRadius(defaultRadius);

        // With no GUI section, a built-in title, size and border are used and guiItemConfigs stays
        // empty, so the menu shows only decoration.
        ConfigurationSection guiConfig = plugin.getConfig().getConfigurationSection("animal_home_gui");
        if (guiConfig == null) {
            guiTitle = ColorUtils.colorize("&#F08080Animal Home");
            guiSize = 27;
            guiDecorationMaterial = Material.GRAY_STAINED_GLASS_PANE;
            guiDecorationSlots = buildDefaultDecorationSlots(guiSize);
            return;
        }

        guiTitle = ColorUtils.colorize(guiConfig.getString("title", "&#F4A460Animal Home"));
        // The raw size is rounded up to a multiple of 9 and kept between 9 and 54. Examples: 20
        // gives (28/9)*9 = 27; 0 gives 0, raised to 9; 100 gives 108, capped at 54.
        int rawGuiSize = guiConfig.getInt("size", 27);
        // Round up to a whole number of rows, between 1 and 6
        guiSize = Math.max(9, Math.min(54, ((rawGuiSize + 8) / 9) * 9));
        guiDecorationMaterial = resolveMaterial(guiConfig.getString("decoration.material", "GRAY_STAINED_GLASS_PANE"), Material.GRAY_STAINED_GLASS_PANE);
        // An empty or missing slot list falls back to the border of the chosen size, computed
        // below.
        guiDecorationSlots = guiConfig.getIntegerList("decoration.slots");
        if (guiDecorationSlots.isEmpty()) {
            guiDecorationSlots = buildDefaultDecorationSlots(guiSize);
        }

        ConfigurationSection itemsConfig = guiConfig.getConfigurationSection("items");
        if (itemsConfig == null) {
            return;
        }
        // getKeys(false) returns only direct children, so each key is one button. A key whose
        // value is not a section is logged and skipped.
        for (String key : itemsConfig.getKeys(false)) {
            ConfigurationSection itemSection = itemsConfig.getConfigurationSection(key);
            if (itemSection == null) {
                plugin.getLogger().warning("Invalid animal home GUI item section: " + key);
                continue;
            }
            guiItemConfigs.put(key, new HomeGUIItemConfig(itemSection));
        }
    }

    /**
     * Returns true on every path, so the command framework never prints its usage text. The
     * premium check comes before any subcommand, including help.
     */
    public boolean handleCommand(Player player, String[] args) {
        if (!plugin.isPremiumAnimalHomeEnabled()) {
            player.sendMessage(plugin.getMessage(player, "animal_home_gui_premium_locked"));
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            showHelp(player);
            return true;
        }

        // Lower-casing with Locale.ROOT keeps subcommand matching the same on every server locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "set" -> {
                Animals target = requireSelectedAnimal(player);
                if (target == null) {
                    return true;
                }
                // Starts from the default radius; an argument overrides it. Integer.MIN_VALUE
                // serves as the parse-failure marker, so "abc" and the literal "-2147483648" are
                // both reported as invalid. A valid number is clamped: with max 32, "50" becomes
                // 32.
                int radius = defaultRadius;
                if (args.length >= 2) {
                    int providedRadius = parseInt(args[1], Integer.MIN_VALUE);
                    if (providedRadius == Integer.MIN_VALUE) {
                        player.sendMessage(plugin.getMessage(player, "animal_home_invalid_radius").replace("{input}", args[1]));
                        return true;
                    }
                    radius = clampRadius(providedRadius);
                }
                // set only opens a preview at the animal's current position; nothing is stored
                // until the confirm subcommand runs.
                startHomePreview(player, target, target.getLocation(), radius, false);
                return true;
            }
            case "confirm" -> {
                confirmPendingHome(player);
                return true;
            }
            case "cancel" -> {
                cancelPendingHome(player, true);
                return true;
            }
            case "remove" -> {
                Animals target = requireSelectedAnimal(player);
                if (target == null) {
                    return true;
                }
                // Checks the in-memory map, not the database, before removing.
                if (getHomeData(target.getUniqueId()) == null) {
                    player.sendMessage(plugin.getMessage(player, "animal_home_not_set").replace("{animal}", getAnimalLabel(target)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.9f, 0.6f);
                    return true;
                }
                removeHome(target.getUniqueId());
                player.sendMessage(plugin.getMessage(player, "animal_home_removed").replace("{animal}", getAnimalLabel(target)));
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.9f, 0.9f);
                plugin.refreshGUI(player, target);
                return true;
            }
            case "info", "status" -> {
                Animals target = requireSelectedAnimal(player);
                if (target == null) {
                    return true;
                }
                sendHomeInfo(player, target);
                return true;
            }
            default -> {
                showHelp(player);
                return true;
            }
        }
    }

    private void showHelp(Player player) {
        player.sendMessage(plugin.getMessage(player, "animal_home_help_header"));
        player.sendMessage(plugin.getMessage(player, "animal_home_help_set")
                .replace("{default_radius}", String.valueOf(defaultRadius))
                .replace("{min_radius}", String.valueOf(minRadius))
                .replace("{max_radius}", String.valueOf(maxRadius)));
        player.sendMessage(plugin.getMessage(player, "animal_home_help_confirm"));
        player.sendMessage(plugin.getMessage(player, "animal_home_help_cancel"));
        player.sendMessage(plugin.getMessage(player, "animal_home_help_remove"));
        player.sendMessage(plugin.getMessage(player, "animal_home_help_info"));
    }

    /**
     * Reads the animal the player last selected from the plugin's metadata. A dead or unloaded
     * animal counts as no selection and gets the same prompt as a missing one.
     */
    private Animals requireSelectedAnimal(Player player) {
        Animals target = plugin.getAnimalFromMetadataPublic(player);
        if (target != null && target.isValid()) {
            return target;
        }
        player.sendMessage(plugin.getMessage(player, "animal_home_select_animal"));
        return null;
    }

    /**
     * Records the pending selection before the task starts, because the task ends itself as soon
     * as the player's pending entry disappears. Any earlier preview task for this player is
     * cancelled first.
     */
    private void startHomePreview(Player player, Animals animal, Location center, int radius, boolean existingHomePreview) {
        if (center.getWorld() == null) {
            player.sendMessage(plugin.getMessage(player, "animal_home_invalid_target"));
            return;
        }

        int finalRadius = clampRadius(radius);
        UUID playerId = player.getUniqueId();
        pendingHomeSelection.put(playerId, new PendingHomeSelection(animal.getUniqueId(), center, finalRadius));
        stopVisualization(playerId);

        if (enableVisualPreview) {
            BukkitRunnable visualizationTask = new BukkitRunnable() {
                @Override
                public void run() {
                    // The task stops itself on logout, or once confirm, cancel or reload has
                    // removed the pending entry. It also drops its own map entry so the next
                    // stopVisualization finds nothing to cancel.
                    if (!player.isOnline() || !pendingHomeSelection.containsKey(playerId)) {
                        cancel();
                        activeVisualizations.remove(playerId);
                        return;
                    }
                    visualizeHomeZone(player, center, finalRadius);
                }
            };
            // A delay of 0 draws the zone at once, then repeats every previewUpdateIntervalTicks
            // ticks.
            visualizationTask.runTaskTimer(plugin, 0L, previewUpdateIntervalTicks);
            activeVisualizations.put(playerId, visualizationTask);
        }

        // existingHomePreview is true only for the GUI status button. It changes only the message
        // key and the pitch; confirming still goes through assignHome, which skips the write if
        // nothing changed.
        String key = existingHomePreview ? "animal_home_preview_existing" : "animal_home_preview_started";
        player.sendMessage(plugin.getMessage(player, key)
                .replace("{animal}", getAnimalLabel(animal))
                .replace("{radius}", String.valueOf(finalRadius))
                .replace("{mode}", getShapeLabel()));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7f, existingHomePreview ? 1.2f : 1.0f);
    }

    /**
     * The pending entry is removed first, so a second confirm finds nothing. The preview is
     * stopped even if the animal turns out to be invalid.
     */
    private void confirmPendingHome(Player player) {
        PendingHomeSelection pendingData = pendingHomeSelection.remove(player.getUniqueId());
        if (pendingData == null) {
            player.sendMessage(plugin.getMessage(player, "animal_home_nothing_to_confirm"));
            return;
        }

        stopVisualization(player.getUniqueId());
        // Bukkit.getEntity finds only loaded entities, so an animal in an unloaded chunk is
        // reported as an invalid target.
        Entity entity = Bukkit.getEntity(pendingData.animalId);
        if (!(entity instanceof Animals animal) || !animal.isValid()) {
            player.sendMessage(plugin.getMessage(player, "animal_home_invalid_target"));
            return;
        }

        Location center = pendingData.center.clone();
        if (center.getWorld() == null) {
            center.setWorld(animal.getWorld());
        }
        // The stored height is the animal's current Y at confirm time, not the Y at preview time.
        // findSafeReturn later uses this height as the only block level it searches.
        center.setY(animal.getLocation().getY());
        assignHome(animal, center, pendingData.radius);
        player.sendMessage(plugin.getMessage(player, "animal_home_confirmed")
                .replace("{animal}", getAnimalLabel(animal))
                .replace("{radius}", String.valueOf(pendingData.radius))
                .replace("{mode}", getShapeLabel()));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.2f);
        plugin.refreshGUI(player, animal);
    }

    /**
     * The pending entry and the particles are always cleared. notify only controls whether
     * messages and a sound are sent.
     */
    private void cancelPendingHome(Player player, boolean notify) {
        PendingHomeSelection removed = pendingHomeSelection.remove(player.getUniqueId());
        stopVisualization(player.getUniqueId());
        if (removed == null) {
            if (notify) {
                player.sendMessage(plugin.getMessage(player, "animal_home_nothing_to_cancel"));
            }
            return;
        }
        if (notify) {
            player.sendMessage(plugin.getMessage(player, "animal_home_cancelled"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.7f);
        }
    }

    private void stopVisualization(UUID playerId) {
        BukkitRunnable previousTask = activeVisualizations.remove(playerId);
        if (previousTask != null) {
            previousTask.cancel();
        }
    }

    /**
     * The distance is horizontal only. A home in another world gives -1 from getHomeDistance,
     * which formatDistance shows as "---".
     */
    private void sendHomeInfo(Player player, Animals animal) {
        HomeData home = getHomeData(animal.getUniqueId());
        if (home == null) {
            player.sendMessage(plugin.getMessage(player, "animal_home_not_set").replace("{animal}", getAnimalLabel(animal)));
            return;
        }
        String centerText = formatLocation(home.getCenter());
        String distanceText = formatDistance(getHomeDistance(animal.getLocation(), home));
        String boundary = isInsideHome(home, animal.getLocation())
                ? plugin.getMessage(player, "animal_home_boundary_inside")
                : plugin.getMessage(player, "animal_home_boundary_outside");
        player.sendMessage(plugin.getMessage(player, "animal_home_info")
                .replace("{animal}", getAnimalLabel(animal))
                .replace("{radius}", String.valueOf(home.getRadius()))
                .replace("{diameter}", String.valueOf(home.getRadius() * 2))
                .replace("{mode}", getShapeLabel())
                .replace("{center}", centerText)
                .replace("{world}", home.getCenter().getWorld() != null ? home.getCenter().getWorld().getName() : "---")
                .replace("{distance}", distanceText)
                .replace("{boundary}", boundary));
    }

    /**
     * Particles are sent only to this player through player.spawnParticle. They sit 0.15 above the
     * center's Y so they show on flat ground at that height.
     */
    private void visualizeHomeZone(Player player, Location center, int radius) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }
        double y = center.getY() + 0.15;

        if (useSquareVisualization) {
            // The top and bottom edges cover the full x range. The side loops skip both ends so
            // corners are not drawn twice, giving 8r particles; r = 8 gives 64.
            for (int x = -radius; x <= radius; x++) {
                spawnPreviewParticle(player, new Location(world, center.getX() + x, y, center.getZ() - radius));
                spawnPreviewParticle(player, new Location(world, center.getX() + x, y, center.getZ() + radius));
            }
            for (int z = -radius + 1; z <= radius - 1; z++) {
                spawnPreviewParticle(player, new Location(world, center.getX() - radius, y, center.getZ() + z));
                spawnPreviewParticle(player, new Location(world, center.getX() + radius, y, center.getZ() + z));
            }
        } else {
            // The point count grows with the radius and is held between 20 and 96. Example:
            // previewPoints 40 and radius 8 give 48 points, one every 7.5 degrees.
            int points = Math.max(20, Math.min(96, previewPoints + radius));
            for (int i = 0; i < points; i++) {
                double angle = (2 * Math.PI * i) / points;
                double x = center.getX() + Math.cos(angle) * radius;
                double z = center.getZ() + Math.sin(angle) * radius;
                spawnPreviewParticle(player, new Location(world, x, y, z));
            }
        }

        spawnPreviewCenter(player, center);
    }

    private void spawnPreviewParticle(Player player, Location location) {
        // REDSTONE needs DustOptions data to spawn, so it gets a fixed color and size; every other
        // particle is spawned without extra data.
        if (previewParticle == Particle.REDSTONE) {
            player.spawnParticle(Particle.REDSTONE, location, 1, 0.0, 0.0, 0.0, 0.0, new Particle.DustOptions(Color.fromRGB(255, 190, 110), 1.0f));
            return;
        }
        player.spawnParticle(previewParticle, location, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private void spawnPreviewCenter(Player player, Location center) {
        World world = center.getWorld();
        if (world == null) {
            return;
        }
        // Three particles stacked at the center make a short vertical marker.
        for (double offsetY : new double[]{0.15, 0.65, 1.15}) {
            spawnPreviewParticle(player, new Location(world, center.getX(), center.getY() + offsetY, center.getZ()));
        }
    }

    /**
     * Returns silently on a null or invalid animal, or on a center with no world. The radius is
     * clamped again, so callers may pass any value.
     */
    public void assignHome(Animals animal, Location center, int radius) {
        if (animal == null || !animal.isValid() || center == null || center.getWorld() == null) {
            return;
        }
        int finalRadius = clampRadius(radius);
        HomeData newHome = new HomeData(center, finalRadius);
        HomeData oldHome = homeDataMap.get(animal.getUniqueId());
        // An unchanged home, with the same world and radius and coordinates within 0.001, is not
        // written again to the database.
        if (oldHome != null && oldHome.matches(newHome)) {
            return;
        }
        homeDataMap.put(animal.getUniqueId(), newHome);
        saveHomeData(animal.getUniqueId());
    }

    /**
     * The database row is cleared only when the map actually held a home for this animal.
     */
    public void removeHome(UUID animalId) {
        if (animalId == null) {
            return;
        }
        HomeData removed = homeDataMap.remove(animalId);
        if (removed != null) {
            deleteHomeData(animalId);
        }
    }

    private void startBoundaryEnforcement() {
        // Cancels any running timer, so a reload never leaves two enforcement loops.
        if (boundaryEnforcementTask != null && !boundaryEnforcementTask.isCancelled()) {
            boundaryEnforcementTask.cancel();
        }
        boundaryEnforcementTask = new BukkitRunnable() {
            @Override
            public void run() {
                // These flags are read on every run, so turning off premium or
                // prevent-teleport-out in the config takes effect without a new task. The
                // interval, however, is fixed when the task is created.
                if (!plugin.isPremiumAnimalHomeEnabled() || !preventTeleportOut || homeDataMap.isEmpty()) {
                    return;
                }
                for (Map.Entry<UUID, HomeData> entry : homeDataMap.entrySet()) {
                    Entity entity = Bukkit.getEntity(entry.getKey());
                    // Animals that are not loaded or no longer valid are skipped; their homes stay
                    // in the map.
                    if (!(entity instanceof Animals animal) || !animal.isValid()) {
                        continue;
                    }
                    HomeData home = entry.getValue();
                    // An animal in a different world from its home also counts as outside, so it
                    // is teleported back across worlds.
                    if (isInsideHome(home, animal.getLocation())) {
                        continue;
                    }
                    Location safe = findSafeReturn(home);
                    animal.teleport(safe);
                    plugin.logDebug("Animal " + entry.getKey() + " returned to home zone.");
                    if (showMessageOnLeaveAttempt) {
                        notifyOwnerOnBoundaryReturn(animal);
                    }
                }
            }
        }.runTaskTimer(plugin, enforcementIntervalTicks, enforcementIntervalTicks);
    }

    /**
     * Only metadata set by this plugin is read, and only a value that is a Player object is used.
     * Other values, and offline owners, get no message.
     */
    private void notifyOwnerOnBoundaryReturn(Animals animal) {
        if (!animal.hasMetadata("lastOwner")) {
            return;
        }
        MetadataValue ownerMetadata = getOwnedMetadata(animal.getMetadata("lastOwner"));
        Player owner = ownerMetadata != null && ownerMetadata.value() instanceof Player ownerPlayer ? ownerPlayer : null;
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(plugin.getMessage(owner, "animal_home_boundary_returned")
                    .replace("{animal}", getAnimalLabel(animal)));
        }
    }

    /**
     * Only X and Z are compared; Y is ignored. Example with radius 8 and dx = dz = 6: the square
     * test passes because 6 <= 8, but the circle test fails because 72 > 64.
     */
    private boolean isInsideHome(HomeData home, Location location) {
        if (home == null || location == null || location.getWorld() == null) {
            return false;
        }
        Location center = home.getCenter();
        if (center.getWorld() == null || !center.getWorld().equals(location.getWorld())) {
            return false;
        }
        double dx = location.getX() - center.getX();
        double dz = location.getZ() - center.getZ();
        if (useSquareVisualization) {
            return Math.abs(dx) <= home.getRadius() && Math.abs(dz) <= home.getRadius();
        }
        return (dx * dx + dz * dz) <= ((double) home.getRadius() * home.getRadius());
    }
    
    /**
     * A public wrapper so GUI code outside this class uses the same shape rule as enforcement.
     */
    public boolean isInsideHomeForDisplay(HomeData home, Location location) {
        return isInsideHome(home, location);
    }

    /**
     * Tries the center block first, then rings of radius 1 up to the home radius. Every candidate
     * is checked only at the center's block Y. If nothing is standable, it returns the spot one
     * block above the center.
     */
    private Location findSafeReturn(HomeData home) {
        Location center = home.getCenter();
        World world = center.getWorld();
        if (world == null) {
            return center.clone();
        }

        Location centerSafe = findSafeStandingLocation(world, center.getBlockX(), center.getBlockY(), center.getBlockZ());
        if (centerSafe != null) {
            return centerSafe;
        }

        // Search outward ring by ring until a standable spot is found
        for (int ring = 1; ring <= home.getRadius(); ring++) {
            for (Location candidate : collectRingCandidates(world, center, ring)) {
                Location safe = findSafeStandingLocation(world, candidate.getBlockX(), center.getBlockY(), candidate.getBlockZ());
                if (safe != null) {
                    return safe;
                }
            }
        }

        return center.clone().add(0, 1, 0);
    }

    /**
     * Square rings list the perimeter of the ring's square, with corners listed once. Circle rings
     * use 12 + 2*ring points, held between 12 and 48; ring 5 gives 22 points. Nearby points can
     * fall in the same block and be checked twice.
     */
    private List<Location> collectRingCandidates(World world, Location center, int ring) {
        List<Location> candidates = new ArrayList<>();
        if (useSquareVisualization) {
            for (int x = -ring; x <= ring; x++) {
                candidates.add(new Location(world, center.getX() + x, center.getY(), center.getZ() - ring));
                candidates.add(new Location(world, center.getX() + x, center.getY(), center.getZ() + ring));
            }
            for (int z = -ring + 1; z <= ring - 1; z++) {
                candidates.add(new Location(world, center.getX() - ring, center.getY(), center.getZ() + z));
                candidates.add(new Location(world, center.getX() + ring, center.getY(), center.getZ() + z));
            }
            return candidates;
        }

        // Points are spaced evenly by angle around the ring.
        int points = Math.max(12, Math.min(48, 12 + ring * 2));
        for (int i = 0; i < points; i++) {
            double angle = (2 * Math.PI * i) / points;
            candidates.add(new Location(world, center.getX() + Math.cos(angle) * ring, center.getY(), center.getZ() + Math.sin(angle) * ring));
        }
        return candidates;
    }

    /**
     * A spot counts as standable when the block at the feet is empty and the block below is solid.
     * The returned location is centered in the block by adding 0.5 to X and Z.
     */
    private Location findSafeStandingLocation(World world, int x, int y, int z) {
        Location base = new Location(world, x + 0.5, y, z + 0.5);
        if (base.getBlock().isEmpty() && base.clone().subtract(0, 1, 0).getBlock().getType().isSolid()) {
            return base;
        }
        return null;
    }

    /**
     * Replaces the map with rows whose home world is not null. A row whose world is not loaded is
     * skipped for this load. A row that fails to parse is logged and skipped without stopping the
     * others.
     */
    public void loadAllHomeData() {
        homeDataMap.clear();
        String sql = "SELECT uuid, home_center_world, home_center_x, home_center_y, home_center_z, home_radius FROM animal_data WHERE home_center_world IS NOT NULL";
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    String worldName = rs.getString("home_center_world");
                    World world = Bukkit.getWorld(worldName);
                    if (world == null) {
                        plugin.logDebug("Skipped home for animal " + uuid + ": world '" + worldName + "' is not loaded.");
                        continue;
                    }
                    Location center = new Location(
                            world,
                            rs.getDouble("home_center_x"),
                            rs.getDouble("home_center_y"),
                            rs.getDouble("home_center_z")
                    );
                    // Stored radii are clamped to the current config. A NULL radius reads as 0
                    // through JDBC getInt and so becomes minRadius.
                    int radius = clampRadius(rs.getInt("home_radius"));
                    homeDataMap.put(uuid, new HomeData(center, radius));
                } catch (Exception rowException) {
                    plugin.getLogger().log(Level.WARNING, "Failed to parse animal home row from database", rowException);
                }
            }
        } catch (SQLException sqlException) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load animal home data", sqlException);
        }
    }

    /**
     * Writes the map's current state for one animal, clearing the columns when the map has no
     * entry. These are UPDATE statements, so they change an existing animal_data row and create
     * none.
     */
    private void saveHomeData(UUID animalId) {
        HomeData home = homeDataMap.get(animalId);
        String sql;
        if (home == null) {
            sql = "UPDATE animal_data SET home_center_world = NULL, home_center_x = NULL, home_center_y = NULL, home_center_z = NULL, home_radius = NULL WHERE uuid = ?";
        } else {
            sql = "UPDATE animal_data SET home_center_world = ?, home_center_x = ?, home_center_y = ?, home_center_z = ?, home_radius = ? WHERE uuid = ?";
        }
        try (Connection conn = plugin.getDatabaseManager().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (home == null) {
                ps.setString(1, animalId.toString());
            } else {
                Location center = home.getCenter();
                if (center.getWorld() == null) {
                    plugin.getLogger().warning("Cannot save home for animal " + animalId + ": world is null");
                    // Returning here still closes the statement and connection through
                    // try-with-resources.
                    return;
                }
                ps.setString(1, center.getWorld().getName());
                ps.setDouble(2, center.getX());
                ps.setDouble(3, center.getY());
                ps.setDouble(4, center.getZ());
                ps.setInt(5, home.getRadius());
                ps.setString(6, animalId.toString());
            }
            ps.executeUpdate();
            plugin.logDebug("Saved home data for animal: " + animalId);
        } catch (SQLException sqlException) {
            plugin.getLogger().log(Level.WARNING, "Failed to save home data for animal: " + animalId, sqlException);
        }
    }

    private void deleteHomeData(UUID animalId) {
        String sql = "UPDATE animal_data SET home_center_world = NULL, home_center_x = NULL, home_center_y = NULL, home_center_z = NULL, home_radius = NULL WHERE uuid = ?";
        try (Connection conn = plugin.getDatabaseManager().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, animalId.toString());
            ps.executeUpdate();
            plugin.logDebug("Deleted home data for animal: " + animalId);
        } catch (SQLException sqlException) {
            plugin.getLogger().log(Level.WARNING, "Failed to delete home data for animal: " + animalId, sqlException);
        }
    }

    /**
     * Iterates over a copy of the keys so concurrent changes cannot disturb the loop. saveHomeData
     * handles SQLException itself, so failedCount counts only other runtime exceptions.
     */
    public void saveAllHomeData() {
        int savedCount = 0;
        int failedCount = 0;
        for (UUID animalId : new ArrayList<>(homeDataMap.keySet())) {
            try {
                saveHomeData(animalId);
                savedCount++;
            } catch (Exception e) {
                failedCount++;
                plugin.getLogger().log(Level.WARNING, "Failed to save home data during bulk save for: " + animalId, e);
            }
        }
        plugin.logDebug("Animal homes saved: " + savedCount + ", failed: " + failedCount);
    }

    public boolean isPremiumEnabled() {
        return plugin.isPremiumAnimalHomeEnabled();
    }

    public String getPremiumMessage(Player player) {
        return isPremiumEnabled()
                ? plugin.getMessage(player, "animal_home_gui_premium_info")
                : plugin.getMessage(player, "animal_home_gui_premium_locked");
    }

    /**
     * An immutable snapshot. The location is cloned on the way in and on every getCenter call, so
     * callers cannot move a stored home.
     */
    public static class HomeData {
        private final Location center;
        private final int radius;

        public HomeData(Location center, int radius) {
            this.center = center.clone();
            this.radius = radius;
        }

        public Location getCenter() {
            return center.clone();
        }

        public int getRadius() {
            return radius;
        }

        /**
         * Two homes match when the radius and world are equal and each coordinate differs by less
         * than 0.001.
         */
        public boolean matches(HomeData other) {
            if (other == null) {
                return false;
            }
            Location a = getCenter();
            Location b = other.getCenter();
            return radius == other.radius
                    && Objects.equals(a.getWorld(), b.getWorld())
                    && Math.abs(a.getX() - b.getX()) < 0.001
                    && Math.abs(a.getY() - b.getY()) < 0.001
                    && Math.abs(a.getZ() - b.getZ()) < 0.001;
        }
    }

    /**
     * The preview state between set and confirm. The center is cloned so later movement of the
     * source location does not shift it.
     */
    private static class PendingHomeSelection {
        final UUID animalId;
        final Location center;
        final int radius;

        PendingHomeSelection(UUID animalId, Location center, int radius) {
            this.animalId = animalId;
            this.center = center.clone();
            this.radius = radius;
        }
    }

    /**
     * One configured button. An unknown material becomes STONE, and missing keys default to slot
     * 0, a blank name and empty lore.
     */
    private static class HomeGUIItemConfig {
        final Material material;
        final int customModelData;
        final int slot;
        final String display;
        final List<String> lore;

        HomeGUIItemConfig(ConfigurationSection config) {
            Material resolvedMaterial = Material.matchMaterial(config.getString("material", "STONE"));
            this.material = resolvedMaterial != null ? resolvedMaterial : Material.STONE;
            this.customModelData = config.getInt("customModelData", 0);
            this.slot = config.getInt("slot", 0);
            this.display = config.getString("display", " ");
            this.lore = config.getStringList("lore");
        }
    }

    /**
     * Needs the plugin's AnimalData for the placeholders. Configured items are placed first and
     * decoration fills only slots left empty, so items win when slots overlap. When two items
     * share a slot, HashMap iteration order decides which one stays.
     */
    public void openHomeGUI(Player player, Animals animal) {
        AnimalData data = plugin.getAnimalData(animal.getUniqueId());
        if (data == null) {
            plugin.logDebug("Cannot open home GUI, animal data is null.");
            return;
        }

        Inventory gui = Bukkit.createInventory(null, guiSize, guiTitle);
        for (Map.Entry<String, HomeGUIItemConfig> entry : guiItemConfigs.entrySet()) {
            HomeGUIItemConfig itemConfig = entry.getValue();
            if (itemConfig.slot < 0 || itemConfig.slot >= gui.getSize()) {
                plugin.getLogger().warning("Skipping animal home GUI item with invalid slot: " + itemConfig.slot);
                continue;
            }
            gui.setItem(itemConfig.slot, createHomeGUIItem(entry.getKey(), itemConfig, animal, data));
        }

        ItemStack decoration = createDecorationItem();
        for (int slot : guiDecorationSlots) {
            if (slot >= 0 && slot < gui.getSize() && gui.getItem(slot) == null) {
                gui.setItem(slot, decoration.clone());
            }
        }

        player.openInventory(gui);
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_OPEN, 0.6f, 1.15f);
    }

    /**
     * Clicks in the player's own inventory return before cancelling. Any click in the top
     * inventory is cancelled, so items cannot be taken. The animal is read again from the player's
     * selection metadata rather than from the menu.
     */
    public void handleHomeGUIClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (event.getClickedInventory() == null || event.getClickedInventory() != event.getView().getTopInventory()) {
            return;
        }

        event.setCancelled(true);
        int slot = event.getRawSlot();
        Animals animal = plugin.getAnimalFromMetadataPublic(player);
        if (animal == null || !animal.isValid()) {
            player.closeInventory();
            player.sendMessage(plugin.getMessage(player, "animal_home_invalid_target"));
            return;
        }

        // Buttons are checked in a fixed order: status, set, remove, back. If two share a slot,
        // the first match handles the click.
        HomeGUIItemConfig statusConfig = guiItemConfigs.get("status_display");
        if (statusConfig != null && slot == statusConfig.slot) {
            HomeData home = getHomeData(animal.getUniqueId());
            if (home == null) {
                player.sendMessage(plugin.getMessage(player, "animal_home_not_set").replace("{animal}", getAnimalLabel(animal)));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.9f, 0.6f);
                return;
            }
            startHomePreview(player, animal, home.getCenter(), home.getRadius(), true);
            return;
        }

        HomeGUIItemConfig setConfig = guiItemConfigs.get("set_home");
        if (setConfig != null && slot == setConfig.slot) {
            // A right-click opens a confirmable preview. Any other click assigns a home right away
            // at the animal's current location with the default radius.
            if (event.isRightClick()) {
                startHomePreview(player, animal, animal.getLocation(), defaultRadius, false);
            } else {
                assignHome(animal, animal.getLocation(), defaultRadius);
                player.sendMessage(plugin.getMessage(player, "animal_home_quick_set")
                        .replace("{animal}", getAnimalLabel(animal))
                        .replace("{radius}", String.valueOf(defaultRadius))
                        .replace("{mode}", getShapeLabel()));
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.2f);
                plugin.refreshGUI(player, animal);
            }
            return;
        }

        HomeGUIItemConfig removeConfig = guiItemConfigs.get("remove_home");
        if (removeConfig != null && slot == removeConfig.slot) {
            if (getHomeData(animal.getUniqueId()) == null) {
                player.sendMessage(plugin.getMessage(player, "animal_home_not_set").replace("{animal}", getAnimalLabel(animal)));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.9f, 0.6f);
                return;
            }
            removeHome(animal.getUniqueId());
            player.sendMessage(plugin.getMessage(player, "animal_home_removed").replace("{animal}", getAnimalLabel(animal)));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
            plugin.refreshGUI(player, animal);
            return;
        }

        HomeGUIItemConfig backConfig = guiItemConfigs.get("back_button");
        if (backConfig != null && slot == backConfig.slot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.0f);
            // Leaving goes to the plugin's second page for the same animal.
            plugin.openSecondPageGUI(player, animal);
        }
    }

    /**
     * Plugin placeholders are filled first, then home placeholders. Only lore lines are colorized
     * here. An item glows when its action applies: status and remove when a home exists, set when
     * none does.
     */
    private ItemStack createHomeGUIItem(String key, HomeGUIItemConfig config, Animals animal, AnimalData data) {
        String displayName = applyHomePlaceholders(plugin.processEnhancedPlaceholders(config.display, animal, data), animal, data);
        List<String> lore = config.lore.stream()
                .map(line -> plugin.processEnhancedPlaceholders(line, animal, data))
                .map(line -> applyHomePlaceholders(line, animal, data))
                .map(ColorUtils::colorize)
                .collect(Collectors.toList());
        boolean hasHome = homeDataMap.containsKey(animal.getUniqueId());
        boolean shouldGlow = ("status_display".equals(key) && hasHome)
                || ("remove_home".equals(key) && hasHome)
                || ("set_home".equals(key) && !hasHome);
        return MenuItemFactory.create(config.material != null ? config.material : Material.STONE,
                config.customModelData,
                displayName,
                lore,
                shouldGlow);
    }

    /**
     * Messages here are fetched with a null player. With no home, numeric values become "0" and
     * location-based ones "---".
     */
    private String applyHomePlaceholders(String text, Animals animal, AnimalData data) {
        if (text == null) {
            return "";
        }
        HomeData home = getHomeData(animal.getUniqueId());
        boolean hasHome = home != null;
        Location animalLocation = animal.getLocation();
        Location center = hasHome ? home.getCenter() : null;
        String homeStatus = hasHome ? plugin.getMessage(null, "animal_home_status_set") : plugin.getMessage(null, "animal_home_status_not_set");
        String homeIcon = hasHome ? "&#98FB98●" : "&#F08080●";
        String radius = hasHome ? String.valueOf(home.getRadius()) : "0";
        String diameter = hasHome ? String.valueOf(home.getRadius() * 2) : "0";
        String worldName = hasHome && center.getWorld() != null ? center.getWorld().getName() : "---";
        String centerText = hasHome ? formatLocation(center) : "---";
        String distance = hasHome ? formatDistance(getHomeDistance(animalLocation, home)) : "---";
        String boundary = hasHome
                ? (isInsideHome(home, animalLocation)
                    ? plugin.getMessage(null, "animal_home_boundary_inside")
                    : plugin.getMessage(null, "animal_home_boundary_outside"))
                : plugin.getMessage(null, "animal_home_boundary_unknown");

        return text
                .replace("{home_status}", homeStatus)
                .replace("{home_status_icon}", homeIcon)
                .replace("{home_radius}", radius)
                .replace("{home_diameter}", diameter)
                .replace("{home_world}", worldName)
                .replace("{home_center}", centerText)
                .replace("{home_distance}", distance)
                .replace("{home_mode}", getShapeLabel())
                .replace("{home_boundary}", boundary)
                .replace("{home_default_radius}", String.valueOf(defaultRadius))
                .replace("{home_min_radius}", String.valueOf(minRadius))
                .replace("{home_max_radius}", String.valueOf(maxRadius));
    }

    /**
     * The name is set to a single colored space so hovering the filler shows no useful text.
     */
    private ItemStack createDecorationItem() {
        ItemStack decorItem = new ItemStack(guiDecorationMaterial);
        ItemMeta meta = decorItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize("&#202020 "));
            decorItem.setItemMeta(meta);
        }
        return decorItem;
    }

    public HomeData getHomeData(UUID animalId) {
        return homeDataMap.get(animalId);
    }

    public int getDefaultRadius() {
        return defaultRadius;
    }

    public int getMinRadius() {
        return minRadius;
    }

    public int getMaxRadius() {
        return maxRadius;
    }

    public boolean isUsingSquareVisualization() {
        return useSquareVisualization;
    }

    /**
     * Stops all previews, drops pending selections, rereads config and restarts the timer. Homes
     * are not reloaded from the database, so a radius already in the map keeps its value even if
     * it falls outside the new range.
     */
    public void reload() {
        for (UUID playerId : new ArrayList<>(activeVisualizations.keySet())) {
            stopVisualization(playerId);
        }
        pendingHomeSelection.clear();
        loadConfig();
        startBoundaryEnforcement();
    }

    /**
     * Cancels previews and the enforcement timer before the final bulk save, so nothing changes
     * the map during the save.
     */
    public void shutdown() {
        for (UUID playerId : new ArrayList<>(activeVisualizations.keySet())) {
            stopVisualization(playerId);
        }
        pendingHomeSelection.clear();
        if (boundaryEnforcementTask != null && !boundaryEnforcementTask.isCancelled()) {
            boundaryEnforcementTask.cancel();
            boundaryEnforcementTask = null;
        }
        saveAllHomeData();
    }

    /**
     * Returns the first value whose owning plugin is this plugin instance, compared by reference,
     * or null if there is none.
     */
    private MetadataValue getOwnedMetadata(List<MetadataValue> metadataValues) {
        for (MetadataValue metadataValue : metadataValues) {
            if (metadataValue != null && metadataValue.getOwningPlugin() == plugin) {
                return metadataValue;
            }
        }
        return null;
    }

    /**
     * A blank or unknown name gives the fallback instead of failing.
     */
    private Material resolveMaterial(String materialName, Material fallback) {
        if (materialName == null || materialName.isBlank()) {
            return fallback;
        }
        Material material = Material.matchMaterial(materialName.trim());
        return material != null ? material : fallback;
    }

    /**
     * Matches the enum name without regard to case; a blank or unknown name falls back to END_ROD.
     */
    private Particle resolveParticle(String particleName) {
        if (particleName == null || particleName.isBlank()) {
            return Particle.END_ROD;
        }
        try {
            return Particle.valueOf(particleName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Particle.END_ROD;
        }
    }

    /**
     * Example for size 27: slots 0-8, 18-26, 9 and 17, 20 slots in all. For size 9 every slot is
     * in the first row, so all nine are border.
     */
    private List<Integer> buildDefaultDecorationSlots(int size) {
        List<Integer> slots = new ArrayList<>();
        // Border slots: top and bottom rows plus left and right columns
        for (int i = 0; i < size; i++) {
            if (i < 9 || i >= size - 9 || i % 9 == 0 || i % 9 == 8) {
                slots.add(i);
            }
        }
        return slots;
    }

    private int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Correct only because loadConfig keeps minRadius <= maxRadius. Example with range 3-32: 1
     * gives 3, 40 gives 32.
     */
    private int clampRadius(int radius) {
        return Math.max(minRadius, Math.min(maxRadius, radius));
    }

    private String getShapeLabel() {
        return plugin.getMessage(null, useSquareVisualization ? "animal_home_shape_square" : "animal_home_shape_circle");
    }

    /**
     * Locale.US keeps a dot as the decimal separator on every server locale.
     */
    private String formatLocation(Location location) {
        if (location == null) {
            return "---";
        }
        return String.format(Locale.US, "X: %.1f, Y: %.1f, Z: %.1f", location.getX(), location.getY(), location.getZ());
    }

    /**
     * Horizontal distance only. Returns 0 when the location or home is missing, and -1 when the
     * worlds differ or are absent.
     */
    private double getHomeDistance(Location location, HomeData home) {
        if (location == null || home == null) {
            return 0.0D;
        }
        Location center = home.getCenter();
        if (location.getWorld() == null || center.getWorld() == null || !location.getWorld().equals(center.getWorld())) {
            return -1.0D;
        }
        double dx = location.getX() - center.getX();
        double dz = location.getZ() - center.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private String formatDistance(double distance) {
        if (distance < 0.0D) {
            return "---";
        }
        return String.format(Locale.US, "%.1f", distance);
    }

    /**
     * A non-blank custom name from AnimalData wins. Otherwise the plugin's {animal_name}
     * placeholder is resolved for this animal.
     */
    private String getAnimalLabel(Animals animal) {
        AnimalData data = plugin.getAnimalData(animal.getUniqueId());
        if (data != null && data.getCustomName() != null && !data.getCustomName().isBlank()) {
            return ColorUtils.colorize(data.getCustomName());
        }
        String raw = plugin.processEnhancedPlaceholders("{animal_name}", animal, data);
        return ColorUtils.colorize(raw);
    }
}
