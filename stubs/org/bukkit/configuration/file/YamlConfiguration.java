// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration (plain replacement for the Minecraft server).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setSplitLines(false);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(d), d);
    }

    @Override
    public String saveToString() {
        // Missing defaults are written into this configuration itself, so they stay after saving,
        // whereas Bukkit only adds them to the dumped output.
        if (options.copyDefaults && defaults != null) {
            for (String k : defaults.getKeys(true)) {
                Object v = defaults.get(k);
                if (!(v instanceof MemorySection) && !isSet(k)) set(k, v);
            }
        }
        StringBuilder sb = new StringBuilder();
        if (options.header != null && !options.header.isEmpty()) {
            for (String line : options.header.split("\n", -1)) sb.append(("# " + line).strip()).append('\n');
            sb.append('\n');
        }
        Map<String, Object> values = toMap();
        return values.isEmpty() ? sb.toString() : sb.append(yaml().dump(values)).toString();
    }

    private void load(Reader reader) {
        // Comments and the header in the input are dropped, whereas Bukkit keeps the file's header
        // in the options.
        Object top = yaml().load(reader);
        if (top instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
        else if (top != null) throw new IllegalArgumentException("Top level is not a Map.");
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader r = Files.newBufferedReader(file.toPath())) {
            load(r);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Cannot load " + file, e);
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader r = Files.newBufferedReader(file.toPath())) {
                c.load(r);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Cannot load " + file, e);
                // A failed load returns an empty configuration, whereas Bukkit returns the same
                // object holding whatever was loaded.
                c = new YamlConfiguration();
            }
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (reader) {
            c.load(reader);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", e);
            c = new YamlConfiguration();
        }
        return c;
    }
}
