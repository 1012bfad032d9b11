/*
 * Tests Module by running the Hello example in a child JVM with CGI-style environment variables
 * and a POST body on standard input. Also checks module chaining and how initModule's verbosity
 * level filters log calls, which return the logged line's length or 0 when suppressed.
 */
package pritadex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class ModuleTest {
	static class M extends Module {
		public int request(int req) {
			return 0;
		}
	}

	@Test
	public void exampleServesARequest() throws Exception {
		byte[] post = "msg=ol%C3%A1+a&msg=b".getBytes(StandardCharsets.UTF_8);
		// The source file runs directly against target/classes, and verbosity 4 lets its INFO line
		// reach standard error.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
			"-Djava.library.path=target", "-cp", "target/classes", "examples/Hello.java", "verbosity", "4");
		Map<String, String> env = pb.environment();
		env.put("QUERY_STRING", "x=1&name=Ana+Lu&name=Rita");
		env.put("PATH_INFO", "/hello");
		env.put("HTTP_COOKIE", "a=1; user=rui");
		env.put("CONTENT_LENGTH", "" + post.length);
		Process p = pb.start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(post);
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());

		// Only the first value of each repeated parameter is used, with + and UTF-8 percent
		// escapes decoded; Content-Length counts bytes, so á adds two.
		String body = "Hello Ana Lu (user rui) at /hello: olá a\n";
		String headers = "Content-Type: text/plain\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n";
		assertTrue(out, out.endsWith(headers + body));
		String log = new String(p.getErrorStream().readAllBytes());
		assertTrue(log, log.contains("|Hello| path /hello\n"));
	}

	@Test
	public void modulesChainInConstructionOrder() {
		M a = new M(), b = new M(), c = new M();
		assertSame(b, a.next);
		assertSame(c, b.next);
	}

	@Test
	public void initModuleSetsVerbosity() {
		M m = new M();
		m.initModule(null);
		assertEquals(0, m.verboseERROR("e"));
		// FATAL still prints at the default level, returning the length of the line with its
		// |class name| prefix.
		assertEquals(("|" + M.class.getName() + "| f").length(), m.verboseFATAL("f"));

		m.initModule(new String[] {"verbosity", "3"});
		assertTrue(m.verboseWARN("w") > 0);
		assertEquals(0, m.verboseINFO("i"));

		m.initModule(new String[] {"verbosity", "x"});
		assertTrue(m.verboseWARN("w") > 0);

		m.initModule(new String[] {"a", "b", "verbosity"});
		assertTrue(m.verboseWARN("w") > 0);
	}

	@Test
	public void simpleVerboseFiltersByLevel() {
		SimpleVerbose v = new SimpleVerbose(2);
		assertEquals(5, v.verboseERROR("error"));
		assertEquals(0, v.verboseWARN("warn"));
		// SimpleVerbose returns the bare message length, and a negative level silences even FATAL.
		assertEquals(0, new SimpleVerbose(-1).verboseFATAL("fatal"));
	}
}
