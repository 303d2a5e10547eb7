/*
 * Holds one route's analysis result: the score, the outlier ids and each visit's rank by id. The
 * no-argument form has a null score, which getTooltipText turns into an empty tooltip.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StarFish {
	private final Integer sfi;
	private final List<String> outliers;
	Map<String,Integer> rank=new HashMap<>();
	
	public StarFish()
	{
		this(null,List.of(),List.of());
	}
	public StarFish(Integer starFishIndex, List<String> outliers, List<StarfishUtil.RouteNode> nodes) {
		this.sfi=starFishIndex;
		this.outliers = outliers;
		for (StarfishUtil.RouteNode n: nodes) rank.put(n.id(), n.rank());
	}

	public int getRank(String id) {
		// Ids without a node, including unknown ones, give rank 0.
		return rank.getOrDefault(id, 0);
	}

	public Integer getStarFishIndex() {
		return sfi;
	}
	public List<String> getOutliers() {
		return outliers;
	}
}
