// Stand-in for Minecraft's pose stack: a stack of JOML matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public final class PoseStack {
	private final Deque<Matrix4f> poses = new ArrayDeque<>();

	public PoseStack() {
		poses.push(new Matrix4f());
	}

	public void pushPose() {
		poses.push(new Matrix4f(last()));
	}

	public void popPose() {
		poses.pop();
	}

	public Matrix4f last() {
		return poses.peek();
	}
}
