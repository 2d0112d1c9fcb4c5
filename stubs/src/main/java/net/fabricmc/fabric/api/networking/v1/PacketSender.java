// 替身: Fabric API 的 PacketSender (本模组不调用它的成员)。
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
