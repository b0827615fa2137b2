/*
 * Holds one guide point's values as public fields. copy() first clones the fields, then gives the
 * copy its own lane list of copied lanes, so changing the copy's lanes leaves the original
 * untouched.
 */
package jp.selvedex.huddevelopkit;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.command.CloneableData;

/**
 * One guide point of a route.
 */
public class DataGuidePoint extends CloneableData {
	public int guidePointID;
	public double latitude;
	public double longitude;
	public String guideName;
	public int image;
	public HUDConstants.RoundAboutGateWay roundaboutInfo;
	public HUDConstants.GuideColor guideColor;
	public String roadNumber;
	public int roadNumberSignboard;
	public ArrayList<DataLane> laneList;

	/**
	 * Copies the lane list too; a null lane stays null.
	 */
	public DataGuidePoint copy() {
		DataGuidePoint d = (DataGuidePoint) clone();
		if (laneList != null) {
			// Without a new list, the shallow clone would share one list with the original. A null
			// laneList stays null in the copy.
			d.laneList = new ArrayList<DataLane>(laneList.size());
			for (DataLane lane : laneList) {
				d.laneList.add(lane == null ? null : lane.copy());
			}
		}
		return d;
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
