/*
 * Turns placed container blocks into feeding stations that take food from their own inventory and
 * feed nearby animals, with a per-station level that sets the reach and how many animals are fed
 * per run. Stations live in a map keyed by block location, changes are written to stations.yml,
 * and the map is rebuilt from that file on start and reload. A repeating timer drives
 * tickStations, which drops stations whose block is gone and calls processFeeding for the rest,
 * while a second timer draws radius rings. Name tags are marker armor stands tagged with a
 * persistent key so stale ones can be found and removed. Event handlers create, protect, open and
 * upgrade stations, and a custom inventory holder ties the settings menu back to its station.
 */
package evnorio.evnorio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Loads settings and saved stations and starts its timers from the constructor, so it is ready as
 * soon as it is built.
 */
public class FeedingStationManager implements Listener {

    private final EvnoRio plugin;
    /**
     * Written as a byte flag into each hologram armor stand's persistent data; its presence, not
     * its value, marks an entity as a station hologram.
     */
    private final NamespacedKey feederHologramKey;

    // Indexed by Location for O(1) access
    private final Map<Location, StationData> stations = new HashMap<>();
    /**
     * Live hologram stand per station location; a location missing here may still have a tagged
     * stand in the world, which removeHologram sweeps for.
     */
    private final Map<Location, ArmorStand> holograms = new HashMap<>();
    /**
     * Per animal type, the materials a station may feed it; types without an entry are never fed,
     * because findFoodForAnimal returns null for them.
     */
    private final Map<EntityType, Set<Material>> animalFeedItems = new EnumMap<>(EntityType.class);
    /**
     * Per animal type overrides for how much hunger one item restores, checked before
     * globalFoodValues in getFoodValue.
     */
    private final Map<EntityType, Map<Material, Integer>> animalFoodValues = new EnumMap<>(EntityType.class);
    /**
     * Restore amounts from the top-level food-values section, used when no per-animal value
     * exists.
     */
    private final Map<Material, Integer> globalFoodValues = new EnumMap<>(Material.class);
    /**
     * Union of every feed_items list; countFoodStock counts only these, or every item when the set
     * is empty.
     */
    private final Set<Material> knownFeedMaterials = EnumSet.noneOf(Material.class);

    /**
     * Set by loadStations, or created lazily by saveStations if still null.
     */
    private File stationsFile;
    private FileConfiguration stationsConfig;
    /**
     * Null when not running; stopTasks cancels and clears both timers.
     */
    private BukkitTask feedingTask;
    private BukkitTask particleTask;

    /**
     * Zero or below turns off the per-player limit in createStation.
     */
    private int maxStationsPerPlayer;
    /**
     * Stations owned per player UUID, rebuilt by countPlayerStations and kept in step by
     * createStation, removeStation and the tick sweep.
     */
    private final Map<UUID, Integer> playerStationCount = new HashMap<>();
    /**
     * Level number to its settings; loadConfig guarantees at least level 1, and lookups fall back
     * to level 1 when a station's level has no entry.
     */
    private Map<Integer, StationLevel> levels = new HashMap<>();
    /**
     * Ticks between feeding runs, at least 1.
     */
    private long checkInterval;
    private Material stationMaterial;
    private String hologramFormat;
    private boolean particlesEnabled;
    private boolean isEnabled;
    private boolean createRequiresSneak;
    private boolean openGuiRequiresSneak;
    private boolean autoTrackAnimals;
    private boolean respectIgnoredEntities;
    private boolean allowStationLevelUp;
    private int feedingsPerLevel;
    private int maxAnimalLevel;
    private int defaultHungerRestore;
    private long particleIntervalTicks;
    private Particle radiusParticle;
    private Particle transferParticle;

    private String guiTitle;
    private int guiSize;
    private ItemStack decorationItem;
    private List<Integer> decorationSlots;

    /**
     * Order matters: settings are read first because every later step uses them, and stale tagged
     * holograms are purged before loadStations spawns fresh ones, since a purge afterwards would
     * delete the new stands too.
     */
    public FeedingStationManager(EvnoRio plugin) {
        this.plugin = plugin;
        this.feederHologramKey = new NamespacedKey(plugin, "feeder_holo");
        loadConfig();
        cleanupPersistedHolograms();
        loadStations();
        countPlayerStations();
        if (isEnabled)
            startTasks();
    }

    /**
     * Rebuilds counts from scratch, e.g. three saved stations of one owner give that UUID a count
     * of 3; the file holds no counts, so this runs after every load.
     */
    private void countPlayerStations() {
        playerStationCount.clear();
        for (StationData data : stations.values()) {
            UUID ownerId = data.ownerUUID;
            playerStationCount.put(ownerId, playerStationCount.getOrDefault(ownerId, 0) + 1);
        }
    }

    private void startTasks() {
        // Cancels any running timers first so a repeated start never leaves two feeding loops
        // running.
        stopTasks();
        // The first run waits one full interval; with the default 100 ticks a station first feeds
        // after 100 ticks and then every 100.
        feedingTask = new BukkitRunnable() {
            @Override
            public void run() {
                tickStations();
            }
        }.runTaskTimer(plugin, checkInterval, checkInterval);
        // The particle timer is created only when particles are enabled at start, so changing that
        // setting takes effect on reload.
        if (particlesEnabled) {
            particleTask = new BukkitRunnable() {
                @Override
                public void run() {
                    showParticles();
                }
            }.runTaskTimer(plugin, particleIntervalTicks, particleIntervalTicks);
        }
    }

    public void stopTasks() {
        // The isCancelled check avoids cancelling twice; fields are nulled so startTasks sees a
        // clean state.
        if (feedingTask != null && !feedingTask.isCancelled()) {
            feedingTask.cancel();
            feedingTask = null;
        }
        if (particleTask != null && !particleTask.isCancelled()) {
            particleTask.cancel();
            particleTask = null;
        }
    }

    /**
     * Stations are cleared without saving, so values held only in memory, such as totalFed counted
     * since the last save, are replaced by what the file holds. removeAllHolograms also purges
     * tagged stands in every world before loadStations spawns new ones.
     */
    public void reload() {
        stopTasks();
        loadConfig();
        stations.clear();
        removeAllHolograms();
        loadStations();
        countPlayerStations();
        if (isEnabled)
            startTasks();
    }

    /**
     * Holograms are removed rather than left in the world, and saving last writes feed totals that
     * processFeeding only raised in memory.
     */
    public void shutdown() {
        stopTasks();
        removeAllHolograms();
        saveStations();
    }

