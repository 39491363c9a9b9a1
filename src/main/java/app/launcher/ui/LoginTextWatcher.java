package app.launcher.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.renlelio.launcher.ActivityInstall;
import com.renlelio.launcher.R;
import com.renlelio.launcher.SampService;

/**
 * Login field watcher that shows or hides the next button and arrows.
 */
public class LoginTextWatcher implements TextWatcher {
    public final ActivityInstall install;

    public LoginTextWatcher(ActivityInstall install) {
        this.install = install;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The text is trimmed before it is stored, so surrounding spaces never reach userLogin.
        String text = s.toString().trim();
        install.viewModel.userLogin = text;
        boolean matches = SampService.isValidNickname(text);
        // isEmpty is checked as well as the pattern, so an empty field hides the controls even if
        // the pattern accepts empty input.
        boolean valid = !text.isEmpty() && matches;
        // INVISIBLE keeps the controls' space, so the layout does not jump while typing.
        int visibility = valid ? View.VISIBLE : View.INVISIBLE;
        install.loginNextButton.setVisibility(visibility);
        install.findViewById(R.id.install_img_login_next_check).setVisibility(visibility);
        install.findViewById(R.id.install_img_next_arrow).setVisibility(visibility);
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
