package evnorio.evnorio;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class EvnoRio extends JavaPlugin implements Listener {

    private MiniTaskManager miniTaskManager;
    private PluginSettings pluginSettings;
    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> whistleCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> animalOwners = new ConcurrentHashMap<>();
    private FileConfiguration config;
    private int totalSoundsPlayed = 0;
    private int resMinBondToProduce;
    private int favoriteFoodBonusHunger;
    private int careReportDefaultRadius;
    private int careReportMaxRadius;
    private int careReportMaxEntries;
    private boolean careSystemEnabled;
    private int favoriteFoodBonusBond;
    private double favoriteFoodBonusResourceChance;

    private int careHungryPercent;
    private int careStarvingPercent;
    private int careHappyHungerPercent;

    private int careHappyBondThreshold;

    private enum CareState {
        STARVING,
        HUNGRY,
        READY,
        HAPPY,
        STABLE
    }

    private static class CareReportEntry {
        final Animals animal;
        final AnimalData data;
        final CareState state;
        final double distance;

        CareReportEntry(Animals animal, AnimalData data, CareState state, double distance) {
            this.animal = animal;
            this.data = data;
            this.state = state;
            this.distance = distance;
        }
    }

    private void handleCareCommand(Player player, String[] args) {
        int radius = careReportDefaultRadius;
        if (args.length > 1) {
            try {
                radius = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                player.sendMessage(getMessage(player, "care_report_invalid_radius").replace("{input}", args[1]));
                return;
            }
        }
        radius = Math.max(1, Math.min(radius, careReportMaxRadius));

        java.util.List<CareReportEntry> entries = new java.util.ArrayList<>();
        int hungryCount = 0;
        int starvingCount = 0;
        int readyCount = 0;
        for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof Animals animal) || !animal.isValid() || !isWorldEnabled(animal.getWorld())) {
                continue;
            }
            if (isEntityTypeIgnored(animal.getType()) || !isSupportedAnimal(animal)) {
                continue;
            }

            AnimalData data = getAnimalDataForCare(animal);
            CareState state = getCareState(data);
            if (state == CareState.HUNGRY) {
                hungryCount++;
            } else if (state == CareState.STARVING) {
                starvingCount++;
            } else if (state == CareState.READY) {
                readyCount++;
            }

            entries.add(new CareReportEntry(animal, data, state, Math.sqrt(player.getLocation().distanceSquared(animal.getLocation()))));
        }

        if (entries.isEmpty()) {
            player.sendMessage(getMessage(player, "care_report_empty").replace("{radius}", String.valueOf(radius)));
            return;
        }

        entries.sort(Comparator
            .comparingInt((CareReportEntry entry) -> getCareStatePriority(entry.state))
            .thenComparingDouble(entry -> entry.distance)
            .thenComparing(entry -> getAnimalDisplayName(entry.animal), String.CASE_INSENSITIVE_ORDER));

        player.sendMessage(getMessage(player, "care_report_header")
            .replace("{radius}", String.valueOf(radius))
            .replace("{count}", String.valueOf(entries.size())));
        player.sendMessage(getMessage(player, "care_report_summary")
            .replace("{hungry}", String.valueOf(hungryCount))
            .replace("{starving}", String.valueOf(starvingCount))
            .replace("{ready}", String.valueOf(readyCount)));

        int limit = Math.min(careReportMaxEntries, entries.size());
        for (int i = 0; i < limit; i++) {
            CareReportEntry entry = entries.get(i);
            player.sendMessage(getMessage(player, "care_report_entry")
                .replace("{icon}", getCareStatusIcon(entry.state))
                .replace("{animal}", getAnimalDisplayName(entry.animal))
                .replace("{status}", getCareStatusLabel(entry.data))
                .replace("{hunger}", String.valueOf(entry.data.getHunger()))
                .replace("{max_hunger}", String.valueOf(entry.data.getMaxHunger()))
                .replace("{bond}", String.valueOf(entry.data.getBondLevel()))
                .replace("{resources}", String.valueOf(entry.data.getResourceCount()))
                .replace("{distance}", String.format(Locale.US, "%.1f", entry.distance)));
        }
        if (entries.size() > limit) {
            player.sendMessage(getMessage(player, "care_report_more")
                .replace("{count}", String.valueOf(entries.size() - limit)));
        }
    }

    private void handleWhistleCommand(Player player, String[] args) {
        if (pluginSettings == null || !pluginSettings.whistle().enabled()) {
            player.sendMessage(getMessage(player, "whistle_disabled"));
            return;
        }

        PluginSettings.WhistleSettings settings = pluginSettings.whistle();
        long now = System.currentTimeMillis();
        long lastUse = whistleCooldowns.getOrDefault(player.getUniqueId(), 0L);
        long cooldownMillis = settings.cooldownSeconds() * 1000L;
        if (cooldownMillis > 0L && (now - lastUse) < cooldownMillis) {
            long secondsLeft = Math.max(1L, (cooldownMillis - (now - lastUse) + 999L) / 1000L);
            player.sendMessage(getMessage(player, "whistle_cooldown")
                .replace("{seconds}", String.valueOf(secondsLeft)));
            return;
        }

        int radius = settings.defaultRadius();
        if (args.length > 1) {
            try {
                radius = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                player.sendMessage(getMessage(player, "care_report_invalid_radius").replace("{input}", args[1]));
                return;
            }
        }
        radius = Math.max(1, Math.min(radius, settings.maxRadius()));

        Set<UUID> ownedAnimals = playerAnimals.getOrDefault(player.getUniqueId(), Collections.emptySet());
        if (ownedAnimals.isEmpty()) {
            player.sendMessage(getMessage(player, "whistle_no_animals"));
            return;
        }

        java.util.List<Animals> candidates = new java.util.ArrayList<>();
        for (UUID animalId : ownedAnimals) {
            Entity entity = Bukkit.getEntity(animalId);
            if (!(entity instanceof Animals animal) || !animal.isValid()) {
                continue;
            }
            if (isEntityTypeIgnored(animal.getType()) || !isSupportedAnimal(animal)) {
                continue;
            }
            if (settings.requireSameWorld() && !animal.getWorld().equals(player.getWorld())) {
                continue;
            }
            if (animal.getWorld().equals(player.getWorld())
                && player.getLocation().distanceSquared(animal.getLocation()) > (double) radius * radius) {
                continue;
            }

            AnimalData data = animalDataCache.get(animalId);
            if (data != null && data.getBondLevel() >= settings.minBond()) {
                candidates.add(animal);
            }
        }

        if (candidates.isEmpty()) {
            player.sendMessage(getMessage(player, "whistle_no_animals"));
            return;
        }

        candidates.sort(Comparator.comparingDouble(animal -> animal.getWorld().equals(player.getWorld())
            ? animal.getLocation().distanceSquared(player.getLocation())
            : Double.MAX_VALUE));

        int recalled = 0;
        for (Animals animal : candidates) {
            if (recalled >= settings.maxAnimals()) {
                break;
            }

            Location safeSpot = findWhistleArrivalSpot(player, recalled, settings.safeSearchRadius());
            if (safeSpot == null) {
                break;
            }

            animal.teleport(safeSpot);
            animal.setVelocity(player.getLocation().getDirection().multiply(0.05));
            updateHungerDisplay(animal, animalDataCache.get(animal.getUniqueId()));
            recalled++;
        }

        if (recalled <= 0) {
            player.sendMessage(getMessage(player, "whistle_no_animals"));
            return;
        }

        whistleCooldowns.put(player.getUniqueId(), now);

        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.USE_WHISTLE, null, 1.0);
        }

        Particle whistleParticle = resolveParticle(settings.particle(), Particle.PORTAL);
        player.getWorld().spawnParticle(whistleParticle, player.getLocation().add(0, 1.2, 0), 18, 0.35, 0.4, 0.35, 0.08);
        Sound whistleSound = resolveSound(settings.sound(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
        player.playSound(player.getLocation(), whistleSound, 0.9f, 1.1f);
        player.sendMessage(getMessage(player, "whistle_called")
            .replace("{count}", String.valueOf(recalled))
            .replace("{radius}", String.valueOf(radius)));
    }

    private Location findWhistleArrivalSpot(Player player, int index, int searchRadius) {
        Location base = player.getLocation().clone();
        int[][] preferredOffsets = new int[][]{
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {2, 0}, {-2, 0}, {0, 2}, {0, -2},
            {1, 1}, {-1, 1}, {1, -1}, {-1, -1}
        };

        if (index < preferredOffsets.length) {
            int[] offset = preferredOffsets[index];
            Location candidate = base.clone().add(offset[0], 0, offset[1]);
            Location safe = toSafeGround(candidate);
            if (safe != null) {
                return safe;
            }
        }

        for (int yOffset = -1; yOffset <= 2; yOffset++) {
            for (int radius = 0; radius <= searchRadius; radius++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // only check the outer ring of each radius
                        if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) {
                            continue;
                        }

                        Location candidate = base.clone().add(x, yOffset, z);
                        Location safe = toSafeGround(candidate);
                        if (safe != null) {
                            return safe;
                        }
                    }
                }
            }
        }

        return null;
    }

    private Location toSafeGround(Location candidate) {
        Location blockLocation = candidate.getBlock().getLocation();
        Block feet = blockLocation.getBlock();
        Block head = blockLocation.clone().add(0, 1, 0).getBlock();
        Block ground = blockLocation.clone().add(0, -1, 0).getBlock();

        if (!feet.getType().isAir()) {
            return null;
        }
        if (!head.getType().isAir()) {
            return null;
        }
        if (!ground.getType().isSolid()) {
            return null;
        }

        return blockLocation.add(0.5, 0, 0.5);
    }

    private Sound resolveSound(String rawName, Sound fallback) {
        if (rawName == null || rawName.isBlank()) {
            return fallback;
        }

        try {
            return Sound.valueOf(rawName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    private void playConfiguredSound(Animals animal, String rawName, Sound fallback, float volume, float pitch) {
        if (animal == null || !animal.isValid()) {
            return;
        }

        Sound sound = resolveSound(rawName, fallback);
        animal.getWorld().playSound(animal.getLocation(), sound, volume, pitch);
        totalSoundsPlayed++;

    }

    private AnimalData getAnimalDataForCare(Animals animal) {
        UUID animalId = animal.getUniqueId();
        if (animalDataCache.containsKey(animalId) || interactedAnimals.contains(animalId)) {
            return getOrCreateAnimalData(animalId);
        }
        return createPreviewAnimalData();
    }

    private AnimalData createPreviewAnimalData() {
        return createConfiguredAnimalData(true);
    }

    private CareState getCareState(AnimalData data) {
        int hungerPercent = data.getMaxHunger() <= 0
            ? 0
            : (int) Math.round((data.getHunger() * 100.0) / data.getMaxHunger());

        if (hungerPercent <= careStarvingPercent) {
            return CareState.STARVING;
        }
        if (hungerPercent <= careHungryPercent) {
            return CareState.HUNGRY;
        }
        if (data.getResourceCount() > 0 && data.getBondLevel() >= resMinBondToProduce) {
            return CareState.READY;
        }
        if (hungerPercent >= careHappyHungerPercent && data.getBondLevel() >= careHappyBondThreshold) {
            return CareState.HAPPY;
        }
        return CareState.STABLE;
    }

    private int getCareStatePriority(CareState state) {
        return switch (state) {
            case STARVING -> 0;
            case HUNGRY -> 1;
            case READY -> 2;
            case HAPPY -> 3;
            case STABLE -> 4;
        };
    }

    private String getCareStatusKey(CareState state) {
        return switch (state) {
            case STARVING -> "care_status_starving";
            case HUNGRY -> "care_status_hungry";
            case READY -> "care_status_ready";
            case HAPPY -> "care_status_happy";
            case STABLE -> "care_status_stable";
        };
    }

    private String getCareStatusLabel(AnimalData data) {
        CareState state = getCareState(data);
        return getMessage(null, getCareStatusKey(state));
    }

    private String getCareStatusIcon(CareState state) {
        return switch (state) {
            case STARVING -> "&c[!]";
            case HUNGRY -> "&6[-]";
            case READY -> "&a[+]";
            case HAPPY -> "&b[*]";
            case STABLE -> "&7[=]";
        };
    }

    private String getCareStatusIcon(AnimalData data) {
        return getCareStatusIcon(getCareState(data));
    }

    private String getCareTip(Animals animal, AnimalData data) {
        CareState state = getCareState(data);
        return switch (state) {
            case STARVING -> getMessage(null, "care_tip_starving");
            case HUNGRY -> getMessage(null, "care_tip_hungry")
                .replace("{favorite_food}", getFavoriteFoodName(animal));
            case READY -> getMessage(null, "care_tip_ready");
            case HAPPY -> getMessage(null, "care_tip_happy")
                .replace("{favorite_food}", getFavoriteFoodName(animal));
            case STABLE -> getMessage(null, "care_tip_stable")
                .replace("{favorite_food}", getFavoriteFoodName(animal));
        };
    }

    private Material getFavoriteFoodMaterial(Animals animal) {
        if (!careSystemEnabled) {
            return null;
        }

        String animalTypeKey = getAnimalTypeKey(animal);
        List<String> feedItems = config.getStringList("animals." + animalTypeKey + ".feed_items");
        if (feedItems.isEmpty()) {
            return null;
        }

        // each animal picks a stable favorite from its feed list based on its UUID
        int index = Math.floorMod(animal.getUniqueId().hashCode(), feedItems.size());
        Material favorite = Material.matchMaterial(feedItems.get(index));
        if (favorite != null) {
            return favorite;
        }

        for (String feedItemName : feedItems) {
            Material fallback = Material.matchMaterial(feedItemName);
            if (fallback != null) {
                return fallback;
            }
        }

        return null;
    }

    private boolean isFavoriteFood(Animals animal, Material material) {
        Material favorite = getFavoriteFoodMaterial(animal);
        return favorite != null && favorite == material;
    }

    private String getFavoriteFoodName(Animals animal) {
        Material favorite = getFavoriteFoodMaterial(animal);
        return favorite != null ? formatMaterialName(favorite.name()) : "None";
    }

    private String getFavoriteFoodBonusSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append("+").append(favoriteFoodBonusHunger).append(" hunger, +")
            .append(favoriteFoodBonusBond).append("% bond");
        if (favoriteFoodBonusResourceChance > 0.0) {
            summary.append(", ").append(String.format(Locale.US, "%.0f", favoriteFoodBonusResourceChance))
                .append("% bonus resource chance");
        }
        return summary.toString();
    }

    private String getOwnerName(Animals animal) {
        UUID trackedOwner = animalOwners.get(animal.getUniqueId());
        if (trackedOwner != null) {
            Player owner = Bukkit.getPlayer(trackedOwner);
            if (owner != null) {
                return owner.getName();
            }
            OfflinePlayer offlineOwner = Bukkit.getOfflinePlayer(trackedOwner);
            if (offlineOwner.getName() != null) {
                return offlineOwner.getName();
            }
        }

        if (animal instanceof Tameable tameable) {
            return tameable.getOwner() != null && tameable.getOwner().getName() != null
                ? tameable.getOwner().getName()
                : "None";
        }
        return "None";
    }

    private UUID resolveAnimalOwnerId(Animals animal) {
        if (animal == null) {
            return null;
        }

        UUID trackedOwner = animalOwners.get(animal.getUniqueId());
        if (trackedOwner != null) {
            return trackedOwner;
        }

        if (animal instanceof Tameable tameable && tameable.getOwner() != null) {
            return tameable.getOwner().getUniqueId();
        }

        return null;
    }

    private int getHungerPercent(AnimalData data) {
        if (data == null || data.getMaxHunger() <= 0) {
            return 0;
        }
        return (int) Math.round((data.getHunger() * 100.0) / data.getMaxHunger());
    }
}
