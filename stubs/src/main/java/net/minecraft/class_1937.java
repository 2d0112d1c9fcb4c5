// 替身: Minecraft 的世界 (World), 只带维度键。
package net.minecraft;

public class class_1937 {
    private final class_5321<class_1937> key;

    public class_1937(class_2960 dimension) {
        this.key = new class_5321<>(dimension);
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }
}
