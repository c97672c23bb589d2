package io.enode.link;

public final class R {
    private R() {}

    public static final class anim {
        public static int slide_in_right = 0x7f01004e;
        public static int slide_out_left = 0x7f01004f;

        private anim() {}
    }

    public static final class drawable {
        public static int ic_bluetooth = 0x7f080114;
        public static int linkkit_baseline_close_24 = 0x7f08018a;
        public static int linkkit_baseline_lock_24 = 0x7f08018b;

        private drawable() {}
    }

    public static final class id {
        public static int device_name = 0x7f0a00e4;
        public static int divider_bottom = 0x7f0a00ee;
        public static int externalContentLayout = 0x7f0a0140;
        public static int externalWebView = 0x7f0a0141;
        public static int item_layout = 0x7f0a01ad;
        public static int linkkitClose = 0x7f0a01c0;
        public static int linkkitLock = 0x7f0a01c1;
        public static int linkkitProgressBar = 0x7f0a01c2;
        public static int linkkitToolbar = 0x7f0a01c3;
        public static int linkkitToolbarTitle = 0x7f0a01c4;
        public static int linkkitWebView = 0x7f0a01c5;
        public static int rootLayout = 0x7f0a0267;

        private id() {}
    }

    public static final class layout {
        public static int activity_linkkit = 0x7f0d001c;
        public static int bt_device_item = 0x7f0d0020;
        public static int view_linkkit_spinner = 0x7f0d00be;

        private layout() {}
    }

    public static final class raw {
        public static int lets_encrypt_r3 = 0x7f110006;
        public static int polyfill = 0x7f110007;

        private raw() {}
    }

    public static final class string {
        public static int linkkitBluetoothDialogTitle = 0x7f1202a1;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f150005;

        private xml() {}
    }
}
