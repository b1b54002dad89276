/*
 * Decides whether encoding is enabled on this device and which encoder settings it gets. Callers
 * register board and device rules, optionally per SDK level, into one shared DeviceQuirkList.
 * isWhitelisted then checks, in order: the allow-all flag, the rule findMatch returns, the lock
 * set by blacklistAll, and finally whether the device appears in the built-in profile table.
 * getDeviceInfo builds that table on first use, looks up Build.DEVICE in it and caches the
 * resulting EncoderConfig. Because of that cache, rules registered later still affect
 * isWhitelisted but not the chosen settings.
 */
package com.norratia.android.devicewhitelist;

import android.os.Build;

import com.norratia.android.DeviceQuirk;
import com.norratia.android.DeviceQuirkList;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

public final class WhitelistManager {
    /**
     * Checked before any rule. allowAll sets it and each blacklist method except blacklistAll
     * clears it, so the later of the two calls wins.
     */
    private static boolean allWhitelisted = false;
    /**
     * Cached result of getDeviceInfo. Nothing here clears it, so the table is built only on a call
     * that finds it null.
     */
    private static EncoderConfig allowAllDevices = null;
    /**
     * Created lazily by getQuirks, so every registration and lookup shares one list.
     */
    private static DeviceQuirkList entries = null;
    /**
     * Set by blacklistAll. When no rule matches, it makes isWhitelisted answer false instead of
     * consulting the profile table; nothing here resets it.
     */
    private static boolean listingLocked = false;
    /**
     * Filled by loadDeviceTable and read only by getDeviceInfo.
     */
    private static DeviceProfileMap profiles = null;

    /**
     * Every caller goes through here rather than the field, so the list exists before the first
     * add, clear or lookup.
     */
    private static DeviceQuirkList getQuirks() {
        if (entries == null) {
            entries = new DeviceQuirkList();
        }
        return entries;
    }

    /**
     * Makes isWhitelisted return true without reading rules or the table, until a blacklist call
     * other than blacklistAll clears the flag.
     */
    public static void allowAll() {
        allWhitelisted = true;
    }

    /**
     * Clears every registered rule and locks out the table fallback, so only rules added
     * afterwards can enable a device. allWhitelisted is left as it is, so an earlier allowAll
     * still wins.
     */
    public static void blacklistAll() {
        listingLocked = true;
        getQuirks().clear();
    }

    /**
     * Whitelist calls only add rules and never touch the flags, so they cannot undo allowAll or
     * blacklistAll's lock. A matching rule still overrides the lock because rules are checked
     * first.
     */
    public static void whitelistBoard(String boardName) {
        Norratia.Logger.info("whitelisting board " + boardName);
        getQuirks().addBoard(boardName);
    }

    /**
     * Clearing allWhitelisted makes the new exclusion reachable; without it, allowAll would return
     * true before any rule is read.
     */
    public static void blacklistBoard(String boardName) {
        allWhitelisted = false;
        Norratia.Logger.info("blacklisting board " + boardName);
        getQuirks().addExcludedBoard(boardName);
    }

    public static void whitelistDevice(String deviceName) {
        Norratia.Logger.info("whitelisting device " + deviceName);
        getQuirks().addDevice(deviceName);
    }

    /**
     * Adds a disabled entry, so a match here returns false from isWhitelisted.
     */
    public static void blacklistDevice(String deviceName) {
        Norratia.Logger.info("blacklisting device " + deviceName);
        allWhitelisted = false;
        getQuirks().addExcludedDevice(deviceName);
    }

    /**
     * Adds a rule for one SDK level; how it ranks against an any-version rule for the same board
     * is decided by DeviceQuirkList.findMatch.
     */
    public static void whitelistBoardVersion(String boardName, int sdkVersion) {
        Norratia.Logger.info("whitelisting board " + boardName + " on version " + sdkVersion);
        getQuirks().addBoardForSdk(boardName, sdkVersion);
    }

    public static void blacklistBoardVersion(String boardName, int sdkVersion) {
        Norratia.Logger.info("blacklisting board " + boardName + " on version " + sdkVersion);
        allWhitelisted = false;
        getQuirks().addExcludedBoardForSdk(boardName, sdkVersion);
    }

