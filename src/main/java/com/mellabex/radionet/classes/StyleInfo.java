/*
 * Holds a style's ID and name; only code in this package can set them, through the package-private
 * setters and constructor.
 */
package com.mellabex.radionet.classes;

public class StyleInfo
{
    private int m_StyleID;
    private String m_StyleName;

    StyleInfo()
    {
    }

    public int getStyleID()
    {
        return m_StyleID;
    }

    public String getStyleName()
    {
        return m_StyleName;
    }

    void setStyleID(int styleId)
    {
        m_StyleID = styleId;
    }

    void setStyleName(String styleName)
    {
        m_StyleName = styleName;
    }

}
