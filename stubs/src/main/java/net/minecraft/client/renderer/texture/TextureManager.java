// Stand-in for Minecraft's texture manager: keeps registered textures and prints each one's id and size.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class TextureManager {
	private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

	public void register(Identifier id, DynamicTexture texture) {
		textures.put(id, texture);
		System.out.println("texture " + id + " " + texture.getPixels().getWidth() + "x" + texture.getPixels().getHeight());
	}

	public DynamicTexture getTexture(Identifier id) {
		return textures.get(id);
	}
}
