package com.tencent.msdk.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the MSDK HTTP-DNS SDK (not served by a registry; a hosted name service): resolves
 * through the system resolver instead of an HTTP-DNS server.
 */
public class MSDKDnsResolver {
    private static final MSDKDnsResolver INSTANCE = new MSDKDnsResolver();

    public static MSDKDnsResolver getInstance() {
        return INSTANCE;
    }

    /** The host's addresses joined with ";", or "0" when it has none. */
    public String getAddrByName(String domain) {
        try {
            StringBuilder addresses = new StringBuilder();
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                addresses.append(addresses.length() == 0 ? "" : ";").append(address.getHostAddress());
            }
            return addresses.length() == 0 ? "0" : addresses.toString();
        } catch (UnknownHostException e) {
            return "0";
        }
    }
}
