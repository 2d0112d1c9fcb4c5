// 替身: Minecraft 的标识符 (Identifier), toString 给出 namespace:path。
package net.minecraft;

public final class class_2960 {
    private final String namespace;
    private final String path;

    /**
     * There is no character validation here, unlike Minecraft's Identifier.
     */
    public class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