    /**
     * Reads all settings and clamps them: feeding interval to at least 1 tick, particle interval
     * to at least 5, counts to at least 1, and unknown materials or particles to built-in
     * defaults.
     */
    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        this.isEnabled = config.getBoolean("feeding_stations.enabled", true);
        this.checkInterval = Math.max(1L, config.getLong("feeding_stations.interval", 100L));
        this.maxStationsPerPlayer = config.getInt("feeding_stations.max-stations-per-player", 0);
        this.createRequiresSneak = config.getBoolean("feeding_stations.create_requires_sneak", true);
        this.openGuiRequiresSneak = config.getBoolean("feeding_stations.open_gui_requires_sneak", true);
        this.autoTrackAnimals = config.getBoolean("feeding_stations.auto_track_animals", true);
        this.respectIgnoredEntities = config.getBoolean("feeding_stations.respect_ignored_entities", true);
        this.allowStationLevelUp = config.getBoolean("feeding_stations.allow-level-up", false);
        // These three keys are read from the top level of the config, outside the feeding_stations
        // section.
        this.feedingsPerLevel = Math.max(1, config.getInt("feedings-per-level", 5));
        this.maxAnimalLevel = Math.max(1, config.getInt("max-level", 10));
        this.defaultHungerRestore = Math.max(1, config.getInt("hunger-restore-amount", 2));
        this.particleIntervalTicks = Math.max(5L, config.getLong("feeding_stations.particle_interval_ticks", 20L));
        this.radiusParticle = parseParticle(config.getString("feeding_stations.radius_particle", "VILLAGER_HAPPY"),
                Particle.VILLAGER_HAPPY);
        this.transferParticle = parseParticle(config.getString("feeding_stations.transfer_particle", "END_ROD"),
                Particle.END_ROD);

        String matName = config.getString("feeding_stations.material", "BARREL");
        // matchMaterial returns null for an unknown name, so BARREL is used instead.
        this.stationMaterial = Material.matchMaterial(matName);
        if (this.stationMaterial == null)
            this.stationMaterial = Material.BARREL;

        this.hologramFormat = config.getString("feeding_stations.hologram_format",
                "&#F4A460{owner}'s &#E6E6FAFeeder | &#98FB98Lvl {level}");
        this.particlesEnabled = config.getBoolean("feeding_stations.enable_particles", true);

        this.guiTitle = ColorUtils.colorize(config.getString("feeding_stations.gui.title", "&8Feeding Station"));
        int rawGuiSize = config.getInt("feeding_stations.gui.size", 27);
        // Rounds up to whole 9-slot rows and clamps to 9..54: 20 gives (28/9)*9 = 27, 0 gives 9,
        // and 100 gives 108, which is cut to 54.
        this.guiSize = Math.max(9, Math.min(54, ((rawGuiSize + 8) / 9) * 9));

        String decorMat = config.getString("feeding_stations.gui.decoration_material", "GRAY_STAINED_GLASS_PANE");
        Material dMat = Material.matchMaterial(decorMat);
        // Decoration gets a single-space display name, so hovering it shows a blank name.
        this.decorationItem = new ItemStack(dMat != null ? dMat : Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta decorationMeta = this.decorationItem.getItemMeta();
        if (decorationMeta != null) {
            decorationMeta.setDisplayName(" ");
            this.decorationItem.setItemMeta(decorationMeta);
        }
        // A missing list gives an empty list, so no decoration is placed.
        this.decorationSlots = config.getIntegerList("feeding_stations.gui.decoration_slots");

        ConfigurationSection levelsSection = config.getConfigurationSection("feeding_stations.levels");
        // Levels are rebuilt on every call so levels removed from the config disappear after
        // reload.
        this.levels.clear();
        if (levelsSection != null) {
            // Each key must parse as an integer level; a non-numeric key throws, is logged, and
            // the rest still load. Radius and capacity are raised to at least 1, cost to at least
            // 0, and an unknown upgrade item becomes AIR.
            for (String key : levelsSection.getKeys(false)) {
                try {
                    int level = Integer.parseInt(key);
                    int radius = levelsSection.getInt(key + ".radius");
                    int maxAnimals = levelsSection.getInt(key + ".max_animals_per_tick");
                    double cost = levelsSection.getDouble(key + ".upgrade_cost");
                    String costItem = levelsSection.getString(key + ".upgrade_item", "GOLD_INGOT");
                    Material upgradeMaterial = Material.matchMaterial(costItem);
                    levels.put(level, new StationLevel(Math.max(1, radius), Math.max(1, maxAnimals),
                            Math.max(0.0D, cost), upgradeMaterial != null ? upgradeMaterial : Material.AIR));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to parse feeding station level config: " + key, e);
                }
            }
        }
        // Guarantees level 1 exists when the section is missing or every entry failed: radius 5,
        // two animals per run, no upgrade cost.
        if (levels.isEmpty()) {
            levels.put(1, new StationLevel(5, 2, 0.0D, Material.AIR));
        }
        loadFoodConfigCache(config);
    }

