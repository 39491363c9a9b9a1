/*
 * Shows a settings screen with a login field, three switches and a reinstall button, and reports
 * each user change to the hosting context through SettingsListener. onCreate copies the initial
 * values from the arguments bundle into fields. onCreateView then binds the views to those fields
 * and makes this fragment their click and checked-change handler, and applyTheme colors them for
 * light or dark mode. The host must implement SettingsListener or onAttach throws. The save button
 * stays hidden until the login field is focused or tapped.
 */
package app.launcher.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renlelio.launcher.R;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
   /**
    * Set in onAttach and cleared in onDetach; onClick and onCheckedChanged check it for null
    * before calling it.
    */
   public SettingsListener listener;
   public TextView loginLabel;
   public EditText loginInput;
   public Button saveButton;
   public String login;
   public Button reinstallButton;
   public Switch switch1;
   public Switch switch2;
   public Switch switch3;
   public boolean switch1On;
   public boolean switch2On;
   public boolean switch3On;
   public int edition;
   public boolean darkTheme;

   @Override
   public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
      // Recolors the track first so it matches the new state, then passes the view id and checked
      // state to the host; the pattern match limits this to Switch views.
      if (compoundButton instanceof Switch switchCompat) {
         updateSwitchTrack(switchCompat, darkTheme);
         if (listener != null) {
            listener.onSwitchChanged(compoundButton.getId(), compoundButton.isChecked());
         }
      }
   }

   /**
    * Callbacks to the hosting context. onAttach stores it and onDetach() clears it.
    */
   public interface SettingsListener {
      void onLoginSaved(String login);
      void onReinstallClick();
      void onSwitchChanged(int id, boolean isChecked);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_setting, container, false);

      //login
      loginLabel = view.findViewById(R.id.settings_tv_login);
      loginInput = view.findViewById(R.id.settings_et_login);
      loginInput.setText(login);
      loginInput.setOnClickListener(this);
      // Focusing the field shows the hidden save button, just as tapping it does in onClick.
      loginInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
               saveButton.setVisibility(View.VISIBLE);
            }
         }
      });

      loginInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
               // The keyboard's Done key saves the login the same way the save button does;
               // returning false lets the default Done handling still run.
               login = loginInput.getText().toString();
               listener.onLoginSaved(login);
            }
            return false;
         }
      });

      saveButton = view.findViewById(R.id.settings_btn_save);
      saveButton.setOnClickListener(this);
      saveButton.setVisibility(View.INVISIBLE);

      //switches
      switch1 = view.findViewById(R.id.setting_switch1);
      // Each initial state is set before the listeners are attached, so restoring it neither fires
      // onCheckedChanged nor notifies the host.
      switch1.setChecked(switch1On);
      switch2 = view.findViewById(R.id.setting_switch2);
      switch2.setChecked(switch2On);
      switch3 = view.findViewById(R.id.setting_switch3);
      switch3.setChecked(switch3On);
      switch1.setOnCheckedChangeListener(this);
      switch2.setOnCheckedChangeListener(this);
      switch3.setOnCheckedChangeListener(this);

      //reinstall
      reinstallButton = view.findViewById(R.id.settings_btn_reinstall);

      String s;
      // With no arguments, edition keeps the Java default 0 and gets the LITE label. The onCreate
      // default of -1 gives the reinstall label, and only exactly 100 gives FULL.
      if (edition == 100) {
         s = "Удалить версию FULL";
      } else if (edition >= 0) {
         s  = "Удалить версию LITE";
      } else {
         s = "Переустановить Game Launcher";
      }

      reinstallButton.setText(s);
      reinstallButton.setOnClickListener(this);
      // Runs after every view has been found, so the null checks in applyTheme pass and each
      // switch track matches its restored state.
      applyTheme(darkTheme);
      return view;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null) {
         // Defaults when a key is missing are: light theme, edition -1, the first switch on and
         // the other two off; a missing param1 leaves login null.
         darkTheme = getArguments().getBoolean("paramDark", false);
         login = getArguments().getString("param1");
         edition = getArguments().getInt("param2", -1);
         switch1On = getArguments().getBoolean("paramSw1", true);
         switch2On = getArguments().getBoolean("paramSw2", false);
         switch3On = getArguments().getBoolean("paramSw3", false);
      }
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof SettingsListener) {
         listener = (SettingsListener) context;
      } else {
         throw new RuntimeException(context.toString() + " must implement OnFragmentServersClickListener");
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      listener = null;
   }

   @Override
   public void onClick(View view) {
      // Once the fragment is detached, every click is ignored, including the login-field tap that
      // would only show the save button.
      if (listener == null) return;
      switch (view.getId()) {
         case R.id.settings_et_login:
            saveButton.setVisibility(View.VISIBLE);
            break;
         case R.id.settings_btn_save:
            // Reads the field's current text, because the login field is only copied when a save
            // happens.
            login = loginInput.getText().toString();
            listener.onLoginSaved(login);
            break;
         case R.id.settings_btn_reinstall:
            listener.onReinstallClick();
            break;
      }
   }

   /**
    * Can run before onCreateView, because each view is null-checked first and only the color
    * lookup always runs. The parameter shadows the darkTheme field and is never stored, so later
    * track updates from onCheckedChanged still use the field.
    */
   public void applyTheme(boolean darkTheme) {
      int textColor = getResources().getColor(darkTheme ? R.color.colorTextWhiteDark : R.color.colorTextBlack);

      if (loginLabel != null) {
         loginLabel.setTextColor(textColor);
      }

      if (loginInput != null) {
         loginInput.setTextColor(textColor);
         loginInput.setBackgroundResource(darkTheme ? R.drawable.edittext_back_dark : R.drawable.edittext_back);
      }

      styleSwitch(switch1, textColor, darkTheme);
      styleSwitch(switch2, textColor, darkTheme);
      styleSwitch(switch3, textColor, darkTheme);

      if (reinstallButton != null) {
         reinstallButton.setTextColor(textColor);
         reinstallButton.setBackgroundResource(darkTheme ? R.drawable.btn_back_r25_dark : R.drawable.btn_back_r25);
      }
   }

   public final void styleSwitch(Switch switchView, int textColor, boolean darkTheme) {
      if (switchView == null) {
         return;
      }

      switchView.setTextColor(textColor);

      updateSwitchTrack(switchView, darkTheme);
   }

   /**
    * A checked switch gets the same track in both themes; only the unchecked track depends on
    * darkTheme. Unlike styleSwitch, this method expects a non-null view.
    */
   public final void updateSwitchTrack(Switch switchView, boolean darkTheme) {
      if (switchView.isChecked()) {
         switchView.setTrackResource(R.drawable.switch_track_checked);
      } else {
         switchView.setTrackResource(darkTheme ? R.drawable.switch_track_dark : R.drawable.switch_track_light);
      }
   }
}
