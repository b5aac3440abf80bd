package se.galvolin.davinci.connector;

/**
 * Debug throttling of the connection: extra latency in milliseconds and a fail rate from 0 to 1.
 */
public enum BottleNeckLevel {
	NONE(0, 0, 0);

	private int extraLatencyMin;
	private int extraLatencyMax;
	private double failRate;

	private BottleNeckLevel(int extraLatencyMin, int extraLatencyMax, double failRate) {
		this.extraLatencyMin = extraLatencyMin;
		this.extraLatencyMax = extraLatencyMax;
		this.failRate = failRate;
	}

	public int getExtraLatencyMin() {
		return extraLatencyMin;
	}

	public int getExtraLatencyMax() {
		return extraLatencyMax;
	}

	public double getFailRate() {
		return failRate;
	}
}
