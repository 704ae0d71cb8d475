// Stand-in for the usage-statistics server that StatSender sends to (stat_server, localhost:5770).
// It decodes each UDP packet that UsageTracker builds and prints it; it stores nothing.
// Run: java stubs/StatServer.java

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StatServer {
    static final String[] INTS = {"PCntLocal", "PCntReqCustom", "PCntReqStandard", "PCntDVB",
            "PTimeLocal", "PTimeReqCustom", "PTimeReqStandard", "PTimeDVB", "latitude", "longitude"};
    static final String[] STRINGS = {"LastSrc", "locale", "wifi", "cell", "display", "model", "brand",
            "manufacturer", "hardware", "device", "abi", "abi2", "id"};

    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(5770);
        System.out.println("usage-statistics server stand-in on UDP 5770");
        byte[] data = new byte[4096];
        while (true) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            socket.receive(packet);
            ByteBuffer buf = ByteBuffer.wrap(data, 0, packet.getLength());
            StringBuilder out = new StringBuilder("usage packet from " + packet.getSocketAddress());
            int magic = buf.getInt();
            if (magic != 0x57A70100) {
                System.out.println(out + ": unknown magic " + Integer.toHexString(magic));
                continue;
            }
            for (String name : INTS) out.append("\n  ").append(name).append('=').append(buf.getInt());
            for (String name : STRINGS) {
                byte[] text = new byte[buf.get() & 0xff];
                buf.get(text);
                out.append("\n  ").append(name).append('=').append(new String(text, StandardCharsets.UTF_8).replace("\0", ""));
            }
            System.out.println(out);
        }
    }
}
