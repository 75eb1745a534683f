package com.fennomex.lib.rate;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int rta_dialog_cancel;
        public static final int rta_dialog_message;
        public static final int rta_dialog_no;
        public static final int rta_dialog_ok;
        public static final int rta_dialog_title;

        static {
            rta_dialog_cancel = 2131689710;
            rta_dialog_message = 2131689711;
            rta_dialog_no = 2131689712;
            rta_dialog_ok = 2131689713;
            rta_dialog_title = 2131689714;
        }

        private string() {
        }
    }
}
