/*
 * Holds the start-page slide settings as a read-only object tree: the outer bean carries the
 * success flag and the config, the config carries the timing values and the slide list, and each
 * slide carries its image file name, link and show time. The fields have only getters; nothing
 * here sets them.
 */
package com.wellebex.bean;

import java.util.List;

/**
 * The start-page slides: {successful, configDatas:{timeout, autoplay, data:[{img_filename, link,
 * showTime}]}}.
 */
public class DynamicStartPageBean {
    private boolean successful;
    private ConfigDatasBean configDatas;

    public boolean isSuccessful() {
        return successful;
    }

    public ConfigDatasBean getConfigDatas() {
        return configDatas;
    }

    public static class ConfigDatasBean {
        /**
         * Kept as text, as is each slide's showTime, so a reader has to convert them to numbers
         * itself.
         */
        private String timeout;
        private String autoplay;
        private List<DataBean> data;

        public String getTimeout() {
            return timeout;
        }

        public String getAutoplay() {
            return autoplay;
        }

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            private String img_filename;
            private String link;
            private String showTime;

            public String getImg_filename() {
                return img_filename;
            }

            public String getLink() {
                return link;
            }

            public String getShowTime() {
                return showTime;
            }
        }
    }
}
