// Stand-in for the Bukkit API's org.bukkit.entity.Player (plain replacement for the Minecraft server).
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/**
 * Declares only part of Bukkit's Player methods and omits Conversable and PluginMessageRecipient
 * from its supertypes.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getName();
    String getLocale();
    boolean isSneaking();
    void setSneaking(boolean sneak);
    void giveExp(int amount);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra, T data);
    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException();
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException();
        }
    }
}
