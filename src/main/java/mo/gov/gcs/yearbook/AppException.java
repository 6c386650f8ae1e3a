/*
 * Default uncaught-exception handler installed by AppContext: it prints the throwable's stack
 * trace, then passes it to the handler that was the default when the instance was created.
 * shouldHandle returns false, so every throwable is forwarded.
 */
package mo.gov.gcs.yearbook;

public class AppException implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler _sys_handler;

    private AppException() {
        setup();
    }

    private void setup() {
        // Captured at construction, before AppContext installs this instance, so it holds the
        // previous default handler.
        _sys_handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static AppException newInstance() {
        return new AppException();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();

        if (!shouldHandle(throwable)) {
            defaultHandler(thread, throwable);
        }
    }

    private void defaultHandler(Thread thread, Throwable throwable) {
        if (_sys_handler == null) {
            _sys_handler = Thread.getDefaultUncaughtExceptionHandler();
        }

        _sys_handler.uncaughtException(thread, throwable);
    }

    private boolean shouldHandle(Throwable throwable) {
        return false;
    }
}
