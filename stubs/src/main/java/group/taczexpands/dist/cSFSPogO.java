// Stand-in for the gun-skin mod's skin manager (class and member names as that mod's build has them): a gun
// stack's skin texture, from the "skin" entry of its gun in the stand-in TACZ data file.
package group.taczexpands.dist;

import com.google.gson.JsonObject;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.standin.TaczStandIn;
import net.minecraft.world.item.ItemStack;

public final class cSFSPogO {
    /** The manager's single instance. */
    public static final cSFSPogO lYcekq0C = new cSFSPogO();

    /** The skin texture id ("namespace:path") of the gun stack, or "" when its gun has none. */
    public String a2uiraKb(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        JsonObject entry = gun == null ? null
                : TaczStandIn.data.getAsJsonObject("guns").getAsJsonObject(String.valueOf(gun.getGunId(stack)));
        return entry != null && entry.has("skin") ? entry.get("skin").getAsString() : "";
    }
}
