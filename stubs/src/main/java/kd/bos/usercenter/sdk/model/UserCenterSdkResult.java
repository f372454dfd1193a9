// Stand-in for the host platform's kd.bos.usercenter.sdk.model.UserCenterSdkResult: success flag, message, data.
package kd.bos.usercenter.sdk.model;

/**
 * The fields are final; getCurrentProduct gives null data on every failure.
 */
public class UserCenterSdkResult<T> {

    private final boolean success;
    private final String message;
    private final T data;

    public UserCenterSdkResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
