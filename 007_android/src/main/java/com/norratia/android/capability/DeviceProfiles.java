/*
 * Maps device-name strings to DeviceModel constants through one static HashMap. The map is filled
 * once, by the static block during class initialization, and after that is only read, by
 * findProfile. A lookup is a single exact, case-sensitive get. A name that was never put, that
 * differs in case or punctuation, or that is null yields null, so callers must pass the
 * lower-case, punctuated form written in the keys and must handle a null result. Many keys share
 * one constant, and no key is derived from another, so every supported name needs its own put.
 */
package com.norratia.android.capability;

import com.norratia.android.device.DeviceModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Device-specific recording profiles, hardcoded per device name.
 *
 * There really isn't any abstraction here; it's just a dictionary from the
 * lower-case device name to the DeviceProfile to use on it.
 */
public final class DeviceProfiles {
    
    /**
     * Keyed by exact device-name strings, all written here in lower case, with DeviceModel
     * constants as values; many keys share one value. Only the static block writes to it and only
     * findProfile reads it, so the shown code never changes it after initialization. HashMap
     * accepts a null key and no null key is inserted here, so get(null) simply misses and returns
     * null.
     */
    private static final Map<String, DeviceModel> modelToProfile = new HashMap<String, DeviceModel>();
    static {
        // Each put adds one exact key. There is no prefix or pattern matching: "c1att" hits this
        // entry, but "c1att2" or "c1" finds nothing and findProfile returns null.
        modelToProfile.put("c1att", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("c1ktt", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("c1lgt", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("c1skt", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        // The d2 keys resolve to a different constant from the c1 and m0 keys around them, so two
        // names that the trailing comments group together can still get different values. The
        // result depends only on which key string is present, never on those comments.
        modelToProfile.put("d2att", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2can", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2cri", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2dcm", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2ltemetropcs", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2ltetmo", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2mtr", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2spi", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2spr", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2tfnspr", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2tfnvzw", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2tmo", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2usc", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2vmu", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2vzw", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2xar", DeviceModel.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        // "m0" and "m0apt" are separate entries. The short key does not cover the longer one, so
        // each variant name must be listed on its own.
        modelToProfile.put("m0", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0apt", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0chn", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0cmcc", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0ctc", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0ctcduos", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0skt", DeviceModel.samsungGalaxyS3);  //Samsung Galaxy S III
        // These keys have no trailing comment. Only the value passed to put decides what a lookup
        // returns, and the comments beside other entries play no part at run time.
        modelToProfile.put("m3", DeviceModel.samsungGalaxyS3);
        modelToProfile.put("m3dcm", DeviceModel.samsungGalaxyS3);
        // Keys keep the hyphen. A lookup with "sc03e" or "SC-03E" misses, because get compares the
        // whole string with equals, which is case-sensitive.
        modelToProfile.put("sc-03e", DeviceModel.samsungGalaxyS3);
        modelToProfile.put("ja3g", DeviceModel.samsungGalaxyS4);  //Samsung Galaxy S4
        modelToProfile.put("ja3gduosctc", DeviceModel.samsungGalaxyS4);  //Samsung Galaxy S4
        // HashMap.put on a key already present replaces its value. These values equal the ones put
        // just above, so the map ends up exactly as it would without these two lines. If a
        // repeated key were given a different value, the later put would win, which makes the
        // order of puts matter for repeated keys.
        modelToProfile.put("ja3g", DeviceModel.samsungGalaxyS4);
        modelToProfile.put("ja3gduosctc", DeviceModel.samsungGalaxyS4);

        // "jaltektt" and "jflte" start alike but map to different constants, so the start of a
        // name says nothing about its result. A lookup returns whatever value was put under that
        // exact string.
        modelToProfile.put("jaltektt", DeviceModel.samsungGalaxyS4);
        modelToProfile.put("jaltelgt", DeviceModel.samsungGalaxyS4);
        modelToProfile.put("jalteskt", DeviceModel.samsungGalaxyS4);
        modelToProfile.put("jflte", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jflteaio", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jflteatt", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfltecan", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfltecri", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfltecsp", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfltelra", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jflterefreshspr", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfltespr", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfltetfntmo", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfltetmo", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jflteusc", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfltevzw", DeviceModel.samsungGalaxyS4Msm);
        // "jftdd" and "jfwifi" do not start with "jflte", yet share its value. Membership in a
        // group is set only by the value each put uses, not by any shared prefix.
        modelToProfile.put("jftdd", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfvelte", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jfwifi", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("ks01lte", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("ks01ltektt", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("ks01ltelgt", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("ks01lteskt", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("sc-04e", DeviceModel.samsungGalaxyS4Msm);
        
        modelToProfile.put("jactivelte", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jactivelteatt", DeviceModel.samsungGalaxyS4Msm);
        modelToProfile.put("jactivelteskt", DeviceModel.samsungGalaxyS4Msm);
        
        // "ja3gchnduos" is added after the other ja3g keys. The order of puts only matters for
        // repeated keys, and this key appears once, so its place in the block does not affect
        // lookups.
        modelToProfile.put("ja3gchnduos", DeviceModel.samsungGalaxyS4);  //Samsung Galaxy S4
        
        modelToProfile.put("jgedlte", DeviceModel.samsungGalaxyS4Msm);   //Samsung Galaxy S4

        // "k3g" gets a different constant from the "klte" keys that follow, so findProfile("k3g")
        // and findProfile("klte") return different values.
        modelToProfile.put("k3g", DeviceModel.samsungGalaxyS5);  //Samsung Galaxy S5
        modelToProfile.put("klte", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("klteaio", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("klteacg", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("klteatt", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("kltecan", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("klteduoszn", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("kltektt", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("kltelgt", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("kltelra", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("kltemetropcs", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("klteskt", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("kltespr", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("kltetmo", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("klteusc", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("kltevzw", DeviceModel.samsungGalaxyS5Msm);
        // "kwifi" shares the klte value even though it lacks the "lte" part. Any further name
        // variant needs its own explicit put here, since nothing maps similar names together.
        modelToProfile.put("kwifi", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("lentisltektt", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("lentisltelgt", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("lentislteskt", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("sc-04f", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("scl23", DeviceModel.samsungGalaxyS5Msm);
        
        modelToProfile.put("klteactive", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("klteattactive", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("kltecanactive", DeviceModel.samsungGalaxyS5Msm);
        modelToProfile.put("sc-02g", DeviceModel.samsungGalaxyS5Msm);
        
        modelToProfile.put("kgedlte", DeviceModel.samsungGalaxyS5Msm);  //Samsung Galaxy S5

        // For example, findProfile("meliuslteatt") returns the same constant as
        // findProfile("melius3g"), because every put in this group uses one value.
        modelToProfile.put("melius3g", DeviceModel.samsungGalaxyMega6pt3);  //Samsung Galaxy Mega 6.3
        modelToProfile.put("melius3gduosctc", DeviceModel.samsungGalaxyMega6pt3);  //Samsung Galaxy Mega
        modelToProfile.put("meliuslte", DeviceModel.samsungGalaxyMega6pt3);
        modelToProfile.put("meliuslteatt", DeviceModel.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltecan", DeviceModel.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltektt", DeviceModel.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltelgt", DeviceModel.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltemetropcs", DeviceModel.samsungGalaxyMega6pt3);
        modelToProfile.put("meliuslteskt", DeviceModel.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltespr", DeviceModel.samsungGalaxyMega6pt3);
        modelToProfile.put("meliuslteusc", DeviceModel.samsungGalaxyMega6pt3);
        
        
        // Single-word keys such as this one are matched like any other. findProfile("mako")
        // returns its value, while "Mako" returns null, because case is not folded anywhere in
        // this class.
        modelToProfile.put("mako", DeviceModel.nexus4);  //Google Nexus 4
        modelToProfile.put("hammerhead", DeviceModel.nexus5);  //Google Nexus 5
        modelToProfile.put("grouper", DeviceModel.nexus7);  //Google Nexus 7
        modelToProfile.put("tilapia", DeviceModel.nexus7);  //Google Nexus 7
        modelToProfile.put("flo", DeviceModel.nexus7HD);  //Google Nexus 7 HD
        modelToProfile.put("deb", DeviceModel.nexus7HD);  //Google Nexus 7 HD
        modelToProfile.put("manta", DeviceModel.nexus10);  //Google Nexus 10
        
        // "m7" is an exact key, and "m7wlj" further down maps to a different constant. Keys that
        // share a start are independent, so each must be checked on its own when one of them is
        // changed.
        modelToProfile.put("m7", DeviceModel.htcOneM7);  //HTC One M7
        modelToProfile.put("m7cdtu", DeviceModel.htcOneM7);
        modelToProfile.put("m7cdug", DeviceModel.htcOneM7);
        modelToProfile.put("m7cdwg", DeviceModel.htcOneM7);
        modelToProfile.put("m7wls", DeviceModel.htcOneM7);
        modelToProfile.put("m7wlv", DeviceModel.htcOneM7);
        modelToProfile.put("t6ul", DeviceModel.htcOneMax);  //HTC One max
        modelToProfile.put("t6wl", DeviceModel.htcOneMax);
        modelToProfile.put("t6whl", DeviceModel.htcOneMax);
        
        // Underscores are part of these keys, so "htc_m8" matches, but "htcm8" or "htc-m8" do not.
        modelToProfile.put("htc_m8", DeviceModel.htcOneM8);  //HTC One M8
        modelToProfile.put("htc_m8dug", DeviceModel.htcOneM8);
        modelToProfile.put("htc_m8dwg", DeviceModel.htcOneM8);
        modelToProfile.put("htc_m8whl", DeviceModel.htcOneM8);
        modelToProfile.put("htc_m8wl", DeviceModel.htcOneM8);
        modelToProfile.put("evitareul", DeviceModel.htcOneXPlus);  //HTC One X+
        modelToProfile.put("enrc2b", DeviceModel.htcOneXPlus);

        modelToProfile.put("m7wlj", DeviceModel.htl22);  //au by KDDI HTL22
        modelToProfile.put("htc_b2wlj", DeviceModel.htl23);  //au by KDDI HTL23
        // The key "dlxj" and the "dlx" and "dlxu" keys below all resolve to different constants.
        // None of them acts as a fallback for another.
        modelToProfile.put("dlxj", DeviceModel.htl21);

        
        modelToProfile.put("dlxu", DeviceModel.butterfly);
        modelToProfile.put("dlxub1", DeviceModel.butterfly);
        modelToProfile.put("dlx", DeviceModel.droidDna);
        
        modelToProfile.put("imnj", DeviceModel.infobarA02);

        // "g2" and "g3" differ only in their last character and return different constants, so the
        // caller's string must match exactly.
        modelToProfile.put("g2", DeviceModel.lgl22);  //lgl22 au
        modelToProfile.put("g3", DeviceModel.lgl24);  //lgl24 au
        modelToProfile.put("zee", DeviceModel.lgl23);  //lgl23 au
        
        modelToProfile.put("geeb", DeviceModel.optimusG);
        modelToProfile.put("geehdc", DeviceModel.optimusG);
        modelToProfile.put("geehrc", DeviceModel.optimusG);
        modelToProfile.put("geehrc4g", DeviceModel.optimusG);
        modelToProfile.put("geefhd", DeviceModel.optimusGPro);
        modelToProfile.put("geefhd4g", DeviceModel.optimusGPro);
        modelToProfile.put("geevl04e", DeviceModel.optimusGPro);
        modelToProfile.put("gvarfhd", DeviceModel.optimusGPro);
        modelToProfile.put("l05e", DeviceModel.optimusIt);

        // Here each key is the lower-case spelling of its constant's name. That is only a pattern
        // in these lines: findProfile never derives a constant from the key.
        modelToProfile.put("shl21", DeviceModel.shl21);
        modelToProfile.put("shl22", DeviceModel.shl22);
        modelToProfile.put("shl23", DeviceModel.shl23);
        modelToProfile.put("shl24", DeviceModel.shl24);
        modelToProfile.put("shl25", DeviceModel.shl25);
        
        // "sh-02f" keeps a hyphen, while "sh04e" on the next line has none. Each key must be
        // looked up in the exact form written here, so a caller that strips or adds punctuation
        // misses one of the two.
        modelToProfile.put("sh-02f", DeviceModel.sh02f);
        modelToProfile.put("sh04e", DeviceModel.sh04e);
        
        // AQUOS PHONE sh-07e
        modelToProfile.put("sh-07e", DeviceModel.sh07e);

        // AQUOS PHONE SH-06F
        modelToProfile.put("sh-06f", DeviceModel.sh06f);

        // AQUOS PHONE SHT22
        modelToProfile.put("sht22", DeviceModel.sht22);

        // AQUOS PHONE Xx 304SH
        modelToProfile.put("sg304sh", DeviceModel.xx304sh);

        // AQUOS PHONE Xx 303SH
        modelToProfile.put("sbm303sh", DeviceModel.xx303sh);
        
        // AQUOS PHONE Xx 302SH
        modelToProfile.put("sbm302sh", DeviceModel.xx302sh);
        
        // AQUOS PHONE Xx 203SH
        modelToProfile.put("sbm203sh", DeviceModel.xx203sh);

        // AQUOS CRYSTAL 305SH
        modelToProfile.put("sg305sh", DeviceModel.crystal305SH);

        
        // AQUOS PHONE sh-04f
        modelToProfile.put("sh-04f", DeviceModel.sh04f);
        
        // AQUOS PHONE sh-01f series
        modelToProfile.put("sh-01f", DeviceModel.sh01f);
        // A name with an extra suffix needs its own entry. "sh-01fdq" is listed separately to
        // reach the same constant as "sh-01f", because lookup never trims suffixes.
        modelToProfile.put("sh-01fdq", DeviceModel.sh01f);
        
        // AQUOS PHONE SH-06E
        modelToProfile.put("sh-06e", DeviceModel.sh06e);
        
        // AQUOS PHONE SH-05F
        modelToProfile.put("sh-05f", DeviceModel.sh05f);
        
        // fujitsu ARROWS NX F-07E
        modelToProfile.put("f07e", DeviceModel.f07e);
        
        // fujitsu ARROWS F-03F
        modelToProfile.put("f03f", DeviceModel.f03f);
        
        // fujitsu ARROWS F-01F 
        modelToProfile.put("f01f", DeviceModel.f01f);
        
        // fujitsu ARROWS F-05F
        modelToProfile.put("f05f", DeviceModel.f05f);
        
        // fujitsu ARROWS NX F-06E
        modelToProfile.put("f06e", DeviceModel.f06e);
        
        // fujitsu ARROWS F-06F
        modelToProfile.put("f06f", DeviceModel.f06f);
        
        // fujitsu ARROWS NX F-02E
        modelToProfile.put("f02e", DeviceModel.f02e);
        
        // Softbank ARROWS 202F
        modelToProfile.put("sbm202f", DeviceModel.a202f);
        
        // Softbank ARROWS 301F
        modelToProfile.put("sbm301f", DeviceModel.a301f);


        // au FJL22
        modelToProfile.put("fjl22_jp_kdi", DeviceModel.zfjl22);

        modelToProfile.put("dm015k", DeviceModel.dm015k);
        modelToProfile.put("kyl22", DeviceModel.kyl22);
        // "202k" begins with digits, but it is still just a string key. Its constant's name
        // differs from the key, so the key alone does not show which value is returned.
        modelToProfile.put("202k", DeviceModel.dignoR);
        modelToProfile.put("kyy24", DeviceModel.kyy24);
        modelToProfile.put("kyy23", DeviceModel.kyy23);
        modelToProfile.put("kyy22", DeviceModel.kyy22);
        modelToProfile.put("kyy21", DeviceModel.kyy21);
        // Keys in this run mix hyphenated forms such as "n-06e" and "p-03e", so the lookup string
        // must include the hyphen to match.
        modelToProfile.put("n-06e", DeviceModel.mediasXn06e);
        modelToProfile.put("n-04e", DeviceModel.mediasXn04e);
        modelToProfile.put("p-03e", DeviceModel.elugaP);
        modelToProfile.put("p-02e", DeviceModel.elugaX);
        modelToProfile.put("so-04e", DeviceModel.xperiaA);
        modelToProfile.put("so-01e", DeviceModel.xperiaAX);
        modelToProfile.put("so-04f", DeviceModel.xperiaA2);

        // Xperia Z
        modelToProfile.put("c6602",DeviceModel.xperiaZ);
        // "c6603" here and "d6603" in a later group differ only in their first letter and resolve
        // to different constants.
        modelToProfile.put("c6603",DeviceModel.xperiaZ);
        modelToProfile.put("c6606",DeviceModel.xperiaZ);
        modelToProfile.put("c6616",DeviceModel.xperiaZ);
        modelToProfile.put("l36h",DeviceModel.xperiaZ);
        modelToProfile.put("so-02e", DeviceModel.xperiaZ);
        
        // Xperia Z1
        modelToProfile.put("c6902",DeviceModel.xperiaZ1);
        modelToProfile.put("c6903",DeviceModel.xperiaZ1);
        modelToProfile.put("c6906",DeviceModel.xperiaZ1);
        modelToProfile.put("c6943",DeviceModel.xperiaZ1);
        // "l39h" here and "xl39h" further down are distinct keys with different values. A lookup
        // for the shorter key does not match the longer one, nor the reverse.
        modelToProfile.put("l39h",DeviceModel.xperiaZ1);
        modelToProfile.put("l39t",DeviceModel.xperiaZ1);
        modelToProfile.put("l39u",DeviceModel.xperiaZ1);
        // "so-01f" returns this group's constant, while "sc-01f" in a later group returns another.
        // Changing one letter of the name changes the result.
        modelToProfile.put("so-01f",DeviceModel.xperiaZ1);
        modelToProfile.put("sol23",DeviceModel.xperiaZ1);

        // Xperia Z2
        modelToProfile.put("so-03f",DeviceModel.xperiaZ2);
        modelToProfile.put("d6502",DeviceModel.xperiaZ2);
        modelToProfile.put("d6503",DeviceModel.xperiaZ2);
        modelToProfile.put("d6543",DeviceModel.xperiaZ2);

        // Xperia Z3
        modelToProfile.put("so-01g",DeviceModel.xperiaZ3);
        // The sol-numbered keys are spread over several groups, each with its own constant. For
        // example, "sol23" and "sol26" give different values.
        modelToProfile.put("sol26",DeviceModel.xperiaZ3);
        modelToProfile.put("d6653",DeviceModel.xperiaZ3);
        modelToProfile.put("d6643",DeviceModel.xperiaZ3);
        modelToProfile.put("d6616",DeviceModel.xperiaZ3);
        modelToProfile.put("d6603",DeviceModel.xperiaZ3);
        
        // Xperia Z2 Tablet
        modelToProfile.put("sgp511",DeviceModel.xperiaZ2tab);
        // Keys in the sgp range are split across groups. The sgp5xx keys here, "sgp412" further
        // down and the sgp3xx keys in the later shared group each yield a different constant.
        modelToProfile.put("sgp512",DeviceModel.xperiaZ2tab);
        modelToProfile.put("sgp521",DeviceModel.xperiaZ2tab);
        modelToProfile.put("sgp551",DeviceModel.xperiaZ2tab);
        modelToProfile.put("so-05f",DeviceModel.xperiaZ2tab);
        modelToProfile.put("sot21",DeviceModel.xperiaZ2tab);

        // Xperia Z1 f
        modelToProfile.put("so-02f",DeviceModel.xperiaZ1f);

        // Xperia Z Ultra
        modelToProfile.put("c6802",DeviceModel.xperiaZUltra);
        modelToProfile.put("c6806",DeviceModel.xperiaZUltra);
        modelToProfile.put("c6833",DeviceModel.xperiaZUltra);
        modelToProfile.put("c6843",DeviceModel.xperiaZUltra);
        modelToProfile.put("sgp412",DeviceModel.xperiaZUltra);
        modelToProfile.put("sol24",DeviceModel.xperiaZUltra);
        modelToProfile.put("xl39h",DeviceModel.xperiaZUltra);

        // Xperia UL
        modelToProfile.put("sol22",DeviceModel.xperiaUL);
        
        // Xperia SP
        modelToProfile.put("c5302",DeviceModel.xperiaSP);
        modelToProfile.put("c5303",DeviceModel.xperiaSP);
        modelToProfile.put("c5306",DeviceModel.xperiaSP);
        modelToProfile.put("m35h",DeviceModel.xperiaSP);
        modelToProfile.put("m35t",DeviceModel.xperiaSP);
        modelToProfile.put("m35c",DeviceModel.xperiaSP);
        
        // Xperia V
        modelToProfile.put("lt25i",DeviceModel.xperiaV);
        modelToProfile.put("lt25c",DeviceModel.xperiaV);
        
        // Xperia ZL
        modelToProfile.put("c6502",DeviceModel.xperiaZL);
        // "c6502" and "c6503" are in this group, while "c6602" and "c6603" are in an earlier one.
        // A lookup returns the value of whichever group the exact string was put in.
        modelToProfile.put("c6503",DeviceModel.xperiaZL);
        modelToProfile.put("c6506",DeviceModel.xperiaZL);

        // Xperia ZL2
        modelToProfile.put("sol25",DeviceModel.xperiaZL2);
        

        //Moto X
        modelToProfile.put("ghost",DeviceModel.motoX);
        
        //Moto G
        modelToProfile.put("falcon_cdma",DeviceModel.motoG);
        // Keys with a shared stem and underscores, like these three, each need their own put.
        // "falcon" alone finds nothing.
        modelToProfile.put("falcon_umts",DeviceModel.motoG);
        modelToProfile.put("falcon_umtsds",DeviceModel.motoG);
        
        //Droid Mini
        modelToProfile.put("obakem",DeviceModel.droidMini);
        
        //Droid Maxx
        modelToProfile.put("obake-maxx",DeviceModel.droidMaxx);

        
        // Pantech Vega PTL21
        modelToProfile.put("maruko",DeviceModel.vegaPtl21);
        
        //Xiaomi Mi 2
        modelToProfile.put("aries",DeviceModel.mi2);

        
        //Oppo Find 5
        modelToProfile.put("find5",DeviceModel.find5);
        
        // ZTE N5
        modelToProfile.put("zte-n5", DeviceModel.zteN5);
        
        // Huawei MediaPad X1 (7D-501L)
        modelToProfile.put("hw7d501l", DeviceModel.huaweiMediaPadX);
        
        // Huawei Ascend D2 (HW-03E)
        modelToProfile.put("hw-03e", DeviceModel.ascendD2);
        
        // Docomo dtab 01
        modelToProfile.put("dtab01", DeviceModel.huaweiDtab);
        
        // Huawei Honor 6
        modelToProfile.put("hwh60", DeviceModel.huaweiH60);
        
        // Samsung Galaxy Note 2
        modelToProfile.put("sc-02e", DeviceModel.note2);
        // This group mixes a hyphenated key with many t0 keys, all put with one value, so any of
        // them returns the same constant.
        modelToProfile.put("t03g", DeviceModel.note2);
        modelToProfile.put("t03gchn", DeviceModel.note2);
        modelToProfile.put("t03gchnduos", DeviceModel.note2);
        modelToProfile.put("t03gcmcc", DeviceModel.note2);
        modelToProfile.put("t03gctc", DeviceModel.note2);
        modelToProfile.put("t03gcuduos", DeviceModel.note2);
        modelToProfile.put("t0lte", DeviceModel.note2);
        modelToProfile.put("t0lteatt", DeviceModel.note2);
        modelToProfile.put("t0ltecan", DeviceModel.note2);
        modelToProfile.put("t0ltecmcc", DeviceModel.note2);
        modelToProfile.put("t0ltedcm", DeviceModel.note2);
        modelToProfile.put("t0ltektt", DeviceModel.note2);
        modelToProfile.put("t0ltelgt", DeviceModel.note2);
        modelToProfile.put("t0lteskt", DeviceModel.note2);
        modelToProfile.put("t0ltespr", DeviceModel.note2);
        modelToProfile.put("t0ltetmo", DeviceModel.note2);
        modelToProfile.put("t0lteusc", DeviceModel.note2);
        modelToProfile.put("t0ltevzw", DeviceModel.note2);
        
        
        // Samsung Galaxy Note 3
        modelToProfile.put("ha3g", DeviceModel.note3);

        // Each suffixed key is its own entry. A suffix not listed here gives null, even when the
        // stem is known.
        modelToProfile.put("hlte", DeviceModel.note3);
        modelToProfile.put("hlteatt", DeviceModel.note3);
        modelToProfile.put("hltecan", DeviceModel.note3);
        modelToProfile.put("hltektt", DeviceModel.note3);
        modelToProfile.put("hltelgt", DeviceModel.note3);
        modelToProfile.put("hlteskt", DeviceModel.note3);
        modelToProfile.put("hltespr", DeviceModel.note3);
        modelToProfile.put("hltetmo", DeviceModel.note3);
        modelToProfile.put("hlteusc", DeviceModel.note3);
        modelToProfile.put("hltevzw", DeviceModel.note3);
        modelToProfile.put("sc-02f", DeviceModel.note3);
        // "sc-01f" maps to this group's constant. Compare "so-01f" and "sh-01f" earlier, which map
        // to two other constants.
        modelToProfile.put("sc-01f", DeviceModel.note3);
        modelToProfile.put("scl22", DeviceModel.note3);  //Samsung Galaxy Note3
        
        // Samsung Galaxy Note Edge
        modelToProfile.put("sc-01g", DeviceModel.noteEdge);
        modelToProfile.put("scl24", DeviceModel.noteEdge);
        modelToProfile.put("tbeltektt", DeviceModel.noteEdge);
        modelToProfile.put("tbelteskt", DeviceModel.noteEdge);
        modelToProfile.put("tblte", DeviceModel.noteEdge);
        modelToProfile.put("tblteatt", DeviceModel.noteEdge);
        modelToProfile.put("tbltechn", DeviceModel.noteEdge);
        modelToProfile.put("tbltespr", DeviceModel.noteEdge);
        modelToProfile.put("tbltetmo", DeviceModel.noteEdge);
        
        //sh10d
        modelToProfile.put("sh10d", DeviceModel.sh10d);
         
        // Xperia GX SO-04D 
        modelToProfile.put("so-04d", DeviceModel.xperiaGX);
         
        // SoftBank 205SH
        modelToProfile.put("sbm205sh", DeviceModel.sbm205sh);
         
        // SO-03E and the SGP3xx models share one profile
        modelToProfile.put("so-03e", DeviceModel.so03e);
        // The sgp keys return the constant put under "so-03e" even though their own names differ
        // from it. Changing that one constant therefore changes the result for all six names at
        // once.
        modelToProfile.put("sgp311", DeviceModel.so03e);
        modelToProfile.put("sgp312", DeviceModel.so03e);
        modelToProfile.put("sgp321", DeviceModel.so03e);
        modelToProfile.put("sgp341", DeviceModel.so03e);
        modelToProfile.put("sgp351", DeviceModel.so03e);

        // SoftBank 101F
        modelToProfile.put("sbm101f", DeviceModel.sbm101f);
        
        // SoftBank 206SH
        modelToProfile.put("sbm206sh", DeviceModel.sbm206sh);

        // SoftBank 200SH
        modelToProfile.put("sbm200sh", DeviceModel.sbm200sh);
        
        // DM016SH
        modelToProfile.put("dm016sh", DeviceModel.dm016sh);
        
        // Docomo SH-01E
        modelToProfile.put("sh01e", DeviceModel.sh01e);
        
        // SoftBank 201F
        modelToProfile.put("sbm201f", DeviceModel.sbm201f);
        
        // Docomo SO-05D
        modelToProfile.put("so-05d", DeviceModel.so05d);
        
        // au by KDDI SOL21
        modelToProfile.put("sol21", DeviceModel.sol21);
        
        // Docomo N-05E
        modelToProfile.put("n-05e", DeviceModel.n05e);
        
        // Docomo SH-02E
        modelToProfile.put("sh02e", DeviceModel.sh02e);
        
        // Docomo N-03E
        modelToProfile.put("n-03e", DeviceModel.n03e);
        
        // Docomo SC-05D
        modelToProfile.put("sc-05d", DeviceModel.sc05d);
        
        // Docomo F-05E
        modelToProfile.put("f05e", DeviceModel.f05e);
        
        // Docomo SH-08E
        modelToProfile.put("sh-08e", DeviceModel.sh08e);
        
        // fujitsu ARROWS F-02F
        modelToProfile.put("f02f", DeviceModel.f02f);

        // au FJT21
        modelToProfile.put("fjt21_jp_kdi", DeviceModel.fjt21_jp_kdi);
        
        // F-10D
        modelToProfile.put("f10d", DeviceModel.f10d);
        
        // DOCOMO L-05D
        modelToProfile.put("l_dcm", DeviceModel.l05d);
        
        // F-04E
        modelToProfile.put("f04e", DeviceModel.f04e);
        
        // WX10K
        modelToProfile.put("wx10k", DeviceModel.wx10k);
        
        // WX04SH
        modelToProfile.put("wx04sh", DeviceModel.wx04sh);
        
        // Docomo SH-09D
        modelToProfile.put("sh09d", DeviceModel.sh09d);
        
        // Docomo T_02D
        modelToProfile.put("t02d", DeviceModel.t02d);
        
        // au by Kddi SCL21
        modelToProfile.put("scl21", DeviceModel.scl21);
        
        // Docomo N-07D
        modelToProfile.put("n-07d", DeviceModel.n07d);
        
        // au FJL21
        modelToProfile.put("fjl21", DeviceModel.fjl21);
        
        // l1_dcm (L-02E)
        modelToProfile.put("l1_dcm", DeviceModel.l02e);        
        
        // This is the last put. Class initialization completes before any static method of the
        // class runs, so findProfile sees the fully built map with every entry.
        modelToProfile.put("ducati2fhd", DeviceModel.ducati2fhd);
    }
    
    /**
     * Returns the hardcoded profile for the given device name, or null if there is none.
     */
    public static DeviceModel findProfile(String model) {
        // A single HashMap.get, which does an exact, case-sensitive equals match on the whole
        // string. For example, "hammerhead" returns its constant, while "Hammerhead", "hammerhead
        // " with a trailing space, an unknown name or null all return null. Callers must check for
        // null before using the result.
        return modelToProfile.get(model);
    }
}
