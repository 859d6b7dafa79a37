/*
 * Runs the /genetics command and its tab completion, reading and changing the quest and points
 * state kept by GeneticsQuestSystem and AnimalGeneticsManager through their static methods.
 * onCommand lowercases the first argument and dispatches on it. The points-granting aliases are
 * handled before any sender check, so the console can use them. Every other sub-command needs a
 * Player who passes the GeneticsConfig access check. Most text comes from config message keys and
 * is passed through ColorUtils.colorize before sending, while the claim, refresh and give-points
 * replies are built in code.
 */
package evnorio.evnorio.genetics;

import evnorio.evnorio.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;

/**
 * One instance serves as both executor and tab completer, and it shares a single GeneticsConfig
 * for access checks and message lookup.
 */
public class GeneticsCommandExecutor implements CommandExecutor, TabCompleter {

    /**
     * Source of the access rule, the auto-refresh flag, animal display names and all keyed message
     * text.
     */
    private final GeneticsConfig config;

    public GeneticsCommandExecutor(GeneticsConfig config) {
        this.config = config;
    }

    /**
     * Every path returns true, so the server never prints the command's usage line on its own;
     * errors and help are sent here instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Locale.ROOT keeps the lowercasing independent of the server locale, so "QUESTS" or
        // "Quests" both reach the "quests" case.
        String subCommand = args[0].toLowerCase(Locale.ROOT);

        // These three aliases run before the Player check so the console can grant points; the
        // handler does its own permission check.
        if ("givepoints".equals(subCommand) || "addpoints".equals(subCommand) || "grantpoints".equals(subCommand)) {
            handleGivePointsCommand(sender, args);
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(ColorUtils.colorize("&cThis sub-command is only available for players."));
            sender.sendMessage(ColorUtils.colorize("&7Use /genetics givepoints <player> <amount> from console."));
            return true;
        }

        // The access gate applies only to the player sub-commands below, not to the give-points
        // aliases handled above.
        if (!config.canUseGenetics(player)) {
            player.sendMessage(ColorUtils.colorize(config.getNoAccessMessage(player)));
            return true;
        }

        switch (subCommand) {
            case "quests":
                handleQuestsCommand(player, args);
                break;
            case "info":
                handleInfoCommand(player, args);
                break;
            case "claim":
                handleClaimCommand(player, args);
                break;
            case "refresh":
                handleRefreshCommand(player, args);
                break;
            // Any unrecognised sub-command falls through to the help text rather than an error.
            case "help":
            default:
                sendHelpMessage(sender);
                break;
        }

        return true;
    }

    private void handleQuestsCommand(Player player, String[] args) {
        UUID playerId = player.getUniqueId();

        // When auto-refresh is enabled, the refresh runs before the read below, so the list
        // reflects any newly rolled quests.
        if (config.isAutoRefreshQuests()) {
            GeneticsQuestSystem.refreshDailyQuests(playerId);
            GeneticsQuestSystem.refreshWeeklyQuests(playerId);
        }

        // This combined list only decides whether to show the "none" message; the display itself
        // reads the daily and weekly lists separately.
        List<GeneticsQuestSystem.Quest> quests = GeneticsQuestSystem.getAllActiveQuests(playerId);

        if (quests.isEmpty()) {
            player.sendMessage(ColorUtils.colorize(config.getMessage("quests_none")));
            return;
        }

        player.sendMessage("");
        player.sendMessage(ColorUtils.colorize(config.getMessage("quests_title")));
        player.sendMessage(ColorUtils.colorize(config.getMessage("quests_header")));
        player.sendMessage(ColorUtils.colorize(config.getMessage("quests_separator")));

        GeneticsQuestSystem.PlayerQuests pq = GeneticsQuestSystem.getPlayerQuests(playerId);

        // Each section header is printed only when its list has entries, so a player with only
        // weekly quests sees no daily header.
        if (!pq.getDailyQuests().isEmpty()) {
            player.sendMessage(ColorUtils.colorize(config.getMessage("quests_daily_header")));

            for (GeneticsQuestSystem.Quest quest : pq.getDailyQuests()) {
                displayQuest(player, quest);
            }
        }

        if (!pq.getWeeklyQuests().isEmpty()) {
            player.sendMessage("");
            player.sendMessage(ColorUtils.colorize(config.getMessage("quests_weekly_header")));

            for (GeneticsQuestSystem.Quest quest : pq.getWeeklyQuests()) {
                displayQuest(player, quest);
            }
        }

        player.sendMessage(ColorUtils.colorize(config.getMessage("quests_footer")));
        player.sendMessage("");
    }

    /**
     * Prints one quest as a block of lines, with a status chosen from its claimed and completed
     * flags.
     */
    private void displayQuest(Player player, GeneticsQuestSystem.Quest quest) {
        GeneticsQuestSystem.QuestTemplate template = quest.getTemplate();
        // The difficulty enum's name becomes part of the config path, so each constant needs
        // matching "quest_difficulties.<NAME>.color" and ".stars" keys.
        String difficultyKey = template.getDifficulty().name();

        String difficultyColor = config.getMessage("quest_difficulties." + difficultyKey + ".color");
        String difficultyStars = config.getMessage("quest_difficulties." + difficultyKey + ".stars");

        String status;
        // Claimed is tested before completed, so a quest that is both shows the claimed status.
        if (quest.isRewardClaimed()) {
            status = ColorUtils.colorize(config.getMessage("quest_claimed_status"));
        } else if (quest.isCompleted()) {
            status = ColorUtils.colorize(config.getMessage("quest_completed_status"));
        } else {
            // Only unfinished quests show numbers; the template fills {current}, {target} and
            // {percent} from the quest's progress, its target amount and its percentage.
            status = ColorUtils.colorize(config.getMessage("quest_progress_format")
                    .replace("{current}", String.valueOf(quest.getProgress()))
                    .replace("{target}", String.valueOf(template.getTargetAmount()))
                    .replace("{percent}", String.valueOf(quest.getProgressPercentage())));
        }

        player.sendMessage("");
        player.sendMessage(ColorUtils.colorize(difficultyColor + "  " + difficultyStars + " " + template.getName()));
        player.sendMessage(ColorUtils.colorize("§7  " + template.getDescription()));
        player.sendMessage(ColorUtils.colorize("§f  Progress: " + status));
        player.sendMessage(ColorUtils.colorize("§6  Reward: §a" + template.getRewardPoints() + " genetics points"));

        // The ID hint appears only while a reward is waiting, which matches the condition the
        // claim loop uses.
        if (quest.isCompleted() && !quest.isRewardClaimed()) {
            player.sendMessage(ColorUtils.colorize("§b  → ID: " + quest.getQuestId()));
            player.sendMessage(ColorUtils.colorize("§a  → /genetics claim <ID> <Animal UUID>"));
        }
    }

