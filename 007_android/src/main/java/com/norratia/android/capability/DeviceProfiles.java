package com.norratia.android.capability;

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
     * Filled once by the static block below and only read afterwards, so lookups from any thread
     * see the full map once class initialization has finished. Every key is lower-case, and many
     * keys point to the same shared DeviceProfile instance.
     */
    private static final Map<String, DeviceProfile> modelToProfile = new HashMap<String, DeviceProfile>();
    static {
        // Keys must match the device name exactly, including hyphens and underscores. A key that
        // differs only in case is never found, because findProfile lowercases nothing.
        modelToProfile.put("c1att", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("c1ktt", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("c1lgt", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("c1skt", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        // The "d2" names go to the Msm variant while the "c1" and "m0" names above go to the plain
        // S III profile. Moving a name between the two changes which profile those devices record
        // with.
        modelToProfile.put("d2att", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2can", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2cri", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2dcm", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2ltemetropcs", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2ltetmo", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2mtr", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2spi", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2spr", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2tfnspr", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2tfnvzw", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2tmo", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2usc", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2vmu", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2vzw", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        modelToProfile.put("d2xar", DeviceProfile.samsungGalaxyS3Msm);  //Samsung Galaxy S III
        // Both "m0" and the longer "m0apt" style names are listed, because the lookup is exact and
        // a prefix match never happens.
        modelToProfile.put("m0", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0apt", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0chn", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0cmcc", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0ctc", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0ctcduos", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        modelToProfile.put("m0skt", DeviceProfile.samsungGalaxyS3);  //Samsung Galaxy S III
        // These entries have no trailing device comment but belong to the same S III profile
        // group.
        modelToProfile.put("m3", DeviceProfile.samsungGalaxyS3);
        modelToProfile.put("m3dcm", DeviceProfile.samsungGalaxyS3);
        modelToProfile.put("sc-03e", DeviceProfile.samsungGalaxyS3);
        modelToProfile.put("ja3g", DeviceProfile.samsungGalaxyS4);  //Samsung Galaxy S4
        modelToProfile.put("ja3gduosctc", DeviceProfile.samsungGalaxyS4);  //Samsung Galaxy S4
        // This repeats the two puts just above with the same values. HashMap keeps one entry per
        // key and the later put replaces the earlier, so the map is unchanged. If the two values
        // ever differ, the later line wins.
        modelToProfile.put("ja3g", DeviceProfile.samsungGalaxyS4);
        modelToProfile.put("ja3gduosctc", DeviceProfile.samsungGalaxyS4);

        modelToProfile.put("jaltektt", DeviceProfile.samsungGalaxyS4);
        modelToProfile.put("jaltelgt", DeviceProfile.samsungGalaxyS4);
        modelToProfile.put("jalteskt", DeviceProfile.samsungGalaxyS4);
        // Within the S4 family, "ja" names use the plain profile and "jf", "ks01", "jactive" and
        // "jged" names use the Msm profile, as with the S III and S5 groups.
        modelToProfile.put("jflte", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jflteaio", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jflteatt", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfltecan", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfltecri", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfltecsp", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfltelra", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jflterefreshspr", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfltespr", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfltetfntmo", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfltetmo", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jflteusc", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfltevzw", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jftdd", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfvelte", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jfwifi", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("ks01lte", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("ks01ltektt", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("ks01ltelgt", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("ks01lteskt", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("sc-04e", DeviceProfile.samsungGalaxyS4Msm);
        
        modelToProfile.put("jactivelte", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jactivelteatt", DeviceProfile.samsungGalaxyS4Msm);
        modelToProfile.put("jactivelteskt", DeviceProfile.samsungGalaxyS4Msm);
        
        modelToProfile.put("ja3gchnduos", DeviceProfile.samsungGalaxyS4);  //Samsung Galaxy S4
        
        modelToProfile.put("jgedlte", DeviceProfile.samsungGalaxyS4Msm);   //Samsung Galaxy S4

        // "k3g" is the only S5 name mapped to the plain profile. Every other S5 name here uses the
        // Msm profile.
        modelToProfile.put("k3g", DeviceProfile.samsungGalaxyS5);  //Samsung Galaxy S5
        modelToProfile.put("klte", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("klteaio", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("klteacg", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("klteatt", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kltecan", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("klteduoszn", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kltektt", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kltelgt", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kltelra", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kltemetropcs", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("klteskt", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kltespr", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kltetmo", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("klteusc", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kltevzw", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kwifi", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("lentisltektt", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("lentisltelgt", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("lentislteskt", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("sc-04f", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("scl23", DeviceProfile.samsungGalaxyS5Msm);
        
        modelToProfile.put("klteactive", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("klteattactive", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("kltecanactive", DeviceProfile.samsungGalaxyS5Msm);
        modelToProfile.put("sc-02g", DeviceProfile.samsungGalaxyS5Msm);
        
        modelToProfile.put("kgedlte", DeviceProfile.samsungGalaxyS5Msm);  //Samsung Galaxy S5

        modelToProfile.put("melius3g", DeviceProfile.samsungGalaxyMega6pt3);  //Samsung Galaxy Mega 6.3
        modelToProfile.put("melius3gduosctc", DeviceProfile.samsungGalaxyMega6pt3);  //Samsung Galaxy Mega
        modelToProfile.put("meliuslte", DeviceProfile.samsungGalaxyMega6pt3);
        modelToProfile.put("meliuslteatt", DeviceProfile.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltecan", DeviceProfile.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltektt", DeviceProfile.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltelgt", DeviceProfile.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltemetropcs", DeviceProfile.samsungGalaxyMega6pt3);
        modelToProfile.put("meliuslteskt", DeviceProfile.samsungGalaxyMega6pt3);
        modelToProfile.put("meliusltespr", DeviceProfile.samsungGalaxyMega6pt3);
        modelToProfile.put("meliuslteusc", DeviceProfile.samsungGalaxyMega6pt3);
        
        
        // Each Nexus code name maps to its own profile. "grouper" and "tilapia" share nexus7, and
        // "flo" and "deb" share nexus7HD.
        modelToProfile.put("mako", DeviceProfile.nexus4);  //Google Nexus 4
        modelToProfile.put("hammerhead", DeviceProfile.nexus5);  //Google Nexus 5
        modelToProfile.put("grouper", DeviceProfile.nexus7);  //Google Nexus 7
        modelToProfile.put("tilapia", DeviceProfile.nexus7);  //Google Nexus 7
        modelToProfile.put("flo", DeviceProfile.nexus7HD);  //Google Nexus 7 HD
        modelToProfile.put("deb", DeviceProfile.nexus7HD);  //Google Nexus 7 HD
        modelToProfile.put("manta", DeviceProfile.nexus10);  //Google Nexus 10
        
        // "m7" is HTC One M7, while "m7wlj" further down maps to htl22. The two are separate exact
        // keys, so neither affects the other.
        modelToProfile.put("m7", DeviceProfile.htcOneM7);  //HTC One M7
        modelToProfile.put("m7cdtu", DeviceProfile.htcOneM7);
        modelToProfile.put("m7cdug", DeviceProfile.htcOneM7);
        modelToProfile.put("m7cdwg", DeviceProfile.htcOneM7);
        modelToProfile.put("m7wls", DeviceProfile.htcOneM7);
        modelToProfile.put("m7wlv", DeviceProfile.htcOneM7);
        modelToProfile.put("t6ul", DeviceProfile.htcOneMax);  //HTC One max
        modelToProfile.put("t6wl", DeviceProfile.htcOneMax);
        modelToProfile.put("t6whl", DeviceProfile.htcOneMax);
        
        // The HTC M8 names carry an "htc_" prefix and have to be stored with it to match.
        modelToProfile.put("htc_m8", DeviceProfile.htcOneM8);  //HTC One M8
        modelToProfile.put("htc_m8dug", DeviceProfile.htcOneM8);
        modelToProfile.put("htc_m8dwg", DeviceProfile.htcOneM8);
        modelToProfile.put("htc_m8whl", DeviceProfile.htcOneM8);
        modelToProfile.put("htc_m8wl", DeviceProfile.htcOneM8);
        modelToProfile.put("evitareul", DeviceProfile.htcOneXPlus);  //HTC One X+
        modelToProfile.put("enrc2b", DeviceProfile.htcOneXPlus);

        modelToProfile.put("m7wlj", DeviceProfile.htl22);  //au by KDDI HTL22
        modelToProfile.put("htc_b2wlj", DeviceProfile.htl23);  //au by KDDI HTL23
        modelToProfile.put("dlxj", DeviceProfile.htl21);

        
        modelToProfile.put("dlxu", DeviceProfile.butterfly);
        modelToProfile.put("dlxub1", DeviceProfile.butterfly);
        modelToProfile.put("dlx", DeviceProfile.droidDna);
        
        modelToProfile.put("imnj", DeviceProfile.infobarA02);

        // Very short keys such as "g2", "g3" and "zee" are matched whole, so they never catch
        // longer names that start with them.
        modelToProfile.put("g2", DeviceProfile.lgl22);  //lgl22 au
        modelToProfile.put("g3", DeviceProfile.lgl24);  //lgl24 au
        modelToProfile.put("zee", DeviceProfile.lgl23);  //lgl23 au
        
        modelToProfile.put("geeb", DeviceProfile.optimusG);
        modelToProfile.put("geehdc", DeviceProfile.optimusG);
        modelToProfile.put("geehrc", DeviceProfile.optimusG);
        modelToProfile.put("geehrc4g", DeviceProfile.optimusG);
        modelToProfile.put("geefhd", DeviceProfile.optimusGPro);
        modelToProfile.put("geefhd4g", DeviceProfile.optimusGPro);
        modelToProfile.put("geevl04e", DeviceProfile.optimusGPro);
        modelToProfile.put("gvarfhd", DeviceProfile.optimusGPro);
        modelToProfile.put("l05e", DeviceProfile.optimusIt);

        modelToProfile.put("shl21", DeviceProfile.shl21);
        modelToProfile.put("shl22", DeviceProfile.shl22);
        modelToProfile.put("shl23", DeviceProfile.shl23);
        modelToProfile.put("shl24", DeviceProfile.shl24);
        modelToProfile.put("shl25", DeviceProfile.shl25);
        
        // Some names keep the hyphen ("sh-02f") and some drop it ("sh04e"). Each key has to be
        // written the way the device reports its name, or the lookup misses.
        modelToProfile.put("sh-02f", DeviceProfile.sh02f);
        modelToProfile.put("sh04e", DeviceProfile.sh04e);
        
        // AQUOS PHONE sh-07e
        modelToProfile.put("sh-07e", DeviceProfile.sh07e);

        // AQUOS PHONE SH-06F
        modelToProfile.put("sh-06f", DeviceProfile.sh06f);

        // AQUOS PHONE SHT22
        modelToProfile.put("sht22", DeviceProfile.sht22);

        // AQUOS PHONE Xx 304SH
        modelToProfile.put("sg304sh", DeviceProfile.xx304sh);

        // AQUOS PHONE Xx 303SH
        modelToProfile.put("sbm303sh", DeviceProfile.xx303sh);
        
        // AQUOS PHONE Xx 302SH
        modelToProfile.put("sbm302sh", DeviceProfile.xx302sh);
        
        // AQUOS PHONE Xx 203SH
        modelToProfile.put("sbm203sh", DeviceProfile.xx203sh);

        // AQUOS CRYSTAL 305SH
        modelToProfile.put("sg305sh", DeviceProfile.crystal305SH);

        
        // AQUOS PHONE sh-04f
        modelToProfile.put("sh-04f", DeviceProfile.sh04f);
        
        // AQUOS PHONE sh-01f series
        modelToProfile.put("sh-01f", DeviceProfile.sh01f);
        // This second name reuses the sh01f profile so the variant records the same way.
        modelToProfile.put("sh-01fdq", DeviceProfile.sh01f);
        
        // AQUOS PHONE SH-06E
        modelToProfile.put("sh-06e", DeviceProfile.sh06e);
        
        // AQUOS PHONE SH-05F
        modelToProfile.put("sh-05f", DeviceProfile.sh05f);
        
        // fujitsu ARROWS NX F-07E
        modelToProfile.put("f07e", DeviceProfile.f07e);
        
        // fujitsu ARROWS F-03F
        modelToProfile.put("f03f", DeviceProfile.f03f);
        
        // fujitsu ARROWS F-01F 
        modelToProfile.put("f01f", DeviceProfile.f01f);
        
        // fujitsu ARROWS F-05F
        modelToProfile.put("f05f", DeviceProfile.f05f);
        
        // fujitsu ARROWS NX F-06E
        modelToProfile.put("f06e", DeviceProfile.f06e);
        
        // fujitsu ARROWS F-06F
        modelToProfile.put("f06f", DeviceProfile.f06f);
        
        // fujitsu ARROWS NX F-02E
        modelToProfile.put("f02e", DeviceProfile.f02e);
        
        // Softbank ARROWS 202F
        modelToProfile.put("sbm202f", DeviceProfile.a202f);
        
        // Softbank ARROWS 301F
        modelToProfile.put("sbm301f", DeviceProfile.a301f);


        // au FJL22
        modelToProfile.put("fjl22_jp_kdi", DeviceProfile.zfjl22);

        // From here, several keys are named after the profile ("kyl22") and others are not ("202k"
        // maps to dignoR). The key is the device name, not the profile field name.
        modelToProfile.put("dm015k", DeviceProfile.dm015k);
        modelToProfile.put("kyl22", DeviceProfile.kyl22);
        modelToProfile.put("202k", DeviceProfile.dignoR);
        modelToProfile.put("kyy24", DeviceProfile.kyy24);
        modelToProfile.put("kyy23", DeviceProfile.kyy23);
        modelToProfile.put("kyy22", DeviceProfile.kyy22);
        modelToProfile.put("kyy21", DeviceProfile.kyy21);
        modelToProfile.put("n-06e", DeviceProfile.mediasXn06e);
        modelToProfile.put("n-04e", DeviceProfile.mediasXn04e);
        modelToProfile.put("p-03e", DeviceProfile.elugaP);
        modelToProfile.put("p-02e", DeviceProfile.elugaX);
        modelToProfile.put("so-04e", DeviceProfile.xperiaA);
        modelToProfile.put("so-01e", DeviceProfile.xperiaAX);
        modelToProfile.put("so-04f", DeviceProfile.xperiaA2);

        // Xperia Z
        modelToProfile.put("c6602",DeviceProfile.xperiaZ);
        // "c6603" is Xperia Z, while "d6603" further down is Xperia Z3. The prefix letter keeps
        // them as separate keys.
        modelToProfile.put("c6603",DeviceProfile.xperiaZ);
        modelToProfile.put("c6606",DeviceProfile.xperiaZ);
        modelToProfile.put("c6616",DeviceProfile.xperiaZ);
        modelToProfile.put("l36h",DeviceProfile.xperiaZ);
        modelToProfile.put("so-02e", DeviceProfile.xperiaZ);
        
        // Xperia Z1
        modelToProfile.put("c6902",DeviceProfile.xperiaZ1);
        // The Xperia Z1 names span international, regional and carrier codes, all pointing to
        // xperiaZ1.
        modelToProfile.put("c6903",DeviceProfile.xperiaZ1);
        modelToProfile.put("c6906",DeviceProfile.xperiaZ1);
        modelToProfile.put("c6943",DeviceProfile.xperiaZ1);
        modelToProfile.put("l39h",DeviceProfile.xperiaZ1);
        modelToProfile.put("l39t",DeviceProfile.xperiaZ1);
        modelToProfile.put("l39u",DeviceProfile.xperiaZ1);
        modelToProfile.put("so-01f",DeviceProfile.xperiaZ1);
        modelToProfile.put("sol23",DeviceProfile.xperiaZ1);

        // Xperia Z2
        modelToProfile.put("so-03f",DeviceProfile.xperiaZ2);
        // The Xperia Z2 phone names ("d65xx") are kept apart from the Z2 tablet names ("sgp5xx")
        // below, which use a different profile.
        modelToProfile.put("d6502",DeviceProfile.xperiaZ2);
        modelToProfile.put("d6503",DeviceProfile.xperiaZ2);
        modelToProfile.put("d6543",DeviceProfile.xperiaZ2);

        // Xperia Z3
        modelToProfile.put("so-01g",DeviceProfile.xperiaZ3);
        // "d6616" here is Xperia Z3, while "c6616" above is Xperia Z. These are distinct keys.
        modelToProfile.put("sol26",DeviceProfile.xperiaZ3);
        modelToProfile.put("d6653",DeviceProfile.xperiaZ3);
        modelToProfile.put("d6643",DeviceProfile.xperiaZ3);
        modelToProfile.put("d6616",DeviceProfile.xperiaZ3);
        modelToProfile.put("d6603",DeviceProfile.xperiaZ3);
        
        // Xperia Z2 Tablet
        modelToProfile.put("sgp511",DeviceProfile.xperiaZ2tab);
        // The tablet profile covers the sgp5xx names and the carrier names "so-05f" and "sot21".
        modelToProfile.put("sgp512",DeviceProfile.xperiaZ2tab);
        modelToProfile.put("sgp521",DeviceProfile.xperiaZ2tab);
        modelToProfile.put("sgp551",DeviceProfile.xperiaZ2tab);
        modelToProfile.put("so-05f",DeviceProfile.xperiaZ2tab);
        modelToProfile.put("sot21",DeviceProfile.xperiaZ2tab);

        // Xperia Z1 f
        modelToProfile.put("so-02f",DeviceProfile.xperiaZ1f);

        // Xperia Z Ultra
        modelToProfile.put("c6802",DeviceProfile.xperiaZUltra);
        // "sgp412" and "xl39h" share the Z Ultra profile with the c68xx phones.
        modelToProfile.put("c6806",DeviceProfile.xperiaZUltra);
        modelToProfile.put("c6833",DeviceProfile.xperiaZUltra);
        modelToProfile.put("c6843",DeviceProfile.xperiaZUltra);
        modelToProfile.put("sgp412",DeviceProfile.xperiaZUltra);
        modelToProfile.put("sol24",DeviceProfile.xperiaZUltra);
        modelToProfile.put("xl39h",DeviceProfile.xperiaZUltra);

        // Xperia UL
        modelToProfile.put("sol22",DeviceProfile.xperiaUL);
        
        // Xperia SP
        modelToProfile.put("c5302",DeviceProfile.xperiaSP);
        // The regional m35 names share the Xperia SP profile with the c53xx names.
        modelToProfile.put("c5303",DeviceProfile.xperiaSP);
        modelToProfile.put("c5306",DeviceProfile.xperiaSP);
        modelToProfile.put("m35h",DeviceProfile.xperiaSP);
        modelToProfile.put("m35t",DeviceProfile.xperiaSP);
        modelToProfile.put("m35c",DeviceProfile.xperiaSP);
        
        // Xperia V
        modelToProfile.put("lt25i",DeviceProfile.xperiaV);
        // Both Xperia V names map to one profile.
        modelToProfile.put("lt25c",DeviceProfile.xperiaV);
        
        // Xperia ZL
        modelToProfile.put("c6502",DeviceProfile.xperiaZL);
        // The c65xx names are Xperia ZL. They sit next to c66xx (Xperia Z) in numbering but are
        // separate keys.
        modelToProfile.put("c6503",DeviceProfile.xperiaZL);
        modelToProfile.put("c6506",DeviceProfile.xperiaZL);

        // Xperia ZL2
        modelToProfile.put("sol25",DeviceProfile.xperiaZL2);
        

        //Moto X
        modelToProfile.put("ghost",DeviceProfile.motoX);
        
        //Moto G
        modelToProfile.put("falcon_cdma",DeviceProfile.motoG);
        // All three falcon variants share motoG. The underscore is part of each key.
        modelToProfile.put("falcon_umts",DeviceProfile.motoG);
        modelToProfile.put("falcon_umtsds",DeviceProfile.motoG);
        
        //Droid Mini
        modelToProfile.put("obakem",DeviceProfile.droidMini);
        
        //Droid Maxx
        modelToProfile.put("obake-maxx",DeviceProfile.droidMaxx);

        
        // Pantech Vega PTL21
        modelToProfile.put("maruko",DeviceProfile.vegaPtl21);
        
        //Xiaomi Mi 2
        modelToProfile.put("aries",DeviceProfile.mi2);

        
        //Oppo Find 5
        modelToProfile.put("find5",DeviceProfile.find5);
        
        // ZTE N5
        modelToProfile.put("zte-n5", DeviceProfile.zteN5);
        
        // Huawei MediaPad X1 (7D-501L)
        modelToProfile.put("hw7d501l", DeviceProfile.huaweiMediaPadX);
        
        // Huawei Ascend D2 (HW-03E)
        modelToProfile.put("hw-03e", DeviceProfile.ascendD2);
        
        // Docomo dtab 01
        modelToProfile.put("dtab01", DeviceProfile.huaweiDtab);
        
        // Huawei Honor 6
        modelToProfile.put("hwh60", DeviceProfile.huaweiH60);
        
        // Samsung Galaxy Note 2
        modelToProfile.put("sc-02e", DeviceProfile.note2);
        // The Note 2 names cover the "t03g" 3G and "t0lte" LTE families plus the carrier name
        // "sc-02e", all sharing note2.
        modelToProfile.put("t03g", DeviceProfile.note2);
        modelToProfile.put("t03gchn", DeviceProfile.note2);
        modelToProfile.put("t03gchnduos", DeviceProfile.note2);
        modelToProfile.put("t03gcmcc", DeviceProfile.note2);
        modelToProfile.put("t03gctc", DeviceProfile.note2);
        modelToProfile.put("t03gcuduos", DeviceProfile.note2);
        modelToProfile.put("t0lte", DeviceProfile.note2);
        modelToProfile.put("t0lteatt", DeviceProfile.note2);
        modelToProfile.put("t0ltecan", DeviceProfile.note2);
        modelToProfile.put("t0ltecmcc", DeviceProfile.note2);
        modelToProfile.put("t0ltedcm", DeviceProfile.note2);
        modelToProfile.put("t0ltektt", DeviceProfile.note2);
        modelToProfile.put("t0ltelgt", DeviceProfile.note2);
        modelToProfile.put("t0lteskt", DeviceProfile.note2);
        modelToProfile.put("t0ltespr", DeviceProfile.note2);
        modelToProfile.put("t0ltetmo", DeviceProfile.note2);
        modelToProfile.put("t0lteusc", DeviceProfile.note2);
        modelToProfile.put("t0ltevzw", DeviceProfile.note2);
        
        
        // Samsung Galaxy Note 3
        modelToProfile.put("ha3g", DeviceProfile.note3);

        // The Note 3 "hlte" names share note3 with "ha3g" and the carrier names, with no plain/Msm
        // split as in the Galaxy S groups.
        modelToProfile.put("hlte", DeviceProfile.note3);
        modelToProfile.put("hlteatt", DeviceProfile.note3);
        modelToProfile.put("hltecan", DeviceProfile.note3);
        modelToProfile.put("hltektt", DeviceProfile.note3);
        modelToProfile.put("hltelgt", DeviceProfile.note3);
        modelToProfile.put("hlteskt", DeviceProfile.note3);
        modelToProfile.put("hltespr", DeviceProfile.note3);
        modelToProfile.put("hltetmo", DeviceProfile.note3);
        modelToProfile.put("hlteusc", DeviceProfile.note3);
        modelToProfile.put("hltevzw", DeviceProfile.note3);
        modelToProfile.put("sc-02f", DeviceProfile.note3);
        modelToProfile.put("sc-01f", DeviceProfile.note3);
        modelToProfile.put("scl22", DeviceProfile.note3);  //Samsung Galaxy Note3
        
        // Samsung Galaxy Note Edge
        modelToProfile.put("sc-01g", DeviceProfile.noteEdge);
        // The Note Edge names include both "tbelte" and "tblte" spellings. Each has to be listed
        // separately because matching is exact.
        modelToProfile.put("scl24", DeviceProfile.noteEdge);
        modelToProfile.put("tbeltektt", DeviceProfile.noteEdge);
        modelToProfile.put("tbelteskt", DeviceProfile.noteEdge);
        modelToProfile.put("tblte", DeviceProfile.noteEdge);
        modelToProfile.put("tblteatt", DeviceProfile.noteEdge);
        modelToProfile.put("tbltechn", DeviceProfile.noteEdge);
        modelToProfile.put("tbltespr", DeviceProfile.noteEdge);
        modelToProfile.put("tbltetmo", DeviceProfile.noteEdge);
        
        //sh10d
        modelToProfile.put("sh10d", DeviceProfile.sh10d);
         
        // Xperia GX SO-04D 
        modelToProfile.put("so-04d", DeviceProfile.xperiaGX);
         
        // SoftBank 205SH
        modelToProfile.put("sbm205sh", DeviceProfile.sbm205sh);
         
        // SO-03E and the SGP3xx models share one profile
        modelToProfile.put("so-03e", DeviceProfile.so03e);
        // The sgp3xx names map to the so03e profile, not to a tablet profile of their own.
        modelToProfile.put("sgp311", DeviceProfile.so03e);
        modelToProfile.put("sgp312", DeviceProfile.so03e);
        modelToProfile.put("sgp321", DeviceProfile.so03e);
        modelToProfile.put("sgp341", DeviceProfile.so03e);
        modelToProfile.put("sgp351", DeviceProfile.so03e);

        // SoftBank 101F
        modelToProfile.put("sbm101f", DeviceProfile.sbm101f);
        
        // SoftBank 206SH
        modelToProfile.put("sbm206sh", DeviceProfile.sbm206sh);

        // SoftBank 200SH
        modelToProfile.put("sbm200sh", DeviceProfile.sbm200sh);
        
        // DM016SH
        modelToProfile.put("dm016sh", DeviceProfile.dm016sh);
        
        // Docomo SH-01E
        modelToProfile.put("sh01e", DeviceProfile.sh01e);
        
        // SoftBank 201F
        modelToProfile.put("sbm201f", DeviceProfile.sbm201f);
        
        // Docomo SO-05D
        modelToProfile.put("so-05d", DeviceProfile.so05d);
        
        // au by KDDI SOL21
        modelToProfile.put("sol21", DeviceProfile.sol21);
        
        // Docomo N-05E
        modelToProfile.put("n-05e", DeviceProfile.n05e);
        
        // Docomo SH-02E
        modelToProfile.put("sh02e", DeviceProfile.sh02e);
        
        // Docomo N-03E
        modelToProfile.put("n-03e", DeviceProfile.n03e);
        
        // Docomo SC-05D
        modelToProfile.put("sc-05d", DeviceProfile.sc05d);
        
        // Docomo F-05E
        modelToProfile.put("f05e", DeviceProfile.f05e);
        
        // Docomo SH-08E
        modelToProfile.put("sh-08e", DeviceProfile.sh08e);
        
        // fujitsu ARROWS F-02F
        modelToProfile.put("f02f", DeviceProfile.f02f);

        // au FJT21
        modelToProfile.put("fjt21_jp_kdi", DeviceProfile.fjt21_jp_kdi);
        
        // F-10D
        modelToProfile.put("f10d", DeviceProfile.f10d);
        
        // DOCOMO L-05D
        modelToProfile.put("l_dcm", DeviceProfile.l05d);
        
        // F-04E
        modelToProfile.put("f04e", DeviceProfile.f04e);
        
        // WX10K
        modelToProfile.put("wx10k", DeviceProfile.wx10k);
        
        // WX04SH
        modelToProfile.put("wx04sh", DeviceProfile.wx04sh);
        
        // Docomo SH-09D
        modelToProfile.put("sh09d", DeviceProfile.sh09d);
        
        // Docomo T_02D
        modelToProfile.put("t02d", DeviceProfile.t02d);
        
        // au by Kddi SCL21
        modelToProfile.put("scl21", DeviceProfile.scl21);
        
        // Docomo N-07D
        modelToProfile.put("n-07d", DeviceProfile.n07d);
        
        // au FJL21
        modelToProfile.put("fjl21", DeviceProfile.fjl21);
        
        // l1_dcm (L-02E)
        modelToProfile.put("l1_dcm", DeviceProfile.l02e);        
        
        // Last entry. New devices are added here by extending this block, with lower-case keys.
        modelToProfile.put("ducati2fhd", DeviceProfile.ducati2fhd);
    }
    
    /**
     * Returns the hardcoded profile for the given device name, or null if there is none.
     */
    public static DeviceProfile findProfile(String model) {
        // An unknown name returns null, and so does a null model, since no null key is ever put.
        // Callers have to handle null and pass the name already lower-cased.
        return modelToProfile.get(model);
    }
}
