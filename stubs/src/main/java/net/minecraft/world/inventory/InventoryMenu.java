// Stand-in for Minecraft's InventoryMenu. The stand-in client and server share one Inventory object, so
// broadcastChanges has nothing to copy; it counts the syncs so the console can show them.
package net.minecraft.world.inventory;

public class InventoryMenu {
    public int broadcasts;

    public void broadcastChanges() {
        broadcasts++;
    }
}
