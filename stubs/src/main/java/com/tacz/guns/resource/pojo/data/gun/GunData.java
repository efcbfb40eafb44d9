// Stand-in for TACZ's GunData: a gun's numbers, read with Gson from the "data" object of a gun in the stand-in
// data file.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.annotations.SerializedName;
import com.tacz.guns.api.item.gun.FireMode;

import java.util.List;

public class GunData {
    @SerializedName("ammo_amount")
    private int ammoAmount;
    /** Magazine size with an extended mag of level 1, 2, 3. */
    @SerializedName("extended_mag_ammo_amount")
    private int[] extendedMagAmmoAmount = new int[0];
    @SerializedName("sprint_time")
    private float sprintTime;
    private Bolt bolt = Bolt.CLOSED_BOLT;
    @SerializedName("fire_modes")
    private List<FireMode> fireModes = List.of(FireMode.SEMI);
    @SerializedName("use_inventory_ammo")
    private boolean useInventoryAmmo;
    /** Seconds to aim down sights. */
    @SerializedName("ads_time")
    private double adsTime;
    private double recoil;
    private double inaccuracy;
    /** Built-in suppressor: the gun is quiet without a muzzle attachment. */
    @SerializedName("integral_suppressor")
    private boolean integralSuppressor;

    public int getAmmoAmount() { return ammoAmount; }
    public int[] getExtendedMagAmmoAmount() { return extendedMagAmmoAmount; }
    public float getSprintTime() { return sprintTime; }
    public Bolt getBolt() { return bolt; }
    public List<FireMode> getFireModes() { return fireModes; }
    public boolean isUseInventoryAmmo() { return useInventoryAmmo; }
    public double getAdsTime() { return adsTime; }
    public double getRecoil() { return recoil; }
    public double getInaccuracy() { return inaccuracy; }
    public boolean isIntegralSuppressor() { return integralSuppressor; }
}
