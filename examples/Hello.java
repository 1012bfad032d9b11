import pritadex.web.Module;

/**
 * A short module; main does the server's part: one request, answered on standard output.
 */
public class Hello extends Module {
	public int request(int req) {
		String path = getPATH(req);
		verboseINFO("path " + path);
		return responseTXT(req, "Hello " + getGETparam(req, "name", 0) + " (user " + getCoockieParam(req, "user")
			+ ") at " + path + ": " + getPOSTparam(req, "msg", 0) + "\n");
	}

	public static void main(String[] args) {
		Hello hello = new Hello();
		hello.initModule(args);
		hello.request(0);
		hello.finalizeModule();
	}
}
