/*
 * Supplies custom animal drops from a compatibility layer and describes, for display, what the
 * plugin config lists under custom_drops. Live drops come from the PluginCompatibility instance,
 * while the display list and info text are built by reading
 * custom_drops.<animal>.<kill_drops|resource_drops> sections directly. Mob keys and names come
 * from MythicMobs when it is enabled and the entity is one of its mobs, and otherwise from the
 * Bukkit entity type. The config and compatibility object are shared by every method, and the
 * constructor logs status and an example config once, only when debug or soft-dependency status
 * logging is on.
 */
package evnorio.evnorio;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Animals;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages custom drops via MMOItems and other sources.
 * Uses PluginCompatibility for plugin integration.
 */
public class CustomDropManager {
    /**
     * Named logger, separate from the plugin's own logger, so custom-drop messages carry their own
     * prefix.
     */
    private static final Logger LOGGER = Logger.getLogger("EvnoRio.CustomDrops");

    // Dependencies
    private final JavaPlugin plugin;
    private final PluginCompatibility compatibility;
    /**
     * One Random per manager, reused by getDropsFromList for each pick.
     */
    private final Random random = new Random();

    public CustomDropManager(JavaPlugin plugin, PluginCompatibility compatibility) {
        this.plugin = plugin;
        this.compatibility = compatibility;
        // Runs after both fields are set, because the logging reads the config and the
        // compatibility state.
        logInitialization();
        generateExampleConfig();
    }

    /**
     * Logs initialization status.
     */
    private void logInitialization() {
        // Gate informational CustomDropManager logs behind verbose status logging from config.
        boolean verbose = plugin.getConfig().getBoolean("debug", false);
        // Only an EvnoRio instance can turn status logging on when debug is off; any other
        // JavaPlugin stays silent here.
        if (!verbose && plugin instanceof EvnoRio evnoRio) {
            verbose = evnoRio.shouldLogSoftDependencyStatus();
        }
        if (!verbose) return;

        // Past this point, "Enabled" lines print whenever verbose is on, but "Disabled" lines need
        // debug itself, so status-only logging reports just the integrations that are present.
        LOGGER.info("CustomDropManager initialized");
        if (compatibility.isMMOItemsEnabled()) {
            LOGGER.info("MMOItems support: Enabled");
        } else if (plugin.getConfig().getBoolean("debug", false)) {
            LOGGER.info("MMOItems support: Disabled");
        }

        if (compatibility.isMythicMobsEnabled()) {
            LOGGER.info("MythicMobs support: Enabled");
        } else if (plugin.getConfig().getBoolean("debug", false)) {
            LOGGER.info("MythicMobs support: Disabled");
        }
    }

    /**
     * Logs an example configuration in debug mode if none exists.
     */
    private void generateExampleConfig() {
        // The hint is logged only when no custom_drops section exists and debug is on, and the
        // config file is not written to.
        if (!plugin.getConfig().contains("custom_drops") && plugin.getConfig().getBoolean("debug", false)) {
            LOGGER.info("Creating example custom drops configuration...");
            String exampleConfig = generateConfigExample();
            LOGGER.info("Add the following configuration to your config.yml:\n\n" + exampleConfig);
        }
    }

