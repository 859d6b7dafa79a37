package evnorio.evnorio;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class EvnoRio extends JavaPlugin implements Listener {

}
