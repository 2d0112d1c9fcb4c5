// 替身: Fabric Loader 的运行环境枚举。
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
