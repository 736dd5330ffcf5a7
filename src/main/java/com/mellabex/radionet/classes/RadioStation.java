/*
 * Represents one radio station, built in one of three ways: from a delimited source string read
 * through ParamInfo, from a database cursor row, or from explicit values. Every constructor ends
 * with FillSources, which turns PlainLinks into Links, a SparseArray that maps a bitrate key to a
 * stream URL. getUrlPlay picks one URL from Links, using either the rate stored in RateSelected or
 * the app's scale-rate setting. getUrlRate and getRateSelected map a URL back to its rate. The
 * location, genre and logo helpers resolve the stored IDs through the list classes and DBUtils.
 */
package com.mellabex.radionet.classes;

import app.config.AppSettings;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellabex.radionet.R;
import com.mellabex.radionet.asynctasks.SetLogoRunnable;
import com.mellabex.radionet.database.DBUtils;

public class RadioStation
{
    public int ID = 0;
    public String Name = "";
    public int CountryID = -1;
    public int CityID = -1;
    public int RegionID = -1;
    public int GenreID = -1;
    public int LogoID = -1;
    public boolean IsHide = false;
    public boolean IsFM = false;
    public String Frequency = "";
    public String PlainLinks = "";
    public String StreamUrl = "";
    public boolean IsSelected = false;

    public int ParentID = 0; //0 - simple station; 1 - folder; 2 - parent folder
    public int ChildCount = 0;

    /**
     * -1 means no rate was chosen, so getUrlPlay falls back to the scale-rate setting. Any other
     * value is treated as a key into Links.
     */
    private int RateSelected = -1;
    /**
     * Positions of each field inside the source string as read by ParamInfo. Position 3 is not
     * read by this class.
     */
    private final int ParamIndex_ID = 0;
    private final int ParamIndex_Name = 1;
    private final int ParamIndex_Country = 2;
    private final int ParamIndex_City = 4;
    private final int ParamIndex_Genre = 5;
    private final int ParamIndex_Frequency = 6;
    private final int ParamIndex_PlainLinks = 7;
    private final int ParamIndex_Logo = 8;
    private final int ParamIndex_FM = 9;
    private final int ParamIndex_Parent = 10;
    private final int ParamIndex_Hide = 11;
    private String PlainSource = "";
    /**
     * SparseArray keeps its keys in ascending order, so position 0 holds the lowest rate. Links
     * without a rate are stored under key 1.
     */
    public SparseArray<String> Links = new SparseArray<>();


    /**
     * Only the two string constructors set PlainSource. Any exception, including a rate suffix
     * that is not a number, is caught and printed, and the fields not yet assigned keep their
     * defaults.
     */
    public RadioStation(Context context, String source, boolean getRate)
    {
        if (source == null)
            return;

        try
        {
            String Params[];
            if (getRate)
            {
                // the selected rate is appended to the source after "&445"
                Params = source.split("&445");
                // The rate is split off only when "&445" appears exactly once. For "...&445128",
                // source becomes the part before the marker and RateSelected becomes 128. With two
                // or more markers, nothing is stripped.
                if ((Params.length == 2))
                {
                    source = Params[0];
                    RateSelected = Integer.parseInt(Params[1]);
                }
            }
            PlainSource = source;

            ParamInfo ParamInfo = new ParamInfo(source);
            ID = ParamInfo.getParamInteger(ParamIndex_ID, 0);
            Name = ParamInfo.getParamString(ParamIndex_Name, "");
            CountryID = ParamInfo.getParamInteger(ParamIndex_Country, 0);
            CityID = ParamInfo.getParamInteger(ParamIndex_City, -1);
            // RegionID is derived from the city rather than read from the string. It is 0 when no
            // region lists the city.
            RegionID = RegionsList.DetectRegionByCityID(context, CityID);
            GenreID = ParamInfo.getParamInteger(ParamIndex_Genre, 0);
            Frequency = ParamInfo.getParamString(ParamIndex_Frequency, "");
            PlainLinks = ParamInfo.getParamString(ParamIndex_PlainLinks, "");
            LogoID = ParamInfo.getParamInteger(ParamIndex_Logo, 0);
            IsFM = ParamInfo.getParamBoolean(ParamIndex_FM, false);
            IsHide = ParamInfo.getParamBoolean(ParamIndex_Hide, false);
            ParentID = ParamInfo.getParamInteger(ParamIndex_Parent, 0);
            // FillSources must run after PlainLinks is assigned, because it parses that field.
            FillSources();
        }
        catch (Throwable throwable) {
            UIUtils.PrintStackTrace(throwable);
        }
    }

