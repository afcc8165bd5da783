package com.evrozo.android.cameraview;

/**
 * Immutable width and height pair: equal when both dimensions match, ordered by area.
 */
public class CameraSize implements Comparable<CameraSize> {
	/**
	 * 字段：宽度。
	 */
	private final int width;
	/**
	 * 字段：高度。
	 */
	private final int height;

	/**
	 * 构造方法：实例化对象。
	 *
	 * @param width  宽度
	 * @param height 高度
	 */
	public CameraSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		if (obj instanceof CameraSize) {
			CameraSize size = (CameraSize) obj;
			return width == size.width && height == size.height;
		}

		return false;

	}

	@Override
	public int hashCode() {
		// assuming most sizes are <2^16, doing a rotate will give us perfect hashing
		return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
	}

	@Override
	public String toString() {
		return new StringBuffer().append(width).append("x").append(height).toString();
	}


	/**
	 * 按分辨率面积比较。
	 */
	@Override
	public int compareTo(CameraSize another) {
		// Different sizes with equal area compare as 0, such as 4x3 and 3x4, and a TreeSet keeps
		// only one of them.
		return width * height - another.width * another.height;
	}
}
