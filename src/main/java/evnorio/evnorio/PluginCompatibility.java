/*
 * Connects the animal-care plugin to the optional MythicMobs, MMOItems and ModelEngine plugins,
 * with fallbacks when they are missing. The constructor checks for each plugin once and sets flags
 * that the public methods check before they touch a foreign API; when a plugin is absent, callers
 * get vanilla behavior, null or false. Custom drops are driven by config: getCustomDrop picks a
 * config key from the MythicMob type or the vanilla entity type, parses each entry into a DropInfo
 * and then rolls the chances. ModelEngine is reached only through reflection: syncModelState maps
 * hunger and bond from AnimalData to a configured state name and records the last state applied
 * for each entity UUID so it is not set again. Exceptions from foreign APIs are caught and logged;
 * most are shown only when the debug config flag is on.
 */
package evnorio.evnorio;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.mobs.ActiveMob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.Indyuce.mmoitems.MMOItems;
import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.mmoitem.MMOItem;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles compatibility with MythicMobs, MMOItems and ModelEngine.
 */
public class PluginCompatibility {
    
    /**
     * Fixed-name logger shared by every method; warnings and severe errors always go through it,
     * while logDebug sends info messages only when debug is true.
     */
    private static final Logger LOGGER = Logger.getLogger("EvnoRio.Compatibility");
    
    /**
     * Its config is read again on every call instead of being cached, so later config changes are
     * seen by the next call.
     */
    private final JavaPlugin plugin;
    
    // Plugin availability
    private boolean isMythicMobsEnabled = false;
    /**
     * Set only when MythicMobs was present and enabled at construction; every MythicMobs call
     * checks both this handle and the flag above.
     */
    private MythicBukkit mythicBukkit = null;
    private boolean isMMOItemsEnabled = false;
    /**
     * Static MMOItems instance; it is non-null here only after the class checks in
     * initializeMMOItems succeeded.
     */
    private MMOItems mmoItems = null;
    /**
     * ModelEngine keeps no handle; every later access loads its API classes by name, so this flag
     * alone records whether it is available.
     */
    private boolean isModelEngineEnabled = false;
    /**
     * Last ModelEngine state name applied for each entity UUID; syncModelState reads it to skip
     * setting a state that has not changed.
     */
    private final Map<UUID, String> lastModelStates = new ConcurrentHashMap<>();
    
    public PluginCompatibility(JavaPlugin plugin) {
        this.plugin = plugin;
        // Availability is decided once, here. No other code recomputes the flags, so what counts
        // is which plugins are enabled when this object is built.
        initializeCompatibility();
    }
    
    /**
     * Initialize all plugin compatibility checks.
     */
    private void initializeCompatibility() {
        initializeMythicMobs();
        initializeMMOItems();
        initializeModelEngine();
        // Runs last and depends on none of the availability flags.
        createExampleConfig();
    }
    
    /**
     * Attempt to connect to MythicMobs.
     */
    private void initializeMythicMobs() {
        // getPlugin returns null when the plugin is not installed; the isEnabled check also
        // excludes a plugin that is installed but disabled.
        Plugin mythicPlugin = Bukkit.getPluginManager().getPlugin("MythicMobs");
        
        if (mythicPlugin != null && mythicPlugin.isEnabled()) {
            try {
                // The flag becomes true only if the singleton is non-null; if this throws, the
                // flag stays false and only a warning is logged.
                this.mythicBukkit = MythicBukkit.inst();
                this.isMythicMobsEnabled = mythicBukkit != null;
                
            } catch (Exception e) {
                LOGGER.warning("Failed to connect to MythicMobs: " + e.getMessage());
            }
        } else {
            // Logged at info level even when debug is off, unlike the MMOItems and ModelEngine
            // absence messages, which use logDebug.
            LOGGER.info("MythicMobs not found — integration disabled");
        }
    }
    
