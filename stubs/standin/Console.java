// Stand-in server console: enables the stand-in plugins and EvnoRio, then plays verbs read from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Console {
    private static final String USAGE = "verbs: join NAME [op] | quit NAME | spawn TYPE [x y z] | hold|give NAME MATERIAL [amount]"
            + " | sneak NAME on|off | interact NAME ID | hit NAME ID DAMAGE | click NAME SLOT [right] | close NAME | chat NAME TEXT"
            + " | place|break|use NAME x y z [MATERIAL] | move NAME x y z | chest x y z [MATERIAL amount] | tick [n] | NAME /command args"
            + " | console command args";
    private static final Set<String> PLAYER_VERBS = Set.of("quit", "hold", "give", "sneak", "interact", "hit", "click", "close", "chat",
            "place", "break", "use", "move");
    private static final Map<String, String> shown = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        root.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            public void publish(LogRecord r) {
                System.out.println("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + formatter.formatMessage(r));
                if (r.getThrown() != null) {
                    r.getThrown().printStackTrace(System.out);
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        StandInPlayer.echo = (p, line) -> System.out.println("[" + p.getName() + "] " + ChatColor.stripColor(line));
        StandInServer server = StandInServer.start(new File("run/plugins"));
        String[][] standIns = {{"me.clip.placeholderapi.PlaceholderAPIPlugin", "PlaceholderAPI", "2.11.6"},
            {"io.lumine.mythic.bukkit.MythicBukkit", "MythicMobs", "5.6.1"}, {"net.Indyuce.mmoitems.MMOItems", "MMOItems", "6.10"}};
        for (String[] p : standIns) {
            server.enable((JavaPlugin) Class.forName(p[0]).getConstructor().newInstance(), p[1], p[2]);
        }
        server.enable((JavaPlugin) Class.forName("evnorio.evnorio.EvnoRio").getConstructor().newInstance());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            try {
                Object result = run(server, line.trim());
                if (result instanceof Cancellable c && c.isCancelled()) {
                    System.out.println("(" + result.getClass().getSimpleName() + " cancelled)");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            showInventories(server);
        }
        server.stop();
    }

    private static Object run(StandInServer s, String line) {
        String[] a = line.split("\\s+");
        if (a[0].equals("join")) {
            return s.join(a[1], a.length > 2 && a[2].equals("op"));
        } else if (a[0].equals("tick")) {
            s.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            return null;
        } else if (a[0].equals("console")) {
            return s.dispatch(s.getConsoleSender(), line.substring(7).trim());
        } else if (a[0].equals("chest")) {
            if (!(s.world().getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])).getState() instanceof Container c)) {
                throw new IllegalArgumentException("no container at " + a[1] + " " + a[2] + " " + a[3]);
            }
            if (a.length > 5) {
                c.getInventory().addItem(new ItemStack(material(a[4]), Integer.parseInt(a[5])));
            }
            System.out.println("container at " + a[1] + " " + a[2] + " " + a[3] + ": " + Arrays.stream(c.getInventory().getContents())
                    .filter(Objects::nonNull).map(i -> i.getType() + " x" + i.getAmount()).toList());
            return null;
        } else if (a[0].equals("spawn")) {
            EntityType type = EntityType.valueOf(a[1].toUpperCase());
            Entity e = a.length > 4 ? s.spawn(type, d(a[2]), d(a[3]), d(a[4])) : s.spawn(type, 2.5, s.world().ground, 0.5);
            System.out.println("spawned " + e.getType() + " id " + e.getEntityId());
            return e;
        }
        boolean command = a.length > 1 && a[1].startsWith("/");
        if (!command && (a.length < 2 || !PLAYER_VERBS.contains(a[0]))) {
            System.out.println(USAGE);
            return null;
        }
        StandInPlayer p = s.player(command ? a[0] : a[1]);
        if (p == null) {
            System.out.println("no player " + (command ? a[0] : a[1]) + " online");
            return null;
        } else if (command) {
            return s.dispatch(p, line.substring(a[0].length()).trim());
        }
        switch (a[0]) {
            case "quit" -> s.quit(p);
            case "hold" -> p.getInventory().setItemInMainHand(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "give" -> p.getInventory().addItem(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "sneak" -> {
                return s.sneak(p, a[2].equals("on"));
            }
            case "interact" -> {
                return s.interact(p, entity(s, a[2]));
            }
            case "hit" -> {
                return s.hit(p, entity(s, a[2]), d(a[3]));
            }
            case "click" -> {
                return s.click(p, Integer.parseInt(a[2]), a.length > 3 && a[3].equals("right"));
            }
            case "close" -> p.closeInventory();
            case "chat" -> {
                String text = line.split("\\s+", 3)[2];
                if (!s.chat(p, text).isCancelled()) {
                    System.out.println("<" + p.getName() + "> " + text);
                }
            }
            case "place", "break", "use" -> {
                Block b = s.world().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                return a[0].equals("use") ? s.use(p, b) : a[0].equals("break") ? s.breakBlock(p, b)
                        : s.place(p, b, a.length > 5 ? material(a[5]) : p.getInventory().getItemInMainHand().getType());
            }
            case "move" -> {
                Location from = p.getLocation();
                return s.move(p, new Location(s.world(), d(a[2]), d(a[3]), d(a[4]), from.getYaw(), from.getPitch()));
            }
            default -> throw new IllegalStateException(a[0]);
        }
        return null;
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static Material material(String name) { return Material.valueOf(name.toUpperCase()); }

    private static Entity entity(StandInServer s, String id) {
        Entity e = s.findEntity(Integer.parseInt(id));
        if (e == null) {
            throw new IllegalArgumentException("no entity with id " + id);
        }
        return e;
    }

    // Prints a player's open inventory (not their own) when it was opened or its contents changed.
    private static void showInventories(StandInServer s) {
        for (StandInPlayer p : s.getOnlinePlayers()) {
            Inventory top = p.getOpenInventory().getTopInventory();
            StringBuilder b = new StringBuilder();
            if (top.getHolder() != p) {
                b.append("[").append(p.getName()).append("] inventory '").append(ChatColor.stripColor(p.getOpenInventory().getTitle())).append("'");
                for (int i = 0; i < top.getSize(); i++) {
                    ItemStack item = top.getItem(i);
                    if (item != null && item.getAmount() > 0 && !item.getType().isAir()) {
                        String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? " " + ChatColor.stripColor(item.getItemMeta().getDisplayName()) : "";
                        b.append("\n  ").append(i).append(" ").append(item.getType()).append(" x").append(item.getAmount()).append(name);
                    }
                }
            }
            String before = shown.put(p.getName(), b.toString());
            if (!b.toString().equals(before == null ? "" : before)) {
                System.out.println(b.length() > 0 ? b : "[" + p.getName() + "] inventory closed");
            }
        }
    }
}
