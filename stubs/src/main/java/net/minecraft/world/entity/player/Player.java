// Stand-in for Minecraft's Player: inventory, abilities, game mode, the inventory menu.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory;
    private final Abilities abilities;
    public final InventoryMenu inventoryMenu;

    protected Player(Level level, Component name) {
        super(level, name);
        this.inventory = new Inventory(this);
        this.abilities = new Abilities();
        this.inventoryMenu = new InventoryMenu();
    }

    /** A second view of the same player (the client's), sharing its inventory and abilities. */
    protected Player(Level level, Player same) {
        super(level, same.getName());
        // The client and server views share this object, so each change shows on both at once,
        // while in Minecraft each side holds its own inventory, synced by packets.
        this.inventory = same.inventory;
        this.abilities = same.abilities;
        this.inventoryMenu = same.inventoryMenu;
    }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    public abstract GameType gameMode();

    @Override public boolean isSpectator() { return gameMode() == GameType.SPECTATOR; }
    public boolean isCreative() { return gameMode() == GameType.CREATIVE; }

    @Override public ItemStack getMainHandItem() { return inventory.getSelected(); }
    @Override public ItemStack getOffhandItem() { return inventory.getItem(Inventory.SLOT_OFFHAND); }
}
