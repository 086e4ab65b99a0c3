/*
 * A Mixin accessor interface on class_465. Casting an instance to it reads the field field_2787
 * and calls method_51454, which takes a class_1799 and returns a list of class_2561.
 */
package org.evretra.wynnpluslanguages.mixin.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public interface HandledScreenAccessor {
    @Accessor("field_2787")
    class_1735 getFocusedSlot();

    @Invoker("method_51454")
    List<class_2561> invokeGetTooltipFromItem(class_1799 stack);
}
