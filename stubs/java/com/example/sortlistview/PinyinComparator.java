// Stand-in for the A-Z contact list sample (com.example.sortlistview), which no registry serves:
// orders contacts by their letter, with "#" last, then by spelling.
package com.example.sortlistview;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		boolean h1 = "#".equals(o1.getSortLetters());
		boolean h2 = "#".equals(o2.getSortLetters());
		if (h1 != h2) {
			return h1 ? 1 : -1;
		}
		int c = o1.getSortLetters().compareTo(o2.getSortLetters());
		if (c != 0) {
			return c;
		}
		CharacterParser p = CharacterParser.getInstance();
		return p.getSelling(o1.getName()).compareTo(p.getSelling(o2.getName()));
	}
}
