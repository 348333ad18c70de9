/*
 * Sends an ECU its inverter UID list and, unless the flag is "off", a time zone, over TCP port
 * 4560, but only after checking that its firmware is new enough. execute reads five arguments and
 * passes the work to a pool thread. That thread calls getECUVersion, then sendUIDLink and
 * sendECUTimeZone, each on its own socket with 3 s connect and read timeouts. Each helper returns
 * a small integer flag, and run maps these to the error codes the script receives. The one date
 * formatter is shared by concurrent pool threads, so each use locks it.
 */
package org.apache.cordova.sendECUCommand;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SendECUCommandPlugin extends CordovaPlugin{
    public final static String ACTION_SEND_UID_AND_TIMEZONE = "sendUIDAndTimezone";
    /**
     * SimpleDateFormat keeps internal state while formatting, which is why callers lock it; it
     * yields 14 digits from year down to seconds.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        boolean isValidAction = false;
        if(action.equals(ACTION_SEND_UID_AND_TIMEZONE)){
            isValidAction = true;
            try{
                // The arguments are read before the thread starts, so a non-array at index 2
                // reaches the catch below and answers error 0 at once.
                if(args != null && !args.isNull(0) && !args.isNull(1) && !args.isNull(2) && !args.isNull(3) && !args.isNull(4)){
                    final String ip = args.getString(0);
                    final String ecuId = args.getString(1);
                    final JSONArray uidList = args.getJSONArray(2);
                    final String timezone = args.getString(3);
                    final String flag = args.getString(4);
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            // JS error codes: 4 when the firmware is too old, 2 when a connection
                            // fails or no reply comes within 3 s, 1 for a missing or malformed
                            // reply or status 1, 5 when the ECU returns status 9, 0 when the
                            // arguments cannot be read.
                            int exeFlag = getECUVersion(ip);
                            switch (exeFlag) {
                                case 0:
                                    int uidLinkFlag = sendUIDLink(ip, ecuId, uidList);
                                    int timezoneFlag = 0;
                                    // With flag "off" the time zone is skipped and counted as a
                                    // success.
                                    if (flag.equals("off")){
                                        timezoneFlag = 0;
                                    }else{
                                        timezoneFlag = sendECUTimeZone(ip, ecuId, timezone);
                                    }
                                    // The checks run in this order, so a connection failure
                                    // outranks a malformed reply, and that outranks status 9.
                                    // Example: UID flag 1 with time zone flag 2 gives error 2.
                                    if (uidLinkFlag == 0 && timezoneFlag == 0) {
                                        callbackContext.success();
                                    } else if (uidLinkFlag == 2 || timezoneFlag == 2) {
                                        callbackContext.error(2);
                                    } else if (uidLinkFlag == 1 || timezoneFlag == 1){
                                        callbackContext.error(1);
                                    } else if (uidLinkFlag == 9 || timezoneFlag == 9){
                                        callbackContext.error(5);
                                    }
                                    break;
                                case 1:
                                    callbackContext.error(4);
                                    break;
                                case 2:
                                    callbackContext.error(2);
                                    break;
                            }
                        }
                    });
                }else{
                    callbackContext.error(0);
                }
            }catch(Exception e){
                e.printStackTrace();
                callbackContext.error(0);
            }
        }else{
            isValidAction = false;
        }

        return isValidAction;
    }

    /**
     * Returns 0 when the firmware supports the remote commands, 1 when it is too old or no reply
     * line arrives, and 2 on any exception. That includes the 3 s connect and read timeouts and a
     * reply too short to parse.
     */
    private int getECUVersion(String ip){
        // Starts at 2 so that every exception path reports a connection failure.
        int execFlag = 2;
        Socket socket = null;
        try {
            socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ip, 4560);
            socket.connect(isa, 3000);
            socket.setSoTimeout(3000);
            OutputStream ops = socket.getOutputStream();
            DataOutputStream bw = new DataOutputStream(ops);
            String version = "APS010001501END";
            // writeBytes sends the low byte of each char, one byte per character.
            bw.writeBytes(version+"\n");
            bw.flush();

            InputStream ips = socket.getInputStream();
            InputStreamReader ipsr = new InputStreamReader(ips);
            BufferedReader br = new BufferedReader(ipsr);
            String s = null;
            if((s=br.readLine())!=null) {
                String result = "";
                // characters 27-29 hold the version length, the version string starts at 30
                result = s.substring(30,(30+Integer.valueOf(s.substring(27,30))));
                // Example: a reply whose characters 27 to 29 read 006 yields the six characters
                // from index 30, such as V4.0.5.
                boolean supportRemote = checkVersionFlag(result);
                if (supportRemote) {
                    execFlag = 0;
                }else{
                    execFlag = 1;
                }

            }else{
                execFlag = 1;
            }
            socket.close();
        } catch (Exception e) {
            execFlag = 2;
            e.printStackTrace();
            try { socket.close(); } catch (Exception ignored) { }
        }
        return execFlag;

    }

    /**
     * @return the status digit of the ECU reply, 1 when the reply is missing or malformed, 2 on a connection error.
     */
    private int sendUIDLink(String ip, String ecuId, JSONArray uidList){
        int execFlag = 2;
        Socket socket = null;
        try {
            socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ip, 4560);
            socket.connect(isa, 3000);
            socket.setSoTimeout(3000);
            OutputStream ops = socket.getOutputStream();
            DataOutputStream bw = new DataOutputStream(ops);
            // The body holds the ECU id, the timestamp, the text END, then each UID followed by
            // the letter u.
            StringBuilder messageBody = new StringBuilder();
            messageBody.append(ecuId);
            synchronized (format) { messageBody.append(format.format(new Date())); }
            messageBody.append("END");
            for(int i=0;i<uidList.length();i++) {
                messageBody.append(uidList.getString(i));
                messageBody.append("u");
            }
            // The 18 covers the framing around the body: APS01 (5), the size field (5), 10END (5)
            // and the closing END (3). Example: a 12-character id, 14-digit time, END and two
            // 12-character UIDs with their u marks give a body of 55, so the size field reads
            // 00073.
            int messageSize = messageBody.toString().length()+18;
            bw.writeBytes("APS01"+String.format("%05d", messageSize)+"10END"+messageBody.toString()+"END"+"\n");
            bw.flush();

            InputStream ips = socket.getInputStream();
            InputStreamReader ipsr = new InputStreamReader(ips);
            BufferedReader br = new BufferedReader(ipsr);
            String s = null;
            // Only a reply of exactly 45 characters is read, and its character at index 41 is the
            // status. A non-digit there throws and gives 2; any other length, or end of stream,
            // gives 1.
            if((s=br.readLine())!=null&&(s.length()==45)) {
                execFlag = Integer.valueOf(s.substring(41,42));
            }else{
                execFlag = 1;
            }
            socket.close();
        } catch (Exception e) {
            execFlag = 2;
            e.printStackTrace();
            try { socket.close(); } catch (Exception ignored) { }
        }
        return execFlag;

    }

    /**
     * @return the status digit of the ECU reply, 1 when the reply is missing or malformed, 2 on a connection error.
     */
    private int sendECUTimeZone(String ip, String ecuId, String timezone){
        int execFlag = 2;
        Socket socket = null;
        try {
            socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ip, 4560);
            socket.connect(isa, 3000);
            socket.setSoTimeout(3000);
            OutputStream ops = socket.getOutputStream();
            DataOutputStream bw = new DataOutputStream(ops);
            StringBuilder messageBody = new StringBuilder();
            messageBody.append(ecuId);
            synchronized (format) { messageBody.append(format.format(new Date())); }
            // The time zone carries a three-digit length prefix, so Asia/Shanghai is sent as
            // 013Asia/Shanghai.
            messageBody.append(String.format("%03d", timezone.length()));
            messageBody.append(timezone);
            // Same 18-character framing as sendUIDLink, with 11END in place of 10END.
            int messageSize = messageBody.toString().length()+18;
            bw.writeBytes("APS01"+String.format("%05d", messageSize)+"11END"+messageBody.toString()+"END"+"\n");
            bw.flush();

            InputStream ips = socket.getInputStream();
            InputStreamReader ipsr = new InputStreamReader(ips);
            BufferedReader br = new BufferedReader(ipsr);
            String s = null;
            if((s=br.readLine())!=null&&(s.length()==45)) {
                execFlag = Integer.valueOf(s.substring(41,42));
            }else{
                execFlag = 1;
            }
            socket.close();
        } catch (Exception e) {
            execFlag = 2;
            e.printStackTrace();
            try { socket.close(); } catch (Exception ignored) { }
        }
        return execFlag;

    }

    /**
     * Splits a version such as V4.0.5 into three numbers and tests a minimum per leading letter.
     * For V, 5 and up pass, as do 4.1, 4.0.4 or later, 3.11, and 3.10.7 or later. For W, 3 and up
     * pass, as do 2.1 and 2.0.1 or later. An empty string or fewer than three parts throws.
     */
    public static boolean checkVersionFlag(String version){
        boolean versionFlag = false;
        String s = version.replace(".", ",");
        String firstString = s.substring(0, 1);
        String[] versionList = s.split(",");
        // Keeps every character outside the range A to z, so V4 becomes 4 and a third part such as
        // 5b becomes 5.
        Pattern p = Pattern.compile("[^A-z]");
        Matcher m = p.matcher(versionList[0]);
        StringBuffer num = new StringBuffer();
        while(m.find()){
            num.append(m.group());
        }
        int firstNum = Integer.valueOf(num.toString());
        // The middle part is not stripped, so it must be digits only or valueOf throws.
        int secondNum = Integer.valueOf(versionList[1]);
        StringBuffer num1 = new StringBuffer();
        m = p.matcher(versionList[2]);
        while(m.find()){
            num1.append(m.group());
        }
        int thirdNum = Integer.valueOf(num1.toString());
        // Example: V3.10.6 fails because 3.10 needs a third number of at least 7, while W2.0.1
        // passes.
        if (firstString.equals("V")){
            if (firstNum>4) {
                versionFlag = true;
            }else if (firstNum==4) {
                if (secondNum==1) {
                    versionFlag = true;
                } else if (secondNum==0) {
                    if (thirdNum>=4) {
                        versionFlag = true;
                    }
                }
            }else if (firstNum==3){
                if (secondNum==11) {
                    versionFlag = true;
                }else if (secondNum==10) {
                    if (thirdNum>=7) {
                        versionFlag = true;
                    }
                }
            }
        }else if (firstString.equals("W")){
            if (firstNum>2) {
                versionFlag = true;
            }else if (firstNum==2) {
                if (secondNum==1) {
                    versionFlag = true;
                } else if (secondNum==0) {
                    if (thirdNum>=1) {
                        versionFlag = true;
                    }
                }
            }
        }else{
            versionFlag = true;
        }

        return versionFlag;
    }
}
