/*
 * The start: runs HostSession under Robolectric with the user's steps as arguments.
 */
package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
	public static void main(String[] args) {
		System.setProperty("steps", String.join(",", args));
		Result result = JUnitCore.runClasses(HostSession.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
