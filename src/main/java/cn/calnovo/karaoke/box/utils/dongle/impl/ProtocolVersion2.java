/*
 * Singleton for dongle protocol version 2. MicDongleManager selects it when the hex text of the
 * handshake query reply equals its code.
 */
package cn.calnovo.karaoke.box.utils.dongle.impl;

import cn.calnovo.karaoke.box.utils.dongle.protocol.base.DongleProtocol;

public class ProtocolVersion2 extends DongleProtocol {

    private static volatile ProtocolVersion2 instance;

    public static ProtocolVersion2 getInstance() {
        if (instance == null) {
            synchronized (ProtocolVersion2.class) {
                if (instance == null) {
                    instance = new ProtocolVersion2();
                }
            }
        }
        return instance;
    }

    @Override
    public int getVersion() {
        return 2;
    }

    /**
     * Compared verbatim with the hex string of the two reply bytes.
     */
    public String getCode() {
        return "0201";
    }
}
