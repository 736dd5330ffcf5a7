package app.config;

import com.mellabex.radionet.enums.SourceType;

/**
 * Immutable description of one update source. idString is a string resource id; getStringId
 * returns it and resolveUrl uses it to build the address.
 */
public class UpdateSource {

    private final String url;
    private final SourceType sourceType;
    private final boolean enabled;
    private final int idString;

    public UpdateSource(String url, SourceType sourceType, int idString, boolean enabled) {
        this.url = url;
        this.sourceType = sourceType;
        this.idString = idString;
        this.enabled = enabled;
    }

    public String getUrl() {
        return url;
    }

    public int getStringId() { return idString; }

    public SourceType getSourceType() {
        return sourceType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