    /**
     * Clears and refills the four food lookups. Global keys are upper-cased before matching,
     * animal section names must match an EntityType name in any case, and unknown materials or
     * types are skipped without a warning.
     */
    private void loadFoodConfigCache(FileConfiguration config) {
        animalFeedItems.clear();
        animalFoodValues.clear();
        globalFoodValues.clear();
        knownFeedMaterials.clear();

        ConfigurationSection globalFoodSection = config.getConfigurationSection("food-values");
        if (globalFoodSection != null) {
            for (String key : globalFoodSection.getKeys(false)) {
                Material material = Material.matchMaterial(key.toUpperCase(Locale.ROOT));
                if (material == null) {
                    continue;
                }
                // A value that is not an int falls back to defaultHungerRestore.
                globalFoodValues.put(material, globalFoodSection.getInt(key, defaultHungerRestore));
            }
        }

        ConfigurationSection animalsSection = config.getConfigurationSection("animals");
        if (animalsSection == null) {
            // Without an animals section no type has feed items, so stations feed nothing.
            return;
        }

        for (String key : animalsSection.getKeys(false)) {
            EntityType entityType;
            try {
                entityType = EntityType.valueOf(key.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            Set<Material> feedMaterials = EnumSet.noneOf(Material.class);
            for (String food : config.getStringList("animals." + key + ".feed_items")) {
                Material material = Material.matchMaterial(food);
                if (material != null) {
                    feedMaterials.add(material);
                    knownFeedMaterials.add(material);
                }
            }
            // Only types with at least one valid feed item get an entry.
            if (!feedMaterials.isEmpty()) {
                animalFeedItems.put(entityType, feedMaterials);
            }

            ConfigurationSection valuesSection = config.getConfigurationSection("animals." + key + ".food_values");
            if (valuesSection == null) {
                continue;
            }

            Map<Material, Integer> foodValues = new EnumMap<>(Material.class);
            for (String materialKey : valuesSection.getKeys(false)) {
                Material material = Material.matchMaterial(materialKey);
                if (material == null) {
                    continue;
                }
                // Per-animal values are raised to at least 1 restore point.
                foodValues.put(material, Math.max(1, valuesSection.getInt(materialKey, defaultHungerRestore)));
            }
            if (!foodValues.isEmpty()) {
                animalFoodValues.put(entityType, foodValues);
            }
        }
    }

    /**
     * Null or blank names return the fallback without a warning; names are trimmed and
     * upper-cased, so " end_rod " matches END_ROD, and unknown names log a warning.
     */
    private Particle parseParticle(String rawName, Particle fallback) {
        if (rawName == null || rawName.isBlank()) {
            return fallback;
        }
        try {
            return Particle.valueOf(rawName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            plugin.getLogger()
                    .warning("Unknown feeding station particle '" + rawName + "'. Using " + fallback + " instead.");
            return fallback;
        }
    }

    @SuppressWarnings("deprecation")
    private void tickStations() {
        if (!isEnabled)
            return;
        // Clean stations no longer physical
        boolean removedStations = stations.entrySet().removeIf(stationEntry -> {
            if (stationEntry.getKey().getBlock().getType() != stationMaterial) {
                removeHologram(stationEntry.getKey());
                // Owner counts drop but never below zero; the file is saved once after the sweep,
                // and only when something was removed.
                playerStationCount.computeIfPresent(stationEntry.getValue().ownerUUID, (id, count) -> count > 0 ? count - 1 : count);
                return true;
            }
            return false;
        });
        if (removedStations) {
            saveStations();
        }

        // Feeding runs only for stations whose world is present and whose chunk is loaded.
        for (Map.Entry<Location, StationData> entry : stations.entrySet()) {
            Location loc = entry.getKey();
            if (loc.getWorld() == null)
                continue;
            Chunk chunk = loc.getChunk();
            if (!chunk.isLoaded())
                continue;

            processFeeding(loc, entry.getValue());
        }
    }

    /**
     * Feeds up to the level's capacity inside a box reaching radius blocks on each axis from the
     * block's corner location. For each supported, tracked animal below max hunger with a matching
     * item in the station, one item is taken and hunger, feed count and bond rise.
     */
    private void processFeeding(Location loc, StationData data) {
        Block block = loc.getBlock();
        // A station whose block has no inventory feeds nothing this run but stays registered.
        if (!(block.getState() instanceof Container container)) {
            return;
        }
        if (!plugin.isWorldEnabled(loc.getWorld()))
            return;

        // An unconfigured level number uses level 1's settings.
        StationLevel lvl = levels.getOrDefault(data.level, levels.get(1));
        Inventory inv = container.getInventory();
        int fedCount = 0;
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, lvl.radius, lvl.radius, lvl.radius)) {
            // Example: with capacity 2 and five hungry animals in range, only the first two
            // returned by the world are fed this run.
            if (fedCount >= lvl.maxAnimals)
                break;
            if (!(entity instanceof Animals animal) || !isSupportedStationAnimal(animal))
                continue;
            UUID animalId = animal.getUniqueId();
            // With auto-tracking every supported animal in range becomes tracked; otherwise only
            // animals already tracked are fed.
            if (autoTrackAnimals) {
                plugin.trackAnimal(animalId);
            } else if (!plugin.isAnimalTracked(animalId)) {
                continue;
            }
            // getOrCreateAnimalData gives non-null data for the hunger check below, even for an
            // animal seen for the first time.
            AnimalData animalData = plugin.getOrCreateAnimalData(animalId);
            if (animalData.getHunger() >= animalData.getMaxHunger())
                continue;
            ItemStack foodItem = findFoodForAnimal(inv, animal);
            if (foodItem == null)
                continue;
            // The restore amount is looked up before the item is used; e.g. hunger 15 of 20 with a
            // value of 8 ends at 20 because of the cap below.
            int restoreAmount = getFoodValue(foodItem.getType(), animal.getType());
            // Takes one item from the stack found in the station's inventory.
            foodItem.setAmount(foodItem.getAmount() - 1);
            animalData.setHunger(Math.min(animalData.getHunger() + restoreAmount, animalData.getMaxHunger()));
            animalData.setFeedCount(animalData.getFeedCount() + 1);
            animalData.setBondLevel(Math.min(animalData.getBondLevel() + 1, 100));
            // Level-up needs feedCount to reach feedingsPerLevel times the current level: with 5
            // per level, an animal at level 2 levels up from its 10th feeding, up to
            // maxAnimalLevel.
            if (allowStationLevelUp && animalData.getFeedCount() >= feedingsPerLevel * animalData.getLevel()
                    && animalData.getLevel() < maxAnimalLevel) {
                // Passes null as the player because no player triggered this level-up.
                plugin.levelUpAnimal(null, animal, animalData, animal.getUniqueId());
            }
            plugin.updateHungerDisplay(animal, animalData);
            if (particlesEnabled) {
                loc.getWorld().spawnParticle(Particle.HEART, animal.getLocation().add(0, 1.2, 0), 3);
                spawnParticleLine(loc.clone().add(0.5, 1.2, 0.5), animal.getLocation().add(0, 0.8, 0));
            }
            // totalFed grows in memory only; it reaches stations.yml on the next saveStations
            // call.
            data.totalFed++;
            fedCount++;
        }
        // Hologram text and the eating sound are refreshed once per run, and only when something
        // was fed.
        if (fedCount > 0) {
            updateHologramText(loc, data);
            loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EAT, 0.5f, 1.0f);
        }
    }

    /**
     * Ignored types are rejected only when respectIgnoredEntities is on; without a compatibility
     * object no animal counts as supported.
     */
    private boolean isSupportedStationAnimal(Animals animal) {
        if (respectIgnoredEntities && plugin.isIgnoredEntityType(animal.getType())) {
            return false;
        }
        PluginCompatibility compatibility = plugin.getCompatibility();
        return compatibility != null && compatibility.isSupportedEntity(animal);
    }

    /**
     * Lookup order is per-animal value, then global value, then defaultHungerRestore: WHEAT for a
     * cow uses the cow's entry if set, otherwise food-values, otherwise the default.
     */
    private int getFoodValue(Material material, EntityType animalType) {
        Map<Material, Integer> animalSpecific = animalFoodValues.get(animalType);
        if (animalSpecific != null && animalSpecific.containsKey(material)) {
            return animalSpecific.get(material);
        }
        if (globalFoodValues.containsKey(material)) {
            return globalFoodValues.get(material);
        }
        return defaultHungerRestore;
    }

