// Stand-in for Minecraft's render types.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
	private RenderTypes() {
	}

	public static RenderType entityCutout(Identifier texture) {
		return new RenderType("entity_cutout", texture);
	}

	public static RenderType armorEntityGlint() {
		return new RenderType("armor_entity_glint", null);
	}
}
