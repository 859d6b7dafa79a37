/*
 * Builds and drives a chest-style genetics menu that shows one animal to each player.
 * openGeneticsMenu registers the animal with AnimalGeneticsManager, fills an inventory tagged with
 * a GeneticsMenuHolder from the static config, and records which animal the player is viewing.
 * handleGeneticsClick later reads that record to know what a click refers to. setConfig must run
 * before any menu is opened, since the methods read the shared static config. A trait unlock
 * passes tier and point checks and then goes to AnimalGeneticsManager, and a successful unlock
 * rebuilds the menu so the icons and lore show the new state.
 */
package evnorio.evnorio.genetics;

import evnorio.evnorio.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Управление GUI системы генетики.
 */
public class GeneticsGUIManager {

    /**
     * Maps a player's UUID to the UUID of the animal whose menu they last opened. clearPlayerView
     * removes the entry.
     */
    private static final Map<UUID, UUID> playerViewingAnimal = new HashMap<>();
    /**
     * Holds, for each player, the time in milliseconds of the last click that was accepted.
     */
    private static final Map<UUID, Long> lastClickTime = new HashMap<>();
    /**
     * Sets the minimum gap in milliseconds between accepted clicks. After a click at 1000, a click
     * at 1150 is ignored and a click at 1200 is handled.
     */
    private static final long CLICK_COOLDOWN = 200;

    /**
     * This config is shared by every menu and stays null until setConfig is called. While it is
     * null, opening only sends an error message and clicks do nothing.
     */
    private static GeneticsConfig config;

    public static void setConfig(GeneticsConfig geneticsConfig) {
        config = geneticsConfig;
    }

