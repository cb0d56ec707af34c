// Stand-in for the internal deep-learning framework's self test (not part of this program's sources and
// served by no registry); its launcher button is disabled. It only says that the framework is absent.
package com.deeplearning.tests;

public class Tests {
	public static void runDeepLearningTest() throws Exception {
		throw new UnsupportedOperationException("The deep-learning framework is not part of this build");
	}
}