    public RadioStation(Context context, String source)
    {
        if (source == null)
            return;

        try
        {
            PlainSource = source;

            ParamInfo ParamInfo = new ParamInfo(source);
            ID = ParamInfo.getParamInteger(ParamIndex_ID, 0);
            Name = ParamInfo.getParamString(ParamIndex_Name, "");
            CountryID = ParamInfo.getParamInteger(ParamIndex_Country, 0);
            CityID = ParamInfo.getParamInteger(ParamIndex_City, -1);
            RegionID = RegionsList.DetectRegionByCityID(context, CityID);
            GenreID = ParamInfo.getParamInteger(ParamIndex_Genre, 0);
            Frequency = ParamInfo.getParamString(ParamIndex_Frequency, "");
            PlainLinks = ParamInfo.getParamString(ParamIndex_PlainLinks, "");
            LogoID = ParamInfo.getParamInteger(ParamIndex_Logo, 0);
            IsFM = ParamInfo.getParamBoolean(ParamIndex_FM, false);
            IsHide = ParamInfo.getParamBoolean(ParamIndex_Hide, false);
            ParentID = ParamInfo.getParamInteger(ParamIndex_Parent, 0);
            FillSources();

            // An ID that parses as 0, or is missing and so defaults to 0, is replaced by 99999.
            // The rate-aware constructor does not do this.
            if (ID == 0)
                ID = 99999;
        }
        catch (Throwable throwable) {
            UIUtils.PrintStackTrace(throwable);
        }
    }

    public RadioStation(Cursor cursor)
    {
        // Column 0 is skipped and columns 1 to 12 are read by position, so the query must return
        // them in this order. RegionID is not set here and stays -1, and PlainSource stays empty.
        ID = cursor.getInt(1);
        Name = cursor.getString(2);
        CountryID = cursor.getInt(3);
        CityID = cursor.getInt(4);
        GenreID = cursor.getInt(5);
        Frequency = cursor.getString(6);
        PlainLinks = cursor.getString(7);
        LogoID = cursor.getInt(8);
        IsFM = (cursor.getInt(9) == 1);
        ParentID = cursor.getInt(10);
        IsHide = (cursor.getInt(11) == 1);
        IsSelected = (cursor.getInt(12) == 1);

        FillSources();
    }

    public RadioStation(int id, String name, int idCountry, int idCity,
                        int idGenre, String frequency, String links, int idLogo,
                        boolean isFM, int isParent, boolean isHide, boolean isSelected)
    {
        ID = id;
        Name = name;
        CountryID = idCountry;
        CityID = idCity;
        GenreID = idGenre;
        Frequency = frequency;
        PlainLinks = links;
        LogoID = idLogo;
        IsFM = isFM;
        ParentID = isParent;
        IsHide = isHide;
        IsSelected = isSelected;

        FillSources();
    }

    String getPlainSourceWithRate()
    {
        // Rebuilds the form that the rate-aware constructor accepts. For example, PlainSource "x"
        // with RateSelected 128 gives "x&445128". Stations built from a cursor or from explicit
        // values give "".
        if(PlainSource.equals(""))
            return "";

        return (RateSelected == -1) ? PlainSource : PlainSource + "&445" + String.valueOf(RateSelected);
    }

