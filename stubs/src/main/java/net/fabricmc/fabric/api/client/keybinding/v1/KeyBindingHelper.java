// 替身: Fabric API 的按键登记, 替身客户端从这里找到要按的键。
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    public static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 key) {
        // Duplicates are kept here, whereas Fabric API throws.
        REGISTERED.add(key);
        return key;
    }
}
