/*
 * Implements OkHttp's Dns by resolving names through MSDKDnsResolver. It falls back to the system
 * resolver for empty, localhost and IP-literal hosts, for an empty split result, and when any
 * returned address fails to parse. The resolver returns addresses as one semicolon-separated
 * string.
 */
package com.danikula.videocache;

import com.tencent.msdk.dns.MSDKDnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

public class CustomDnsResolver implements Dns {

    private String dnsServer = "180.76.76.76";
    private int timeoutSeconds = 5;

    public CustomDnsResolver(String dnsServer) {
        this(dnsServer, 5);
    }

    public CustomDnsResolver(String dnsServer, int timeoutSeconds) {
        this.dnsServer = dnsServer;
        this.timeoutSeconds = timeoutSeconds;
    }

    private boolean isIpLiteral(String host) {
        // Any colon counts as a literal, which covers IPv6 forms.
        if (host.indexOf(':') >= 0) {
            return true;
        }

        int dots = 0;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '.') {
                dots++;
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        return dots == 3;
    }

    @Override
    public List<InetAddress> lookup(String domain) throws UnknownHostException {
        if (domain == null
                || domain.length() == 0
                || "127.0.0.1".equals(domain)
                || "localhost".equalsIgnoreCase(domain)
                || isIpLiteral(domain)) {
            return Dns.SYSTEM.lookup(domain);
        }
        String address = MSDKDnsResolver.getInstance().getAddrByName(domain);
        String[] split = address.split(";");
        if (split.length == 0) {
            return Dns.SYSTEM.lookup(domain);
        }
        List<InetAddress> ipList = new ArrayList<>(split.length);
        for (String addr : split) {
            // Parts equal to "0" are skipped, so a result made only of "0" parts yields an empty
            // list.
            if (!"0".equals(addr)) {
                try {
                    ipList.add(InetAddress.getByName(addr));
                } catch (UnknownHostException e) {
                    // A single unparsable part discards any addresses already collected and defers
                    // the whole lookup to the system resolver.
                    return Dns.SYSTEM.lookup(domain);
                }
            }
        }
        return ipList;
    }
}