    public boolean IsFolder()
    {
        // Folder markers are ParentID 1 and 2, as listed on the field.
        if ((ParentID == 1) || (ParentID == 2))
            return true;

        return false;
    }

    private String getCityName(Context context)
    {
        return CitiesList.getNameByID(context, CityID);
    }

    private String getRegionName(Context context)
    {
        return RegionsList.getNameByCityID(context, CityID);
    }

    public String getCountryName(Context context)
    {
        return CountriesList.getNameByID(context, CountryID);
    }

    public String getFrequency()
    {
        String res = Frequency;

        // Adds "FM" only when no band suffix is present, so "101.5" becomes "101.5FM" while
        // "702AM" and "" are returned unchanged.
        if(res.endsWith("FM"))
        {
            return res;
        }
        else if(res.endsWith("AM"))
        {
            return res;
        }
        else if(res.endsWith("VHF"))
        {
            return res;
        }
        else if(!res.equals(""))
        {
            res = res + "FM";
        }
        return res;
    }

    public String getGenreName(Context context)
    {
        return StylesList.getNameByID(context, GenreID);
    }

    public String getLocation(Context context, boolean addRegion)
    {
        // The result has the form "Country / Region / City (101.5FM)". The region part is added
        // only when addRegion is set, and each part is skipped when its lookup returns "".
        String Location = getCountryName(context);

        if(addRegion && !getRegionName(context).equalsIgnoreCase(""))
            Location += " / " + getRegionName(context);

        if(!getCityName(context).equalsIgnoreCase(""))
            Location += " / " + getCityName(context);

        if(!getFrequency().equals(""))
            Location += " (" + getFrequency() + ")";

        return Location;
    }

    int getRateSelected(Context context)
    {
        // Returns the position in Links, not the rate key, of the last entry whose URL equals the
        // URL that would play now. It returns 0 when nothing matches.
        String url = getUrlPlay(context);
        int res = 0;
        for (int i = 0; i < Links.size(); i++)
        {
            int rateKey = Links.keyAt(i);
            if(Links.get(rateKey).equals(url))
                res = i;
        }

        return res;
    }

    public void setRateSelected(int rate)
    {
        RateSelected = rate;
    }

    public Bitmap getLogoBitmap(Context context)
    {
        // Uses a default sample size of 2.
        return getLogoBitmap(context, 2);
    }

    public Bitmap getLogoBitmap(Context context, Integer sampleSize)
    {
        DBUtils dbUtils = new DBUtils(context);
        return dbUtils.getLogo(context, LogoID, sampleSize);
    }

    public String setLogoURL(Context context)
    {
        DBUtils dbUtils = new DBUtils(context);
        String res = dbUtils.getLogoCode(LogoID);

        // Returns "" when DBUtils has no logo code for LogoID; otherwise it formats the code into
        // the SourceLink string resource.
        return res.equals("") ? "" : context.getString(R.string.SourceLink, res);
    }

    public void setLogo(ImageView imageView, boolean onlyDB)
    {
        setLogo(imageView, onlyDB, null);
    }

    public void setLogo(ImageView imageView, boolean onlyDB, TextView textView)
    {
        if (imageView != null)
        {
            // A Boolean tag of true on the view skips loading; a null or false tag lets it
            // proceed.
            if (imageView.getTag() != null ? !((Boolean) imageView.getTag()) : true)
            {
                DBUtils dbUtils = new DBUtils(imageView.getContext());
                Bitmap LogoBitmap = dbUtils.getLogo(LogoID);

                // With onlyDB set, a missing logo is still applied, which passes a null bitmap to
                // SetImageBitmap.
                if ((LogoBitmap != null) || (onlyDB))
                {
                    UIUtils.SetImageBitmap(imageView, LogoBitmap);
                }
                else
                {
                    if ((LogoBitmap == null) && (!onlyDB))
                    {
                        SetLogoRunnable SetLogoRunnable = new SetLogoRunnable(this, imageView, textView);

                        // The logo is fetched on a new background thread by SetLogoRunnable, which
                        // is given this station, the image view and the optional text view.
                        new Thread(SetLogoRunnable).start();
                    }
                }
            }
        }
    }

