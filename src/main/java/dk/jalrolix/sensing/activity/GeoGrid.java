/*
 * Buckets position measurements into integer grid cells that are created the first time they are
 * looked up. addHit files a measurement into its cell and records that cell for its timestamp;
 * getCell and getSurroundingCells later read this state back.
 */
package dk.jalrolix.sensing.activity;

import dk.jalrolix.sensing.measurement.PositionMeasurement;
import dk.jalrolix.track.position.WGS84Position;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GeoGrid {
	class Cell {
		List<CellHit> hits = new LinkedList<>();
		private int x;
		private int y;

		public Cell(int x, int y) {
			// Every new cell raises the grid's count, including empty cells that lookups create.
			GeoGrid.this.cellcount++;
			this.x = x;
			this.y = y;
		}

		public void addHit(PositionMeasurement pm) {
			hits.add(new CellHit(pm));
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getHitcount() {
			return hits.size();
		}

		public List<CellHit> getHits() {
			return hits;
		}
	}

	class CellHit {
		private PositionMeasurement pm;

		public CellHit(PositionMeasurement pm) {
			this.pm = pm;
		}
		
		PositionMeasurement getPositionMeasurement() {
			return pm;
		}

	}

	private double scale;
	private Map<Integer, Map<Integer, Cell>> grid = new TreeMap<>();
	/**
	 * Holds the last cell each timestamp was added to; getCell returns null for a timestamp that
	 * was never added.
	 */
	private Map<Long, Cell> cellmap = new TreeMap<>();
	private int cellcount;

	public GeoGrid(double scaleFactor) {
		this.scale = scaleFactor;
		this.cellcount = 0;
	}

	/**
	 * X is the scaled distance to the equator along the same meridian, truncated toward zero, so
	 * with scale 1.0 a distance of 3.7 falls in cell 3.
	 */
	int getGridX(WGS84Position wgs84Position) {
		WGS84Position projection = new WGS84Position(0, wgs84Position.getLongitude(), 0);
		return (int)(scale * wgs84Position.distance2D(projection));
	}

	/**
	 * Y is the scaled distance to the point at the same latitude on the prime meridian.
	 */
	int getGridY(WGS84Position wgs84Position) {
		WGS84Position projection = new WGS84Position(wgs84Position.getLatitude(), 0, 0);
		return (int)(scale * wgs84Position.distance2D(projection));
	}

	Cell getXY(int x, int y) {
		if (!grid.containsKey(x)) {
			grid.put(x, new TreeMap<>());
		}
		if (!grid.get(x).containsKey(y)) {
			grid.get(x).put(y, new Cell(x, y));
		}
		return grid.get(x).get(y);
	}

	public void addHit(Long timestamp, PositionMeasurement pm) {
		int x = getGridX(pm.getPosition());
		int y = getGridY(pm.getPosition());
		Cell cell = getXY(x, y);
		cell.addHit(pm);
		cellmap.put(timestamp, cell);
	}

	public Cell getCell(Long timestamp) {
		return cellmap.getOrDefault(timestamp, null);
	}

	public List<Cell> getSurroundingCells(Cell c, int radius) {
		int x = c.getX();
		int y = c.getY();
		List<Cell> list = new LinkedList<>();
		for (int i = -radius; i <= radius; i++) {
			for (int j = -radius; j <= radius; j++) {
				// Only the centre is skipped, so radius r yields (2r+1)^2 - 1 cells, which is 48
				// for radius 3; any unvisited cell is created empty.
				if (i == j && i==0) continue;
				list.add(getXY(x + i, y + j));
			}
		}
		return list;
	}
	
	public int getCellCount() {
		return this.cellcount;
	}

	public List<Cell> getAllCells() {
		List<Cell> all = new LinkedList<>();
		for (Integer q : grid.keySet()) {
			all.addAll(grid.get(q).values());
		}
		return all;
	}

}
