/*
 * Decides which channel a device UID may still take by matching the UID against prefix patterns
 * and comparing it with the channels already recorded for it. checkRepeatUID merges the UID's
 * channel lists from the existing map and the scanned map, then picks a free channel according to
 * the part type. The patterns are static and shared by every call.
 */
package util;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public class CheckUID {
    //按UID字头判断零件类型：YC500为A、B双通道；YC1000、QS1200为1-4四通道；OPT、YC600为1、2双通道
    private static Pattern regYc500 = Pattern.compile("^40[1345][0-9]{9}$|^414[0-9]{9}$");
    private static Pattern regYc1000 = Pattern.compile("^50[13][0-9]{9}$");
    private static Pattern regYc600 = Pattern.compile("^40[67][0-9]{9}$");
    private static Pattern regOpt = Pattern.compile("^611[0-9]{9}$|60[1234][0-9]{9}$");
    private static Pattern regQs1200 = Pattern.compile("^801[0-9]{9}$");

    private static Pattern regYc200 = Pattern.compile("^[13][0-9]{11}$");

    /**
     * @param existUIDList 已存在的UID和对应的通道
     * @param scanUIDList  扫描仪已扫描UID和对应的通道
     * @param UID          要校验的UID
     * @return 可分配的通道；通道已占满时为null；无法识别的UID为"no"
     */
    public static String checkRepeatUID(Map<String, ArrayList<String>> existUIDList, Map<String, ArrayList<String>> scanUIDList, String UID) {
        // channelList collects the UID's channels from both maps, so one taken in either counts as
        // used; duplicates are kept.
        ArrayList<String> channelList = new ArrayList<>();
        // exist turns true when either map holds the UID as a key, even with an empty list; a
        // branch below resets it once it finds a free channel.
        boolean exist = false;
        String channel = "no";
        if (existUIDList != null) {
            ArrayList<String> findList = existUIDList.get(UID);
            if (findList != null) {
                exist = true;
                if (findList.size() > 0) {
                    channelList.addAll(findList);
                }
            }
        }
        if (scanUIDList != null) {
            ArrayList<String> findList = scanUIDList.get(UID);
            if (findList != null) {
                exist = true;
                if (findList.size() > 0) {
                    channelList.addAll(findList);
                }
            }
        }
        // A/B type: with one channel taken, the other is given, e.g. [A] gives B; two or more
        // taken leaves exist true; an unrecorded UID starts at A.
        if (regYc500.matcher(UID).matches()){
            if (exist && channelList.size() < 2) {
                exist = false;
                if (channelList.get(0).equals("A"))
                    channel  = "B";
                else
                    channel  = "A";
            } else if (!exist) channel = "A";
        } else if (regYc1000.matcher(UID).matches() || regQs1200.matcher(UID).matches()) {
            // Four-channel types: fewer than four entries may leave a gap among 1 to 4.
            if (exist && channelList.size() < 4) {
                exist = false;
                // Each flag marks whether channel i+1 appears in channelList; entries outside "1"
                // to "4" are ignored.
                Integer[] flagList = new Integer[]{0, 0, 0, 0};
                for (String channelExist : channelList) {
                    switch (channelExist) {
                        case "1":
                            flagList[0] = 1;
                            break;
                        case "2":
                            flagList[1] = 1;
                            break;
                        case "3":
                            flagList[2] = 1;
                            break;
                        case "4":
                            flagList[3] = 1;
                            break;
                    }
                }
                // Returns the lowest free channel at once, e.g. taken [1, 3] gives flags {1,0,1,0}
                // and returns "2".
                for (int i = 1; i <= flagList.length; i++) { //需要新增的通道
                    if (flagList[i - 1] == 0) {
                        channel = String.valueOf(i);
                        return channel;
                    }
                }
            } else if (!exist) channel = "1";
        } else if ( regOpt.matcher(UID).matches() || regYc600.matcher(UID).matches()){
            // 1/2 types follow the A/B rule, e.g. [1] gives 2, and an unrecorded UID starts at 1.
            if (exist && channelList.size() < 2) {
                exist = false;
                if (channelList.get(0).equals("1"))
                    channel  = "2";
                else
                    channel  = "1";
            } else if (!exist) channel = "1";
        }
        // null means the UID is recorded with no channel left. A UID matching no pattern returns
        // "no" when neither map holds it, and null otherwise.
        return exist ? null : channel;
    }
}
