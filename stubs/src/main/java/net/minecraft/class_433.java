// Stand-in for Minecraft's GameMenuScreen (intermediary class_433), with Mod Menu's part: one
// "<mod name> options" button per modmenu entrypoint, opening its config screen with this screen as parent.
package net.minecraft;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.Map;

public class class_433 extends class_437 {
    private final Map<String, ModMenuApi> modMenus;

    public class_433(Map<String, ModMenuApi> modMenus) {
        super(class_2561.method_43470("Game Menu"));
        this.modMenus = modMenus;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 4 + 8;
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), b -> method_25419())
            .method_46434(field_22789 / 2 - 102, y, 204, 20).method_46431());
        for (Map.Entry<String, ModMenuApi> mod : modMenus.entrySet()) {
            y += 24;
            method_37063(class_4185.method_46430(class_2561.method_43470(mod.getKey() + " options"),
                b -> field_22787.method_1507(mod.getValue().getModConfigScreenFactory().create(this)))
                .method_46434(field_22789 / 2 - 102, y, 204, 20).method_46431());
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFFFF);
    }
}
