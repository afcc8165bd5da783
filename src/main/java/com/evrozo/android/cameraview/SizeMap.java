/*
 * Groups camera sizes by aspect ratio. A size joins the first existing ratio that matches it, and
 * otherwise its own ratio becomes a new key. Each group is a TreeSet ordered by
 * CameraSize.compareTo, which orders by area, smallest first.
 */
package com.evrozo.android.cameraview;

import androidx.collection.ArrayMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class SizeMap {

	private final ArrayMap<AspectRatio, SortedSet<CameraSize>> sizesByRatio = new ArrayMap<>();


	public boolean add(CameraSize size) {
		for (AspectRatio ratio : sizesByRatio.keySet()) {
			if (ratio.matches(size)) {
				final SortedSet<CameraSize> sizes = sizesByRatio.get(ratio);
				// TreeSet membership uses compareTo, so a size whose area equals one already in
				// its ratio group is rejected as a duplicate.
				if (sizes.contains(size)) {
					return false;
				}
				else {
					sizes.add(size);
					return true;
				}
			}
		}


		// None of the existing ratio matches the provided
		SortedSet<CameraSize> sizes = new TreeSet<>();//SortedSet 按照Size 升序排列
		sizes.add(size);
		// The first size of an unmatched shape defines the key that later sizes are matched
		// against.
		sizesByRatio.put(AspectRatio.of(size.getWidth(), size.getHeight()), sizes);

		return true;

	}

	SortedSet<CameraSize> getSizes(AspectRatio ratio) {
		return sizesByRatio.get(ratio);
	}

	/**
	 * The returned key set is a live view of the map, so it changes with later add, remove and
	 * clear calls.
	 */
	Set<AspectRatio> getRatios() {
		return sizesByRatio.keySet();
	}

	boolean isEmpty() {
		return sizesByRatio.isEmpty();
	}

	public void remove(AspectRatio ratio) {
		sizesByRatio.remove(ratio);
	}

	void clear() {
		sizesByRatio.clear();
	}
}
