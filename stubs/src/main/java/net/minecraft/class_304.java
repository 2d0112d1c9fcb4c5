// 替身: Minecraft 的按键绑定 (KeyBinding)。游戏在按键事件里调用 method_23481; 这里按下一次也计一次按压。
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private volatile boolean pressed;
    private int timesPressed;

    /**
     * The key code and the category are ignored here.
     */
    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
    }

    public boolean method_1434() {
        return pressed;
    }

    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public synchronized void method_23481(boolean pressed) {
        if (pressed && !this.pressed) timesPressed++;
        this.pressed = pressed;
    }

    @Override
    public String toString() {
        return translationKey;
    }
}
