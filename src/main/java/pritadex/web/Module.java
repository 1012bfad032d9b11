/*
 * Base class for web modules served by a native host, which passes a long request handle used to
 * read GET and POST parameters, the path and cookies, and to send raw bytes. Each instance appends
 * itself at construction to a static singly linked list, in creation order. Logging goes through
 * verbose_in, which filters by the verbosity level read in initModule and prefixes the class name.
 * responseTXT sends a plain-text header and then the body.
 */
package pritadex.web;

abstract public class Module implements IfaceModule, IfaceVerbose {
	public native String getGETparam(long req, String var, int pos);
	public native String getPOSTparam(long req, String var, int pos);
	public native String getPATH(long req);
	public native String getCoockieParam(long req, String var);
	public native boolean sendBytes(long req, byte[] bytes, int size);
	public native int verbose(String msg);

    protected Module next = null;
    /**
     * Head of the module list; each constructor walks to the tail, one step per module already
     * created.
     */
    private static Module modules = null;

    public Module() {
        if (modules == null)
            modules = this;
        else {
            Module m = modules;
            while (m.next != null)
                m = m.next;
            m.next = this;
        }
    }

	/**
	 * At the default of 1 only FATAL messages pass until initModule reads a verbosity parameter.
	 */
	private int verbosity = 1;

	// estaticos
	static {
		System.out.println("pritaDex Module");

		String libPath = System.getProperty("java.library.path");
		System.out.println("java.library.path = '" + libPath + "'");

		libPath = System.getProperty("java.class.path");
		System.out.println("java.class.path = '" + libPath + "'");

		System.loadLibrary("modjava");
	}

	private int verbose_in(String msg, int level) {
		int retorno = 0;

		// Levels run from 1 (FATAL) to 5 (DEBUG). For example, verbosity 3 lets FATAL, ERROR and
		// WARN through. A suppressed message returns 0.
		if (verbosity >= level)
			retorno = verbose("|"+this.getClass().getName()+"| " + msg);

		return retorno;
	}

	public int verboseFATAL(String msg) {
		return verbose_in(msg, 1);
	}

	public int verboseERROR(String msg) {
		return verbose_in(msg, 2);
	}

	public int verboseWARN(String msg) {
		return verbose_in(msg, 3);
	}

	public int verboseINFO(String msg) {
		return verbose_in(msg, 4);
	}

	public int verboseDEBUG(String msg) {
		return verbose_in(msg, 5);
	}

	/**
	 * params holds name/value pairs: a name at an even index and its value next to it. The first
	 * match wins. For {"verbosity","4","x"} the unpaired trailing "x" is ignored. A null array or
	 * a missing name returns "".
	 */
	protected String getParam(String[] params, String name) {
		if (params == null)
			return "";

		for(int i=0; i+1<params.length; i+=2) {
			if (params[i].equals(name))
				return params[i+1];
		}
		return "";
	}

	public void initModule(String[] params) {
		// gerais
		if (params == null) {
			verbose("Sem parametros.");
			return;
		}

	    // verbosity
	    String strVerbosity = getParam(params, "verbosity");
	    // A missing or non-numeric value fails to parse, which leaves verbosity unchanged.
	    try {
		    verbosity = Integer.parseInt(strVerbosity);
	    } catch(NumberFormatException e) {}
	    // This goes through verbose directly, so it is printed at every level.
	    verbose("verbosity = "+verbosity);

		// mostra todos parametros
	    verboseDEBUG("Params:");
	    // Listed only when verbosity is 5 or more.
	    for(int i=0; i+1<params.length; i+=2) {
	        verboseDEBUG("\t'" + params[i] + "' = '" + params[i+1] + "'");
	    }
	}

    public void finalizeModule() {
        verboseINFO("finalizeModule");
    }

    protected int responseTXT(int req, String text) {
		// The return value counts characters, while Content-Length counts bytes in the default
		// charset. These can differ: "é" is 1 character but 2 bytes in UTF-8.
		int retorno = text.length();
		byte[] body = text.getBytes();
		String header  = "Content-Type: text/plain\r\n"+
			"Content-Length: "+body.length+"\r\n"+
			"\r\n";

		byte[] b = header.getBytes();
		// The header, ending in a blank line, must be sent before the body.
		sendBytes(req, b, b.length);

		sendBytes(req, body, body.length);

		return retorno;
    }
}
