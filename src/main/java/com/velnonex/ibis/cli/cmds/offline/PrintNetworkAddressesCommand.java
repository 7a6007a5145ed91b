/*
 * Offline command, selected by short option "a", that prints every IPv4 address of every local
 * network interface to standard output, one per line, with its canonical host name in parentheses.
 * It returns null because the output is written directly. Any exception ends the listing silently
 * and keeps whatever was already printed.
 */
package com.velnonex.ibis.cli.cmds.offline;

import com.velnonex.ibis.cli.CommandResult;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class PrintNetworkAddressesCommand implements OfflineCommand {

    public static final String OPT_PRINT_NETWORK_INTERFACES = "a";

    @Override
    public CommandResult execute(CommandLine line) throws Exception {
        try {
            for (Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces(); ifs.hasMoreElements();) {
                NetworkInterface netInterface = ifs.nextElement();
                for (Enumeration<InetAddress> inetAdresses = netInterface.getInetAddresses(); inetAdresses.hasMoreElements();) {
                    InetAddress add = inetAdresses.nextElement();
                    // IPv6 and other non-IPv4 addresses are skipped.
                    if (add instanceof Inet4Address) {
                        System.out.println(add.getHostAddress()+ " ("+add.getCanonicalHostName()+")");
                    }
                }
            }
        }
        catch (Exception e) {
            //ignore
        }
        // Null is the interface's signal that the command wrote its own output.
        return null;
    }

    @Override
    public Options getOptions() {
        Options options = new Options();
        options.addOption(new Option(OPT_PRINT_NETWORK_INTERFACES, null, false, "Print the addresses of the local network interfaces"));
        return options;
    }

}
