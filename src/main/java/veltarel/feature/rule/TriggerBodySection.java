/*
 * Splits generated script text into numbered sections and renders them back. parse takes each body
 * that sits between the START and END markers. getHeader ends with START and getFooter begins with
 * END, so toString output parses back to the same id and body as long as the body holds neither
 * marker. Placeholders in a body are filled per call by toString(String[]), and rank is only
 * stored.
 */
package veltarel.feature.rule;

import java.util.Vector;

public class TriggerBodySection {

	/**
	 * START begins with a space, and parse uses that space to find where the id word ends.
	 */
	private final static String START = " $*/\n";
	private final static String END = "\n/*$ ";

	/**
	 * Splits a generated script into its numbered sections. The section id is
	 * the word right before the start marker.
	 */
	public static TriggerBodySection[] parse(String s) {
		TriggerBodySection section;
		Vector<TriggerBodySection> v = new Vector<TriggerBodySection>();
		int end = 0;
		int start;
		int nStart;
		do {
			section = null;
			// Each search resumes at the previous END, so sections are read in order; indexOf
			// gives -1 once no START is left, the test fails and the loop ends.
			start = s.indexOf(START, end);
			if (start >= end) {
				end = s.indexOf(END, start);
				if (end >= start) {
					nStart = s.lastIndexOf(" ", start - 1);
					String id = s.substring(nStart + 1, start);
					String body = s.substring(start + START.length(), end);
					// An id that is not a number throws NumberFormatException out of parse.
					int idNum = Integer.parseInt(id);
					section = new TriggerBodySection(idNum, body);
					v.add(section);
				}
			}
		} while (section != null);
		return v
				.toArray(new TriggerBodySection[v.size()]);
	}

	public TriggerBodySection(int id, String body) {
		super();
		this.id = id;
		this.body = body;
	}

	public final int id;

	public final String body;

	private int rank;

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getHeader() {
		return "\n/* This is an automatically generated script. Do not alter it! \n"
			+ "   Start of section " + this.id + START;
	}

	public String getFooter() {
		return "\n/*$ " + this.id + " End of section\n"
			+ "   This is an automatically generated script. Do not alter it! */\n";
	}

	@Override
	public String toString() {
		return this.toString(null);
	}

	/**
	 * Returns the section with header and footer; the placeholders %P1, %P2, ...
	 * in the body are replaced by the corresponding non-null parameters.
	 */
	public String toString(String[] params) {
		StringBuffer sb = new StringBuffer(this.body);
		// Going from the highest index down replaces %P10 before %P1, which would otherwise match
		// its first three characters; a null entry leaves its placeholder in the body.
		for (int i = (params == null) ? -1 : params.length - 1; i >= 0; i--) {
			if (params[i] != null) {
				sb = this.replace(sb.toString(), "%P" + Integer.toString(i + 1), params[i]);
			}
		}
		return this.getHeader() + sb.toString() + this.getFooter();
	}

	private StringBuffer replace(String s, String search, String replacement) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int end;
		while ((end = s.indexOf(search, start)) >= start) {
			sb.append(s.substring(start, end) + replacement);
			start = end + search.length();
		}
		sb.append(s.substring(start));
		return sb;
	}
}
