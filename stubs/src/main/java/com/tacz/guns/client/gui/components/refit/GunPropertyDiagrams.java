// Stand-in for TACZ's GunPropertyDiagrams: the layout of the property diagrams on the refit screen.
package com.tacz.guns.client.gui.components.refit;

import com.tacz.guns.resource.modifier.AttachmentPropertyManager;

public final class GunPropertyDiagrams {
    private GunPropertyDiagrams() {}

    /** Where the hide button sits below the diagrams: 5 px padding, 10 px for each row (fire mode, ammo, sprint, one per modifier), 11 px gap. */
    public static int getHidePropertyButtonYOffset() {
        return 5 + 10 * (3 + AttachmentPropertyManager.getModifiers().size()) + 11;
    }
}
