// Stand-in for the A-Z contact list sample (com.example.sortlistview), which no registry serves:
// one contact row (name, equid, and the letter it sorts under).
package com.example.sortlistview;

public class SortModel {
	private String name;
	private String equid;
	private String sortLetters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEquid() {
		return equid;
	}

	public void setEquid(String equid) {
		this.equid = equid;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
