// Stand-in for Minecraft's render type: a named way of drawing, with its texture if it has one.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
	@Override
	public String toString() {
		return texture == null ? name : name + "(" + texture + ")";
	}
}
