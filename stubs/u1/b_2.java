// Stand-in for Google Play Integrity's manager (the library is not served here and needs Google
// Play on a device). With no store to ask it refuses: every request fails with a c_2 of code -1.
package u1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class b_2 {
    private static String answerToken;
    private static int answerCode = -1;
    private static d_2 lastRequest;

    /** For a test's own call only: the next requests answer this token, or fail with errorCode. */
    public static void answer(String token, int errorCode) {
        answerToken = token;
        answerCode = errorCode;
    }

    /** For a test: the request last asked. */
    public static d_2 lastRequest() {
        return lastRequest;
    }

    public static b_2 a(Context context) {
        return new b_2();
    }

    public Task a(d_2 request) {
        lastRequest = request;
        return answerToken != null ? new Task(new e_2(answerToken), null) : new Task(null, new c_2(answerCode));
    }

    public interface OnSuccess {
        void onSuccess(e_2 response);
    }

    public interface OnFailure {
        void onFailure(Exception exception);
    }

    /** The request's task: its listeners are called back on the main looper. */
    public static class Task {
        private final e_2 response;
        private final c_2 error;

        Task(e_2 response, c_2 error) {
            this.response = response;
            this.error = error;
        }

        public Task d(OnSuccess listener) {
            if (response != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(response));
            }
            return this;
        }

        public Task c(OnFailure listener) {
            if (error != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(error));
            }
            return this;
        }
    }
}
