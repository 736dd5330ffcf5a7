/*
 * Wraps one '|'-separated string and reads fields by position, with a default for missing ones.
 * Null or empty input leaves parts null, so every getter returns its default or an empty list.
 */
package app.config;

import java.util.ArrayList;

public class PipeDelimitedSettings {
    private String[] parts;

    public PipeDelimitedSettings(String pipeDelimited) {
        if (pipeDelimited != null) {
            if (!pipeDelimited.equals("")) {
                parts = pipeDelimited.trim().split("\\|");
            }
        }
    }

    /**
     * A present field is split on ','. Example: "3,5" gives [3, 5], while an empty or non-numeric
     * piece makes Integer.parseInt throw NumberFormatException.
     */
    ArrayList getIntList(int index) {
        ArrayList intList = new ArrayList<>();
        if (parts != null && parts.length > index) {
            final String intString = getStringOr(index, "");
            String[] intArray = intString.split(",");
            for(String i : intArray){
                intList.add(Integer.parseInt(i));
            }
        }
        return intList;
    }

    boolean getFlag(int index) {
        if (parts != null && parts.length > index) {
            return parts[index].equals("1");
        } else
            return false;
    }

    /**
     * An empty field gives the default, but non-numeric text throws NumberFormatException.
     */
    public int getIntOr(int index, int or) {
        if (parts != null && parts.length > index) {
            if (parts[index].equals(""))
                return or;
            else
                return Integer.parseInt(parts[index]);
        } else
            return or;
    }

    public String getStringOr(int index, String or) {
        if (parts != null && parts.length > index) {
            return  parts[index];
        } else
            return or;
    }
}
