/*
 * Shows an HTML note passed in the "note" intent extra as styled text in a TextView. While
 * parsing, Html.fromHtml calls ImageGetter once for each img tag, and ImageGetter maps a fixed set
 * of image names to bundled drawables.
 */
package com.veltarex.quran;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class NotesActivity extends Activity {

    TextView tvNote;
    SharedPreferences sp;
    public String about_string = "", author_string = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes);
        tvNote = findViewById(R.id.tNote);
        String note = getIntent().getStringExtra("note");
        tvNote.setText(Html.fromHtml(note, new ImageGetter(), null));
    }

    /**
     * Only the six listed names resolve to drawables; any other source returns null before a
     * resource is looked up.
     */
    private class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            Drawable img;
            int resId = 0;
            switch (source) {
                case "s17_img_1.png":
                    resId = R.drawable.s17_img_1;
                    break;
                case "s21_img_1.png":
                    resId = R.drawable.s21_img_1;
                    break;
                case "s22_img_1.png":
                    resId = R.drawable.s22_img_1;
                    break;
                case "s39_img_1.png":
                    resId = R.drawable.s39_img_1;
                    break;
                case "s51_img_1.png":
                    resId = R.drawable.s51_img_1;
                    break;
                case "s59_img_1.png":
                    resId = R.drawable.s59_img_1;
                    break;
                default:
                    return null;
            }
            img = getResources().getDrawable(resId);
            // An ImageSpan draws its drawable within the drawable's bounds, so these must be set
            // before returning. Here the image is sized to its intrinsic width and height.
            img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
            return img;
        }
    }
}