    public static void openGeneticsMenu(Player player, Animals animal) {
        if (config == null) {
            player.sendMessage(ColorUtils.colorize("&cError: Configuration not loaded!"));
            return;
        }

        UUID animalUUID = animal.getUniqueId();
        EntityType type = animal.getType();

        // Registration is called before the lookup of this animal's record. If the lookup still
        // finds nothing, the player gets an error message and no menu opens.
        AnimalGeneticsManager.registerAnimal(animalUUID, type);

        Optional<AnimalGeneticsManager.AnimalGenetics> geneticsOpt =
                AnimalGeneticsManager.getAnimalGenetics(animalUUID);

        if (geneticsOpt.isEmpty()) {
            player.sendMessage(ColorUtils.colorize(config.getMessage("error_loading_genetics")));
            return;
        }

        AnimalGeneticsManager.AnimalGenetics genetics = geneticsOpt.get();

        String title = ColorUtils.colorize(config.getGuiTitle());
        // The holder carries the animal UUID and is what the event listener checks to recognise
        // this menu. getGuiSize must be a size Bukkit accepts for chest inventories.
        Inventory inv = Bukkit.createInventory(new GeneticsMenuHolder(animalUUID), config.getGuiSize(), title);

        // Decoration goes in first, so trait icons and buttons placed afterwards overwrite it
        // wherever their slots overlap.
        addDecoration(inv);

        addTraits(inv, genetics, player.getUniqueId());

        if (config.getQuestsButton() != null) {
            inv.setItem(config.getQuestsButton().getSlot(), createQuestsButton(player.getUniqueId()));
        }
        if (config.getInfoButton() != null) {
            inv.setItem(config.getInfoButton().getSlot(), createInfoButton(genetics, type, player.getUniqueId()));
        }

        // The view is recorded only after the inventory is built, so any earlier return leaves the
        // player's previous view untouched.
        playerViewingAnimal.put(player.getUniqueId(), animalUUID);

        player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.5f);
        player.openInventory(inv);
    }

    private static void addDecoration(Inventory inv) {
        GeneticsConfig.DecorationConfig decoration = config.getDecoration();
        if (decoration == null || !decoration.isEnabled()) return;

        ItemStack decorItem = createItem(
                decoration.getMaterial(),
                decoration.getName(),
                Collections.emptyList(),
                false
        );

        // Out-of-range slots are skipped rather than passed to setItem, so a slot list written for
        // a larger menu still works on a smaller one.
        for (int slot : decoration.getSlots()) {
            if (slot >= 0 && slot < inv.getSize()) {
                inv.setItem(slot, decorItem);
            }
        }
    }

    private static void addTraits(Inventory inv,
                                  AnimalGeneticsManager.AnimalGenetics genetics,
                                  UUID playerId) {
        Map<String, GeneticsConfig.TraitConfig> traits = config.getTraits();

        for (GeneticsConfig.TraitConfig trait : traits.values()) {
            // Each trait goes to its own configured slot. When two traits share a slot, only the
            // one that comes later in map order stays visible.
            inv.setItem(trait.getSlot(), createTraitItem(trait, genetics, playerId));
        }

        addTierSeparators(inv);
    }

    private static void addTierSeparators(Inventory inv) {
        GeneticsConfig.SeparatorConfig separator = config.getSeparator();
        if (separator == null) return;

        createItem(
                separator.getMaterial(),
                separator.getName(),
                Collections.emptyList(),
                false
        );
    }

    private static ItemStack createTraitItem(GeneticsConfig.TraitConfig trait,
                                             AnimalGeneticsManager.AnimalGenetics genetics,
                                             UUID playerId) {
        // canUnlock needs the trait to be locked, enough points and, above tier 1, the previous
        // tier reached. For example, a tier 3 trait costing 5 is unlockable when the player has 6
        // points and the animal's highest tier is 2, but not when that tier is only 1.
        boolean unlocked = genetics.hasTraitUnlocked(trait.getId());
        // Points belong to the player, not to the animal, so the same animal can show different
        // unlock states to different viewers.
        int playerPoints = AnimalGeneticsManager.getPlayerPoints(playerId).getTotalPoints();
        boolean canUnlock = !unlocked &&
                playerPoints >= trait.getCost() &&
                (trait.getTier() == 1 || genetics.getHighestTierUnlocked() >= trait.getTier() - 1);

        List<String> lore = new ArrayList<>();

        // An unlocked trait shows only its unlocked lore. A locked trait shows its description
        // followed by either the reasons it is blocked or a click hint.
        if (unlocked) {
            lore.addAll(trait.getUnlockedLore());
        } else {
            lore.addAll(trait.getDescription());

            if (!canUnlock) {
                lore.add("");
                // Both reasons are listed when the player lacks points and the tier requirement at
                // the same time.
                if (playerPoints < trait.getCost()) {
                    lore.add(ColorUtils.colorize("&#F08080? Need: &#FFD700" +
                            trait.getCost() + " points"));
                    lore.add(ColorUtils.colorize("&#F4A460  You have: &#FFD700" + playerPoints));
                }
                if (trait.getTier() > 1 && genetics.getHighestTierUnlocked() < trait.getTier() - 1) {
                    lore.add(ColorUtils.colorize("&#F08080? Unlock Tier " +
                            (trait.getTier() - 1) + " first"));
                }
            } else {
                lore.add("");
                lore.add(ColorUtils.colorize("&#98FB98? Click to unlock!"));
            }
        }

        // Placeholders are replaced after all lines are collected, so they work in config lore and
        // in the lines added above alike.
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i)
                    .replace("{cost}", String.valueOf(trait.getCost()))
                    .replace("{tier}", String.valueOf(trait.getTier()))
                    .replace("{bonus}", formatBonus(trait.getBonusType(), trait.getBonusValue()));
            lore.set(i, ColorUtils.colorize(line));
        }

        return createItem(
                trait.getIconMaterial(),
                ColorUtils.colorize(trait.getName()),
                lore,
                unlocked || canUnlock ? trait.isIconGlow() : false
        );
    }

    private static String formatBonus(String bonusType, double bonusValue) {
        // The cast drops the fraction instead of rounding, so 0.155 becomes 15.
        int percent = (int) (bonusValue * 100);
        // An unknown bonus type falls back to a plain percentage with a plus sign.
        return switch (bonusType) {
            case "health" -> "+" + percent + "% max health";
            case "hunger_reduction" -> "-" + percent + "% hunger drain";
            case "speed" -> "+" + percent + "% speed";
            default -> "+" + percent + "%";
        };
    }

    private static ItemStack createQuestsButton(UUID playerId) {
        GeneticsConfig.ButtonConfig button = config.getQuestsButton();
        if (button == null) return null;

        // Only the numbers of daily and weekly quests go into the lore.
        GeneticsQuestSystem.PlayerQuests pq = GeneticsQuestSystem.getPlayerQuests(playerId);

        List<String> lore = new ArrayList<>();
        for (String line : button.getLore()) {
            lore.add(ColorUtils.colorize(line
                    .replace("{daily_count}", String.valueOf(pq.getDailyQuests().size()))
                    .replace("{weekly_count}", String.valueOf(pq.getWeeklyQuests().size()))
            ));
        }

        return createItem(
                button.getMaterial(),
                ColorUtils.colorize(button.getName()),
                lore,
                false
        );
    }

    private static ItemStack createInfoButton(AnimalGeneticsManager.AnimalGenetics genetics,
                                              EntityType type,
                                              UUID playerId) {
        GeneticsConfig.ButtonConfig button = config.getInfoButton();
        if (button == null) return null;

        GeneticsConfig.AnimalTypeConfig animalConfig = config.getAnimalTypes().get(type.name());
        // Falls back to the enum name, such as PIG, when the type has no config entry.
        String animalName = animalConfig != null ? animalConfig.getDisplayName() : type.name();

        int playerPoints = AnimalGeneticsManager.getPlayerPoints(playerId).getTotalPoints();

        List<String> lore = new ArrayList<>();
        for (String line : button.getLore()) {
            lore.add(ColorUtils.colorize(line
                    .replace("{points}", String.valueOf(playerPoints))
                    .replace("{tier}", String.valueOf(genetics.getHighestTierUnlocked()))
                    .replace("{animal}", animalName)
            ));
        }

        return createItem(
                button.getMaterial(),
                ColorUtils.colorize(button.getName()),
                lore,
                false
        );
    }

    public static void handleGeneticsClick(Player player, int slot, Inventory inventory) {
        if (config == null) return;

        UUID playerId = player.getUniqueId();

        // The cooldown is checked and stamped before the view lookup, so even a click that turns
        // out to do nothing starts a new 200 ms window.
        long now = System.currentTimeMillis();
        Long lastClick = lastClickTime.get(playerId);
        if (lastClick != null && (now - lastClick) < CLICK_COOLDOWN) {
            return;
        }
        lastClickTime.put(playerId, now);

        // The animal comes from the stored view rather than from the inventory holder, so a click
        // refers to the menu this player most recently opened.
        UUID animalUUID = playerViewingAnimal.get(playerId);
        if (animalUUID == null) return;

        Optional<AnimalGeneticsManager.AnimalGenetics> geneticsOpt =
                AnimalGeneticsManager.getAnimalGenetics(animalUUID);
        if (geneticsOpt.isEmpty()) return;

        AnimalGeneticsManager.AnimalGenetics genetics = geneticsOpt.get();

        // Closing first means the quest output appears with no menu open. The close also triggers
        // the listener's delayed cleanup of this player's view.
        if (config.getQuestsButton() != null && slot == config.getQuestsButton().getSlot()) {
            player.closeInventory();
            showQuestsCommand(player);
            return;
        }

        // The info button only displays information. Returning here also stops a trait configured
        // on the same slot from being unlocked through it.
        if (config.getInfoButton() != null && slot == config.getInfoButton().getSlot()) {
            return;
        }

        // Any other slot is matched against the trait slots. Decoration slots and empty slots find
        // no trait and are ignored.
        GeneticsConfig.TraitConfig clickedTrait = findTraitBySlot(slot);
        if (clickedTrait != null) {
            handleTraitClick(player, animalUUID, clickedTrait, genetics);
        }
    }

    /**
     * Scans the configured traits in order, and the first trait whose slot matches is returned
     * when several share a slot.
     */
    private static GeneticsConfig.TraitConfig findTraitBySlot(int slot) {
        for (GeneticsConfig.TraitConfig trait : config.getTraits().values()) {
            if (trait.getSlot() == slot) {
                return trait;
            }
        }
        return null;
    }

    private static void handleTraitClick(Player player,
                                         UUID animalUUID,
                                         GeneticsConfig.TraitConfig trait,
                                         AnimalGeneticsManager.AnimalGenetics genetics) {
        // These checks repeat the ones used for the lore, because state may have changed since the
        // menu was drawn. They run in this order: already unlocked, then points, then tier.
        if (genetics.hasTraitUnlocked(trait.getId())) {
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_already_unlocked")));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        int playerPoints = AnimalGeneticsManager.getPlayerPoints(player.getUniqueId()).getTotalPoints();
        if (playerPoints < trait.getCost()) {
            // For example, a cost of 10 with 7 points gives needed = 3.
            int needed = trait.getCost() - playerPoints;
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_unlock_fail_points")));
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_unlock_fail_points_have")
                    .replace("{have}", String.valueOf(playerPoints))));
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_unlock_fail_points_needed")
                    .replace("{needed}", String.valueOf(needed))));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        if (trait.getTier() > 1 && genetics.getHighestTierUnlocked() < trait.getTier() - 1) {
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_unlock_fail_tier")));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        // AnimalGeneticsManager makes the final decision, and a false result is reported as an
        // unknown failure.
        boolean success = AnimalGeneticsManager.unlockTrait(player.getUniqueId(), animalUUID, trait.getId());

        if (success) {
            player.sendMessage("");
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_unlocked_title")));
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_unlocked_message")
                    .replace("{trait}", trait.getName())));
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_unlocked_bonus")
                    .replace("{bonus}", formatBonus(trait.getBonusType(), trait.getBonusValue()))));
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_unlocked_footer")));
            player.sendMessage("");

            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);

            // The animal may have died or been unloaded since the menu opened. In that case no
            // refresh happens and the old menu stays open.
            Animals animal = (Animals) Bukkit.getEntity(animalUUID);
            if (animal != null) {
                // Reopening rebuilds every item, so the unlocked trait, the new point total and
                // the tier states of other traits all update.
                openGeneticsMenu(player, animal);
            }
        } else {
            player.sendMessage(ColorUtils.colorize(config.getMessage("trait_unlock_fail_unknown")));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    private static void showQuestsCommand(Player player) {
        GeneticsCommandExecutor executor = new GeneticsCommandExecutor(config);
        // Runs the genetics quests subcommand as if the player had typed it.
        executor.onCommand(player, null, "genetics", new String[]{"quests"});
    }

    public static ItemStack createMainMenuButton(UUID animalUUID, UUID playerId) {
        if (config == null || config.getMainMenuButton() == null) {
            return null;
        }

        GeneticsConfig.MainMenuButtonConfig button = config.getMainMenuButton();

        Optional<AnimalGeneticsManager.AnimalGenetics> geneticsOpt =
                AnimalGeneticsManager.getAnimalGenetics(animalUUID);

        // When no player is given, the lore shows 0 points.
        int playerPoints = playerId != null ?
                AnimalGeneticsManager.getPlayerPoints(playerId).getTotalPoints() : 0;

        List<String> lore = new ArrayList<>();
        if (geneticsOpt.isPresent()) {
            AnimalGeneticsManager.AnimalGenetics genetics = geneticsOpt.get();

            for (String line : button.getLore()) {
                lore.add(ColorUtils.colorize(line
                        .replace("{points}", String.valueOf(playerPoints))
                        .replace("{tier}", String.valueOf(genetics.getHighestTierUnlocked()))
                ));
            }
        } else {
            // Without a genetics record both placeholders read 0, so the animal still gets a
            // button.
            for (String line : button.getLore()) {
                lore.add(ColorUtils.colorize(line
                        .replace("{points}", "0")
                        .replace("{tier}", "0")
                ));
            }
        }

        return createItem(
                button.getMaterial(),
                ColorUtils.colorize(button.getName()),
                lore,
                button.isGlow()
        );
    }

    public static ItemStack createMainMenuButton(UUID animalUUID) {
        return createMainMenuButton(animalUUID, null);
    }

    private static ItemStack createItem(Material material, String name,
                                        List<String> lore, boolean glow) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        // getItemMeta returns null for AIR, in which case the item is returned without a name or
        // lore.
        if (meta != null) {
            meta.setDisplayName(name);
            // An empty lore list is skipped, so the item keeps no lore lines.
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            if (glow) {
                // A hidden enchantment gives the glint without showing an enchantment line. The
                // true argument lifts the level restriction.
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Clears both the view record and the cooldown stamp, so the first click after reopening is
     * not throttled by an old click.
     */
    public static void clearPlayerView(UUID playerId) {
        playerViewingAnimal.remove(playerId);
        lastClickTime.remove(playerId);
    }

    /**
     * Marks an inventory as a genetics menu and carries the animal UUID along with it. The
     * listener identifies menus by this type.
     */
    public static class GeneticsMenuHolder implements InventoryHolder {
        private final UUID animalUUID;

        public GeneticsMenuHolder(UUID animalUUID) {
            this.animalUUID = animalUUID;
        }

        public UUID getAnimalUUID() {
            return animalUUID;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
