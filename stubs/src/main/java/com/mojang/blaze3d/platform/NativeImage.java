// Stand-in for Minecraft's native image: a PNG decoded with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage {
	private final BufferedImage image;

	private NativeImage(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Unlike Minecraft's image, this one holds no native memory and needs no close.
	 */
	public static NativeImage read(InputStream inputStream) throws IOException {
		BufferedImage image = ImageIO.read(inputStream);
		if (image == null) {
			throw new IOException("Not a readable image");
		}
		return new NativeImage(image);
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
