// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI (plain replacement for the real plugin).
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    static volatile boolean running;
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        if (!running) {
            return false;
        }
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public static String setPlaceholders(Player player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String token = matcher.group(1);
            int cut = token.indexOf('_');
            String value = null;
            if (cut > 0) {
                PlaceholderExpansion expansion = EXPANSIONS.get(token.substring(0, cut).toLowerCase(Locale.ROOT));
                if (expansion != null) {
                    value = expansion.onPlaceholderRequest(player, token.substring(cut + 1));
                }
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
