/*
 * Wraps a string that sorts by its stored text but prints through DateValue.formatDefault, so
 * order follows the raw value while display shows the formatted form.
 */
package app.viewer;

public class DisplayString implements Comparable {

	private String value = "";
	
	public DisplayString(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return DateValue.formatDefault(this.value);
	}
	
	@Override
	public int compareTo(Object o) {
		if (!(o instanceof DisplayString)) {
			return 0;
		}
		DisplayString oDS = (DisplayString)o;
		return this.value.compareTo(oDS.value);
	}
	
}
