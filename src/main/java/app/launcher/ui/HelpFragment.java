/*
 * A fragment that shows a scrollable list of help entries and a WebView that displays a chosen
 * entry from HTML files in the app cache. The host activity must implement OnHelpClickListener. It
 * is told once the view fields exist, and again when an entry is clicked. Visibility starts on the
 * progress bar and moves, through showContent, either to the list or, after a short delay, to the
 * web view.
 */
package app.launcher.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.renlelio.launcher.R;

import java.io.File;

public class HelpFragment extends Fragment implements View.OnClickListener {
    public boolean darkTheme;
    public HelpFragment.OnHelpClickListener listener;
    public LayoutInflater inflater;
    public LinearLayout listContainer;
    public ProgressBar progressBar;
    public ScrollView scrollView;
    public WebView webView;
    public CountDownTimer showTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "param1" argument sets darkTheme; without arguments it stays false.
        if (getArguments() != null) {
            darkTheme = getArguments().getBoolean("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Only the progress bar starts visible. The hidden views are INVISIBLE, so they still
        // occupy layout space.
        View layout = inflater.inflate(R.layout.fragment_helps, container, false);
        this.inflater = inflater;
        progressBar = layout.findViewById(R.id.help_progress);
        progressBar.setVisibility(View.VISIBLE);
        listContainer = layout.findViewById(R.id.helps_ll_list_scroll);
        scrollView = layout.findViewById(R.id.help_scroll);
        scrollView.setVisibility(View.INVISIBLE);
        webView = layout.findViewById(R.id.help_html);
        webView.setVisibility(View.INVISIBLE);
        webView.setNetworkAvailable(false);
        webView.setBackgroundColor(this.getResources().getColor(R.color.colorNull));
        // The callback runs after every view field is assigned, so the listener can use them;
        // onAttach has already set listener by this point in the lifecycle.
        if (null != listener) listener.onHelpsReady();
        return layout;
    }

    /**
     * Hides all three views first and then reveals one. For help_html the web view appears only
     * when the 150 ms timer finishes; any other id shows the list. The timer is created once and
     * reused, and start restarts its countdown.
     */
    public void showContent(int id) {
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        scrollView.setVisibility(View.INVISIBLE);
        if (id == R.id.help_html) {
            if (null == showTimer) {
                showTimer = new DelayedShowTimer(this, 150, 150);
            }
            showTimer.start();
        } else {
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        // A clicked view carries its entry position as an Integer tag. A view without a tag is
        // ignored, and a tag of another type would throw ClassCastException.
        Integer position = (Integer) v.getTag();
        if (null != context && position != null) {
            File cacheDir = context.getCacheDir();
            File htmlDir = new File(cacheDir, "help");
            File html = new File(htmlDir, position + ".html");
            webView.loadUrl("file://" + html.getPath());
            showContent(R.id.help_html);
            if (null != listener) {
                listener.onHelpSelected(position);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // webView is still null if the view was never created.
        if (null != webView) {
            webView.destroy();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails at once rather than
        // leaving listener null.
        if (context instanceof HelpFragment.OnHelpClickListener) {
            listener = (HelpFragment.OnHelpClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentServersClickListener");
        }
    }

    public interface OnHelpClickListener {
        void onHelpSelected(int position);

        void onHelpsReady();
    }
}
