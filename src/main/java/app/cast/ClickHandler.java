/*
 * Serves three kinds of button click, chosen by kind: 0 opens the Uri in data with an ACTION_VIEW
 * intent, 1 shares that Uri's text through a chooser, and any other kind shows the language picker
 * on the MainActivity held in target. The constructor's first two arguments are untyped, so each
 * branch casts them, and passing the wrong types fails with ClassCastException only when the click
 * happens.
 */
package app.cast;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import local.quest.tvcast.MainActivity;
import local.quest.tvcast.pro.R;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;

    public final Object target;
    public final Object data;

    /**
     * The arguments are target, data, kind in that order, and kind is not validated.
     */
    public ClickHandler(Object target, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        Object arg = this.data;
        Object obj = this.target;

        switch (kind) {
            case 0:
                LicenseController controller = (LicenseController) obj;
                Intent intent = new Intent(Intent.ACTION_VIEW, (Uri) arg);
                MainActivity activity = controller.activity;
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, activity.getString(R.string.copy_screen), Toast.LENGTH_LONG).show();
                }
                break;

            case 1:
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, ((Uri) arg).toString());
                MainActivity linkActivity = ((LicenseController) obj).activity;
                Intent choose = Intent.createChooser(send, linkActivity.getString(R.string.link));
                try {
                    linkActivity.startActivity(choose);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(linkActivity, linkActivity.getString(R.string.copy_screen), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                // The first entry is the localized system-language label, followed by fixed
                // language names. The saved index marks the current choice, and
                // LanguageSelectListener receives the same list and index together with the
                // TextView passed as data.
                List<String> applanguages = Arrays.asList(((MainActivity) obj).getString(R.string.system_language),
                        "English", "\u0420\u0443\u0441\u0441\u043A\u0438\u0439",
                        "Espa\u00F1ol", "Deutsch", "Fran\u00E7ais");
                int languageindex = LocaleHelper.getSavedLanguageIndex((MainActivity) obj);
                ((MainActivity) obj).showPicker(((MainActivity) obj).getString(R.string.language), applanguages,
                        languageindex, new LanguageSelectListener((MainActivity) obj, languageindex,
                                (TextView) arg, applanguages));
                break;
        }
    }
}
