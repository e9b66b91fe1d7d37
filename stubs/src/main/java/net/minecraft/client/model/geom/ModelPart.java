// Stand-in for Minecraft's baked model part: pose, visibility, cubes and named children.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ModelPart {
	public float x;
	public float y;
	public float z;
	public float xRot;
	public float yRot;
	public float zRot;
	public float xScale = 1.0F;
	public float yScale = 1.0F;
	public float zScale = 1.0F;
	public boolean visible = true;
	public boolean skipDraw;
	private final List<Cube> cubes;
	private final Map<String, ModelPart> children;
	private PartPose initialPose = PartPose.ZERO;

	public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
		this.cubes = cubes;
		this.children = children;
	}

	public void setInitialPose(PartPose pose) {
		this.initialPose = pose;
	}

	public PartPose getInitialPose() {
		return initialPose;
	}

	public void resetPose() {
		x = initialPose.x();
		y = initialPose.y();
		z = initialPose.z();
		xRot = initialPose.xRot();
		yRot = initialPose.yRot();
		zRot = initialPose.zRot();
		xScale = 1.0F;
		yScale = 1.0F;
		zScale = 1.0F;
	}

	public boolean hasChild(String name) {
		return children.containsKey(name);
	}

	public ModelPart getChild(String name) {
		ModelPart child = children.get(name);
		if (child == null) {
			throw new NoSuchElementException("Can't find part " + name);
		}
		return child;
	}

	/**
	 * This part first, then every descendant.
	 */
	public List<ModelPart> getAllParts() {
		List<ModelPart> parts = new ArrayList<>();
		parts.add(this);
		children.values().forEach(child -> parts.addAll(child.getAllParts()));
		return parts;
	}

	/**
	 * Finds any descendant by its name; null when there is none.
	 */
	public Function<String, ModelPart> createPartLookup() {
		Map<String, ModelPart> byName = new HashMap<>();
		getAllParts().forEach(part -> part.children.forEach(byName::putIfAbsent));
		return byName::get;
	}

	/**
	 * Hands over every vertex position with the poses of this part and its ancestors applied.
	 */
	public void getExtentsForGui(PoseStack poseStack, Consumer<Vector3fc> output) {
		poseStack.pushPose();
		poseStack.last().translate(x, y, z).rotateZYX(zRot, yRot, xRot).scale(xScale, yScale, zScale);
		for (Cube cube : cubes) {
			for (Polygon polygon : cube.polygons) {
				for (Vertex vertex : polygon.vertices()) {
					output.accept(poseStack.last().transformPosition(vertex.x(), vertex.y(), vertex.z(), new Vector3f()));
				}
			}
		}
		children.values().forEach(child -> child.getExtentsForGui(poseStack, output));
		poseStack.popPose();
	}

	/**
	 * The stand-in renderer's view: hands each part that would be drawn (visible with its ancestors, not skipDraw,
	 * holding cubes) to the visitor with its path of names and its cube count.
	 */
	public void visitDrawn(String path, BiConsumer<String, Integer> visitor) {
		if (!visible) {
			return;
		}
		if (!skipDraw && !cubes.isEmpty()) {
			visitor.accept(path, cubes.size());
		}
		children.forEach((name, child) -> child.visitDrawn(path.isEmpty() ? name : path + "/" + name, visitor));
	}

	/**
	 * A box with the six faces of the box UV layout: the top row holds the top and bottom faces, the row below
	 * the west, north, east and south faces. Mirror swaps the box's x sides.
	 */
	public static final class Cube {
		private static final int[][] CORNERS = {
				{0b000, 0b100, 0b101, 0b001},
				{0b110, 0b010, 0b011, 0b111},
				{0b100, 0b000, 0b010, 0b110},
				{0b001, 0b101, 0b111, 0b011},
				{0b000, 0b001, 0b011, 0b010},
				{0b101, 0b100, 0b110, 0b111}
		};
		public final Polygon[] polygons = new Polygon[6];

		public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth, float grow,
				boolean mirror, float textureWidth, float textureHeight) {
			float[] xs = mirror ? new float[]{x + width + grow, x - grow} : new float[]{x - grow, x + width + grow};
			float[] ys = {y - grow, y + height + grow};
			float[] zs = {z - grow, z + depth + grow};
			float[] us = {texU, texU + depth, texU + depth + width, texU + depth + width + depth, texU + 2 * (depth + width)};
			float[] vs = {texV, texV + depth, texV + depth + height};
			// Per direction (DOWN, UP, NORTH, SOUTH, WEST, EAST): u1 and u2 as indexes into us, then the row.
			int[][] uvs = {{1, 2, 0}, {2, 3, 0}, {1, 2, 1}, {3, 4, 1}, {0, 1, 1}, {2, 3, 1}};
			for (Direction direction : Direction.values()) {
				int face = direction.ordinal();
				Vertex[] vertices = new Vertex[4];
				for (int i = 0; i < 4; i++) {
					int corner = CORNERS[face][i];
					vertices[i] = new Vertex(xs[corner >> 2], ys[corner >> 1 & 1], zs[corner & 1], 0.0F, 0.0F);
				}
				int row = uvs[face][2];
				polygons[face] = new Polygon(vertices, us[uvs[face][0]], vs[row], us[uvs[face][1]], vs[row + 1],
						textureWidth, textureHeight, mirror, direction);
			}
		}
	}

	public record Polygon(Vertex[] vertices, Vector3fc normal) {
		/**
		 * Vertex 0 takes (u2, v1), 1 (u1, v1), 2 (u1, v2) and 3 (u2, v2); mirror reverses the vertex order and
		 * the normal's x.
		 */
		public Polygon(Vertex[] vertices, float u1, float v1, float u2, float v2, float textureWidth,
				float textureHeight, boolean mirror, Direction direction) {
			this(remap(vertices, u1 / textureWidth, v1 / textureHeight, u2 / textureWidth, v2 / textureHeight, mirror),
					new Vector3f(mirror ? -direction.getStepX() : direction.getStepX(), direction.getStepY(), direction.getStepZ()));
		}

		private static Vertex[] remap(Vertex[] vertices, float u1, float v1, float u2, float v2, boolean mirror) {
			Vertex[] remapped = {vertices[0].remap(u2, v1), vertices[1].remap(u1, v1), vertices[2].remap(u1, v2), vertices[3].remap(u2, v2)};
			if (mirror) {
				Collections.reverse(Arrays.asList(remapped));
			}
			return remapped;
		}
	}

	public record Vertex(float x, float y, float z, float u, float v) {
		public Vertex remap(float u, float v) {
			return new Vertex(x, y, z, u, v);
		}
	}
}
