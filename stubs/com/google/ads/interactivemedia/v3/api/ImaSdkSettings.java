// Stand-in for the IMA SDK (not served; an ad service is not rebuilt): only the members the project calls.
package com.google.ads.interactivemedia.v3.api;

/** Holds the settings the project sets; nothing reads them back but the project. */
public final class ImaSdkSettings {

    private boolean autoPlayAdBreaks;
    private String language;
    private String ppid;
    private String playerVersion;
    private String sessionId;
    private String playerType;

    public void setAutoPlayAdBreaks(boolean autoPlayAdBreaks) { this.autoPlayAdBreaks = autoPlayAdBreaks; }
    public boolean getAutoPlayAdBreaks() { return autoPlayAdBreaks; }
    public void setLanguage(String language) { this.language = language; }
    public String getLanguage() { return language; }
    public void setPpid(String ppid) { this.ppid = ppid; }
    public String getPpid() { return ppid; }
    public void setPlayerVersion(String playerVersion) { this.playerVersion = playerVersion; }
    public String getPlayerVersion() { return playerVersion; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getSessionId() { return sessionId; }
    public void setPlayerType(String playerType) { this.playerType = playerType; }
    public String getPlayerType() { return playerType; }
}
