// Stand-in for Fabric API's FabricDataGenerator: it only counts the packs that entrypoints create.
package net.fabricmc.fabric.api.datagen.v1;

import java.util.ArrayList;
import java.util.List;

public final class FabricDataGenerator {
    private final List<Pack> packs = new ArrayList<>();

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    public int getPackCount() {
        return packs.size();
    }

    public static final class Pack {
    }
}