    /**
     * Generates example configuration for custom drops.
     */
    private String generateConfigExample() {
        // The text mirrors the keys parseDropForDisplay reads (type, mmo_type, mmo_id, material,
        // chance, amount), so a key renamed there should also be renamed here.
        StringBuilder example = new StringBuilder();
        example.append("# ========== CUSTOM DROPS CONFIGURATION ==========\n");
        example.append("custom_drops:\n");
        example.append("  # Example for cow\n");
        example.append("  cow:\n");
        example.append("    kill_drops:\n");
        example.append("      # MMOItems drop\n");
        example.append("      rare_meat:\n");
        example.append("        type: mmoitems\n");
        example.append("        mmo_type: CONSUMABLE  # MMOItems type (SWORD, CONSUMABLE, etc.)\n");
        example.append("        mmo_id: GOLDEN_BEEF   # Item ID in MMOItems\n");
        example.append("        chance: 25.0          # Drop chance in percent\n");
        example.append("        amount: 1             # Quantity\n");
        example.append("      # Vanilla Minecraft item\n");
        example.append("      leather_bonus:\n");
        example.append("        type: vanilla\n");
        example.append("        material: LEATHER\n");
        example.append("        chance: 50.0\n");
        example.append("        amount: 2\n");
        example.append("        display_name: '&6Quality leather'\n");
        example.append("        lore:\n");
        example.append("          - '&7Obtained from a happy cow'\n");
        example.append("          - '&eRare material'\n");
        example.append("    resource_drops:\n");
        example.append("      # Drops for milking or other actions\n");
        example.append("      special_milk:\n");
        example.append("        type: mmoitems\n");
        example.append("        mmo_type: CONSUMABLE\n");
        example.append("        mmo_id: SUPER_MILK\n");
        example.append("        chance: 15.0\n");
        example.append("        amount: 1\n");
        example.append("\n");
        example.append("  # Example for pig\n");
        example.append("  pig:\n");
        example.append("    kill_drops:\n");
        example.append("      golden_pork:\n");
        example.append("        type: mmoitems\n");
        example.append("        mmo_type: CONSUMABLE\n");
        example.append("        mmo_id: GOLDEN_PORK\n");
        example.append("        chance: 20.0\n");
        example.append("        amount: 1\n");
        example.append("\n");
        // The MythicMobs sample is emitted as YAML comments, so pasting the whole block adds only
        // the cow and pig entries.
        example.append("# For MythicMobs use mob ID instead of Bukkit type\n");
        example.append("# Example:\n");
        example.append("  # special_cow:  # Your MythicMob ID\n");
        example.append("  #   kill_drops:\n");
        example.append("  #     mythic_beef:\n");
        example.append("  #       type: mmoitems\n");
        example.append("  #       mmo_type: CONSUMABLE\n");
        example.append("  #       mmo_id: MYTHIC_BEEF\n");
        example.append("  #       chance: 100.0\n");
        example.append("  #       amount: 3\n");

        return example.toString();
    }

    /**
     * Gets a random drop from custom sources.
     */
    public ItemStack getCustomDrop(Animals animal, boolean isKillDrop) {
        // With no compatibility layer there is no drop source, so callers get null rather than an
        // exception.
        if (compatibility == null) return null;

        try {
            // The compatibility layer does the roll and builds the item; this method only logs and
            // passes through the result.
            ItemStack drop = compatibility.getCustomDrop(animal, isKillDrop);
            if (drop == null) return null;

            String animalType = getAnimalDisplayType(animal);
            String dropType = isKillDrop ? "kill" : "resource";

            if (plugin.getConfig().getBoolean("debug", false)) {
                LOGGER.info("[DEBUG] Custom drop for " + animalType + " (" + dropType + "): " +
                        drop.getType() + " x" + drop.getAmount());
            }

            // Uses the display-name/lore check in isMMOItemsDrop, so a vanilla item with a
            // coloured name and lore also logs as an MMOItems drop.
            if (isMMOItemsDrop(drop) && plugin.getConfig().getBoolean("debug", false)) {
                LOGGER.info("Successful MMOItems drop! Animal: " + animalType +
                        ", Item: " + getItemDisplayName(drop));
            }

            return drop;

        } catch (Exception e) {
            // Any failure from the compatibility layer is logged with its stack trace and turned
            // into "no drop", so one bad entry does not break the kill handler.
            LOGGER.log(Level.SEVERE, "Error getting custom drop", e);
            return null;
        }
    }

    /**
     * Checks if an animal has custom drops configured.
     */
    public boolean hasCustomDrops(Animals animal, boolean isKillDrop) {
        if (compatibility == null) return false;
        return compatibility.hasCustomDrops(animal, isKillDrop);
    }

