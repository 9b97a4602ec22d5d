/*
 * Stand-in for the Yomob TGSDK's banner kinds.
 */
package com.soulgame.sgsdk.tgsdklib.ad;

public enum TGBannerType {
    TGBannerNormal,
    TGBannerMediumRectangle
}
