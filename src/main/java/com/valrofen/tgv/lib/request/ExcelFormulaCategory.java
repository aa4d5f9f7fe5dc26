package com.valrofen.tgv.lib.request;

/**
 * Data structure for lists of formulae. Provides title, formulae, and
 * descriptions of formulae.
 */
public class ExcelFormulaCategory {
	private String title;
	private String[] formulae;
	private String[] descriptions;

	/**
	 * Default constructor.
	 *
	 * @param aTitle title of formula group.
	 * @param aFormulae list of formulae.
	 * @param aDescriptions formulae descriptions.
	 */
	public ExcelFormulaCategory(String aTitle, String[] aFormulae, String[] aDescriptions) {
		// The arrays are kept by reference, so later changes by the caller show through the
		// getters.
		title = aTitle;
		formulae = aFormulae;
		descriptions = aDescriptions;
	}

	/** Get title for formula group. */
	public String getTitle() {
		return title;
	}

	/**
	 * Get formula for {@code n}-th element (0-based).
	 *
	 * @param n formulae index.
	 *
	 * @return formula string where formulae pointer obtained by requesting n exists,
	 * otherwise null.
	 */
	public String getFormula(int n) {
		// Only the upper bound is checked: an index at or past the end returns null, while a
		// negative index throws ArrayIndexOutOfBoundsException.
		return n < formulae.length ? formulae[n] : null;
	}

	/**
	 * Get description for {@code n}-th element (0-based).
	 *
	 * @param n <code>int</code> specifying the 0-based index of matching formula,
	 * for which description to return.
	 *
	 * @return formula description where pointer obtained by requesting n exists,
	 * otherwise null.
	 */
	public String getDescription(int n) {
		// Descriptions may be fewer than formulae; an index past their end returns null.
		return n < descriptions.length ? descriptions[n] : null;
	}

	/**
	 * Get number of formulae in this structure.
	 *
	 * @return integer value specifying the number of formulae in this structure.
	 */
	public int getSize() {
		// Counts formulae only; the descriptions array may differ in length.
		return formulae.length;
	}
}
