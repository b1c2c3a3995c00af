/*
 * The dongle's protocol version 1 as a lazily built singleton. Since its version is below 2,
 * supports turns down the output-mode command.
 */
package cn.calnovo.karaoke.box.utils.dongle.impl;

import cn.calnovo.karaoke.box.utils.dongle.protocol.base.DongleProtocol;

public class ProtocolVersion1 extends DongleProtocol {

    private static volatile ProtocolVersion1 instance;

    /**
     * Double-checked locking on the volatile field means only one instance is built, even across
     * threads.
     */
    public static ProtocolVersion1 getInstance() {
        if (instance == null) {
            synchronized (ProtocolVersion1.class) {
                if (instance == null) {
                    instance = new ProtocolVersion1();
                }
            }
        }
        return instance;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * Compared with the hex text of the two-byte query reply in MicDongleManager.handshake.
     */
    public String getCode() {
        return "0101";
    }
}
