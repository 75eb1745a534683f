/*
 * Holds one suite file's content as Gson fills it: the array of all cases, the indexes to run, a
 * training flag and a rerun count. getTestCases returns the picked cases in index order.
 */
package com.fennomex.lib.android.activity;

import java.util.ArrayList;

public class TestCases<T> {
	private boolean forTraining = false;
	private String comments;
	private int[] testIdToRun;
	private T[] allTestCasesArr;  // T is either TestCaseXXX or TestCase
		
	private int rerunTestCount = 0;

	public int[] getTestIdsToRun() {
		return this.testIdToRun;
	}
	
	public T[] getAllTestCasesArr() {
		return this.allTestCasesArr;
	}
	
	public ArrayList<T> getTestCases() {
		ArrayList<T> testCases = new ArrayList<>();
		// Each id is an array index, not a case's id field; an id outside the array throws.
		for (int idx : this.testIdToRun) {
			testCases.add(this.allTestCasesArr[idx]);
		}
		return testCases;
	}

	public boolean isForTraining() {
		return this.forTraining;
	}

	public int getRerunTestCount() {
		return this.rerunTestCount;
	}
}
