/*
 * Holds one guide point's id, its distance as a number and as text, and a distance unit. The
 * no-argument constructor marks every field unset (-1 or null). copy and duplicate both return a
 * clone cast to GuidePointInfo.
 */
package jp.selvedex.huddevelopkit.command;

import jp.selvedex.huddevelopkit.HUDConstants;

/**
 * guide point information class
*/
public class GuidePointInfo extends CloneableData{
	public int guidePointId; 
	public int distance; 
	public String distanceText;
	public HUDConstants.DistanceUnit distanceUnit;

	public GuidePointInfo(){
		super();
		guidePointId =-1;
		distance =-1;
		distanceText =null;
		distanceUnit = null;
	}
	public GuidePointInfo(
			int _guidePointID,
			int _distanceInt,
			String _distanceStr, 
			HUDConstants.DistanceUnit _distanceUnit
			){
		super();
		guidePointId = _guidePointID;
		distance =_distanceInt;
		distanceText =_distanceStr;
		distanceUnit = _distanceUnit;
	}
	
	public GuidePointInfo copy(){
		return (GuidePointInfo)clone();
	}
	
	@Override
	public Object duplicate() {
		return copy();
	}
}
