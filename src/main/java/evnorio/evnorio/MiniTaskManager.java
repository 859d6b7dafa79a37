/*
 * Gives each player a daily set of mini tasks drawn by weight from the configured templates,
 * counts progress reported by other code, shows the tasks in a chest GUI and pays out a reward
 * when a completed card is clicked. reload reads the config first and the data file second, since
 * saved tasks are kept only if their template still exists. Per-player state lives in playerStates
 * keyed by UUID and is written to mini-tasks.yml after new tasks, progress and claims, and again
 * on shutdown. Every public entry point except shutdown goes through ensurePlayerTasks first,
 * which rerolls a player's tasks once the reset-time-shifted date changes. GUI inventories carry a
 * MiniTaskHolder so that clicks can be recognised and routed back to the owner's state.
 */
package evnorio.evnorio;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MiniTaskManager {
    /**
     * Kinds of activity a template counts; recordProgress advances only tasks whose template type
     * equals the type it is given.
     */
    public enum TaskType {
        FEED_ANIMAL,
        FEED_FAVORITE,
        RIDE_DISTANCE,
        COLLECT_RESOURCES,
        UPGRADE_ANIMAL,
        BREED_ANIMAL,
        COMFORT_ANIMAL,
        USE_WHISTLE
    }

    private final EvnoRio plugin;
    /**
     * Used only by selectWeighted to roll which templates a new task set gets.
     */
    private final Random random = new Random();

    private final File dataFile;
    /**
     * Per-player cycle key and task list, created on demand by ensurePlayerTasks or rebuilt from
     * the data file by loadData; no code here removes entries.
     */
    private final Map<UUID, PlayerTaskState> playerStates = new HashMap<>();
    /**
     * Time in epoch milliseconds of the last progress action bar sent to each player; kept in
     * memory only and cleared on shutdown.
     */
    private final Map<UUID, Long> progressNotificationCooldowns = new HashMap<>();
    /**
     * Enabled templates keyed by their config key; insertion order follows the config, which is
     * the order selectWeighted walks when summing weights.
     */
    private final Map<String, TaskTemplate> templates = new LinkedHashMap<>();

    /**
     * In-memory image of the data file that saveData rewrites and saves whole each time.
     */
    private YamlConfiguration dataConfig;
    private boolean enabled;
    private int tasksPerPlayer;
    private LocalTime resetTime;
    private String guiTitle;
    private int guiSize;
    /**
     * Entry i holds the GUI slot for the player's task i; the click handler maps a slot back to a
     * task with indexOf.
     */
    private List<Integer> taskSlots;
    private Material fillerMaterial;
    private Material infoMaterial;
    private Material emptyMaterial;
    private boolean notifyOnAssign;
    private boolean notifyOnComplete;
    private boolean showProgressActionBar;
    private int progressNoticeCooldownSeconds;

    public MiniTaskManager(EvnoRio plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "mini-tasks.yml");
        // Loading in the constructor makes settings and saved progress available before any player
        // event arrives.
        reload();
    }

    public void reload() {
        // Must precede loadData, because loadData drops saved tasks whose template id is not in
        // templates.
        loadConfig();
        loadData();
    }

    public void shutdown() {
        saveData();
        progressNotificationCooldowns.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void handlePlayerJoin(Player player) {
        if (!enabled || player == null) {
            return;
        }
        // Passing true means the chat announcement of a fresh task set happens only through a
        // join, not when a GUI opens or progress arrives.
        ensurePlayerTasks(player, true);
    }

    public void openGui(Player player) {
        if (player == null) {
            return;
        }

        if (!enabled) {
            player.sendMessage(plugin.getMessage(player, "mini_tasks_disabled"));
            return;
        }

        // Rolls a new task set silently if the cycle changed since the player's last visit, so the
        // cards shown are always for the current day.
        PlayerTaskState state = ensurePlayerTasks(player, false);
        // The holder stores the viewer's UUID, which lets handleInventoryClick find whose tasks a
        // click refers to.
        Inventory inventory = Bukkit.createInventory(new MiniTaskHolder(player.getUniqueId()), guiSize,
                ColorUtils.colorize(guiTitle));
        fillBackground(inventory);
        populateInfoItem(inventory, state);
        populateTaskItems(player, inventory, state);
        player.openInventory(inventory);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.15f);
    }

    public boolean isTaskInventory(InventoryClickEvent event) {
        return event.getView().getTopInventory().getHolder() instanceof MiniTaskHolder;
    }

    public void handleInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof MiniTaskHolder holder)) {
            return;
        }

        // Cancelling happens before the slot check, so every click is blocked while this GUI is
        // open, including clicks in the player's own inventory below it.
        event.setCancelled(true);
        // Raw slots from zero up to the top inventory's size minus one belong to the GUI; anything
        // else is the player's inventory or outside the window.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }

        // The owner comes from the holder rather than the clicker; openGui always builds the
        // holder with the viewer's own id, so the two match here.
        Player owner = Bukkit.getPlayer(holder.playerId);
        if (owner == null || !owner.isOnline()) {
            player.closeInventory();
            return;
        }

        PlayerTaskState state = ensurePlayerTasks(owner, false);
        // Filler and info slots are not in taskSlots and give -1; if a slot is listed twice, the
        // first index wins.
        int taskIndex = taskSlots.indexOf(event.getRawSlot());
        if (taskIndex < 0 || taskIndex >= state.tasks.size()) {
            return;
        }

        ActiveTask task = state.tasks.get(taskIndex);
        TaskTemplate template = templates.get(task.templateId);
        if (template == null) {
            return;
        }
        // Completion is checked before the claimed flag; claimReward is reached only for tasks
        // that have hit their goal and are still unclaimed.
        if (!task.isCompleted(template.goal)) {
            player.sendMessage(plugin.getMessage(player, "mini_tasks_not_ready"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.6f);
            return;
        }
        if (task.claimed) {
            player.sendMessage(plugin.getMessage(player, "mini_tasks_already_claimed"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.6f);
            return;
        }

        claimReward(player, task, template);
        // Reopening rebuilds every card so the claimed task shows its new state at once.
        openGui(player);
    }

    /**
     * One call can advance several tasks of the same type, each capped at its goal. For example,
     * with goal 5, progress 4 and amount 3, progress becomes 5 and the completion notice fires
     * once.
     */
    public void recordProgress(Player player, TaskType type, EntityType animalType, double amount) {
        if (!enabled || player == null || amount <= 0.0D) {
            return;
        }

        PlayerTaskState state = ensurePlayerTasks(player, false);
        boolean changed = false;

        for (ActiveTask task : state.tasks) {
            TaskTemplate template = templates.get(task.templateId);
            // Claimed or already completed tasks are skipped, so extra progress is not counted
            // past the goal.
            if (template == null || template.type != type || task.claimed || task.isCompleted(template.goal)) {
                continue;
            }
            if (!template.matchesAnimal(animalType)) {
                continue;
            }

            double previous = task.progress;
            task.progress = Math.min(template.goal, task.progress + amount);
            // Guards against sending a notice or saving when the capped value did not actually
            // rise.
            if (task.progress <= previous) {
                continue;
            }

            changed = true;
            maybeSendProgressUpdate(player, task, template);
            // Firing only when the goal is crossed on this call keeps the completion message to
            // one per task.
            if (previous < template.goal && task.progress >= template.goal) {
                notifyCompletion(player, template);
            }
        }

        // The file is written once per call, and only if at least one task moved.
        if (changed) {
            saveData();
        }
    }

    private void loadConfig() {
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("mini_tasks");
        templates.clear();

        // With no mini_tasks section every flag defaults to on, but the missing templates section
        // below then turns the feature off again.
        enabled = root == null || root.getBoolean("enabled", true);
        // At least one task per player, even if the config gives zero or a negative number.
        tasksPerPlayer = Math.max(1, root != null ? root.getInt("tasks_per_player", 3) : 3);
        resetTime = parseResetTime(root != null ? root.getString("reset_time", "04:00") : "04:00");
        notifyOnAssign = root == null || root.getBoolean("notify_on_assign", true);
        notifyOnComplete = root == null || root.getBoolean("notify_on_complete", true);
        showProgressActionBar = root == null || root.getBoolean("show_progress_actionbar", true);
        // The cooldown is clamped to at least one second, so action bars cannot fire on every
        // progress event.
        progressNoticeCooldownSeconds = Math.max(1,
                root != null ? root.getInt("progress_notice_cooldown_seconds", 3) : 3);

        ConfigurationSection gui = root != null ? root.getConfigurationSection("gui") : null;
        guiTitle = gui != null ? gui.getString("title", "&#87CEEBMini Tasks &#808080• &#FFD700Daily")
                : "&#87CEEBMini Tasks &#808080• &#FFD700Daily";
        guiSize = normalizeInventorySize(gui != null ? gui.getInt("size", 27) : 27);
        taskSlots = gui != null ? new ArrayList<>(gui.getIntegerList("task_slots")) : new ArrayList<>();
        // An empty or missing list falls back to slots 11, 13 and 15, the centre of the middle row
        // of a 27-slot inventory.
        if (taskSlots.isEmpty()) {
            taskSlots = new ArrayList<>(List.of(11, 13, 15));
        }

        fillerMaterial = matchMaterial(gui != null ? gui.getString("filler_material", "GRAY_STAINED_GLASS_PANE") : "GRAY_STAINED_GLASS_PANE",
                Material.GRAY_STAINED_GLASS_PANE);
        infoMaterial = matchMaterial(gui != null ? gui.getString("info_material", "BOOK") : "BOOK", Material.BOOK);
        emptyMaterial = matchMaterial(gui != null ? gui.getString("empty_material", "PAPER") : "PAPER", Material.PAPER);

        ConfigurationSection templatesSection = root != null ? root.getConfigurationSection("templates") : null;
        // GUI settings above are still kept, so openGui can report the disabled message
        // consistently.
        if (templatesSection == null) {
            enabled = false;
            return;
        }

        for (String key : templatesSection.getKeys(false)) {
            ConfigurationSection section = templatesSection.getConfigurationSection(key);
            // Templates switched off with enabled: false are left out of templates, so saved tasks
            // pointing at them are dropped on load.
            if (section == null || !section.getBoolean("enabled", true)) {
                continue;
            }

            TaskType type = parseTaskType(section.getString("type", "FEED_ANIMAL"));
            Material icon = matchMaterial(section.getString("icon", "PAPER"), Material.PAPER);
            String animalType = section.getString("animal_type", "");
            TaskReward reward = loadReward(section.getConfigurationSection("reward"));

            // Goal is at least 1 and weight at least 0.1; the animal filter is trimmed and
            // uppercased to compare against EntityType names.
            TaskTemplate template = new TaskTemplate(
                    key,
                    type,
                    icon,
                    section.getString("name", key),
                    section.getStringList("description"),
                    Math.max(1.0D, section.getDouble("goal", 1.0D)),
                    animalType == null ? "" : animalType.trim().toUpperCase(Locale.ROOT),
                    Math.max(0.1D, section.getDouble("weight", 1.0D)),
                    reward
            );

            templates.put(key, template);
        }

        // If every template is disabled or malformed, the feature is switched off rather than
        // handing out empty task sets.
        if (templates.isEmpty()) {
            enabled = false;
        }
    }

    /**
     * Without a reward section a task pays one hay block and runs no commands; a negative amount
     * is clamped to zero, which createRewardItem treats as no item.
     */
    private TaskReward loadReward(ConfigurationSection section) {
        if (section == null) {
            return new TaskReward(Material.HAY_BLOCK, 1, null, Collections.emptyList(), Collections.emptyList());
        }

        return new TaskReward(
                matchMaterial(section.getString("material", "HAY_BLOCK"), Material.HAY_BLOCK),
                Math.max(0, section.getInt("amount", 1)),
                section.getString("display_name"),
                section.getStringList("lore"),
                section.getStringList("commands")
        );
    }

    /**
     * Replaces playerStates entirely with what is on disk; a missing file just yields an empty
     * state.
     */
    private void loadData() {
        if (!dataFile.exists()) {
            dataConfig = new YamlConfiguration();
            playerStates.clear();
            return;
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        playerStates.clear();

        ConfigurationSection playersSection = dataConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return;
        }

        for (String rawId : playersSection.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(rawId);
                ConfigurationSection stateSection = playersSection.getConfigurationSection(rawId);
                if (stateSection == null) {
                    continue;
                }

                // A missing cycle becomes the empty string, which cannot equal a date key, so that
                // player's tasks are rerolled on their next ensurePlayerTasks call.
                PlayerTaskState state = new PlayerTaskState(stateSection.getString("cycle", ""));
                ConfigurationSection tasksSection = stateSection.getConfigurationSection("tasks");
                if (tasksSection != null) {
                    // Task entries are stored under numeric keys; restore them in index order.
                    List<String> sortedIndexes = new ArrayList<>(tasksSection.getKeys(false));
                    // Numeric sorting puts "10" after "2"; non-numeric keys are pushed to the end.
                    sortedIndexes.sort(Comparator.comparingInt(value -> {
                        try {
                            return Integer.parseInt(value);
                        } catch (NumberFormatException ex) {
                            return Integer.MAX_VALUE;
                        }
                    }));

                    for (String indexKey : sortedIndexes) {
                        ConfigurationSection taskSection = tasksSection.getConfigurationSection(indexKey);
                        if (taskSection == null) {
                            continue;
                        }

                        String templateId = taskSection.getString("template", "");
                        // Tasks whose template is gone are dropped, so a player may hold fewer
                        // tasks than tasksPerPlayer until the next cycle; if all are dropped, the
                        // empty list forces a reroll.
                        if (!templates.containsKey(templateId)) {
                            continue;
                        }

                        ActiveTask task = new ActiveTask(
                                templateId,
                                Math.max(0.0D, taskSection.getDouble("progress", 0.0D)),
                                taskSection.getBoolean("claimed", false)
                        );
                        state.tasks.add(task);
                    }
                }

                playerStates.put(playerId, state);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().log(Level.FINE, "Skipping broken mini-task entry for player key " + rawId, ex);
            }
        }
    }

    /**
     * Runs synchronously on the calling thread and writes every player's state each time.
     */
    private void saveData() {
        if (dataConfig == null) {
            dataConfig = new YamlConfiguration();
        }

        // Clearing the whole players section first stops stale players or leftover higher task
        // indexes from surviving the rewrite.
        dataConfig.set("players", null);
        for (Map.Entry<UUID, PlayerTaskState> entry : playerStates.entrySet()) {
            String path = "players." + entry.getKey();
            PlayerTaskState state = entry.getValue();
            dataConfig.set(path + ".cycle", state.cycleKey);

            for (int i = 0; i < state.tasks.size(); i++) {
                ActiveTask task = state.tasks.get(i);
                // Tasks are stored under index keys 0 to n-1, which loadData sorts numerically to
                // restore order.
                String taskPath = path + ".tasks." + i;
                dataConfig.set(taskPath + ".template", task.templateId);
                dataConfig.set(taskPath + ".progress", task.progress);
                dataConfig.set(taskPath + ".claimed", task.claimed);
            }
        }

        try {
            dataConfig.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to save mini task progress", ex);
        }
    }

    /**
     * Returns the existing state if it belongs to the current cycle and holds tasks; otherwise
     * progress and claimed flags from the old cycle are discarded and a new set is rolled.
     */
    private PlayerTaskState ensurePlayerTasks(Player player, boolean notifyNewTasks) {
        PlayerTaskState state = playerStates.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerTaskState(""));
        String cycleKey = getCurrentCycleKey();
        if (Objects.equals(state.cycleKey, cycleKey) && !state.tasks.isEmpty()) {
            return state;
        }

        state.cycleKey = cycleKey;
        state.tasks.clear();
        state.tasks.addAll(generateTaskSet());
        // Saving straight away keeps the new set if the server stops before any progress is made.
        saveData();

        if (notifyNewTasks && notifyOnAssign && !state.tasks.isEmpty()) {
            player.sendMessage(plugin.getMessage(player, "mini_tasks_assigned")
                    .replace("{count}", String.valueOf(state.tasks.size())));
            for (ActiveTask task : state.tasks) {
                TaskTemplate template = templates.get(task.templateId);
                if (template == null) {
                    continue;
                }
                player.sendMessage(plugin.getMessage(player, "mini_tasks_assigned_entry")
                        .replace("{task}", ColorUtils.colorize(template.name)));
            }
        }

        return state;
    }

    /**
     * Draws without replacement, so the count is the smaller of tasksPerPlayer and the number of
     * templates; with 3 per player and 2 templates, a player gets 2 tasks.
     */
    private List<ActiveTask> generateTaskSet() {
        List<TaskTemplate> pool = new ArrayList<>(templates.values());
        if (pool.isEmpty()) {
            return Collections.emptyList();
        }

        int taskCount = Math.min(tasksPerPlayer, pool.size());
        List<ActiveTask> result = new ArrayList<>(taskCount);
        List<TaskTemplate> mutablePool = new ArrayList<>(pool);

        for (int i = 0; i < taskCount && !mutablePool.isEmpty(); i++) {
            TaskTemplate selected = selectWeighted(mutablePool);
            // Removing the pick keeps one template from appearing twice in a set.
            mutablePool.remove(selected);
            result.add(new ActiveTask(selected.id, 0.0D, false));
        }

        return result;
    }

    /**
     * Walks cumulative weights until they reach the roll, so each template's chance is its share
     * of the total. With weights 1 and 3 (total 4), a roll of 0.5 picks the first, and a roll of
     * 2.7 passes cursor 1 and stops at cursor 4 on the second.
     */
    private TaskTemplate selectWeighted(List<TaskTemplate> templatesPool) {
        double totalWeight = templatesPool.stream().mapToDouble(template -> template.weight).sum();
        double roll = random.nextDouble() * totalWeight;
        double cursor = 0.0D;
        for (TaskTemplate template : templatesPool) {
            cursor += template.weight;
            if (roll <= cursor) {
                return template;
            }
        }
        // Fallback for floating-point sums where the roll ends up just above the final cursor.
        return templatesPool.get(templatesPool.size() - 1);
    }

    private void populateInfoItem(Inventory inventory, PlayerTaskState state) {
        ItemStack item = new ItemStack(infoMaterial);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize("&#87CEEBDaily Caretaker Board"));
            List<String> lore = new ArrayList<>();
            lore.add(ColorUtils.colorize("&#808080Reset time: &#FFD700" + resetTime));
            lore.add(ColorUtils.colorize("&#808080Today's tasks: &#FFD700" + state.tasks.size()));
            // Claimed tasks count as completed here too, since claiming does not lower progress.
            long completed = state.tasks.stream().filter(task -> {
                TaskTemplate template = templates.get(task.templateId);
                return template != null && task.isCompleted(template.goal);
            }).count();
            lore.add(ColorUtils.colorize("&#808080Completed: &#98FB98" + completed));
            lore.add(ColorUtils.colorize("&#808080Click a completed card to claim its reward."));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        // Slot 4 is the centre of the top row; the guard keeps setItem from going out of range.
        if (inventory.getSize() > 4) {
            inventory.setItem(4, item);
        }
    }

    /**
     * Slots outside the inventory are skipped, listed slots without a task get the empty card, and
     * tasks beyond the number of slots are not shown.
     */
    private void populateTaskItems(Player player, Inventory inventory, PlayerTaskState state) {
        for (int i = 0; i < taskSlots.size(); i++) {
            int slot = taskSlots.get(i);
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }

            if (i >= state.tasks.size()) {
                inventory.setItem(slot, createEmptyTaskCard());
                continue;
            }

            ActiveTask task = state.tasks.get(i);
            TaskTemplate template = templates.get(task.templateId);
            if (template == null) {
                inventory.setItem(slot, createEmptyTaskCard());
                continue;
            }

            inventory.setItem(slot, createTaskCard(task, template));
        }
    }

    private ItemStack createEmptyTaskCard() {
        ItemStack item = new ItemStack(emptyMaterial);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize("&#808080No extra task"));
            meta.setLore(List.of(ColorUtils.colorize("&#808080This slot will fill automatically if you add more templates.")));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The description may use {goal} and {animal} placeholders, which are filled from the template
     * before colouring.
     */
    private ItemStack createTaskCard(ActiveTask task, TaskTemplate template) {
        ItemStack item = new ItemStack(template.iconMaterial);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        boolean completed = task.isCompleted(template.goal);
        meta.setDisplayName(ColorUtils.colorize(template.name));

        List<String> lore = new ArrayList<>();
        for (String line : template.description) {
            lore.add(ColorUtils.colorize(line.replace("{goal}", formatNumber(template.goal))
                    .replace("{animal}", formatAnimalFilter(template.animalType))));
        }
        lore.add("");
        lore.add(ColorUtils.colorize("&#808080Progress: &#FFD700" + formatNumber(task.progress)
                + "&#808080/&#FFD700" + formatNumber(template.goal)));
        lore.add(ColorUtils.colorize(createProgressBar(task.progress, template.goal, 16)));
        lore.add(ColorUtils.colorize("&#808080Target: &#F4A460" + formatAnimalFilter(template.animalType)));
        lore.add("");
        lore.add(ColorUtils.colorize("&#808080Reward: &#98FB98" + describeReward(template.reward)));
        // A claimable card gets a hidden enchantment so it glows; HIDE_ENCHANTS removes the
        // enchantment line so only the glint shows.
        if (completed && !task.claimed) {
            lore.add(ColorUtils.colorize("&#98FB98Click to claim reward."));
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        } else if (task.claimed) {
            lore.add(ColorUtils.colorize("&#808080Reward already claimed."));
        } else {
            lore.add(ColorUtils.colorize("&#F4A460Keep interacting with animals to finish this task."));
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Every slot gets a filler with a single-space name so hovering shows no item name; openGui
     * then overwrites slot 4 and the task slots, which is why this runs first.
     */
    private void fillBackground(Inventory inventory) {
        ItemStack filler = new ItemStack(fillerMaterial);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            filler.setItemMeta(meta);
        }

        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private void claimReward(Player player, ActiveTask task, TaskTemplate template) {
        // The flag is set before items or commands are given, and saveData below writes it to
        // disk.
        task.claimed = true;
        ItemStack rewardItem = createRewardItem(template.reward);
        if (rewardItem != null) {
            // Whatever does not fit in the player's inventory is dropped at their feet instead of
            // being lost.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(rewardItem);
            for (ItemStack item : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }

        for (String command : template.reward.commands) {
            // Commands run as the console, with {player} and {uuid} replaced by the claimer's name
            // and id.
            String resolved = command.replace("{player}", player.getName())
                    .replace("{uuid}", player.getUniqueId().toString());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
        }

        saveData();
        player.sendMessage(plugin.getMessage(player, "mini_tasks_claimed")
                .replace("{task}", ColorUtils.colorize(template.name))
                .replace("{reward}", describeReward(template.reward)));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.3f);
    }

    /**
     * Returns null for AIR or a zero amount so claimReward gives no item; a stack with no custom
     * name or lore is returned without touching its meta.
     */
    private ItemStack createRewardItem(TaskReward reward) {
        if (reward.material == Material.AIR || reward.amount <= 0) {
            return null;
        }

        ItemStack item = new ItemStack(reward.material, reward.amount);
        if ((reward.displayName == null || reward.displayName.isBlank()) && reward.lore.isEmpty()) {
            return item;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        if (reward.displayName != null && !reward.displayName.isBlank()) {
            meta.setDisplayName(ColorUtils.colorize(reward.displayName));
        }
        if (!reward.lore.isEmpty()) {
            meta.setLore(reward.lore.stream().map(ColorUtils::colorize).toList());
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The cooldown is per player and shared by all their tasks. With 3 seconds, an update at 0 ms
     * is sent, one at 2000 ms is skipped, and one at 3000 ms is sent; the timestamp moves only
     * when a message actually goes out.
     */
    private void maybeSendProgressUpdate(Player player, ActiveTask task, TaskTemplate template) {
        if (!showProgressActionBar) {
            return;
        }

        long now = System.currentTimeMillis();
        long cooldownMillis = progressNoticeCooldownSeconds * 1000L;
        long lastSent = progressNotificationCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastSent < cooldownMillis) {
            return;
        }

        progressNotificationCooldowns.put(player.getUniqueId(), now);
        String actionBar = plugin.getMessage(player, "mini_tasks_progress_actionbar")
                .replace("{task}", ColorUtils.colorize(template.name))
                .replace("{current}", formatNumber(task.progress))
                .replace("{goal}", formatNumber(template.goal));
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(ColorUtils.colorize(actionBar)));
    }

    private void notifyCompletion(Player player, TaskTemplate template) {
        if (!notifyOnComplete) {
            return;
        }

        player.sendMessage(plugin.getMessage(player, "mini_tasks_completed")
                .replace("{task}", ColorUtils.colorize(template.name)));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.7f, 1.2f);
    }

    private String getCurrentCycleKey() {
        // Before the daily reset time, the previous day's cycle is still active.
        LocalDateTime now = LocalDateTime.now();
        // With a 04:00 reset, at 03:30 the key is still yesterday's date and at 04:00 it becomes
        // today's, so tasks roll over on the first call after the reset. LocalDateTime.now() uses
        // the server's default time zone.
        LocalDate cycleDate = now.toLocalTime().isBefore(resetTime) ? now.toLocalDate().minusDays(1) : now.toLocalDate();
        return cycleDate.toString();
    }

    /**
     * Length is at least 5. With progress 3, goal 8 and length 16, the ratio is 0.375, which
     * rounds to 6 bars followed by 10 dots; the bar turns green once the ratio reaches 1.
     */
    private String createProgressBar(double progress, double goal, int length) {
        int safeLength = Math.max(5, length);
        double ratio = goal <= 0.0D ? 0.0D : Math.min(1.0D, progress / goal);
        int filled = (int) Math.round(ratio * safeLength);
        StringBuilder builder = new StringBuilder("&#808080[");
        builder.append(ratio >= 1.0D ? "&#98FB98" : "&#87CEEB");
        for (int i = 0; i < filled; i++) {
            builder.append("|");
        }
        builder.append("&#505050");
        for (int i = filled; i < safeLength; i++) {
            builder.append(".");
        }
        builder.append("&#808080]");
        return builder.toString();
    }

    private String formatAnimalFilter(String animalType) {
        if (animalType == null || animalType.isBlank()) {
            return "Any Animal";
        }

        String key = animalType.toLowerCase(Locale.ROOT);
        // Uses animals.<key>.display_name from the main config if present, otherwise the lowercase
        // key with spaces, so GLOW_SQUID shows as "glow squid".
        return plugin.getConfig().getString("animals." + key + ".display_name", key.replace('_', ' '));
    }

    /**
     * Produces text such as "3x hay block, command reward", or "custom reward" when the reward has
     * neither an item nor commands.
     */
    private String describeReward(TaskReward reward) {
        List<String> parts = new ArrayList<>();
        if (reward.material != Material.AIR && reward.amount > 0) {
            parts.add(reward.amount + "x " + reward.material.name().toLowerCase(Locale.ROOT).replace('_', ' '));
        }
        if (!reward.commands.isEmpty()) {
            parts.add("command reward");
        }
        return parts.isEmpty() ? "custom reward" : String.join(", ", parts);
    }

    private String formatNumber(double value) {
        // Values within 0.0001 of a whole number print without decimals, so 5.00001 shows "5";
        // others get one decimal with a dot, so 2.46 shows "2.5".
        if (Math.abs(value - Math.rint(value)) < 0.0001D) {
            return String.valueOf((int) Math.round(value));
        }
        return String.format(Locale.US, "%.1f", value);
    }

    private int normalizeInventorySize(int requestedSize) {
        // Clamped to 9 to 54, and anything that is not a whole number of rows falls back to 27: 60
        // becomes 54, 5 becomes 9, and 30 becomes 27.
        int normalized = Math.max(9, Math.min(54, requestedSize));
        return normalized % 9 == 0 ? normalized : 27;
    }

    private LocalTime parseResetTime(String rawValue) {
        try {
            // Accepts ISO times such as "04:00" or "04:00:30"; anything unparsable falls back to
            // 04:00.
            return LocalTime.parse(rawValue == null ? "04:00" : rawValue.trim());
        } catch (DateTimeParseException ex) {
            return LocalTime.of(4, 0);
        }
    }

    private TaskType parseTaskType(String rawValue) {
        try {
            // Matching is case-insensitive after trimming; unknown names fall back to FEED_ANIMAL.
            return TaskType.valueOf((rawValue == null ? "FEED_ANIMAL" : rawValue.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ex) {
            return TaskType.FEED_ANIMAL;
        }
    }

    private Material matchMaterial(String rawMaterial, Material fallback) {
        // Material.matchMaterial returns null for unknown names, in which case the fallback is
        // used.
        Material material = rawMaterial == null ? null : Material.matchMaterial(rawMaterial);
        return material != null ? material : fallback;
    }

    /**
     * cycleKey is an ISO date string for an assigned set, or empty when none has been assigned
     * yet.
     */
    private static final class PlayerTaskState {
        private String cycleKey;
        private final List<ActiveTask> tasks = new ArrayList<>();

        private PlayerTaskState(String cycleKey) {
            this.cycleKey = cycleKey;
        }
    }

    private static final class ActiveTask {
        private final String templateId;
        private double progress;
        private boolean claimed;

        private ActiveTask(String templateId, double progress, boolean claimed) {
            this.templateId = templateId;
            this.progress = progress;
            this.claimed = claimed;
        }

        /**
         * Progress is never lowered here, so once true this stays true for the rest of the cycle.
         */
        private boolean isCompleted(double goal) {
            return this.progress >= goal;
        }
    }

    /**
     * Immutable snapshot of one config template; the description list is copied so later config
     * edits do not alter it.
     */
    private static final class TaskTemplate {
        private final String id;
        private final TaskType type;
        private final Material iconMaterial;
        private final String name;
        private final List<String> description;
        private final double goal;
        private final String animalType;
        private final double weight;
        private final TaskReward reward;

        private TaskTemplate(String id, TaskType type, Material iconMaterial, String name,
                             List<String> description, double goal, String animalType,
                             double weight, TaskReward reward) {
            this.id = id;
            this.type = type;
            this.iconMaterial = iconMaterial;
            this.name = name;
            this.description = description == null ? Collections.emptyList() : new ArrayList<>(description);
            this.goal = goal;
            this.animalType = animalType;
            this.weight = weight;
            this.reward = reward;
        }

        /**
         * A blank filter matches any animal, including a null type; otherwise the entity name must
         * match the filter, ignoring case.
         */
        private boolean matchesAnimal(EntityType candidateType) {
            if (animalType == null || animalType.isBlank()) {
                return true;
            }
            return candidateType != null && candidateType.name().equalsIgnoreCase(animalType);
        }
    }

    /**
     * Lore and command lists are copied, and null lists become empty, so later code can iterate
     * them without null checks.
     */
    private static final class TaskReward {
        private final Material material;
        private final int amount;
        private final String displayName;
        private final List<String> lore;
        private final List<String> commands;

        private TaskReward(Material material, int amount, String displayName,
                           List<String> lore, List<String> commands) {
            this.material = material;
            this.amount = amount;
            this.displayName = displayName;
            this.lore = lore == null ? Collections.emptyList() : new ArrayList<>(lore);
            this.commands = commands == null ? Collections.emptyList() : new ArrayList<>(commands);
        }
    }

    /**
     * Marks an inventory as this GUI and records whose tasks it shows; isTaskInventory and
     * handleInventoryClick identify the GUI by this type.
     */
    private static final class MiniTaskHolder implements InventoryHolder {
        private final UUID playerId;

        private MiniTaskHolder(UUID playerId) {
            this.playerId = playerId;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
