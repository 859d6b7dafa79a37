/*
 * Turns colour markup into the section-sign codes the Bukkit chat API renders, and strips that
 * markup again for plain-text comparisons. colorize first rewrites each '&#RRGGBB' into the
 * per-digit hex form and then translates legacy '&' codes. stripColor removes both forms in one
 * regex pass. Both methods return an empty string for null.
 */
package evnorio.evnorio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Colour helpers for legacy '&' codes and '&#RRGGBB' hex codes.
 */
public final class ColorUtils {
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Case-insensitive, so it removes hex tokens and single '&' or '§' codes alike. A converted
     * "§x§f§f§8§8§0§0" is erased fully, because each "§f"-style pair matches the second
     * alternative.
     */
    private static final Pattern STRIP_PATTERN = Pattern.compile("(?i)&#[A-F0-9]{6}|[&§][0-9A-FK-ORX]");

    private ColorUtils() {
    }

    public static String colorize(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            // Example: "&#FF8800" becomes "§x§f§f§8§8§0§0", with every digit lower-cased and
            // prefixed by '§'.
            StringBuilder hex = new StringBuilder("§x");
            for (char c : matcher.group(1).toCharArray()) {
                hex.append('§').append(Character.toLowerCase(c));
            }
            matcher.appendReplacement(builder, Matcher.quoteReplacement(hex.toString()));
        }
        matcher.appendTail(builder);
        // This runs after the hex pass, so '&' codes left as plain text are translated here. A '&'
        // before a character that is not a colour code is left as it is.
        return ChatColor.translateAlternateColorCodes('&', builder.toString());
    }

    public static String stripColor(String text) {
        if (text == null) {
            return "";
        }
        return STRIP_PATTERN.matcher(text).replaceAll("");
    }
}
