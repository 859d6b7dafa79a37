// Stand-in for the Bukkit API's org.bukkit.configuration.InvalidConfigurationException (plain replacement for the Minecraft server).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