    /**
     * Attempt to connect to MMOItems.
     */
    private void initializeMMOItems() {
        Plugin mmoPlugin = Bukkit.getPluginManager().getPlugin("MMOItems");
        
        if (mmoPlugin != null && mmoPlugin.isEnabled()) {
            try {
                // Verify MMOItems classes exist
                Class.forName("net.Indyuce.mmoitems.MMOItems");
                // Each Class.forName throws ClassNotFoundException when the API class cannot be
                // loaded, which sends control to the incompatible-version catch below.
                Class.forName("net.Indyuce.mmoitems.api.Type");
                Class.forName("net.Indyuce.mmoitems.api.item.mmoitem.MMOItem");
                
                // Obtain the MMOItems instance
                this.mmoItems = MMOItems.plugin;
                
                // Both the static instance and its item manager must exist before MMOItems counts
                // as enabled; otherwise the flag stays false.
                if (mmoItems != null && mmoItems.getItems() != null) {
                    this.isMMOItemsEnabled = true;
                    
                    // Listing every registered type is diagnostic output, shown only when debug is
                    // on.
                    if (plugin.getConfig().getBoolean("debug", false)) {
                        mmoItems.getTypes().getAll().forEach(t -> 
                            LOGGER.info("MMOItems type available: " + t.getId())
                        );
                    }
                } else {
                    LOGGER.warning("MMOItems found but API is not ready");
                }
                
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                // NoClassDefFoundError is an Error, not an Exception, so the generic catch below
                // would not handle it; it is named here for that reason.
                LOGGER.warning("MMOItems found but version is incompatible: " + e.getMessage());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unexpected error initializing MMOItems", e);
            }
        } else {
            // A missing MMOItems is silent unless debug is on.
            logDebug("MMOItems not found or not enabled");
        }
    }
    
    /**
     * Create an example config section for custom drops.
     */
    private void createExampleConfig() {
        // Writes only when the custom_drops key is missing entirely; any existing custom_drops
        // entry, even an empty one, stops the example from being written.
        if (!plugin.getConfig().contains("custom_drops")) {
            plugin.getConfig().set("custom_drops.example_info", "Copy and adapt the examples below to your config.yml");
            // The example sits under custom_drops.example.cow, not custom_drops.cow, so
            // getCustomDrop for a cow never reads it.
            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.type", "mmoitems");
            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.mmo_type", "CONSUMABLE");
            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.mmo_id", "GOLDEN_BEEF");
            // Chance is a percentage on the 0 to 100 scale that selectRandomDrop rolls against.
            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.chance", 15.0);
            plugin.getConfig().set("custom_drops.example.cow.kill_drops.rare_meat.amount", 1);
        }
    }

    /**
     * Availability is checked only by loading ModelEngineAPI by name; later calls reflect through
     * that class again.
     */
    private void initializeModelEngine() {
        Plugin modelEnginePlugin = Bukkit.getPluginManager().getPlugin("ModelEngine");

        if (modelEnginePlugin != null && modelEnginePlugin.isEnabled()) {
            try {
                Class.forName("com.ticxo.modelengine.api.ModelEngineAPI");
                // Set only after the API class loaded; any failure leaves it false and logs a
                // warning.
                this.isModelEngineEnabled = true;
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                LOGGER.warning("ModelEngine found but API is not ready: " + e.getMessage());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unexpected error initializing ModelEngine integration", e);
            }
        } else {
            logDebug("ModelEngine not found or not enabled");
        }
    }
    
    // Mob detection and interaction
    
