// Stand-in for the Bukkit API's org.bukkit.command.PluginCommand (plain replacement for the Minecraft server).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private final List<String> aliases = new ArrayList<>();
    private final String permission;
    private final String permissionMessage;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    // props: the command's entry of plugin.yml (aliases, permission, permission-message, usage).
    public PluginCommand(String name, Plugin owner, Map<?, ?> props) {
        super(name);
        this.owner = owner;
        Object a = props == null ? null : props.get("aliases");
        if (a instanceof List<?> list) {
            list.forEach(x -> aliases.add(String.valueOf(x)));
        } else if (a != null) {
            aliases.add(String.valueOf(a));
        }
        permission = props == null ? null : (String) props.get("permission");
        permissionMessage = props == null ? null : (String) props.get("permission-message");
        usage = props == null ? null : (String) props.get("usage");
    }

    public Plugin getPlugin() { return owner; }
    public List<String> getAliases() { return aliases; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    // Without its own executor the command goes to the owning plugin's onCommand.
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plugin; this stub sends a message and
        // returns false instead.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot run /" + label + ": plugin " + owner.getName() + " is disabled.");
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(permissionMessage != null ? permissionMessage : "\u00a7cYou do not have permission to use this command.");
            return true;
        }
        // Exceptions from the executor pass through unwrapped here, whereas Bukkit wraps them in a
        // CommandException.
        boolean handled = (executor != null ? executor : (CommandExecutor) owner).onCommand(sender, this, label, args);
        if (!handled && usage != null && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter e ? e : owner instanceof TabCompleter o ? o : null;
        List<String> result = c == null ? null : c.onTabComplete(sender, this, alias, args);
        if (result != null) {
            return result;
        }
        // The fallback is unsorted and ignores whether the sender can see each player, unlike
        // Bukkit, which sorts case-insensitively and filters with canSee.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(last)) {
                names.add(p.getName());
            }
        }
        return names;
    }
}
