/*
 * Client entry point that runs ArmorOverrideManager.tryInitialize at the end of every client tick.
 * That call returns at once after setup has succeeded.
 */
package com.evlavan.armoroverride.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class ArmorOverrideClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> ArmorOverrideManager.tryInitialize());
	}
}
