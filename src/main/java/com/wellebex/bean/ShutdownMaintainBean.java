/*
 * Holds the maintenance notice as read-only values: two top-level flags, the title and content to
 * show, and two nested on/off sections that share the one Switch type.
 */
package com.wellebex.bean;

/** The maintenance notice: {enable, shutdown, title, content, domesticCipher:{enabled}, lament:{enabled}}. */
public class ShutdownMaintainBean {
    private boolean enable;
    private boolean shutdown;
    private String title;
    private String content;
    private Switch domesticCipher;
    private Switch lament;

    public boolean isEnable() {
        return enable;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Switch getDomesticCipher() {
        return domesticCipher;
    }

    public Switch getLament() {
        return lament;
    }

    /**
     * One type serves both nested sections; their getters return null when no such object was set,
     * so check before calling isEnabled().
     */
    public static class Switch {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }
}
