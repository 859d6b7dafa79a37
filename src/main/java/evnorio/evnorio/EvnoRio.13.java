package evnorio.evnorio;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class EvnoRio extends JavaPlugin implements Listener {
    private enum GUIAction {
        FEED, KILL, UPGRADE, COLLECT, RENAME, INFO, NAME_COLOR, UNKNOWN, PAGE2, GENETICS, COMFORT
    }

    private static final Logger LOGGER = Logger.getLogger("EvnoRio");
    private static final String PAGE_2_SUFFIX = ChatColor.GRAY + "[Page 2]";

    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
    private final Map<UUID, Map<EntityType, Set<UUID>>> playerAnimalsByType = new ConcurrentHashMap<>();
    private final Map<EntityType, Integer> maxAnimalsPerType = new HashMap<>();
    private FileConfiguration config;

    private boolean enableParticles;
    private int maxAnimalsPerPlayer;
    private int resMinBondToProduce;
    private int resRareItemBond;
    private int resBonusAmountBond;
    private boolean herdResonanceEnabled;
    private boolean geneticsSystemEnabled;
    private boolean guiAnimationsEnabled;
    private boolean guiOpenSoundEnabled;
    private String guiTitleSmall;
    private String guiTitleMedium;
    private String guiTitleLarge;
    private String animalHomeGUITitle;
    private final Map<String, GUIItemConfig> guiItemConfigCache = new HashMap<>();
    private final Map<Integer, GUIAction> guiActionsSmall = new HashMap<>();
    private final Map<Integer, GUIAction> guiActionsMedium = new HashMap<>();
    private final Map<Integer, GUIAction> guiActionsLarge = new HashMap<>();
    private Map<String, SecondPageItemConfig> secondPageItemConfigs;
    private static final Pattern TITLE_HEX_PATTERN = Pattern.compile("&#[A-Fa-f0-9]{6}");
    private static final Pattern TITLE_LEGACY_PATTERN = Pattern.compile("(?i)(?:&|§)[0-9A-FK-OR]");

    private ColorSelectionGUI colorSelectionGUI;
    private AnimalHomeManager animalHomeManager;
    private MiniTaskManager miniTaskManager;
    private PluginSettings pluginSettings;

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        HumanEntity humanEntity = event.getWhoClicked();
        if (!(humanEntity instanceof Player)) {
            return;
        }

        Player player = (Player) humanEntity;

        if (miniTaskManager != null && miniTaskManager.isTaskInventory(event)) {
            miniTaskManager.handleInventoryClick(event);
            return;
        }

        if (isKillConfirmationInventory(event)) {
            handleKillConfirmationClick(event, player);
            return;
        }

        String title = event.getView().getTitle();

        if (colorSelectionGUI != null && colorSelectionGUI.isColorSelectionGUI(title, player)) {
            colorSelectionGUI.handleColorSelection(event);
            return;
        }

        if (animalHomeManager != null && title.equals(this.animalHomeGUITitle)) {
            event.setCancelled(true);
            animalHomeManager.handleHomeGUIClick(event);
            return;
        }

        if (!isAnimalGUIClick(event)) {
            return;
        }
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        Animals animal = getAnimalFromMetadata(player);

        if (animal == null || !animal.isValid() || isEntityTypeIgnored(animal.getType())) {
            player.closeInventory();
            player.sendMessage(getMessage(player, "animal_not_found"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        boolean isSecondPage = title.contains(PAGE_2_SUFFIX);

        if (isSecondPage) {
            handleSecondPageClick(player, animal, event.getRawSlot(), clickedItem);
            return;
        }

        String layoutType = getGUILayoutType(event.getInventory().getSize());

        try {
            GUIAction action = getActionForSlot(event.getRawSlot(), layoutType);
            if (action != GUIAction.UNKNOWN) {
                handleGUIAction(player, animal, action, event.getRawSlot());
            }
        } catch (Exception e) {
            player.sendMessage(ColorUtils.colorize("&c❌ An error occurred while processing the action!"));
            LOGGER.log(Level.WARNING, "Error while processing GUI action", e);
        }
    }

    private boolean isAnimalGUIClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        String smallTitleMatch = ColorUtils.colorize(this.guiTitleSmall).split(" ")[0];
        String mediumTitleMatch = ColorUtils.colorize(this.guiTitleMedium).split(" ")[0];
        String largeTitleMatch = ColorUtils.colorize(this.guiTitleLarge).split(" ")[0];

        if (title.contains(smallTitleMatch) || title.contains(mediumTitleMatch) || title.contains(largeTitleMatch) || title.contains(PAGE_2_SUFFIX)) {
            return true;
        }
        return false;
    }

    private void rebuildGuiActionCache() {
        guiActionsSmall.clear();
        guiActionsMedium.clear();
        guiActionsLarge.clear();

        for (Map.Entry<String, GUIItemConfig> entry : guiItemConfigCache.entrySet()) {
            GUIAction action = getGuiActionForItemKey(entry.getKey());
            if (action == GUIAction.UNKNOWN) {
                continue;
            }

            GUIItemConfig itemConfig = entry.getValue();
            registerGuiAction(guiActionsSmall, itemConfig.positionSmall, action);
            registerGuiAction(guiActionsMedium, itemConfig.positionMedium, action);
            registerGuiAction(guiActionsLarge, itemConfig.positionLarge, action);
        }

        registerGuiAction(guiActionsSmall,
                config.getInt("gui.items.page2_action.positions.small", 40),
                GUIAction.PAGE2);
        registerGuiAction(guiActionsMedium,
                config.getInt("gui.items.page2_action.positions.medium", 40),
                GUIAction.PAGE2);
        registerGuiAction(guiActionsLarge,
                config.getInt("gui.items.page2_action.positions.large", 49),
                GUIAction.PAGE2);
    }

    private void registerGuiAction(Map<Integer, GUIAction> actionMap, int slot, GUIAction action) {
        if (slot < 0) {
            return;
        }
        actionMap.put(slot, action);
    }

    private GUIAction getGuiActionForItemKey(String itemKey) {
        switch (itemKey) {
            case "feed_action":
                return GUIAction.FEED;
            case "kill_action":
                return GUIAction.KILL;
            case "upgrade_action":
                return GUIAction.UPGRADE;
            case "collect_action":
                return GUIAction.COLLECT;
            case "name_display":
                return GUIAction.RENAME;
            case "info_display":
                return GUIAction.INFO;
            case "name_color":
                return GUIAction.NAME_COLOR;
            default:
                return GUIAction.UNKNOWN;
        }
    }

    private GUIAction getActionForSlot(int slot, String layoutType) {
        Map<Integer, GUIAction> actionMap;
        switch (layoutType.toLowerCase(Locale.ROOT)) {
            case "small":
                actionMap = guiActionsSmall;
                break;
            case "medium":
                actionMap = guiActionsMedium;
                break;
            case "large":
                actionMap = guiActionsLarge;
                break;
            default:
                actionMap = Collections.emptyMap();
                break;
        }

        return actionMap.getOrDefault(slot, GUIAction.UNKNOWN);
    }

    private int getGUISize(Animals animal) {
        return 54;
    }

    private String getGUILayoutType(int size) {
        switch (size) {
            case 27:
                return "small";
            case 45:
                return "medium";
            default:
                return "large";
        }
    }

    private String getGUITitle(Animals animal, String layoutType) {
        String animalType = animal.getType().name().toLowerCase();
        AnimalData data = getOrCreateAnimalData(animal.getUniqueId());
        String rawDisplayName = data.getCustomName() != null ? data.getCustomName() :
                config.getString("animals." + animalType + ".display_name", animal.getType().name());
        String displayName = rawDisplayName;
        String titleTemplate;

        switch (layoutType) {
            case "small":
                titleTemplate = guiTitleSmall;
                break;
            case "medium":
                titleTemplate = guiTitleMedium;
                break;
            default:
                titleTemplate = guiTitleLarge;
                break;
        }

        return colorizeGuiTitle(titleTemplate, displayName);
    }

    private String colorizeGuiTitle(String titleTemplate, String displayName) {
        if (titleTemplate == null || titleTemplate.isEmpty()) {
            return "";
        }

        int placeholderIndex = titleTemplate.indexOf("{animal_name}");
        if (placeholderIndex < 0) {
            return ColorUtils.colorize(titleTemplate);
        }

        String prefix = titleTemplate.substring(0, placeholderIndex);
        String suffix = titleTemplate.substring(placeholderIndex + "{animal_name}".length());
        String carryFormatting = getTitleFormattingCarry(prefix);

        return ColorUtils.colorize(prefix + displayName + carryFormatting + suffix);
    }

    // Returns the colour and format codes still active at the end of the text, so they can be re-applied after the inserted name.
    private String getTitleFormattingCarry(String rawText) {
        if (rawText == null || rawText.isEmpty()) {
            return "";
        }

        String currentColor = "";
        LinkedHashSet<String> activeFormats = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile("(?i)&#[A-Fa-f0-9]{6}|(?:&|§)[0-9A-FK-OR]").matcher(rawText);

        while (matcher.find()) {
            String token = matcher.group();
            if (TITLE_HEX_PATTERN.matcher(token).matches()) {
                currentColor = token;
                activeFormats.clear();
                continue;
            }

            char code = Character.toLowerCase(token.charAt(1));
            if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                currentColor = "&" + code;
                activeFormats.clear();
            } else if (code == 'r') {
                currentColor = "";
                activeFormats.clear();
            } else if (TITLE_LEGACY_PATTERN.matcher(token).matches()) {
                activeFormats.add("&" + code);
            }
        }

        StringBuilder formatting = new StringBuilder(currentColor);
        for (String format : activeFormats) {
            formatting.append(format);
        }
        return formatting.toString();
    }

    public void openSecondPageGUI(Player player, Animals animal) {
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        final UUID animalId = animal.getUniqueId();
        final AnimalData data = getAnimalData(animalId);

        if (data == null) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        int guiSize = getGUISize(animal);
        String layoutType = getGUILayoutType(guiSize);
        String title = getGUITitle(animal, layoutType) + " " + PAGE_2_SUFFIX;

        Inventory gui = Bukkit.createInventory(null, guiSize, ColorUtils.colorize(title));
        populateSecondPageGUI(gui, animal, data, layoutType, player);
        populateEnhancedGUIDecoration(gui, layoutType, data);

        player.openInventory(gui);
        setLastAnimalMetadata(player, animal);

        if (enableParticles && guiAnimationsEnabled && guiOpenSoundEnabled) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
        }
    }

    private void populateSecondPageGUI(Inventory gui, Animals animal, AnimalData data, String layoutType, Player viewer) {
        Map<String, Integer> slots = getSecondPageSlots(layoutType);

        SecondPageItemConfig backConfig = secondPageItemConfigs.get("back_button");
        if (backConfig != null) {
            int slot = slots.getOrDefault("back_button", -1);
            ItemStack backButton = createSecondPageItem(backConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, backButton);
            }
        }

        SecondPageItemConfig homeConfig = secondPageItemConfigs.get("animal_home");
        if (homeConfig != null) {
            int slot = slots.getOrDefault("animal_home", -1);
            ItemStack homeItem = createAnimalHomeItem(homeConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, homeItem);
            }
        }

        SecondPageItemConfig careConfig = secondPageItemConfigs.get("care_status");
        if (careConfig != null) {
            int slot = slots.getOrDefault("care_status", -1);
            ItemStack careItem = createSecondPageItem(careConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, careItem);
            }
        }

        SecondPageItemConfig geneticsConfig = secondPageItemConfigs.get("genetics_button");
        boolean showGeneticsButton = !isPremiumAnimalHomeEnabled() || geneticsSystemEnabled;
        if (geneticsConfig != null && showGeneticsButton) {
            int slot = slots.getOrDefault("genetics_button", -1);
            ItemStack geneticsButton = createGeneticsButtonItem(geneticsConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, geneticsButton);
            }
        }


        SecondPageItemConfig tasksConfig = secondPageItemConfigs.get("mini_tasks_button");
        if (tasksConfig != null && miniTaskManager != null && miniTaskManager.isEnabled()) {
            int slot = slots.getOrDefault("mini_tasks_button", -1);
            ItemStack tasksButton = createSecondPageItem(tasksConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, tasksButton);
            }
        }


        SecondPageItemConfig comfortConfig = secondPageItemConfigs.get("comfort_button");
        if (comfortConfig != null && pluginSettings != null && pluginSettings.comfort().enabled()) {
            int slot = slots.getOrDefault("comfort_button", -1);
            ItemStack comfortButton = createSecondPageItem(comfortConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, comfortButton);
            }
        }

        SecondPageItemConfig herdConfig = secondPageItemConfigs.get("herd_button");
        if (herdConfig != null && this.herdResonanceEnabled) {
            int slot = slots.getOrDefault("herd_button", -1);
            ItemStack herdButton = createSecondPageItem(herdConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, herdButton);
            }
        }
    }

    private String getBondThemeKey(int bondLevel) {
        if (bondLevel >= resBonusAmountBond) {
            return "bond_75_100";
        }
        if (bondLevel >= resRareItemBond) {
            return "bond_50_75";
        }
        if (bondLevel >= resMinBondToProduce) {
            return "bond_25_50";
        }
        return "bond_0_25";
    }

    private String getDecorationKey(int bondLevel) {
        if (bondLevel >= resRareItemBond) {
            return "decoration_gold";
        }
        if (bondLevel >= resMinBondToProduce) {
            return "decoration_silver";
        }
        if (bondLevel >= 25) {
            return "decoration_bronze";
        }
        return "decoration_base";
    }

    private void addSecondPageCornerDecorations(Inventory gui, String layoutType, AnimalData data) {
        int[] cornerSlots = getCornerSlots(layoutType);
        String themeKey = getBondThemeKey(data.getBondLevel());

        String primaryMaterialName = config.getString("decoration_themes." + themeKey + ".primary", "GRAY_STAINED_GLASS_PANE");
        String secondaryMaterialName = config.getString("decoration_themes." + themeKey + ".secondary", "LIGHT_GRAY_STAINED_GLASS_PANE");
        String accentMaterialName = config.getString("decoration_themes." + themeKey + ".accent", "WHITE_STAINED_GLASS_PANE");

        Material primaryMaterial = Material.matchMaterial(primaryMaterialName);
        Material secondaryMaterial = Material.matchMaterial(secondaryMaterialName);
        Material accentMaterial = Material.matchMaterial(accentMaterialName);

        if (primaryMaterial == null) primaryMaterial = Material.GRAY_STAINED_GLASS_PANE;
        if (secondaryMaterial == null) secondaryMaterial = Material.LIGHT_GRAY_STAINED_GLASS_PANE;
        if (accentMaterial == null) accentMaterial = Material.WHITE_STAINED_GLASS_PANE;

        String bondStatus = getBondStatus(data.getBondLevel());
        String decorKey = getDecorationKey(data.getBondLevel());

        Material[] materials = {primaryMaterial, secondaryMaterial, accentMaterial, primaryMaterial};

        for (int i = 0; i < cornerSlots.length && i < materials.length; i++) {
            int slot = cornerSlots[i];
            if (slot >= 0 && slot < gui.getSize()) {
                ItemStack decorItem = new ItemStack(materials[i]);
                ItemMeta meta = decorItem.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(getMessage(null, decorKey));
                    List<String> lore = new ArrayList<>();
                    lore.add(getMessage(null, "decoration_bond_level").replace("{bond}", String.valueOf(data.getBondLevel())));
                    lore.add(getMessage(null, "decoration_bond_status").replace("{status}", bondStatus));
                    meta.setLore(lore);

                    if (data.getBondLevel() >= resRareItemBond) {
                        meta.addEnchant(Enchantment.DURABILITY, 1, true);
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    }
                    decorItem.setItemMeta(meta);
                }
                gui.setItem(slot, decorItem);
            }
        }
    }

    private boolean canPlayerBondAnimal(Player player, UUID animalId) {
        if (maxAnimalsPerPlayer <= 0) return true;

        UUID playerId = player.getUniqueId();
        Set<UUID> animals = playerAnimals.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());

        animals.removeIf(id -> {
            Entity entity = Bukkit.getEntity(id);
            return entity == null || !entity.isValid();
        });

        if (animals.contains(animalId)) {
            return true;
        }

        if (animals.size() < maxAnimalsPerPlayer) {
            return true;
        }
        return false;
    }

    private boolean canPlayerBondAnimalByType(Player player, UUID animalId, EntityType animalType) {
        if (maxAnimalsPerPlayer > 0) {
            UUID playerId = player.getUniqueId();
            Set<UUID> animals = playerAnimals.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());

            animals.removeIf(id -> {
                Entity entity = Bukkit.getEntity(id);
                return entity == null || !entity.isValid();
            });

            if (animals.contains(animalId)) {
                return true;
            }

            if (animals.size() >= maxAnimalsPerPlayer) {
                return false;
            }
        }

        if (maxAnimalsPerType.containsKey(animalType)) {
            UUID playerId = player.getUniqueId();
            Map<EntityType, Set<UUID>> animalsByType = playerAnimalsByType.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            Set<UUID> animalsOfType = animalsByType.computeIfAbsent(animalType, k -> ConcurrentHashMap.newKeySet());

            animalsOfType.removeIf(id -> {
                Entity entity = Bukkit.getEntity(id);
                return entity == null || !entity.isValid();
            });

            if (animalsOfType.contains(animalId)) {
                return true;
            }

            int maxForType = maxAnimalsPerType.get(animalType);
            if (animalsOfType.size() >= maxForType) {
                return false;
            }
        }

        return true;
    }
}
