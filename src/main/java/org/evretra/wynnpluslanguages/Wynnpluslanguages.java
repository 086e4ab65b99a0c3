/*
 * Common mod entry point; initialization does nothing on either side.
 */
package org.evretra.wynnpluslanguages;

import net.fabricmc.api.ModInitializer;

public class Wynnpluslanguages implements ModInitializer {
    
    @Override
    public void onInitialize() {
    }
}
