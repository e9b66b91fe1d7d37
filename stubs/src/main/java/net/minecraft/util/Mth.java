// Stand-in for Minecraft's math helpers.
package net.minecraft.util;

public final class Mth {
	private Mth() {
	}

	public static float cos(float value) {
		return (float) Math.cos(value);
	}
}
