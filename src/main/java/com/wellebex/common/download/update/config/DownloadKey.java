package com.wellebex.common.download.update.config;

/** The download values under the name the download dialogs use: one set with config.DownloadKey. */
public class DownloadKey extends com.wellebex.common.download.config.DownloadKey {
}
