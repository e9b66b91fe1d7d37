/*
 * Holds the mod id, a shared logger named after it, and a helper that builds identifiers in the
 * mod's namespace. The class cannot be instantiated.
 */
package com.evlavan.armoroverride;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArmorOverride {
	public static final String MOD_ID = "armoroverride";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private ArmorOverride() {
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
