// Stand-in for the Bukkit API's org.bukkit.Color (plain replacement for the Minecraft server).
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255)
            throw new IllegalArgumentException("RGB component out of range: " + red + "," + green + "," + blue);
        return new Color(red << 16 | green << 8 | blue);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }

    @Override
    public int hashCode() { return rgb; }

    @Override
    public String toString() { return String.format("Color:#%06X", rgb); }
}
