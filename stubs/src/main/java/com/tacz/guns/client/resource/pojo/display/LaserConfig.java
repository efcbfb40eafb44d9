// Stand-in for TACZ's LaserConfig: whether a laser's colour may be changed, and its colour (0xRRGGBB) until then.
package com.tacz.guns.client.resource.pojo.display;

public record LaserConfig(boolean canEdit, int defaultColor) {
}
