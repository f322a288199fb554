/*
 * Formats decimal-degree coordinates for EXIF GPS tags: hemisphere letters come from the sign, and
 * a rational degrees/minutes/seconds string comes from the magnitude.
 */
package net.eldenix.arthdr;

public class GPS {
	public static String latitudeRef(double latitude) {
		return latitude < 0 ? "S" : "N";
	}

	public static String longitudeRef(double longitude) {
		return longitude < 0 ? "W" : "E";
	}

	/**
	 * Each part is truncated, and seconds are scaled by 1000. For example 35.6895 gives 35, then
	 * minute 41 (from 41.37), then 22.2 s, so about "35/1,41/1,22200/1000,". The sign is dropped,
	 * so latitudeRef or longitudeRef must carry it.
	 */
	public static String convert(double coordinate) {
		StringBuilder builder = new StringBuilder(20);
		coordinate = Math.abs(coordinate);
		int degree = (int) coordinate;
		coordinate *= 60;
		coordinate -= (degree * 60.0d);
		int minute = (int) coordinate;
		coordinate *= 60;
		coordinate -= (minute * 60.0d);
		int second = (int) (coordinate * 1000.0d);

		builder.setLength(0);
		builder.append(degree);
		builder.append("/1,");
		builder.append(minute);
		builder.append("/1,");
		builder.append(second);
		builder.append("/1000,");
		
		return builder.toString();
	}
}
