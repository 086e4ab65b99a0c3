// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): messages and name.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_746 {
    /** Every message as printed, e.g. "[CHAT] text". */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final class_310 client;
    private final String name;

    public class_746(class_310 client, String name) {
        this.client = client;
        this.name = name;
    }

    /** sendMessage: overlay=true shows it on the action bar, false in chat; both are printed. */
    public void method_7353(class_2561 message, boolean overlay) {
        String text = message.getString();
        String line = (overlay ? "[ACTION BAR] " : "[CHAT] ") + text;
        messages.add(line);
        System.out.println(line);
        if (overlay) client.showActionBar(text);
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
