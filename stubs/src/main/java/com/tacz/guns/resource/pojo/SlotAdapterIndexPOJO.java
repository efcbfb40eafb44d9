// Stand-in for TACZ's SlotAdapterIndexPOJO: a slot adapter as the data file gives it.
package com.tacz.guns.resource.pojo;

import java.util.List;

public class SlotAdapterIndexPOJO {
    /** Lang key of the adapter's name. */
    private String name;
    /** Which attachments a slot with this adapter takes, in the rules of CommonGunIndex.allows. */
    private List<String> allow = List.of();

    public String getName() { return name; }
    public List<String> getAllow() { return allow; }
}
