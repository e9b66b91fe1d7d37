// Stand-in for Minecraft's entity render state: what a frame needs of any entity.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
	public int outlineColor;
	public boolean isPassenger;
}
