/*
 * Five logging levels, from FATAL to DEBUG, each returning an int.
 */
package pritadex.web;

public interface IfaceVerbose {
    int verboseFATAL(String msg);
    int verboseERROR(String msg);
    int verboseWARN(String msg);
    int verboseINFO(String msg);
    int verboseDEBUG(String msg);
}
