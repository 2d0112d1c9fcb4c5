// 替身: Fabric Loader 的 main 入口接口 (真正的 Fabric Loader 不由此处可达的仓库提供)。
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
