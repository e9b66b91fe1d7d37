// Stand-in for Minecraft's client: a few ticks on the title screen, a world joined, then one frame of the local
// player drawn as text lines.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.LivingEntity;

public final class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();
	private static final int TITLE_SCREEN_TICKS = 3;
	private static final int FULL_BRIGHT = 0xF000F0;
	public LocalPlayer player;
	public ClientLevel level;
	private final TextureManager textureManager = new TextureManager();

	private Minecraft() {
	}

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	/**
	 * Unlike Minecraft's run loop, which keeps going until the game closes, this one joins a world
	 * after three ticks, prints one frame of the player as text and returns.
	 */
	public void run(LocalPlayer localPlayer) {
		for (int tick = 0; level == null; tick++) {
			if (tick == TITLE_SCREEN_TICKS) {
				System.out.println("tick " + tick + ": joined a world");
				player = localPlayer;
				level = new ClientLevel();
			}
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
		}
		System.out.println("frame:");
		LivingEntityRenderer<LivingEntity, HumanoidRenderState, HumanoidModel<HumanoidRenderState>> renderer =
				new LivingEntityRenderer<>(new HumanoidModel<>(HumanoidModel.createMesh().getRoot().bake(64, 64)));
		renderer.addLayer(new HumanoidArmorLayer<>(renderer));
		renderer.addLayer(new CustomHeadLayer<>(renderer));
		HumanoidRenderState renderState = new HumanoidRenderState();
		renderer.extractRenderState(player, renderState, 1.0F);
		SubmitNodeStorage storage = new SubmitNodeStorage();
		renderer.submit(renderState, new PoseStack(), storage, FULL_BRIGHT);
		storage.draw().forEach(System.out::println);
	}
}
