/* Stand-in for JAI's javax.media.jai.Histogram (Java Advanced Imaging): per-band bins over [low, high) with mean and standard deviation. */
package javax.media.jai;

public class Histogram {

	private final int[] numBins;
	private final double[] lowValue, highValue;
	private final int[][] bins;

	/**
	 * Unlike JAI, which throws IllegalArgumentException, this stub accepts non-positive bin counts
	 * and a low value not below high.
	 */
	public Histogram(int[] numBins, double[] lowValue, double[] highValue) {
		this.numBins = numBins.clone();
		this.lowValue = lowValue.clone();
		this.highValue = highValue.clone();
		bins = new int[numBins.length][];
		for (int b = 0; b < numBins.length; b++)
			bins[b] = new int[numBins[b]];
	}

	public int[] getBins(int band) { return bins[band]; }

	public double getBinLowValue(int band, int bin) {
		return lowValue[band] + bin * (highValue[band] - lowValue[band]) / numBins[band];
	}

	void countPixel(double[] samples) {
		for (int b = 0; b < bins.length; b++)
			if (samples[b] >= lowValue[b] && samples[b] < highValue[b])
				bins[b][(int) ((samples[b] - lowValue[b]) * numBins[b] / (highValue[b] - lowValue[b]))]++;
	}

	public double[] getMean() {
		double[] mean = new double[bins.length];
		for (int b = 0; b < bins.length; b++) {
			double sum = 0, total = 0;
			for (int i = 0; i < bins[b].length; i++) {
				sum += bins[b][i] * getBinLowValue(b, i);
				total += bins[b][i];
			}
			mean[b] = sum / total;
		}
		return mean;
	}

	public double[] getStandardDeviation() {
		double[] mean = getMean(), sd = new double[bins.length];
		for (int b = 0; b < bins.length; b++) {
			double sum = 0, total = 0;
			for (int i = 0; i < bins[b].length; i++) {
				double d = getBinLowValue(b, i) - mean[b];
				sum += bins[b][i] * d * d;
				total += bins[b][i];
			}
			sd[b] = Math.sqrt(sum / total);
		}
		return sd;
	}
}
