package evnorio.evnorio.genetics;

import evnorio.evnorio.EvnoRio;
import evnorio.evnorio.ColorUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Tracks player actions for quest progress.
 * Listens to events and updates quest progress automatically.
 */
public class QuestProgressTracker implements Listener {
    
    private final EvnoRio plugin;
    private final boolean debugMode;
    /**
     * Keys are the player UUID and quest ID joined by a colon. Entries older than
     * NOTIFICATION_COOLDOWN are pruned at the start of every completion check, so the map only
     * holds recent notifications.
     */
    private final Map<String, Long> recentlyNotified = new ConcurrentHashMap<>(); // "Player UUID:quest ID" -> Last notification time
    /**
     * In milliseconds. It is compared against System.currentTimeMillis() differences.
     */
    private static final long NOTIFICATION_COOLDOWN = 2000; // 2 seconds cooldown per player and quest
    
    public QuestProgressTracker(EvnoRio plugin) {
        this.plugin = plugin;
        // Read once at construction, so later changes to the config's debug flag are not seen by
        // this listener.
        this.debugMode = GeneticsSystemInitializer.getConfig() != null && 
                         GeneticsSystemInitializer.getConfig().isDebugMode();
    }
    
    /**
     * Track feeding animals.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnimalFeed(PlayerInteractEntityEvent event) {
        // Only care about main hand
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        // Only care about animals
        if (!(event.getRightClicked() instanceof Animals)) return;
        
        // Both hands fire this event; only the main-hand one passes the check above, so each click
        // counts once. The held item is read from the main hand to match.
        Player player = event.getPlayer();
        Animals animal = (Animals) event.getRightClicked();
        ItemStack item = player.getInventory().getItemInMainHand();
        
        // Check if item is animal food
        if (!isAnimalFood(animal.getType(), item.getType())) return;
        
        // Add progress
        GeneticsQuestSystem.addQuestProgress(player.getUniqueId(),
            GeneticsQuestSystem.QuestType.FEED_ANIMAL, 1, animal.getType());
        
        if (debugMode) {
            plugin.getLogger().info("[Genetics] Player " + player.getName() + 
                                   " fed " + animal.getType());
        }
        
        notifyProgress(player, "Fed animal", 1);
        checkAndNotifyCompletion(player);
    }
    
    /**
     * Track breeding animals.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnimalBreed(EntityBreedEvent event) {
        // Only care if breeder is a player
        if (!(event.getBreeder() instanceof Player)) return;
        
        // Only care about animals
        if (!(event.getEntity() instanceof Animals)) return;
        
        Player player = (Player) event.getBreeder();
        // Progress is recorded under the offspring's type, not the parents'.
        Animals baby = (Animals) event.getEntity();
        
        // Add progress
        GeneticsQuestSystem.addQuestProgress(player.getUniqueId(),
            GeneticsQuestSystem.QuestType.BREED_ANIMAL, 1, baby.getType());
        
        if (debugMode) {
            plugin.getLogger().info("[Genetics] Player " + player.getName() + 
                                   " bred " + baby.getType());
        }
        
        notifyProgress(player, "Bred animal", 1);
        checkAndNotifyCompletion(player);
    }
    
    /**
     * Track shearing sheep.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSheepShear(PlayerShearEntityEvent event) {
        // Only care about sheep
        if (event.getEntity().getType() != EntityType.SHEEP) return;
        
        Player player = event.getPlayer();
        
        if (debugMode) {
            plugin.getLogger().info("[Genetics] Player " + player.getName() + " sheared a sheep");
            plugin.getLogger().info("[Genetics] Event cancelled: " + event.isCancelled());
        }
        
        // Add progress
        GeneticsQuestSystem.addQuestProgress(player.getUniqueId(),
            GeneticsQuestSystem.QuestType.SHEAR_SHEEP, 1, EntityType.SHEEP);
        
        if (debugMode) {
            plugin.getLogger().info("[Genetics] Quest progress added for shearing");
        }
        
        notifyProgress(player, "Sheared sheep", 1);
        checkAndNotifyCompletion(player);
    }
    
    /**
     * Track milking cows.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCowMilk(PlayerInteractEntityEvent event) {
        // Only care about main hand
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        // Only care about cows
        if (event.getRightClicked().getType() != EntityType.COW && 
            event.getRightClicked().getType() != EntityType.MUSHROOM_COW) return;
        
        // Mooshrooms pass the type check, but progress is always recorded as COW.
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        
        // Check if holding bucket
        if (item.getType() != Material.BUCKET) return;

        // A baby cannot be milked
        if (event.getRightClicked() instanceof Ageable ageable && !ageable.isAdult()) return;
        
        // Add progress
        GeneticsQuestSystem.addQuestProgress(player.getUniqueId(),
            GeneticsQuestSystem.QuestType.MILK_COW, 1, EntityType.COW);
        
        if (debugMode) {
            plugin.getLogger().info("[Genetics] Player " + player.getName() + 
                                   " milked a cow");
        }
        
        notifyProgress(player, "Milked cow", 1);
        checkAndNotifyCompletion(player);
    }
    
    /**
     * Track an action that EvnoRio completes itself after cancelling the vanilla click.
     */
    public void trackPluginAction(Player player, GeneticsQuestSystem.QuestType type, EntityType animalType, String action) {
        // Always adds exactly 1 with no type or item filtering; the caller decides whether the
        // action qualifies. It also bypasses the MONITOR/ignoreCancelled handlers, which skip
        // cancelled clicks.
        GeneticsQuestSystem.addQuestProgress(player.getUniqueId(), type, 1, animalType);
        notifyProgress(player, action, 1);
        checkAndNotifyCompletion(player);
    }
    
