// Stand-in for Minecraft's InputConstants: key ids (GLFW key codes) and the unbound key.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type type, int value) {
        public int getValue() { return value; }
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? UNKNOWN : new Key(Type.KEYSYM, keyCode);
    }
}
