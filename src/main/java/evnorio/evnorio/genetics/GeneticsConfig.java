/*
 * Turns the plugin's "genetics" config section into typed settings for the genetics menu, traits,
 * quests and animal types. The constructor stores the main and message configs and reads the
 * language key, then loadConfiguration fills every field. It applies defaults and clamps so
 * callers get usable values. Each part of the section has its own loader, and these share
 * parseMaterial, clamp, safeStringList and normalizeUpper; bad materials, GUI sizes and quest
 * templates are logged and replaced or skipped. Getters expose the parsed state, getMessage
 * resolves localized text with an English fallback, and canUseGenetics and lacksPremiumAccess
 * combine the plugin's premium toggle with permission checks.
 */
package evnorio.evnorio.genetics;

import evnorio.evnorio.EvnoRio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class GeneticsConfig {

    private final EvnoRio plugin;
    private final FileConfiguration config;
    private final FileConfiguration messages;
    /**
     * Read once from the root "language" key, default "en", and used as the first path segment of
     * every message lookup; changing it later has no effect because it is final.
     */
    private final String language;

    private boolean enabled;
    private boolean requirePermission;
    private String permission;
    private boolean premiumOnly;
    private String premiumPermission;
    private boolean premiumAdminBypass;
    private boolean shiftRightClickAccess;
    private boolean mainMenuButtonAccess;
    private int mainMenuButtonSlot;
    /**
     * Raised to at least 30 when loaded, so a configured 10 becomes 30 while 300 stays 300.
     */
    private int saveInterval;
    private boolean autoRefreshQuests;
    private boolean debugMode;

    private String guiTitle;
    private int guiSize;
    private MainMenuButtonConfig mainMenuButton;
    private DecorationConfig decoration;
    private SeparatorConfig separator;
    private ButtonConfig questsButton;
    private ButtonConfig infoButton;

    /**
     * Keyed by trait id and flattened across all tier sections; LinkedHashMap keeps config order,
     * so menus that iterate it see traits in file order.
     */
    private Map<String, TraitConfig> traits;
    /**
     * Both quest configs stay null when there is no "quests" section or its "daily"/"weekly" child
     * is absent, so callers must check for null.
     */
    private QuestSystemConfig dailyQuests;
    private QuestSystemConfig weeklyQuests;
    /**
     * Keys are upper-cased entity type names, so lookups must use upper-case names too.
     */
    private Map<String, AnimalTypeConfig> animalTypes;

    /**
     * config must be assigned before loadConfiguration runs, because the loader reads it.
     */
    public GeneticsConfig(EvnoRio plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        this.messages = plugin.getMessageConfig();
        this.language = config.getString("language", "en");
        loadConfiguration();
    }

    /**
     * When the "genetics" section is missing it returns right after disabling, leaving traits,
     * animalTypes, guiTitle and the GUI objects null and the numeric settings at zero.
     */
    private void loadConfiguration() {
        ConfigurationSection geneticsSection = config.getConfigurationSection("genetics");
        if (geneticsSection == null) {
            plugin.getLogger().warning("[Genetics] Configuration section 'genetics' not found. Disabling genetics.");
            enabled = false;
            return;
        }

        enabled = geneticsSection.getBoolean("enabled", true);
        requirePermission = geneticsSection.getBoolean("require-permission", false);
        permission = geneticsSection.getString("permission", "evnorio.genetics.use");
        premiumOnly = geneticsSection.getBoolean("premium-only", true);
        premiumPermission = geneticsSection.getString("premium-permission", "evnorio.genetics.premium");
        premiumAdminBypass = geneticsSection.getBoolean("premium-admin-bypass", true);
        shiftRightClickAccess = geneticsSection.getBoolean("shift-right-click-access", true);
        mainMenuButtonAccess = geneticsSection.getBoolean("main-menu-button-access", true);
        // 53 is the last index of a six-row inventory; for example 60 becomes 53 and -4 becomes 0.
        mainMenuButtonSlot = clamp(geneticsSection.getInt("main-menu-button-slot", 13), 0, 53);
        saveInterval = Math.max(30, geneticsSection.getInt("auto-save-interval", 300));
        autoRefreshQuests = geneticsSection.getBoolean("auto-refresh-quests", true);
        debugMode = geneticsSection.getBoolean("debug-mode", false);

        ConfigurationSection guiSection = geneticsSection.getConfigurationSection("gui");
        // Defaults are set first so they hold when "gui" is absent; the loaders given null build
        // default objects, but loadButton gives null, so both buttons stay null without a gui
        // section.
        guiTitle = "&#FFD700GENETICS MENU";
        guiSize = 54;
        mainMenuButton = loadMainMenuButton(null);
        decoration = loadDecoration(null);
        separator = loadSeparator(null);
        questsButton = loadButton(null);
        infoButton = loadButton(null);

        if (guiSection != null) {
            guiTitle = guiSection.getString("title", guiTitle);
            // A size of 45 is kept, while 50 or 63 fails the multiple-of-nine range check, is
            // logged, and becomes 54.
            guiSize = normalizeInventorySize(guiSection.getInt("size", guiSize), 54);
            // If the gui section exists but a child is missing, each loader receives null and
            // falls back to its built-in default again.
            mainMenuButton = loadMainMenuButton(guiSection.getConfigurationSection("main_menu_button"));
            decoration = loadDecoration(guiSection.getConfigurationSection("decoration"));
            separator = loadSeparator(guiSection.getConfigurationSection("separator"));
            questsButton = loadButton(guiSection.getConfigurationSection("quests_button"));
            infoButton = loadButton(guiSection.getConfigurationSection("info_button"));
        }

        traits = new LinkedHashMap<>();
        ConfigurationSection traitsSection = geneticsSection.getConfigurationSection("traits");
        if (traitsSection != null) {
            // Traits are nested two levels deep, tier key then trait id; the tier key itself is
            // not stored, since the trait's tier comes from its own "tier" value.
            for (String tierKey : traitsSection.getKeys(false)) {
                ConfigurationSection tierSection = traitsSection.getConfigurationSection(tierKey);
                if (tierSection == null) {
                    continue;
                }
                for (String traitId : tierSection.getKeys(false)) {
                    // A "slot_start" entry at tier level is skipped in any letter case so it is
                    // not read as a trait.
                    if ("slot_start".equalsIgnoreCase(traitId)) {
                        continue;
                    }
                    ConfigurationSection traitSection = tierSection.getConfigurationSection(traitId);
                    if (traitSection == null) {
                        continue;
                    }
                    TraitConfig traitConfig = loadTrait(traitId, traitSection);
                    if (traitConfig != null) {
                        // A trait id that appears under two tiers keeps only the later definition,
                        // while its position in the map stays where the id first appeared.
                        traits.put(traitId, traitConfig);
                    }
                }
            }
        }

        ConfigurationSection questsSection = geneticsSection.getConfigurationSection("quests");
        if (questsSection != null) {
            dailyQuests = loadQuestSystem(questsSection.getConfigurationSection("daily"), "daily");
            weeklyQuests = loadQuestSystem(questsSection.getConfigurationSection("weekly"), "weekly");
        }

        animalTypes = new LinkedHashMap<>();
        ConfigurationSection animalTypesSection = geneticsSection.getConfigurationSection("animal_types");
        if (animalTypesSection != null) {
            for (String entityType : animalTypesSection.getKeys(false)) {
                ConfigurationSection animalTypeSection = animalTypesSection.getConfigurationSection(entityType);
                if (animalTypeSection == null) {
                    continue;
                }
                // Upper-casing with Locale.ROOT keeps keys stable under any default locale; keys
                // differing only in case collapse into one entry, the last read winning. The
                // display name falls back to the key as written, e.g. "cow".
                animalTypes.put(entityType.toUpperCase(Locale.ROOT), new AnimalTypeConfig(
                        animalTypeSection.getBoolean("enabled", true),
                        animalTypeSection.getString("display_name", entityType)));
            }
        }
    }

    /**
     * With no section the button gets the built-in name, a one-line lore, glow on and model data
     * 0; with a section each value falls back on its own, but a missing lore becomes an empty
     * list, not the default line.
     */
    private MainMenuButtonConfig loadMainMenuButton(ConfigurationSection section) {
        if (section == null) {
            return new MainMenuButtonConfig(Material.ENCHANTED_BOOK, "&#FFD700Genetics", Collections.singletonList("&#E6E6FAClick to open genetics menu!"), true, 0);
        }
        // Negative custom_model_data is raised to 0.
        return new MainMenuButtonConfig(
                parseMaterial(section.getString("material"), Material.ENCHANTED_BOOK, "genetics.gui.main_menu_button.material"),
                section.getString("name", "&#FFD700Genetics"),
                safeStringList(section, "lore"),
                section.getBoolean("glow", true),
                Math.max(0, section.getInt("custom_model_data", 0)));
    }

    /**
     * A missing section yields a disabled decoration, while a present section is enabled unless it
     * says otherwise; slot numbers from "slots" are passed on without clamping.
     */
    private DecorationConfig loadDecoration(ConfigurationSection section) {
        if (section == null) {
            return new DecorationConfig(false, Material.BLACK_STAINED_GLASS_PANE, " ", new ArrayList<>());
        }
        return new DecorationConfig(
                section.getBoolean("enabled", true),
                parseMaterial(section.getString("material"), Material.BLACK_STAINED_GLASS_PANE, "genetics.gui.decoration.material"),
                section.getString("name", " "),
                section.getIntegerList("slots"));
    }

    /**
     * Material and name each fall back separately, so a section that sets only a material keeps
     * the default name.
     */
    private SeparatorConfig loadSeparator(ConfigurationSection section) {
        if (section == null) {
            return new SeparatorConfig(Material.GRAY_STAINED_GLASS_PANE, "&#808080???");
        }
        return new SeparatorConfig(
                parseMaterial(section.getString("material"), Material.GRAY_STAINED_GLASS_PANE, "genetics.gui.separator.material"),
                section.getString("name", "&#808080???"));
    }

    /**
     * Returns null rather than a default when the section is absent, so getQuestsButton and
     * getInfoButton can be null. Both buttons report bad materials under the same
     * "genetics.gui.button.material" path.
     */
    private ButtonConfig loadButton(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        return new ButtonConfig(
                clamp(section.getInt("slot", 0), 0, 53),
                parseMaterial(section.getString("material"), Material.BOOK, "genetics.gui.button.material"),
                section.getString("name", ""),
                safeStringList(section, "lore"));
    }

    /**
     * Icon settings come from an optional "icon" child; without it the icon is PAPER with no glow.
     */
    private TraitConfig loadTrait(String traitId, ConfigurationSection section) {
        ConfigurationSection iconSection = section.getConfigurationSection("icon");
        Material iconMaterial = Material.PAPER;
        boolean glow = false;
        if (iconSection != null) {
            iconMaterial = parseMaterial(iconSection.getString("material"), Material.PAPER, "genetics.traits." + traitId + ".icon.material");
            glow = iconSection.getBoolean("glow", false);
        }

        // Lower bounds keep values usable: tier 0 becomes 1, cost 0 becomes 1, slot 70 becomes 53
        // and bonus_value -0.5 becomes 0.0. bonus_type is kept as a raw string.
        int tier = Math.max(1, section.getInt("tier", 1));
        int cost = Math.max(1, section.getInt("cost", 10));
        int slot = clamp(section.getInt("slot", 0), 0, 53);
        double bonusValue = Math.max(0.0D, section.getDouble("bonus_value", 0.1D));

        return new TraitConfig(
                traitId,
                section.getString("name", traitId),
                tier,
                cost,
                section.getString("bonus_type", "hunger_reduction"),
                bonusValue,
                slot,
                iconMaterial,
                glow,
                safeStringList(section, "description"),
                safeStringList(section, "unlocked_lore"));
    }

    /**
     * Returns null for a missing section. count is at least 1, and reset_time and reset_day are
     * stored as raw strings without checking their format.
     */
    private QuestSystemConfig loadQuestSystem(ConfigurationSection section, String type) {
        if (section == null) {
            return null;
        }

        boolean enabled = section.getBoolean("enabled", true);
        int count = Math.max(1, section.getInt("count", 3));
        String resetTime = section.getString("reset_time", "00:00");
        String resetDay = section.getString("reset_day", "MONDAY");
        boolean matchAnimalType = section.getBoolean("match_animal_type", false);
        boolean allowDuplicates = section.getBoolean("allow_duplicates", false);

        Map<String, QuestTemplate> templates = new LinkedHashMap<>();
        ConfigurationSection templatesSection = section.getConfigurationSection("templates");
        if (templatesSection != null) {
            for (String templateId : templatesSection.getKeys(false)) {
                ConfigurationSection templateSection = templatesSection.getConfigurationSection(templateId);
                // Templates with enabled set to false are skipped without a log line, unlike
                // templates that fail to load.
                if (templateSection == null || !templateSection.getBoolean("enabled", true)) {
                    continue;
                }
                QuestTemplate template = loadQuestTemplate(templateId, templateSection, matchAnimalType);
                if (template != null) {
                    templates.put(templateId, template);
                } else {
                    plugin.getLogger().warning("[Genetics] Skipped invalid " + type + " quest template '" + templateId + "'.");
                }
            }
        }

        return new QuestSystemConfig(enabled, count, resetTime, resetDay, matchAnimalType, allowDuplicates, templates);
    }

    /**
     * The action type comes from "action_type", falling back to "type", then to "FEED_ANIMAL". It
     * returns null only when the chosen value is blank, e.g. action_type set to "  ", so
     * normalizeUpper yields null.
     */
    private QuestTemplate loadQuestTemplate(String templateId, ConfigurationSection section, boolean categoryMatchAnimalType) {
        String type = section.getString("type", "FEED_ANIMAL");
        String actionType = normalizeUpper(section.getString("action_type", type));
        if (actionType == null || actionType.isEmpty()) {
            return null;
        }

        // custom_action and animal_type stay null when absent or blank, and are upper-cased
        // otherwise, so " cow " becomes "COW".
        String customAction = normalizeUpper(section.getString("custom_action"));
        String animalType = normalizeUpper(section.getString("animal_type"));
        String difficulty = normalizeUpper(section.getString("difficulty", "EASY"));
        int target = Math.max(1, section.getInt("target", 5));
        // reward may be 0 but weight is at least 1, so a template with weight 0 is still kept as
        // weight 1.
        int reward = Math.max(0, section.getInt("reward", 10));
        int weight = Math.max(1, section.getInt("weight", 100));
        // contains is checked first because getBoolean alone cannot tell an absent key from false;
        // this lets a template set false against a category value of true.
        boolean configuredMatchAnimalType = section.contains("match_animal_type")
                ? section.getBoolean("match_animal_type")
                : categoryMatchAnimalType;

        return new QuestTemplate(
                templateId,
                actionType,
                section.getString("name", "Quest"),
                section.getString("description", "Complete the quest"),
                target,
                animalType,
                difficulty,
                reward,
                weight,
                customAction,
                configuredMatchAnimalType);
    }

    /**
     * The null check means every list field built from it is never null, even for a missing path.
     */
    private List<String> safeStringList(ConfigurationSection section, String path) {
        List<String> values = section.getStringList(path);
        return values == null ? new ArrayList<>() : values;
    }

    /**
     * Blank input returns the fallback silently, while an unknown name is logged first. Input is
     * trimmed and upper-cased before matchMaterial, so "diamond " resolves to DIAMOND.
     */
    private Material parseMaterial(String input, Material fallback, String path) {
        if (input == null || input.trim().isEmpty()) {
            return fallback;
        }

        Material material = Material.matchMaterial(input.trim().toUpperCase(Locale.ROOT));
        if (material != null) {
            return material;
        }

        plugin.getLogger().warning("[Genetics] Invalid material '" + input + "' at '" + path + "'. Using " + fallback + ".");
        return fallback;
    }

    /**
     * Accepts only multiples of nine from 9 to 54, the sizes of one to six inventory rows.
     */
    private int normalizeInventorySize(int configuredSize, int fallback) {
        if (configuredSize >= 9 && configuredSize <= 54 && configuredSize % 9 == 0) {
            return configuredSize;
        }
        plugin.getLogger().warning("[Genetics] Invalid GUI size '" + configuredSize + "'. Using " + fallback + ".");
        return fallback;
    }

    /**
     * min caps the value first, then max lifts it: clamp(70, 0, 53) gives min(53, 70) = 53, and
     * clamp(-2, 0, 53) gives max(0, -2) = 0.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Blank and null input both give null, so callers need only one null check for "not set".
     */
    private String normalizeUpper(String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        return trimmed.isEmpty() ? null : trimmed.toUpperCase(Locale.ROOT);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRequirePermission() {
        return requirePermission;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isPremiumOnly() {
        return premiumOnly;
    }

    public String getPremiumPermission() {
        return premiumPermission;
    }

    public boolean isPremiumAdminBypass() {
        return premiumAdminBypass;
    }

    public boolean isShiftRightClickAccess() {
        return shiftRightClickAccess;
    }

    public boolean isMainMenuButtonAccess() {
        return mainMenuButtonAccess;
    }

    public int getMainMenuButtonSlot() {
        return mainMenuButtonSlot;
    }

    public int getSaveInterval() {
        return saveInterval;
    }

    public boolean isAutoRefreshQuests() {
        return autoRefreshQuests;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getGuiTitle() {
        return guiTitle;
    }

    public int getGuiSize() {
        return guiSize;
    }

    public MainMenuButtonConfig getMainMenuButton() {
        return mainMenuButton;
    }

    public DecorationConfig getDecoration() {
        return decoration;
    }

    public SeparatorConfig getSeparator() {
        return separator;
    }

    public ButtonConfig getQuestsButton() {
        return questsButton;
    }

    public ButtonConfig getInfoButton() {
        return infoButton;
    }

    public Map<String, TraitConfig> getTraits() {
        return traits;
    }

    public QuestSystemConfig getDailyQuests() {
        return dailyQuests;
    }

    public QuestSystemConfig getWeeklyQuests() {
        return weeklyQuests;
    }

    public Map<String, AnimalTypeConfig> getAnimalTypes() {
        return animalTypes;
    }

    /**
     * Tries "<language>.genetics.<key>", then "en.genetics.<key>", then the literal "Missing
     * message: <key>"; with language "de" and key "menu_no_permission" the German entry wins if
     * present.
     */
    public String getMessage(String key) {
        return messages.getString(language + ".genetics." + key, messages.getString("en.genetics." + key, "Missing message: " + key));
    }

    /**
     * Has no English fallback: it reads only the configured language, and the list it gets is
     * returned as-is.
     */
    public List<String> getMessageList(String key) {
        return messages.getStringList(language + ".genetics." + key);
    }

    /**
     * Checks run in order: a null player, the plugin's premium toggle, the optional base
     * permission, then premium. When premiumOnly is off, any player who passes the earlier checks
     * gets access; otherwise the premium permission or, with bypass on, either admin permission is
     * needed.
     */
    public boolean canUseGenetics(Player player) {
        if (player == null) {
            return false;
        }
        if (!plugin.isPremiumAnimalHomeEnabled()) {
            return false;
        }
        if (requirePermission && !player.hasPermission(permission)) {
            return false;
        }
        if (!premiumOnly) {
            return true;
        }
        if (player.hasPermission(premiumPermission)) {
            return true;
        }
        return premiumAdminBypass && (player.hasPermission("evnorio.admin") || player.hasPermission("evnorio.genetics.admin"));
    }

    /**
     * Answers only the premium question and ignores requirePermission, so it separates a premium
     * denial from a plain permission denial. A null player gives false here, while canUseGenetics
     * gives false for access too.
     */
    public boolean lacksPremiumAccess(Player player) {
        if (player == null) {
            return false;
        }
        // With the plugin's premium toggle off every non-null player counts as lacking premium,
        // even when premiumOnly is false.
        if (!plugin.isPremiumAnimalHomeEnabled()) {
            return true;
        }
        if (!premiumOnly) {
            return false;
        }
        if (player.hasPermission(premiumPermission)) {
            return false;
        }
        return !(premiumAdminBypass && (player.hasPermission("evnorio.admin") || player.hasPermission("evnorio.genetics.admin")));
    }

    /**
     * Picks the message key: a player without premium access sees "menu_premium_required", and any
     * other denied player sees "menu_no_permission".
     */
    public String getNoAccessMessage(Player player) {
        if (lacksPremiumAccess(player)) {
            return getMessage("menu_premium_required");
        }
        return getMessage("menu_no_permission");
    }

    /* Nested config classes */
    public static class MainMenuButtonConfig {
        /**
         * As built by loadMainMenuButton, customModelData is never negative and lore is never
         * null.
         */
        private final Material material;
        private final String name;
        private final List<String> lore;
        private final boolean glow;
        private final int customModelData;

        public MainMenuButtonConfig(Material material, String name, List<String> lore, boolean glow, int customModelData) {
            this.material = material;
            this.name = name;
            this.lore = lore;
            this.glow = glow;
            this.customModelData = customModelData;
        }

        public Material getMaterial() { return material; }
        public String getName() { return name; }
        public List<String> getLore() { return lore; }
        public boolean isGlow() { return glow; }
        public int getCustomModelData() { return customModelData; }
    }

    /**
     * When built from config, slots holds whatever integers "slots" lists, so callers placing
     * items should expect values outside the inventory size.
     */
    public static class DecorationConfig {
        private final boolean enabled;
        private final Material material;
        private final String name;
        private final List<Integer> slots;

        public DecorationConfig(boolean enabled, Material material, String name, List<Integer> slots) {
            this.enabled = enabled;
            this.material = material;
            this.name = name;
            this.slots = slots;
        }

        public boolean isEnabled() { return enabled; }
        public Material getMaterial() { return material; }
        public String getName() { return name; }
        public List<Integer> getSlots() { return slots; }
    }

    public static class SeparatorConfig {
        private final Material material;
        private final String name;

        public SeparatorConfig(Material material, String name) {
            this.material = material;
            this.name = name;
        }

        public Material getMaterial() { return material; }
        public String getName() { return name; }
    }

    /**
     * As built by loadButton, slot lies in 0 to 53 and lore is never null; name defaults to an
     * empty string.
     */
    public static class ButtonConfig {
        private final int slot;
        private final Material material;
        private final String name;
        private final List<String> lore;

        public ButtonConfig(int slot, Material material, String name, List<String> lore) {
            this.slot = slot;
            this.material = material;
            this.name = name;
            this.lore = lore;
        }

        public int getSlot() { return slot; }
        public Material getMaterial() { return material; }
        public String getName() { return name; }
        public List<String> getLore() { return lore; }
    }

    /**
     * As built by loadTrait, tier and cost are at least 1, bonusValue at least 0, slot in 0 to 53,
     * and both lists are non-null.
     */
    public static class TraitConfig {
        private final String id;
        private final String name;
        private final int tier;
        private final int cost;
        private final String bonusType;
        private final double bonusValue;
        private final int slot;
        private final Material iconMaterial;
        private final boolean iconGlow;
        private final List<String> description;
        private final List<String> unlockedLore;

        public TraitConfig(String id, String name, int tier, int cost, String bonusType, double bonusValue, int slot, Material iconMaterial, boolean iconGlow, List<String> description, List<String> unlockedLore) {
            this.id = id;
            this.name = name;
            this.tier = tier;
            this.cost = cost;
            this.bonusType = bonusType;
            this.bonusValue = bonusValue;
            this.slot = slot;
            this.iconMaterial = iconMaterial;
            this.iconGlow = iconGlow;
            this.description = description;
            this.unlockedLore = unlockedLore;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public int getTier() { return tier; }
        public int getCost() { return cost; }
        public String getBonusType() { return bonusType; }
        public double getBonusValue() { return bonusValue; }
        public int getSlot() { return slot; }
        public Material getIconMaterial() { return iconMaterial; }
        public boolean isIconGlow() { return iconGlow; }
        public List<String> getDescription() { return description; }
        public List<String> getUnlockedLore() { return unlockedLore; }
    }

    /**
     * templates holds only enabled templates that loaded, keyed by template id in config order; it
     * may be empty even when enabled is true.
     */
    public static class QuestSystemConfig {
        private final boolean enabled;
        private final int count;
        private final String resetTime;
        private final String resetDay;
        private final boolean matchAnimalType;
        private final boolean allowDuplicates;
        private final Map<String, QuestTemplate> templates;

        public QuestSystemConfig(boolean enabled, int count, String resetTime, String resetDay, boolean matchAnimalType, boolean allowDuplicates, Map<String, QuestTemplate> templates) {
            this.enabled = enabled;
            this.count = count;
            this.resetTime = resetTime;
            this.resetDay = resetDay;
            this.matchAnimalType = matchAnimalType;
            this.allowDuplicates = allowDuplicates;
            this.templates = templates;
        }

        public boolean isEnabled() { return enabled; }
        public int getCount() { return count; }
        public String getResetTime() { return resetTime; }
        public String getResetDay() { return resetDay; }
        public boolean isMatchAnimalType() { return matchAnimalType; }
        public boolean isAllowDuplicates() { return allowDuplicates; }
        public Map<String, QuestTemplate> getTemplates() { return templates; }
    }

    /**
     * actionType, animalType, difficulty and customAction hold upper-cased values, and the last
     * two may be null.
     */
    public static class QuestTemplate {
        private final String id;
        private final String actionType;
        private final String name;
        private final String description;
        private final int target;
        private final String animalType;
        private final String difficulty;
        private final int reward;
        private final int weight;
        private final String customAction;
        /**
         * Already resolved against the category setting, so callers need not consult
         * QuestSystemConfig for it.
         */
        private final boolean matchAnimalType;

        public QuestTemplate(String id, String actionType, String name, String description, int target, String animalType, String difficulty, int reward, int weight, String customAction, boolean matchAnimalType) {
            this.id = id;
            this.actionType = actionType;
            this.name = name;
            this.description = description;
            this.target = target;
            this.animalType = animalType;
            this.difficulty = difficulty;
            this.reward = reward;
            this.weight = weight;
            this.customAction = customAction;
            this.matchAnimalType = matchAnimalType;
        }

        public String getId() { return id; }
        /**
         * Returns the same value as getActionType, since both read actionType.
         */
        public String getType() { return actionType; }
        public String getActionType() { return actionType; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public int getTarget() { return target; }
        public String getAnimalType() { return animalType; }
        public String getDifficulty() { return difficulty; }
        public int getReward() { return reward; }
        public int getWeight() { return weight; }
        public String getCustomAction() { return customAction; }
        public boolean isMatchAnimalType() { return matchAnimalType; }
    }

    /**
     * enabled defaults to true, and displayName defaults to the entity type key as written in the
     * config.
     */
    public static class AnimalTypeConfig {
        private final boolean enabled;
        private final String displayName;

        public AnimalTypeConfig(boolean enabled, String displayName) {
            this.enabled = enabled;
            this.displayName = displayName;
        }

        public boolean isEnabled() { return enabled; }
        public String getDisplayName() { return displayName; }
    }
}
