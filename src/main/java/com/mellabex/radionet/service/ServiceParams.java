/*
 * Carries the parameters of one service start as a single string. The controller fills the setters
 * and sends getSource, and the service rebuilds the object from that text through the String
 * constructor. The seven fields always travel in the fixed order name, state, WithPlay, URL,
 * command, UI, track.
 */
package com.mellabex.radionet.service;

class ServiceParams {
    boolean loading;
    private final String m_Separator = "#@1";
    private String m_Name = "", m_State = "", m_Track = "", m_URL = "";
    private boolean m_WithPlay = false, m_UI = true;
    private int m_Command = 0;

    ServiceParams(){
        loading = false;
    }

    ServiceParams(String fromService) {
        loading = false;
        // split takes a regex, but "#@1" has no metacharacters, so it splits literally. Values
        // must not contain the separator. The limit keeps an empty track as the last field.
        String[] params = fromService.split(m_Separator, -1);
        // Any count other than 7 leaves all defaults in place. Integer.parseInt throws on a
        // non-numeric command. parseBoolean yields false for anything but "true".
        if(params.length == 7){
            m_Name = params[0];
            m_State = params[1];
            m_WithPlay = Boolean.parseBoolean(params[2]);
            m_URL = params[3];
            m_Command = Integer.parseInt(params[4]);
            m_UI = Boolean.parseBoolean(params[5]);
            m_Track = params[6];
        }
    }

    int getAction() {
        return m_Command;
    }

    public String getName() {
        return m_Name;
    }

    public String getSource() {
        String toService = "";
        toService += m_Name + m_Separator;
        toService += m_State + m_Separator;
        toService += m_WithPlay + m_Separator;
        toService += m_URL + m_Separator;
        toService += m_Command + m_Separator;
        toService += m_UI + m_Separator;
        toService += m_Track;
        return toService;
    }

    public String getTrack() {
        return m_Track;
    }

    /**
     * Returns the UI flag, which the updateState overload without it sets to true.
     */
    boolean isStarted() {
        return m_UI;
    }

    public String getUrl() {
        return m_URL;
    }

    boolean isPause() {
        return m_WithPlay;
    }

    void setCommand(int value) {
        m_Command = value;
    }

    public void setName(String value) {
        m_Name = value;
    }

    public void setState(String value) {
        m_State = value;
    }

    public void setTrack(String value) {
        m_Track = value;
    }

    void setUI(boolean value) {
        m_UI = value;
    }

    public void setUrl(String value) {
        m_URL = value;
    }

    void setWithPlay(boolean value) {
        m_WithPlay = value;
    }
}
