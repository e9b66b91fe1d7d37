// Stand-in for Minecraft's dynamic texture: an image made at run time, with a label.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public final class DynamicTexture {
	private final NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
	}

	public NativeImage getPixels() {
		return pixels;
	}
}
