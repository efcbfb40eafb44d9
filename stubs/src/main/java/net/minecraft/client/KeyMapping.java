// Stand-in for Minecraft's KeyMapping (with NeoForge's conflict-context constructor): a named, rebindable key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    private final String name;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private final KeyModifier keyModifier;
    private InputConstants.Key key;

    public KeyMapping(String name, IKeyConflictContext conflictContext, KeyModifier keyModifier,
                      InputConstants.Key key, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.keyModifier = keyModifier;
        this.key = key;
        this.category = category;
    }

    /**
     * Ignores type, always making a keyboard key; vanilla makes a key of the given type.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, InputConstants.getKey(keyCode, -1), category);
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }
    public KeyModifier getKeyModifier() { return keyModifier; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    /** As vanilla: an unbound mapping matches nothing; a bound one matches its key code. */
    public boolean matches(int keysym, int scancode) {
        // Ignores the scancode and the key's type, which vanilla also checks.
        return !isUnbound() && key.getValue() == keysym;
    }
}
