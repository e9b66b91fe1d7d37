// Stand-in for Minecraft's math helpers.
package net.minecraft.util;

public final class Mth {
	public static final float PI = (float) Math.PI;

	private Mth() {
	}

	public static float cos(float value) {
		return (float) Math.cos(value);
	}
}
