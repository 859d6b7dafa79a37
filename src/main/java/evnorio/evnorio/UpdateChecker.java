/*
 * Asks the Spigot legacy update endpoint for a resource's latest version string on an async task
 * and caches it in a static field. If the answer is newer than the running plugin version, it logs
 * an info line. notifyPlayer later reads the cached value on join and messages the player only
 * when it is newer. isNewer compares versions by their numeric parts, so "2.10" is newer than
 * "2.4".
 */
package evnorio.evnorio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Looks up the latest published version of the plugin on Spigot.
 */
public class UpdateChecker {
    private static final String UPDATE_URL = "https://api.spigotmc.org/legacy/update.php?resource=";

    // Kept across instances: a new checker is made on every join
    static volatile String latestVersion;

    private final EvnoRio plugin;
    private final int resourceId;

    public UpdateChecker(EvnoRio plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    public void check() {
        // The request runs off the main thread so a slow or unreachable endpoint never stalls the
        // server tick.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_URL + resourceId).openConnection();
                // A 5-second limit applies to connecting and another 5 seconds to reading, so a
                // hung request ends in the catch block below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // Only the first line of the response is used as the version.
                    String version = reader.readLine();
                    // An empty answer leaves any earlier cached version in place.
                    if (version == null || version.isBlank()) {
                        return;
                    }
                    latestVersion = version.trim();
                }
                if (isNewer(latestVersion, plugin.getDescription().getVersion())) {
                    plugin.getLogger().info("A new version of EvnoRio is available: " + latestVersion
                            + " (current: " + plugin.getDescription().getVersion() + ")");
                }
            } catch (Exception e) {
                // Network, HTTP or parse failures all end as a single warning; latestVersion is
                // not cleared.
                plugin.getLogger().log(Level.WARNING, "Could not check for updates: " + e.getMessage());
            }
        });
    }

    public void notifyPlayer(Player player) {
        // The volatile field is read once, so the check and the message use the same value even if
        // the async task writes it meanwhile.
        String latest = latestVersion;
        if (latest != null && isNewer(latest, plugin.getDescription().getVersion())) {
            player.sendMessage(ChatColor.GOLD + "[EvnoRio] " + ChatColor.YELLOW + "A new version is available: "
                    + ChatColor.GREEN + latest + ChatColor.YELLOW + " (current: " + plugin.getDescription().getVersion() + ")");
        }
    }

    /**
     * Strips any leading non-digits, splits on runs of non-digits and compares part by part,
     * treating missing parts as 0. Example: "v2.4.1-SNAPSHOT" gives [2,4,1] and "2.4" gives [2,4],
     * so at index 2 the comparison is 1 > 0 and the result is true. For "2.4.0" against "2.4",
     * every part is equal, so the result is false.
     */
    static boolean isNewer(String latest, String current) {
        String[] latestParts = latest.replaceFirst("^[^0-9]+", "").split("[^0-9]+");
        String[] currentParts = current.replaceFirst("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int a = i < latestParts.length && !latestParts[i].isEmpty() ? Integer.parseInt(latestParts[i]) : 0;
            int b = i < currentParts.length && !currentParts[i].isEmpty() ? Integer.parseInt(currentParts[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }
}
