/*
 * Checks that WebRequester delivers request fields to the Host server unchanged through both an
 * XML and a JSON request, and that it parses the server's answers. It also checks that an
 * unreachable server is reported as RequestException.ConnectionException.
 */
package com.garridex.webrequest;

import static org.junit.Assert.assertEquals;

import com.garridex.webrequest.config.DeviceConfiguration;
import com.garridex.webrequest.request.ConfigurationRequest;
import com.garridex.webrequest.request.DeviceConfigurationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class WebRequesterTest {

	@Test
	public void xmlSenderContentReachesServerEscaped() throws Exception {
		ConfigurationRequest req = new ConfigurationRequest();
		req.setRequestUrl(Host.server().getAddress() + "/MobileRequest.ashx");
		req.setAffiliateName("Garridex");
		// Characters special in XML must arrive unchanged once the server parses the body, which
		// needs them escaped on the way.
		req.setPlatformID("a&b <c> \"d\" 'e'");
		req.setApplicationVersion("4.2.1500");
		WebRequester requester = WebRequester.getInstance();
		// The shared instance may hold an earlier configuration answer; clearing it makes this
		// request reach the server.
		requester.clearCache();
		assertEquals("https://store.example/", requester.makeConfigurationRequest(req).getBundle().getString("WebstoreURL"));
		Map<String, String> body = Host.server().lastBody("/MobileRequest.ashx");
		assertEquals("a&b <c> \"d\" 'e'", body.get("PlatformID"));
		assertEquals("4.2.1500", body.get("ApplicationVersion"));
		// The test does not set PlatformOS, so the request supplies it.
		assertEquals("Android", body.get("PlatformOS"));
	}

	@Test
	public void jsonSenderContentReachesServerEscaped() throws Exception {
		DeviceConfigurationRequest req = new DeviceConfigurationRequest();
		req.setRequestUrl(Host.server().getAddress() + "/DeviceConfiguration.ashx");
		req.setPlatformID("00000000-0000-0000-0000-000000004201");
		// Quotes, a backslash, braces and non-ASCII letters test JSON escaping and text encoding
		// together.
		req.setApplicationVersion("4.2 \"beta\" \\ {x} \u0141\u00f3d\u017a \u8aad\u66f8");
		DeviceConfiguration config = WebRequester.getInstance().makeDeviceConfigurationRequest(req);
		assertEquals("Garridex", config.getAffiliate());
		assertEquals("Garridex Store", config.getExtras().get("StoreName"));
		assertEquals("4.2 \"beta\" \\ {x} \u0141\u00f3d\u017a \u8aad\u66f8", Host.server().lastBody("/DeviceConfiguration.ashx").get("ApplicationVersion"));
	}

	@Test(expected = RequestException.ConnectionException.class)
	public void unreachableServerIsAConnectionFailure() throws Exception {
		DeviceConfigurationRequest req = new DeviceConfigurationRequest();
		// Nothing normally listens on loopback port 1, so the connection is refused.
		req.setRequestUrl("http://127.0.0.1:1/DeviceConfiguration.ashx");
		WebRequester.getInstance().makeDeviceConfigurationRequest(req);
	}
}
