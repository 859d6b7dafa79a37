package evnorio.evnorio;
import evnorio.evnorio.storage.DatabaseManager;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

@SuppressWarnings("deprecation")
public class EvnoRio extends JavaPlugin implements Listener {

    private enum KillResult {
        SUCCESS,
        WRONG_TOOL,
        LEVEL_TOO_LOW
    }

    private enum CareState {
        STARVING, HUNGRY, READY, HAPPY, STABLE
    }

    // ============ CORE PROPERTIES ============
    private AnimalRidingSystem animalRidingSystem;
    private PluginCompatibility compatibility;
    private DropChanceHandler dropHandler;
    private DatabaseManager databaseManager;
    private MiniTaskManager miniTaskManager;

    // ============ DATA STORAGE ============
    /** Cache of animal data keyed by animal UUID */
    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();

    /** Maps numeric IDs to animal UUIDs */
    private final Map<Integer, UUID> animalIdMap = new ConcurrentHashMap<>();

    /** Reverse mapping for efficient lookups */
    private final Map<UUID, Integer> animalUuidToIdMap = new ConcurrentHashMap<>();

    /** Tracks animals that players have interacted with */
    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();

    // ============ PLAYER STATE MANAGEMENT ============
    private final Map<UUID, BondSyncSession> activeBondSyncPlayers = new ConcurrentHashMap<>();

    /** Players in active whistle cooldown */
    private final Map<UUID, Long> whistleCooldowns = new ConcurrentHashMap<>();

    private final Map<UUID, Long> careAlertCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastGuiOpen = new ConcurrentHashMap<>();

    private final Map<UUID, Map<UUID, Long>> comfortCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Map<UUID, Long>> herdPulseCooldowns = new ConcurrentHashMap<>();

    /** Performance metrics */
    @SuppressWarnings("unused")
    private int totalParticlesSpawned = 0;
    @SuppressWarnings("unused")
    private int totalSoundsPlayed = 0;

    /** Compatibility flags */
    private boolean disableRiding;
    private boolean enableParticles;
    private boolean disableHungerSystem;
    private boolean disableVanillaMilking;
    private boolean vanillaMilkingOverrideEnabled;
    private Set<String> vanillaMilkableAnimals;
    private double vanillaMilkingChance;
    private String vanillaMilkingFailureMsg;

    // ============ WATER SYSTEM ============
    private boolean waterSystemEnabled;
    private int thirstRestoreAmount;
    private Material waterItem;

    // ============ DISEASE SYSTEM ============
    private boolean diseaseSystemEnabled;
    private Material cureItem;

