// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package apf.event;

import java.util.Map;

public interface IPartHandler {
	void handleLoad(Map<String, String> params);

	void handleUnload();
}
