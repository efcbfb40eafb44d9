// Stand-in for TACZ's ClientAssetsManager: the loaded gun packs' info by namespace.
package com.tacz.guns.client.resource;

import java.util.HashMap;
import java.util.Map;

public final class ClientAssetsManager {
    public static final ClientAssetsManager INSTANCE = new ClientAssetsManager();
    private final Map<String, PackInfo> packInfo = new HashMap<>();

    private ClientAssetsManager() {}

    /** The pack's info, or null when the pack declares none. */
    public PackInfo getPackInfo(String namespace) { return packInfo.get(namespace); }

    public Map<String, PackInfo> packInfo() { return packInfo; }

    /** A gun pack's declared info; its name may be a lang key. */
    public record PackInfo(String name) {
        public String getName() { return name; }
    }
}
