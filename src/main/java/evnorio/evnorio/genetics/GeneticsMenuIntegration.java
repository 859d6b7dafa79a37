/*
 * Exposes the genetics system to the plugin's main menu through static helpers that read the
 * shared config from GeneticsSystemInitializer on each call. Each entry point first requires the
 * config to be loaded and enabled. The button helpers also require main-menu access and otherwise
 * return null or -1. Opening the menu also checks the player's access before looking up the animal
 * entity.
 */
package evnorio.evnorio.genetics;

import evnorio.evnorio.ColorUtils;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Утилита для интеграции системы генетики в главное меню.
 */
public class GeneticsMenuIntegration {

    public static ItemStack createGeneticsButton(UUID animalUUID) {
        return createGeneticsButton(animalUUID, null);
    }

    /**
     * A null result means the caller should show no button. playerUUID may be null, in which case
     * the lore shows 0 points.
     */
    public static ItemStack createGeneticsButton(UUID animalUUID, UUID playerUUID) {
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();

        if (config == null || !config.isEnabled()) {
            return null;
        }

        if (!config.isMainMenuButtonAccess()) {
            return null;
        }

        return GeneticsGUIManager.createMainMenuButton(animalUUID, playerUUID);
    }

    public static void openGeneticsFromMainMenu(Player player, UUID animalUUID) {
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();

        if (config == null || !config.isEnabled()) {
            return;
        }

        // Access is checked before the entity lookup, so a player without access gets the
        // no-access message even when the animal is gone.
        if (!config.canUseGenetics(player)) {
            sendNoAccessMessage(player);
            return;
        }

        // Bukkit.getEntity returns null for an unloaded or removed entity. Null also fails the
        // instanceof test, so the player gets the not-found message.
        Entity entity = Bukkit.getEntity(animalUUID);
        if (entity instanceof Animals) {
            GeneticsGUIManager.openGeneticsMenu(player, (Animals) entity);
        } else {
            player.sendMessage(ColorUtils.colorize("&cAnimal not found!"));
        }
    }

    public static int getGeneticsButtonSlot() {
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();

        if (config == null || !config.isEnabled() || !config.isMainMenuButtonAccess()) {
            // -1 tells the caller that no slot should be used.
            return -1;
        }

        return config.getMainMenuButtonSlot();
    }

    public static boolean isGeneticsEnabled() {
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();
        return config != null && config.isEnabled();
    }

    public static boolean isMainMenuButtonEnabled() {
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();
        return config != null && config.isEnabled() && config.isMainMenuButtonAccess();
    }

    public static boolean canPlayerUseGenetics(Player player) {
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();
        return config != null && config.isEnabled() && config.canUseGenetics(player);
    }

    public static void sendNoAccessMessage(Player player) {
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();
        if (config == null) return;

        player.sendMessage(ColorUtils.colorize(config.getNoAccessMessage(player)));
    }
}
