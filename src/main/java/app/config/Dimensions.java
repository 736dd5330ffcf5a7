/*
 * Parses text such as 1080|1920 into width and height with 0 as fallback; null or empty text keeps
 * both at 0, and parse errors are logged.
 */
package app.config;

public class Dimensions {

    public int width = 0;
    public int height = 0;

    public Dimensions(String text) {
        if (text != null && !text.equals("")) {
            try {
                PipeDelimitedSettings ps = new PipeDelimitedSettings(text);
                width = ps.getIntOr(0, 0);
                height = ps.getIntOr(1, 0);

            } catch (Throwable t) {
                PlayerUi.logError(t);
            }
        }
    }

}
