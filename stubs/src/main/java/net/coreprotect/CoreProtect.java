// Stand-in for the CoreProtect Bukkit plugin: hands out its API.
package net.coreprotect;

import standin.StandInPlugin;

public class CoreProtect extends StandInPlugin {
    private final CoreProtectAPI api = new CoreProtectAPI(this);

    public CoreProtect() {
        super("CoreProtect");
    }

    public CoreProtectAPI getAPI() { return api; }
}
