/*
 * Splits one pipe-separated parameter string into fields and reads them by position as strings,
 * booleans, integers or comma-separated integer lists, returning the caller's default when a field
 * is absent.
 */
package com.mellabex.radionet.classes;

import java.util.ArrayList;

public class ParamInfo {

	private String[] ParamInfos;

	/**
	 * Null or empty input leaves ParamInfos null, so every getter returns its default.
	 */
	public ParamInfo(String paramInfo) {
		if (paramInfo != null && !paramInfo.equals("")) {
			paramInfo = paramInfo.trim();
			ParamInfos = paramInfo.split("\\|");
		}
	}

	ArrayList<Integer> getParamArrayInteger(int pos) {
		ArrayList<Integer> arrayList = new ArrayList<>();
		if (ParamInfos != null && ParamInfos.length > pos) {
			String ParamString = getParamString(pos, "");
			String[] split = ParamString.split(",");
			for (String s : split) {
				// "3,5" gives [3, 5]; an empty piece throws NumberFormatException.
				arrayList.add(Integer.parseInt(s));
			}
		}
		return arrayList;
	}

	/**
	 * True when the field is "1"; any other value yields ret.
	 */
	boolean getParamBoolean(int nr, boolean ret) {
		if (ParamInfos != null && ParamInfos.length > nr)
			return ParamInfos[nr].equals("1") || ret;
		return ret;
	}

	public int getParamInteger(int nr, int ret) {
		if (ParamInfos != null && ParamInfos.length > nr) {
			if (ParamInfos[nr].equals("")) {
				return ret;
			} else {
				ret = Integer.valueOf(ParamInfos[nr]);
			}
		}
		return ret;
	}

	public String getParamString(int nr, String ret) {
		if (ParamInfos != null && ParamInfos.length > nr)
			return ParamInfos[nr];
		return ret;
	}

}