    /**
     * Returns the first stack in slot order whose material the animal may eat, or null when the
     * type has no feed list or no slot matches.
     */
    private ItemStack findFoodForAnimal(Inventory inv, Animals animal) {
        Set<Material> allowedFoods = animalFeedItems.get(animal.getType());
        if (allowedFoods == null || allowedFoods.isEmpty()) {
            return null;
        }
        for (ItemStack item : inv.getContents()) {
            if (item != null && allowedFoods.contains(item.getType())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Draws distance*3 particles from start toward end, so a 6-block line has 18 points at t = 0,
     * 1/18 up to 17/18; the end point itself is not drawn. Lines longer than 15 blocks are
     * skipped.
     */
    private void spawnParticleLine(Location start, Location end) {
        double distance = start.distance(end);
        if (distance > 15)
            return;
        double points = distance * 3;
        World world = start.getWorld();
        if (world == null) {
            return;
        }
        for (int i = 0; i < points; i++) {
            double t = i / points;
            double x = start.getX() + (end.getX() - start.getX()) * t;
            double y = start.getY() + (end.getY() - start.getY()) * t;
            double z = start.getZ() + (end.getZ() - start.getZ()) * t;
            world.spawnParticle(transferParticle, x, y, z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Draws a ring at the station's radius, 1.2 blocks above the block centre, for stations with
     * showRadius on in loaded chunks.
     */
    private void showParticles() {
        if (!isEnabled)
            return;
        for (Map.Entry<Location, StationData> entry : stations.entrySet()) {
            if (!entry.getValue().showRadius)
                continue;
            Location center = entry.getKey().clone().add(0.5, 0.5, 0.5);
            if (center.getWorld() == null)
                continue;
            Chunk chunk = center.getChunk();
            if (!chunk.isLoaded())
                continue;
            StationLevel lvl = levels.getOrDefault(entry.getValue().level, levels.get(1));
            int r = lvl.radius;
            double yOffset = 1.2;
            // The angle step shrinks as radius grows and is clamped to 8..24 degrees: radius 5
            // gives 48/5 = 9, so 40 points; radius 1 gives 24; radius 10 gives 8.
            int step = Math.max(8, Math.min(24, 48 / Math.max(1, r)));
            for (int degree = 0; degree < 360; degree += step) {
                double radians = Math.toRadians(degree);
                double x = Math.cos(radians) * r;
                double z = Math.sin(radians) * r;
                Location particleLoc = center.clone().add(x, yOffset, z);
                center.getWorld().spawnParticle(radiusParticle, particleLoc, 1, 0, 0, 0, 0);
                // Every third step gets an extra glow particle, e.g. at 0, 27 and 54 degrees when
                // the step is 9.
                if (degree % (step * 3) == 0) {
                    center.getWorld().spawnParticle(Particle.GLOW, particleLoc.clone().add(0, 0.15, 0), 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Builds a fresh inventory each time, with one snapshot shared by the title and every item so
     * all show the same counts. Decoration goes in first and the fixed items after, so a
     * configured item slot overrides decoration in that slot.
     */
    private void openStationGUI(Player player, Location loc, StationData data) {
        StationLevel lvl = levels.getOrDefault(data.level, levels.get(1));
        StationLevel nextLvl = levels.get(data.level + 1);
        StationSnapshot snapshot = buildStationSnapshot(loc, data, lvl);
        // The holder exists before the inventory because createInventory needs it, and gets the
        // inventory afterwards; onGUIClick recognises station menus and their location through it.
        StationGuiHolder holder = new StationGuiHolder(loc);
        Inventory gui = Bukkit.createInventory(holder, guiSize,
                ColorUtils.colorize(replacePlaceholders(guiTitle, loc, data, lvl, nextLvl, snapshot)));
        holder.setInventory(gui);
        for (int slot : decorationSlots) {
            // Decoration slots at or beyond the menu size are skipped.
            if (slot < guiSize)
                gui.setItem(slot, decorationItem);
        }
        FileConfiguration config = plugin.getConfig();
        gui.setItem(config.getInt("feeding_stations.gui.items.info.slot", 10),
                createGuiItem(player, loc, "station_info", data, lvl, null, snapshot));
        gui.setItem(config.getInt("feeding_stations.gui.items.status.slot", 13),
                createGuiItem(player, loc, "station_status", data, lvl, nextLvl, snapshot));
        gui.setItem(config.getInt("feeding_stations.gui.items.hologram.slot", 12),
                createGuiItem(player, loc, data.hologramEnabled ? "station_hologram_on" : "station_hologram_off", data,
                        lvl, null, snapshot));
        gui.setItem(config.getInt("feeding_stations.gui.items.radius.slot", 14),
                createGuiItem(player, loc, data.showRadius ? "station_radius_on" : "station_radius_off", data, lvl,
                        null, snapshot));
        // When a next level exists, the upgrade button takes that level's upgrade item as its
        // material; at max level a max-level item fills the same slot.
        if (nextLvl != null) {
            ItemStack item = createGuiItem(player, loc, "station_upgrade", data, lvl, nextLvl, snapshot);
            if (item != null) {
                item.setType(nextLvl.upgradeMaterial);
                gui.setItem(config.getInt("feeding_stations.gui.items.upgrade.slot", 16), item);
            }
        } else {
            gui.setItem(config.getInt("feeding_stations.gui.items.upgrade.slot", 16),
                    createGuiItem(player, loc, "station_max_level", data, lvl, null, snapshot));
        }
        player.openInventory(gui);
    }

    /**
     * The name comes from plugin.getMessage under station_gui.<key>.name, and lore from the
     * messages config under the configured language, falling back to en when that language has
     * none. Material is picked by substring of key; keys like station_upgrade match none and keep
     * PAPER, and an unknown configured material becomes STONE.
     */
    private ItemStack createGuiItem(Player player, Location loc, String key, StationData data,
            StationLevel currentLvl, StationLevel nextLvl, StationSnapshot snapshot) {
        String msgKey = "station_gui." + key;
        String displayName = plugin.getMessage(player, msgKey + ".name");
        Material mat = Material.PAPER;
        FileConfiguration config = plugin.getConfig();
        if (key.contains("info"))
            mat = Material.matchMaterial(config.getString("feeding_stations.gui.items.info.material", "BOOK"));
        else if (key.contains("status"))
            mat = Material
                    .matchMaterial(config.getString("feeding_stations.gui.items.status.material", "CLOCK"));
        else if (key.contains("hologram"))
            mat = data.hologramEnabled ? Material.ENDER_EYE : Material.ENDER_PEARL;
        else if (key.contains("radius"))
            mat = Material.COMPASS;
        else if (key.contains("max_level"))
            mat = Material.BARRIER;
        ItemStack item = new ItemStack(mat != null ? mat : Material.STONE);
        ItemMeta meta = item.getItemMeta();
        // Without meta the plain item is returned with no name or lore.
        if (meta == null)
            return item;
        displayName = replacePlaceholders(displayName, loc, data, currentLvl, nextLvl, snapshot);
        meta.setDisplayName(displayName);
        List<String> lore = new ArrayList<>();
        String locale = plugin.getConfig().getString("language", "en");
        FileConfiguration messagesConfig = plugin.getMessageConfig();
        List<String> rawLore = messagesConfig.getStringList(locale + "." + msgKey + ".lore");
        if (rawLore.isEmpty()) {
            rawLore = messagesConfig.getStringList("en." + msgKey + ".lore");
        }
        for (String line : rawLore) {
            lore.add(ColorUtils
                    .colorize(replacePlaceholders(line, loc, data, currentLvl, nextLvl, snapshot)));
        }
        meta.setLore(lore);

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Null text gives an empty string. No placeholder name with braces is contained in another, so
     * the order of replacements does not change the result.
     */
    private String replacePlaceholders(String text, Location loc, StationData data, StationLevel currentLvl,
            StationLevel nextLvl, StationSnapshot snapshot) {
        if (text == null)
            return "";
        // Diameter is radius*2+1, e.g. radius 5 shows 11.
        text = text.replace("{owner}", data.ownerName).replace("{level}", String.valueOf(data.level))
                .replace("{radius}", String.valueOf(currentLvl.radius))
                .replace("{diameter}", String.valueOf(currentLvl.radius * 2 + 1))
                .replace("{capacity}", String.valueOf(currentLvl.maxAnimals))
                .replace("{fed_count}", String.valueOf(data.totalFed))
                .replace("{food_stock}", String.valueOf(snapshot.foodStock))
                .replace("{used_slots}", String.valueOf(snapshot.usedSlots))
                .replace("{slots}", String.valueOf(snapshot.totalSlots))
                .replace("{tracked_animals}", String.valueOf(snapshot.nearbyAnimals))
                            .replace("{hungry_animals}", String.valueOf(snapshot.hungryAnimals))
                            .replace("{status}", snapshot.statusLabel)
                            .replace("{hologram}", snapshot.hologramLabel)
                            .replace("{radius_preview}", snapshot.radiusLabel)
                            .replace("{auto_track}", snapshot.autoTrackLabel)
                .replace("{x}", String.valueOf(loc.getBlockX()))
                .replace("{y}", String.valueOf(loc.getBlockY()))
                .replace("{z}", String.valueOf(loc.getBlockZ()));
        if (nextLvl != null) {
            // Upgrade cost is truncated to an int, so 2.9 shows 2, the same amount tryUpgrade
            // charges.
            text = text.replace("{next_level}", String.valueOf(data.level + 1))
                    .replace("{next_radius}", String.valueOf(nextLvl.radius))
                    .replace("{cost}", String.valueOf((int) nextLvl.upgradeCost))
                    .replace("{item}", formatMaterialName(nextLvl.upgradeMaterial))
                    .replace("{speed}", String.valueOf(nextLvl.maxAnimals))
                    .replace("{next_capacity}", String.valueOf(nextLvl.maxAnimals))
                    .replace("{next_diameter}", String.valueOf(nextLvl.radius * 2 + 1));
        } else {
            // At max level the next-level placeholders show current values, cost 0 and item None.
            text = text.replace("{next_level}", String.valueOf(data.level))
                    .replace("{next_radius}", String.valueOf(currentLvl.radius)).replace("{cost}", "0")
                    .replace("{item}", formatMaterialName(Material.AIR))
                    .replace("{speed}", String.valueOf(currentLvl.maxAnimals))
                    .replace("{next_capacity}", String.valueOf(currentLvl.maxAnimals))
                    .replace("{next_diameter}", String.valueOf(currentLvl.radius * 2 + 1));
        }
        return text;
    }

    /**
     * Gathers counts for the menu and hologram: animals counted by the same support and tracking
     * rules as feeding, hungry ones only when they already have data below max hunger, plus food
     * stock and used slots. Without a container, stock and used slots are 0 and total slots 27.
     */
    @SuppressWarnings("deprecation")
    private StationSnapshot buildStationSnapshot(Location loc, StationData data, StationLevel currentLvl) {
        Block block = loc.getBlock();
        Inventory containerInventory = null;
        if (block.getState() instanceof Container container) {
            containerInventory = container.getInventory();
        }

        int nearbyAnimals = 0;
        int hungryAnimals = 0;
        // Animals are counted only while the station's chunk is loaded.
        if (loc.getWorld() != null && loc.getChunk().isLoaded()) {
            for (Entity entity : loc.getWorld().getNearbyEntities(loc, currentLvl.radius, currentLvl.radius, currentLvl.radius)) {
                if (!(entity instanceof Animals animal) || !isSupportedStationAnimal(animal)
                        || (!autoTrackAnimals && !plugin.isAnimalTracked(animal.getUniqueId()))) {
                    continue;
                }
                nearbyAnimals++;
                // getAnimalData does not create data, so animals never fed count as nearby but not
                // as hungry.
                AnimalData animalData = plugin.getAnimalData(animal.getUniqueId());
                if (animalData != null && animalData.getHunger() < animalData.getMaxHunger()) {
                    hungryAnimals++;
                }
            }
        }

        int foodStock = containerInventory != null ? countFoodStock(containerInventory) : 0;
        int usedSlots = containerInventory != null ? countUsedSlots(containerInventory) : 0;
        int totalSlots = containerInventory != null ? containerInventory.getSize() : 27;
        return new StationSnapshot(foodStock, usedSlots, totalSlots, nearbyAnimals, hungryAnimals,
                resolveStatusLabel(foodStock, nearbyAnimals, hungryAnimals),
                resolveToggleLabel(data.hologramEnabled),
                resolveToggleLabel(data.showRadius),
                resolveToggleLabel(autoTrackAnimals));
    }

    /**
     * Sums stack sizes of known feed materials; when no feed items are configured every item
     * counts.
     */
    private int countFoodStock(Inventory inventory) {
        int total = 0;
        for (ItemStack item : inventory.getContents()) {
            if (item == null) {
                continue;
            }
            if (knownFeedMaterials.isEmpty() || knownFeedMaterials.contains(item.getType())) {
                total += item.getAmount();
            }
        }
        return total;
    }

    private int countUsedSlots(Inventory inventory) {
        int used = 0;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                used++;
            }
        }
        return used;
    }

    /**
     * The first matching state wins: no stock gives empty even with hungry animals; with stock,
     * any hungry animal gives active, then any nearby animal gives ready, else waiting. E.g. stock
     * 10, three nearby, none hungry gives ready.
     */
    private String resolveStatusLabel(int foodStock, int nearbyAnimals, int hungryAnimals) {
        if (foodStock <= 0) {
            return plugin.getMessage(null, "station_state_empty");
        }
        if (hungryAnimals > 0) {
            return plugin.getMessage(null, "station_state_active");
        }
        if (nearbyAnimals > 0) {
            return plugin.getMessage(null, "station_state_ready");
        }
        return plugin.getMessage(null, "station_state_waiting");
    }

    private String resolveToggleLabel(boolean enabled) {
        return plugin.getMessage(null, enabled ? "station_toggle_enabled" : "station_toggle_disabled");
    }

    /**
     * Turns an enum name into words: GOLD_INGOT becomes Gold Ingot; null and AIR become None.
     */
    private String formatMaterialName(Material material) {
        if (material == null || material == Material.AIR) {
            return "None";
        }
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Skips empty parts from doubled or edge underscores so no stray spaces appear.
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    /**
     * Cancels every click while a station menu is the top inventory, including clicks in the
     * player's own inventory, so no item moves. Raw slots are compared with the configured item
     * slots, and each action reopens the menu so it shows the new state.
     */
    @EventHandler
    public void onGUIClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player))
            return;
        if (!(e.getView().getTopInventory().getHolder() instanceof StationGuiHolder stationHolder)) {
            return;
        }
        e.setCancelled(true);
        Location loc = stationHolder.getLocation();
        // Closes the menu when its station was removed while it was open.
        if (loc == null || !stations.containsKey(loc)) {
            player.closeInventory();
            return;
        }
        StationData data = stations.get(loc);
        int slot = e.getRawSlot();
        FileConfiguration config = plugin.getConfig();
        if (slot == config.getInt("feeding_stations.gui.items.hologram.slot", 12)) {
            // The hologram toggle spawns or removes the stand at once and saves.
            data.hologramEnabled = !data.hologramEnabled;
            if (data.hologramEnabled)
                createHologram(loc, data);
            else
                removeHologram(loc);
            saveStations();
            openStationGUI(player, loc, data);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
        }
        if (slot == config.getInt("feeding_stations.gui.items.radius.slot", 14)) {
            data.showRadius = !data.showRadius;
            saveStations();
            openStationGUI(player, loc, data);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
        }
        if (slot == config.getInt("feeding_stations.gui.items.upgrade.slot", 16)) {
            // tryUpgrade charges and sends messages itself; the menu is reopened whether or not it
            // succeeded.
            tryUpgrade(player, loc);
            openStationGUI(player, loc, data);
        }
    }

    /**
     * A right-click on a station opens its menu for the owner or an admin. Without the needed
     * sneak the event is left alone, so the normal block interaction goes ahead.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (!isEnabled)
            return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null)
            return;
        Location loc = e.getClickedBlock().getLocation();
        if (stations.containsKey(loc)) {
            if (openGuiRequiresSneak && !e.getPlayer().isSneaking())
                return;
            // Cancelled before the ownership check, so a non-owner's click does not reach the
            // block either.
            e.setCancelled(true);
            StationData data = stations.get(loc);
            if (!data.ownerUUID.equals(e.getPlayer().getUniqueId()) && !e.getPlayer().hasPermission("evnorio.admin")) {
                e.getPlayer().sendMessage(plugin.getMessage(e.getPlayer(), "station_not_owner"));
                return;
            }
            openStationGUI(e.getPlayer(), loc, data);
        }
    }

    /**
     * Runs at highest priority and skips breaks already cancelled, so only a break other handlers
     * let through removes the station; non-owners without admin permission are blocked.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        if (!isEnabled)
            return;
        if (stations.containsKey(e.getBlock().getLocation())) {
            StationData data = stations.get(e.getBlock().getLocation());
            if (!data.ownerUUID.equals(e.getPlayer().getUniqueId())
                    && !e.getPlayer().hasPermission("evnorio.admin")) {
                e.setCancelled(true);
                e.getPlayer().sendMessage(plugin.getMessage(e.getPlayer(), "station_not_owner"));
            } else {
                removeStation(e.getBlock().getLocation());
                e.getPlayer().sendMessage(plugin.getMessage(e.getPlayer(), "station_removed"));
            }
        }
    }

    @EventHandler
    public void onExplode(EntityExplodeEvent e) {
        // Station blocks are taken out of the explosion's block list so they stay in place.
        e.blockList().removeIf(block -> stations.containsKey(block.getLocation()));
    }

    /**
     * Cancels the whole push if any moved block is a station, so a station block never leaves its
     * saved location.
     */
    @EventHandler
    public void onPistonExtend(BlockPistonExtendEvent e) {
        for (Block block : e.getBlocks()) {
            if (stations.containsKey(block.getLocation())) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * The same check for blocks pulled by a retracting piston.
     */
    @EventHandler
    public void onPistonRetract(BlockPistonRetractEvent e) {
        for (Block block : e.getBlocks()) {
            if (stations.containsKey(block.getLocation())) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Placing the station material makes a station only with the needed sneak and the
     * evnorio.station.create permission; otherwise it stays a plain block. Placements cancelled by
     * other handlers never create one.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!isEnabled)
            return;
        if (e.getBlock().getType() != stationMaterial)
            return;
        if (createRequiresSneak && !e.getPlayer().isSneaking())
            return;
        if (e.getPlayer().hasPermission("evnorio.station.create")) {
            createStation(e.getPlayer(), e.getBlock().getLocation());
        }
    }

    /**
     * Enforces the per-player limit from playerStationCount: with a limit of 3 and 3 owned, the
     * player gets the limit message and nothing is created. New stations start at level 1 with a
     * hologram and are saved at once.
     */
    public void createStation(Player player, Location loc) {
        UUID playerId = player.getUniqueId();
        if (maxStationsPerPlayer > 0) {
            int currentCount = playerStationCount.getOrDefault(playerId, 0);
            if (currentCount >= maxStationsPerPlayer) {
                player.sendMessage(plugin.getMessage(player, "station_limit_reached")
                        .replace("{current}", String.valueOf(currentCount)).replace("{max}",
                                String.valueOf(maxStationsPerPlayer)));
                player.playSound(loc, Sound.BLOCK_NOTE_BLOCK_BASS, 1, 0.5f);
                return;
            }
        }
        // The owner's name is stored at creation and shown through {owner}.
        StationData data = new StationData(player.getName(), playerId, 1);
        data.lastLocX = loc.getBlockX();
        data.lastLocY = loc.getBlockY();
        data.lastLocZ = loc.getBlockZ();
        stations.put(loc, data);
        playerStationCount.put(playerId, playerStationCount.getOrDefault(playerId, 0) + 1);
        createHologram(loc, data);
        saveStations();
        player.sendMessage(plugin.getMessage(player, "station_created"));
        player.playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 1, 1);
        loc.getWorld().spawnParticle(Particle.TOTEM, loc.clone().add(0.5, 1, 0.5), 20);
    }

    /**
     * Drops the station, lowers the owner's count without going below zero, removes its hologram
     * and saves; unknown locations are ignored.
     */
    public void removeStation(Location loc) {
        if (stations.containsKey(loc)) {
            StationData data = stations.get(loc);
            stations.remove(loc);
            UUID ownerId = data.ownerUUID;
            int current = playerStationCount.getOrDefault(ownerId, 0);
            if (current > 0) {
                playerStationCount.put(ownerId, current - 1);
            }
            removeHologram(loc);
            saveStations();
        }
    }

    /**
     * Charges the next level's upgrade item, with the amount truncated from the configured cost,
     * only if the player holds that many. Example: a cost of 3 gold ingots with 2 held fails with
     * a message; with 5 held, 3 are removed and the level rises by one. Nothing happens at max
     * level or for an unknown location.
     */
    public void tryUpgrade(Player player, Location loc) {
        StationData data = stations.get(loc);
        if (data == null)
            return;
        int nextLvl = data.level + 1;
        if (!levels.containsKey(nextLvl))
            return;
        StationLevel lvlConfig = levels.get(nextLvl);
        ItemStack cost = new ItemStack(lvlConfig.upgradeMaterial, (int) lvlConfig.upgradeCost);
        if (!player.getInventory().containsAtLeast(cost, cost.getAmount())) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1, 0.5f);
            player.sendMessage(plugin.getMessage(player, "station_upgrade_no_resources")
                    .replace("{amount}", String.valueOf(cost.getAmount())).replace("{item}", formatMaterialName(cost.getType())));
            return;
        }
        player.getInventory().removeItem(cost);
        data.level = nextLvl;
        // The hologram is rebuilt so its text shows the new level.
        removeHologram(loc);
        if (data.hologramEnabled)
            createHologram(loc, data);
        saveStations();
        player.sendMessage(plugin.getMessage(player, "station_upgraded").replace("{level}", String.valueOf(nextLvl)));
        player.playSound(loc, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
        loc.getWorld().spawnParticle(Particle.COMPOSTER, loc.clone().add(0.5, 1, 0.5), 30);
    }

    /**
     * Does nothing when the station's hologram is off. Any existing stand is removed first so a
     * station never has two; the new one is an invisible, small, gravity-free marker at the block
     * centre one block up, tagged with feederHologramKey.
     */
    private void createHologram(Location loc, StationData data) {
        if (!data.hologramEnabled)
            return;
        removeHologram(loc);
        Location holoLoc = loc.clone().add(0.5, 1.0, 0.5);
        ArmorStand as = (ArmorStand) loc.getWorld().spawnEntity(holoLoc, EntityType.ARMOR_STAND);
        as.setVisible(false);
        as.setGravity(false);
        as.setMarker(true);
        as.setCustomNameVisible(true);
        as.setSmall(true);
        as.getPersistentDataContainer().set(feederHologramKey, PersistentDataType.BYTE, (byte) 1);
        holograms.put(loc, as);
        updateHologramText(loc, data);
    }

    /**
     * Skips stations without a live stand, and builds a fresh snapshot so the text reflects
     * current stock and animals.
     */
    private void updateHologramText(Location loc, StationData data) {
        ArmorStand hologram = holograms.get(loc);
        if (hologram == null || !hologram.isValid()) {
            return;
        }
        StationLevel lvl = levels.getOrDefault(data.level, levels.get(1));
        StationSnapshot snapshot = buildStationSnapshot(loc, data, lvl);
        hologram.setCustomName(ColorUtils.colorize(replacePlaceholders(hologramFormat, loc, data, lvl, null, snapshot)));
    }

    /**
     * Removes the mapped stand and also any tagged stand near the hologram spot, which catches
     * stands not held in the map.
     */
    private void removeHologram(Location loc) {
        ArmorStand as = holograms.remove(loc);
        if (as != null && as.isValid())
            as.remove();

        for (ArmorStand nearbyHologram : findStationHolograms(loc)) {
            if (nearbyHologram != null && nearbyHologram.isValid()) {
                nearbyHologram.remove();
            }
        }
    }

    /**
     * Removes every mapped stand, then every tagged stand in all loaded worlds.
     */
    public void removeAllHolograms() {
        holograms.values().forEach(as -> {
            if (as != null && as.isValid())
                as.remove();
        });
        holograms.clear();
        cleanupPersistedHolograms();
    }

    /**
     * Searches a 0.75 by 1.25 by 0.75 box around the hologram position and keeps only stands
     * carrying the station key.
     */
    private Collection<ArmorStand> findStationHolograms(Location loc) {
        World world = loc.getWorld();
        if (world == null) {
            return Collections.emptyList();
        }

        Location hologramLocation = loc.clone().add(0.5, 1.0, 0.5);
        List<ArmorStand> matches = new ArrayList<>();
        for (Entity entity : world.getNearbyEntities(hologramLocation, 0.75, 1.25, 0.75)) {
            if (!(entity instanceof ArmorStand armorStand)) {
                continue;
            }
            if (isStationHologram(armorStand)) {
                matches.add(armorStand);
            }
        }
        return matches;
    }

    private boolean isStationHologram(Entity entity) {
        return entity instanceof ArmorStand armorStand
                && armorStand.getPersistentDataContainer().has(feederHologramKey, PersistentDataType.BYTE);
    }

    /**
     * Scans the armor stands of every loaded world and removes those carrying the station key;
     * stands in unloaded chunks are not seen.
     */
    private void cleanupPersistedHolograms() {
        int removedCount = 0;
        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand armorStand : world.getEntitiesByClass(ArmorStand.class)) {
                if (!isStationHologram(armorStand)) {
                    continue;
                }
                armorStand.remove();
                removedCount++;
            }
        }

        if (removedCount > 0) {
            plugin.getLogger().info("Removed " + removedCount + " stale feeding station hologram(s).");
        }
    }

    /**
     * Rewrites the whole stations list from the map on every call; entries whose world is gone are
     * left out of the file. Only block coordinates are written, matching how keys are rebuilt on
     * load. A failed write is logged and the in-memory state is kept.
     */
    private void saveStations() {
        if (stationsFile == null)
            stationsFile = new File(plugin.getDataFolder(), "stations.yml");
        if (stationsConfig == null)
            stationsConfig = YamlConfiguration.loadConfiguration(stationsFile);
        stationsConfig.set("stations", null);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<Location, StationData> entry : stations.entrySet()) {
            World world = entry.getKey().getWorld();
            if (world == null) {
                plugin.getLogger().warning(
                        "Skipping feeding station save because world is null for location: " + entry.getKey());
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("world", world.getName());
            map.put("x", entry.getKey().getBlockX());
            map.put("y", entry.getKey().getBlockY());
            map.put("z", entry.getKey().getBlockZ());
            StationData d = entry.getValue();
            map.put("ownerName", d.ownerName);
            map.put("ownerUUID", d.ownerUUID.toString());
            map.put("level", d.level);
            map.put("totalFed", d.totalFed);
            map.put("hologram", d.hologramEnabled);
            map.put("showRadius", d.showRadius);
            list.add(map);
        }
        stationsConfig.set("stations", list);
        try {
            stationsConfig.save(stationsFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save feeding stations file", e);
        }
    }

    /**
     * Reads stations.yml into the map and spawns holograms for enabled ones. Entries missing
     * world, owner name or owner UUID are skipped with a warning, entries in unloaded worlds only
     * at debug level, and any other failure, such as a malformed UUID, skips just that entry.
     */
    private void loadStations() {
        stationsFile = new File(plugin.getDataFolder(), "stations.yml");
        stationsConfig = new YamlConfiguration();
        if (!stationsFile.exists()) {
            return;
        }
        stationsConfig = YamlConfiguration.loadConfiguration(stationsFile);
        for (Map<?, ?> map : stationsConfig.getMapList("stations")) {
            try {
                String worldName = stringValue(map.get("world"));
                String ownerName = stringValue(map.get("ownerName"));
                String ownerUuidRaw = stringValue(map.get("ownerUUID"));
                if (worldName == null || ownerName == null || ownerUuidRaw == null) {
                    plugin.getLogger().warning("Skipping feeding station entry with missing required fields: " + map);
                    continue;
                }
                World world = Bukkit.getWorld(worldName);
                if (world == null) {
                    plugin.logDebug("Skipping feeding station because world is not loaded: " + worldName);
                    continue;
                }
                // Missing coordinates default to 0; integer coordinates give block-aligned keys
                // that match block lookups in the event handlers.
                Location loc = new Location(world, intValue(map.get("x"), 0), intValue(map.get("y"), 0),
                        intValue(map.get("z"), 0));
                // The level is raised to at least 1.
                StationData data = new StationData(ownerName, UUID.fromString(ownerUuidRaw),
                        Math.max(1, intValue(map.get("level"), 1)));
                // Optional fields keep StationData's defaults when absent: hologram on, radius
                // ring off, zero fed.
                if (map.containsKey("totalFed"))
                    data.totalFed = Math.max(0, intValue(map.get("totalFed"), 0));
                if (map.containsKey("hologram"))
                    data.hologramEnabled = booleanValue(map.get("hologram"), true);
                if (map.containsKey("showRadius"))
                    data.showRadius = booleanValue(map.get("showRadius"), false);
                data.lastLocX = loc.getBlockX();
                data.lastLocY = loc.getBlockY();
                data.lastLocZ = loc.getBlockZ();
                stations.put(loc, data);
                if (data.hologramEnabled) {
                    createHologram(loc, data);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load feeding station entry: " + map, e);
            }
        }
    }

    /**
     * Numbers are truncated, e.g. 3.7 gives 3; numeric strings are parsed; anything else gives the
     * fallback.
     */
    private int intValue(Object value, int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String stringValue) {
            try {
                return Integer.parseInt(stringValue);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Strings parse as true only for "true" in any case; every other string gives false, not the
     * fallback.
     */
    private boolean booleanValue(Object value, boolean fallback) {
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        if (value instanceof String stringValue) {
            return Boolean.parseBoolean(stringValue);
        }
        return fallback;
    }

    /**
     * Blank or non-string values become null, which loadStations treats as a missing field.
     */
    private String stringValue(Object value) {
        return value instanceof String stringValue && !stringValue.isBlank() ? stringValue : null;
    }

    /**
     * Mutable per-station state held in the stations map and written out by saveStations.
     */
    private static class StationData {
        String ownerName;
        UUID ownerUUID;
        /**
         * Key into levels; starts at 1 and rises by one per upgrade.
         */
        int level;
        int totalFed = 0;
        boolean hologramEnabled = true;
        boolean showRadius = false;
        int lastLocX;
        int lastLocY;
        int lastLocZ;

        public StationData(String ownerName, UUID ownerUUID, int level) {
            this.ownerName = ownerName;
            this.ownerUUID = ownerUUID;
            this.level = level;
        }
    }

    /**
     * Settings for one station level as read from config.
     */
    private static class StationLevel {
        int radius;
        /**
         * Most animals fed in one feeding run.
         */
        int maxAnimals;
        /**
         * Number of upgradeMaterial items needed to reach this level; truncated to an int where
         * used.
         */
        double upgradeCost;
        Material upgradeMaterial;

        public StationLevel(int r, int max, double cost, Material mat) {
            this.radius = r;
            this.maxAnimals = max;
            this.upgradeCost = cost;
            this.upgradeMaterial = mat;
        }
    }

    /**
     * Marks an inventory as a station menu and carries the station's location for click handling.
     */
    private static class StationGuiHolder implements InventoryHolder {
        private final Location location;
        private Inventory inventory;

        private StationGuiHolder(Location location) {
            this.location = location;
        }

        private Location getLocation() {
            return location;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Counts and labels computed once per menu open or hologram update and read by
     * replacePlaceholders.
     */
    private static class StationSnapshot {
        final int foodStock;
        final int usedSlots;
        final int totalSlots;
        final int nearbyAnimals;
        final int hungryAnimals;
        final String statusLabel;
        final String hologramLabel;
        final String radiusLabel;
        final String autoTrackLabel;

        private StationSnapshot(int foodStock, int usedSlots, int totalSlots, int nearbyAnimals,
                int hungryAnimals, String statusLabel, String hologramLabel, String radiusLabel,
                String autoTrackLabel) {
            this.foodStock = foodStock;
            this.usedSlots = usedSlots;
            this.totalSlots = totalSlots;
            this.nearbyAnimals = nearbyAnimals;
            this.hungryAnimals = hungryAnimals;
            this.statusLabel = statusLabel;
            this.hologramLabel = hologramLabel;
            this.radiusLabel = radiusLabel;
            this.autoTrackLabel = autoTrackLabel;
        }
    }
}
