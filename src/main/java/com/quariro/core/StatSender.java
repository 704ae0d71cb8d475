package com.quariro.core;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// Sends usage-statistics packets, each as one UDP datagram, to the server set from stat_server.
public final class StatSender {
    private static final StatSender instance = new StatSender();

    private volatile String host;
    private volatile int port;

    public static StatSender getInstance() {
        return instance;
    }

    // "host:port"
    public void setServer(String server) {
        int colon = server.lastIndexOf(':');
        host = server.substring(0, colon);
        port = Integer.parseInt(server.substring(colon + 1));
    }

    public void send(final byte[] packet) {
        final String host = this.host;
        final int port = this.port;
        new Thread() {
            @Override
            public void run() {
                try {
                    DatagramSocket socket = new DatagramSocket();
                    socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host), port));
                    socket.close();
                } catch (IOException e) {
                    Log.w("StatSender", "send failed: " + e);
                }
            }
        }.start();
    }
}
