package com.tencent.msdk.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the HTTPDNS resolver SDK (its DNS-over-HTTP service can't be had): it resolves
 * through the system resolver and answers in the SDK's form, the addresses joined by ';', or "0"
 * when the name does not resolve.
 */
public class MSDKDnsResolver {
    private static final MSDKDnsResolver INSTANCE = new MSDKDnsResolver();

    public static MSDKDnsResolver getInstance() {
        return INSTANCE;
    }

    public String getAddrByName(String domain) {
        try {
            StringBuilder addresses = new StringBuilder();
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                if (addresses.length() > 0) addresses.append(';');
                addresses.append(address.getHostAddress());
            }
            return addresses.toString();
        } catch (UnknownHostException e) {
            return "0";
        }
    }
}
