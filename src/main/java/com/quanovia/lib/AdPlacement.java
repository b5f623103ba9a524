/*
 * Member-less marker type accepted as the placement argument of AdManager.showBanner.
 */
package com.quanovia.lib;

public interface AdPlacement {
}
