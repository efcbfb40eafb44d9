// Stand-in for TACZ's HSVSliderGroup: hue and saturation sliders for the colour of the laser on the gun in an
// inventory slot; moving one stores the new colour on that laser.
package com.tacz.guns.client.gui.components.refit;

import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import java.awt.Color;

public class HSVSliderGroup {
    private final Inventory inventory;
    private final int gunSlotIndex;
    private final AttachmentType type;
    private final LaserColorSlider hueSlider;
    private final LaserColorSlider saturationSlider;

    public HSVSliderGroup(int x, int y, int width, int height, Inventory inventory, int gunSlotIndex, AttachmentType type) {
        this.inventory = inventory;
        this.gunSlotIndex = gunSlotIndex;
        this.type = type;
        ItemStack laser = laser();
        int rgb = laser.isEmpty() ? 0xFF0000 : IAttachment.getIAttachmentOrNull(laser).getLaserColor(laser);
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        this.hueSlider = new LaserColorSlider(x, y, width, height, hsb[0], "gui.tacz.gun_refit.laser_color.hue");
        this.saturationSlider = new LaserColorSlider(x, y + height + 2, width, height, hsb[1], "gui.tacz.gun_refit.laser_color.saturation");
    }

    private ItemStack laser() {
        ItemStack gun = inventory.getItem(gunSlotIndex);
        IGun iGun = IGun.getIGunOrNull(gun);
        return iGun == null ? ItemStack.EMPTY : iGun.getAttachment(inventory.player.level().registryAccess(), gun, type);
    }

    /** Stores the sliders' colour (full brightness) on the laser mounted on the gun. */
    private void applyColor() {
        ItemStack gun = inventory.getItem(gunSlotIndex);
        ItemStack laser = laser();
        if (laser.isEmpty()) return;
        int rgb = Color.HSBtoRGB((float) hueSlider.value(), (float) saturationSlider.value(), 1.0F) & 0xFFFFFF;
        IAttachment.getIAttachmentOrNull(laser).setLaserColor(laser, rgb);
        IGun.getIGunOrNull(gun).installAttachment(inventory.player.level().registryAccess(), gun, laser);
    }

    public LaserColorSlider getHueSlider() { return hueSlider; }
    public LaserColorSlider getSaturationSlider() { return saturationSlider; }

    public class LaserColorSlider extends AbstractSliderButton {
        private final String key;

        LaserColorSlider(int x, int y, int width, int height, double value, String key) {
            super(x, y, width, height, Component.empty(), value);
            this.key = key;
            updateMessage();
        }

        double value() { return value; }

        @Override protected void updateMessage() {
            setMessage(Component.translatable(key, Math.round(value * 100)));
        }

        @Override protected void applyValue() {
            applyColor();
        }
    }
}