    /**
     * Notify player of progress with a subtitle message.
     */
    private void notifyProgress(Player player, String action, int amount) {
        // With no config loaded, no subtitle is shown, although progress has already been added by
        // the caller.
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();
        if (config == null) return;
        
        String message = ColorUtils.colorize("&#87CEEB▶ &#E6E6FA" + action + " &#FFD700+" + amount);
        // The empty title leaves only the subtitle. The timings are in ticks: 5 fade-in, 30 stay
        // and 5 fade-out, 40 ticks in all, which is about 2 s at 20 ticks per second.
        player.sendTitle("", message, 5, 30, 5);
    }
    
    /**
     * Check if any quests are completed and notify, with a cooldown per quest
     * to avoid duplicate messages.
     */
    private void checkAndNotifyCompletion(Player player) {
        GeneticsQuestSystem.PlayerQuests pq = GeneticsQuestSystem.getPlayerQuests(player.getUniqueId());
        
        // Check cooldown to prevent spam from rapid events
        long now = System.currentTimeMillis();
        
        // Clean up old entries from cooldown map
        recentlyNotified.entrySet().removeIf(entry -> 
            now - entry.getValue() > NOTIFICATION_COOLDOWN);
        
        // Check daily quests
        for (GeneticsQuestSystem.Quest quest : pq.getDailyQuests()) {
            // Only quests that are completed and still unclaimed are announced. Daily quests are
            // scanned before weekly ones, and at most one quest is announced per call.
            if (quest.isCompleted() && !quest.isRewardClaimed()) {
                // Check if we already notified about this quest recently
                String notificationKey = player.getUniqueId().toString() + ":" + quest.getQuestId();
                // Stale keys were removed just above, so a hit means this quest was announced
                // within the last 2000 ms. For example, an announcement at t=1000 blocks repeats
                // until t=3001, when the entry is pruned.
                if (recentlyNotified.containsKey(notificationKey)) {
                    continue;
                }
                
                // Mark as notified now to prevent duplicate notifications
                recentlyNotified.put(notificationKey, now);
                
                // Get config for proper message formatting
                GeneticsConfig config = GeneticsSystemInitializer.getConfig();
                if (config != null) {
                    // Quest completion notification
                    player.sendMessage("");
                    player.sendMessage(ColorUtils.colorize(
                        config.getMessage("quest_completed_notify")
                            .replace("{name}", quest.getTemplate().getName())));
                    
                    // Reward line
                    player.sendMessage(ColorUtils.colorize(
                        config.getMessage("quest_completed_reward")
                            .replace("{reward}", String.valueOf(quest.getTemplate().getRewardPoints()))));
                    
                    // Instruction on how to claim
                    player.sendMessage(ColorUtils.colorize("&#F4A460  ➤ Use: &#FFD700/gen claim &#87CEEB(auto-claim all)"));
                    player.sendMessage("");
                    // Volume 0.5, pitch 1.5.
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
                }
                // Returns even when config is null. The key is already stored, so no message is
                // sent and the quest stays suppressed for the cooldown.
                return; // Only notify about one quest at a time
            }
        }
        
        // Check weekly quests
        for (GeneticsQuestSystem.Quest quest : pq.getWeeklyQuests()) {
            if (quest.isCompleted() && !quest.isRewardClaimed()) {
                // Check if we already notified about this quest recently
                String notificationKey = player.getUniqueId().toString() + ":" + quest.getQuestId();
                // Same per-player, per-quest cooldown as the daily loop; the key format does not
                // distinguish daily from weekly quests.
                if (recentlyNotified.containsKey(notificationKey)) {
                    continue;
                }
                
                // Mark as notified now to prevent duplicate notifications
                recentlyNotified.put(notificationKey, now);
                
                // Get config for proper message formatting
                GeneticsConfig config = GeneticsSystemInitializer.getConfig();
                if (config != null) {
                    // Quest completion notification
                    player.sendMessage("");
                    player.sendMessage(ColorUtils.colorize(
                        config.getMessage("quest_completed_notify")
                            .replace("{name}", quest.getTemplate().getName())));
                    
                    // Reward line
                    player.sendMessage(ColorUtils.colorize(
                        config.getMessage("quest_completed_reward")
                            .replace("{reward}", String.valueOf(quest.getTemplate().getRewardPoints()))));
                    
                    // Instruction on how to claim
                    player.sendMessage(ColorUtils.colorize("&#F4A460  ➤ Use: &#FFD700/gen claim &#87CEEB(auto-claim all)"));
                    player.sendMessage("");
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
                }
                // Reached only when no daily quest was announced in this call.
                return; // Only notify about one quest at a time
            }
        }
    }
    
