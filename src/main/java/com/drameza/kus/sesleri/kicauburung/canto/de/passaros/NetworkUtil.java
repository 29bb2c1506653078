/*
 * Tells whether the device has a usable network address by walking each network interface and its
 * addresses through java.net. A SocketException while listing interfaces makes the answer false.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    /**
     * The network counts as available when an interface other than loopback is up with an
     * address that is neither loopback nor link-local.
     */
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found, so the null check
            // treats that the same as an empty list.
            while(interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while(addresses.hasMoreElements())
                {
                    InetAddress address = addresses.nextElement();
                    // The first address that passes both tests ends the search. An interface whose
                    // only addresses are fe80:: link-local ones is passed over.
                    if(!address.isLoopbackAddress() && !address.isLinkLocalAddress())
                        return true;
                }
            }
        }
        catch (SocketException ex)
        {
        }
        return false;
    }
}
