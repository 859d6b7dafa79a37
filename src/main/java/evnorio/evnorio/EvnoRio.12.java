package evnorio.evnorio;
import evnorio.evnorio.genetics.GeneticsMenuIntegration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class EvnoRio extends JavaPlugin implements Listener {
    private Map<String, Integer> secondPageSlotsSmall;
    private Map<String, Integer> secondPageSlotsMedium;
    private Map<String, Integer> secondPageSlotsLarge;

    private static final class HerdSnapshot {
        final UUID ownerId;
        final int totalAnimals;
        final int eligibleAnimals;
        final int tier;
        final double productionBonus;
        final double hungerProtectionChance;
        final int collectionBonusItems;

        private HerdSnapshot(UUID ownerId,
                             int totalAnimals,
                             int eligibleAnimals,
                             int tier,
                             double productionBonus,
                             double hungerProtectionChance,
                             int collectionBonusItems) {
            this.ownerId = ownerId;
            this.totalAnimals = totalAnimals;
            this.eligibleAnimals = eligibleAnimals;
            this.tier = tier;
            this.productionBonus = productionBonus;
            this.hungerProtectionChance = hungerProtectionChance;
            this.collectionBonusItems = collectionBonusItems;
        }

        boolean isActive() {
            return tier > 0 && eligibleAnimals > 0;
        }
    }

    private PluginCompatibility compatibility;
    private AnimalHomeManager animalHomeManager;
    private MiniTaskManager miniTaskManager;
    private PluginSettings pluginSettings;

    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<UUID, Long>> comfortCooldowns = new ConcurrentHashMap<>();

    private boolean enableParticles;

    private int totalParticlesSpawned = 0;
    private int totalSoundsPlayed = 0;

    private boolean geneticsSystemEnabled;

    private boolean herdResonanceEnabled;
    private int herdResonanceRadius;
    private int herdTierOneAnimals;
    private int herdMinBond;
    private int herdMinHungerPercent;

    private boolean herdPulseEnabled;
    private int herdPulseBondBoost;
    private int herdPulseHungerBoost;
    private int herdPulseMaxAffectedAnimals;

    private boolean herdRewardEnabled;
    private String herdRewardType;
    private String herdRewardId;
    private int herdRewardAmount;
    private int herdRewardMinTier;
    private double herdRewardChance;

    private String processSecondPagePlaceholders(String text, Animals animal, AnimalData data, Player viewer) {
        if (text == null) {
            return "";
        }

        PluginSettings.ComfortSettings comfort = pluginSettings != null
                ? pluginSettings.comfort()
                : new PluginSettings.ComfortSettings(true, 60, 2, 1, 0.12, 40);
        long comfortSeconds = viewer != null
                ? getComfortCooldownSeconds(viewer.getUniqueId(), animal.getUniqueId())
                : 0L;

        HerdSnapshot herdSnapshot = getHerdSnapshot(animal);
        long herdCooldownSeconds = viewer != null
                ? getHerdPulseCooldownSeconds(viewer.getUniqueId(), animal.getUniqueId())
                : 0L;
        String comfortStatus = comfortSeconds > 0
                ? "Cooling down (" + comfortSeconds + "s)"
                : "Ready";
        String herdStatus = getHerdStatusText(herdSnapshot);

        String processed = text
                .replace("{comfort_status}", comfortStatus)
                .replace("{comfort_seconds}", String.valueOf(comfortSeconds))
                .replace("{comfort_bond_gain}", String.valueOf(Math.max(0, comfort.bondGain())))
                .replace("{comfort_hunger_gain}", String.valueOf(Math.max(0, comfort.hungerBoost())))
                .replace("{comfort_resource_chance}", String.format(Locale.US, "%.0f%%", comfort.bonusResourceChance() * 100D))
                .replace("{herd_status}", herdStatus)
                .replace("{herd_tier}", String.valueOf(herdSnapshot.tier))
                .replace("{herd_total}", String.valueOf(herdSnapshot.totalAnimals))
                .replace("{herd_eligible}", String.valueOf(herdSnapshot.eligibleAnimals))
                .replace("{herd_bonus}", String.format(Locale.US, "%.0f%%", herdSnapshot.productionBonus * 100D))
                .replace(
                        "{herd_pulse_status}",
                        herdCooldownSeconds > 0 ? "Cooling down (" + herdCooldownSeconds + "s)" : "Ready")
                .replace("{herd_pulse_seconds}", String.valueOf(herdCooldownSeconds));

        return applyViewerPlaceholders(viewer, processEnhancedPlaceholders(processed, animal, data));
    }

    private ItemStack createBondBonusesItem(EvnoRio.SecondPageItemConfig config, Animals animal, AnimalData data) {
        List<String> lore = config.lore.stream()
                .map(line -> processEnhancedPlaceholders(line, animal, data))
                .map(ColorUtils::colorize)
                .collect(Collectors.toList());

        return MenuItemFactory.create(
                config.material != null ? config.material : Material.DIAMOND,
                config.customModelData,
                processEnhancedPlaceholders(config.display, animal, data),
                lore,
                false);
    }

    private Map<String, Integer> getSecondPageSlots(String layoutType) {
        switch (layoutType.toLowerCase()) {
            case "small": return secondPageSlotsSmall;
            case "medium": return secondPageSlotsMedium;
            case "large": return secondPageSlotsLarge;
            default: return new HashMap<>();
        }
    }

    private void handleSecondPageClick(Player player, Animals animal, int slot, ItemStack clickedItem) {
        int guiSize = getGUISize(animal);
        String layoutType = getGUILayoutType(guiSize);
        Map<String, Integer> slots = getSecondPageSlots(layoutType);
        AnimalData data = getOrCreateAnimalData(animal.getUniqueId());

        int backButtonSlot = slots.getOrDefault("back_button", -1);
        if (slot == backButtonSlot) {
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 0.3f, 1.2f);
            openEnhancedAnimalGUI(player, animal);
            return;
        }

        int animalHomeSlot = slots.getOrDefault("animal_home", -1);
        if (slot == animalHomeSlot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
            if (animalHomeManager != null && animalHomeManager.isPremiumEnabled()) {
                animalHomeManager.openHomeGUI(player, animal);
            } else {
                player.sendMessage(getMessage(player, "animal_home_gui_premium_locked"));
                player.sendMessage(ColorUtils.colorize("&7Upgrade: &b&n" +
                        getCommercialConfigValue("commercial.purchase-url",
                                "https://store.example/premium")));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            }
            return;
        }

        int careStatusSlot = slots.getOrDefault("care_status", -1);
        if (slot == careStatusSlot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.3f);
            player.sendMessage(getMessage(player, "care_status_clicked")
                    .replace("{animal}", getAnimalDisplayName(animal))
                    .replace("{status}", getCareStatusLabel(data))
                    .replace("{favorite_food}", getFavoriteFoodName(animal)));
            return;
        }

        int geneticsSlot = slots.getOrDefault("genetics_button", -1);
        if (slot == geneticsSlot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
            if (!isPremiumAnimalHomeEnabled()) {
                player.sendMessage(getMessage(player, "genetics.menu_premium_required"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
                return;
            }
            if (!geneticsSystemEnabled) {
                return;
            }
            GeneticsMenuIntegration.openGeneticsFromMainMenu(player, animal.getUniqueId());
            return;
        }

        int miniTasksSlot = slots.getOrDefault("mini_tasks_button", -1);
        if (slot == miniTasksSlot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.15f);
            if (miniTaskManager != null) {
                miniTaskManager.openGui(player);
            }
            return;
        }

        int comfortSlot = slots.getOrDefault("comfort_button", -1);
        if (slot == comfortSlot) {
            handleComfortAction(player, animal, data);
            return;
        }

        int herdSlot = slots.getOrDefault("herd_button", -1);
        if (slot == herdSlot) {
            handleHerdPulseAction(player, animal, data);
        }
    }

    private long getComfortCooldownSeconds(UUID playerId, UUID animalId) {
        if (pluginSettings == null) {
            return 0L;
        }

        PluginSettings.ComfortSettings comfort = pluginSettings.comfort();
        if (!comfort.enabled() || comfort.cooldownSeconds() <= 0) {
            return 0L;
        }

        Map<UUID, Long> playerCooldowns = comfortCooldowns.get(playerId);
        if (playerCooldowns == null) {
            return 0L;
        }

        long lastUse = playerCooldowns.getOrDefault(animalId, 0L);
        long remainingMs = (comfort.cooldownSeconds() * 1000L) - (System.currentTimeMillis() - lastUse);
        // Round up so a partial second still shows as at least one second left
        return remainingMs > 0 ? Math.max(1L, (remainingMs + 999L) / 1000L) : 0L;
    }

    private void setComfortCooldown(UUID playerId, UUID animalId) {
        comfortCooldowns.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                .put(animalId, System.currentTimeMillis());
    }

    private void handleComfortAction(Player player, Animals animal, AnimalData data) {
        if (pluginSettings == null || !pluginSettings.comfort().enabled()) {
            player.sendMessage(getMessage(player, "comfort_disabled"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.6f);
            return;
        }

        PluginSettings.ComfortSettings comfort = pluginSettings.comfort();
        long cooldownSeconds = getComfortCooldownSeconds(player.getUniqueId(), animal.getUniqueId());
        if (cooldownSeconds > 0) {
            player.sendMessage(getMessage(player, "comfort_cooldown")
                    .replace("{seconds}", String.valueOf(cooldownSeconds)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
            return;
        }

        int oldBond = data.getBondLevel();
        int oldHunger = data.getHunger();

        if (comfort.bondGain() > 0) {
            data.setBondLevel(oldBond + comfort.bondGain());
        }
        if (comfort.hungerBoost() > 0) {
            data.setHunger(oldHunger + comfort.hungerBoost());
        }

        boolean bonusRewarded = data.getBondLevel() >= comfort.bonusResourceMinBond()
                && comfort.bonusResourceChance() > 0
                && ThreadLocalRandom.current().nextDouble() < comfort.bonusResourceChance();
        if (bonusRewarded) {
            bonusRewarded = addResourceToAnimal(animal, data, 1);
        }

        setComfortCooldown(player.getUniqueId(), animal.getUniqueId());
        interactedAnimals.add(animal.getUniqueId());
        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.COMFORT_ANIMAL, animal.getType(), 1.0);
        }

        if (enableParticles) {
            animal.getWorld().spawnParticle(
                    Particle.HEART,
                    animal.getLocation().add(0, 1, 0),
                    8,
                    0.35,
                    0.45,
                    0.35,
                    0.02
            );
            totalParticlesSpawned++;
        }

        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.75f, 1.35f);
        totalSoundsPlayed++;

        player.sendMessage(getMessage(player, "comfort_used")
                .replace("{animal}", getAnimalDisplayName(animal))
                .replace("{bond_gain}", String.valueOf(Math.max(0, data.getBondLevel() - oldBond)))
                .replace("{hunger_gain}", String.valueOf(Math.max(0, data.getHunger() - oldHunger))));

        if (bonusRewarded) {
            player.sendMessage(getMessage(player, "comfort_bonus_resource")
                    .replace("{animal}", getAnimalDisplayName(animal)));
        }

        refreshGUI(player, animal);
    }

    private void handleHerdPulseAction(Player player, Animals animal, AnimalData data) {
        if (!herdResonanceEnabled || !herdPulseEnabled) {
            player.sendMessage(getMessage(player, "herd_disabled"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.6f);
            return;
        }

        HerdSnapshot snapshot = getHerdSnapshot(animal);
        if (!snapshot.isActive()) {
            player.sendMessage(getMessage(player, "herd_not_ready")
                    .replace("{eligible}", String.valueOf(snapshot.eligibleAnimals))
                    .replace("{required}", String.valueOf(herdTierOneAnimals)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
            return;
        }

        long cooldownSeconds = getHerdPulseCooldownSeconds(player.getUniqueId(), animal.getUniqueId());
        if (cooldownSeconds > 0) {
            player.sendMessage(getMessage(player, "herd_pulse_cooldown")
                    .replace("{seconds}", String.valueOf(cooldownSeconds)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
            return;
        }

        UUID ownerId = snapshot.ownerId;
        if (ownerId == null) {
            player.sendMessage(getMessage(player, "herd_not_ready")
                    .replace("{eligible}", "0")
                    .replace("{required}", String.valueOf(herdTierOneAnimals)));
            return;
        }

        List<Animals> affected = new ArrayList<>();
        for (UUID trackedId : playerAnimals.getOrDefault(ownerId, Collections.emptySet())) {
            if (affected.size() >= herdPulseMaxAffectedAnimals) {
                break;
            }

            Entity entity = Bukkit.getEntity(trackedId);
            if (!(entity instanceof Animals targetAnimal) || !targetAnimal.isValid() || !targetAnimal.getWorld().equals(animal.getWorld())) {
                continue;
            }

            if (targetAnimal.getLocation().distanceSquared(animal.getLocation()) > (herdResonanceRadius * herdResonanceRadius)) {
                continue;
            }

            AnimalData targetData = getAnimalData(trackedId);
            if (targetData == null || targetData.getBondLevel() < herdMinBond || getHungerPercent(targetData) < herdMinHungerPercent) {
                continue;
            }

            targetData.setBondLevel(targetData.getBondLevel() + herdPulseBondBoost);
            targetData.setHunger(targetData.getHunger() + herdPulseHungerBoost);
            updateHungerDisplay(targetAnimal, targetData);
            if (compatibility != null) {
                compatibility.syncModelState(targetAnimal, targetData, true);
            }
            saveAnimalData(trackedId);
            affected.add(targetAnimal);
        }

        setHerdPulseCooldown(player.getUniqueId(), animal.getUniqueId());

        if (enableParticles) {
            for (Animals target : affected) {
                target.getWorld().spawnParticle(
                        Particle.END_ROD,
                        target.getLocation().add(0, 1, 0),
                        8,
                        0.25,
                        0.35,
                        0.25,
                        0.02
                );
            }
            totalParticlesSpawned += affected.size() * 8;
        }

        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 1.2f);
        totalSoundsPlayed++;

        player.sendMessage(getMessage(player, "herd_pulse_used")
                .replace("{tier}", String.valueOf(snapshot.tier))
                .replace("{affected}", String.valueOf(affected.size()))
                .replace("{bond_bonus}", String.valueOf(herdPulseBondBoost))
                .replace("{hunger_bonus}", String.valueOf(herdPulseHungerBoost)));

        if (herdRewardEnabled && compatibility != null && compatibility.isMMOItemsEnabled()
                && snapshot.tier >= herdRewardMinTier
                && herdRewardChance > 0
                && ThreadLocalRandom.current().nextDouble() < herdRewardChance) {

            ItemStack reward = compatibility.createMMOItem(herdRewardType, herdRewardId, herdRewardAmount);
            if (reward != null) {
                Map<Integer, ItemStack> leftovers = player.getInventory().addItem(reward);
                for (ItemStack leftover : leftovers.values()) {
                    animal.getWorld().dropItemNaturally(animal.getLocation(), leftover);
                }

                player.sendMessage(getMessage(player, "herd_reward_received")
                        .replace(
                                "{item}",
                                reward.hasItemMeta() && reward.getItemMeta() != null && reward.getItemMeta().hasDisplayName()
                                        ? reward.getItemMeta().getDisplayName()
                                        : formatMaterialName(reward.getType())));
            }
        }

        sendActionBar(player, ColorUtils.colorize(
                getMessageTemplate(player, "herd_pulse_actionbar")
                        .replace("{tier}", String.valueOf(snapshot.tier))
                        .replace("{eligible}", String.valueOf(snapshot.eligibleAnimals))
                        .replace("{total}", String.valueOf(snapshot.totalAnimals))));

        refreshGUI(player, animal);
    }

    private ItemStack createAnimalHomeItem(EvnoRio.SecondPageItemConfig config, Animals animal, AnimalData data, Player viewer) {
        boolean animalHomePremium = animalHomeManager != null && animalHomeManager.isPremiumEnabled();
        List<String> lore = buildSecondPageLore(config.lore, animal, data, viewer);

        List<String> premiumSection = animalHomePremium ? config.lorePremiumEnabled : config.lorePremiumLocked;
        lore.addAll(buildSecondPageLore(premiumSection, animal, data, viewer));

        return MenuItemFactory.create(
                config.material != null ? config.material : Material.REDSTONE_BLOCK,
                config.customModelData,
                processSecondPagePlaceholders(config.display, animal, data, viewer),
                lore,
                animalHomePremium && config.addGlowWhenPremium);
    }

    private ItemStack createDetailedInfoItem(EvnoRio.SecondPageItemConfig config, Animals animal, AnimalData data) {
        List<String> lore = config.lore.stream()
                .map(line -> processEnhancedPlaceholders(line, animal, data))
                .map(ColorUtils::colorize)
                .collect(Collectors.toList());

        return MenuItemFactory.create(
                config.material != null ? config.material : Material.BOOK,
                config.customModelData,
                processEnhancedPlaceholders(config.display, animal, data),
                lore,
                false);
    }

    private ItemStack createGeneticsButtonItem(EvnoRio.SecondPageItemConfig config, Animals animal, AnimalData data, Player viewer) {
        boolean geneticsAvailable = GeneticsMenuIntegration.canPlayerUseGenetics(viewer);
        List<String> lore = buildSecondPageLore(config.lore, animal, data, viewer);

        List<String> premiumSection = geneticsAvailable ? config.lorePremiumEnabled : config.lorePremiumLocked;
        lore.addAll(buildSecondPageLore(premiumSection, animal, data, viewer));

        return MenuItemFactory.create(
                config.material != null ? config.material : Material.PURPLE_DYE,
                config.customModelData,
                processSecondPagePlaceholders(config.display, animal, data, viewer),
                lore,
                geneticsAvailable && config.addGlowWhenPremium);
    }
}
