package com.bratenor.gzwys.bean;

import java.util.List;

/**
 * The version check's reply: {code, data:[{number, interlink, describe}]}, newest first.
 */
public class ApkBean {
    private String code;
    private List<DataBean> data;

    public String getCode() {
        return code;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /** Version name. */
        private String number;
        /** Where the APK is downloaded from. */
        private String interlink;
        /** What is new. */
        private String describe;

        public String getNumber() {
            return number;
        }

        public String getInterlink() {
            return interlink;
        }

        public String getDescribe() {
            return describe;
        }
    }
}
