package evnorio.evnorio;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class EvnoRio extends JavaPlugin implements Listener {
    private PluginCompatibility compatibility;
    private final Map<UUID, BondSyncSession> activeBondSyncPlayers = new ConcurrentHashMap<>();
    private final Set<UUID> activeBondSyncAnimals = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    private FileConfiguration config;
    private int totalParticlesSpawned = 0;
    private int totalSoundsPlayed = 0;
    private boolean enableParticles;
    private int resMinBondToProduce;
    private int resRareItemBond;
    private int resBonusAmountBond;
    private int resBonusMinAmount;
    private int resBonusMaxAmount;
    private boolean bondSyncEnabled;
    private boolean bondSyncCloseInventory;
    private int bondSyncDurationTicks;
    private int bondSyncUpdateIntervalTicks;
    private int bondSyncBarLength;
    private int bondSyncSweetSpotSize;
    private int bondSyncSuccessBonusItems;
    private int bondSyncLegendaryBonusItems;
    private int bondSyncSuccessBondBonus;
    private boolean guiBondParticlesEnabled;

    private static final class HerdSnapshot {
        final UUID ownerId;
        final int totalAnimals;
        final int eligibleAnimals;
        final int tier;
        final double productionBonus;
        final double hungerProtectionChance;
        final int collectionBonusItems;

        private HerdSnapshot(UUID ownerId, int totalAnimals, int eligibleAnimals, int tier, double productionBonus,
                double hungerProtectionChance, int collectionBonusItems) {
            this.ownerId = ownerId;
            this.totalAnimals = totalAnimals;
            this.eligibleAnimals = eligibleAnimals;
            this.tier = tier;
            this.productionBonus = productionBonus;
            this.hungerProtectionChance = hungerProtectionChance;
            this.collectionBonusItems = collectionBonusItems;
        }

        boolean isActive() {
            if (this.tier > 0 && this.eligibleAnimals > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private String getBondStatus(int bondLevel) {
        if (bondLevel >= this.resRareItemBond) {
            return getMessage(null, "bond_status_legendary");
        } else if (bondLevel >= this.resMinBondToProduce) {
            return getMessage(null, "bond_status_strong");
        } else if (bondLevel >= 25) {
            return getMessage(null, "bond_status_moderate");
        } else {
            return getMessage(null, "bond_status_weak");
        }
    }

    private ItemStack getResourceItem(Animals animal, AnimalData data) {
        enforceResourceLimit(animal, data);

        String animalType = animal.getType().name().toLowerCase();
        List<String> resourceItems = this.config.getStringList("animals." + animalType + ".resource_items");

        if (resourceItems.isEmpty()) {
            return null;
        }

        String resourceItem = selectResourceItem(animal, data, resourceItems);
        int amount = data.getResourceCount();

        if (data.getBondLevel() >= this.resBonusAmountBond) {
            int bonus;
            if (this.resBonusMaxAmount > this.resBonusMinAmount) {
                bonus = this.random.nextInt(this.resBonusMaxAmount - this.resBonusMinAmount + 1) + this.resBonusMinAmount;
            } else {
                bonus = this.resBonusMinAmount;
            }
            amount += bonus;
        }

        HerdSnapshot herdSnapshot = getHerdSnapshot(animal);
        if (herdSnapshot.isActive() && herdSnapshot.collectionBonusItems > 0) {
            amount += herdSnapshot.collectionBonusItems;
        }

        return createConfiguredResourceItem(animal, resourceItem, Math.max(1, amount));
    }

    private String selectResourceItem(Animals animal, AnimalData data, List<String> resourceItems) {
        if (animal instanceof Sheep) {
            return selectSheepResourceItem(resourceItems);
        }

        return (data.getBondLevel() >= this.resRareItemBond && resourceItems.size() > 1)
                ? resourceItems.get(1)
                : resourceItems.get(0);
    }

    private String selectSheepResourceItem(List<String> resourceItems) {
        for (String resourceItem : resourceItems) {
            if (isWoolResource(resourceItem)) {
                return resourceItem;
            }
        }

        return resourceItems.get(0);
    }

    private Material resolveResourceMaterial(Animals animal, String resourceItem) {
        if (animal instanceof Sheep sheep && isWoolResource(resourceItem)) {
            return getSheepWoolMaterial(sheep);
        }

        return getMaterialSafely(resourceItem, Material.STONE);
    }

    private ItemStack createConfiguredResourceItem(Animals animal, String resourceItem, int amount) {
        if (resourceItem != null && resourceItem.toLowerCase(Locale.ROOT).startsWith("mmoitems:")) {
            String[] parts = resourceItem.split(":", 3);
            if (parts.length == 3 && this.compatibility != null && this.compatibility.isMMOItemsEnabled()) {
                ItemStack mmoItem = this.compatibility.createMMOItem(parts[1], parts[2], amount);
                if (mmoItem != null) {
                    return mmoItem;
                }
            }
        }

        Material resourceType = resolveResourceMaterial(animal, resourceItem);
        return new ItemStack(resourceType, amount);
    }

    private boolean isWoolResource(String resourceItem) {
        if (resourceItem == null || resourceItem.isBlank()) {
            return false;
        }

        String normalizedName = resourceItem.trim().toUpperCase(Locale.ROOT);
        if (normalizedName.startsWith("MINECRAFT:")) {
            normalizedName = normalizedName.substring("MINECRAFT:".length());
        }

        return "WOOL".equals(normalizedName) || normalizedName.endsWith("_WOOL");
    }

    private Material getSheepWoolMaterial(Sheep sheep) {
        String woolMaterialName = sheep.getColor().name() + "_WOOL";
        return getMaterialSafely(woolMaterialName, Material.WHITE_WOOL);
    }

    private boolean startBondSyncCollection(Player player, Animals animal, UUID animalId, AnimalData data,
            ItemStack resource) {
        if (!this.bondSyncEnabled || resource == null) {
            return false;
        }

        UUID playerId = player.getUniqueId();
        if (this.activeBondSyncPlayers.containsKey(playerId)) {
            player.sendMessage(getMessage(player, "bond_sync_already_active"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
            this.totalSoundsPlayed++;
            return true;
        }

        if (!this.activeBondSyncAnimals.add(animalId)) {
            player.sendMessage(getMessage(player, "bond_sync_busy").replace("{animal}", getAnimalDisplayName(animal)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
            this.totalSoundsPlayed++;
            return true;
        }

        int barLength = Math.max(5, this.bondSyncBarLength);
        int sweetSpotSize = Math.min(Math.max(1, this.bondSyncSweetSpotSize), barLength - 1);
        int maxStart = Math.max(0, barLength - sweetSpotSize);
        int sweetSpotStart = ThreadLocalRandom.current().nextInt(maxStart + 1);
        BondSyncSession session = new BondSyncSession(
                playerId,
                animalId,
                data,
                resource.clone(),
                barLength,
                sweetSpotStart,
                sweetSpotStart + sweetSpotSize - 1);
        this.activeBondSyncPlayers.put(playerId, session);

        if (this.bondSyncCloseInventory) {
            player.closeInventory();
        }

        player.sendMessage(getMessage(player, "bond_sync_start").replace("{animal}", getAnimalDisplayName(animal)));
        player.sendMessage(getMessage(player, "bond_sync_hint"));
        player.sendTitle(
                getMessage(player, "bond_sync_title"),
                getMessage(player, "bond_sync_subtitle").replace("{animal}", getAnimalDisplayName(animal)),
                5,
                Math.max(20, this.bondSyncDurationTicks),
                10);
        player.playSound(animal.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.7f, 1.25f);
        this.totalSoundsPlayed++;
        sendBondSyncActionBar(player, animal, session);

        session.task = new BukkitRunnable() {
            @Override
            public void run() {
                tickBondSyncSession(session);
            }
        }.runTaskTimer(this, this.bondSyncUpdateIntervalTicks, this.bondSyncUpdateIntervalTicks);

        return true;
    }

    private void tickBondSyncSession(BondSyncSession session) {
        if (session == null || session.resolved) {
            return;
        }

        Player player = Bukkit.getPlayer(session.playerId);
        Entity entity = Bukkit.getEntity(session.animalId);
        if (player == null || !player.isOnline() || !(entity instanceof Animals animal) || !animal.isValid()) {
            cancelBondSyncSession(session);
            return;
        }

        session.elapsedTicks += this.bondSyncUpdateIntervalTicks;
        sendBondSyncActionBar(player, animal, session);
        playBondSyncAmbientEffects(animal, session);

        if (session.elapsedTicks >= this.bondSyncDurationTicks) {
            resolveBondSyncSession(session, false, true);
            return;
        }

        advanceBondSyncCursor(session);
    }

    private void advanceBondSyncCursor(BondSyncSession session) {
        int nextCursor = session.cursor + session.direction;
        if (nextCursor >= session.barLength || nextCursor < 0) {
            session.direction *= -1;
            nextCursor = session.cursor + session.direction;
        }

        session.cursor = Math.max(0, Math.min(session.barLength - 1, nextCursor));
    }

    private void resolveBondSyncSession(BondSyncSession session, boolean success, boolean timedOut) {
        if (session == null || session.resolved) {
            return;
        }

        session.resolved = true;
        if (session.task != null) {
            session.task.cancel();
        }

        this.activeBondSyncPlayers.remove(session.playerId);
        this.activeBondSyncAnimals.remove(session.animalId);

        Player player = Bukkit.getPlayer(session.playerId);
        Entity entity = Bukkit.getEntity(session.animalId);
        if (player == null || !player.isOnline() || !(entity instanceof Animals animal) || !animal.isValid()) {
            return;
        }

        int bonusItems = 0;
        int bondBonus = 0;
        ItemStack payout = session.baseResource.clone();

        if (success) {
            bonusItems = getBondSyncBonusItems(session.data);
            payout.setAmount(Math.max(1, payout.getAmount() + bonusItems));

            bondBonus = Math.max(0, this.bondSyncSuccessBondBonus);
            if (bondBonus > 0) {
                session.data.setBondLevel(Math.min(100, session.data.getBondLevel() + bondBonus));
            }
        }

        giveCollectedResource(player, animal, payout);
        session.data.setResourceCount(0);
        updateHungerDisplay(animal, session.data);
        saveAnimalData(session.animalId);

        sendActionBar(player, " ");
        if (success) {
            player.sendMessage(getMessage(player, "bond_sync_success")
                    .replace("{bonus_amount}", String.valueOf(Math.max(0, bonusItems)))
                    .replace("{item}", formatMaterialName(session.baseResource.getType()))
                    .replace("{bond_bonus}", String.valueOf(Math.max(0, bondBonus))));
            playBondSyncSuccessEffects(animal);
        } else {
            player.sendMessage(getMessage(player, timedOut ? "bond_sync_timeout" : "bond_sync_fail")
                    .replace("{animal}", getAnimalDisplayName(animal)));
            playBondSyncMissEffects(animal, timedOut);
        }
    }

    private void cancelBondSyncSession(BondSyncSession session) {
        if (session == null || session.resolved) {
            return;
        }

        session.resolved = true;
        if (session.task != null) {
            session.task.cancel();
        }
        this.activeBondSyncPlayers.remove(session.playerId);
        this.activeBondSyncAnimals.remove(session.animalId);

        Player player = Bukkit.getPlayer(session.playerId);
        if (player != null && player.isOnline()) {
            sendActionBar(player, " ");
        }
    }

    private void clearBondSyncSessions() {
        for (BondSyncSession session : new ArrayList<>(this.activeBondSyncPlayers.values())) {
            cancelBondSyncSession(session);
        }
        this.activeBondSyncPlayers.clear();
        this.activeBondSyncAnimals.clear();
    }

    private int getBondSyncBonusItems(AnimalData data) {
        if (data != null && data.getBondLevel() >= this.resBonusAmountBond) {
            return Math.max(0, this.bondSyncLegendaryBonusItems);
        }

        return Math.max(0, this.bondSyncSuccessBonusItems);
    }

    private void sendBondSyncActionBar(Player player, Animals animal, BondSyncSession session) {
        String rawMessage = getMessageTemplate(player, "bond_sync_actionbar")
                .replace("{animal}", getAnimalDisplayName(animal))
                .replace("{bar}", buildBondSyncBar(session))
                .replace("{time}", String.format(Locale.US, "%.1f",
                        Math.max(0.0, (this.bondSyncDurationTicks - session.elapsedTicks) / 20.0)));
        sendActionBar(player, ColorUtils.colorize(rawMessage));
    }

    private String buildBondSyncBar(BondSyncSession session) {
        StringBuilder bar = new StringBuilder("&#808080[");
        for (int i = 0; i < session.barLength; i++) {
            if (i == session.cursor) {
                bar.append(session.isInSweetSpot() ? "&#FFD700O" : "&#F08080O");
            } else if (i >= session.sweetSpotStart && i <= session.sweetSpotEnd) {
                bar.append("&#98FB98=");
            } else {
                bar.append("&#555555-");
            }
        }
        bar.append("&#808080]");
        return bar.toString();
    }

    private void sendActionBar(Player player, String message) {
        if (player == null || !player.isOnline()) {
            return;
        }

        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(message));
    }

    private void giveCollectedResource(Player player, Animals animal, ItemStack resource) {
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(resource);
        for (ItemStack item : overflow.values()) {
            animal.getWorld().dropItemNaturally(animal.getLocation(), item);
        }

        String itemName = resource.hasItemMeta() && resource.getItemMeta() != null
                && resource.getItemMeta().hasDisplayName()
                        ? resource.getItemMeta().getDisplayName()
                        : formatMaterialName(resource.getType());

        player.sendMessage(getMessage(player, "resources_collected")
                .replace("{amount}", String.valueOf(resource.getAmount()))
                .replace("{item}", itemName));

        player.playSound(animal.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
        this.totalSoundsPlayed++;

        if (this.enableParticles && this.guiBondParticlesEnabled) {
            animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                    animal.getLocation().add(0, 1, 0),
                    10, 0.3, 0.3, 0.3, 0);
            this.totalParticlesSpawned++;
        }
    }

    private String formatMaterialName(Material material) {
        return material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private String formatResourceLimit(int limit) {
        return limit <= 0 ? getMessage(null, "unlimited") : String.valueOf(limit);
    }

    private String formatResourceSpace(int remaining) {
        return remaining == Integer.MAX_VALUE ? getMessage(null, "unlimited") : String.valueOf(Math.max(0, remaining));
    }

    private void playBondSyncAmbientEffects(Animals animal, BondSyncSession session) {
        if (this.enableParticles) {
            Location center = animal.getLocation().clone().add(0, 1.1, 0);
            double angle = session.elapsedTicks * 0.25;
            spawnBondSyncDust(animal.getWorld(),
                    center.clone().add(Math.cos(angle) * 0.65, 0.18, Math.sin(angle) * 0.65),
                    getBondSyncPrimaryColor(animal), 1.1f);
            spawnBondSyncDust(animal.getWorld(),
                    center.clone().add(Math.cos(angle + Math.PI) * 0.65, 0.18, Math.sin(angle + Math.PI) * 0.65),
                    getBondSyncSecondaryColor(animal), 1.0f);
            this.totalParticlesSpawned += 2;
        }

        if (session.elapsedTicks % Math.max(4, this.bondSyncUpdateIntervalTicks * 2) == 0) {
            float pitch = 0.8f + (session.cursor / (float) Math.max(1, session.barLength));
            animal.getWorld().playSound(animal.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.35f, pitch);
            this.totalSoundsPlayed++;
        }
    }

    private void playBondSyncSuccessEffects(Animals animal) {
        World world = animal.getWorld();
        Location center = animal.getLocation().clone().add(0, 1.1, 0);

        if (this.enableParticles) {
            spawnBondSyncRing(world, center, getBondSyncPrimaryColor(animal), 0.7, 12);
            spawnBondSyncRing(world, center.clone().add(0, 0.25, 0), getBondSyncSecondaryColor(animal), 1.0, 16);
            world.spawnParticle(Particle.HEART, center.clone().add(0, 0.25, 0), 10, 0.3, 0.3, 0.3, 0);
            world.spawnParticle(Particle.END_ROD, center, 18, 0.35, 0.35, 0.35, 0.02);
            this.totalParticlesSpawned += 56;
        }

        world.playSound(animal.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.9f, 1.2f);
        world.playSound(animal.getLocation(), Sound.BLOCK_AMETHYST_CLUSTER_BREAK, 0.8f, 1.6f);
        this.totalSoundsPlayed += 2;
    }

    private void playBondSyncMissEffects(Animals animal, boolean timedOut) {
        animal.getWorld().playSound(animal.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.75f,
                timedOut ? 0.6f : 0.8f);
        this.totalSoundsPlayed++;

        if (this.enableParticles) {
            animal.getWorld().spawnParticle(Particle.SMOKE_NORMAL, animal.getLocation().add(0, 1, 0),
                    8, 0.25, 0.25, 0.25, 0.01);
            this.totalParticlesSpawned++;
        }
    }

    private void spawnBondSyncRing(World world, Location center, Color color, double radius, int points) {
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2 * i) / points;
            Location point = center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            spawnBondSyncDust(world, point, color, 1.2f);
        }
    }

    private void spawnBondSyncDust(World world, Location location, Color color, float size) {
        Particle.DustOptions options = new Particle.DustOptions(color, size);
        world.spawnParticle(Particle.REDSTONE, location, 1, 0, 0, 0, 0, options);
    }

    private Color getBondSyncPrimaryColor(Animals animal) {
        if (animal instanceof Sheep sheep && sheep.getColor() != null && sheep.getColor().getColor() != null) {
            return sheep.getColor().getColor();
        }

        return switch (animal.getType()) {
            case PIG -> Color.fromRGB(255, 182, 193);
            case COW -> Color.fromRGB(139, 94, 60);
            case CHICKEN -> Color.fromRGB(255, 244, 214);
            case WOLF -> Color.fromRGB(180, 190, 205);
            case HORSE -> Color.fromRGB(124, 78, 52);
            case RABBIT -> Color.fromRGB(190, 170, 145);
            case LLAMA -> Color.fromRGB(215, 196, 158);
            case CAT -> Color.fromRGB(245, 214, 110);
            case BEE -> Color.fromRGB(255, 208, 64);
            case GOAT -> Color.fromRGB(228, 228, 228);
            default -> Color.fromRGB(135, 206, 235);
        };
    }

    private Color getBondSyncSecondaryColor(Animals animal) {
        return switch (animal.getType()) {
            case PIG -> Color.fromRGB(255, 240, 245);
            case COW, HORSE, LLAMA -> Color.fromRGB(255, 224, 178);
            case CHICKEN -> Color.fromRGB(255, 215, 0);
            case WOLF, CAT -> Color.fromRGB(173, 216, 230);
            case BEE -> Color.fromRGB(255, 255, 153);
            case GOAT -> Color.fromRGB(200, 255, 255);
            default -> Color.fromRGB(255, 255, 255);
        };
    }
}
