package org.alravo;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int bin0=0x7f020001;
        public static final int bin1=0x7f020002;
        public static final int bin2=0x7f020003;
        public static final int bin3=0x7f020004;
        public static final int coin0=0x7f020005;
        public static final int coin1=0x7f020006;
        public static final int coin2=0x7f020007;
        public static final int coin3=0x7f020008;
        public static final int explosion=0x7f020009;
        public static final int goback=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int life=0x7f02000c;
        public static final int logo=0x7f02000d;
        public static final int menu0=0x7f02000e;
        public static final int menu1=0x7f02000f;
        public static final int menu10=0x7f020010;
        public static final int menu11=0x7f020011;
        public static final int menu2=0x7f020012;
        public static final int menu3=0x7f020013;
        public static final int menu4=0x7f020014;
        public static final int menu5=0x7f020015;
        public static final int menu6=0x7f020016;
        public static final int menu7=0x7f020017;
        public static final int menu8=0x7f020018;
        public static final int menu9=0x7f020019;
        public static final int spark=0x7f02001a;
        public static final int spark0=0x7f02001b;
        public static final int spark1=0x7f02001c;
        public static final int spark2=0x7f02001d;
        public static final int spark3=0x7f02001e;
        public static final int tutorial=0x7f02001f;
        public static final int volumelevel=0x7f020020;
        public static final int volumeoff=0x7f020021;
        public static final int volumeon=0x7f020022;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int background=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
