// Stand-in for NeoForge's InputEvent: Key is posted on the game bus for each key press, repeat and release.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int key, scanCode, action, modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() { return key; }
        public int getScanCode() { return scanCode; }
        /** GLFW_PRESS (1), GLFW_RELEASE (0) or GLFW_REPEAT (2). */
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
    }
}
