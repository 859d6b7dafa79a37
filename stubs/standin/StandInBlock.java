// Stand-in implementation of the Bukkit API's Block; container materials carry a live inventory.
package standin;

import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;

public class StandInBlock implements Block {
    private final StandInWorld world;
    final int x, y, z;
    private Material type;
    private StandInInventory inventory;

    StandInBlock(StandInWorld world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        setType(type);
    }

    public StandInWorld getWorld() { return world; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return type; }
    public boolean isEmpty() { return type.isAir(); }

    public void setType(Material type) {
        this.type = type;
        int size = switch (type) {
            case CHEST, TRAPPED_CHEST, BARREL -> 27;
            case DISPENSER, DROPPER -> 9;
            case HOPPER -> 5;
            default -> 0;
        };
        String title = type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        inventory = size == 0 ? null : inventory != null && inventory.getSize() == size ? inventory : new StandInInventory(new Box(), size, title);
    }

    /**
     * Each container block returns the same holder object on every call, and its inventory is the
     * block's live one; the server instead builds a new state snapshot on each call.
     */
    public BlockState getState() { return inventory != null ? (BlockState) inventory.getHolder() : new State(); }

    class State implements BlockState {
        public Block getBlock() { return StandInBlock.this; }
    }

    class Box extends State implements Container {
        public Inventory getInventory() { return inventory; }
    }

    @Override
    public String toString() { return "StandInBlock{" + type + " at " + world.getName() + " " + x + "," + y + "," + z + "}"; }
}
