package app.config;

/**
 * Holder for one id and name pair. The constructor and setters are package-private, so only code
 * in app.config can fill it.
 */
public class StationEntry {
    private int stationId;
    private String stationName;

    StationEntry() {
    }

    public int getStationId() {
        return stationId;
    }

    public String getStationName() {
        return stationName;
    }

    void setStationId(int stationId) {
        this.stationId = stationId;
    }

    void setStationName(String stationName) {
        this.stationName = stationName;
    }
}
