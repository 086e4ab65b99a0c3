// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): messages and name.
package net.minecraft;

public class class_746 {
    private final class_310 client;
    private final String name;

    public class_746(class_310 client, String name) {
        this.client = client;
        this.name = name;
    }

    /** sendMessage: overlay=true shows it on the action bar, false in chat; both are printed. */
    public void method_7353(class_2561 message, boolean overlay) {
        String text = message.getString();
        System.out.println((overlay ? "[ACTION BAR] " : "[CHAT] ") + text);
        if (overlay) client.showActionBar(text);
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