    public static void whitelistDeviceVersion(String deviceName, int sdkVersion) {
        Norratia.Logger.info("whitelisting device " + deviceName + " on version " + sdkVersion);
        getQuirks().addDeviceForSdk(deviceName, sdkVersion);
    }

    public static void blacklistDeviceVersion(String deviceName, int sdkVersion) {
        Norratia.Logger.info("blacklisting device " + deviceName + " on version " + sdkVersion);
        allWhitelisted = false;
        getQuirks().addExcludedDeviceForSdk(deviceName, sdkVersion);
    }

    /**
     * Each step returns, so the allow-all flag hides every rule, and a matching rule, allowing or
     * excluding, hides both the lock and the table.
     */
    public static boolean isWhitelisted() {
        boolean result;
        if (allWhitelisted) {
            result = true;
            Norratia.Logger.info("all devices considered whitelisted");
            return result;
        }
        // The entry's include flag is the answer, so an excluding rule returns false even for a
        // device in the profile table.
        DeviceQuirk entry = getQuirks().findMatch();
        if (entry != null) {
            result = entry.include;
            Norratia.Logger.info("device or board matches whitelist entry: ");
            Norratia.Logger.info("board: " + entry.board);
            Norratia.Logger.info("device: " + entry.device);
            Norratia.Logger.info("sdkVersion: " + entry.sdkVersion);
            Norratia.Logger.info("white: " + entry.include);
            return result;
        } else if (listingLocked) {
            Norratia.Logger.info("blacklisted by default.");
            return false;
        } else {
            Norratia.Logger.info("whitelist entry not found, looking in device info list. ");
            // Whitelisted only if getDeviceInfo found a table entry for Build.DEVICE; the first
            // such call also builds and caches the device info. Example: with no rules, a device
            // stored via putProfile gives true and an unlisted device gives false.
            result = getDeviceInfo() instanceof ConfiguredDeviceInfo;
            if (result) {
                Norratia.Logger.info("Device found in info list, whitelisted!");
            } else {
                Norratia.Logger.info("blacklisted by default.");
            }
            return result;
        }
    }