    /**
     * Finds the nearest animal to the player and prints its genetics and bonuses along with the
     * player's own point total.
     */
    private void handleInfoCommand(Player player, String[] args) {
        Entity target = null;
        // Starting at 5.0 with a strict less-than check drops box corners: an animal at offset
        // (3,3,3) lies inside the 5-block search box but is about 5.2 away, so it is skipped, and
        // one exactly 5.0 away is skipped too.
        double minDistance = 5.0;

        for (Entity entity : player.getNearbyEntities(5, 5, 5)) {
            if (entity instanceof Animals) {
                double distance = entity.getLocation().distance(player.getLocation());
                // Strict comparison keeps the first animal found when two are at the same
                // distance.
                if (distance < minDistance) {
                    minDistance = distance;
                    target = entity;
                }
            }
        }

        if (target == null) {
            player.sendMessage(ColorUtils.colorize(config.getMessage("animal_not_found")));
            player.sendMessage(ColorUtils.colorize(config.getMessage("animal_not_found_hint")));
            return;
        }

        Animals animal = (Animals) target;
        UUID animalUUID = animal.getUniqueId();

        // The animal is registered with its entity type before the lookup; if the lookup still
        // comes back empty, the player gets an error message and nothing else.
        AnimalGeneticsManager.registerAnimal(animalUUID, animal.getType());
        AnimalGeneticsManager.AnimalGenetics genetics = AnimalGeneticsManager.getAnimalGenetics(animalUUID).orElse(null);

        if (genetics == null) {
            player.sendMessage(ColorUtils.colorize(config.getMessage("error_loading_genetics")));
            return;
        }

        // Falls back to the raw entity type name when the config has no entry for this type.
        String animalName = config.getAnimalTypes().containsKey(animal.getType().name()) ?
                config.getAnimalTypes().get(animal.getType().name()).getDisplayName() :
                animal.getType().name();

        int playerPoints = AnimalGeneticsManager.getPlayerPoints(player.getUniqueId()).getTotalPoints();

        player.sendMessage("");
        player.sendMessage(ColorUtils.colorize(config.getMessage("animal_info_title")));
        player.sendMessage(ColorUtils.colorize(config.getMessage("animal_info_header")));
        player.sendMessage(ColorUtils.colorize(config.getMessage("animal_info_separator")));
        player.sendMessage(ColorUtils.colorize("§f  Type: §b" + animalName));
        player.sendMessage(ColorUtils.colorize("§f  UUID: §7" + animalUUID));
        player.sendMessage(ColorUtils.colorize("§f  Your Genetics Points: §a" + playerPoints));
        player.sendMessage(ColorUtils.colorize("§f  Animal Traits Unlocked: §6" + genetics.getUnlockedTraits().size()));
        player.sendMessage(ColorUtils.colorize("§f  Max Tier: §6" + genetics.getHighestTierUnlocked()));
        player.sendMessage("");

        player.sendMessage(ColorUtils.colorize("§e  ▶ Animal Bonuses:"));
        // Bonuses are fractions scaled to whole percents; the int cast truncates, so 0.155 shows
        // as 15%.
        player.sendMessage(ColorUtils.colorize("§a    • Hunger: -" + (int)(genetics.getTotalHungerReduction() * 100) + "%"));
        player.sendMessage(ColorUtils.colorize("§c    • Health: +" + (int)(genetics.getTotalHealthBonus() * 100) + "%"));
        player.sendMessage(ColorUtils.colorize("§b    • Speed: +" + (int)(genetics.getTotalSpeedBonus() * 100) + "%"));

        player.sendMessage(ColorUtils.colorize(config.getMessage("animal_info_footer")));
        player.sendMessage(ColorUtils.colorize(config.getMessage("animal_info_hint")));
        player.sendMessage("");
    }

