/*
 * Parses one group definition of pipe-delimited fields: 0 id, 1 name, 2 parent id, 3 city id list;
 * any failure is logged and later fields keep their defaults.
 */
package app.config;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class StationGroup {
	public int groupId;
	public String name;
	public int parentId;
	ArrayList cityIds;

	StationGroup(String groupDef) {
		if (groupDef == null)
			return;

		try {
			PipeDelimitedSettings groupDefNode = new PipeDelimitedSettings(groupDef);

			groupId = groupDefNode.getIntOr(0, 0);
			name = groupDefNode.getStringOr(1, "");
			parentId = groupDefNode.getIntOr(2, 0);
			cityIds = groupDefNode.getIntList(3);
		} catch (Throwable e) {
			PlayerUi.logError(e);
		}
	}
}
