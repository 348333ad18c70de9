/*
 * Stand-in for the ECU (a device) that SendECUCommandPlugin talks to, for runs on this machine
 * only. It listens on 127.0.0.1:4560, reads one line per connection and answers:
 * - the firmware version query: a line whose characters 27-29 hold the version's length and whose
 *   version starts at 30;
 * - a command 10 (UID link) or 11 (timezone) frame: a 45-character line whose character 41 is the
 *   status: 0 accepted, 9 the frame names another ECU's id, 1 the frame is malformed.
 * It prints the UIDs and the timezone it accepted.
 *
 * Start: java stubs/EcuStub.java <firmwareVersion, e.g. V4.0.4> <ecuId, e.g. 216000012345>
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class EcuStub {
    static final String VERSION_QUERY = "APS010001501END";

    public static void main(String[] args) throws Exception {
        String version = args[0];
        String ecuId = args[1];
        try (ServerSocket server = new ServerSocket(4560, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("ECU stand-in listening on 127.0.0.1:4560");
            while (true) {
                try (Socket socket = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                     PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                    String line = in.readLine();
                    if (line == null) {
                        continue;
                    }
                    if (line.equals(VERSION_QUERY)) {
                        String reply = String.format("APS01%05d01%-12.12sEND%03d%sEND",
                                33 + version.length(), ecuId, version.length(), version);
                        out.println(reply);
                    } else {
                        String command = line.length() >= 12 ? line.substring(10, 12) : "00";
                        out.println(String.format("APS0100045%s%-12.12s%sEND%dEND", command, ecuId,
                                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()),
                                status(line, ecuId)));
                    }
                }
            }
        }
    }

    /** 0 when the frame is whole and names this ECU, 9 when it names another, 1 when malformed. */
    static int status(String frame, String ecuId) {
        if (!frame.startsWith("APS01") || frame.length() < 18 || !frame.endsWith("END")
                || !frame.substring(12, 15).equals("END")
                || !frame.substring(5, 10).equals(String.format("%05d", frame.length()))) {
            return 1;
        }
        String command = frame.substring(10, 12);
        String body = frame.substring(15, frame.length() - 3);
        if (!body.startsWith(ecuId)) {
            return 9;
        }
        String rest = body.substring(Math.min(body.length(), ecuId.length() + 14));
        if (command.equals("10") && rest.startsWith("END")) {
            String uids = rest.substring(3);
            System.out.println("UIDs: " + (uids.isEmpty() ? "[]"
                    : Arrays.toString(uids.substring(0, uids.length() - 1).split("u"))));
            return 0;
        }
        if (command.equals("11") && rest.length() > 3 && rest.substring(0, 3).matches("\\d{3}")
                && Integer.parseInt(rest.substring(0, 3)) == rest.length() - 3) {
            System.out.println("Timezone: " + rest.substring(3));
            return 0;
        }
        return 1;
    }
}