    public String getUrlRate(String urlPlay)
    {
        for (int i = 0; i < Links.size(); i++)
        {
            int rateKey = Links.keyAt(i);
            // Keys 0 and 1 mark links without a known rate, so those return "". For example, a URL
            // stored under key 128 gives " 128kbps".
            if(Links.get(rateKey, "").equals(urlPlay) && (rateKey > 1))
                return " " + String.valueOf(rateKey) + "kbps";
        }

        return "";
    }

    void FillSources()
    {
        // A link containing "&url=" is kept whole under key 1, because splitting it on "&" would
        // break the URL apart. Links is not cleared on this path.
        if(PlainLinks.contains("&url="))
        {
            Links.append(1, PlainLinks);
            return;
        }

        // Expected format is "rate#url" entries joined by "&", so "64#u1&128#u2" gives {64:u1,
        // 128:u2}. An entry without "#" goes under key 1, and an empty PlainLinks produces {1:""}.
        String[] rateSourceLink = PlainLinks.split("\\&");
        Links.clear();

        if (rateSourceLink.length > 0)
        {
            for (String rslink : rateSourceLink)
            {
                String[] rateLink = rslink.split("\\#");

                if (rateLink.length == 2)
                {
                    // A rate that is not a number throws NumberFormatException. A repeated key
                    // falls back to put, so the later URL replaces the earlier one.
                    Links.append(Integer.parseInt(rateLink[0]), rateLink[1]);
                }
                else if (rateLink.length == 1)
                {
                    Links.append(1, rateLink[0]);
                }
            }
        }
    }

    public String getUrlPlay(Context context)
    {
        int j;
        // The default is the entry at the lowest key. With a single link, that link is returned
        // without checking the setting.
        String value = Links.get(Links.keyAt(0));

        if(Links.size() > 1)
        {
            // A chosen rate is looked up by key. If that key is absent, the default first entry is
            // used.
            if(RateSelected == -1)
            {
                switch (AppSettings.getScaleRate(context))
                {
                    case 0: // lowest rate

                        j = 0;
                        for (int i = 0; i < Links.size(); i++)
                        {
                            int rateKey = Links.keyAt(i);
                            String val = Links.get(rateKey, value);

                            // A key of 0 wins as soon as it is reached, under both the lowest and
                            // the highest setting.
                            if(rateKey == 0)
                            {
                                value = val;
                                break;
                            }

                            if(j == 0)
                            {
                                j = rateKey;
                                value = val;
                            }

                            // Since keys ascend, j settles on the first non-zero key. For {32, 64,
                            // 128}, this gives 32.
                            if(rateKey < j)
                            {
                                j = rateKey;
                                value = val;
                            }
                        }
                        break;
                    case 2: // highest rate

                        j = 0;
                        for (int i = 0; i < Links.size(); i++)
                        {
                            int rateKey = Links.keyAt(i);
                            String val = Links.get(rateKey, value);

                            if(rateKey == 0)
                            {
                                value = val;
                                break;
                            }

                            // For {32, 64, 128}, this keeps 128.
                            if(rateKey > j)
                            {
                                j = rateKey;
                                value = val;
                            }
                        }
                        break;
                    default: // middle rate

                        j = 0;

                        // The middle entry is chosen by position: position 1 for 3 or 4 links,
                        // position 2 for 5 links, and position 0 otherwise. For example, {32, 64,
                        // 128} gives 64.
                        switch (Links.size())
                        {
                            case 3:
                            case 4:
                                j = 1;
                                break;
                            case 5:
                                j = 2;
                                break;
                        }

                        value = Links.get(Links.keyAt(j));

                        break;
                }
            }
            else
            {
                value = Links.get(RateSelected, value);
            }
        }

        return value;
    }
}
