/*
 * Snaps requested image sizes to fixed buckets, rounding to the nearest entry and clamping at each
 * table's ends.
 */
package com.evsanor.pressreader.android.core.glide;

public final class ImageSizeBuckets {

	private static final int[] smallSizes = new int[]{60, 80, 100, 120, 150, 200, 240, 300, 360, 480, 600, 720, 960, 1200, 1440};
	private static final int[] largeSizes = new int[]{100, 150, 200, 300, 400, 500, 600, 800, 1000};

	public static int nearestSmallSize(int size) {
		if (size <= largeSizes[0]) return largeSizes[0];
		if (size >= largeSizes[largeSizes.length - 1]) return largeSizes[largeSizes.length - 1];

		for (int i = 0; i < largeSizes.length; i++)
			if (largeSizes[i] >= size && i > 0) {
				// Ties go to the lower bucket: 250 sits 50 from both 200 and 300, so 200 is
				// returned, while 260 gives 300.
				if (largeSizes[i] - size < size - largeSizes[i - 1])
					return largeSizes[i];
				else
					return largeSizes[i - 1];
			}
		return largeSizes[0];
	}

	public static int nearestSizeForScale(int size, float scale)
	{
		// When the scaled size exceeds 500 the size becomes 480 divided by scale, e.g. size 400 at
		// scale 2 gives 240 and then 200; otherwise sizes over 1000 are capped at 1000.
		if (size * scale > 500)
			return nearestSmallSize((int) (480f / scale));
		else if (size > 1000)
			return nearestSmallSize(1000);
		else
			return nearestSmallSize(size);

	}

	public static int nearestLargeSize(int size) {
		if (size <= smallSizes[0]) return smallSizes[0];
		if (size >= smallSizes[smallSizes.length - 1]) return smallSizes[smallSizes.length - 1];

		for (int i = 0; i < smallSizes.length; i++)
			if (smallSizes[i] >= size && i > 0) {
				if (smallSizes[i] - size < size - smallSizes[i - 1])
					return smallSizes[i];
				else
					return smallSizes[i - 1];
			}
		return smallSizes[0];
	}
}