    /**
     * Check if item is animal food - checks config first, then falls back to legacy system.
     */
    private boolean isAnimalFood(EntityType animalType, Material material) {
        if (material == null || material == Material.AIR) return false;
        
        // Get animal key for config lookup
        String animalKey = (animalType == EntityType.MUSHROOM_COW) ? "cow" : 
                          animalType.name().toLowerCase(Locale.ROOT);
        
        // Check config.yml for custom feed items
        List<String> feedItems = plugin.getConfig().getStringList("animals." + animalKey + ".feed_items");
        // The path uses "cow" for MUSHROOM_COW and the lowercased type name otherwise, for example
        // "animals.pig.feed_items". A non-empty list replaces the legacy table entirely; an absent
        // or empty list falls back to it.
        if (feedItems != null && !feedItems.isEmpty()) {
            String materialName = material.name();
            for (String item : feedItems) {
                // Config names are matched case-insensitively against the enum name, so "wheat"
                // matches WHEAT.
                if (materialName.equalsIgnoreCase(item)) {
                    return true;
                }
            }
            // A material missing from a configured list is rejected even if the legacy table would
            // accept it.
            return false; // Has config but material not in list
        }
        
        // Fallback to legacy hardcoded system if no config entry
        return isLegacyAnimalFood(animalType, material);
    }
    
    /**
     * Legacy fallback system for when no config entry exists.
     */
    private boolean isLegacyAnimalFood(EntityType animalType, Material material) {
        // Used only when no feed_items list is configured for the animal. Mooshrooms share the
        // cow's wheat, and any type not listed never counts as fed.
        switch (animalType) {
            case COW:
            case MUSHROOM_COW:
                return material == Material.WHEAT;
            case PIG:
                return material == Material.CARROT || material == Material.POTATO || 
                       material == Material.BEETROOT;
            case SHEEP:
                return material == Material.WHEAT;
            case CHICKEN:
                return material == Material.WHEAT_SEEDS || material == Material.MELON_SEEDS ||
                       material == Material.PUMPKIN_SEEDS || material == Material.BEETROOT_SEEDS;
            case WOLF:
            case CAT:
                return material == Material.BEEF || material == Material.CHICKEN ||
                       material == Material.PORKCHOP || material == Material.MUTTON ||
                       material == Material.RABBIT || material == Material.COOKED_BEEF ||
                       material == Material.COOKED_CHICKEN || material == Material.COOKED_PORKCHOP ||
                       material == Material.COOKED_MUTTON || material == Material.COOKED_RABBIT;
            case HORSE:
                return material == Material.GOLDEN_APPLE || material == Material.GOLDEN_CARROT ||
                       material == Material.APPLE || material == Material.SUGAR ||
                       material == Material.WHEAT || material == Material.HAY_BLOCK;
            case RABBIT:
                return material == Material.CARROT || material == Material.GOLDEN_CARROT ||
                       material == Material.DANDELION;
            case LLAMA:
                return material == Material.WHEAT || material == Material.HAY_BLOCK;
            default:
                return false;
        }
    }
}
