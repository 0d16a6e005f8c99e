package com.ctrip.im.user;

public class BizType {

    public final static int GS = 0x00000001;
    public static final int NORMAL = 0x00000000;
    public static final int FightHOTEL = 1001;
    public static final int GROUPNORMAL = 1000;
    public static final int NoLeaderFightHOTEL = 1002;
    public static final int MAIKOL = 0x00000005;





    public static final int HOLIDAY = 0x00000004;
    public static final int FightHOTELCHAT = 0x000000002;


    public static final int TOUR = 0x00000003;

    /**
     * Matches only the GS code itself, so other codes such as TOUR (3), MAIKOL (5) and
     * FightHOTEL (1001) do not pass.
     */
    public static boolean isGSUser(int bizType){
        return bizType == GS;
    }
}
