/*
 * A fragment that lists game servers as themed rows, each with a play button. The host activity
 * must implement OnServersListener: it is told once the view fields are bound, and it receives
 * play clicks. listOne and listTwo start hidden and act as fixed rows. retryTimer polls until
 * listOne has a child, then uses that child's height to build one row per entry of servers in the
 * scroll list. It then shows the scroll view and hides both fixed rows. Row colors come from
 * applyTheme and are set each time a row is bound.
 */
package app.launcher.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renlelio.launcher.R;
import com.renlelio.launcher.json.Server;

import java.util.List;

public class ServersFragment extends Fragment implements View.OnClickListener {
    public List<Server> servers;
    public boolean darkTheme;
    public LayoutInflater inflater;
    public LinearLayout serversScrollList;
    public LinearLayout listOne;
    public LinearLayout listTwo;
    public ScrollView scrollView;
    public OnServersListener listener;
    public CardView announceCard;
    /**
     * Read by bindServer to decide whether each row's progress indicator is shown; rows bound
     * earlier keep their old state.
     */
    public boolean loading;
    /**
     * These four colors are set by applyTheme and read when rows are bound.
     */
    public int backColor;
    public int textColor;
    public int titleColor;
    public int installColor;
    // Waits until the measuring row is laid out, then sizes the scroll list rows to its height
    public CountDownTimer retryTimer = new CountDownTimer(500, 200) {
        public void onTick(long millisUntilFinished) { }

        public void onFinish() {
            // If listOne has no child yet, the timer restarts and retries every 500 ms. servers
            // must be set before it fires, because fillServersList reads its size.
            if (null != listOne && listOne.getChildCount() != 0) {
                // The first child of listOne serves as a measuring row; its laid-out height
                // becomes the fixed height of every scroll list row.
                ConstraintLayout item = (ConstraintLayout) listOne.getChildAt(0);
                fillServersList(servers, serversScrollList, item.getHeight());
                scrollView.setVisibility(View.VISIBLE);
                listOne.setVisibility(View.INVISIBLE);
                listTwo.setVisibility(View.INVISIBLE);
            } else {
                retryTimer.start();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyTheme runs even without arguments, so colors are always initialised, defaulting to
        // the light set when darkTheme stays false.
        if (getArguments() != null) darkTheme = getArguments().getBoolean("param1");
        applyTheme(darkTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_servers, container, false);
        this.inflater = inflater;
        serversScrollList = layout.findViewById(R.id.servers_ll_list_scroll);
        scrollView = layout.findViewById(R.id.servers_scroll);
        listOne = layout.findViewById(R.id.servers_ll_list_1);
        listTwo = layout.findViewById(R.id.servers_ll_list_2);
        // The fixed rows stay hidden until retryTimer has built the scroll list or bindServer
        // shows them.
        listOne.setVisibility(View.INVISIBLE);
        listTwo.setVisibility(View.INVISIBLE);
        announceCard = layout.findViewById(R.id.servers_announce);
        // Called after all view fields are assigned, so the listener can start binding; onAttach
        // has already set listener by this point.
        if (null != listener) listener.onServersLoaded();
        return layout;
    }

    @Override
    public void onClick(View v) {
        // The listener receives the clicked view's id.
        int position = v.getId();
        if (null != listener) listener.onServerPlay(position);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Only updates the stored colors; rows already bound keep their colors until they are bound
     * again.
     */
    public void applyTheme(boolean dark) {
        darkTheme = dark;
        backColor = getResources().getColor(dark ? R.color.colorBackDark : R.color.colorButtonBack);
        textColor = getResources().getColor(dark ? R.color.colorTextWhiteDark : R.color.colorTextGrayDark);
        titleColor = getResources().getColor(dark ? R.color.colorTextPrimary : R.color.colorTextBlack);
        installColor = getResources().getColor(!dark ? R.color.colorTextInstall : R.color.colorBackDark);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnServersListener) {
            listener = (OnServersListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentServersClickListener");
        }
    }

    /**
     * Binds the first child of a fixed row to servers[offset] and shows the row, or hides the row
     * when offset is past the end of the list; servers must not be null.
     */
    public final void bindServer(List<Server> servers, int offset, LinearLayout row) {
        if (null == row) return;
        if (offset < servers.size()) {
            bindServer((ConstraintLayout) row.getChildAt(0), servers, offset);
            row.setVisibility(View.VISIBLE);
        } else {
            row.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reuses existing rows: it adds or removes rows at the front until the child count equals
     * servers.size(), then sizes and binds every row by index. inflater must already be set by
     * onCreateView.
     */
    public final void fillServersList(List<Server> servers, LinearLayout list, int height) {
        int serverNews = servers.size();
        int offset = serverNews - list.getChildCount();
        int i;
        // With 5 servers and 3 rows, offset is 2 and two new rows are inserted at index 0; with 2
        // servers and 3 rows, offset is -1 and one row is removed from index 0.
        if (offset > 0) {
            for (i = 0; i < offset; i++) {
                list.addView(inflater.inflate(R.layout.item_server, null), 0);
            }
        } else if (offset < 0) {
            for (i = offset; i < 0; i++) {
                list.removeViewAt(0);
            }
        }
        // Setting min and max to the same value pins each row to the measured height.
        for (i = 0; i < serverNews; i++) {
            ConstraintLayout server = (ConstraintLayout) list.getChildAt(i);
            server.setMaxHeight(height);
            server.setMinHeight(height);
            bindServer(server, servers, i);
        }
    }

    public final void bindServer(ConstraintLayout parent, List<Server> list, int position) {
        // position must be a valid index into list, or get throws IndexOutOfBoundsException.
        Server server = list.get(position);
        String name = server.getName();
        TextView view = parent.findViewById(R.id.item_server_tv_name);
        view.setText(name);
        view.setTextColor(textColor);
        String title = server.getIp() + " : " + server.getPort();
        view = parent.findViewById(R.id.item_server_tv_title);
        view.setText(title);
        view.setTextColor(titleColor);
        String players = server.getOnline() + "/" + server.getMaxplayers();
        view = parent.findViewById(R.id.item_server_tv_users);
        view.setText(players);
        view.setTextColor(textColor);
        String ping = "ping " + server.getPing();
        view = parent.findViewById(R.id.item_server_tv_ping);
        view.setText(ping);
        view.setTextColor(textColor);
        Button button = parent.findViewById(R.id.item_server_btn_play);
        // The button's tag holds the list position and the fragment handles the click.
        button.setTag(position);
        button.setOnClickListener(this);
        button.setVisibility(View.VISIBLE);
        parent.findViewById(R.id.item_server_progress).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        // A password value of 0 shows the unlocked icon; any other value shows the locked one.
        int icon = server.getPassword() == 0 ? R.drawable.png_unlocked : R.drawable.png_locked;
        Drawable drawable = getResources().getDrawable(icon);
        ImageView imageView = parent.findViewById(R.id.item_server_img_lock);
        imageView.setImageDrawable(drawable);
        parent.findViewById(R.id.item_server_cl2).setBackgroundColor(backColor);
    }

    public interface OnServersListener {
        void onServersLoaded();

        void onServerPlay(int id);
    }
}