    /**
     * Gets list of possible custom drops for an animal.
     */
    public List<ItemStack> getPossibleDrops(Animals animal, boolean isKillDrop) {
        List<ItemStack> drops = new ArrayList<>();
        // For example, a plain cow gives "cow", and the lookup path becomes
        // custom_drops.cow.kill_drops.
        String animalKey = getAnimalConfigKey(animal);
        String dropType = isKillDrop ? "kill_drops" : "resource_drops";

        ConfigurationSection dropsSection = plugin.getConfig().getConfigurationSection(
                "custom_drops." + animalKey + "." + dropType
        );

        // A missing section gives an empty list, not null, so callers can iterate it directly.
        if (dropsSection == null) return drops;

        for (String dropKey : dropsSection.getKeys(false)) {
            // Entries that are scalars rather than sections are skipped silently.
            ConfigurationSection dropConfig = dropsSection.getConfigurationSection(dropKey);
            if (dropConfig != null) {
                // Entries that cannot be built, such as an unknown type, a bad material or
                // MMOItems being off, are left out, so this list can be shorter than the
                // configured keys.
                ItemStack item = parseDropForDisplay(dropConfig);
                if (item != null) {
                    drops.add(item);
                }
            }
        }

        return drops;
    }

    /**
     * Parses drop configuration for display purposes.
     * Unknown types yield no item.
     */
    private ItemStack parseDropForDisplay(ConfigurationSection config) {
        // A missing type is treated as vanilla, and the value is lowercased, so "MMOItems" and
        // "mmoitems" both match.
        String type = config.getString("type", "vanilla").toLowerCase();
        int amount = config.getInt("amount", 1);
        // Chance only feeds the lore line; nothing here rolls against it, and a missing value
        // shows as 100.0%.
        double chance = config.getDouble("chance", 100.0);

        ItemStack item = null;

        switch (type) {
            case "mmoitems":
            case "mmoitem":
                String mmoType = config.getString("mmo_type", "");
                String mmoId = config.getString("mmo_id", "");
                // Both identifiers must be non-empty and MMOItems must be enabled; otherwise item
                // stays null and the entry is dropped.
                if (!mmoType.isEmpty() && !mmoId.isEmpty() && compatibility.isMMOItemsEnabled()) {
                    item = compatibility.createMMOItem(mmoType, mmoId, amount);
                }
                break;

            case "vanilla":
                // A missing material falls back to STONE instead of failing.
                String material = config.getString("material", "STONE");
                try {
                    // Material.valueOf needs the exact enum name, so "leather" works after
                    // uppercasing but an unknown name throws and is reported below.
                    Material mat = Material.valueOf(material.toUpperCase());
                    item = new ItemStack(mat, amount);
                } catch (IllegalArgumentException e) {
                    LOGGER.warning("Invalid material: " + material);
                    // The early return skips the lore step; there is no item to annotate.
                    return null;
                }
                break;
        }

        if (item != null) {
            // For example, chance 25.0 appends an empty line, then "Drop chance: 25.0%" with
            // colour codes.
            addChanceToLore(item, chance);
        }

        return item;
    }

