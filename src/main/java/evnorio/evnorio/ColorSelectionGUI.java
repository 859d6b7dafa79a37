/*
 * Lets a player pick a name color for one animal through an inventory menu built from the
 * color_selection_gui config list. openColorSelectionGUI builds the item grid and tags each item
 * with its color code in the item's persistent data. It then stores the target animal as player
 * metadata under META_KEY before opening the view, and the click handler reads that metadata back,
 * so the open step must come first. Clicks are matched to this menu only by view title. The chosen
 * code then becomes a color prefix on the animal's stored name, the data is saved, and the player
 * is sent on to the animal menu.
 */
package evnorio.evnorio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;

public class ColorSelectionGUI implements Listener {
    private static final Logger LOGGER = Logger.getLogger("EvnoRio");
    /**
     * Metadata key shared by the open and click paths; the value stored under it is the target
     * Animals entity, owned by this plugin.
     */
    private static final String META_KEY = "colorSelectionAnimal";
    private final EvnoRio plugin;
    /**
     * Read once in the constructor, so later config changes do not reach an existing instance.
     */
    private final boolean enableParticles;
    /**
     * Gates both the open sound and the success sound played in onInventoryClick.
     */
    private final boolean guiOpenSound;

    public ColorSelectionGUI(EvnoRio plugin) {
        this.plugin = plugin;
        this.enableParticles = plugin.getConfig().getBoolean("enable-particles", true);
        this.guiOpenSound = plugin.getConfig().getBoolean("gui.animations.gui_open_sound", true);
    }

