package evnorio.evnorio;

import evnorio.evnorio.api.quest.QuestManager;
import evnorio.evnorio.genetics.GeneticsMenuIntegration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class EvnoRio extends JavaPlugin implements Listener {

    // ==========================================
    // ПОЛЕ ДЛЯ GUI ЦВЕТОВ
    // ==========================================
    private ColorSelectionGUI colorSelectionGUI;
    private PluginCompatibility compatibility;
    private AnimalHomeManager animalHomeManager;
    private static final Logger LOGGER = Logger.getLogger("EvnoRio");
    
    // Кэш для часто используемых конфигурационных значений
    private static final String PAGE_2_SUFFIX = ChatColor.GRAY + "[Page 2]";
    
    
    
    // Оптимизированные структуры данных для управления связями игрок-животное
    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<EntityType, Set<UUID>>> playerAnimalsByType = new ConcurrentHashMap<>();
    
    // Кулдауны для предотвращения спама
    private final Map<UUID, Long> lastGuiOpen = new ConcurrentHashMap<>();
    
    private final Map<UUID, UUID> animalOwners = new ConcurrentHashMap<>();
    
    
    
    private final Map<EntityType, Integer> maxAnimalsPerType = new HashMap<>();
    
    
    private FileConfiguration config;
    
    
   
    
   private int totalGUIOpens = 0;
    private int totalFeedingActions = 0;

    // ==========================================
    // PERFORMANCE: CONFIGURATION CACHE
    // ==========================================
    // Дополнительные переменные для кэширования
    private int maxLevel;
    private boolean disableResourceCollection;
    
    private boolean enableParticles;
    private int maxAnimalsPerPlayer;
    private int resMinBondToProduce;
    private int killRequiredLevel;
    
    // Кэш для анимаций и эффектов
    private boolean guiAnimationsEnabled;
    private boolean guiOpenSoundEnabled;
    private boolean guiLevelUpEffectEnabled;
    
    // Кэш для GUI настроек
    private String animalHomeGUITitle;
    
    
    
    // Кэш для часто используемых GUI элементов
    private final Map<String, GUIItemConfig> guiItemConfigCache = new HashMap<>();
    
    // Кэш для периметров GUI
    private List<Integer> guiBorderSmall;
    private List<Integer> guiBorderMedium;
    private List<Integer> guiBorderLarge;
    
	// ==========================================
    // UTILITY CLASSES
    // ==========================================
    
    private static class FeedingOutcome {
       final int hungerRestored;
        final int bondGained;
       final boolean favoriteFood;
        final boolean bonusResource;
        final boolean leveledUp;

        FeedingOutcome(int hungerRestored, int bondGained, boolean favoriteFood, boolean bonusResource, boolean leveledUp) {
          this.hungerRestored = hungerRestored;
            this.bondGained = bondGained;
            this.favoriteFood = favoriteFood;
            this.bonusResource = bonusResource;
            this.leveledUp = leveledUp;
       }
    }

    private void addAnimalToPlayer(Player player, UUID animalId, EntityType animalType) {
        UUID playerId = player.getUniqueId();
        playerAnimals.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet()).add(animalId);
        animalOwners.put(animalId, playerId);

        if (animalType != null) {
            Map<EntityType, Set<UUID>> animalsByType = playerAnimalsByType
                    .computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            animalsByType.computeIfAbsent(animalType, k -> ConcurrentHashMap.newKeySet())
                    .add(animalId);
        }

        interactedAnimals.add(animalId);
    }

    private void updateLegacyQuestProgress(Player player, Animals animal, AnimalData data) {
        UUID playerId = player.getUniqueId();
        List<Animals> trackedAnimals = getTrackedAnimalsForPlayer(playerId);

        QuestManager.completeQuest(playerId, QuestManager.QuestType.FIRST_BOND);

        if (data.getFeedCount() >= 10) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.FEED_10);
        }

        if (data.getBondLevel() >= 50) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.BOND_50);
        }

        if (data.getBondLevel() >= 100) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.BOND_100);
        }

        if (data.getLevel() >= 5) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.LEVEL_5);
        }

        if (data.getLevel() >= 10) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.LEVEL_10);
        }

        if (isExoticAnimal(animal.getType())) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.EXOTIC_TAME);
        }

        if (trackedAnimals.size() >= 3) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.COLLECT_3);
        }

        if (trackedAnimals.size() >= 10) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.COLLECT_10);
        }

        long maxedAnimals = trackedAnimals.stream()
                .map(trackedAnimal -> getAnimalData(trackedAnimal.getUniqueId()))
                .filter(Objects::nonNull)
                .filter(trackedData -> trackedData.getLevel() >= 10)
                .count();
        if (maxedAnimals >= 5) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.MASTER_TRAINER);
        }
    }

    private boolean isExoticAnimal(EntityType type) {
        switch (type) {
            case OCELOT:
            case POLAR_BEAR:
            case TURTLE:
            case PANDA:
            case FOX:
            case BEE:
            case STRIDER:
                return true;
            default:
                return false;
        }
    }

    private void addAnimalToPlayer(Player player, UUID animalId) {
        addAnimalToPlayer(player, animalId, null);
    }


    // ==========================================
    // GUI ACTION HANDLING (ENHANCED)
    // ==========================================

    private void handleGUIAction(Player player, Animals animal, GUIAction action, int slot) {
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            player.closeInventory();
            return;
        }

        UUID animalId = animal.getUniqueId();
        AnimalData data = getAnimalData(animalId);
        
        if (data == null) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            player.closeInventory();
            return;
        }

        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

        switch (action) {
            case FEED:
                if (!player.hasPermission("evnorio.feed")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                feedAnimalInGUI(player, animal, animalId, data);
                refreshGUI(player, animal);
                break;
                
            case KILL:
                if (!player.hasPermission("evnorio.kill")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                if (data.getLevel() < killRequiredLevel) {
                    player.sendMessage(getMessage(player, "kill_level_required")
                        .replace("{level}", String.valueOf(killRequiredLevel)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                openKillConfirmationGUI(player, animal, data);
                break;
                
            case UPGRADE:
                if (!player.hasPermission("evnorio.upgrade")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                if (data.getLevel() >= maxLevel) {
                    player.sendMessage(getMessage(player, "animal_already_max_level")
                        .replace("{animal}", getAnimalDisplayName(animal)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                if (!canPlayerBondAnimal(player, animalId)) {
                    player.sendMessage(getMessage(player, "limit_reached_upgrade")
                        .replace("{limit}", String.valueOf(maxAnimalsPerPlayer)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                upgradeAnimal(player, animal, animalId, data);
                break;
                
            case COLLECT:
                if (!player.hasPermission("evnorio.collect")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                if (disableResourceCollection) {
                    player.sendMessage(ColorUtils.colorize("&cResource collection is disabled."));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                if (data.getBondLevel() >= resMinBondToProduce) {
                    collectResources(player, animal, animalId, data);
                    refreshGUI(player, animal);
                } else {
                    player.sendMessage(getMessage(player, "no_resources"));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                }
                break;
                
            case RENAME:
                if (!player.hasPermission("evnorio.rename")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                initiateAnimalRename(player, animal);
                break;
                
            case INFO:
                if (!player.hasPermission("evnorio.info")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                sendAnimalInfo(player, animal, data);
                break;
            
            // ОБРАБОТКА ДЕЙСТВИЯ ЦВЕТОВ
            case NAME_COLOR:
                if (!player.hasPermission("evnorio.rename")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                colorSelectionGUI.openColorSelectionGUI(player, animal);
                break;
                
            case PAGE2:
                openSecondPageGUI(player, animal);
                break;

            case GENETICS:
                player.closeInventory();
                GeneticsMenuIntegration.openGeneticsFromMainMenu(player, animal.getUniqueId());
                break;

            default:
                // Other actions are not handled here
                break;
        }
    }

    public void refreshGUI(Player player, Animals animal) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline() && animal.isValid()) {
                    Inventory topInv = player.getOpenInventory().getTopInventory();
                    if (topInv.getHolder() == null) {
                        String title = player.getOpenInventory().getTitle();
                        if (title.contains(PAGE_2_SUFFIX)) {
                            openSecondPageGUI(player, animal);
                        } else if (title.equals(animalHomeGUITitle)) {
                            animalHomeManager.openHomeGUI(player, animal);
                        } else {
                            openEnhancedAnimalGUI(player, animal);
                        }
                    }
                }
            }
        }.runTaskLater(this, 1L);
    }

    private void sendAnimalInfo(Player player, Animals animal, AnimalData data) {
        player.sendMessage(getMessage(player, "info_header").replace("{animal}", getAnimalDisplayName(animal)));
        player.sendMessage(getMessage(player, "info_level").replace("{level}", String.valueOf(data.getLevel()))
                .replace("{max_level}", String.valueOf(maxLevel)));
        player.sendMessage(getMessage(player, "info_hunger").replace("{hunger}", String.valueOf(data.getHunger()))
                .replace("{max_hunger}", String.valueOf(data.getMaxHunger())));
        player.sendMessage(getMessage(player, "info_bond").replace("{bond}", String.valueOf(data.getBondLevel())));
        player.sendMessage(getMessage(player, "info_resources").replace("{resources}", String.valueOf(data.getResourceCount())));
        player.sendMessage(getMessage(player, "info_feedings").replace("{feed_count}", String.valueOf(data.getFeedCount())));
        if (data.getCustomName() != null) {
            String renderedName = ColorUtils.colorize(data.getCustomName());
            player.sendMessage(getMessage(player, "info_name").replace("{name}", renderedName));
        }
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);
    }

    // ==========================================
    // ENHANCED GUI SYSTEM
    // ==========================================

    public void openEnhancedAnimalGUI(Player player, Animals animal) {
        // Проверка кулдауна для предотвращения спама
        long now = System.currentTimeMillis();
        if (lastGuiOpen.containsKey(player.getUniqueId()) &&
            now - lastGuiOpen.get(player.getUniqueId()) < 50) { // 50ms минимальный интервал
            return;
        }
        lastGuiOpen.put(player.getUniqueId(), now);
        
        totalGUIOpens++;

        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        try {
            UUID animalId = animal.getUniqueId();
            AnimalData data = getOrCreateAnimalData(animalId);

            int guiSize = getGUISize(animal);
            String layoutType = getGUILayoutType(guiSize);
            String title = getGUITitle(animal, layoutType);

            Inventory gui = Bukkit.createInventory(null, guiSize, ColorUtils.colorize(title));

            populateEnhancedGUIItems(gui, player, animal, data, layoutType);
            populateEnhancedGUIDecoration(gui, layoutType, data);

            player.openInventory(gui);
            setLastAnimalMetadata(player, animal);

            // Упрощенные эффекты в зависимости от настроек
            if (enableParticles && guiAnimationsEnabled) {
                if (guiOpenSoundEnabled) {
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
                }
                if (guiLevelUpEffectEnabled) {
                    animal.getWorld().spawnParticle(
                        Particle.ENCHANTMENT_TABLE,
                        animal.getLocation().add(0, 1, 0),
                        15, 0.5, 0.5, 0.5, 0.1
                    );
                }
            }

        } catch (Exception e) {
            player.sendMessage(ColorUtils.colorize("&c❌ Ошибка при открытии интерфейса: " + e.getMessage()));
            LOGGER.log(Level.WARNING, "Failed to open animal GUI", e);
        }
    }

    private void populateEnhancedGUIItems(Inventory gui, Player player, Animals animal, AnimalData data, String layoutType) {
        for (Map.Entry<String, GUIItemConfig> entry : guiItemConfigCache.entrySet()) {
            String itemKey = entry.getKey();
            GUIItemConfig itemConfig = entry.getValue();
            
            // Unknown layouts leave the item out
            int position = switch (layoutType) {
                case "medium" -> itemConfig.positionMedium;
                case "large" -> itemConfig.positionLarge;
                case "small" -> itemConfig.positionSmall;
                default -> -1;
            };

            if (position >= 0 && position < gui.getSize()) {
                try {
                    ItemStack item = createEnhancedGUIItem(player, animal, data, itemKey, itemConfig);
                    if (item != null) {
                        gui.setItem(position, item);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to create GUI item " + itemKey, e);
                }
            }
        }

        // Add optional page 2 button
        if (config.contains("gui.items.page2_action")) {
            String page2MaterialName = config.getString("gui.items.page2_action.material", "PAPER");
            int page2CustomModelData = config.getInt("gui.items.page2_action.customModelData", 0);
            String page2Display = config.getString("gui.items.page2_action.display", "&a→ &lPage 2");
            List<String> page2Lore = config.getStringList("gui.items.page2_action.lore");
            int page2SmallPos = config.getInt("gui.items.page2_action.positions.small", 40);
            int page2MediumPos = config.getInt("gui.items.page2_action.positions.medium", 40);
            int page2LargePos = config.getInt("gui.items.page2_action.positions.large", 40);

            int page2Position = switch (layoutType.toLowerCase()) {
                case "medium" -> page2MediumPos;
                case "large" -> page2LargePos;
                case "small" -> page2SmallPos;
                default -> 40;
            };

            Material page2Material = Material.matchMaterial(page2MaterialName);
            if (page2Material == null) {
                page2Material = Material.PAPER;
            }

            List<String> lore = page2Lore.stream()
                    .map(ColorUtils::colorize)
                    .collect(Collectors.toList());

            ItemStack page2Item = MenuItemFactory.create(
                    page2Material,
                    page2CustomModelData,
                    page2Display,
                    lore,
                    false
            );

            if (page2Position >= 0 && page2Position < gui.getSize()) {
                gui.setItem(page2Position, page2Item);
            }
        }
    }

    private ItemStack createEnhancedGUIItem(Player viewer, Animals animal, AnimalData data, String itemType, GUIItemConfig itemConfig) {
        String display = addAnimatedElements(itemConfig.display, data);
        List<String> processedLore = itemConfig.lore.stream()
                .map(line -> processEnhancedPlaceholders(line, animal, data))
                .map(line -> applyViewerPlaceholders(viewer, line))
                .map(line -> addProgressBars(line, data))
                .map(ColorUtils::colorize)
                .collect(Collectors.toList());

        addDynamicLore(processedLore, itemType, data);

        return MenuItemFactory.create(
                itemConfig.material != null ? itemConfig.material : Material.STONE,
                itemConfig.customModelData,
                applyViewerPlaceholders(viewer, processEnhancedPlaceholders(display, animal, data)),
                processedLore,
                shouldAddGlow(itemType, data)
        );
    }

    private void populateEnhancedGUIDecoration(Inventory gui, String layoutType, AnimalData data) {
        List<Integer> borderSlots = switch (layoutType) {
            case "medium" -> guiBorderMedium;
            case "large" -> guiBorderLarge;
            case "small" -> guiBorderSmall;
            default -> Collections.emptyList();
        };

        String themeKey = getBondThemeKey(data.getBondLevel());
        String primaryMaterialName = config.getString("decoration_themes." + themeKey + ".primary", "GRAY_STAINED_GLASS_PANE");
        Material decorMaterial = getMaterialSafely(primaryMaterialName, Material.GRAY_STAINED_GLASS_PANE);

        for (int slot : borderSlots) {
            if (slot >= 0 && slot < gui.getSize()) {
                ItemStack decorItem = new ItemStack(decorMaterial);
                ItemMeta meta = decorItem.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.RESET + " ");
                    decorItem.setItemMeta(meta);
                }
                gui.setItem(slot, decorItem);
            }
        }

        addSpecialDecorations(gui, layoutType, data);
    }

    private void startFeedingProcess(Player player, Animals animal, UUID animalId, AnimalData data) {
        totalFeedingActions++;

        ItemStack item = player.getInventory().getItemInMainHand();

        if (data.getHunger() >= data.getMaxHunger()) {
            player.sendMessage(getMessage(player, "animal_already_full").replace("{animal}", getAnimalDisplayName(animal)));
            return;
        }

        if (!canPlayerBondAnimalByType(player, animalId, animal.getType())) {
            int maxForType = maxAnimalsPerType.getOrDefault(animal.getType(), maxAnimalsPerPlayer);
            player.sendMessage(getMessage(player, "limit_reached_by_type")
                    .replace("{type}", animal.getType().name())
                    .replace("{limit}", String.valueOf(maxForType)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        FeedingOutcome outcome = applyFeeding(player, animal, animalId, data, item);
        sendFeedingOutcomeMessages(player, animal, data, outcome, false);
    }

    private void feedAnimalInGUI(Player player, Animals animal, UUID animalId, AnimalData data) {
        ItemStack item = player.getInventory().getItemInMainHand();
        String animalType = getAnimalTypeKey(animal);
        List<String> feedItems = config.getStringList("animals." + animalType + ".feed_items");

        if (item == null || item.getAmount() <= 0 ||
                compatibility == null || !compatibility.isValidFeedItem(item, feedItems)) {
            player.sendMessage(getMessage(player, "no_gui_feed_item"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        if (data.getHunger() >= data.getMaxHunger()) {
            player.sendMessage(getMessage(player, "animal_already_full").replace("{animal}", getAnimalDisplayName(animal)));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        FeedingOutcome outcome = applyFeeding(player, animal, animalId, data, item);
        sendFeedingOutcomeMessages(player, animal, data, outcome, true);
    }

    private static enum GUIAction {
        FEED, KILL, UPGRADE, COLLECT, RENAME, INFO, NAME_COLOR, UNKNOWN, PAGE2, GENETICS,
COMFORT
    }

}
