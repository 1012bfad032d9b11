/*
 * Console implementation of IfaceVerbose: it prints a message to standard output when the
 * configured verbosity reaches the message's level. It returns the message length, or 0 when the
 * message is suppressed.
 */
package pritadex.web;

public class SimpleVerbose implements IfaceVerbose {
	private int verbosity = 1;

	public SimpleVerbose(int verbo) {
		// A negative value is clamped to 0, which silences every level, since the lowest level is
		// 1.
		if (verbo < 0)
			verbo = 0;
		verbosity = verbo;
	}

	private int verbose_in(String msg, int level) {
		int retorno = 0;

		if (verbosity >= level) {
			System.out.println(msg);
			retorno = msg.length();
		}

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
}
