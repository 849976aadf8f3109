/*
 * Starts stubs/AlmaStub.java once per class as a child JVM, builds one shared AlmaWebServices
 * client from the address that process prints, and checks that invoke returns the text the server
 * builds from the login, service path, function name and parameters.
 */
package com.meltevio.alma.sdk;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the library against the stand-in server of stubs/, started on a free port.
 */
public class AlmaWebServicesTest {

	private static Process stub;
	private static AlmaWebServices ws;

	@BeforeClass
	public static void startStub() throws Exception {
		// Port argument 0 lets the server pick a free port, and its stderr is inherited so that
		// server failures show in the test output.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AlmaStub.java", "0", "secret")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line, and the base URL is taken as the text
		// after that line's last space.
		String ready = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		ws = AlmaWebServices.create(ready.substring(ready.lastIndexOf(' ') + 1), "lib", "secret", "XY");
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Test
	public void searchesCoursesWithParametersInOrder() throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		params.put(AlmaWebServices.INPUT_PARAM_CQL, "title=math");
		params.put(AlmaWebServices.INPUT_PARAM_FROM, "0");
		params.put(AlmaWebServices.INPUT_PARAM_TO, "10");
		// The expected arg0 to arg2 follow the insertion order kept by the LinkedHashMap, and the
		// institution code comes before the user.
		assertEquals("XY/lib CourseWebServices.searchCourseInformation(arg0=title=math, arg1=0, arg2=10)",
				ws.invoke(AlmaWebServices.COURSE_WS, AlmaWebServices.COURSE_SEARCH_METHOD, params));
	}

	@Test
	public void reachesServicesUnderRepository() throws Exception {
		assertEquals("XY/lib repository/UserWebServices.getUserDetails(arg0=jdoe)",
				ws.invoke(AlmaWebServices.GET_USER_DETAILS_WS_LINK, AlmaWebServices.GET_USER_DETAILS,
						Collections.singletonMap(AlmaWebServices.INPUT_PARAM_1, "jdoe")));
	}
}
