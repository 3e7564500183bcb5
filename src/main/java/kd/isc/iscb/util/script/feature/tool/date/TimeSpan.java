package kd.isc.iscb.util.script.feature.tool.date;

/**
 * A length of time split into hours, minutes and seconds.
 */
public class TimeSpan {

	private final long millis;

	public TimeSpan(long millis) {
		this.millis = millis;
	}

	public int getHours() {
		return (int) (millis / 3600000L % 24);
	}

	public int getMinutes() {
		return (int) (millis / 60000L % 60);
	}

	public int getSeconds() {
		return (int) (millis / 1000L % 60);
	}
}
