/*
 * Stand-in for the robot controller (a device, not rebuilt here): it lets the bundle run without a
 * robot. It listens on localhost:30003 and, for each connection, streams realtime packets of 1060
 * bytes (a big-endian int length, then doubles at the offsets RealtimeClientMessage reads), one
 * every 8 ms. The packets come from a text file with one state a line, each line sent for about a
 * second and the last one until the stand-in is stopped. A line names fields as the RealtimeClient
 * getters do: name=value for a single value, name=v1,v2,v3,v4,v5,v6 for a vector; fields not named
 * are 0. Run with: java stubs/RobotControllerStandIn.java stubs/robot-states.txt
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RobotControllerStandIn {
    private static final int PORT = 30003;
    private static final int PACKET_LENGTH = 1060;
    private static final int INDEX_TIME = 4;
    private static final int PERIOD_MS = 8;
    private static final int PACKETS_PER_STATE = 1000 / PERIOD_MS;
    private static final Map<String, Integer> OFFSETS = new HashMap<>();

    static {
        OFFSETS.put("targetJointPositions", 12);
        OFFSETS.put("targetJointVelocities", 60);
        OFFSETS.put("targetJointAccelerations", 108);
        OFFSETS.put("targetJointCurrents", 156);
        OFFSETS.put("targetJointMoments", 204);
        OFFSETS.put("actualJointPositions", 252);
        OFFSETS.put("actualJointVelocities", 300);
        OFFSETS.put("actualJointCurrents", 348);
        OFFSETS.put("actualControlCurrents", 396);
        OFFSETS.put("actualTcpPose", 444);
        OFFSETS.put("actualTcpSpeed", 492);
        OFFSETS.put("actualTcpForce", 540);
        OFFSETS.put("targetTcpPose", 588);
        OFFSETS.put("targetTcpSpeed", 636);
        OFFSETS.put("digitalInputs", 684);
        OFFSETS.put("motorTemperature", 692);
        OFFSETS.put("controllerTimer", 740);
        OFFSETS.put("robotMode", 756);
        OFFSETS.put("jointModes", 764);
        OFFSETS.put("safetyMode", 812);
        OFFSETS.put("toolAcceleration", 868);
        OFFSETS.put("speedScaling", 940);
        OFFSETS.put("linearMomentum", 948);
        OFFSETS.put("mainBoardVoltage", 972);
        OFFSETS.put("robotVoltage", 980);
        OFFSETS.put("robotCurrent", 988);
        OFFSETS.put("actualJointVoltage", 996);
        OFFSETS.put("digitalOutputs", 1044);
        OFFSETS.put("programState", 1052);
    }

    public static void main(String[] args) throws IOException {
        List<byte[]> states = readStates(args[0]);
        try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("localhost"))) {
            System.out.println("Robot controller stand-in: " + states.size() + " states on localhost:" + PORT);
            while (true) {
                Socket connection = server.accept();
                new Thread(() -> serve(connection, states)).start();
            }
        }
    }

    private static List<byte[]> readStates(String file) throws IOException {
        List<byte[]> states = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            ByteBuffer packet = ByteBuffer.allocate(PACKET_LENGTH);
            packet.putInt(0, PACKET_LENGTH);
            for (String field : line.trim().split("\\s+")) {
                String[] nameAndValues = field.split("=", 2);
                Integer offset = OFFSETS.get(nameAndValues[0]);
                if (offset == null || nameAndValues.length < 2) {
                    throw new IllegalArgumentException("Not a field=value: " + field);
                }
                String[] values = nameAndValues[1].split(",");
                for (int i = 0; i < values.length; i++) {
                    packet.putDouble(offset + 8 * i, Double.parseDouble(values[i]));
                }
            }
            states.add(packet.array());
        }
        return states;
    }

    /**
     * Streams from the first state until the connection drops, which ends this connection only.
     */
    private static void serve(Socket connection, List<byte[]> states) {
        System.out.println("Connected: " + connection.getRemoteSocketAddress());
        try (Socket socket = connection; OutputStream output = socket.getOutputStream()) {
            for (long sent = 0; ; sent++) {
                int state = (int) Math.min(sent / PACKETS_PER_STATE, states.size() - 1);
                ByteBuffer packet = ByteBuffer.wrap(states.get(state).clone());
                packet.putDouble(INDEX_TIME, sent * PERIOD_MS / 1000.0);
                output.write(packet.array());
                output.flush();
                Thread.sleep(PERIOD_MS);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("Connection ended: " + e.getMessage());
        }
    }
}
