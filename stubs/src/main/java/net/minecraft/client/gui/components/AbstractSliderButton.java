// Stand-in for Minecraft's AbstractSliderButton: a slider holding a value from 0 to 1, set by clicking and dragging.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** A dark track, an 8 px handle at the value, the message centred on top. */
    @Override protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws with plain colour fills, where Minecraft's slider draws textured sprites for its
        // track and handle.
        guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        guiGraphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, isHovered ? 0xFF505050 : 0xFF383838);
        int handleX = getX() + (int) (value * (width - 8));
        guiGraphics.fill(handleX, getY(), handleX + 8, getY() + height, 0xFFC6C6C6);
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, getMessage().getString(), getX() + width / 2,
                getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /**
     * Unlike Minecraft's slider, this stub has no arrow-key handling to nudge the value and plays
     * no sound on release.
     */
    @Override public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double value) {
        double old = this.value;
        this.value = Math.max(0.0, Math.min(1.0, value));
        if (old != this.value) applyValue();
        updateMessage();
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
