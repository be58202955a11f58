// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package apf.util;

public class BusinessException extends Exception {
	public final String code;

	public BusinessException(String code, String message) {
		super(message);
		this.code = code;
	}
}