    /**
     * Rebuilds the map from scratch. Some families get different settings depending on
     * Norratia.getBoard(); since getDeviceInfo caches its result, the board seen on the first call
     * fixes the variant. Keys must equal Build.DEVICE exactly, case included, because
     * getDeviceInfo looks them up unchanged.
     */
    private static void loadDeviceTable() {
        profiles = new DeviceProfileMap();
        int i;
        int length;
        // On this exact board, one entry covers every SDK level for the listed devices; any other
        // board takes the branch below.
        if (Norratia.getBoard().equals("msm8960")) {
            FrameFormat sgsghz = new FrameFormat.Builder().setLabel("Galaxy S3").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).setPaddingRule(4).build();
            String[] strArr = new String[]{"c1att", "c1ktt", "c1lgt", "c1skt", "d2att", "d2can", "d2cri", "d2dcm", "d2lteMetroPCS", "d2ltetmo", "d2mtr", "d2spi", "d2spr", "d2tfnspr", "d2tfnvzw", "d2tmo", "d2usc", "d2vmu", "d2vzw", "d2xar", "m0", "m0apt", "m0chn", "m0cmcc", "m0ctc", "m0ctcduos", "m0skt", "m3", "m3dcm", "SC-03E", "arubaslim"};
            length = strArr.length;
            for (i = 0; i < length; i++) {
                profiles.putProfile(strArr[i], sgsghz);
            }
        } else {
            // The two variants differ only by the added disableInterlacing(false) call. The first
            // is stored under SDK 16 and 17, the second under any version.
            FrameFormat sgs3exynos2 = new FrameFormat.Builder().setLabel("Galaxy S3").setSize(new Dimensions(720, 1280)).setCodecName("OMX.SEC.AVC.Encoder").setMimeType("video/avc").setProfile(21).setPaddingRule(4).disableBFrames(false).build();
            FrameFormat sgsexynosAlt = new FrameFormat.Builder().setLabel("Galaxy S3").setSize(new Dimensions(720, 1280)).setCodecName("OMX.SEC.AVC.Encoder").setMimeType("video/avc").setProfile(21).disableInterlacing(false).setPaddingRule(4).disableBFrames(false).build();
            for (String name : new String[]{"c1att", "c1ktt", "c1lgt", "c1skt", "d2att", "d2can", "d2cri", "d2dcm", "d2lteMetroPCS", "d2ltetmo", "d2mtr", "d2spi", "d2spr", "d2tfnspr", "d2tfnvzw", "d2tmo", "d2usc", "d2vmu", "d2vzw", "d2xar", "m0", "m0apt", "m0chn", "m0cmcc", "m0ctc", "m0ctcduos", "m0skt", "m3", "m3dcm", "SC-03E", "arubaslim"}) {
                // Because getDeviceInfo tries model@sdk before model@*, a listed name on SDK 17
                // gets sgs3exynos2 through key name@17. On SDK 19 it falls to name@* and gets
                // sgsexynosAlt.
                profiles.putProfileForVersion(name, 16, sgs3exynos2);
                profiles.putProfileForVersion(name, 17, sgs3exynos2);
                profiles.putProfile(name, sgsexynosAlt);
            }
        }
        FrameFormat sgs4;
        // Boards whose name starts with either checked prefix get the first builder. Any other
        // board gets the second, which uses a different codec name and adds disableBFrames(false).
        if (Norratia.getBoard().startsWith("msm") || Norratia.getBoard().startsWith("apq")) {
            sgs4 = new FrameFormat.Builder().setLabel("Galaxy S4").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).setPaddingRule(4).build();
        } else {
            sgs4 = new FrameFormat.Builder().setLabel("Galaxy S4").setSize(new Dimensions(720, 1280)).setCodecName("OMX.Exynos.AVC.Encoder").setMimeType("video/avc").setProfile(21).setPaddingRule(4).disableBFrames(false).build();
        }
        profiles.putProfile("ja3g", sgs4);
        profiles.putProfile("ja3gduosctc", sgs4);
        profiles.putProfile("ja3g", sgs4);
        profiles.putProfile("ja3gduosctc", sgs4);
        profiles.putProfile("jaltektt", sgs4);
        profiles.putProfile("jaltelgt", sgs4);
        profiles.putProfile("jalteskt", sgs4);
        profiles.putProfile("jflte", sgs4);
        profiles.putProfile("jflteaio", sgs4);
        profiles.putProfile("jflteatt", sgs4);
        profiles.putProfile("jfltecan", sgs4);
        profiles.putProfile("jfltecri", sgs4);
        profiles.putProfile("jfltecsp", sgs4);
        profiles.putProfile("jfltelra", sgs4);
        profiles.putProfile("jflterefreshspr", sgs4);
        profiles.putProfile("jfltespr", sgs4);
        profiles.putProfile("jfltetfntmo", sgs4);
        profiles.putProfile("jfltetmo", sgs4);
        profiles.putProfile("jflteusc", sgs4);
        profiles.putProfile("jfltevzw", sgs4);
        profiles.putProfile("jftdd", sgs4);
        profiles.putProfile("jfvelte", sgs4);
        profiles.putProfile("jfwifi", sgs4);
        profiles.putProfile("ks01lte", sgs4);
        profiles.putProfile("ks01ltektt", sgs4);
        profiles.putProfile("ks01ltelgt", sgs4);
        profiles.putProfile("ks01lteskt", sgs4);
        profiles.putProfile("SC-04E", sgs4);
        profiles.putProfile("jactivelte", sgs4);
        profiles.putProfile("jactivelteatt", sgs4);
        profiles.putProfile("jactivelteskt", sgs4);
        profiles.putProfile("ja3gchnduos", sgs4);
        profiles.putProfile("jgedlte", sgs4);
        FrameFormat sgs5;
        // Same board test as above, chosen separately for the next set of devices.
        if (Norratia.getBoard().startsWith("msm") || Norratia.getBoard().startsWith("apq")) {
            sgs5 = new FrameFormat.Builder().setLabel("Galaxy S5").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).setPaddingRule(4).build();
        } else {
            sgs5 = new FrameFormat.Builder().setLabel("Galaxy S4").setSize(new Dimensions(720, 1280)).setCodecName("OMX.Exynos.AVC.Encoder").setMimeType("video/avc").setProfile(21).setPaddingRule(4).disableBFrames(false).build();
        }
        profiles.putProfile("k3g", sgs5);
        profiles.putProfile("klte", sgs5);
        profiles.putProfile("klteatt", sgs5);
        profiles.putProfile("kltektt", sgs5);
        profiles.putProfile("kltelgt", sgs5);
        profiles.putProfile("kltelra", sgs5);
        profiles.putProfile("klteMetroPCS", sgs5);
        profiles.putProfile("klteskt", sgs5);
        profiles.putProfile("kltespr", sgs5);
        profiles.putProfile("kltetmo", sgs5);
        profiles.putProfile("klteusc", sgs5);
        profiles.putProfile("kltevzw", sgs5);
        profiles.putProfile("kwifi", sgs5);
        // The next entries set no codec name or MIME type. Whether getOutputFormat uses them or
        // the inherited null therefore depends on the builder's defaults for those fields.
        FrameFormat n4 = new FrameFormat.Builder().setLabel("Nexus 4").setSize(new Dimensions(768, 1280)).setUseSoftware(true).setPaddingRule(6).build();
        profiles.putProfile("mako", n4);
        FrameFormat n5 = new FrameFormat.Builder().setLabel("Nexus 5").setSize(new Dimensions(720, 1280)).setUseSoftware(true).setPaddingRule(4).build();
        profiles.putProfile("hammerhead", n5);
        FrameFormat nexus7 = new FrameFormat.Builder().setLabel("Nexus 7").setSize(new Dimensions(800, 1280)).setPaddingRule(5).build();
        profiles.putProfile("grouper", nexus7);
        profiles.putProfile("tilapia", nexus7);
        FrameFormat hd7 = new FrameFormat.Builder().setLabel("Nexus 7 HD").setSize(new Dimensions(800, 1280)).setPaddingRule(5).build();
        profiles.putProfile("flo", hd7);
        profiles.putProfile("deb", hd7);
        FrameFormat n10 = new FrameFormat.Builder().setLabel("Nexus 10").setSize(new Dimensions(800, 1280)).setUseSoftware(true).setPaddingRule(4).build();
        profiles.putProfile("manta", n10);
        FrameFormat oneM7 = new FrameFormat.Builder().setLabel("HTC One M7").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).setPaddingRule(4).build();
        profiles.putProfile("m7", oneM7);
        profiles.putProfile("m7cdtu", oneM7);
        profiles.putProfile("m7cdug", oneM7);
        profiles.putProfile("m7cdwg", oneM7);
        profiles.putProfile("m7wls", oneM7);
        profiles.putProfile("m7wlv", oneM7);
        // From here on most entries omit setPaddingRule, leaving that setting to the builder's
        // default.
        FrameFormat jone = new FrameFormat.Builder().setLabel("HTC J One").setSize(new Dimensions(768, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("m7wlj", jone);
        FrameFormat j = new FrameFormat.Builder().setLabel("HTC J Butterfly").setSize(new Dimensions(768, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("dlxj", j);
        FrameFormat g2 = new FrameFormat.Builder().setLabel("LG isai LGL22 / LG G2").setSize(new Dimensions(768, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("g2", g2);
        FrameFormat gFlex = new FrameFormat.Builder().setLabel("LG G Flex").setSize(new Dimensions(768, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("zee", gFlex);
        FrameFormat g4g = new FrameFormat.Builder().setLabel("LG G Optimus").setSize(new Dimensions(768, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).disablePadding(false).build();
        profiles.putProfile("geeb", g4g);
        profiles.putProfile("geehdc", g4g);
        profiles.putProfile("geehrc", g4g);
        profiles.putProfile("geehrc4g", g4g);
        FrameFormat gPro = new FrameFormat.Builder().setLabel("LG Optimus G Pro").setSize(new Dimensions(768, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).disablePadding(false).build();
        profiles.putProfile("geefhd", gPro);
        profiles.putProfile("geefhd4g", gPro);
        profiles.putProfile("geevl04e", gPro);
        FrameFormat shl21 = new FrameFormat.Builder().setLabel("AQUOS PHONE SERIE SHL21 Pro").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("SHL21", shl21);
        FrameFormat shl22 = new FrameFormat.Builder().setLabel("AQUOS PHONE SERIE SHL22").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("SHL22", shl22);
        FrameFormat shl23 = new FrameFormat.Builder().setLabel("AQUOS PHONE SERIE SHL23").setSize(new Dimensions(768, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("SHL23", shl23);
        FrameFormat sh02f = new FrameFormat.Builder().setLabel("AQUOS PHONE EX SH-02F").setSize(new Dimensions(768, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("SH-02F", sh02f);
        FrameFormat sh07e = new FrameFormat.Builder().setLabel("AQUOS PHONE si SH-07E").setSize(new Dimensions(768, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("SH-07E", sh07e);
        FrameFormat kyl22 = new FrameFormat.Builder().setLabel("Kyocera Digno M").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("KYL22", kyl22);
        FrameFormat K202 = new FrameFormat.Builder().setLabel("Kyocera Digno R").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("202K", K202);
        FrameFormat z = new FrameFormat.Builder().setLabel("Xperia Z").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("C6602", z);
        profiles.putProfile("C6603", z);
        profiles.putProfile("C6606", z);
        profiles.putProfile("C6616", z);
        profiles.putProfile("L36h", z);
        profiles.putProfile("SO-02E", z);
        FrameFormat z1 = new FrameFormat.Builder().setLabel("Xperia Z1").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("C6902", z1);
        profiles.putProfile("C6903", z1);
        profiles.putProfile("C6906", z1);
        profiles.putProfile("C6943", z1);
        profiles.putProfile("L39h", z1);
        profiles.putProfile("L39t", z1);
        profiles.putProfile("L39u", z1);
        profiles.putProfile("SO-01F", z1);
        profiles.putProfile("SOL23", z1);
        FrameFormat z1f = new FrameFormat.Builder().setLabel("Xperia Z1f").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("SO-02F", z1f);
        FrameFormat zu = new FrameFormat.Builder().setLabel("Xperia Z Ultra").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("C6802", zu);
        profiles.putProfile("C6806", zu);
        profiles.putProfile("C6833", zu);
        profiles.putProfile("C6843", zu);
        profiles.putProfile("SGP412", zu);
        profiles.putProfile("SOL24", zu);
        profiles.putProfile("XL39h", zu);
        FrameFormat mx = new FrameFormat.Builder().setLabel("Motorola Moto X").setSize(new Dimensions(720, 1280)).setCodecName("OMX.qcom.video.encoder.avc").setMimeType("video/avc").setProfile(21).build();
        profiles.putProfile("ghost", mx);
        // This entry alone calls setUseHardware(true), which ConfiguredDeviceInfo reports through
        // requiresKeyFrames.
        FrameFormat mpx = new FrameFormat.Builder().setLabel("Huawei Media Pad X").setSize(new Dimensions(384, 640)).setCodecName("OMX.k3.video.encoder.avc").setMimeType("video/avc").setProfile(21).setUseHardware(true).setPaddingRule(4).build();
        profiles.putProfile("hw7d501l", mpx);
    }

    /**
     * The first call logs the device, board and SDK level, builds the table and caches the result;
     * later calls return the cached object without reading Build values again.
     */
    public static EncoderConfig getDeviceInfo() {
        if (allowAllDevices == null) {
            EncoderConfig encoderConfig;
            String deviceName = Build.DEVICE;
            int sdk = Build.VERSION.SDK_INT;
            Norratia.Logger.info("Device = " + Norratia.getDevice());
            Norratia.Logger.info("Board = " + Norratia.getBoard());
            Norratia.Logger.info("Android SDK = " + Build.VERSION.SDK_INT);
            loadDeviceTable();
            // Most specific key first: device on this SDK, device on any SDK, any device on this SDK.
            if (profiles.profiles.containsKey(deviceName + "@" + sdk)) {
                encoderConfig = new ConfiguredDeviceInfo(profiles.profiles.get(deviceName + "@" + sdk));
            } else if (profiles.profiles.containsKey(deviceName + "@*")) {
                // Example: a device stored only with putProfile, on SDK 19, misses name@19, hits
                // name@* and gets a ConfiguredDeviceInfo.
                encoderConfig = new ConfiguredDeviceInfo(profiles.profiles.get(deviceName + "@*"));
            } else if (profiles.profiles.containsKey("*@" + sdk)) {
                encoderConfig = new ConfiguredDeviceInfo(profiles.profiles.get("*@" + sdk));
            } else {
                // A device with no key gets DefaultDeviceInfo, whose size and format answers come
                // from the SDK level and CamcorderProfile.
                encoderConfig = new DefaultDeviceInfo();
            }
            // Stored whether or not a table entry matched, so a DefaultDeviceInfo result is also
            // final.
            allowAllDevices = encoderConfig;
        }
        return allowAllDevices;
    }
}
