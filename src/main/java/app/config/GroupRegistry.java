/*
 * Keeps one process-wide, lazily loaded list of station groups, built from a string-array resource
 * and sorted with GroupComparator. Each lookup first calls loadGroups, which fills the shared list
 * only when it is empty, so clearCache makes the next lookup rebuild it. Lookups scan the list in
 * order and return 0, an empty string, false or an empty list when nothing matches.
 */
package app.config;

import android.content.Context;

import com.mellabex.radionet.R;

import com.mellabex.radionet.comparators.GroupComparator;

import java.util.ArrayList;
import java.util.Collections;

abstract public class GroupRegistry {
	private static ArrayList groups = new ArrayList();

	public static void clearCache() {
		groups.clear();
	}

	static int findGroupId(Context context, int cityId) {
		loadGroups(context);

		// Groups are scanned in sorted order, so a city listed in several groups resolves to the
		// first of them.
		for (StationGroup group : (ArrayList<StationGroup>) groups)
			for (Integer eachCityId : (ArrayList<Integer>) group.cityIds)
				if (eachCityId == cityId)
					return group.groupId;

		return 0;
	}

	public static boolean isInGroup(Context context, int groupId, int cityId) {
		// -1 means no group filter, so every city matches and the groups are not loaded.
		if (groupId == -1)
			return true;

		loadGroups(context);

		for (StationGroup group : (ArrayList<StationGroup>) groups)
			if (group.groupId == groupId) {
				for (Integer eachCityId : (ArrayList<Integer>) group.cityIds)
					if (eachCityId == cityId)
						return true;

				// Group ids are taken as unique, so the scan stops at the first group with this id
				// even when the city is not in it.
				break;
			}

		return false;
	}

	private synchronized static void loadGroups(Context context) {
		if (groups == null || groups.size() == 0) {
			ArrayList nodes = new ArrayList();
			String[] nodeDefs = context.getResources()
					.getStringArray(2130903055);

			for (String node : nodeDefs)
				nodes.add(new StationGroup(node));

			Collections.sort(nodes, new GroupComparator());
			groups = nodes;
		}
	}

	static String findGroupNameByCity(Context context, int cityId) {
		loadGroups(context);

		for (StationGroup group : (ArrayList<StationGroup>) groups)
			for (Integer eachCityId : (ArrayList<Integer>) group.cityIds)
				if (cityId == eachCityId)
					return group.name;

		return "";
	}

	public static String getGroupName(Context context, int groupId) {
		loadGroups(context);

		for (StationGroup group : (ArrayList<StationGroup>) groups)
			if (group.groupId == groupId)
				return group.name;

		return "";
	}

	public static ArrayList getChildGroups(Context context, int parentId) {
		loadGroups(context);
		ArrayList result = new ArrayList();

		for (StationGroup group : (ArrayList<StationGroup>) groups)
			if (group.parentId == parentId)
				result.add(group);

		return result;
	}
}
