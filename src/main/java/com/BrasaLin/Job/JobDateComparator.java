/*
 * Orders job records by creation time, earliest first, for sorting; a null record compares equal
 * to anything.
 */
package com.BrasaLin.Job;

import java.util.Comparator;

public class JobDateComparator implements Comparator {

	public int compareByCreatedTime(JobRecord r1, JobRecord r2) {
		if (r1 == null || r2 == null) {
			return 0;
		}
		return r1.getCreatedTime().compareTo(r2.getCreatedTime());
	}

	@Override
	public int compare(Object a, Object b) {
		return compareByCreatedTime((JobRecord) a, (JobRecord) b);
	}

}
