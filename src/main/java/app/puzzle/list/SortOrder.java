/*
 * Sort orders for the puzzle list, each carrying its own label.
 */
package app.puzzle.list;

public enum SortOrder {
	DEFAULT("DEFAULT"),
	ALPHABETICALLY("ALPHABETICALLY"),
	DEFAULT_COMPLETED_LAST("COMPLETED_LAST"),
	MOST_POPULAR_FIRST_COMPLETED_LAST("MOST_POPULAR_FIRST"),
	NEWEST_FIRST_COMPLETED_LAST("NEWEST_FIRST");

	private final String label;

	SortOrder(String label) {
		this.label = label;
	}

	/**
	 * Compares labels ignoring case. Every label is distinct, so this is true only for the same
	 * constant, and a null argument throws.
	 */
	public boolean matchesLabel(SortOrder value) {
		return this.label.equalsIgnoreCase(value.label);
	}
}