    /**
     * Check if an entity is a MythicMob.
     */
    public boolean isMythicMob(Entity entity) {
        // Non-living entities always return false without asking MythicMobs; the lookup itself is
        // by UUID.
        if (!isMythicMobsEnabled || mythicBukkit == null || !(entity instanceof LivingEntity)) {
            return false;
        }
        
        try {
            // Any exception from MythicMobs turns into false and is logged only when debug is on.
            return mythicBukkit.getMobManager().isActiveMob(entity.getUniqueId());
        } catch (Exception e) {
            logDebug("Error checking MythicMob status: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Return the MythicMob type of an entity.
     */
    public String getMythicMobType(Entity entity) {
        if (!isMythicMobsEnabled || mythicBukkit == null || !(entity instanceof LivingEntity)) {
            return null;
        }
        
        try {
            // The result is null when the living entity is not an active MythicMob, which gives
            // null below.
            var mob = mythicBukkit.getMobManager().getMythicMobInstance((LivingEntity) entity);
            return mob != null ? mob.getMobType() : null;
        } catch (Exception e) {
            logDebug("Error getting MythicMob type: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Return a configured display name for a MythicMob.
     */
    public String getMythicMobDisplayName(Entity entity) {
        String type = getMythicMobType(entity);
        if (type == null) return null;
        
        // The type is lowercased to match config keys, so a type "Boar" reads
        // animals.boar.display_name; a missing or empty name falls back to the raw type, and
        // neither value is colorized here.
        String cfgName = plugin.getConfig().getString("animals." + type.toLowerCase() + ".display_name");
        return (cfgName != null && !cfgName.isEmpty()) ? cfgName : type;
    }

    // MMOItems creation and validation
    
    /**
     * Create an MMOItems item by type and id.
     */
    public ItemStack createMMOItem(String typeStr, String id, int amount) {
        // Returns null instead of throwing, so every caller must check for null.
        if (!isMMOItemsEnabled || mmoItems == null) {
            LOGGER.warning("MMOItems unavailable when creating item " + typeStr + ":" + id);
            return null;
        }
        
        try {
            // Type ids are uppercased before the lookup, so "consumable" finds CONSUMABLE; the
            // item id is passed unchanged, so its case must match exactly.
            Type type = mmoItems.getTypes().get(typeStr.toUpperCase());
            
            if (type == null) {
                LOGGER.warning("Unknown MMOItems type: " + typeStr);
                // On an unknown type, every registered type is listed at info level so the config
                // value can be corrected.
                logAvailableTypes();
                return null;
            }
            
            MMOItem mmoItem = mmoItems.getItems().getMMOItem(type, id);
            
            if (mmoItem == null) {
                LOGGER.warning("MMOItems item not found: " + typeStr + ":" + id);
                return null;
            }
            
            // A new stack is built on each call from the stored MMOItem template.
            ItemStack stack = mmoItem.newBuilder().build();
            
            // Treats a null or AIR result as failure so callers never receive an empty drop.
            if (stack == null || stack.getType() == Material.AIR) {
                LOGGER.warning("MMOItems produced an empty ItemStack for " + typeStr + ":" + id);
                return null;
            }
            // The amount is applied as given to the built stack; no limit is applied here.
            stack.setAmount(amount);
            return stack;
            
        } catch (Exception e) {
            // Any exception from MMOItems is logged with its stack trace and becomes null.
            LOGGER.log(Level.WARNING, "Error creating MMOItems " + typeStr + ":" + id, e);
            return null;
        }
    }
    
    /**
     * Check whether an MMOItem exists for a type + id.
     */
    public boolean mmoItemExists(String typeStr, String id) {
        // Same type and id lookup as createMMOItem, but it builds no stack and logs nothing; any
        // exception gives false.
        if (!isMMOItemsEnabled || mmoItems == null) {
            return false;
        }
        
        try {
            Type type = mmoItems.getTypes().get(typeStr.toUpperCase());
            if (type == null) {
                return false;
            }
            
            return mmoItems.getItems().getMMOItem(type, id) != null;
            
        } catch (Exception e) {
            return false;
        }
    }

    // Custom drops
    
    /**
     * Return a configured custom drop for a given animal, or null when none.
     */
    public ItemStack getCustomDrop(Animals animal, boolean isKillDrop) {
        // A MythicMob uses its lowercased mob type as the key; otherwise the entity type is used,
        // so a MythicMob built on a cow reads its own section instead of the cow's.
        String animalKey = getAnimalConfigKey(animal);
        // For example, a vanilla cow killed with isKillDrop true reads
        // custom_drops.cow.kill_drops.
        String dropType = isKillDrop ? "kill_drops" : "resource_drops";
        
        // Read all configured drops for this animal
        ConfigurationSection dropsSection = plugin.getConfig()
            .getConfigurationSection("custom_drops." + animalKey + "." + dropType);
        
        if (dropsSection == null) {
            return null; // No custom drops configured
        }
        
        List<DropInfo> possibleDrops = new ArrayList<>();
        
        // Parse each configured drop
        for (String dropKey : dropsSection.getKeys(false)) {
            ConfigurationSection dropConfig = dropsSection.getConfigurationSection(dropKey);
            if (dropConfig == null) continue;
            
            // Every entry, MMOItems ones included, is built into a stack before any chance is
            // rolled; entries that fail to parse log a warning and are left out without blocking
            // the rest.
            DropInfo info = parseDropConfig(dropConfig, dropKey);
            if (info != null) {
                possibleDrops.add(info);
            }
        }
        
        // Pick one drop randomly based on configured chance
        return selectRandomDrop(possibleDrops);
    }
    
    /**
     * Parse a drop configuration into a DropInfo structure.
     */
    private DropInfo parseDropConfig(ConfigurationSection config, String dropKey) {
        // A missing type defaults to vanilla and is lowercased, so "MMOItems" and "mmoitems" both
        // match.
        String type = config.getString("type", "vanilla").toLowerCase();
        // A missing chance means 100, so the entry always drops if the roll reaches it.
        double chance = config.getDouble("chance", 100.0);
        int amount = config.getInt("amount", 1);
        
        ItemStack item = null;
        
        switch (type) {
            case "mmoitems":
            // Both spellings are accepted as the same drop type.
            case "mmoitem":
                if (!isMMOItemsEnabled) {
                    LOGGER.warning("MMOItems drop '" + dropKey + "' requires MMOItems plugin");
                    return null;
                }
                
                // Empty-string defaults make missing keys fail the emptiness check below instead
                // of producing nulls.
                String mmoType = config.getString("mmo_type", "");
                String mmoId = config.getString("mmo_id", "");
                
                if (mmoType.isEmpty() || mmoId.isEmpty()) {
                    LOGGER.warning("Drop '" + dropKey + "' missing mmo_type or mmo_id");
                    return null;
                }
                
                // The amount is applied inside createMMOItem; a null result drops this entry, and
                // createMMOItem has already logged the reason.
                item = createMMOItem(mmoType, mmoId, amount);
                if (item == null) return null;
                break;
                
            case "vanilla":
                // A missing material quietly defaults to STONE instead of failing.
                String materialStr = config.getString("material", "STONE");
                
                try {
                    // valueOf needs the exact enum name, hence the uppercase, so "diamond" becomes
                    // DIAMOND; an unknown name throws IllegalArgumentException, which is caught
                    // below.
                    Material mat = Material.valueOf(materialStr.toUpperCase());
                    item = new ItemStack(mat, amount);
                    
                    // Optional display name and lore
                    String displayName = config.getString("display_name");
                    List<String> lore = config.getStringList("lore");
                    
                    // Item meta is touched only when a name or a non-empty lore is configured.
                    if (displayName != null || !lore.isEmpty()) {
                        ItemMeta meta = item.getItemMeta();
                        if (meta != null) {
                            if (displayName != null) {
                                // Ampersand color codes are translated, so "&6Gold" is shown in
                                // gold.
                                meta.setDisplayName(colorize(displayName));
                            }
                            if (!lore.isEmpty()) {
                                List<String> coloredLore = new ArrayList<>();
                                lore.forEach(l -> coloredLore.add(colorize(l)));
                                meta.setLore(coloredLore);
                            }
                            // getItemMeta returns a copy, so edits take effect only once the meta
                            // is written back here.
                            item.setItemMeta(meta);
                        }
                    }
                    
                } catch (IllegalArgumentException e) {
                    LOGGER.warning("Invalid material '" + materialStr + "' in drop: " + dropKey);
                    return null;
                }
                break;
                
            default:
                LOGGER.warning("Unknown drop type '" + type + "' in drop: " + dropKey);
                return null;
        }
        
        // Wraps the built stack with its chance.
        return item != null ? new DropInfo(item, chance) : null;
    }
    
    /**
     * Select a random drop using chance percentages.
     */
    private ItemStack selectRandomDrop(List<DropInfo> drops) {
        // No configured entries means no drop.
        if (drops.isEmpty()) {
            return null;
        }
        
        // Each entry is rolled on its own, in config order, and the first success wins. With two
        // entries at 50 each, the first drops 50% of the time, the second 25% and nothing 25%; a
        // chance of 100 or more shadows every later entry.
        for (DropInfo drop : drops) {
            // nextDouble(100.0) is uniform in [0, 100), so the comparison succeeds with
            // probability chance percent; 0 or less never succeeds.
            if (ThreadLocalRandom.current().nextDouble(100.0) < drop.chance) {
                logDebug("Drop selected: " + drop.item.getType() +
                    " (chance " + drop.chance + "%)");
                // Returns a copy, so the caller can change the stack without touching the parsed
                // one.
                return drop.item.clone();
            }
        }
        
        return null; // No drop selected this time
    }

    // Utilities and validation
    
    /**
     * Return true if the entity is a supported animal or MythicMob.
     */
    public boolean isSupportedEntity(Entity entity) {
        // Null is never supported.
        if (entity == null) {
            return false;
        }
        
        // Vanilla animals
        if (entity instanceof Animals) {
            // A vanilla animal is supported only if animals.<type> exists, such as animals.cow; an
            // animal that is also a MythicMob is decided here by entity type alone and never
            // reaches the MythicMobs check.
            return plugin.getConfig().contains("animals." + entity.getType().name().toLowerCase());
        }
        
        // MythicMobs: allow when MythicMob plugin is present
        if (isMythicMobsEnabled && mythicBukkit != null) {
            try {
                return mythicBukkit.getMobManager().isActiveMob(entity.getUniqueId());
            } catch (Exception e) {
                logDebug("Error checking MythicMob support: " + e.getMessage());
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Return a display name for an entity respecting plugin configuration.
     */
    public String getEntityDisplayName(Entity entity) {
        if (entity == null) {
            return "Unknown";
        }
        
        // Prefer MythicMobs configured names
        if (isMythicMobsEnabled && mythicBukkit != null && entity instanceof LivingEntity le) {
            try {
                ActiveMob mob = mythicBukkit.getMobManager().getMythicMobInstance(le);
                if (mob != null) {
                    String cfgName = plugin.getConfig()
                        .getString("animals." + mob.getMobType().toLowerCase() + ".display_name");
                    // Unlike getMythicMobDisplayName, the configured name is colorized here;
                    // without one, the raw mob type is returned.
                    return (cfgName != null && !cfgName.isEmpty()) 
                        ? colorize(cfgName) 
                        : mob.getMobType();
                }
            } catch (Exception e) {
                // On an exception, control falls through to the vanilla handling below instead of
                // returning.
                logDebug("Error getting MythicMob display name: " + e.getMessage());
            }
        }
        
        // Vanilla animals fallback
        if (entity instanceof Animals) {
            // The key is the lowercased entity type, for example COW becomes cow.
            String key = entity.getType().name().toLowerCase();
            String cfgName = plugin.getConfig().getString("animals." + key + ".display_name");
            return (cfgName != null && !cfgName.isEmpty()) 
                ? colorize(cfgName) 
                : key;
        }
        
        // Any other entity gets its lowercased type name with no config lookup.
        return entity.getType().name().toLowerCase();
    }
    
    /**
     * Check whether a given ItemStack is permitted for feeding.
     */
    public boolean isValidFeedItem(ItemStack item, List<String> feedItems) {
        // Null or AIR items are never valid feed.
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        
        // An empty or null feed list allows nothing.
        if (feedItems == null || feedItems.isEmpty()) {
            return false;
        }
        
        // Check vanilla material name match
        String materialName = item.getType().name().toUpperCase();
        // contains is case-sensitive, so a vanilla entry must be written as "WHEAT"; "wheat" never
        // matches.
        if (feedItems.contains(materialName)) {
            return true;
        }
        
        // If MMOItems is present, check MMOItems entries in feed list
        if (isMMOItemsEnabled && mmoItems != null) {
            try {
                for (String feedItem : feedItems) {
                    // Check for MMOItems marker
                    if (!feedItem.startsWith("mmoitems:")) continue;
                    
                    // Entries look like "mmoitems:consumable:GOLDEN_BEEF". The limit of 3 keeps
                    // any further colons inside the id, and the marker prefix itself must be
                    // lowercase.
                    String[] parts = feedItem.split(":", 3);
                    // An entry such as "mmoitems:" splits into only two parts and is skipped.
                    if (parts.length != 3) continue;
                    
                    Type type = mmoItems.getTypes().get(parts[1].toUpperCase());
                    if (type == null) continue;
                    
                    MMOItem mmoItem = mmoItems.getItems().getMMOItem(type, parts[2]);
                    if (mmoItem == null) continue;
                    
                    // Compare generated ItemStack for similarity
                    ItemStack mmoStack = mmoItem.newBuilder().build();
                    // isSimilar compares everything except the amount, so a stack of any size
                    // matches a freshly built stack of the configured item.
                    if (mmoStack != null && mmoStack.isSimilar(item)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // The try wraps the whole loop, so one exception stops the check of every
                // remaining entry and the result is false.
                logDebug("Error checking MMOItems feed item: " + e.getMessage());
            }
        }
        
        return false;
    }

    /**
     * Sets the animal's ModelEngine state from its care data; pulseTriggered also plays a hurt
     * animation and forces the state to be set again even if unchanged.
     */
    public void syncModelState(Animals animal, AnimalData data, boolean pulseTriggered) {
        if (!isModelEngineEnabled || animal == null || data == null || !animal.isValid()) {
            return;
        }

        // A missing key means the integration is on.
        if (!plugin.getConfig().getBoolean("modelengine_integration.enabled", true)) {
            return;
        }

        try {
            String animalKey = animal.getType().name().toLowerCase();
            // Per-type settings, for example modelengine_integration.models.cow.model_id.
            String basePath = "modelengine_integration.models." + animalKey + ".";
            boolean autoAttach = plugin.getConfig().getBoolean("modelengine_integration.auto_attach_models", false);
            String modelId = plugin.getConfig().getString(basePath + "model_id", "");
            boolean overrideHitbox = plugin.getConfig().getBoolean(basePath + "override_hitbox", false);
            Object modeledEntity = getModeledEntity(animal);

            // A model is attached only when none exists, auto_attach_models is true and model_id
            // is not blank.
            if (modeledEntity == null && autoAttach && modelId != null && !modelId.isBlank()) {
                modeledEntity = attachConfiguredModel(animal, modelId.trim(), overrideHitbox);
            }
            // Without a modeled entity, there is nothing to animate.
            if (modeledEntity == null) {
                return;
            }

            if (pulseTriggered) {
                triggerModelHurtAnimation(modeledEntity);
            }

            String stateKey = resolveModelStateKey(data);
            // For a state key of hungry, this reads modelengine_integration.states.hungry, then
            // default_state, then IDLE.
            String configuredState = plugin.getConfig().getString(
                "modelengine_integration.states." + stateKey,
                plugin.getConfig().getString("modelengine_integration.default_state", "IDLE")
            );
            if (configuredState == null || configuredState.isBlank()) {
                return;
            }

            String normalizedState = configuredState.trim().toUpperCase();
            // An unchanged state is skipped unless a pulse forces it to be set again.
            if (!pulseTriggered && normalizedState.equals(lastModelStates.get(animal.getUniqueId()))) {
                return;
            }

            Class<?> modelStateClass = Class.forName("com.ticxo.modelengine.api.animation.ModelState");
            // Enum.valueOf throws IllegalArgumentException for a name ModelEngine does not define;
            // the first catch below logs it under debug only.
            Object enumValue = Enum.valueOf(modelStateClass.asSubclass(Enum.class), normalizedState);

            // setState is looked up on the runtime class of the modeled entity and takes the
            // ModelState enum.
            modeledEntity.getClass().getMethod("setState", modelStateClass).invoke(modeledEntity, enumValue);
            // Recorded only after the call succeeds, so a failed attempt is tried again on the
            // next sync.
            lastModelStates.put(animal.getUniqueId(), normalizedState);
        } catch (IllegalArgumentException ignored) {
            // The animal type is included so the bad state entry can be found in config.
            logDebug("Unknown ModelEngine state configured for " + animal.getType().name());
        } catch (Exception e) {
            logDebug("Failed to sync ModelEngine state: " + e.getMessage());
        }
    }

    /**
     * Tries the Entity overload first and falls back to the UUID overload only if that method does
     * not exist; other reflection errors reach syncModelState's catch.
     */
    private Object getModeledEntity(Animals animal) throws Exception {
        Class<?> apiClass = Class.forName("com.ticxo.modelengine.api.ModelEngineAPI");
        try {
            return apiClass.getMethod("getModeledEntity", Entity.class).invoke(null, animal);
        } catch (NoSuchMethodException ignored) {
            return apiClass.getMethod("getModeledEntity", UUID.class).invoke(null, animal.getUniqueId());
        }
    }

    /**
     * Creates or fetches the modeled entity, then adds the configured model unless it is already
     * attached.
     */
    private Object attachConfiguredModel(Animals animal, String modelId, boolean overrideHitbox) throws Exception {
        Class<?> apiClass = Class.forName("com.ticxo.modelengine.api.ModelEngineAPI");
        Object modeledEntity;
        try {
            // getOrCreateModeledEntity is tried first; createModeledEntity is used only when that
            // method is missing.
            modeledEntity = apiClass.getMethod("getOrCreateModeledEntity", Entity.class).invoke(null, animal);
        } catch (NoSuchMethodException ignored) {
            modeledEntity = apiClass.getMethod("createModeledEntity", Entity.class).invoke(null, animal);
        }
        if (modeledEntity == null) {
            return null;
        }

        Map<?, ?> models = null;
        try {
            // If getModels fails or does not return a Map, models stays null and the model is
            // added without a duplicate check.
            Object result = modeledEntity.getClass().getMethod("getModels").invoke(modeledEntity);
            if (result instanceof Map<?, ?> existingModels) {
                models = existingModels;
            }
        } catch (Exception ignored) {
        }
        // A Map key equal to the model id means the model is already present, so it is not added
        // again.
        if (models != null && models.containsKey(modelId)) {
            return modeledEntity;
        }

        Object activeModel = apiClass.getMethod("createActiveModel", String.class).invoke(null, modelId);
        if (activeModel == null) {
            // If createActiveModel returns null, the modeled entity is still returned, without the
            // model.
            return modeledEntity;
        }

        Class<?> activeModelClass = Class.forName("com.ticxo.modelengine.api.model.ActiveModel");
        // The boolean argument passes the per-type override_hitbox setting.
        modeledEntity.getClass().getMethod("addModel", activeModelClass, boolean.class).invoke(modeledEntity, activeModel, overrideHitbox);
        return modeledEntity;
    }

    private void triggerModelHurtAnimation(Object modeledEntity) {
        try {
            // markHurt is tried first; hurt is the fallback, and any failure of both is silenced.
            modeledEntity.getClass().getMethod("markHurt").invoke(modeledEntity);
            return;
        } catch (Exception ignored) {
        }

        try {
            modeledEntity.getClass().getMethod("hurt").invoke(modeledEntity);
        } catch (Exception ignored) {
        }
    }

    private String resolveModelStateKey(AnimalData data) {
        // Clamping to at least 1 avoids division by zero when max hunger is 0 or negative.
        int maxHunger = Math.max(1, data.getMaxHunger());
        // Hunger as a rounded percentage, for example 7 of 20 gives 35.
        int hungerPercent = (int) Math.round((data.getHunger() * 100.0) / maxHunger);

        // Defaults are 25, 50 and 75 percent for hunger and 70 for bond.
        int starving = plugin.getConfig().getInt("care_system.thresholds.starving_percent", 25);
        int hungry = plugin.getConfig().getInt("care_system.thresholds.hungry_percent", 50);
        int happy = plugin.getConfig().getInt("care_system.thresholds.happy_hunger_percent", 75);
        int happyBond = plugin.getConfig().getInt("care_system.thresholds.happy_bond_threshold", 70);

        // Checks run in order: with the defaults, 20% gives starving, 35% hungry, 80% with bond 70
        // happy, 80% with bond 60 stable and 60% stable.
        if (hungerPercent <= starving) return "starving";
        if (hungerPercent <= hungry) return "hungry";
        if (hungerPercent >= happy && data.getBondLevel() >= happyBond) return "happy";
        return "stable";
    }
    
    /**
     * Internal helper to get config key for an animal (MythicMob or vanilla).
     */
    private String getAnimalConfigKey(Animals animal) {
        // isMythicMob is false when MythicMobs is off; a null type also falls back to the vanilla
        // name.
        if (isMythicMob(animal)) {
            String type = getMythicMobType(animal);
            if (type != null) return type.toLowerCase();
        }
        return animal.getType().name().toLowerCase();
    }
    
    /**
     * Check whether custom drops are configured for the animal and drop type.
     */
    public boolean hasCustomDrops(Animals animal, boolean isKillDrop) {
        // Uses the same key and path as getCustomDrop; true only means the section exists, and its
        // entries may still fail to parse or fail every roll.
        String key = getAnimalConfigKey(animal);
        String dropType = isKillDrop ? "kill_drops" : "resource_drops";
        
        // Direct config section check
        if (plugin.getConfig().getConfigurationSection("custom_drops." + key + "." + dropType) != null) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Translate color codes in text.
     */
    private String colorize(String text) {
        // Ampersand is the alternate code character that is translated into section-sign color
        // codes.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
    
    /**
     * Log available MMOItems types at info level for diagnostics.
     */
    private void logAvailableTypes() {
        // Info level, not debug, because it is called only after an unknown-type warning.
        if (isMMOItemsEnabled && mmoItems != null) {
            mmoItems.getTypes().getAll().forEach(t -> LOGGER.info("  MMOItems type: " + t.getId()));
        }
    }
    
    /**
     * Debug logging helper.
     */
    private void logDebug(String msg) {
        // The flag is read again on each call, so a later config change applies to the next
        // message.
        if (plugin.getConfig().getBoolean("debug", false)) {
            LOGGER.info("[DEBUG] " + msg);
        }
    }
    
    // Getters
    public boolean isMythicMobsEnabled() { return isMythicMobsEnabled; }
    /**
     * These report what was detected at construction and do not check the plugins again.
     */
    public boolean isMMOItemsEnabled() { return isMMOItemsEnabled; }
    public boolean isModelEngineEnabled() { return isModelEngineEnabled; }
    
    /**
     * Internal class describing a configured drop item.
     */
    private static class DropInfo {
        /**
         * The built stack, which selectRandomDrop returns as a copy.
         */
        final ItemStack item;
        /**
         * A percentage on the 0 to 100 scale, compared against a uniform roll.
         */
        final double chance;
        
        DropInfo(ItemStack item, double chance) {
            this.item = item;
            this.chance = chance;
        }
    }
}
