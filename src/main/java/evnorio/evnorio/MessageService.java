/*
 * Loads messages.yml and turns message keys into coloured text for a command sender, picking the
 * best matching language section. Lookup tries the configured language, then the player's full
 * client locale, then its language part, and finally "en", taking the first section that holds the
 * key. get colourises the template and, for players with PlaceholderAPI enabled, fills
 * placeholders as well. load or loadFromDisk must run before lookups, or only a "Message not
 * loaded" text is returned.
 */
package evnorio.evnorio;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {
    private final JavaPlugin plugin;
    private FileConfiguration messages;
    /**
     * Holds a normalized locale, or "default" to skip the server-wide language and go by the
     * player's locale.
     */
    private String configuredLanguage = "en";

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public FileConfiguration load(FileConfiguration loadedMessages, String configuredLanguage) {
        this.messages = loadedMessages;
        // Null or blank input becomes "en"; for example, "en-US" becomes "en_us".
        this.configuredLanguage = normalize(configuredLanguage);
        return loadedMessages;
    }

    public FileConfiguration loadFromDisk(String configuredLanguage) {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            try {
                // With replace set to false, the bundled file is copied only when absent, so edits
                // on disk are kept.
                plugin.saveResource("messages.yml", false);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning(
                    "messages.yml was not found in the plugin resources. "
                        + "Continuing with an empty message config."
                );
            }
        }

        // Reads the file even if the copy failed; YamlConfiguration then gives an empty config,
        // and lookups fall through to "Message not found".
        FileConfiguration loaded = YamlConfiguration.loadConfiguration(messagesFile);
        return load(loaded, configuredLanguage);
    }

    public FileConfiguration getMessages() {
        return messages;
    }

    public String getTemplate(CommandSender sender, String key) {
        if (messages == null) {
            return "Message not loaded: " + key;
        }

        for (String locale : resolveLocales(sender)) {
            String directPath = locale + "." + key;
            // contains is used rather than a null check, so a key present in a locale stops the
            // search even if its value is not a string.
            if (messages.contains(directPath)) {
                return messages.getString(directPath, "Message not found: " + key);
            }
        }

        return messages.getString("en." + key, "Message not found: " + key);
    }

    public String get(CommandSender sender, String key) {
        // Colours are applied before placeholders, so colour codes inside placeholder values are
        // not translated.
        String message = ColorUtils.colorize(getTemplate(sender, key));
        if (sender instanceof Player player
                && plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try {
                return PlaceholderAPI.setPlaceholders(player, message);
            } catch (Exception exception) {
                plugin.getLogger().warning(
                    "Failed to parse PlaceholderAPI values for message '"
                        + key
                        + "': "
                        + exception.getMessage()
                );
                return message;
            }
        }

        return message;
    }

    private List<String> resolveLocales(CommandSender sender) {
        // A LinkedHashSet keeps the priority order and drops repeats, such as "en" being both
        // configured and the fallback.
        Set<String> locales = new LinkedHashSet<>();

        // For example, with "default" and a player locale "de_de", the candidates are de_de, de
        // and en.
        if (!"default".equals(configuredLanguage)) {
            locales.add(configuredLanguage);
        }

        if (sender instanceof Player player) {
            String rawLocale = normalize(player.getLocale());
            locales.add(rawLocale);

            int splitIndex = rawLocale.indexOf('_');
            // Requiring an index above 0 skips a leading underscore, which would otherwise add an
            // empty prefix.
            if (splitIndex > 0) {
                locales.add(rawLocale.substring(0, splitIndex));
            }
        }

        locales.add("en");
        return new ArrayList<>(locales);
    }

    private String normalize(String locale) {
        if (locale == null || locale.isBlank()) {
            return "en";
        }
        return locale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
