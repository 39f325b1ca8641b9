/* Stand-in for JAI's javax.media.jai.operator.TransposeType (Java Advanced Imaging): the enumerated kind of a transpose. */
package javax.media.jai.operator;

public final class TransposeType {

	private final String name;
	private final int value;

	TransposeType(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public int getValue() { return value; }

	public boolean equals(Object o) {
		return o instanceof TransposeType && ((TransposeType) o).value == value;
	}

	public int hashCode() { return value; }
	public String toString() { return name; }
}
