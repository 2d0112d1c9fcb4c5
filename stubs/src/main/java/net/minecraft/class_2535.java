// 替身: Minecraft 的网络连接 (ClientConnection), 只带对端地址。
package net.minecraft;

import java.net.SocketAddress;

public class class_2535 {
    private final SocketAddress address;

    public class_2535(SocketAddress address) {
        this.address = address;
    }

    public SocketAddress method_10755() {
        return address;
    }
}
