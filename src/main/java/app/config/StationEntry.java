/*
 * Holds one parsed entry, an id and a name, whose package-private setters let only app.config
 * code, such as StationList's loader, fill it in.
 */
package app.config;

public class StationEntry {
    private int styleId;
    private String styleName;

    StationEntry() {
    }

    public int getStyleId() {
        return styleId;
    }

    public String getStyleName() {
        return styleName;
    }

    void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    void setStyleName(String styleName) {
        this.styleName = styleName;
    }
}
