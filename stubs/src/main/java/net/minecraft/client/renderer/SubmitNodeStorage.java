// Stand-in for Minecraft's submit node storage: records submissions, then draws them by order as text lines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class SubmitNodeStorage implements SubmitNodeCollector {
	private final SortedMap<Integer, List<Supplier<String>>> submissions;
	private final int order;

	public SubmitNodeStorage() {
		this(new TreeMap<>(), 0);
	}

	private SubmitNodeStorage(SortedMap<Integer, List<Supplier<String>>> submissions, int order) {
		this.submissions = submissions;
		this.order = order;
	}

	@Override
	public SubmitNodeCollector order(int order) {
		return new SubmitNodeStorage(submissions, order);
	}

	/**
	 * This stub ignores light, overlay, color, pose stack, sprite, outline color and crumbling
	 * overlay, which Minecraft draws with; the model becomes only a text line.
	 */
	@Override
	public <S> void submitModel(EntityModel<? super S> model, S renderState, PoseStack poseStack, RenderType renderType,
			int light, int overlay, int color, Object sprite, int outlineColor, Object crumblingOverlay) {
		add(() -> {
			model.setupAnim(renderState);
			StringJoiner parts = new StringJoiner(" ");
			model.root().visitDrawn("", (path, cubes) -> parts.add(path + " x" + cubes));
			return renderType + " " + model.getClass().getSimpleName() + " parts: " + parts;
		});
	}

	@Override
	public void submitVanillaPiece(EquipmentSlot slot, ItemStack stack) {
		add(() -> "vanilla " + slot + " " + stack);
	}

	/**
	 * A line for each submission, lower orders first, as a model renderer would draw them.
	 */
	public List<String> draw() {
		List<String> lines = new ArrayList<>();
		submissions.forEach((submitOrder, drawers) -> drawers.forEach(drawer -> lines.add("order " + submitOrder + drawer.get())));
		return lines;
	}

	/**
	 * Each line names the render layer that submitted it, when one did.
	 */
	private void add(Supplier<String> drawer) {
		// Minecraft does not record which layer made a submission; this stub finds that layer from
		// the call stack.
		String layer = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
				.map(StackWalker.StackFrame::getDeclaringClass)
				.filter(RenderLayer.class::isAssignableFrom)
				.findFirst()
				.map(type -> " from " + type.getSimpleName())
				.orElse(""));
		submissions.computeIfAbsent(order, ignored -> new ArrayList<>()).add(() -> layer + ": " + drawer.get());
	}
}