    public void openColorSelectionGUI(Player player, Animals animal) {
        // Checked before building anything so a removed or dead animal never gets a menu.
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "color_animal_no_longer_exists"));
            return;
        }
        int rawSize = plugin.getConfig().getInt("color_selection_gui.size", 27);
        // Rounds the configured size up to whole rows of 9 and clamps it to 9..54, because chest
        // inventories need a multiple of 9; for example 20 becomes ceil(20/9.0)=3 rows, which is
        // 27, and 60 becomes 63 and is then clamped to 54.
        int size = Math.max(9, Math.min(54, (int) Math.ceil(rawSize / 9.0) * 9));
        String title = getMessage(player, "color_gui_title");
        // The title doubles as the menu's identity: onInventoryClick and isColorSelectionGUI
        // recognise the view only by comparing against this same message, so it must stay distinct
        // from other menu titles.
        Inventory gui = Bukkit.createInventory(null, size, title);
        List<?> colors = plugin.getConfig().getList("color_selection_gui.colors");
        if (colors == null || colors.isEmpty()) {
            player.sendMessage(getMessage(player, "color_config_error"));
            return;
        }
        int added = 0;
        for (Object obj : colors) {
            // An entry is skipped without failing the whole menu if it is not a map, lacks any of
            // the four required keys, has a non-numeric slot, has a slot outside 0..size-1, or
            // names an unknown material.
            if (!(obj instanceof Map<?, ?> rawEntry)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> colorEntry = (Map<String, Object>) rawEntry;
            String matName = (String) colorEntry.get("material");
            String colorName = (String) colorEntry.get("color");
            Object slotObj = colorEntry.get("slot");
            String dispName = (String) colorEntry.get("display_name");
            if (matName == null || colorName == null || slotObj == null || dispName == null) continue;
            int slot;
            try {
                // Going through toString accepts the slot either as a YAML number or as a quoted
                // string, e.g. 13 or "13".
                slot = Integer.parseInt(slotObj.toString());
            } catch (NumberFormatException e) {
                continue;
            }
            if (slot < 0 || slot >= size) continue;
            // The name is upper-cased so config can write material names in lower case, such as
            // red_wool.
            Material mat = Material.getMaterial(matName.toUpperCase());
            if (mat == null) continue;
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            meta.setDisplayName(ColorUtils.colorize(dispName));
            List<String> lore = (List<String>) colorEntry.get("lore");
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>();
                for (String l : lore) coloredLore.add(ColorUtils.colorize(l));
                meta.setLore(coloredLore);
            }
            // The click handler reads this color code back, so its key name must match the one
            // built in onInventoryClick.
            meta.getPersistentDataContainer().set(
                    new NamespacedKey(plugin, "color"), PersistentDataType.STRING, colorName);
            meta.getPersistentDataContainer().set(
                    new NamespacedKey(plugin, "non_pickup"), PersistentDataType.BYTE, (byte) 1);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
            // A later entry with the same slot overwrites an earlier one, yet both are counted in
            // added.
            gui.setItem(slot, item);
            added++;
        }
        // Zero usable entries is treated like a missing list, so the player never sees an empty
        // menu.
        if (added == 0) {
            player.sendMessage(getMessage(player, "color_config_error"));
            return;
        }
        // Set before opening so the click handler can find the target; the value holds the entity
        // reference itself, not its UUID.
        player.setMetadata(META_KEY, new FixedMetadataValue(plugin, animal));
        player.openInventory(gui);
        if (guiOpenSound) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HARP, 1.0f, 1.0f);
        }
    }

    /**
     * Entry point for callers that route clicks themselves; it runs exactly the event handler's
     * logic.
     */
    public void handleColorSelection(InventoryClickEvent event) {
        onInventoryClick(event);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String expectedTitle = getMessage(player, "color_gui_title");
        // Any view whose title differs from the color menu title is left alone.
        if (!event.getView().getTitle().equals(expectedTitle)) return;
        // Cancelled before the remaining checks, so no item can be moved in this view even when
        // the click lands on an empty or untagged slot.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        ItemMeta meta = clicked.getItemMeta();
        NamespacedKey colorKey = new NamespacedKey(plugin, "color");
        // Only items carrying the color tag act as buttons; any other click ends here, already
        // cancelled.
        if (meta == null || !meta.getPersistentDataContainer().has(colorKey, PersistentDataType.STRING)) return;
        String rawCode = meta.getPersistentDataContainer().get(colorKey, PersistentDataType.STRING);
        if (rawCode == null) return;

        // Only metadata owned by this plugin counts, since other plugins can attach values under
        // the same key.
        MetadataValue metadata = getOwnedMetadata(player.getMetadata(META_KEY));
        if (metadata == null) {
            player.sendMessage(getMessage(player, "color_animal_not_found"));
            player.removeMetadata(META_KEY, plugin);
            player.closeInventory();
            return;
        }
        Object metaVal = metadata.value();
        // The animal may have died or been removed since the menu opened, so validity is checked
        // again and the stale metadata is cleared.
        if (!(metaVal instanceof Animals animal) || !animal.isValid()) {
            player.sendMessage(getMessage(player, "color_animal_no_longer_exists"));
            player.removeMetadata(META_KEY, plugin);
            player.closeInventory();
            return;
        }

        AnimalData data = plugin.getAnimalData(animal.getUniqueId());
        if (data == null) {
            player.sendMessage(getMessage(player, "color_data_not_found"));
            player.closeInventory();
            return;
        }

        // With no custom name stored, falls back to the per-type display name from config, then to
        // the raw entity type name.
        String currentName = data.getCustomName() != null
                ? data.getCustomName()
                : plugin.getConfig().getString("animals." + animal.getType().name().toLowerCase() + ".display_name", animal.getType().name());
        // Existing color codes are stripped so a repeated pick replaces the old color instead of
        // stacking prefixes.
        String cleanName = ColorUtils.stripColor(currentName);

        String colorPrefix;
        // Turns the stored code into an ampersand prefix: a hex code like #FF8800 becomes
        // &#FF8800, and a ChatColor name like red becomes &c. A code already starting with & fails
        // the enum lookup and is kept as is, and anything else falls back to &f.
        if (rawCode.startsWith("#")) {
            colorPrefix = "&#" + rawCode.substring(1);
        } else {
            try {
                colorPrefix = "&" + ChatColor.valueOf(rawCode.toUpperCase()).getChar();
            } catch (IllegalArgumentException e) {
                colorPrefix = rawCode.startsWith("&") ? rawCode : "&f";
            }
        }

        data.setCustomName(colorPrefix + cleanName);
        // The color now lives in the name prefix, so the separate name color is reset to white.
        data.setNameColor(ChatColor.WHITE);
        plugin.saveAnimalData(animal.getUniqueId());
        plugin.updateHungerDisplay(animal, data);

        // {color} receives the raw prefix, so the colorize call below renders the rest of the
        // message in the chosen color.
        String msg = getMessage(player, "color_changed_success")
                .replace("{color}", colorPrefix)
                .replace("{name}", cleanName);
        player.sendMessage(ColorUtils.colorize(msg));

        if (guiOpenSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
        }
        if (enableParticles) {
            animal.getWorld().spawnParticle(
                    Particle.VILLAGER_HAPPY,
                    animal.getLocation().add(0, 1, 0),
                    10, 0.3, 0.3, 0.3, 0
            );
        }

        // The target is cleared only after a successful pick, just before the player is handed to
        // the animal menu.
        player.removeMetadata(META_KEY, plugin);
        plugin.openEnhancedAnimalGUI(player, animal);
    }

    private String getMessage(Player player, String key) {
        return plugin.getMessage(player, key);
    }

    /**
     * Uses the same title comparison as onInventoryClick, so both agree on what counts as this
     * menu.
     */
    public boolean isColorSelectionGUI(String title, Player player) {
        return title.equals(getMessage(player, "color_gui_title"));
    }
    /**
     * Drops the pending target animal so a later click finds no metadata and gets the not-found
     * message.
     */
    public void cleanupPlayerMetadata(Player player) {
        if (player.hasMetadata(META_KEY)) {
            player.removeMetadata(META_KEY, plugin);
        }
    }

    /**
     * Returns the first value owned by this plugin, or null when the list holds none.
     */
    private MetadataValue getOwnedMetadata(List<MetadataValue> metadataValues) {
        for (MetadataValue metadataValue : metadataValues) {
            if (metadataValue != null && metadataValue.getOwningPlugin() == plugin) {
                return metadataValue;
            }
        }
        return null;
    }
}
