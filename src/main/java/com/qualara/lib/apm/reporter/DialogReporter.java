/*
 * Collects evil-method issues in a bounded queue and shows them together in one dialog on the main
 * thread. Each report call reschedules a delayed show task. That task drains the whole queue into
 * a single text report and shows it in a ReportDialogFragment on the top FragmentActivity, or
 * reschedules itself when it cannot. Starting and trace reporting do nothing here.
 */
package com.qualara.lib.apm.reporter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.qualara.lib.apm.APMOptions;
import com.qualara.lib.apm.R;
import com.qualara.lib.apm.helper.ActivityLifeCycleListener;
import com.qualara.lib.apm.trace.TraceBean;
import com.qualara.lib.apm.util.VersionUtils;
import com.dalvenix.core.log.L;
import com.tencent.matrix.report.Issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogReporter implements IReporter {

    /**
     * The queue is filled by report on the caller's thread and drained by the show task on the
     * main thread. ArrayBlockingQueue is thread-safe for both.
     */
    private Queue<Issue> mIssueQueue;
    /**
     * Bound to the main looper so the show task can work with fragments and views.
     */
    private Handler mHandler;
    /**
     * Runs on the main thread two seconds after the last schedule. It opens a new dialog only when
     * none with the same tag is attached, so issues that arrive while one is open stay queued
     * until it is closed.
     */
    private Runnable mShowReportRunner = new Runnable() {
        @Override
        public void run() {
            Activity activity = ActivityLifeCycleListener.getTopActivity();
            // Only a FragmentActivity can hold the report dialog; any other top waits like none.
            if (activity instanceof FragmentActivity) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(ReportDialogFragment.TAG) == null) {
                    List<Issue> issueList = new ArrayList<>();
                    // Draining everything at once lets one dialog carry every queued issue, in
                    // arrival order.
                    while (!mIssueQueue.isEmpty()) {
                        issueList.add(mIssueQueue.poll());
                    }

                    ReportDialogFragment.newInstance(printEvil(issueList)).show(fragmentActivity.getSupportFragmentManager(), ReportDialogFragment.TAG);
                    return;
                }
            }
            // No fitting top activity or a report dialog is still showing: retry later
            tryToShowReport();
        }
    };

    public DialogReporter() {
        // With a capacity of five, offer refuses a sixth issue while five are waiting, so extra
        // issues are dropped instead of blocking the reporter.
        mIssueQueue = new ArrayBlockingQueue<>(MAX_ISSUE_NUM);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void start(APMOptions apmOptions) {

    }

    @Override
    public void report(Issue issue) {
        // Issues with any other tag are ignored and never queued.
        if (!issue.getTag().equals("Trace_EvilMethod")) {
            return;
        }
        // When the queue is full, offer returns false and this issue is discarded.
        mIssueQueue.offer(issue);
        tryToShowReport();
    }

    @Override
    public void report(TraceBean traceBean) {

    }


    private void tryToShowReport() {
        // Removing the pending task first makes this a debounce. Three issues reported within two
        // seconds of each other give a single show run, two seconds after the third.
        mHandler.removeCallbacks(mShowReportRunner);
        mHandler.postDelayed(mShowReportRunner, 2 * 1000);
    }

    private String printEvil(List<Issue> issueList) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("IssueList:\n");
        // Issues are numbered from zero, so two issues give an "[Issue0]" section and then an
        // "[Issue1]" section under the header.
        for (int i = 0; i < issueList.size(); i++) {
            stringBuilder.append(String.format("[Issue%d]\n", i)).append(printEvil(issueList.get(i))).append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Formats one issue's JSON content as labelled lines. Scene, cost, stackKey and stack are read
     * with getString, which throws if the key is absent. Usage, fps and threadStack are printed
     * only when present.
     */
    private String printEvil(Issue issue) {
        JSONObject jsonObject = issue.getContent();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format(">>> Evil(%s) happens!! <<\n", issue.getTag()));
        try {
            stringBuilder.append("|* scene: ").append(jsonObject.getString("scene")).append("\n");
            stringBuilder.append("|* [CPU]").append("\n");
            if (jsonObject.has("usage")) {
                stringBuilder.append("|*\t\tusage: ").append(jsonObject.getString("usage")).append("\n");
            }
            stringBuilder.append("|* [doFrame]").append("\n");
            if (jsonObject.has("fps")) {
                stringBuilder.append("|*\t\tfps: ").append(jsonObject.getString("fps")).append("\n");
            }
            stringBuilder.append("|*\t\tcost: ").append(jsonObject.getString("cost")).append("\n");
            stringBuilder.append("|* [Trace]").append("\n");
            stringBuilder.append("|*\t\tStackKey: ").append(jsonObject.getString("stackKey")).append("\n");
            stringBuilder.append("|*\t\tStack: ").append(jsonObject.getString("stack")).append("\n");
            if (jsonObject.has("threadStack")) {
                stringBuilder.append("|*\t\tThreadStack: ").append(jsonObject.getString("threadStack")).append("\n");
            }
        } catch (JSONException e) {
            // A missing required key stops the listing at that point, but the text built so far is
            // kept and still closed with the separator line.
            e.printStackTrace();
        }
        stringBuilder.append("=========================");
        return stringBuilder.toString();
    }

    private static final int MAX_ISSUE_NUM = 5;

    /**
     * A non-cancelable dialog that shows a prebuilt report string together with the client version
     * text, and is closed by its button.
     */
    public static class ReportDialogFragment extends DialogFragment {
        public static final String TAG = "ReportDialogFragment";

        private static final String KEY_ISSUE = "issue";
        private String mIssue = "";

        private TextView mInfoView;
        private TextView mContentTextView;
        protected View mContentView;

        /**
         * The report text travels in the arguments bundle, so it is still there if the fragment is
         * recreated.
         */
        public static ReportDialogFragment newInstance(String issueJsonString) {
            Bundle bundle = new Bundle();
            ReportDialogFragment fragment = new ReportDialogFragment();
            bundle.putString(KEY_ISSUE, issueJsonString);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            L.debug("BaseDialogFragment", "onCreateView: " + this);
            // The order matters: arguments are read first, then the layout is inflated, and only
            // then do findView and setView run, since both need mContentView.
            initBefore();
            mContentView = inflater.inflate(getContentViewId(), container, false);
            findView();
            setView();
            setListener();
            return mContentView;
        }

        public int getContentViewId() {
            return R.layout.apm_dialog_reporter;
        }

        public void initBefore() {
            Bundle args = getArguments();
            if (args != null) {
                mIssue = args.getString(KEY_ISSUE);
            }
            // Back presses and outside taps do not dismiss the dialog.
            setCancelable(false);
        }

        public void findView() {
            mInfoView = (TextView) findViewById(R.id.tv_info);
            mContentTextView = (TextView) findViewById(R.id.tv_apm_content);
        }

        public void setView() {
            mInfoView.setText(VersionUtils.getClient());
            mContentTextView.setText(mIssue);
            findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing removes the tagged fragment, which lets the next show run open a
                    // fresh dialog for queued issues.
                    dismissAllowingStateLoss();
                }
            });
        }

        public void setListener() {

        }

        /**
         * Returns null until onCreateView has inflated the layout.
         */
        public View findViewById(int id) {
            return mContentView != null ? mContentView.findViewById(id) : null;
        }

    }


}