    /**
     * Adds drop chance information to item lore.
     */
    private void addChanceToLore(ItemStack item, double chance) {
        ItemMeta meta = item.getItemMeta();
        // Items without meta keep their original lore and gain no chance line.
        if (meta != null) {
            List<String> lore = meta.getLore();
            // Starts a fresh lore list when the item has none.
            if (lore == null) lore = new ArrayList<>();

            lore.add("");
            lore.add("§7Drop chance: §e" + String.format("%.1f", chance) + "%");

            // Changes to ItemMeta only reach the item once the meta is set back on it.
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
    }

    /**
     * Selects drops from list.
     * Returns at most ONE random drop from the list.
     */
    public List<ItemStack> getDropsFromList(List<ItemStack> possibleDrops, int maxDrops) {
        List<ItemStack> result = new ArrayList<>();
        if (possibleDrops.isEmpty() || maxDrops <= 0) return result; // Return empty if no drops or maxDrops is 0

        // Return only ONE random item from the list, regardless of maxDrops
        if (!possibleDrops.isEmpty()) {
            // Get a single random index from the available drops
            ItemStack randomDrop = possibleDrops.get(random.nextInt(possibleDrops.size()));
            // Null entries in the input list yield an empty result rather than a null element.
            if (randomDrop != null) {
                // Add a clone of the random item to the result list
                result.add(randomDrop.clone());
            }
        }

        return result; // Result list will contain 0 or 1 ItemStack
    }


    /**
     * Gets configuration key for animal.
     */
    private String getAnimalConfigKey(Animals animal) {
        // Both checks are needed: the MythicMobs type is only asked for when the integration is on
        // and the entity belongs to it.
        if (compatibility.isMythicMobsEnabled() && compatibility.isMythicMob(animal)) {
            String mythicType = compatibility.getMythicMobType(animal);
            if (mythicType != null) {
                // Lowercased so it matches the lowercase config keys, the same as the vanilla
                // branch.
                return mythicType.toLowerCase();
            }
        }
        return animal.getType().name().toLowerCase();
    }

    /**
     * Gets display name for animal.
     */
    private String getAnimalDisplayType(Animals animal) {
        // Unlike the config key, the MythicMobs display name is returned as-is, with its case and
        // any colour codes.
        if (compatibility.isMythicMobsEnabled() && compatibility.isMythicMob(animal)) {
            String mythicName = compatibility.getMythicMobDisplayName(animal);
            if (mythicName != null) {
                return mythicName;
            }
        }
        return animal.getType().name().toLowerCase();
    }

    /**
     * Checks if item is an MMOItem.
     */
    private boolean isMMOItemsDrop(ItemStack item) {
        // Without MMOItems enabled every item counts as non-MMOItems, regardless of its meta.
        if (!compatibility.isMMOItemsEnabled() || item == null || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) {
            String displayName = meta.getDisplayName();
            // An item counts as MMOItems when its display name contains a colour code and it has
            // lore; the item's actual source is not checked.
            if (displayName.contains("§") && meta.hasLore()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets a readable item name.
     */
    private String getItemDisplayName(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        // Falls back to the enum name, e.g. GOLDEN_CARROT.
        return item.getType().name();
    }

    /**
     * Gets detailed information about configured drops.
     */
    public String getDropInfo(Animals animal, boolean isKillDrop) {
        StringBuilder info = new StringBuilder();

        // Uses the compatibility layer's answer first, which can differ from what the config
        // section lists.
        if (!hasCustomDrops(animal, isKillDrop)) {
            info.append("§7Custom drops not configured");
            return info.toString();
        }

        List<ItemStack> possibleDrops = getPossibleDrops(animal, isKillDrop);
        // This happens when the compatibility layer reports drops but none of the config entries
        // could be built, for example when MMOItems is off or a material is invalid.
        if (possibleDrops.isEmpty()) {
            info.append("§7Drops configured but unavailable");
            return info.toString();
        }

        info.append("§aAvailable custom drops:\n");

        int mmoItemsCount = 0;
        int vanillaCount = 0;

        // Vanilla entries built by parseDropForDisplay carry no display name, so they always fall
        // into the vanilla count.
        for (ItemStack drop : possibleDrops) {
            if (isMMOItemsDrop(drop)) {
                mmoItemsCount++;
            } else {
                vanillaCount++;
            }
        }

        if (mmoItemsCount > 0) {
            info.append("§6MMOItems items: §e").append(mmoItemsCount).append("\n");
        }
        if (vanillaCount > 0) {
            info.append("§7Vanilla items: §e").append(vanillaCount).append("\n");
        }

        // The total counts built items, not config keys, so skipped entries are not included.
        info.append("§7Total: §e").append(possibleDrops.size()).append(" §7drop types");

        return info.toString();
    }

    /**
     * Creates a specific MMOItem, or returns null if MMOItems support is disabled.
     */
    public ItemStack giveMMOItem(String type, String id, int amount) {
        if (!compatibility.isMMOItemsEnabled()) {
            return null;
        }
        // Arguments are passed through unchecked; validating type and id is left to the
        // compatibility layer.
        return compatibility.createMMOItem(type, id, amount);
    }

    /**
     * Checks if MMOItems support is enabled.
     */
    public boolean isMMOItemsSupportEnabled() {
        return compatibility.isMMOItemsEnabled();
    }

    /**
     * Checks if MythicMobs support is enabled.
     */
    public boolean isMythicMobsSupportEnabled() {
        return compatibility.isMythicMobsEnabled();
    }
}
