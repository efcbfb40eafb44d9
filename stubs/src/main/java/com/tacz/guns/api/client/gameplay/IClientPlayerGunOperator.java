// Stand-in for TACZ's IClientPlayerGunOperator: the local player's gun actions.
package com.tacz.guns.api.client.gameplay;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public interface IClientPlayerGunOperator {
    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        return new LocalGunOperator(player);
    }

    /** Whether a charged shot is being charged. */
    boolean isCharging();

    /** Takes the gun out (again), as after a refit. */
    void draw(ItemStack gunItem);

    /** The local player's operator; the stand-in game sets whether a shot is charging. */
    final class LocalGunOperator implements IClientPlayerGunOperator {
        public static boolean charging;
        private final LocalPlayer player;

        LocalGunOperator(LocalPlayer player) {
            this.player = player;
        }

        @Override public boolean isCharging() { return charging; }

        @Override public void draw(ItemStack gunItem) {
            System.out.println("[tacz] " + player.getName().getString() + " draws " + gunItem.getHoverName().getString());
        }
    }
}
