/*
 * Connects server events to the genetics menu. A sneaking main-hand right-click on an animal of an
 * enabled type opens the menu. Clicks inside it are cancelled and passed on as top-inventory slot
 * numbers. Closing it schedules a check one tick later that drops the player's stored view state
 * unless a genetics menu is open again by then. An animal's death removes its genetics record.
 * Menus are recognised by their GeneticsMenuHolder, which links these handlers to the GUI code.
 */
package evnorio.evnorio.genetics;

import evnorio.evnorio.EvnoRio;
import evnorio.evnorio.ColorUtils;

import java.util.logging.Level;

import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Обработчик событий для системы генетики.
 */
public class GeneticsEventListener implements Listener {

    /**
     * Used as the owner of the delayed close task and for its logger.
     */
    private final EvnoRio plugin;
    private final GeneticsConfig config;

    public GeneticsEventListener(EvnoRio plugin, GeneticsConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // The cheap configuration checks run first, and the event is left uncancelled unless every
        // check below passes.
        if (!config.isEnabled()) return;

        if (!config.isShiftRightClickAccess()) {
            return;
        }

        Entity rightClicked = event.getRightClicked();
        if (!(rightClicked instanceof Animals)) {
            return;
        }

        Animals animal = (Animals) rightClicked;

        // The interact event fires once for each hand, and only the main-hand call passes, so one
        // click opens the menu once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();

        if (!player.isSneaking()) {
            return;
        }

        // Animal types are looked up by their enum constant name, such as COW, and a type missing
        // from the config map counts as disabled.
        GeneticsConfig.AnimalTypeConfig animalCfg = config.getAnimalTypes().get(animal.getType().name());
        if (animalCfg == null || !animalCfg.isEnabled()) {
            return;
        }

        if (!config.canUseGenetics(player)) {
            player.sendMessage(ColorUtils.colorize(config.getNoAccessMessage(player)));
            return;
        }

        // Cancelling keeps the normal interaction with the animal from also happening while the
        // menu opens.
        event.setCancelled(true);

        GeneticsGUIManager.openGeneticsMenu(player, animal);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        HumanEntity whoClicked = event.getWhoClicked();
        if (!(whoClicked instanceof Player)) {
            return;
        }

        Player player = (Player) whoClicked;
        InventoryHolder holder = event.getInventory().getHolder();

        if (!(holder instanceof GeneticsGUIManager.GeneticsMenuHolder)) {
            return;
        }

        // The event is cancelled before the slot check, so clicks in the player's own inventory or
        // outside the window cannot move items either.
        event.setCancelled(true);

        int slot = event.getRawSlot();
        int topSize = event.getInventory().getSize();
        // Raw slots below topSize belong to the menu. In a 54-slot menu, raw slot 54 is the first
        // slot of the player's inventory and is ignored, and -999 for a click outside the window
        // fails the first test.
        if (slot < 0 || slot >= topSize) {
            return;
        }

        GeneticsGUIManager.handleGeneticsClick(player, slot, event.getInventory());
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        HumanEntity human = event.getPlayer();
        if (!(human instanceof Player)) {
            return;
        }

        Player player = (Player) human;
        InventoryHolder holder = event.getInventory().getHolder();

        if (!(holder instanceof GeneticsGUIManager.GeneticsMenuHolder)) {
            return;
        }

        // The wait of one tick matters because reopening the menu after a trait unlock closes the
        // old inventory first. By the next tick the new genetics menu is open, so the view state
        // is kept.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) {
                    return;
                }
                try {
                    InventoryHolder current = player.getOpenInventory().getTopInventory().getHolder();
                    if (!(current instanceof GeneticsGUIManager.GeneticsMenuHolder)) {
                        GeneticsGUIManager.clearPlayerView(player.getUniqueId());
                    }
                } catch (Exception e) {
                    // FINE is below the default logging threshold, so these failures normally stay
                    // out of the log.
                    plugin.getLogger().log(Level.FINE,
                            "Failed to clean genetics GUI view for player " + player.getUniqueId(), e);
                }
            }
        }.runTaskLater(plugin, 1L);
    }

    @EventHandler
    public void onAnimalDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Animals)) {
            return;
        }

        // Only Animals are handled, which are the same entities the menu can be opened on.
        AnimalGeneticsManager.removeAnimalGenetics(entity.getUniqueId());
    }
}
