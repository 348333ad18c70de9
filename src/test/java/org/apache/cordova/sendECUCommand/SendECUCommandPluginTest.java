package org.apache.cordova.sendECUCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.AppTestBase;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;

public class SendECUCommandPluginTest extends AppTestBase {
    private static final String ECU_ID = "216000012345";

    private PluginResult send(String ecuId, String flag) throws Exception {
        // The arguments in order are the ECU address, the ECU id, a JSON array of two UIDs, the
        // timezone id, and the flag on or off.
        JSONArray args = new JSONArray().put("127.0.0.1").put(ecuId)
                .put(new JSONArray().put("401000000001").put("401000000002")).put("Europe/Berlin").put(flag);
        Answer answer = new Answer();
        assertTrue(plugin("SendECUCommandPlugin").execute("sendUIDAndTimezone", args, answer));
        return answer.next();
    }

    private List<String> printed() throws Exception {
        // Gives the ECU process 200 ms to print before the lines collected so far are drained.
        Thread.sleep(200);
        List<String> lines = new ArrayList<>();
        stubOutput.drainTo(lines);
        return lines;
    }

    @Test
    public void sendsUidsAndTimezoneToTheEcu() throws Exception {
        startStub("stubs/EcuStub.java", "V4.0.4", ECU_ID);
        startApp();
        assertEquals(PluginResult.Status.OK.ordinal(), send(ECU_ID, "on").getStatus());
        // Exact list equality also proves that nothing else was printed for this send.
        assertEquals(List.of("UIDs: [401000000001, 401000000002]", "Timezone: Europe/Berlin"), printed());

        // "off" sends no timezone
        assertEquals(PluginResult.Status.OK.ordinal(), send(ECU_ID, "off").getStatus());
        assertFalse(printed().stream().anyMatch(l -> l.startsWith("Timezone")));

        // another ECU's id: the ECU answers 9, the plugin error 5
        assertEquals("5", send("216000099999", "on").getMessage());
    }

    @Test
    public void tooOldFirmwareGives4AndNoOrASilentEcuGives2() throws Exception {
        startApp();
        // With no ECU process listening, the plugin answers 2.
        assertEquals("2", send(ECU_ID, "on").getMessage());
        // This socket listens on port 4560 but never replies, and the plugin gives the same 2.
        try (ServerSocket silent = new ServerSocket(4560, 1, InetAddress.getByName("127.0.0.1"))) {
            assertEquals("2", send(ECU_ID, "on").getMessage());
        }
        startStub("stubs/EcuStub.java", "V4.0.3", ECU_ID);
        // The ECU reports V4.0.3, which is below the accepted firmware, so the answer is 4.
        assertEquals("4", send(ECU_ID, "on").getMessage());
    }

    @Test
    public void versionRulesAtTheirEdges() {
        // Each accepted and rejected pair sits on either side of a boundary, e.g. V4.0.4 accepted
        // and V4.0.3 rejected, or W2.0.1 accepted and W2.0.0 rejected.
        assertTrue(SendECUCommandPlugin.checkVersionFlag("V5.0.0"));
        assertTrue(SendECUCommandPlugin.checkVersionFlag("V4.1.0"));
        assertTrue(SendECUCommandPlugin.checkVersionFlag("V4.0.4"));
        assertFalse(SendECUCommandPlugin.checkVersionFlag("V4.0.3"));
        assertFalse(SendECUCommandPlugin.checkVersionFlag("V4.2.9"));
        assertTrue(SendECUCommandPlugin.checkVersionFlag("V3.11.0"));
        assertTrue(SendECUCommandPlugin.checkVersionFlag("V3.10.7"));
        assertFalse(SendECUCommandPlugin.checkVersionFlag("V3.10.6"));
        assertFalse(SendECUCommandPlugin.checkVersionFlag("V3.12.9"));
        assertFalse(SendECUCommandPlugin.checkVersionFlag("V2.9.9"));
        assertTrue(SendECUCommandPlugin.checkVersionFlag("W3.0.0"));
        assertTrue(SendECUCommandPlugin.checkVersionFlag("W2.1.0"));
        assertTrue(SendECUCommandPlugin.checkVersionFlag("W2.0.1"));
        assertFalse(SendECUCommandPlugin.checkVersionFlag("W2.0.0"));
        assertFalse(SendECUCommandPlugin.checkVersionFlag("W1.9.9"));
        assertTrue(SendECUCommandPlugin.checkVersionFlag("X1.0.0"));
    }
}
