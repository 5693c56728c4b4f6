/*
 * Stand-in for the system's print screen, which Robolectric lacks: records each print request with
 * its job name and document adapter, and returns a job whose state a caller moves on with finish.
 */
package kz.soltalor.wordy.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class StandInPrintManager {

    /** One print request as the print screen got it. */
    public static final class Request {
        public final String jobName;
        public final PrintDocumentAdapter document;
        private final PrintJobInfo info;

        Request(String jobName, PrintDocumentAdapter document, PrintJobInfo info) {
            this.jobName = jobName;
            this.document = document;
            this.info = info;
        }

        /** Moves the job on, for example to PrintJobInfo.STATE_COMPLETED. */
        public void finish(int state) {
            info.setState(state);
        }
    }

    private static final List<Request> REQUESTS = new ArrayList<>();

    @RealObject
    private PrintManager manager;

    public static List<Request> requests() {
        return REQUESTS;
    }

    @Resetter
    public static void reset() {
        REQUESTS.clear();
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setState(PrintJobInfo.STATE_QUEUED);
        try {
            var constructor = PrintJob.class.getDeclaredConstructor(PrintJobInfo.class, PrintManager.class);
            constructor.setAccessible(true);
            PrintJob job = constructor.newInstance(new PrintJobInfo(info), manager);
            REQUESTS.add(new Request(printJobName, documentAdapter, info));
            return job;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        for (Request request : REQUESTS) {
            if (request.info.getId().equals(printJobId)) return new PrintJobInfo(request.info);
        }
        return null;
    }
}
