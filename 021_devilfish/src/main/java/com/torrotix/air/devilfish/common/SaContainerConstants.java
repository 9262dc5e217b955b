package com.torrotix.air.devilfish.common;

/**
 * Base of the apps' constant interfaces.
 */
public interface SaContainerConstants {
}
