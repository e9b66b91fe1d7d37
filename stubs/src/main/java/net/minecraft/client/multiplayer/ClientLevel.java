// Stand-in for Minecraft's client level: only marks that a world is joined.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
