// Stand-in implementation of the Bukkit API's Player: records what is sent to it; permissions, inventory and views.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandInPlayer extends StandInLiving implements Player {
    public static BiConsumer<StandInPlayer, String> echo;
    private final String name;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile BaseComponent[] lastComponents;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private boolean op, sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInView crafting = new StandInView(this, new StandInInventory(this, 5, "Crafting"), "Crafting");
    private InventoryView view;
    private String locale = "en_us";
    private int exp;

    public StandInPlayer(String name, UUID uuid, Location location) {
        super(EntityType.PLAYER, uuid, location);
        this.name = name;
    }

    public String getName() { return name; }
    public List<String> getMessages() { return messages; }
    public BaseComponent[] getLastComponents() { return lastComponents; }

    void record(String line) {
        messages.add(line);
        if (echo != null) echo.accept(this, line);
    }

    public void sendMessage(String message) { record(message); }

    /**
     * A title is stored as a chat line of the form "title | subtitle" rather than shown as a
     * title, and the fade times are ignored.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        record((title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                lastComponents = components;
                record(BaseComponent.toLegacyText(components));
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) { sendMessage(components); }
        };
    }

    public void setOp(boolean op) { this.op = op; }
    public void addPermission(String permission, boolean value) { permissions.put(permission.toLowerCase(Locale.ROOT), value); }

    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission.toLowerCase(Locale.ROOT));
        return set != null ? set : Permissions.byDefault(permission, op);
    }

    public boolean isOnline() { return !removed; }
    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneak) { sneaking = sneak; }
    public GameMode getGameMode() { return gameMode; }
    public void giveExp(int amount) { exp += amount; }

    /**
     * Volume and pitch are dropped, as are the particle offsets and extra value below; only the
     * sound or particle, the place and the player's name reach the world.
     */
    public void playSound(Location l, Sound sound, float volume, float pitch) { world().effect("sound " + sound, l, null, name); }

    public void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra) {
        world().particle(particle, l, count, null, name);
    }

    public <T> void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra, T data) {
        world().particle(particle, l, count, data, name);
    }

    public StandInPlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view != null ? view : crafting; }

    /**
     * No InventoryOpenEvent is fired, so a handler cannot cancel the opening as it can on a real
     * server.
     */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new StandInView(this, inventory, inventory instanceof StandInInventory s ? s.getTitle() : "");
        return view;
    }

    public void closeInventory() {
        InventoryView open = view;
        view = null;
        if (open != null) StandInWorld.fire(new InventoryCloseEvent(open));
    }

    /**
     * A player at zero health gets full health back at once, with no death event and no drops; a
     * real server fires a PlayerDeathEvent and the player stays dead until respawn.
     */
    @Override
    void die() { health = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); }

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }
}