    private int[] getCornerSlots(String layoutType) {
        switch (layoutType.toLowerCase()) {
            case "small":
                return new int[]{0, 8, 18, 26};
            case "large":
                return new int[]{0, 8, 45, 53};
            case "medium":
                return new int[]{0, 8, 36, 44};
            default:
                return new int[]{0, 8, 45, 53};
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("evnorio.admin")) {
            sendAdminPatreonMessage(player);
            UpdateChecker updateChecker = new UpdateChecker(this, 117419);
            updateChecker.notifyPlayer(player);
        }

        if (miniTaskManager != null) {
            miniTaskManager.handlePlayerJoin(player);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        careAlertCooldowns.remove(playerId);
        whistleCooldowns.remove(playerId);
        comfortCooldowns.remove(playerId);

        herdPulseCooldowns.remove(playerId);

        lastGuiOpen.remove(playerId);
        cancelBondSyncSession(activeBondSyncPlayers.get(event.getPlayer().getUniqueId()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        if (!event.isSneaking()) {
            return;
        }

        BondSyncSession session = activeBondSyncPlayers.get(event.getPlayer().getUniqueId());
        if (session == null) {
            return;
        }

        resolveBondSyncSession(session, session.isInSweetSpot(), false);
    }

    private void consumeItem(final Player player, final org.bukkit.inventory.EquipmentSlot hand) {
        final ItemStack item = player.getInventory().getItem(hand);
        if (item == null || item.getAmount() <= 0) {
            return;
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            item.setAmount(item.getAmount() - 1);
        }
    }

    private void consumeWaterItem(final Player player, final org.bukkit.inventory.EquipmentSlot hand, final ItemStack item) {
        if (player.getGameMode() == GameMode.CREATIVE || item == null || item.getAmount() <= 0) {
            return;
        }

        if (item.getType() == Material.WATER_BUCKET) {
            player.getInventory().setItem(hand, new ItemStack(Material.BUCKET));
            return;
        }

        consumeItem(player, hand);
    }

    /**
     * Handles player interaction with animals.
     * Manages feeding, watering, riding, disease cures, and GUI opening.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) {
            return;
        }

        Entity clicked = event.getRightClicked();
        if (!(clicked instanceof Animals)) {
            return;
        }

        Animals animal = (Animals) clicked;
        if (!isWorldEnabled(animal.getWorld()) || isEntityTypeIgnored(animal.getType()) || !compatibility.isSupportedEntity(animal) || !animal.isValid()) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        boolean usingAir = itemInHand == null || itemInHand.getType() == Material.AIR;
        boolean validFeedItem = !usingAir && hasValidFeedItemForAnimal(player, animal);

        // Check if player is trying to feed with breeding item or it's a trading item
        if (shouldAllowVanillaUtilityInteraction(animal, itemInHand)) {
            return; // Allow vanilla interaction for breeding/trading
        }

        if (disableVanillaMilking && itemInHand != null && itemInHand.getType() == Material.BUCKET && isVanillaMilkableEntityType(animal.getType())) {
            event.setCancelled(true);
            return;
        }

        UUID animalId = animal.getUniqueId();
        AnimalData data = getOrCreateAnimalData(animalId);
        interactedAnimals.add(animalId);
        setLastAnimalMetadata(player, animal);

        if (player.isSneaking()) {
            event.setCancelled(true);
            openEnhancedAnimalGUI(player, animal);
            return;
        }

        if (waterSystemEnabled && itemInHand != null && itemInHand.getType() == waterItem) {
            event.setCancelled(true);
            if (data.getThirst() < data.getMaxThirst()) {
                int newThirst = Math.min(data.getMaxThirst(), data.getThirst() + thirstRestoreAmount);
                data.setThirst(newThirst);
                player.sendMessage(getMessage(player, "animal_watered").replace("{animal}", getAnimalDisplayName(animal)));
                if (enableParticles) {
                    animal.getWorld().spawnParticle(Particle.WATER_SPLASH, animal.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.0);
                    totalParticlesSpawned++;
                }
                animal.getWorld().playSound(animal.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1f, 1f);
                totalSoundsPlayed++;
                consumeWaterItem(player, event.getHand(), itemInHand);
                updateHungerDisplay(animal, data);
                saveAnimalData(animalId);
            } else {
                player.sendMessage(getMessage(player, "animal_not_thirsty").replace("{animal}", getAnimalDisplayName(animal)));
            }
            return;
        }

        if (diseaseSystemEnabled && itemInHand != null && itemInHand.getType() == cureItem) {
            event.setCancelled(true);
            if (data.isSick()) {
                data.setSick(false);
                player.sendMessage(getMessage(player, "animal_cured").replace("{animal}", getAnimalDisplayName(animal)));
                if (enableParticles) {
                    animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, animal.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.0);
                    totalParticlesSpawned++;
                }
                animal.getWorld().playSound(animal.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
                totalSoundsPlayed++;
                consumeItem(player, event.getHand());
                updateHungerDisplay(animal, data);
                saveAnimalData(animalId);
            } else {
                player.sendMessage(getMessage(player, "animal_not_sick").replace("{animal}", getAnimalDisplayName(animal)));
            }
            return;
        }

        if (validFeedItem) {
            event.setCancelled(true);
            startFeedingProcess(player, animal, animalId, data);
            return;
        }

        if (disableRiding) {
            return;
        }

        if (!usingAir) {
            return;
        }

        event.setCancelled(true);

        int requiredLevel = animalRidingSystem != null ? animalRidingSystem.getMinRidingLevel() : 6;
        int requiredHunger = animalRidingSystem != null ? animalRidingSystem.getMinHungerToRide() : 5;
        boolean hungerOkay = disableHungerSystem || data.getHunger() >= requiredHunger;
        boolean levelOkay = data.getLevel() >= requiredLevel;
        boolean canRide = levelOkay && hungerOkay;

        if (canRide) {
            if (!animal.getPassengers().isEmpty()) {
                player.sendMessage(getMessage(player, "animal_already_ridden"));
                return;
            }
            animalRidingSystem.startRidingCommand(player, animal, data);
        } else {
            String messageKey = levelOkay ? "ride_hunger_too_low" : "ride_level_too_low";
            player.sendMessage(getMessage(player, messageKey)
                    .replace("{animal}", getAnimalDisplayName(animal))
                    .replace("{required_level}", String.valueOf(requiredLevel))
                    .replace("{level}", String.valueOf(data.getLevel()))
                    .replace("{hunger}", String.valueOf(data.getHunger()))
                    .replace("{required_hunger}", String.valueOf(requiredHunger))
                    .replace("{max_hunger}", String.valueOf(data.getMaxHunger())));
        }
    }

    /**
     * Processes entity damage events to handle animal interactions.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity damaged = event.getEntity();
        if (!(damaged instanceof Animals))
            return;

        Animals animal = (Animals) damaged;

        Entity damager = event.getDamager();
        if (!(damager instanceof Player))
            return;

        Player player = (Player) damager;

        if (!isWorldEnabled(animal.getWorld()))
            return;

        if (isEntityTypeIgnored(animal.getType()))
            return;

        if (!isSupportedAnimal(animal)) {
            return;
        }

        UUID animalId = animal.getUniqueId();
        if (!interactedAnimals.contains(animalId)) {
            return;
        }

        final double finalDamage = event.getFinalDamage();

        if (finalDamage >= animal.getHealth()) {
            event.setCancelled(true);

            AnimalData data = getOrCreateAnimalData(animalId);

            KillResult result = validateKillAttempt(player, data, false);

            sendKillMessage(player, result);

            if (result == KillResult.SUCCESS) {
                List<ItemStack> drops = dropHandler.getDrops(animal, data, true);
                for (ItemStack item : drops) {
                    if (item != null) {
                        animal.getWorld().dropItemNaturally(animal.getLocation(), item);
                    }
                }
            } else {
                List<ItemStack> lowQualityDrops = dropHandler.getDrops(animal, data, false);
                for (ItemStack item : lowQualityDrops) {
                    if (item != null) {
                        animal.getWorld().dropItemNaturally(animal.getLocation(), item);
                    }
                }
            }

            playKillEffects(player, animal);

            removeAnimalData(animalId);
            animal.remove();
            saveAnimalData(animalId);
        }
    }

    /**
     * Handles entity death events.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Animals))
            return;

        Animals animal = (Animals) entity;

        if (!isWorldEnabled(animal.getWorld())) {
            UUID animalId = animal.getUniqueId();
            if (animalDataCache.containsKey(animalId)) {
                animalDataCache.remove(animalId);
                interactedAnimals.remove(animalId);
                removeAnimalFromAllPlayers(animalId);
                Integer uniqueId = animalUuidToIdMap.remove(animalId);
                if (uniqueId != null) {
                    animalIdMap.remove(uniqueId);
                }
                databaseManager.deleteAnimalDataAsync(animalId);
            }
            return;
        }

        UUID animalId = animal.getUniqueId();
        if (!interactedAnimals.contains(animalId)) {
            return;
        }

    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Check if the player is renaming an animal
        if (!player.hasMetadata("renamingAnimal"))
            return;

        event.setCancelled(true); // Cancel the chat event to prevent the message from going public

        String newName = event.getMessage().trim(); // Get the new name from the player's message

        if (newName.equalsIgnoreCase("cancel") || newName.equalsIgnoreCase("\u043e\u0442\u043c\u0435\u043d\u0430")) {
            player.removeMetadata("renamingAnimal", EvnoRio.this); // Remove the metadata (ensuring removal from the
                                                                        // correct plugin)
            player.sendMessage(getMessage(player, "rename_cancelled"));
            return;
        }

        // Rename the animal on the main thread
        new BukkitRunnable() {
            @Override
            public void run() {
                handleAnimalRename(player, newName);
            }
        }.runTask(this); // Run the task synchronously
    }

    @EventHandler
    public void onPlayerInteractEntityVanillaMilk(PlayerInteractEntityEvent event) {
        if (disableVanillaMilking || !vanillaMilkingOverrideEnabled) {
            return; // Vanilla milking disabled or override off, don't manage vanilla milking
        }

        // Check if interaction should be processed
        Entity clickedEntity = event.getRightClicked();
        if (!(clickedEntity instanceof Animals))
            return;

        Animals animal = (Animals) clickedEntity;
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND)
            return;

        if (!isWorldEnabled(animal.getWorld()))
            return;
        if (event.isCancelled())
            return;

        if (isEntityTypeIgnored(animal.getType()))
            return;

        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();

        // Only process milking with an empty bucket
        if (itemInHand == null || itemInHand.getType() != Material.BUCKET)
            return;

        // Check if the animal type is in the list of milkable animals from config
        String animalTypeKey = animal.getType().name().toUpperCase();
        if (!vanillaMilkableAnimals.contains(animalTypeKey)) {
            return;
        }

        // Calculate chance of successfully milking
        double randomValue = ThreadLocalRandom.current().nextDouble(100);
        if (randomValue >= vanillaMilkingChance) {
            String message = vanillaMilkingFailureMsg;
            message = message.replace("{animal_name}", getAnimalDisplayName(animal));
            player.sendMessage(ColorUtils.colorize(message));
            return;
        }

        // Give milk bucket
        ItemStack milkBucket = new ItemStack(Material.MILK_BUCKET);
        Map<Integer, ItemStack> notEmpty = player.getInventory().addItem(milkBucket);

        // Drop item if inventory is full
        if (!notEmpty.isEmpty()) {
            for (ItemStack item : notEmpty.values()) {
                animal.getWorld().dropItemNaturally(animal.getLocation(), item);
            }
        }

        // Remove empty bucket
        if (itemInHand.getAmount() == 1) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        } else {
            itemInHand.setAmount(itemInHand.getAmount() - 1);
        }

        // Play milking sound
        animal.getWorld().playSound(animal.getLocation(), Sound.ENTITY_COW_MILK, 1.0f, 1.0f);
        totalSoundsPlayed++;

        // Cancel event to prevent default action
        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerInteractEntityBlockVanillaMilk(PlayerInteractEntityEvent event) {
        if (!disableVanillaMilking) {
            return; // Only block milking when vanilla milking is disabled
        }

        Entity clickedEntity = event.getRightClicked();
        if (!(clickedEntity instanceof Animals))
            return;

        Animals animal = (Animals) clickedEntity;
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND)
            return;

        if (isEntityTypeIgnored(animal.getType()))
            return;

        // Only cows and mooshrooms are milked by vanilla
        if (!(animal.getType() == EntityType.COW || animal.getType() == EntityType.MUSHROOM_COW)) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();

        if (itemInHand.getType() == Material.BUCKET) {
            // Cancel the event to block vanilla milking
            event.setCancelled(true);
        }
    }

    private MetadataValue getOwnedMetadata(List<MetadataValue> metadataValues) {
        for (MetadataValue metadataValue : metadataValues) {
            if (metadataValue == null) {
                continue;
            }

            if (metadataValue.getOwningPlugin() != EvnoRio.this) {
                continue;
            }

            return metadataValue;
        }

        return null;
    }
}
