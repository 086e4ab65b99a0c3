/*
 * Fabric data-generation entry point that creates one pack and adds no providers to it.
 */
package org.evretra.wynnpluslanguages.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

/**
 * Client-only marker, so the loader skips this class on a dedicated server.
 */
@Environment(EnvType.CLIENT)
public class WynnpluslanguagesDataGenerator implements DataGeneratorEntrypoint {
	@Override
	public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
		fabricDataGenerator.createPack();
	}
}
