package app.config;

public class CatalogItem {

    public int cityId;
    public String name;
    public int countryId;

    /**
     * Each entry reads as "id|name|country", with 0 and "" given as fallbacks. A null entry
     * leaves all defaults, including a null name.
     */
    CatalogItem(String item) {
        try {
            if (item != null) {
                PipeDelimitedSettings ps = new PipeDelimitedSettings(item);
                cityId = ps.getIntOr(0, 0);
                name = ps.getStringOr(1, "");
                countryId = ps.getIntOr(2, 0);
            }

        } catch (Throwable t) {
            PlayerUi.logError(t);
        }
    }

}
