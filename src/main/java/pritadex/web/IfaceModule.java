/*
 * Module lifecycle: initModule with parameters, request calls, then finalizeModule.
 */
package pritadex.web;

public interface IfaceModule {
    void initModule(String[] params);
    void finalizeModule();
	int request(int req);
}
