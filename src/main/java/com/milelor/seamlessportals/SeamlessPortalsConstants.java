/*
 * Holds the one logger that the mod's code writes through; the class cannot be instantiated.
 */
package com.milelor.seamlessportals;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** Constants shared by the whole mod. */
public final class SeamlessPortalsConstants {

    private SeamlessPortalsConstants() {}

    public static final Logger LOGGER = LogUtils.getLogger();
}
