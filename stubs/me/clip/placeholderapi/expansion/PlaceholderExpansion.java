// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (plain replacement).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /**
     * Abstract here; PlaceholderAPI gives it a default body returning null.
     */
    public abstract String onPlaceholderRequest(Player player, String params);

    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }
}
