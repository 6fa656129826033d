// Stand-in for the IMA SDK (not served; an ad service): the SDK settings the project sets.
package com.google.ads.interactivemedia.v3.api;

/**
 * Values are only stored: this stub's initialize and loader ignore them, while the SDK applies
 * them, such as the ad UI language.
 */
public final class ImaSdkSettings {
    private String language = "en";
    private String ppid;
    private String playerType;
    private String playerVersion;
    private String sessionId;
    private boolean debugMode;
    private boolean autoPlayAdBreaks = true;

    ImaSdkSettings() {
    }

    public String getLanguage() { return language; }

    public void setLanguage(String language) { this.language = language; }

    public String getPpid() { return ppid; }

    public void setPpid(String ppid) { this.ppid = ppid; }

    public String getPlayerType() { return playerType; }

    public void setPlayerType(String playerType) { this.playerType = playerType; }

    public String getPlayerVersion() { return playerVersion; }

    public void setPlayerVersion(String playerVersion) { this.playerVersion = playerVersion; }

    public String getSessionId() { return sessionId; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public boolean isDebugMode() { return debugMode; }

    public void setDebugMode(boolean debugMode) { this.debugMode = debugMode; }

    public boolean getAutoPlayAdBreaks() { return autoPlayAdBreaks; }

    public void setAutoPlayAdBreaks(boolean autoPlayAdBreaks) { this.autoPlayAdBreaks = autoPlayAdBreaks; }
}
