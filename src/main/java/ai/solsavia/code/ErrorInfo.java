/*
 * Pairs an int code with a message. toString renders them as Error{code=..., msg='...'}.
 */
package ai.solsavia.code;

public class ErrorInfo {
    public int errorCode;
    public String errorMessage;

    public ErrorInfo(int code, String msg) {
        this.errorCode = code;
        this.errorMessage = msg;
    }

    @Override
    public String toString() {
        return "Error{" +
                "code=" + errorCode +
                ", msg='" + errorMessage + '\'' +
                '}';
    }
}