    private void handleClaimCommand(Player player, String[] args) {
        // Claims every completed quest at once; the arguments are not used.
        handleAutoClaimAll(player);
    }

    /**
     * Claims every completed, unclaimed quest, daily first and then weekly, and reports one
     * summary.
     */
    private void handleAutoClaimAll(Player player) {
        GeneticsQuestSystem.PlayerQuests pq = GeneticsQuestSystem.getPlayerQuests(player.getUniqueId());

        int totalClaimed = 0;
        int totalPoints = 0;

        for (GeneticsQuestSystem.Quest quest : pq.getDailyQuests()) {
            if (quest.isCompleted() && !quest.isRewardClaimed()) {
                // A quest counts only when claimQuestReward returns true, so a refused claim adds
                // to neither total. Example: claimed daily rewards of 50 and 20 plus a weekly 100
                // give "Claimed 3 quests" and 170 points.
                if (GeneticsQuestSystem.claimQuestReward(player.getUniqueId(), quest.getQuestId())) {
                    totalClaimed++;
                    totalPoints += quest.getTemplate().getRewardPoints();
                }
            }
        }

        for (GeneticsQuestSystem.Quest quest : pq.getWeeklyQuests()) {
            if (quest.isCompleted() && !quest.isRewardClaimed()) {
                if (GeneticsQuestSystem.claimQuestReward(player.getUniqueId(), quest.getQuestId())) {
                    totalClaimed++;
                    totalPoints += quest.getTemplate().getRewardPoints();
                }
            }
        }

        if (totalClaimed > 0) {
            player.sendMessage("");
            // The plural "s" is added only when more than one quest was claimed.
            player.sendMessage(ColorUtils.colorize("&#98FB98✓ Claimed " + totalClaimed + " quest" + (totalClaimed > 1 ? "s" : "") + "!"));
            player.sendMessage(ColorUtils.colorize("&#FFD700  ⚡ Received " + totalPoints + " genetics points"));
            // The total is read after all claims, so it includes the points just granted.
            player.sendMessage(ColorUtils.colorize("&#87CEEB  ➤ Total points: " + AnimalGeneticsManager.getPlayerPoints(player.getUniqueId()).getTotalPoints()));
            player.sendMessage("");
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.5f);
        } else {
            player.sendMessage("");
            player.sendMessage(ColorUtils.colorize("&#F4A460✘ No completed quests to claim"));
            player.sendMessage(ColorUtils.colorize("&#87CEEB  ➤ Complete quests to earn genetics points!"));
            player.sendMessage("");
        }
    }

    /**
     * Refreshes both quest lists every time, whatever the auto-refresh setting.
     */
    private void handleRefreshCommand(Player player, String[] args) {
        GeneticsQuestSystem.refreshDailyQuests(player.getUniqueId());
        GeneticsQuestSystem.refreshWeeklyQuests(player.getUniqueId());
        player.sendMessage("");
        player.sendMessage(ColorUtils.colorize("&#98FB98✓ Quests refreshed!"));
        player.sendMessage("");
    }

    /**
     * Admin-only grant of points to any player the server knows, online or offline, by name.
     */
    private void handleGivePointsCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("evnorio.genetics.admin")) {
            sender.sendMessage(ColorUtils.colorize("&cYou don't have permission: evnorio.genetics.admin"));
            return;
        }

        // args[0] is the sub-command, so a player name and an amount need at least three entries.
        if (args.length < 3) {
            sender.sendMessage(ColorUtils.colorize("&cUsage: /genetics givepoints <player> <amount>"));
            return;
        }

        String targetName = args[1];
        int amount;

        try {
            // Decimals such as "10.5" and values outside the int range both throw and get the same
            // "valid number" reply.
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ColorUtils.colorize("&cAmount must be a valid number."));
            return;
        }

        // Zero and negative amounts are rejected, so this command can only add points.
        if (amount <= 0) {
            sender.sendMessage(ColorUtils.colorize("&cAmount must be greater than 0."));
            return;
        }

        OfflinePlayer target = findKnownPlayerByName(targetName);
        if (target == null) {
            sender.sendMessage(ColorUtils.colorize("&cPlayer not found: " + targetName));
            return;
        }

        UUID targetId = target.getUniqueId();
        // Points are added first and the total is read afterwards, so the reported total includes
        // this grant.
        AnimalGeneticsManager.addQuestPoints(targetId, amount);
        int total = AnimalGeneticsManager.getPlayerPoints(targetId).getTotalPoints();

        // The stored name can be null for an offline player, so the name the admin typed is used
        // in that case.
        String resolvedName = target.getName() != null ? target.getName() : targetName;
        sender.sendMessage(ColorUtils.colorize("&aAdded &e" + amount + "&a genetics points to &e" + resolvedName + "&a."));
        sender.sendMessage(ColorUtils.colorize("&7Total points for " + resolvedName + ": &e" + total));

        // The target is told about the grant only when online; an offline player gets no message.
        Player onlineTarget = Bukkit.getPlayer(targetId);
        if (onlineTarget != null) {
            onlineTarget.sendMessage(ColorUtils.colorize("&aYou received &e" + amount + "&a genetics points."));
            onlineTarget.sendMessage(ColorUtils.colorize("&7Your total genetics points: &e" + total));
        }
    }

    /**
     * Returns the online player with this exact name if there is one, else the first offline
     * player whose stored name matches ignoring case, else null.
     */
    private OfflinePlayer findKnownPlayerByName(String playerName) {
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) {
            return online;
        }

        // This is a linear scan over every offline player the server has on record.
        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(playerName)) {
                return offlinePlayer;
            }
        }

        return null;
    }

    /**
     * Prints the configured help lines, and adds the admin lines only for senders with the admin
     * permission.
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage(ColorUtils.colorize(config.getMessage("help_title")));
        sender.sendMessage(ColorUtils.colorize(config.getMessage("help_header")));
        sender.sendMessage(ColorUtils.colorize(config.getMessage("help_separator")));

        for (String line : config.getMessageList("help_commands")) {
            sender.sendMessage(ColorUtils.colorize(line));
        }

        if (sender.hasPermission("evnorio.genetics.admin")) {
            sender.sendMessage(ColorUtils.colorize("&cAdmin Commands:"));
            sender.sendMessage(ColorUtils.colorize("&7/genetics givepoints <player> <amount> &f- give genetics points"));
        }

        sender.sendMessage(ColorUtils.colorize(config.getMessage("help_footer")));
        sender.sendMessage("");
    }

    /**
     * Returning an empty list rather than null stops the server from filling in its default
     * player-name suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests sub-commands by prefix; givepoints is offered only to admins, and its two other
        // aliases are never suggested.
        if (args.length == 1) {
            List<String> root = new ArrayList<>(Arrays.asList("quests", "info", "claim", "refresh", "help"));
            if (sender.hasPermission("evnorio.genetics.admin")) {
                root.add("givepoints");
            }
            return root.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // For the player argument, suggests online player names with a case-insensitive prefix
        // match.
        if (args.length == 2 && "givepoints".equalsIgnoreCase(args[0]) && sender.hasPermission("evnorio.genetics.admin")) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(HumanEntity::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }

        // Suggests fixed amounts by prefix, so typing "1" offers 1, 10 and 100.
        if (args.length == 3 && "givepoints".equalsIgnoreCase(args[0]) && sender.hasPermission("evnorio.genetics.admin")) {
            return Arrays.asList("1", "5", "10", "25", "50", "100", "500").stream()
                    .filter(n -> n.startsWith(args[2]))
                    .collect(Collectors.toList());
        }

        return new ArrayList<>();
    }
}
